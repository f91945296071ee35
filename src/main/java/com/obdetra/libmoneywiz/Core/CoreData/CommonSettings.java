/*
 * Holds app-wide settings: the current user linked by id, a migration-decision flag and the
 * product ids of synced paid subscriptions. The product ids live in this object, while their
 * expiry dates are kept in shared preferences under the key expireDate.
 * syncedPaidSubscriptionsExpireDates pairs the two and falls back to the Play Store billing client
 * when the stored count doesn't match.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.android.vending.billing.util.IabHelper;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Utils.PrefsHelper;

import java.util.ArrayList;
import java.util.Date;

public class CommonSettings
{
	private Long id;
	private ArrayList<String> syncedPaidSubscriptions;
	private Boolean  needMigrationDecision;
	
	private Long userId;
	
	public boolean objectWasUpdated;
	
	public CommonSettings ()
	{
		id = null;
		needMigrationDecision = false;
		
		userId  = null;
		
		objectWasUpdated =false;
		
		// Starts non-null so the size check in syncedPaidSubscriptionsExpireDates works before any
		// setter runs.
		syncedPaidSubscriptions = new ArrayList<String>();
	}
	
	public CommonSettings (Long _id)
	{
		this ();
		
		id = _id;
	}
	
	public CommonSettings (Long _id, Boolean _needMigration, Long _userId)
	{
		this ();
		
		id = _id;
		needMigrationDecision = _needMigration;
		
		userId = _userId;
	}
	
	public String entityName()
	{
		return "CommonSettings";
	}
	
	@Override
	public boolean equals(Object _cs)
	{
		if (_cs == null) return false;
		if (_cs == this) return true;
		if (!(_cs instanceof CommonSettings)) return false;
			
		// Compares database ids; both objects must have an id set.
		return (((CommonSettings)_cs).getId().longValue() == getId().longValue());
	}
	
	public User getCurrentUser()
	{
		return DatabaseLayer.getSharedLayer().getUserWithId(userId);
	}
	
	public Long getId()
	{
		return id;
	}
	
	public Boolean getNeedMigrationDecision()
	{
		return needMigrationDecision;
	}
	
	public ArrayList<String> getSyncedPaidSubscriptions()
	{
		return syncedPaidSubscriptions;
	}
	
	public Long getUserId()
	{
		return userId;
	}
	
	@Override
	public int hashCode()
	{
		int hash = 1;
	    hash = 53 * hash + (this.id == null ? 0 : this.id.hashCode());  
	    
	    return hash;
	}
	
	public void setCurrentUser(User _user)
	{
		userId = null;
		
		if (_user != null)
		{
			userId = _user.getId();
		}
	}
	
	public void setId(Long _id)
	{
		id = _id;
	}
	
	public void setNeedMigrationDecisiong(Boolean _needMig)
	{
		needMigrationDecision = _needMig;
	}
	
	/**
	 * Stores the given list itself, and the getter hands back that same live list.
	 */
	public void setSyncedPaidSubscriptions(ArrayList<String> _spSubs)
	{
		syncedPaidSubscriptions = _spSubs;
	}
	
	public void setSyncedPaidSubscriptionsExpireDates(ArrayList<Date> _spSubsDates)
	{
		
		PrefsHelper.putArrayListDate("expireDate", _spSubsDates);
	}
	
	public void setUserId(Long _userId)
	{
		userId = _userId;
	}
	
	/**
	 * Uses the stored dates as they are when their count equals the subscription count. Otherwise
	 * it builds one date per product, in list order, from the Play Store client's expiry, or now
	 * plus three days (3*24*3600*1000 = 259,200,000 ms) when there is no client or no expiry.
	 * Example: two subscriptions but one stored date gives a fresh two-item list. The rebuilt list
	 * is only returned; setSyncedPaidSubscriptionsExpireDates is what writes dates under that key.
	 */
	public ArrayList<Date> syncedPaidSubscriptionsExpireDates(boolean _refresh)
	{
		ArrayList<Date> dates = PrefsHelper.getArrayListDate("expireDate");

		if (syncedPaidSubscriptions != null && dates.size() != syncedPaidSubscriptions.size())
		{
			dates = new ArrayList<Date>();
			
			for (int i=0; i< syncedPaidSubscriptions.size(); i++)
			{
				String productId = syncedPaidSubscriptions.get(i);
				
				Date expireDate = null;
				
				// The billing client is fetched inside the loop, once per product.
				IabHelper playClient = BillingManager.sharedInstance().getPlayStoreClient();
				
				if (playClient != null)
				    expireDate = playClient.expiryDateForProduct(productId);
				
				if (expireDate != null && expireDate != null)
					dates.add(expireDate);
				else
					dates.add(new Date(new Date().getTime() + 3*24*3600*1000));
			}
		}
		
		 return dates;
	}
}
