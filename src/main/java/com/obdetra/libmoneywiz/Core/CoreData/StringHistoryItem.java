/*
 * Represents a remembered text entry with a date, an optional payee, and ids that settings use to
 * mark it as last used for deposits, reconciles, transfers, withdrawals or budget transfers. Its
 * category assignments live in the database and are added, listed, counted and deleted through the
 * shared DatabaseLayer. The static helpers build suggestion lists: they gather items from each of
 * the current user's accounts through an Account method chosen by name, sort them by string,
 * optionally drop repeated strings, re-sort by date and cap the result at 100.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to interact with database for StringHistoryItem table
 */
public class StringHistoryItem implements Serializable
{
	private static final long serialVersionUID = -8126144477617974150L;
	private Long id;
	private String string = "";
	/**
	 * These fields are transient, so after Java deserialization only id and string keep their
	 * values and the rest are null.
	 */
	@SuppressWarnings("unused")
	private transient Date date;
	@SuppressWarnings("unused")
	private transient Long payeeId;
	@SuppressWarnings("unused")
	private transient Long appSettingsLastUsedDepositHistoryStringId;
	@SuppressWarnings("unused")
	private transient Long appSettingsLastUsedReconcileHistoryStringId;
	@SuppressWarnings("unused")
	private transient Long appSettingsLastUsedTransferHistoryStringId;
	@SuppressWarnings("unused")
	private transient Long appSettingsLastUsedWithdrawHistoryStringId;
	@SuppressWarnings("unused")
	private transient Long appSettingsLastUsedBudgetTransferHistoryStringId;
	public transient boolean objectWasUpdated = false;

	public StringHistoryItem()
	{
	}

	public StringHistoryItem(Long id)
	{
		this.id = id;
	}

	/**
	 * The budget-transfer id has no parameter here and stays null until its setter is called.
	 */
	public StringHistoryItem(Long id, Date date, String string, Long payeeId, Long appSettingsLastUsedDepositHistoryStringId,
			Long appSettingsLastUsedReconcileHistoryStringId, Long appSettingsLastUsedTransferHistoryStringId,
			Long appSettingsLastUsedWithdrawHistoryStringId)
	{
		this.id = id;
		this.date = date;
		this.string = string;
		this.payeeId = payeeId;
		this.appSettingsLastUsedDepositHistoryStringId = appSettingsLastUsedDepositHistoryStringId;
		this.appSettingsLastUsedReconcileHistoryStringId = appSettingsLastUsedReconcileHistoryStringId;
		this.appSettingsLastUsedTransferHistoryStringId = appSettingsLastUsedTransferHistoryStringId;
		this.appSettingsLastUsedWithdrawHistoryStringId = appSettingsLastUsedWithdrawHistoryStringId;
	}

	public void addCategoriesAssigmentsObject(CategoryAssigment categoryAssigment)
	{
		// Links the assignment to this item first, then persists it, so the stored row refers to
		// this item.
		categoryAssigment.setStringHistoryItem(this);
		DatabaseLayer.getSharedLayer().updateEntity(categoryAssigment);
	}

	public List<Category> categoriesArray()
	{
		// Issues one query and returns the categories in the same order as the assignments.
		ArrayList<Category> categories = new ArrayList<Category>();

		for (CategoryAssigment assigment : categoriesAssigments())
		{
			categories.add(assigment.getCategory());
		}

		return categories;
	}

	public List<CategoryAssigment> categoriesAssigments()
	{
		return DatabaseLayer.getSharedLayer().getCategoryAssigmentForStringHistoryItem(this);
	}

	public int categoriesAssigmentsCount()
	{
		// Asks the database for the count rather than loading the assignments.
		return DatabaseLayer.getSharedLayer().getCategoryAssigmentForStringHistoryItemCount(this);
	}

