package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

// Creates local payment plans, scheduled transactions and tags from incoming sync commands.
public class ObdeTraManager implements NotificationObserver {

    /**
     * Creates the plan row first so it has an id, then links the loan account, the payment plan
     * and its items to that id before saving.
     */
    private PaymentPlan createSyncPaymentPlanWithSyncCommand(SyncCommandDTO syncCommandDTO) {
        if (!syncCommandDTO.objectDataDictValid)
            syncCommandDTO.parseObjectDataXML();
        HashMap<String, Object> objectDataDict = syncCommandDTO.objectDataDict;

        String objectGID = (String) objectDataDict.get("objectGID");

        // Insert comes before the field assignments because the loan account and the items below
        // need the plan's database id.
        PaymentPlan paymentPlan = DatabaseLayer.getSharedLayer().insertPaymentPlan(new PaymentPlan());
        paymentPlan.setGID(objectGID);

        paymentPlan.setApr(parseSyncDouble(objectDataDict.get("apr")));
        paymentPlan.setDurationMonths(parseSyncInteger(objectDataDict.get("durationMonths")));

        paymentPlan.setFirstDueDate(DateHelper.dateFromString((String) objectDataDict.get("firstDueDate"), "yyyy-MM-dd HH:mm:ss Z"));
        paymentPlan.setPlanType(parseSyncInteger(objectDataDict.get("planType")));
        paymentPlan.setPrincipalAmount(parseSyncDouble(objectDataDict.get("principalAmount")));
        paymentPlan.setStartDate(DateHelper.dateFromString((String) objectDataDict.get("startDate"), "yyyy-MM-dd HH:mm:ss Z"));


        Payee payee = (Payee) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectDataDict.get("payeeGID"));
        // A payee, category or account whose GID is not known locally leaves the matching id null
        // instead of failing.
        paymentPlan.setPayeeId(payee != null ? payee.getId() : null);

