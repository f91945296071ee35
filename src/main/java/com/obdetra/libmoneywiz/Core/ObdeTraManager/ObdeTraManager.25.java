package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;
    private boolean externalNotificationsDisabled = false;

    private Date dateLastUpdatedWidgetNetWorth;
    private Date dateLastUpdatedWidgetBudgets;
    private Date dateLastUpdatedWidgetScheduled;


    private ArrayList<Budget> updateBudgetsTagsPredicatesForChangedTagName(String oldTagName, String newTagName) {
        ArrayList<Budget> updatedBudgets = new ArrayList<>();
        for (Budget b : getUser().getBudgets()){
            // Only budgets that monitor tags are checked. saveObjectDataXML runs before the
            // predicate changes, so the stored XML reflects the state before the rename.
            if (b.getTagsPredicateToMonitor() != null && b.getTagsPredicateToMonitor().length()>0) {
                b.saveObjectDataXML();
                if (b.updateTransactionsTagsPredicateForChangedTagName(oldTagName, newTagName)) {
                    clearAndRecalculateBudgetTransactionsAndPeriods(b);
                    postNotificationName("MWM_EVENT_BUDGET_CHANGED", b);
                    updatedBudgets.add(b);
                }
            }
        }
        // Data is saved once after the loop, even when no budget changed.
        saveData();
        return updatedBudgets;
    }

    private ArrayList<Budget> updateBudgetsTagsPredicatesForDeletedTagName(String tagName) {
        ArrayList<Budget> updatedBudgets = new ArrayList<>();
        for (Budget b : getUser().getBudgets()){
            if (b.getTagsPredicateToMonitor() != null && b.getTagsPredicateToMonitor().length()>0) {
                // As with renames, the XML is captured before the deleted tag is removed from the
                // predicate.
                b.saveObjectDataXML();
                if (b.updateTransactionsTagsPredicateForDeletedTagName(tagName)) {
                    clearAndRecalculateBudgetTransactionsAndPeriods(b);
                    postNotificationName("MWM_EVENT_BUDGET_CHANGED", b);
                    updatedBudgets.add(b);
                }
            }
        }
        saveData();
        return updatedBudgets;
    }

    private void updateBudgetsWidgets() {
        if(externalNotificationsDisabled) {
            return;
        }
        Date _dateLastUpdatedWidget = new Date();
        // Broadcasts are throttled to at most one every 3000 ms. A call 2 s after the last one is
        // dropped, and one 3.5 s after goes out. A dropped call is not retried later.
        if(dateLastUpdatedWidgetBudgets == null || (_dateLastUpdatedWidget.getTime() - dateLastUpdatedWidgetBudgets.getTime()) > 3000) {
            dateLastUpdatedWidgetBudgets = _dateLastUpdatedWidget;
            Intent intent = new Intent();
            intent.setAction("MWM_BROADCAST_BUDGETS_CHANGED");
            AppDelegate.getContext().sendBroadcast(intent);
        }
    }

    private void updateCommitCommandsQueueWithSyncCommand(SyncCommandDTO syncCommandDTO){
        // Keeps the sync commands already queued consistent with the given command.
        User usr = getUser();
        if (syncCommandDTO.commandId == 2){

            switch (syncCommandDTO.objectType){

                case 0:
                    String gid = syncCommandDTO.objectGID;
                    // The commands are walked in ascending "order", so the queue is processed
                    // oldest first.
                    List<SyncCommand> syncCommands = ArrayHelper.sortSyncCommands(usr.getSyncCommands(), "order", true);
                    for(SyncCommand sc : syncCommands){
                        // budget commands
                        if (sc.getObjectType().intValue() == 2){
                            // This is a plain substring search for the GID in the XML, so a match
                            // does not prove that an account element is present.
                            if (sc.getObjectXMLData().indexOf(gid) != -1){

                                String accountXmlToErase = String.format("<account objectGID='%s'></account>", gid);
                                Log.e("Syncbits", "[Update sync command queue] remove account from budget (accountGID="+gid+")");
                                // The account is removed only when its element is written exactly
                                // in this empty, single-quoted form. Any other spelling stays in
                                // the XML even though the GID matched above.
                                sc.setObjectXMLData(sc.getObjectXMLData().replace(accountXmlToErase, ""));
                                updateEntity(sc);
                                // A budget command left with no account elements is deleted from
                                // the queue, since it no longer refers to any account.
                                if (sc.getObjectXMLData().indexOf("<account objectGID=") == -1){
                                    Log.e("Syncbits", "[Update sync command queue] remove budget sync command since there all account deleted");
                                    dataAccessor.deleteManagedObject(sc);
                                }
                            }
                        // app settings commands
                        } else if (sc.getObjectType().intValue() == 6){
                            if (sc.getObjectXMLData().indexOf(gid) != -1){
                                String preKey = String.format("<account objectGID='%s' order=", gid);
                                int prePos = sc.getObjectXMLData().indexOf(preKey);
                                if (prePos != -1){
                                    int endPos = sc.getObjectXMLData().indexOf("</account>", prePos);
                                    // Drops the whole account element: the opening tag from prePos
                                    // through the closing tag, where 10 is the length of
                                    // "</account>". If no closing tag follows, endPos is -1 and
                                    // the cut starts at 9, keeping text that was meant to go.
                                    sc.setObjectXMLData(sc.getObjectXMLData().substring(0, prePos) + sc.getObjectXMLData().substring(endPos + 10));
                                    updateEntity(sc);
                                    Log.e("Syncbits", "[Update sync command queue] remove account from AppSettings (accountGID="+gid+")");
                                }
                            }
                        }
                    }
                    break;
                case 1:

                    List<SyncCommand> syncCommands2 = ArrayHelper.sortSyncCommands(usr.getSyncCommands(), "order", true);
                    String linkedAccountGID = null;
                    Account linkedAccount = null;

                    if (syncCommandDTO.objectDataDict.containsKey("_transactions_account"))
                        linkedAccount = ((Account)syncCommandDTO.objectDataDict.get("_transactions_account"));
                    if (linkedAccount != null)
                        linkedAccountGID = linkedAccount.getGID();

                    if (linkedAccount != null){
                        for (SyncCommand sc: syncCommands2){
                            // Queued commands for the linked account get the account's current
                            // XML, so they stay in step with balances changed by this transaction.
                            if (sc.getObjectType().intValue() == 0 && (sc.getObjectGID().equals(linkedAccountGID))){
                                sc.setObjectXMLData(linkedAccount.objectDataXML());
                                updateEntity(sc);
                            }
                        }
                    } else if(syncCommandDTO.objectDataDict.containsKey("type") && syncCommandDTO.objectDataDict.get("type").equals("Transfer budget transaction")){
                        Budget newFromBudget = (Budget)syncCommandDTO.objectDataDict.get("_transactions_from_budget");
                        Budget newToBudget = (Budget)syncCommandDTO.objectDataDict.get("_transactions_to_budget");
                        if ((newFromBudget != null || newToBudget != null)){
                            for (SyncCommand sc: syncCommands2){
                                // At most one of the two budgets is applied to each command; if
                                // both budgets share a GID, only the source budget is written.
                                // These changes are not passed to updateEntity here.
                                if (newFromBudget != null && (newFromBudget.getGID()!=null) && sc.getObjectType().intValue() == 2 && (sc.getObjectGID().equals(newFromBudget.getGID()))){
                                    sc.setObjectXMLData(newFromBudget.objectDataXML());
                                } else if (newToBudget != null && (newToBudget.getGID()!=null) && sc.getObjectType().intValue() == 2 && (sc.getObjectGID().equals(newToBudget.getGID()))) {
                                    sc.setObjectXMLData(newToBudget.objectDataXML());
                                }
                            }
                        }
                    }

                    // This repeats the outer check on commandId, which is always 2 here, so queued
                    // commands for the same transaction GID always lose their user. The missing
                    // break also lets case 1 run on into the empty default.
                    if (syncCommandDTO.commandId == 2){
                        // Detach the queued commands of the same transaction from the user
                        String gid2 = syncCommandDTO.objectGID;
                        List<SyncCommand> syncCommands3 = ArrayHelper.sortSyncCommands(usr.getSyncCommands(), "order", true);
                        for (SyncCommand sc: syncCommands3){
                            if (sc.getObjectType().intValue() == 1 && (sc.getObjectGID().equals(gid2))){
                                // Clearing the user id takes the command out of
                                // usr.getSyncCommands(). The entity itself is only updated, not
                                // deleted.
                                sc.setUserId(null);
                                updateEntity(sc);
                            }
                        }
                    }



                default:
            }

        } else {
            if (syncCommandDTO.objectType == 6 && (syncCommandDTO.commandId == 0 || syncCommandDTO.commandId == 1)){

                String oldP = (String) syncCommandDTO.objectDataDict.get("_oldProtectionPassword");
                String newP = (String) syncCommandDTO.objectDataDict.get("protectionPassword");

                // oldP must not be null, or this throws. A changed protection password is copied
                // into every queued app settings command.
                if (!oldP.equals(newP)){
                    List<SyncCommand> syncCommands = ArrayHelper.sortSyncCommands(usr.getSyncCommands(), "order", true);
                    for (SyncCommand sc:syncCommands){
                        if (sc.getObjectType().intValue() == 6){
                            int prePos = sc.getObjectXMLData().indexOf("protectionPassword=");
                            int endPos = sc.getObjectXMLData().indexOf("protectionTimeout='");
                            if (prePos != -1 && endPos != -1){
                                StringBuilder sb = new StringBuilder(sc.getObjectXMLData());
                                // Deletes the old quoted value after "protectionPassword=", up to
                                // one character before "protectionTimeout='". That keeps the
                                // separating space and relies on protectionTimeout coming after
                                // protectionPassword in the XML.
                                sb = sb.delete(prePos + "protectionPassword=".length(), endPos - 1);
                                // Writes the new value back in single quotes with a trailing
                                // space. With the space kept above, the two attributes end up
                                // separated by two spaces.
                                sb = sb.insert(prePos + "protectionPassword=".length(), "'" + newP + "' ");
                                sc.setObjectXMLData(sb.toString());
                                updateEntity(sc);
                            }
                        }
                    }
                }

                // After a create command for app settings, the first earlier queued create command
                // (lowest order) is detached from the user so that two creates are not kept.
                if (syncCommandDTO.commandId == 0){
                    List<SyncCommand> syncCommands = ArrayHelper.sortSyncCommands(usr.getSyncCommands(), "order", true);
                    SyncCommand scAppSettings = null;
                    for (SyncCommand sc: syncCommands){
                        if (sc.getObjectType().intValue() == 6 && (sc.getCommandId().intValue() == 0)){
                            scAppSettings =sc;
                            break;
                        }
                    }
                    if (scAppSettings != null){
                        scAppSettings.setUserId(null);
                        updateEntity(scAppSettings);
                    }
                }
            }
        }
    }

    private void updateExistingTransactions(ArrayList<Transaction> existingTransactions, ArrayList<FDITransaction> fdiTransactions, OnlineBankService bankService){
        // This runs asynchronously on the io scheduler, so it may finish after the method returns,
        // and errors are dropped without a trace.
        AppDelegate.getInstance().addDisposable(
            ObdeTraManager.sharedManagerObserver()
            .subscribeOn(Schedulers.io())
            .subscribe(mwm -> {
                for (Transaction existingTransaction : existingTransactions){
                    if (existingTransaction.getTransactionType().equals("TransferTransaction")){
                        for (FDITransaction fditran : fdiTransactions){
                            // Matching uses PK_Id; intValue would throw if either id is null.
                            if (existingTransaction.objectDataDict().get("PK_Id").intValue() == fditran.tranPK_Id().intValue()){
                                // Only the tag derived from the bank category, prefixed with "#",
                                // is removed, compared without regard to case.
                                String tagsToDelete = "#" + bankService.accountType().tagFromCategory(fditran.tranCategory());
                                ArrayList<String> existingTags = existingTransaction.tagsNames();
                                Iterator<String> tagsIterator = existingTags.iterator();
                                while (tagsIterator.hasNext()){
                                    if (tagsToDelete.equalsIgnoreCase(tagsIterator.next())){
                                        tagsIterator.remove();
                                    }
                                }
                                // A blank currency trims to "" and is kept as it is; only a
                                // missing currency falls back to the account's currency.
                                String currency = fditran.currency();
                                if (currency != null){
                                    currency = currency.trim();
                                }
                                if (currency == null){
                                    Account account = fditran.getAccount();
                                    if (account != null){
                                        currency = account.getCurrencyName();
                                    }
                                }
                                mwm.editTransferTransaction(existingTransaction, existingTransaction.outAccount(), existingTransaction.inAccount(), fditran.tranDesc(), null, currency, existingTransaction.getOriginalExchangeRate(), existingTransaction.getOriginalAmount(), existingTransaction.getAmount(), existingTransaction.getFee(), fditran.tranDate(), null, null, existingTransaction.getCheckbookChartNumber(), existingTransaction.images(), null, existingTags, null);

                            }
                        }
                    }
                }
            }, error -> {

                    })
        );
    }

    private void updateNetworthWidgets() {
        if(externalNotificationsDisabled) {
            return;
        }
        Date _dateLastUpdatedWidget = new Date();
        // The same 3-second throttle applies to the net worth widget, using its own timestamp, so
        // the three widget kinds never throttle each other.
        if(dateLastUpdatedWidgetNetWorth == null || (_dateLastUpdatedWidget.getTime() - dateLastUpdatedWidgetNetWorth.getTime()) > 3000) {
            dateLastUpdatedWidgetNetWorth = _dateLastUpdatedWidget;
            Intent intent = new Intent();
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppDelegate.getContext().sendBroadcast(intent);
        }
    }

    private boolean updateOBDuplicatesTransactions(List<Transaction> duplicatedTransactions, ScheduledTransactionHandler sch){
        // A withdraw/deposit pair is merged into one transfer transaction
        boolean _fromDuplicatedToTransfer = false;
        // Merging requires exactly two transactions, one withdraw and one deposit in either order,
        // plus a scheduled handler.
        if (duplicatedTransactions != null && duplicatedTransactions.size() == 2 && sch != null) {
            Transaction trWithd = duplicatedTransactions.get(0);
            Transaction trDepos = duplicatedTransactions.get(1);
            Boolean isWithdrawFirstTr = trWithd.getTransactionType().equals("WithdrawTransaction") && trDepos.getTransactionType().equals("DepositTransaction");
            Boolean isWithdrawSecondTr = trDepos.getTransactionType().equals("WithdrawTransaction") && trWithd.getTransactionType().equals("DepositTransaction");
            _fromDuplicatedToTransfer = isWithdrawFirstTr || isWithdrawSecondTr;
        }

        if (_fromDuplicatedToTransfer) {
            Transaction trWithdrawIn = duplicatedTransactions.get(0);
            Transaction trDepositIn = duplicatedTransactions.get(1);
            // Whatever the input order, trWithdrawIn is made the withdraw and trDepositIn the
            // deposit.
            if (!trWithdrawIn.getTransactionType().equals("WithdrawTransaction")) {
                trWithdrawIn = duplicatedTransactions.get(1);
                trDepositIn = duplicatedTransactions.get(0);
            }
            List<Category> selectedTransactionCategoryArrayList = sch.categoriesArray();
            List<Double> selectedTransactionCategoryMoneyArrayList = null;
            // Scheduled categories take precedence. Without them, categories are kept only when
            // the money goes into a loan account, and then they come from the withdraw side with
            // negated amounts.
            if (selectedTransactionCategoryArrayList.size()>0) {
                selectedTransactionCategoryMoneyArrayList = sch.categoriesMoneyArray();
            } else {
                if (trDepositIn.getAccount().getAccountType().equals("LoanAccount")) {
                    selectedTransactionCategoryArrayList = trWithdrawIn.categoriesArray();
                    selectedTransactionCategoryMoneyArrayList = trWithdrawIn.negativeCategoriesMoneyArray();
                } else {
                    selectedTransactionCategoryArrayList = null;
                    selectedTransactionCategoryMoneyArrayList = null;
                }
            }
            Account inAccount = trDepositIn.getAccount();
            Account outAccount = trWithdrawIn.getAccount();
            // This is the rate for converting 1.00 of the in-account currency into the out-account
            // currency. For example, it gives 1.1 if one unit in equals 1.1 units out.
            double fromCurrencyRate = CurrencyConverter.convertCurrency(inAccount.getCurrencyName(), outAccount.getCurrencyName(), 1.00);
            Transaction convertedTransaction = createTransferTransactionFromAccount(
                    outAccount,
                    inAccount,
                    (sch.getDesc() != null && sch.getDesc().length() > 0) ? sch.getDesc() : trWithdrawIn.getDesc(),
                    (sch.getNotes() != null && sch.getNotes().length() > 0) ? sch.getNotes() : trWithdrawIn.getNotes(),
                    -1.0d * sch.getAmount(),
                    null,
                    fromCurrencyRate,
                    null,
                    null,
                    sch.getFee(),
                    null,
                    sch.getDate(),
                    sch.getDate(),
                    selectedTransactionCategoryArrayList,
                    selectedTransactionCategoryMoneyArrayList,
                    (inAccount.getAccountType().equals("LoanAccount"))
                    ? ((sch.getPayee() != null && sch.getPayee().getName() != null && sch.getPayee().getName().length() > 0) ? sch.getPayee().getName() : ((trWithdrawIn.getPayee() != null) ? trWithdrawIn.getPayee().getName() : null))
                    : null,
                    trWithdrawIn.images(),
                    trWithdrawIn.getCheckbookChartNumber(),
                    (sch.tagsNames().size() > 0) ? sch.tagsNames() : trWithdrawIn.tagsNames()
            );
            // Both sides of the new transfer are linked to the scheduled transaction GID, and the
            // originals are deleted only after the transfer exists.
            convertedTransaction.setAutoSkipLinkedScheduledTransactionGID(sch.getGID());
            updateEntity(convertedTransaction);
            Transaction recepietTr = convertedTransaction.getRecipientTransaction();
            recepietTr.setAutoSkipLinkedScheduledTransactionGID(sch.getGID());
            updateEntity(recepietTr);
            deleteTransaction(trWithdrawIn);
            deleteTransaction(trDepositIn);
        } else {
            if (duplicatedTransactions != null) {
                for (Transaction duplicatedTransaction : duplicatedTransactions) {
                    if (!(duplicatedTransaction.getTransactionType().equals("DepositTransaction")) && !(duplicatedTransaction.getTransactionType().equals("WithdrawTransaction"))) {
                        continue;
                    } else {
                        // Values already set on the transaction are replaced by the scheduled ones when those are set too
                        String payeeNameSelectedTransaction = duplicatedTransaction.getPayee() != null ? duplicatedTransaction.getPayee().getName() : null;
                        // A value is replaced by the scheduled one only when the transaction
                        // already has a value and the scheduled one is set. An empty existing
                        // value stays empty.
                        if ((payeeNameSelectedTransaction != null && !payeeNameSelectedTransaction.isEmpty()) && sch.getPayee() != null) {
                            payeeNameSelectedTransaction = sch.getPayee().getName();
                        }

                        String selectedTransactionDesc = duplicatedTransaction.getDesc();
                        if ((selectedTransactionDesc != null && !selectedTransactionDesc.isEmpty()) && sch.getDesc() != null && !sch.getDesc().isEmpty()) {
                            selectedTransactionDesc = sch.getDesc();
                        }
                        List<Category> selectedTransactionCategoryArrayList = duplicatedTransaction.categoriesArray();
                        // Categories and their amounts are swapped together so that the two lists
                        // stay aligned.
                        List<Double> selectedTransactionCategoryMoneyArrayList = duplicatedTransaction.categoriesMoneyArray();
                        if ((selectedTransactionCategoryArrayList != null && !selectedTransactionCategoryArrayList.isEmpty())) {
                            List<Category> scheduledCategoryArrayList = sch.categoriesArray();
                            if ((scheduledCategoryArrayList != null && !scheduledCategoryArrayList.isEmpty())) {
                                selectedTransactionCategoryArrayList = scheduledCategoryArrayList;
                                selectedTransactionCategoryMoneyArrayList = sch.categoriesMoneyArray();
                            }
                        }

                        ArrayList<String> selectedTransactionTagsNamesArrayList = duplicatedTransaction.tagsNames();
                        if (selectedTransactionTagsNamesArrayList != null && !selectedTransactionTagsNamesArrayList.isEmpty()) {
                            ArrayList<String> scheduledTagsNamesArrayList = sch.tagsNames();
                            if (scheduledTagsNamesArrayList != null && !scheduledTagsNamesArrayList.isEmpty()) {
                                selectedTransactionTagsNamesArrayList = scheduledTagsNamesArrayList;
                            }
                        }

                        String selectedTransactionNotes = duplicatedTransaction.getNotes();
                        if ((selectedTransactionNotes != null && !selectedTransactionNotes.isEmpty()) && sch.getNotes() != null && !sch.getNotes().isEmpty()) {
                            selectedTransactionNotes = sch.getNotes();
                        }

                        Transaction updatedDepositTransactionOrigin = null;
                        if (duplicatedTransaction.getTransactionType().equals("DepositTransaction")) {
                            updatedDepositTransactionOrigin = editDepositTransaction(
                                    duplicatedTransaction,
                                    duplicatedTransaction.getAccount(),
                                    selectedTransactionDesc,
                                    payeeNameSelectedTransaction,
                                    duplicatedTransaction.getOriginalCurrency(),
                                    duplicatedTransaction.getOriginalExchangeRate(),
                                    duplicatedTransaction.getOriginalAmount(),
                                    duplicatedTransaction.getAmount(),
                                    duplicatedTransaction.getFee(),
                                    duplicatedTransaction.getDate(),
                                    selectedTransactionCategoryArrayList,
                                    selectedTransactionCategoryMoneyArrayList,
                                    duplicatedTransaction.getCheckbookChartNumber(),
                                    duplicatedTransaction.images(),
                                    selectedTransactionNotes,
                                    selectedTransactionTagsNamesArrayList,
                                    duplicatedTransaction.getInvestmentSymbol()
                            );
                            updatedDepositTransactionOrigin.saveObjectDataXML();
                            updatedDepositTransactionOrigin.setAutoSkipLinkedScheduledTransactionGID(sch.getGID());
                            updateEntity(updatedDepositTransactionOrigin);
                            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", updatedDepositTransactionOrigin);
                        } else if (duplicatedTransaction.getTransactionType().equals("WithdrawTransaction")) {
                            Account _currentAccount = duplicatedTransaction.getAccount();
                            Transaction newWithdrawTransaction = editWithdrawTransaction(
                                    duplicatedTransaction,
                                    _currentAccount,
                                    selectedTransactionDesc,
                                    payeeNameSelectedTransaction,
                                    duplicatedTransaction.getOriginalCurrency(),
                                    duplicatedTransaction.getOriginalExchangeRate(),
                                    -1.0d * duplicatedTransaction.getOriginalAmount(),
                                    -1.0d * duplicatedTransaction.getAmount(),
                                    _currentAccount.getCurrencyName(),
                                    duplicatedTransaction.getFee(),
                                    duplicatedTransaction.getDate(),
                                    selectedTransactionCategoryArrayList,
                                    selectedTransactionCategoryMoneyArrayList,
                                    duplicatedTransaction.getCheckbookChartNumber(),
                                    duplicatedTransaction.images(),
                                    selectedTransactionNotes,
                                    selectedTransactionTagsNamesArrayList,
                                    duplicatedTransaction.getInvestmentSymbol()
                            );
                            newWithdrawTransaction.saveObjectDataXML();
                            newWithdrawTransaction.setAutoSkipLinkedScheduledTransactionGID(sch.getGID());
                            updateEntity(newWithdrawTransaction);
                            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", newWithdrawTransaction);
                        } else {
                            // This branch cannot be reached, because other types are skipped by
                            // the continue above. The method otherwise always returns true,
                            // including for null input.
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    /**
     * Only the Budget entries in objectsData are recalculated, asynchronously. The object,
     * commandId and serialized data are not used.
     */
    private void updateObject(Object object, Integer commandId, ArrayList<Object> objectsData, String objectDataSerialized){
        AppDelegate.getInstance().addDisposable(
            ObdeTraManager.sharedManagerObserver()
            .subscribeOn(Schedulers.io())
            .subscribe(mwm -> {
                if (objectsData != null){
                    for (Object obj: objectsData){
                        if (obj instanceof Budget)
                            mwm.clearAndRecalculateBudgetTransactionsAndPeriods((Budget)obj);
                    }
                }

            }, error -> {

            })
        );
    }

    private void updateScheduledWidgets() {
        if(externalNotificationsDisabled) {
            return;
        }
        Date _dateLastUpdatedWidget = new Date();
        // The scheduled widget has its own 3-second throttle as well. Nothing is broadcast while
        // external notifications are disabled.
        if(dateLastUpdatedWidgetScheduled == null || (_dateLastUpdatedWidget.getTime() - dateLastUpdatedWidgetScheduled.getTime()) > 3000) {
            dateLastUpdatedWidgetScheduled = _dateLastUpdatedWidget;
            Intent intent = new Intent();
            intent.setAction("MWM_BROADCAST_SCHEDULED_CHANGED");
            AppDelegate.getContext().sendBroadcast(intent);
        }
    }

}