	public String entityName()
	{
		return "StringHistoryItem";
	}

	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		else if (obj == this)
		{
			return true;
		}
		else if (!(obj instanceof StringHistoryItem))
		{
			return false;
		}
		else
		{
			StringHistoryItem p = (StringHistoryItem) obj;
			// Compares ids by longValue, so both items must have a non-null id.
			return p.getId().longValue() == this.getId().longValue();
		}
	}

	/**************************** public methods *****************************/

	public Long getAppSettingsLastUsedBudgetTransferHistoryStringId()
	{
		return appSettingsLastUsedBudgetTransferHistoryStringId;
	}

	public Long getAppSettingsLastUsedDepositHistoryStringId()
	{
		return appSettingsLastUsedDepositHistoryStringId;
	}

	public Long getAppSettingsLastUsedReconcileHistoryStringId()
	{
		return appSettingsLastUsedReconcileHistoryStringId;
	}

	public Long getAppSettingsLastUsedTransferHistoryStringId()
	{
		return appSettingsLastUsedTransferHistoryStringId;
	}

	public Long getAppSettingsLastUsedWithdrawHistoryStringId()
	{
		return appSettingsLastUsedWithdrawHistoryStringId;
	}

	public Date getDate()
	{
		return date;
	}

	public Long getId()
	{
		return id;
	}

	public Payee getPayee()
	{
		return DatabaseLayer.getSharedLayer().getPayeeById(payeeId);
	}

	public Long getPayeeId()
	{
		return payeeId;
	}

	public String getString()
	{
		return string;
	}

	@Override
	public int hashCode()
	{
		int result = 79;
		// Depends only on id, consistent with equals.
		result = result + ((id == null) ? 0 : id.hashCode());

		return result;
	}

	public void removeCategoriesAssigments(List<CategoryAssigment> categoriesAssigmentsToRemove)
	{
		// A null list is ignored; each assignment is deleted on its own.
		if (categoriesAssigmentsToRemove != null)
		{
			for (CategoryAssigment assignment : categoriesAssigmentsToRemove)
			{
				DatabaseLayer.getSharedLayer().deleteManagedObject(assignment);
			}
		}
	}

	public void setAppSettingsLastUsedBudgetTransferHistoryStringId(Long appSettingsLastUsedBudgetTransferHistoryStringId)
	{
		this.appSettingsLastUsedBudgetTransferHistoryStringId = appSettingsLastUsedBudgetTransferHistoryStringId;
	}

	public void setAppSettingsLastUsedDepositHistoryStringId(Long appSettingsLastUsedDepositHistoryStringId)
	{
		this.appSettingsLastUsedDepositHistoryStringId = appSettingsLastUsedDepositHistoryStringId;
	}

	public void setAppSettingsLastUsedReconcileHistoryStringId(Long appSettingsLastUsedReconcileHistoryStringId)
	{
		this.appSettingsLastUsedReconcileHistoryStringId = appSettingsLastUsedReconcileHistoryStringId;
	}

	public void setAppSettingsLastUsedTransferHistoryStringId(Long appSettingsLastUsedTransferHistoryStringId)
	{
		this.appSettingsLastUsedTransferHistoryStringId = appSettingsLastUsedTransferHistoryStringId;
	}

	public void setAppSettingsLastUsedWithdrawHistoryStringId(Long appSettingsLastUsedWithdrawHistoryStringId)
	{
		this.appSettingsLastUsedWithdrawHistoryStringId = appSettingsLastUsedWithdrawHistoryStringId;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public void setPayee(Payee payee)
	{
		// Cleared first so that a null payee leaves no stale id behind.
		payeeId = null;
		if (payee != null)
		{
			payeeId = payee.getId();
		}
	}

	public void setPayeeId(Long payeeId)
	{
		this.payeeId = payeeId;
	}

	public void setString(String string)
	{
		this.string = string;
	}

	public String toString()
	{
		// Returns the raw text, which can be null if setString was given null.
		return string;
	}

	/************************ static methods *********************************/
	/**
	 * Returns a new list holding only the items whose string is neither null
	 * nor empty.
	 * 
	 * @param historyItemsSet
	 * @return list of the history items with a non-empty string
	 */
	static public List<StringHistoryItem> removeEmptyStringItems(List<StringHistoryItem> historyItemsSet)
	{
		ArrayList<StringHistoryItem> historyItems = new ArrayList<StringHistoryItem>();

		// The list must be non-null. Kept items stay in their original order.
		for (StringHistoryItem item : historyItemsSet)
		{
			if (item.getString() != null && !item.getString().isEmpty())
			{
				historyItems.add(item);
			}
		}

		return historyItems;
	}

	/**
	 * selectorName must name a public no-argument Account method that returns a list of history
	 * items. A null name returns an empty list without reading any account.
	 */
	static List<StringHistoryItem> sortedHistoryTransactionDescArrayFromSet(String selectorName, boolean removeDuplicateValues)
	{
		if (selectorName == null)
		{
			return new ArrayList<StringHistoryItem>();
		}

		// get history items
		List<StringHistoryItem> hisotryItems = new ArrayList<StringHistoryItem>();

		// from all accounts
		for (Account account : ObdeTraManager.sharedManager().getUser().getAccounts())
		{

			try
			{
				Method selector = null;

				// The method is looked up again for each account. A missing method, a failed call,
				// or a null list reaching addAll is caught, logged, and the loop moves on to the
				// next account.
				selector = Account.class.getMethod(selectorName);

				// get history items
				List<StringHistoryItem> objects = (List<StringHistoryItem>) selector.invoke(account);
				hisotryItems.addAll(objects);

			}
			catch (Exception e)
			{
				// Logs a new Exception for its stack trace rather than the caught one.
				Log.e("StringHistoryItem", "sortedHistoryTransactionDescArrayFromSet, no selector found: " + selectorName, new Exception());
			}
		}

		return sortedHistoryTransactionDescArrayFromSet(hisotryItems, removeDuplicateValues);
	}

	/**
	 * This method update NSSet<StringHistoryItem> convert it to sorted history
	 * transaction desc array( non-nil version NSArray<NSString>)
	 * 
	 * @param historyItemsSet
	 * @return hsotory item sorted desc in array
	 */
	static List<StringHistoryItem> sortedHistoryTransactionDescArrayFromSet(List<StringHistoryItem> historyItemsSet, boolean removeDuplicateValues)
	{
		if (historyItemsSet == null)
		{
			return new ArrayList<StringHistoryItem>();
		}

		// Sorting on the string property first puts equal strings next to each other, which the
		// duplicate pass below depends on.
		List<StringHistoryItem> historyItems = ArrayHelper.sortStringHistoryItemArray(historyItemsSet, "string", false);

		if (removeDuplicateValues)
		{
			// remove duplicate entries
			ArrayList<StringHistoryItem> uniqueValueHistoryItems = new ArrayList<StringHistoryItem>();

			for (StringHistoryItem item : historyItems)
			{
				// Each item is compared only with the last one kept, which works because the list
				// is sorted by string. Since lastItem starts as "", a leading item with an empty
				// string is dropped, while a null string is kept. For example, strings "a", "a",
				// "b" leave one "a" and one "b".
				String lastItem = "";

				if (uniqueValueHistoryItems.size() > 0)
				{
					lastItem = uniqueValueHistoryItems.get(uniqueValueHistoryItems.size() - 1).getString();
				}

				if (lastItem == null ? item.getString() != null : !lastItem.equals(item.getString()))
				{
					uniqueValueHistoryItems.add(item);
				}
			}

			historyItems = uniqueValueHistoryItems;
		}

		// Re-sorted by date after removing duplicates. The copy kept for each string is whichever
		// came first in the string sort, not necessarily the newest.
		historyItems = ArrayHelper.sortStringHistoryItemArray(historyItems, "date", false);

		if (historyItems.size() > 100)
		{
			// Keeps the first 100 entries, so 150 items become 100. The sublist is copied into a
			// new list that is independent of the larger one.
			return new ArrayList<StringHistoryItem>(historyItems.subList(0, 100));
		}
		else
		{
			return historyItems;
		}
	}
}
