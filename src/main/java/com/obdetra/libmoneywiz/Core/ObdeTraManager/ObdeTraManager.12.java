package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import java.util.ArrayList;
import java.util.List;

public class ObdeTraManager  implements NotificationObserver {
	
	/** counted semaphore for data saving */
	private Integer dataSavingDisablesCount = 0;
	private boolean externalNotificationsDisabled = false;
	private boolean syncCommitQueueOptimizationDisabled;
	
	private List<String> objectsGIDsToForceResyncArray;
	
	private boolean isSyncCommandsTrackingEnabled;
	
	
	/**
	 Decrements the counted semaphore incremented by disableDataSaving.
	 Calls must be paired with disableDataSaving; the count is reset to 0 if it drops below.
	 */
	private void enableDataSaving() {
		// Locks on the Integer object itself; the decrement replaces that object, so later callers
		// lock a different monitor than earlier ones.
		synchronized (dataSavingDisablesCount) {
			dataSavingDisablesCount--;
            // A count below zero means more enables than disables; it is clamped to 0 and logged
            // instead of letting saving stay blocked.
            if (dataSavingDisablesCount < 0){
            	Log.e("enableDataSaving", "dataSavingDisablesCount is less than 0, its should not be like this. Most of all happen because of unparied disableDataSaving() call." + dataSavingDisablesCount);
            	dataSavingDisablesCount = 0;
            }
		}
	}
	private void enableSync(){
		postNotificationName("MWM_EVENT_SYNC_ENABLED", null);
		startSyncThreadForUser(getUser());
	}

	/** Enables tracking of sync commands. */
	private void enableSyncCommandsTracking(){
		isSyncCommandsTrackingEnabled = true;
	}
	
	/** enables commit queue optimization back and returns previous optimization status*/
	private boolean enableSyncCommitQueueOptimization(){
		boolean prevState = syncCommitQueueOptimizationDisabled;
		syncCommitQueueOptimizationDisabled = false;
		return prevState;
	}
	
	/** Returns the budgets that are exceeded.
	 @param fetchedBudgets - Array of fetched budgets from outside, to avoid nested requests, or set to nil. If nil passed - method will fetch all budgets by itself
	 */
	private List<Budget> exceededBudgets(List<Budget> fetchedBudgets) {
		// get fetched
		List<Budget> t_budgetArray = fetchedBudgets;
		// if no fetched passed, self fetch
		if (t_budgetArray == null) {
			// get user
			User t_user = getUser();
			// Runs only when the caller passed null; an empty list passed in yields an empty
			// result without fetching.
			t_budgetArray = t_user.getBudgets();
		}
		List<Budget> t_returnArray = new ArrayList<Budget>();
		for (Budget t_budget : t_budgetArray) {
			// check exceeded
			if (t_budget.isExceeded()) {
				t_returnArray.add(t_budget);
			}
		}
		return t_returnArray;
	}
	
	
	
	/** Executes all waiting transactions of an auto-pay handler while the app is in the foreground. */
	private void executeAllWaitingScheduledTransactions (ScheduledTransactionHandler scheduledTransactionHandler) {
		// Handlers without auto-pay, or any call while the app is in the background, return before
		// data saving is disabled, so nothing needs re-enabling.
		if(!scheduledTransactionHandler.getAutoPay() || AppDelegate.appIsInBackground()) {
			return;
		}
		
		/// disable data saving
		disableDataSaving();
		
		/// Execute transactions for auto-pay handlers only
		if(scheduledTransactionHandler.getAutoPay()){
			/// read last states
			Account t_account = scheduledTransactionHandler.getAccount();
			Double t_prevBallance = t_account.getBallance();
			
			
			/// executing all
			int t_execCount = scheduledTransactionHandler.getWaitingExecutesCount();
			// Remembers whether external notifications were already disabled so that a caller who
			// disabled them keeps them disabled after this loop.
			boolean t_previousState = externalNotificationsDisabled;
			disableExternalNotifications();
			// Runs one execution per waiting occurrence; a count of zero runs none but still
			// resets the count and posts the notifications below.
			for (int i = 0; i < t_execCount; i++) {
				executeScheduledTransaction(scheduledTransactionHandler);
			}
			if(!t_previousState){
				enableExternalNotifications();
			}
			// The waiting count is cleared only after every execution has run.
			scheduledTransactionHandler.setWaitingExecutesCount(0);
			updateEntity(scheduledTransactionHandler);
			postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", t_account);
			// Balance become negative
			if (!NumberFormatHelper.isCurrencyNumberNegative(t_prevBallance, t_account.getCurrencyName()) && NumberFormatHelper.isCurrencyNumberNegative(t_account.getBallance(), t_account.getCurrencyName())) {
				postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", t_account);
			}
			postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", scheduledTransactionHandler);
			// check if balance fell and send notifications
			notifyAccountBalanceFallIfNeeded(t_account, t_prevBallance);
			postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED", scheduledTransactionHandler);
			postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", scheduledTransactionsWaitingToExecuteTotalCount());
			// A transfer also changes the recipient account, so its balance listeners are notified
			// too.
			if(scheduledTransactionHandler.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")){
				postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", scheduledTransactionHandler.getRecipientAccount());
			}
		}
		/// enable data saving
		enableDataSaving();
		saveData();
	}
	
	/** Executes a single occurrence of the given scheduled transaction handler.
	 @param scheduledTransactionHandler - handler entity object
	 @return the created transaction
	 */
	private Transaction executeScheduledTransaction (ScheduledTransactionHandler scheduledTransactionHandler) {
		// Delegates with true as the second argument.
		return executeScheduledTransaction(scheduledTransactionHandler, true);
	}
	
