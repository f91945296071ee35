package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {

    /**
     * Applies a synced edit to an online bank account, replacing its owner, dates, flags, fetch
     * info and deleted-transaction IDs with the values in the command.
     */
    private boolean editSyncOnlineBankAccountWithSyncCommand(SyncCommandDTO syncCommand)
    {
        if (syncCommand.objectDataDictValid == false)
            syncCommand.parseObjectDataXML();

        HashMap<String, Object> objectData = syncCommand.objectDataDict;
        String objectGID = (String) objectData.get("objectGID");
        String onlineUserGID = (String) objectData.get("onlineUserGID");

        String accountId_onlineBank = (String) objectData.get("accountId");

        // dates
        Date lastFetchDate;
        Date lastSuccessFetchDate;

        lastFetchDate = DateHelper.dateFromString((String) objectData.get("lastFetchDate"), "yyyy-MM-dd HH:mm:ss Z");
        lastSuccessFetchDate = DateHelper.dateFromString((String) objectData.get("lastSuccessFetchDate"), "yyyy-MM-dd HH:mm:ss Z");

        String onlineDataFetchInfo = (String) objectData.get("onlineDataFetchInfo");

        // openingBalance valid

        Integer openingBalanceValid = null;
        openingBalanceValid = parseSyncInteger(syncCommand.objectDataDict.get("openingBalanceValid"));

        // flags
        Integer flags = null;
        flags = parseSyncInteger(syncCommand.objectDataDict.get("flags"));

        // last fetch balance check failed flag

        boolean lastFetchBalanceCheckFailed = false;

        if (objectData.containsKey("lastFetchBalanceCheckFailed"))
            lastFetchBalanceCheckFailed = parseSyncInteger(objectData.get("lastFetchBalanceCheckFailed")) == 1;

        // deleted transactions IDs

        ArrayList<Object> deletedOBTransactionsArray = (ArrayList<Object>) syncCommand.propertiesDictsArrayForPath("deletedOBTransactionsIDs.deletedOBTransaction");

        HashSet<String> deletedOBTransactionsIDs = null;

        // The stored ID list is replaced only when the command carries at least one entry, so an
        // empty or absent list keeps the account's current IDs.
        if (deletedOBTransactionsArray != null && deletedOBTransactionsArray.isEmpty() == false) {
            // A set drops repeated IDs before they are copied into the account's list.
            deletedOBTransactionsIDs = new HashSet<String>();

            for (HashMap<String, Object> deletedOBTransactionDict : (ArrayList<HashMap<String, Object>>) (ArrayList) deletedOBTransactionsArray) {
                if (deletedOBTransactionDict.containsKey("ID")) {
                    String transactionId = (String) deletedOBTransactionDict.get("ID");
                    if (transactionId != null)
                        deletedOBTransactionsIDs.add(transactionId);
                }
            }
        }

        OnlineBankUser onlineBankUser = (OnlineBankUser)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(onlineUserGID);
        OnlineBankAccount onlineBankAccount = (OnlineBankAccount)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        // The fetched account is written to in place, so the GID must already resolve to an
        // existing account.
        onlineBankAccount.setGID(objectGID);

        onlineBankAccount.setOnlineBankUserId(onlineBankUser.getId());

        onlineBankAccount.setAccountId_onlineBank(accountId_onlineBank);

        // dates
        onlineBankAccount.setLastFetchDate(lastFetchDate);
        onlineBankAccount.setLastSuccessFetchDate(lastSuccessFetchDate);

        // online data fetch information
        onlineBankAccount.setOnlineDataFetchInfo(onlineDataFetchInfo);

        // opening balance valid
        onlineBankAccount.setOpeningBalanceValid(openingBalanceValid == 1);

        // last fetch balance check failed flag
        onlineBankAccount.setLastFetchBalanceCheckFailed(lastFetchBalanceCheckFailed);

        // flags
        onlineBankAccount.setFlags(flags);

        // user

        if (onlineBankUser != null)
            onlineBankAccount.setOnlineBankUserId(onlineBankUser.getId());

        // deleted transactions ids

        if (deletedOBTransactionsIDs != null)
            onlineBankAccount.setDeletedOBTransactionsIDsArray(new ArrayList<String>(deletedOBTransactionsIDs));

        // save object...

        updateEntity(onlineBankAccount);

        // post change notifications

        postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", onlineBankUser);

        // save data
        saveData();

        return false;
    }

    /**
     * Applies a synced edit to an online bank user and registers the user with the bank given by
     * onlineBankGID.
     */
    private boolean editSyncOnlineBankUserWithSyncCommand(SyncCommandDTO syncCommand)
    {
        if (syncCommand.objectDataDictValid == false)
            syncCommand.parseObjectDataXML();

        HashMap<String, Object> objectData = syncCommand.objectDataDict;
        String objectGID = (String) objectData.get("objectGID");
        String userId = (String) objectData.get("userId");

        Integer status = parseSyncInteger(syncCommand.objectDataDict.get("status"));
        String onlineBankGID = (String) objectData.get("onlineBankGID");

        String onlineDataFetchInfo = (String) objectData.get("onlineDataFetchInfo");
        String loginHash = (String) objectData.get("loginHash");

        boolean fetchRequareUserInteraction = Boolean.FALSE;

        if (objectData.containsKey("fetchRequareUserInteraction")) {
            String fetchRequareUserInteraction_iosBoolString = (String) objectData.get("fetchRequareUserInteraction");
            // The value follows the iOS boolean convention, where only 1 means true.
            int fetchRequareUserInteraction_iosBoolValue = parseSyncInteger(fetchRequareUserInteraction_iosBoolString);

            fetchRequareUserInteraction = (fetchRequareUserInteraction_iosBoolValue == 1);
        }

        OnlineBank onlineBank = (OnlineBank)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(onlineBankGID);
        OnlineBankUser onlineBankUser = (OnlineBankUser)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        onlineBankUser.setGID(objectGID);
        onlineBankUser.setUserId(userId);
        onlineBankUser.setStatus(status);

        onlineBankUser.setOnlineBankId(onlineBank.getId());

        // online data fetch information
        onlineBankUser.setOnlineDataFetchInfo(onlineDataFetchInfo);
        // login hash
        onlineBankUser.setLoginHash(loginHash);

        // requires user interaction
        onlineBankUser.setFetchRequareUserInteraction(fetchRequareUserInteraction);

        // add user to bank

        onlineBank.addOnlineUsersObject(onlineBankUser);

        // save...
        updateEntity(onlineBankUser);

        // post change notifications

        postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", onlineBankUser);

        // save data
        saveData();

        return false;
    }

    /**
     * Applies a synced edit to an online bank, overwriting its service ID, name and bank ID.
     */
    private boolean editSyncOnlineBankWithSyncCommand(SyncCommandDTO syncCommand)
    {
        if (syncCommand.objectDataDictValid == false)
            syncCommand.parseObjectDataXML();

        HashMap<String, Object> objectData = syncCommand.objectDataDict;
        String objectGID = (String) objectData.get("objectGID");
        String serviceId = (String) objectData.get("serviceId");
        String bankId = (String) objectData.get("bankId");
        String bankName = (String) objectData.get("bankName");

        OnlineBank onlineBank = (OnlineBank)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        onlineBank.setServiceId(serviceId);
        onlineBank.setBankName(bankName);
        onlineBank.setBankId(bankId);

        // save
        updateEntity(onlineBank);

        // post change notifications
        postNotificationName("MWM_EVENT_ONLINE_BANK_CHANGED", onlineBank);

        // save data
        saveData();

        return false;
    }

    /**
     * Applies a synced edit to a payment plan; its item list is rebuilt from the command rather
     * than merged with the existing items.
     */
    private void editSyncPaymentPlanWithSyncCommand(SyncCommandDTO syncCommand)
    {
        if (syncCommand.objectDataDictValid == false)
            syncCommand.parseObjectDataXML();

        HashMap<String, Object> objectData = syncCommand.objectDataDict;
        String objectGID = (String) objectData.get("objectGID");

        PaymentPlan paymentPlan = (PaymentPlan)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        paymentPlan.setGID(objectGID);

        paymentPlan.setApr(parseSyncDouble(objectData.get("apr")));
        paymentPlan.setDurationMonths(parseSyncInteger(objectData.get("durationMonths")));
        paymentPlan.setFirstDueDate(DateHelper.dateFromString((String) objectData.get("firstDueDate"), "yyyy-MM-dd HH:mm:ss Z"));
        paymentPlan.setPlanType(parseSyncInteger(objectData.get("planType")));
        paymentPlan.setPrincipalAmount(parseSyncDouble(objectData.get("principalAmount")));
        paymentPlan.setStartDate(DateHelper.dateFromString((String) objectData.get("startDate"), "yyyy-MM-dd HH:mm:ss Z"));

        Payee payee = (Payee)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectData.get("payeeGID"));
        // A reference whose GID does not resolve is stored as a null ID instead of keeping its
        // previous value.
        paymentPlan.setPayeeId(payee != null ? payee.getId() : null);

        Category categoryPrincipal = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectData.get("categoryPrincipalGID"));
        paymentPlan.setCategoryPrincipalId(categoryPrincipal != null ? categoryPrincipal.getId() : null);

        Category categoryInterest = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectData.get("categoryInterestGID"));
        paymentPlan.setCategoryInterestId(categoryInterest != null ? categoryInterest.getId() : null);

        Account accountPayments = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectData.get("accountPaymentsGID"));
        paymentPlan.setAccountPaymentsId(accountPayments != null ? accountPayments.getId() : null);

        Account loanAccount = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectData.get("loanAccountGID"));
        paymentPlan.setLoanAccountId(loanAccount != null ? loanAccount.getId() : null);

        // items...

        List<PaymentPlanItem> paymentPlanItemsArray = new ArrayList<PaymentPlanItem>();

        // Existing items are removed before the new ones are inserted, so the plan ends up with
        // exactly the items listed in the command.
        DatabaseLayer.getSharedLayer().removePaymentPlan_paymentPlanItems(paymentPlan.getId());

        ArrayList<Object> paymentPlanItems = (ArrayList<Object>) syncCommand.propertiesDictsArrayForPath("paymentPlanItems.paymentPlanItem");

        for (Object paymentPlanItem : paymentPlanItems) {

            // get entity dict for current index
            if (paymentPlanItem instanceof HashMap<?, ?> == false) {
                Log.e("mwm", "editSyncPaymentPlanWithSyncCommand, paymentPlanItem from array not of type HashMap");
                continue;
            }

            HashMap<String, Object> paymentPlanItemDict = (HashMap<String, Object>)paymentPlanItem;

            // process members...

            PaymentPlanItem planItem = new PaymentPlanItem();

            planItem.setDate(DateHelper.dateFromString((String) paymentPlanItemDict.get("date"), "yyyy-MM-dd HH:mm:ss Z"));
            planItem.setPrincipalAmount(parseSyncDouble(paymentPlanItemDict.get("principalAmount")));
            planItem.setInterestAmount(parseSyncDouble(paymentPlanItemDict.get("interestAmount")));
            planItem.setLastP(parseSyncDouble(paymentPlanItemDict.get("lastP")));
            // Paid is true only when the synced value is the string "1".
            planItem.setPaid(paymentPlanItemDict.get("paid").equals("1"));
            planItem.setPaymentAmount(parseSyncDouble(paymentPlanItemDict.get("paymentAmount")));

            // currency name
            planItem.setCurrencyName(loanAccount.getCurrencyName());

            // add payment plan item to items object
            paymentPlanItemsArray.add(planItem);
        }

        // set items to payment plan
        for (PaymentPlanItem paymentPlanItem : paymentPlanItemsArray) {
            paymentPlanItem.setPaymentPlanId(paymentPlan.getId());
            DatabaseLayer.getSharedLayer().insertPaymentPlanItem(paymentPlanItem);
        }

        // This links the plan's loan account back to the plan, keeping the reference in both
        // directions.
        paymentPlan.getLoanAccount().setPaymentPlanId(paymentPlan.getId());

        // save object
        updateEntity(paymentPlan);

        // save data
        saveData();
    }

    /**
     * Applies a synced edit to an existing scheduled transaction and reports whether a handler was
     * updated.
     */
    private boolean editSyncScheduledTransactionWithSyncCommand(SyncCommandDTO syncCommand)
    {
        // check object data does exist...

        if (syncCommand.objectDataDictValid == false)
            syncCommand.parseObjectDataXML();

        // get GID

        String objectGID = (String) syncCommand.objectDataDict.get("objectGID");

        // type

        String type = (String) syncCommand.objectDataDict.get("type");

        // description
        String desc = (String) syncCommand.objectDataDict.get("desc");

        // notes

        String notes = (String) syncCommand.objectDataDict.get("notes");

        // currency name

        String currencyName = (String) syncCommand.objectDataDict.get("currencyName");

        // payee name

        String payeeName = (String) syncCommand.objectDataDict.get("payeeName");

        // trim only white spaces from payee name
        payeeName = payeeName.trim();

        // transaction amount

        Double amount = parseSyncDouble(syncCommand.objectDataDict.get("amount"));

        // Only the sign of the total amount is kept here; each category amount is later multiplied
        // by it and made absolute, so a negative total, e.g. -50.0, still yields positive
        // per-category amounts such as 20.0 and 30.0.
        int sign = amount >= 0.0f ? 1 : -1;

        Integer autoPay = null;
        autoPay = parseSyncInteger(syncCommand.objectDataDict.get("autoPay"));

        Integer isRepeatable = null;
        isRepeatable = parseSyncInteger(syncCommand.objectDataDict.get("isRepeatable"));

        Integer duration = null;
        duration = parseSyncInteger(syncCommand.objectDataDict.get("duration"));

        Integer durationUnits = null;
        durationUnits  = parseSyncInteger(syncCommand.objectDataDict.get("durationUnits"));

        boolean repeatable = (isRepeatable != null && isRepeatable == 1);
        boolean canAutoPay = (autoPay != null && autoPay == 1);

        // A command without a type cannot be routed to any update branch, so it is rejected before
        // any lookup or write happens.
        if (type == null)
            return Boolean.FALSE;

        if (duration == null)
            duration = 0;

        if (durationUnits == null) {
            durationUnits = 0;
        } else {
            // Repeat units arrive in the iOS encoding and are converted before use; a missing
            // value stays 0 and is not converted.
            durationUnits = DateHelper.convertIOSUnitToAndroidUnit(durationUnits);
        }

        if (amount == null)
            amount = 0.0;

        // account GID

        String accountGID = (String) syncCommand.objectDataDict.get("accountGID");

        // dates

        Date creationDate;
        Date executeDate;
        Date firstExecuteDate;
        Date lastExecuteDate;

        creationDate = DateHelper.dateFromString((String) syncCommand.objectDataDict.get("creationDate"), "yyyy-MM-dd HH:mm:ss Z");
        executeDate = DateHelper.dateFromString((String) syncCommand.objectDataDict.get("executeDate"), "yyyy-MM-dd HH:mm:ss Z");
        firstExecuteDate = DateHelper.dateFromString((String) syncCommand.objectDataDict.get("firstExecuteDate"), "yyyy-MM-dd HH:mm:ss Z");

        String lastExecuteDateString = (String) syncCommand.objectDataDict.get("lastExecuteDate");

        // A missing value and the literal text "(null)" both leave the last execute date unset
        // instead of being handed to the date parser.
        lastExecuteDate = (lastExecuteDateString != null && lastExecuteDateString.equals("(null)") == false)
                ? DateHelper.dateFromString((String) lastExecuteDateString, "yyyy-MM-dd HH:mm:ss Z")
                : null;

        // a year of 1970 (also in Arabic-Indic digits) means no last execute date
        if (lastExecuteDateString != null && lastExecuteDateString.length() >= 4) {
            // Only the first four characters are compared, so any string whose year part reads as
            // 1970, in ASCII or in Arabic-Indic digits, overrides a date parsed just above and
            // clears it.
            String lastExecuteDateRepresentingYear = lastExecuteDateString.substring(0, 4);
            if (lastExecuteDateRepresentingYear.equals("1970") || lastExecuteDateRepresentingYear.equals("\u0661\u0669\u0667\u0660"))
                lastExecuteDate = null;
        }

        // halts

        Integer waitingExecutesCount = null;
        waitingExecutesCount = parseSyncInteger(syncCommand.objectDataDict.get("waitingExecutesCount"));

        // executes count
        Integer executesCount = null;
        executesCount = parseSyncInteger(syncCommand.objectDataDict.get("executesCount"));

        // disable execution

        Integer disableExecution = null;
        disableExecution = parseSyncInteger(syncCommand.objectDataDict.get("disableExecution"));

        // updates count
        Integer updatesCount = null;
        updatesCount = parseSyncInteger(syncCommand.objectDataDict.get("updatesCount"));

        boolean disableExec = (disableExecution != null && disableExecution == 1);

        // fetch new categories array

        ArrayList<Category> categoriesArray = new ArrayList<Category>();
        ArrayList<Double> amountsArray = new ArrayList<Double>();

        ArrayList<Object> categoriesNodesArray = (ArrayList<Object>) syncCommand.propertiesDictsArrayForPath("categories.category");

        // Every node is cast to a map and looked up by its GID; a category that cannot be found is
        // still added as null, keeping categoriesArray and amountsArray the same length and
        // index-aligned.
        for (HashMap<String, Object> categoryDict : (ArrayList<HashMap<String, Object>>) (ArrayList) categoriesNodesArray) {

            Category category = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) categoryDict.get("objectGID"));
            categoriesArray.add(category);

            Double catAmount = parseSyncDouble((String) categoryDict.get("amount"));
            // The category amount is multiplied by the total's sign and then made absolute, so the
            // stored value is never negative whatever the sign of either input.
            amountsArray.add(Math.abs((double) sign * catAmount));
        }

        // fetch tags array

        ArrayList<String> tagNamesArray = new ArrayList<String>();

        ArrayList<Object> tagsNodesArray = (ArrayList<Object>) syncCommand.propertiesDictsArrayForPath("tags_list.tag");

        if (tagsNodesArray != null) {
            for (HashMap<String, Object> tagDict : (ArrayList<HashMap<String, Object>>) (ArrayList) tagsNodesArray) {
                Tag tagObject = (Tag)getObjectWithGID((String) tagDict.get("objectGID"));

                if (tagObject != null)
                    tagNamesArray.add(tagObject.getName());
            }
        }

        // fetch executed dates

        ArrayList<Date> executedDatesArray = new ArrayList<Date>();

        // executed dates

        ArrayList<Object> executedDatesNodesArray = (ArrayList<Object>) syncCommand.propertiesDictsArrayForPath("executedDates.executedDate");

        // Unlike the tag list, this list is iterated without a null check, so the executed dates
        // path must be present in the command.
        for (HashMap<String, Object> dateDict : (ArrayList<HashMap<String, Object>>) (ArrayList) executedDatesNodesArray) {
            executedDatesArray.add(DateHelper.dateFromString((String) dateDict.get("date"), "yyyy-MM-dd HH:mm:ss Z"));
        }

        // fetch account object
        Account account = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(accountGID);

        // fetch scheduled transaction handler object

        ScheduledTransactionHandler scheduledTransactionHandler = (ScheduledTransactionHandler)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);

        // Only an existing handler is edited; this method never creates one, so an unknown GID
        // makes it return false with nothing saved.
        if (scheduledTransactionHandler == null)
            return Boolean.FALSE;

        // update the scheduled transaction according to its sync type

        if (type.equals("Scheduled Income transaction")) {
            // Income goes through the deposit update, while both expense and credit go through the
            // withdraw update below; an unrecognised type skips every branch but still gets the
            // shared fields written.
            scheduledTransactionHandler = updateScheduledDepositTransaction(scheduledTransactionHandler, account, repeatable, firstExecuteDate, duration, durationUnits, 0, desc, payeeName, categoriesArray, amountsArray, amount, 0.0, currencyName, canAutoPay, notes, tagNamesArray);
        } else if (type.equals("Scheduled Expense transaction")) {
            scheduledTransactionHandler = updateScheduledWithdrawTransaction(scheduledTransactionHandler, account, repeatable, firstExecuteDate, duration, durationUnits, 0, desc, payeeName, categoriesArray, amountsArray, amount, 0.0, currencyName, canAutoPay, notes, tagNamesArray);
        } else if (type.equals("Scheduled Credit transaction")) {
            scheduledTransactionHandler = updateScheduledWithdrawTransaction(scheduledTransactionHandler, account, repeatable, firstExecuteDate, duration, durationUnits, 0, desc, payeeName, categoriesArray, amountsArray, amount, 0.0, currencyName, canAutoPay, notes, tagNamesArray);
        } else if (type.equals("Scheduled Transfer transaction")) {

            // get transfer account
            String transferAccountGID = (String) syncCommand.objectDataDict.get("recipientAccountGID");
            Account transferAccount = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(transferAccountGID);

            scheduledTransactionHandler = updateScheduledTransferTransaction(scheduledTransactionHandler, account, transferAccount, repeatable, firstExecuteDate, duration, durationUnits, 0, desc, payeeName, notes, categoriesArray, amountsArray, amount, currencyName, 0.0, canAutoPay, tagNamesArray);

            // Only a transfer into a loan account links the handler to that account and to its
            // payment plan.
            if (transferAccount.getAccountType().equals("LoanAccount")) {
                scheduledTransactionHandler.setLoanAccountId(transferAccount.getId());
                scheduledTransactionHandler.setPaymentPlanId(transferAccount.getPaymentPlanId());
            }
        }

        // set ex-members
        scheduledTransactionHandler.setGID(objectGID);
        scheduledTransactionHandler.setCreationDate(creationDate);
        scheduledTransactionHandler.setExecuteDate(executeDate);
        scheduledTransactionHandler.setLastExecuteDate(lastExecuteDate);
        scheduledTransactionHandler.setFirstExecuteDate(firstExecuteDate);

        // set executes count
        scheduledTransactionHandler.setExecutesCount(executesCount);

        // set halts
        scheduledTransactionHandler.setWaitingExecutesCount(waitingExecutesCount);

        // set updates count
        scheduledTransactionHandler.setUpdatesCount(updatesCount);

        // set disable execution
        scheduledTransactionHandler.setDisableExecution(disableExec);

        // set executed dates
        scheduledTransactionHandler.setExecutedTransactionsDatesArray(ScheduledTransactionHandler.convertArrayListToByteArray(executedDatesArray));

        // save object
        updateEntity(scheduledTransactionHandler);

        // post entity changed notification
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", scheduledTransactionHandler);

        // post waiting execution count notifications
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED", scheduledTransactionHandler);
        // The total waiting count is posted as well as the per-handler events, because editing one
        // handler can change the overall total.
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", scheduledTransactionsWaitingToExecuteTotalCount());

        // return ok
        return scheduledTransactionHandler != null;
    }

    /**
     * Applies a synced rename to an existing tag; a GID with no matching tag returns false and
     * changes nothing.
     */
    private  boolean editSyncTagWithSyncCommand(SyncCommandDTO syncCommand)
    {
        if (syncCommand.objectDataDictValid == false)
            syncCommand.parseObjectDataXML();

        String objectGID = (String) syncCommand.objectDataDict.get("objectGID");
        String name = (String) syncCommand.objectDataDict.get("name");

        Tag objectTag = (Tag)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);

        if (objectTag == null)
            return Boolean.FALSE;

        objectTag = updateTag(objectTag, name);

        return objectTag != null;
    }

}