        Category categoryPrincipal = (Category) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectDataDict.get("categoryPrincipalGID"));
        paymentPlan.setCategoryPrincipalId(categoryPrincipal != null ? categoryPrincipal.getId() : null);

        Category categoryInterest = (Category) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectDataDict.get("categoryInterestGID"));
        paymentPlan.setCategoryInterestId(categoryInterest != null ? categoryInterest.getId() : null);

        Account accountPayment = (Account) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectDataDict.get("accountPaymentsGID"));
        paymentPlan.setAccountPaymentsId(accountPayment != null ? accountPayment.getId() : null);

        Account accountLoan = (Account) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String) objectDataDict.get("loanAccountGID"));
        paymentPlan.setLoanAccountId(accountLoan != null ? accountLoan.getId() : null);

        // The loan account points back to the plan, so both sides of the link are written.
        if (accountLoan != null) {
            accountLoan.setPaymentPlanId(paymentPlan.getId());
            updateEntity(accountLoan);
        }

        updateEntity(paymentPlan);

        List<PaymentPlanItem> items = new ArrayList<>();
        ArrayList<Object> arrPlanItemsArray = syncCommandDTO.propertiesDictsArrayForPath("paymentPlanItems.paymentPlanItem");
        for (Object arrObjItem : arrPlanItemsArray) {
            // Non-map entries are logged and skipped, so a malformed item does not stop the rest
            // of the plan from being created.
            if (arrObjItem instanceof HashMap) {
                HashMap<String, String> arrItem = (HashMap<String, String>) arrObjItem;

                PaymentPlanItem item = new PaymentPlanItem();
                item.setDate(DateHelper.dateFromString(arrItem.get("date"), "yyyy-MM-dd HH:mm:ss Z"));
                item.setPrincipalAmount(parseSyncDouble(arrItem.get("principalAmount")));
                item.setInterestAmount(parseSyncDouble(arrItem.get("interestAmount")));
                item.setLastP(parseSyncDouble(arrItem.get("lastP")));
                // Only the exact string "1" counts as paid; a missing "paid" key throws here.
                item.setPaid(arrItem.get("paid").equals("1"));
                item.setPaymentAmount(parseSyncDouble(arrItem.get("paymentAmount")));
                items.add(item);
            } else {
                Log.e("mwm", "createSyncPaymentPlanWithSyncCommand, paymentPlanItem from array not of type HashMap");
            }
        }

        // Items are parsed fully before any is inserted, so a parse error in a later item leaves
        // no partial item rows, though the plan row already exists.
        for (PaymentPlanItem item : items) {
            item.setPaymentPlanId(paymentPlan.getId());
            DatabaseLayer.getSharedLayer().insertPaymentPlanItem(item);
        }

        saveData();

        return paymentPlan;
    }

    private boolean createSyncScheduledTransactionWithSyncCommand(SyncCommandDTO syncCommandDTO) {
        if (!syncCommandDTO.objectDataDictValid)
            syncCommandDTO.parseObjectDataXML();

        String objectGID = (String) syncCommandDTO.objectDataDict.get("objectGID");
        String type = (String) syncCommandDTO.objectDataDict.get("type");
        String note = (String) syncCommandDTO.objectDataDict.get("desc");
        String notes = (String) syncCommandDTO.objectDataDict.get("notes");
        String curencyName = (String) syncCommandDTO.objectDataDict.get("currencyName");
        String payeeName = ((String) syncCommandDTO.objectDataDict.get("payeeName")).trim();
        Double amount = parseSyncDouble(syncCommandDTO.objectDataDict.get("amount"));
        // The sign is taken before the null check further down, so a missing amount fails here on
        // unboxing rather than defaulting to zero.
        boolean isPositiveAmount = amount >= 0.0;

        Integer autoPayInt = parseSyncInteger(syncCommandDTO.objectDataDict.get("autoPay"));
        Integer isRepeatableInt = parseSyncInteger(syncCommandDTO.objectDataDict.get("isRepeatable"));
        Integer durationType = parseSyncInteger(syncCommandDTO.objectDataDict.get("duration"));
        Integer durationUnits = parseSyncInteger(syncCommandDTO.objectDataDict.get("durationUnits"));
        boolean isRepeatable = isRepeatableInt != null && isRepeatableInt == 1;
        boolean isAutoPay = autoPayInt != null && autoPayInt == 1;
        if (type == null) {
            return false;
        }
        if (durationType == null) {
            durationType = 0;
        }
        if (durationUnits == null) {
            durationUnits = 0;
        } else {
            // Units arrive in the iOS encoding and must be converted before use; the zero default
            // for a missing value is not converted.
            durationUnits = DateHelper.convertIOSUnitToAndroidUnit(durationUnits);
        }
        if (amount == null) {
            amount = 0.0;
        }
        String accountGID = (String) syncCommandDTO.objectDataDict.get("accountGID");
        Date creationDate = DateHelper.dateFromString((String) syncCommandDTO.objectDataDict.get("creationDate"), "yyyy-MM-dd HH:mm:ss Z");
        Date executeDate = DateHelper.dateFromString((String) syncCommandDTO.objectDataDict.get("executeDate"), "yyyy-MM-dd HH:mm:ss Z");
        Date firstExecuteDate = DateHelper.dateFromString((String) syncCommandDTO.objectDataDict.get("firstExecuteDate"), "yyyy-MM-dd HH:mm:ss Z");
        String lastExecuteDateStr = (String) syncCommandDTO.objectDataDict.get("lastExecuteDate");
        Date lastExecuteDate = lastExecuteDateStr != null && !lastExecuteDateStr.equals("(null)") ? DateHelper.dateFromString(lastExecuteDateStr, "yyyy-MM-dd HH:mm:ss Z") : null;


        // A year of 1970 (Western or Arabic-Indic digits) means the date was never set
        if (lastExecuteDateStr != null && lastExecuteDateStr.length() >= 4) {
            String year = lastExecuteDateStr.substring(0, 4);
            if (year.equals("1970") || year.equals("١٩٧٠"))
                lastExecuteDate = null;
        }


        Integer waitingExecutesCount = parseSyncInteger(syncCommandDTO.objectDataDict.get("waitingExecutesCount"));
        Integer executesCount = parseSyncInteger(syncCommandDTO.objectDataDict.get("executesCount"));
        Integer disableExecutionInt = parseSyncInteger(syncCommandDTO.objectDataDict.get("disableExecution"));
        Integer updatesCount = parseSyncInteger(syncCommandDTO.objectDataDict.get("updatesCount"));
        boolean disableExecution = disableExecutionInt != null && disableExecutionInt == 1;

        ArrayList<Object> arrCategories = syncCommandDTO.propertiesDictsArrayForPath("categories.category");
        ArrayList<Category> categories = new ArrayList<>();
        ArrayList<Double> amounts = new ArrayList<>();

        for (Object arrObjItem : arrCategories) {
            HashMap<String, String> arrItem = (HashMap<String, String>) arrObjItem;

            Category category = (Category) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(arrItem.get("objectGID"));
            // Categories whose GID is not found locally are dropped together with their amounts,
            // so the categories and amounts lists stay the same length and in step.
            if (category != null) {
                categories.add(category);
                Double categoryAmount = parseSyncDouble(arrItem.get("amount"));
                // Every category split takes the sign of the overall amount, whatever sign it
                // arrived with; for example a total of -50 with a split of 20 stores -20.
                amounts.add((isPositiveAmount ? 1 : -1) * Math.abs(categoryAmount));
            }
        }

        ScheduledTransactionHandler sth;
        Account account = (Account) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(accountGID);

        ArrayList<String> tags = new ArrayList<>();

        ArrayList<Object> tagsArray = syncCommandDTO.propertiesDictsArrayForPath("tags_list.tag");
        if (tagsArray != null) {
            for (Object item : tagsArray) {
                HashMap<String, String> tagDict = (HashMap<String, String>) item;
                Tag tag = (Tag) getObjectWithGID(tagDict.get("objectGID"));
                if (tag != null)
                    tags.add(tag.getName());
            }
        }

        // An existing handler with this GID means the command was already applied; returning false
        // here keeps it from being created twice, and the tag and account lookups above are
        // discarded.
        sth = (ScheduledTransactionHandler) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        if (sth != null)
            return false;

        if (type.equals("Scheduled Expense transaction")) {
            // The handler is created with defaults first; the GID, dates and counters copied from
            // the command are set afterwards and overwrite whatever the factory chose.
            sth = createScheduledWithdrawTransactionFor(account, isRepeatable, firstExecuteDate, durationType, durationUnits, 0, note, payeeName, categories, amounts, amount, 0.0, curencyName, isAutoPay, notes, tags);
        } else if (type.equals("Scheduled Income transaction")) {
            sth = createScheduledDepositTransactionFor(account, isRepeatable, firstExecuteDate, durationType, durationUnits, 0, note, payeeName, categories, amounts, amount, 0.0, curencyName, isAutoPay, notes, tags);
        } else if (type.equals("Scheduled Credit transaction")) {
            // Credit schedules are reported as handled without creating anything, so the caller
            // treats them as done.
            return true;
        } else if (type.equals("Scheduled Transfer transaction")) {
            String recipientAccountGID = (String) syncCommandDTO.objectDataDict.get("recipientAccountGID");
            Account recipientAccount = (Account) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(recipientAccountGID);
            sth = createScheduledTransferTransactionForAccount(account, recipientAccount, isRepeatable, firstExecuteDate, durationType, durationUnits, 0, note, payeeName, categories, amounts, amount, curencyName, 0.0, isAutoPay, notes, tags);
            // Only a transfer into a loan account that has no scheduled transfer yet is linked to
            // that loan and its payment plan, so an existing loan schedule keeps its link.
            if (recipientAccount != null && recipientAccount.getAccountType().equals("LoanAccount")) {
                if (recipientAccount.getScheduledTransferTransactionHandler() == null) {
                    sth.setLoanAccountId(recipientAccount.getId());
                    sth.setPaymentPlanId(recipientAccount.getPaymentPlanId());
                }
            }
        }
        if (sth != null) {
            sth.setGID(objectGID);
            sth.setCreationDate(creationDate);
            sth.setExecuteDate(executeDate);
            sth.setLastExecuteDate(lastExecuteDate);
            sth.setFirstExecuteDate(firstExecuteDate);
            sth.setExecutesCount(executesCount);
            sth.setWaitingExecutesCount(waitingExecutesCount);
            sth.setUpdatesCount(updatesCount);
            sth.setDisableExecution(disableExecution);

            ArrayList<Date> arrDate = new ArrayList<>();
            ArrayList<Object> arrExecDates = syncCommandDTO.propertiesDictsArrayForPath("executedDates.executedDate");
            for (Object arrObjItem : arrExecDates) {
                HashMap<String, String> arrItem = (HashMap<String, String>) arrObjItem;
                arrDate.add(DateHelper.dateFromString(arrItem.get("date"), "yyyy-MM-dd HH:mm:ss Z"));
            }
            // Executed dates are kept in the order the command lists them and stored as one
            // serialized byte array.
            sth.setExecutedTransactionsDatesArray(ScheduledTransactionHandler.convertArrayListToByteArray(arrDate));
            updateEntity(sth);

            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", sth);
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED", sth);
            // The total waiting count is recomputed after the update so listeners see the count
            // including this handler.
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", scheduledTransactionsWaitingToExecuteTotalCount());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reuses a tag that has the same name for this user instead of creating a duplicate, then
     * gives it the incoming GID.
     */
    private boolean createSyncTagWithSyncCommand(SyncCommandDTO syncCommandDTO) {
        Tag tag = null;
        if (!syncCommandDTO.objectDataDictValid)
            syncCommandDTO.parseObjectDataXML();
        User user = (User) syncCommandDTO.userData;
        // First lets check that there's no tag with same name
        String gid = (String) syncCommandDTO.objectDataDict.get("objectGID");
        String name = (String) syncCommandDTO.objectDataDict.get("name");
        // A missing name becomes the empty string, so the lookup and the creation always get a
        // non-null name.
        if (name == null) name = "";
        Log.e("Syncbits", "Create tag with sync command:name='" + name + "', gid='" + syncCommandDTO.objectDataDict.get("objectGID") + "'");
        tag = DatabaseLayer.getSharedLayer().getTagWithName(user, name, false);
        if (tag != null) {
            Log.e("Syncbits", "\tTag already exist. Update tag name to be '" + name + "'");
            tag.setName(name);
        } else
            tag = createTagForUser(user, name);
        // The GID is assigned on both paths; a matched existing tag takes the remote GID.
        tag.setGID(gid);


        boolean success = tag != null;
        if (success)
            updateEntity(tag);
        return success;
    }


}