	private Category fetchCategoryForUser(User t_user, String categoryGid) {
		Category returnCategory = null;
		if((categoryGid != null) && (categoryGid.length() > 0)){
			Category t_fetchCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(categoryGid);
			
			// check user
			if((t_fetchCategory != null) && (t_fetchCategory.getUserId().longValue() == t_user.getId().longValue())){
				returnCategory = t_fetchCategory;
			}
		}
		return returnCategory;
	}
	
	// Some transactions point to categories through malformed GIDs; this tries the known GID variants for the user's categories.
	private Category fetchCategoryWithBadGID (String categoryGid, User t_user, String newGidToForceResyncForObjectWithId) {
		Category returnCategory = null;
		
		
		if((categoryGid != null) && (categoryGid.length() > 0)){
			
			boolean fetched = false;
			int remoteUserId = t_user.getSyncUserId();
			
			String t_sourceCategoryGID = categoryGid;
			String remoteUserGlogin = t_user.getSyncLogin();
			
			// fetchSyncObjectWithGID
			Category t_fetchedCategory = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(t_sourceCategoryGID);
			// A hit from the generic sync lookup returns at once without the ownership check and
			// without queuing a resync; only the variant lookups below do both.
			if(t_fetchedCategory != null){
				return t_fetchedCategory;
			}
			
			String remoteUserPrefixNum = remoteUserId+"";
			String remoteUserPrefixUnderline = remoteUserId+"_";
			
			//// just in case fetchSyncObjectWithGID didn't find it
			if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
				// maybe the login is part of the GID?
				String t_transactionGIDCheck = t_sourceCategoryGID.replace(remoteUserGlogin, "");
				// Rejects leftovers of three characters or fewer, so removing the login from a GID
				// that is mostly login does not look up a near-empty GID.
				if(t_transactionGIDCheck.length() > 3){
					t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(t_transactionGIDCheck);
				}
			}
			
			// try with the user id and underscore prefix
			if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
				// there is no check for len, because direct by id is passed
				t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(remoteUserPrefixUnderline+t_sourceCategoryGID);
			}
			
			// try with the user id prefix without underscore
			if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
				// there is no check for len, because direct by id is passed
				t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(remoteUserPrefixNum+t_sourceCategoryGID);
			}
			
			if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
				// maybe the login should be replaced by the user id?
				t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(t_sourceCategoryGID.replace(remoteUserGlogin, remoteUserPrefixNum));
			}
			if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
				// maybe the login should be replaced by the user id and underscore?
				t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(t_sourceCategoryGID.replace(remoteUserGlogin, remoteUserPrefixUnderline));
			}
			if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
				// maybe the user id and underscore should be removed?
				String t_transactionGIDCheck = t_sourceCategoryGID.replace(remoteUserPrefixUnderline, "");
				if(t_transactionGIDCheck.length() > 3){
					t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(t_transactionGIDCheck);
				}
			}
			
			if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
				// maybe the user id and underscore should be replaced by the login?
				String t_transactionGIDCheck = t_sourceCategoryGID.replace(remoteUserPrefixUnderline, remoteUserGlogin);
				if(t_transactionGIDCheck.length() > 3){
					t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(t_transactionGIDCheck);
				}
			}
			
			
			
			// Still not found?
			if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
				// try to find _43243243 when 382938_43243243
				
				// find the digit prefix ending with an underscore
				int numbersBeforeUnderlineLength = -1;
				// Scans only the leading run of digits: the first underscore ends it, any other
				// non-digit cancels it, and a GID with no underscore leaves -1 so this whole block
				// is skipped.
				for (int i = 0; i < t_sourceCategoryGID.length(); i++) {
					char currChar = t_sourceCategoryGID.charAt(i);
					if(currChar == '_'){
						numbersBeforeUnderlineLength = i;
						break;
					} else {
						if((currChar >= '0') && (currChar <= '9')){
							// char is digit
						} else {
							// char is not digit
							numbersBeforeUnderlineLength = -1;
							break;
						}
					}
				}
				if(numbersBeforeUnderlineLength != -1){
					// Example: "382938_43243243" gives a digit run ending at index 6, so this
					// keeps "43243243", which is retried with this user's id, id plus underscore,
					// and login as prefixes.
					String removed_second_part = t_sourceCategoryGID.substring(numbersBeforeUnderlineLength + 1);
					
					// direct fetch WITH usual prefix
					if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
						String t_given_prefix = remoteUserPrefixUnderline;
						t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(t_given_prefix+removed_second_part);
					}
					
					if((t_fetchedCategory == null) || (!(t_fetchedCategory instanceof Category)) || (!t_fetchedCategory.getUser().equals(t_user))){
						t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(remoteUserPrefixNum+removed_second_part);
					}
					if(t_fetchedCategory == null){
						t_fetchedCategory = DatabaseLayer.getSharedLayer().fetchCategoryWithGID(remoteUserGlogin+removed_second_part);
					}
				}
			}
			
			
			
			// return if found
			if((t_fetchedCategory != null) && (t_fetchedCategory instanceof Category) && (t_fetchedCategory.getUser().equals(t_user))){
				fetched = true;
				returnCategory = t_fetchedCategory;
			}
			
			// queue the object for resync
			if(fetched){
				if(newGidToForceResyncForObjectWithId != null){
					// bad object, put it for re-create
					objectsGIDsToForceResyncArray.add(newGidToForceResyncForObjectWithId);
				}
			}
		}
		
		
		return returnCategory;
	}
	
}
