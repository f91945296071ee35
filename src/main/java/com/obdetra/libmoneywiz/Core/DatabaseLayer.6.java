package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;

/**
 * Converts model objects into ContentValues whose keys are the table column names, ready for an
 * insert or update. Each helper builds and returns a new ContentValues on every call, so the
 * caller owns it and can add to it or change it freely.
 */
public class DatabaseLayer {

	private ContentValues parseOnlineBankAccount(OnlineBankAccount onlineBankAccount) {
		ContentValues cv = new ContentValues();

		// The id key is left out entirely when null, rather than stored as NULL. An insert then
		// leaves the column to the database's own default, and an update leaves the stored id as
		// it is. Every other column gets an explicit NULL, so an update clears those columns
		// instead of keeping their old values.
		if(onlineBankAccount.getId()!=null)
			cv.put("id", onlineBankAccount.getId());

		// GID and dateGID are handled the same way in each helper below. Keep the key names
		// identical across tables, because every helper writes them under these exact names.
		if(onlineBankAccount.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", onlineBankAccount.getGID());

		// Dates are stored as epoch milliseconds from Date.getTime(). For example, one second
		// after 1970-01-01 00:00 UTC is stored as 1000. Reading code has to rebuild the Date from
		// a long with the same unit.
		if(onlineBankAccount.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", onlineBankAccount.getDateGID().getTime());

		if(onlineBankAccount.getAccountId_onlineBank() == null)
			cv.putNull("accountId_onlineBank");
		else
			cv.put("accountId_onlineBank", onlineBankAccount.getAccountId_onlineBank());

		if(onlineBankAccount.getLastSuccessFetchDate() == null)
			cv.putNull("lastSuccessFetchDate");
		else
			cv.put("lastSuccessFetchDate", onlineBankAccount.getLastSuccessFetchDate().getTime());

		if(onlineBankAccount.getLastFetchDate() == null)
			cv.putNull("lastFetchDate");
		else
			cv.put("lastFetchDate", onlineBankAccount.getLastFetchDate().getTime());

		if(onlineBankAccount.getOnlineDataFetchInfo() == null)
			cv.putNull("onlineDataFetchInfo");
		else
			cv.put("onlineDataFetchInfo", onlineBankAccount.getOnlineDataFetchInfo());

		if(onlineBankAccount.getOpeningBalanceValid() == null)
			cv.putNull("openingBalanceValid");
		else
			cv.put("openingBalanceValid", onlineBankAccount.getOpeningBalanceValid());

		if(onlineBankAccount.getFlags() == null)
			cv.putNull("flags");
		else
			cv.put("flags", onlineBankAccount.getFlags());

		if(onlineBankAccount.getOnlineBankUserId() == null)
			cv.putNull("onlineBankUserId");
		else
			cv.put("onlineBankUserId", onlineBankAccount.getOnlineBankUserId());

		// These flags come from primitive booleans, so they are never null. They are always
		// written as 1 or 0 and never as NULL.
		cv.put("isSyncing", onlineBankAccount.isSyncing() ? 1 : 0);
		cv.put("wantManualSync", onlineBankAccount.getWantManualSync() ? 1 : 0);

		// The byte array is stored as a BLOB exactly as the getter returns it. It is read once so
		// the null check and the put see the same array.
		byte[] deletedOBTransactionsIDsArrayBytes = onlineBankAccount.getDeletedOBTransactionsIDsArrayBytes();
		if(deletedOBTransactionsIDsArrayBytes==null)
			cv.putNull("deletedOBTransactionsIDsArray");
		else
			cv.put("deletedOBTransactionsIDsArray", deletedOBTransactionsIDsArrayBytes);

		cv.put("lastFetchBalanceCheckFailed", onlineBankAccount.getLastFetchBalanceCheckFailed() ? 1 : 0);

		return cv;
	}

	/**
	 * Builds the row for an OnlineBankUser, following the same null rules as the account helper
	 * above.
	 */
	private ContentValues parseOnlineBankUser(OnlineBankUser onlineBankUser) {
		ContentValues cv = new ContentValues();
		if(onlineBankUser.getId()!=null)
			cv.put("id", onlineBankUser.getId());

		if(onlineBankUser.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", onlineBankUser.getGID());

		if(onlineBankUser.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", onlineBankUser.getDateGID().getTime());

		if(onlineBankUser.getUserId() == null)
			cv.putNull("userId");
		else
			cv.put("userId", onlineBankUser.getUserId());

		if(onlineBankUser.getLoginHash() == null)
			cv.putNull("loginHash");
		else
			cv.put("loginHash", onlineBankUser.getLoginHash());

		if(onlineBankUser.getOnlineDataFetchInfo() == null)
			cv.putNull("onlineDataFetchInfo");
		else
			cv.put("onlineDataFetchInfo", onlineBankUser.getOnlineDataFetchInfo());

		if(onlineBankUser.getStatus() == null)
			cv.putNull("status");
		else
			cv.put("status", onlineBankUser.getStatus());

		// This flag can be null, so it has three states. Null is written as NULL, and a set value
		// is written as 1 or 0. Code that reads it back must keep NULL apart from 0.
		if(onlineBankUser.getFetchRequareUserInteraction() == null)
			cv.putNull("fetchRequareUserInteraction");
		else
			cv.put("fetchRequareUserInteraction", onlineBankUser.getFetchRequareUserInteraction() ? 1 : 0);

		if(onlineBankUser.getLastRefreshDate() == null)
			cv.putNull("lastRefreshDate");
		else
			cv.put("lastRefreshDate", onlineBankUser.getLastRefreshDate().getTime());

		if(onlineBankUser.getNextPossibleRefreshDate()==null)
			cv.putNull("nextPossibleRefreshDate");
		else
			cv.put("nextPossibleRefreshDate", onlineBankUser.getNextPossibleRefreshDate().getTime());

		if(onlineBankUser.getOnlineBankId() == null)
			cv.putNull("onlineBankId");
		else
			cv.put("onlineBankId", onlineBankUser.getOnlineBankId());

		// This value goes through the put overload for its own type, with no 1/0 conversion here,
		// unlike the flags next to it.
		if(onlineBankUser.isRefreshing() == null)
			cv.putNull("isRefreshing");
		else
			cv.put("isRefreshing", onlineBankUser.isRefreshing());

		if(onlineBankUser.getNeedUpdateLastRefreshDate() == null)
			cv.putNull("needUpdateLastRefreshDate");
		else
			cv.put("needUpdateLastRefreshDate", onlineBankUser.getNeedUpdateLastRefreshDate() ? 1:0);


		return cv;
	}
	
	/**
	 * Builds a Payee row. The owner is written under the column "user", not "userId".
	 */
	private ContentValues parsePayee(Payee payee) {
		ContentValues cv = new ContentValues();
		if(payee.getId() != null)
			cv.put("id", payee.getId());

		if(payee.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", payee.getGID());

		if(payee.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", payee.getDateGID().getTime());

		if(payee.getName() == null)
			cv.putNull("name");
		else
			cv.put("name", payee.getName());

		if(payee.getImportLinkIDArray() == null)
			cv.putNull("importLinkIDArray");
		else
			cv.put("importLinkIDArray", payee.getImportLinkIDArray());

		// The column is named "user" even though the getter returns an id. The Tag and SyncCommand
		// helpers use the same column name.
		if(payee.getUserId() == null)
			cv.putNull("user");
		else
			cv.put("user", payee.getUserId());

		return cv;
	}
	
	/**
	 * Builds a PaymentPlan row. Amounts and rates are passed through with their own types, with no
	 * scaling or rounding applied here.
	 */
	private ContentValues parsePaymentPlan(PaymentPlan paymentPlan) {
		ContentValues cv = new ContentValues();
		if(paymentPlan.getId() != null)
			cv.put("id", paymentPlan.getId());

		if(paymentPlan.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", paymentPlan.getGID());

		if(paymentPlan.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", paymentPlan.getDateGID().getTime());

		if(paymentPlan.getApr() == null)
			cv.putNull("apr");
		else
			cv.put("apr", paymentPlan.getApr());

		if(paymentPlan.getDurationMonths() == null)
			cv.putNull("durationMonths");
		else
			cv.put("durationMonths", paymentPlan.getDurationMonths());

		if(paymentPlan.getFirstDueDate() == null)
			cv.putNull("firstDueDate");
		else
			cv.put("firstDueDate", paymentPlan.getFirstDueDate().getTime());

		if(paymentPlan.getPlanType() == null)
			cv.putNull("planType");
		else
			cv.put("planType", paymentPlan.getPlanType());

		if(paymentPlan.getPrincipalAmount() == null)
			cv.putNull("principalAmount");
		else
			cv.put("principalAmount", paymentPlan.getPrincipalAmount());

		if(paymentPlan.getStartDate() == null)
			cv.putNull("startDate");
		else
			cv.put("startDate", paymentPlan.getStartDate().getTime());

		if(paymentPlan.getAccountPaymentsId() == null)
			cv.putNull("accountPaymentsId");
		else
			cv.put("accountPaymentsId", paymentPlan.getAccountPaymentsId());

		if(paymentPlan.getCategoryInterestId() == null)
			cv.putNull("categoryInterestId");
		else
			cv.put("categoryInterestId", paymentPlan.getCategoryInterestId());

		if(paymentPlan.getCategoryPrincipalId() == null)
			cv.putNull("categoryPrincipalId");
		else
			cv.put("categoryPrincipalId", paymentPlan.getCategoryPrincipalId());

		if(paymentPlan.getPayeeId() == null)
			cv.putNull("payeeId");
		else
			cv.put("payeeId", paymentPlan.getPayeeId());

		if(paymentPlan.getLoanAccountId() == null)
			cv.putNull("loanAccountId");
		else
			cv.put("loanAccountId", paymentPlan.getLoanAccountId());

		return cv;
	}
	
	/**
	 * Builds a PaymentPlanItem row. The paymentPlanId key ties the item to its plan row.
	 */
	private ContentValues parsePaymentPlanItem(PaymentPlanItem paymentPlanItem) {
		ContentValues cv = new ContentValues();
		if(paymentPlanItem.getId() != null)
			cv.put("id", paymentPlanItem.getId());

		if(paymentPlanItem.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", paymentPlanItem.getGID());

		if(paymentPlanItem.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", paymentPlanItem.getDateGID().getTime());

		if(paymentPlanItem.getCurrencyName() == null)
			cv.putNull("currencyName");
		else
			cv.put("currencyName", paymentPlanItem.getCurrencyName());

		if(paymentPlanItem.getInterestAmount() == null)
			cv.putNull("interestAmount");
		else
			cv.put("interestAmount", paymentPlanItem.getInterestAmount());

		if(paymentPlanItem.getPrincipalAmount() == null)
			cv.putNull("principalAmount");
		else
			cv.put("principalAmount", paymentPlanItem.getPrincipalAmount());

		if(paymentPlanItem.getDate() == null)
			cv.putNull("date");
		else
			cv.put("date", paymentPlanItem.getDate().getTime());

		// paid is a nullable Boolean. Null is stored as NULL, and otherwise it becomes 1 or 0.
		if(paymentPlanItem.getPaid() == null)
			cv.putNull("paid");
		else
			cv.put("paid", paymentPlanItem.getPaid() ? 1 : 0);

		if(paymentPlanItem.getLastP() == null)
			cv.putNull("lastP");
		else
			cv.put("lastP", paymentPlanItem.getLastP());

		if(paymentPlanItem.getPaymentAmount() == null)
			cv.putNull("paymentAmount");
		else
			cv.put("paymentAmount", paymentPlanItem.getPaymentAmount());

		if(paymentPlanItem.getPaymentPlanId() == null)
			cv.putNull("paymentPlanId");
		else
			cv.put("paymentPlanId", paymentPlanItem.getPaymentPlanId());

		return cv;
	}
	
	/**
	 * Builds a ScheduledTransactionHandler row. Account and payee links use the bare column names
	 * "account", "recipientAccount" and "payee", while the plan and loan links keep the "Id"
	 * suffix.
	 */
	private ContentValues parseScheduledTransactionHandler(ScheduledTransactionHandler scheduledTransactionHandler) {
		ContentValues cv = new ContentValues();
		if(scheduledTransactionHandler.getId() != null)
			cv.put("id", scheduledTransactionHandler.getId());

		if(scheduledTransactionHandler.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", scheduledTransactionHandler.getGID());

		if(scheduledTransactionHandler.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", scheduledTransactionHandler.getDateGID().getTime());

		if(scheduledTransactionHandler.getAmount() == null)
			cv.putNull("amount");
		else
			cv.put("amount", scheduledTransactionHandler.getAmount());

		// The flags in this helper go through the put overload for their own type, with no
		// explicit 1/0 mapping here.
		if(scheduledTransactionHandler.getAutoPay() == null)
			cv.putNull("autoPay");
		else
			cv.put("autoPay", scheduledTransactionHandler.getAutoPay());

		if(scheduledTransactionHandler.getCreationDate() == null)
			cv.putNull("creationDate");
		else
			cv.put("creationDate", scheduledTransactionHandler.getCreationDate().getTime());

		if(scheduledTransactionHandler.getCurrencyName() == null)
			cv.putNull("currencyName");
		else
			cv.put("currencyName", scheduledTransactionHandler.getCurrencyName());

		if(scheduledTransactionHandler.getDesc() == null)
			cv.putNull("desc");
		else
			cv.put("desc", scheduledTransactionHandler.getDesc());

		if(scheduledTransactionHandler.getDisableExecution() == null)
			cv.putNull("disableExecution");
		else
			cv.put("disableExecution", scheduledTransactionHandler.getDisableExecution());

		if(scheduledTransactionHandler.getDuration() == null)
			cv.putNull("duration");
		else
			cv.put("duration", scheduledTransactionHandler.getDuration());

		if(scheduledTransactionHandler.getDurationUnits() == null)
			cv.putNull("durationUnits");
		else
			cv.put("durationUnits", scheduledTransactionHandler.getDurationUnits());

		if(scheduledTransactionHandler.getExecuteDate() == null)
			cv.putNull("executeDate");
		else
			cv.put("executeDate", scheduledTransactionHandler.getExecuteDate().getTime());

		// This value is stored as the getter returns it, and its stored form depends on that
		// getter's type.
		if(scheduledTransactionHandler.getExecutedTransactionsDatesArray() == null)
			cv.putNull("executedTransactionsDatesArray");
		else
			cv.put("executedTransactionsDatesArray", scheduledTransactionHandler.getExecutedTransactionsDatesArray());

		if(scheduledTransactionHandler.getExecutesCount() == null)
			cv.putNull("executesCount");
		else
			cv.put("executesCount", scheduledTransactionHandler.getExecutesCount());

		if(scheduledTransactionHandler.getFee() == null)
			cv.putNull("fee");
		else
			cv.put("fee", scheduledTransactionHandler.getFee());

		if(scheduledTransactionHandler.getFirstExecuteDate() == null)
			cv.putNull("firstExecuteDate");
		else
			cv.put("firstExecuteDate", scheduledTransactionHandler.getFirstExecuteDate().getTime());

		if(scheduledTransactionHandler.getIsAPNNeedUpdate() == null)
			cv.putNull("isAPNNeedUpdate");
		else
			cv.put("isAPNNeedUpdate", scheduledTransactionHandler.getIsAPNNeedUpdate());

		if(scheduledTransactionHandler.getIsAPNRegistered() == null)
			cv.putNull("isAPNRegistered");
		else
			cv.put("isAPNRegistered", scheduledTransactionHandler.getIsAPNRegistered());

		if(scheduledTransactionHandler.getIsRepeatable() == null)
			cv.putNull("isRepeatable");
		else
			cv.put("isRepeatable", scheduledTransactionHandler.getIsRepeatable());

		if(scheduledTransactionHandler.getLastExecuteDate() == null)
			cv.putNull("lastExecuteDate");
		else
			cv.put("lastExecuteDate", scheduledTransactionHandler.getLastExecuteDate().getTime());

		if(scheduledTransactionHandler.getNotes() == null)
			cv.putNull("notes");
		else
			cv.put("notes", scheduledTransactionHandler.getNotes());

		if(scheduledTransactionHandler.getUpdatesCount() == null)
			cv.putNull("updatesCount");
		else
			cv.put("updatesCount", scheduledTransactionHandler.getUpdatesCount());

		if(scheduledTransactionHandler.getWaitingExecutesCount() == null)
			cv.putNull("waitingExecutesCount");
		else
			cv.put("waitingExecutesCount", scheduledTransactionHandler.getWaitingExecutesCount());

		if(scheduledTransactionHandler.getCreationExchangeRate() == null)
			cv.putNull("creationExchangeRate");
		else
			cv.put("creationExchangeRate", scheduledTransactionHandler.getCreationExchangeRate());

		if(scheduledTransactionHandler.getTransactionHandlerType() == null)
			cv.putNull("transactionHandlerType");
		else
			cv.put("transactionHandlerType", scheduledTransactionHandler.getTransactionHandlerType());

		if(scheduledTransactionHandler.getAccountId() == null)
			cv.putNull("account");
		else
			cv.put("account", scheduledTransactionHandler.getAccountId());

		if(scheduledTransactionHandler.getRecipientAccountId() == null)
			cv.putNull("recipientAccount");
		else
			cv.put("recipientAccount", scheduledTransactionHandler.getRecipientAccountId());

		if(scheduledTransactionHandler.getPayeeId() == null)
			cv.putNull("payee");
		else
			cv.put("payee", scheduledTransactionHandler.getPayeeId());

		if(scheduledTransactionHandler.getPaymentPlanId() == null)
			cv.putNull("paymentPlanId");
		else
			cv.put("paymentPlanId", scheduledTransactionHandler.getPaymentPlanId());

		if(scheduledTransactionHandler.getLoanAccountId() == null)
			cv.putNull("loanAccountId");
		else
			cv.put("loanAccountId", scheduledTransactionHandler.getLoanAccountId());

		return cv;
	}
	
	/**
	 * Builds a StringHistoryItem row. Each appSettingsLastUsed*HistoryString column holds the id
	 * returned by the matching getter.
	 */
	private ContentValues parseStringHistoryItem(StringHistoryItem stringHistoryItem) {
		ContentValues cv = new ContentValues();
		if(stringHistoryItem.getId() != null)
			cv.put("id", stringHistoryItem.getId());

		if(stringHistoryItem.getDate() == null)
			cv.putNull("date");
		else
			cv.put("date", stringHistoryItem.getDate().getTime());

		// The text goes through parseDBStringField before it is stored, so reading code has to
		// account for that step rather than assume the raw string was saved.
		if(stringHistoryItem.getString() == null)
			cv.putNull("string");
		else
			cv.put("string", parseDBStringField(stringHistoryItem.getString()));

		if(stringHistoryItem.getPayeeId() == null)
			cv.putNull("payee");
		else
			cv.put("payee", stringHistoryItem.getPayeeId());

		if(stringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() == null)
			cv.putNull("appSettingsLastUsedDepositHistoryString");
		else
			cv.put("appSettingsLastUsedDepositHistoryString", stringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId());

		if(stringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId() == null)
			cv.putNull("appSettingsLastUsedReconcileHistoryString");
		else
			cv.put("appSettingsLastUsedReconcileHistoryString", stringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId());

		if(stringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() == null)
			cv.putNull("appSettingsLastUsedTransferHistoryString");
		else
			cv.put("appSettingsLastUsedTransferHistoryString", stringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId());

		if(stringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId() == null)
			cv.putNull("appSettingsLastUsedWithdrawHistoryString");
		else
			cv.put("appSettingsLastUsedWithdrawHistoryString", stringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId());

		return cv;
	}
	
	/**
	 * Builds a SyncCommand row. SyncCommand has no GID or dateGID columns; it refers to its object
	 * through objectGID and objectType instead.
	 */
	private ContentValues parseSyncCommand(SyncCommand syncCommand) {
		ContentValues cv = new ContentValues();
		if(syncCommand.getId() != null)
			cv.put("id", syncCommand.getId());

		if(syncCommand.getCommandId() == null)
			cv.putNull("commandId");
		else
			cv.put("commandId", syncCommand.getCommandId());

		if(syncCommand.getIsPending() == null)
			cv.putNull("isPending");
		else
			cv.put("isPending", syncCommand.getIsPending());

		if(syncCommand.getObjectGID() == null)
			cv.putNull("objectGID");
		else
			cv.put("objectGID", syncCommand.getObjectGID());

		if(syncCommand.getObjectType() == null)
			cv.putNull("objectType");
		else
			cv.put("objectType", syncCommand.getObjectType());

		if(syncCommand.getObjectXMLData() == null)
			cv.putNull("objectXMLData");
		else
			cv.put("objectXMLData", syncCommand.getObjectXMLData());

		// The getter is getOrder, but the column is "displayOrder". ORDER is a reserved word in
		// SQL, so a column with that name would need quoting in every query.
		if(syncCommand.getOrder() == null)
			cv.putNull("displayOrder");
		else
			cv.put("displayOrder", syncCommand.getOrder());

		if(syncCommand.getRevision() == null)
			cv.putNull("revision");
		else
			cv.put("revision", syncCommand.getRevision());

		if(syncCommand.getUserId() == null)
			cv.putNull("user");
		else
			cv.put("user", syncCommand.getUserId());

		if(syncCommand.getObjectXMLDataType() == null)
			cv.putNull("objectXMLDataType");
		else
			cv.put("objectXMLDataType", syncCommand.getObjectXMLDataType());
		return cv;
	}
	
	/**
	 * Builds a Tag row with the same GID, dateGID and user columns as Payee.
	 */
	private ContentValues parseTag(Tag tag) {
		ContentValues cv = new ContentValues();
		if(tag.getId() != null)
			cv.put("id", tag.getId());

		if(tag.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", tag.getGID());

		if(tag.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", tag.getDateGID().getTime());

		if(tag.getName() == null)
			cv.putNull("name");
		else
			cv.put("name", tag.getName());

		if(tag.getUserId() == null)
			cv.putNull("user");
		else
			cv.put("user", tag.getUserId());
		return cv;
	}
	
	/**
	 * Builds a row that links a tag to a scheduled transaction handler. A null on either side is
	 * written as NULL rather than left out.
	 */
	private ContentValues parseTagSTHandlerLink(TagSTHandlerLink tagSTHandlerLink) {
		ContentValues cv = new ContentValues();
		if(tagSTHandlerLink.getId() != null)
			cv.put("id", tagSTHandlerLink.getId());

		if(tagSTHandlerLink.getTagId() == null)
			cv.putNull("tagId");
		else
			cv.put("tagId", tagSTHandlerLink.getTagId());

		if(tagSTHandlerLink.getScheduledTransactionHandlerId() == null)
			cv.putNull("scheduledTransactionHandlerId");
		else
			cv.put("scheduledTransactionHandlerId", tagSTHandlerLink.getScheduledTransactionHandlerId());
		return cv;
	}
	
	/**
	 * Builds a row that links a tag to a transaction, with the same null handling as the handler
	 * link above.
	 */
	private ContentValues parseTagTransactionLink(TagTransactionLink tagTransactionLink) {
		ContentValues cv = new ContentValues();
		if(tagTransactionLink.getId() != null)
			cv.put("id", tagTransactionLink.getId());

		if(tagTransactionLink.getTagId() == null)
			cv.putNull("tagId");
		else
			cv.put("tagId", tagTransactionLink.getTagId());

		if(tagTransactionLink.getTransactionId() == null)
			cv.putNull("transactionId");
		else
			cv.put("transactionId", tagTransactionLink.getTransactionId());
		return cv;
	}


}
