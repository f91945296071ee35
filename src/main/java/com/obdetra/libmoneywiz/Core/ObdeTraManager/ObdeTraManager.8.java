package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.os.Handler;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObdeTraManager implements NotificationObserver {
    private Handler handler;
    private boolean isBudgetWarningEnabled;
    private boolean isSyncCommandsTrackingEnabled;
    private Integer dataSavingDisablesCount = Integer.valueOf(0);
    public DataAccessor dataAccessor;
    private boolean syncCommitQueueOptimizationDisabled = false;

    private Transaction createWithdrawTransactionForAccount(Account account, String gid, String description, String payeeName, String reference, Double foreignAmount, Double amountInAccountCurrency, Double cashback, Double chargeFee, Date date, List<Category> categories, List<Double> percentages, String checkNumber, List<Image> attachedImages, String notes, ArrayList<String> tagsNames, boolean returnNotifyAccounts, String investmentSymbol) {
        checkNumber = (checkNumber != null  ? checkNumber : "").trim();
        // Withdrawals are stored as negative values, so the amount, the cashback and each category
        // percentage are negated. For example, 25.0 with percentages 60 and 40 becomes -25.0 with
        // -60 and -40.
        Double cashbackAmount = -cashback;
        Double trAmount = -foreignAmount;
        ArrayList<Double> percentagesCopy = new ArrayList<Double>();
        for (int i = 0; i < percentages.size(); i++) {
            percentagesCopy.add(-percentages.get(i));
        }
        Transaction transaction = this.dataAccessor.createWithdrawTransactionForAccount(account, description, notes, reference, trAmount, amountInAccountCurrency, cashbackAmount, chargeFee, date, categories, percentagesCopy, attachedImages);
        if (null != gid && gid.length() > 0) transaction.setGID(gid);
        // The rate is the value of one unit of the account currency in USD.
        transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(account.getCurrencyName(), "USD", 1.0d));
        transaction.setCheckbookChartNumber(checkNumber);
        transaction.setInvestmentSymbol(investmentSymbol);
        addTagsNames(tagsNames, transaction, true);
        // The account was already dereferenced above, so this check only guards the transaction
        // returned by the data accessor.
        if (account != null && transaction != null) {
            account.setLastUsedWithdrawFee(chargeFee);
            if (payeeName != null && payeeName.trim().length() > 0) {
                User user = account.getUser();
                Payee payee = user.findPayeeWithName(payeeName.trim());
                if (payee == null) {
                    payee = createPayeeForUser(user, payeeName.trim());
                }
                transaction.setPayee(payee);
            }
        }
        updateEntity(transaction);
        List<Object> snapshotAllAccountsAndBudgets = null;
        // Auto-clearing applies only to transactions dated today or earlier; future-dated ones
        // keep their status. The balance cache is invalidated because a status change affects the
        // balance.
        if (account.getClearTransactionOnCreation()) {
            Date currentDate = new Date();
            if (DateHelper.isDateSameAsDate(date, currentDate, true) || DateHelper.isDateEarlierOrSameAsDate(date, currentDate)) {
                // The snapshot is taken before the status change so that the notification below
                // can compare before and after. It stays null when the caller did not ask for
                // account notifications.
                if (returnNotifyAccounts) {
                    snapshotAllAccountsAndBudgets = snapshotAllAccountsAndBudgets();
                }
                transaction.setStatus(2);
                transaction.getAccount().invalidateBalanceCache();
                updateEntity(transaction);
            }
        }
        addWithdrawTransactionDescToHistory(description, account, date, categories, transaction.getPayee());
        postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);
        notifyChangedAccountsAndBudgetsFromSnapshot(snapshotAllAccountsAndBudgets);
        // A failed save returns null even though the transaction was created and notifications
        // were already posted.
        if (!saveData()) {
            return null;
        }
        return transaction;
    }

    private void decreaseScheduledTransactionAfterExecuting(ScheduledTransactionHandler scheduledTransactionHandler, Transaction transaction) {
        // This moves one pending execution into the executed count and records its date. It also
        // flags the handler so its scheduled push data is refreshed.
        decreaseScheduledTransactionWaitingExecuteCount(scheduledTransactionHandler);
        scheduledTransactionHandler.setExecutesCount(scheduledTransactionHandler.getExecutesCount().intValue() + 1);
        scheduledTransactionHandler.setIsAPNNeedUpdate(true);
        scheduledTransactionHandler.addExecutedTransactionDate(transaction.getDate());
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", scheduledTransactionHandler);
    }

    private void deleteOnlineBank(OnlineBank onlineBank) {
        this.dataAccessor.deleteManagedObject(onlineBank);
        postNotificationName("MWM_EVENT_ONLINE_BANK_DELETED", onlineBank);
        saveData();
    }

    private void deleteOnlineBankAccount(final OnlineBankAccount onlineBankAccount) {
        if (onlineBankAccount == null) {
            return;
        }
        final OnlineBankUser obUser = onlineBankAccount.getOnlineUser();
        // The online user goes with its last account; the remote user is kept when another
        // Yodlee connection shares the same user id.
        final AtomicBoolean deleteObUser = new AtomicBoolean(false);
        final AtomicBoolean duplicateItemIdUserExist = new AtomicBoolean(false);
        if (obUser != null) {
            // The online user is deleted only when this account is its single remaining account.
            deleteObUser.set(obUser.getOnlineAccountsCount() == 1 && ((OnlineBankAccount) obUser.getOnlineAccounts().get(0)).equals(onlineBankAccount));
            OnlineBank onlineBank = obUser.getOnlineBank();
            // The duplicate search runs only for Yodlee banks. It looks across all of the owner's
            // banks for another online user of the same service that has the same user id and
            // still has accounts.
            if (onlineBank != null && onlineBank.getServiceId().equals(YodleeBankService.serviceId())) {
                Iterator bankIterator = onlineBank.getUser().getOnlineBanks().iterator();
                while (bankIterator.hasNext()) {
                    OnlineBank otherBank = (OnlineBank) bankIterator.next();
                    for (OnlineBankUser otherObUser : otherBank.getOnlineUsers()) {
                        if (!obUser.equals(otherObUser) && otherObUser.getOnlineAccountsCount() > 0 && onlineBank.getServiceId().equals(otherObUser.getOnlineBank().getServiceId()) && obUser.getUserId().equals(otherObUser.getUserId())) {
                            duplicateItemIdUserExist.set(true);
                            break;
                        }
                    }
                    if (duplicateItemIdUserExist.get()) {
                        break;
                    }
                }
            }
        }
        this.dataAccessor.deleteManagedObject(onlineBankAccount);
        postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_DELETED", onlineBankAccount);
        // The user deletion is posted to the handler so it runs after this method has deleted the
        // account and saved. If another connection shares the user id, the remote user on the
        // service is kept.
        if (deleteObUser.get()) {
            this.handler.post(new Runnable() {
                public void run() {
                    ObdeTraManager.this.deleteOnlineBankUser(obUser, !duplicateItemIdUserExist.get());
                }
            });
        }
        saveData();
    }

    private void deleteOnlineBankUser(OnlineBankUser onlineBankUser, boolean deleteOnOBService) {
        if (onlineBankUser == null) {
            return;
        }
        User usr = onlineBankUser.getOnlineBank() != null ? onlineBankUser.getOnlineBank().getUser() : null;
        OnlineBankService obService = OnlineBankServicesFactory.serviceByBankUser(usr == null ? getUser() : usr, onlineBankUser);
        // The service-side user is removed only when a service is found and deleteOnOBService is
        // true. The local record is deleted either way.
        if (!(obService == null || !deleteOnOBService)) {
            obService.deleteBankUser(onlineBankUser);
        }
        // The notification is posted before the object is deleted, so observers still receive a
        // live entity.
        postNotificationName("MWM_EVENT_ONLINE_BANK_USER_DELETED", onlineBankUser);
        this.dataAccessor.deleteManagedObject(onlineBankUser);
        saveData();
    }

    private void deletePaymentPlan(PaymentPlan payPlan) {
        if (payPlan != null) {
            // Plan items are removed by plan id first, so no items are left pointing at a deleted
            // plan.
            DatabaseLayer.getSharedLayer().removePaymentPlan_paymentPlanItems(payPlan.getId());
            this.dataAccessor.deleteManagedObject(payPlan);
            postNotificationName("MWM_EVENT_PAYMENTPLAN_DELETED", payPlan, null);
            saveData();
        }
    }

    private boolean deleteSyncTagWithSyncCommand(SyncCommandDTO commandDTO) {
        // The object data is parsed lazily, only when the cached dictionary is not valid.
        if (!commandDTO.objectDataDictValid) {
            commandDTO.parseObjectDataXML();
        }
        Tag tag = (Tag) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(commandDTO.objectGID);
        if (tag != null) {
            deleteTag(tag);
        }
        // Returns false when no tag with the command's GID exists locally.
        return tag != null;
    }

    private void deleteYIConsumerAndDisconnectOBAccounts(User user, boolean showNotification) {
        // All deletions below are batched in one database transaction and committed by the
        // enable/save pair at the end.
        disableDataSaving();
        ArrayList<OnlineBank> allBankList = user.getOnlineBanks();
        boolean hasDisconnects = false;
        Iterator bankIterator = allBankList.iterator();
        while (bankIterator.hasNext()) {
            OnlineBank ob = (OnlineBank) bankIterator.next();
            // Only real Yodlee banks are handled in this loop; the consumer entry with bank id
            // "-1" is handled separately afterwards.
            if (!ob.getServiceId().equals(YodleeBankService.serviceId()) || ob.getBankId().equals("-1")) {
                continue;
            } else {
                for (OnlineBankUser obu : ob.getOnlineUsers()) {
                    // Because the list is non-empty inside this loop, this effectively becomes
                    // true as soon as any Yodlee bank has an online user.
                    hasDisconnects |= allBankList.size() > 0;
                    Iterator accountIterator = obu.getOnlineAccounts().iterator();
                    while (accountIterator.hasNext()) {
                        OnlineBankAccount oba = (OnlineBankAccount) accountIterator.next();
                        Account acc = oba.getAccount();
                        if (acc != null) {
                            // Linked accounts are disconnected without deleting the connection.
                            // Online accounts with no linked account are deleted outright.
                            disconnectAccountFromOnlineBaniking(acc, false);
                        } else {
                            deleteOnlineBankAccount(oba);

                        }
                    }
                    deleteOnlineBankUser(obu);
                }
                deleteOnlineBank(ob);
            }
        }
        // The Yodlee consumer itself is stored as an online bank with bank id "-1".
        OnlineBank consumerBank = onlineBankForOnlineBankingServiceId(YodleeBankService.serviceId(), "-1");
        if (consumerBank != null) {
            ArrayList<OnlineBankUser> userList = consumerBank.getOnlineUsers();
            // Only the first online user of the consumer entry is deleted.
            deleteOnlineBankUser(userList.size() > 0 ? (OnlineBankUser) userList.get(0) : null);
            deleteOnlineBank(consumerBank);
        }
        // The expiry notification fires only when at least one bank connection was actually
        // removed.
        if (hasDisconnects && showNotification) {
            postNotificationName("MWM_EVENT_YI_OB_DISCONNECTED_ON_SUBSCRIPTION_EXPIRE", user);
        }
        enableDataSaving();
        saveData();
    }

    private void disableBudgetWarningNotification() {
        this.isBudgetWarningEnabled = false;
    }

    private void disableDataSaving() {
        // Only the outermost disable opens a database transaction; nested calls just bump the
        // counter. Every call must be paired with enableDataSaving, or the transaction stays open
        // and later saves are held back.
        synchronized (this.dataSavingDisablesCount) {
            if (this.dataSavingDisablesCount.intValue() == 0) {
                DatabaseLayer.getSharedLayer().startTransaction();
            }
            this.dataSavingDisablesCount = Integer.valueOf(this.dataSavingDisablesCount.intValue() + 1);
        }
    }

    private void disableSync() {
        disableSyncForUser(getUser());
    }

    private void disableSyncCommandsTracking() {
        this.isSyncCommandsTrackingEnabled = false;
    }

    private boolean disableSyncCommitQueueOptimization() {
        // Returns the previous value, so a caller can restore the prior state after nesting.
        boolean currentValue = this.syncCommitQueueOptimizationDisabled;
        this.syncCommitQueueOptimizationDisabled = true;
        return currentValue;
    }

    private void disableSyncForUser(User user) {
        stopSyncThreadForUser(user);
        postNotificationName("MWM_EVENT_SYNC_DISABLED", null);
    }

    private void disconnectOnlineBankUser(OnlineBankUser onlineBankUser, boolean deleteConnection, boolean disconnectOBService) {
        if (onlineBankUser == null) {
            return;
        }

        // Accounts are disconnected one by one inside a single batched transaction, and then their
        // online user is deleted.
        List<OnlineBankAccount> deleteAccList = onlineBankUser.getOnlineAccounts();
        disableDataSaving();
        for (OnlineBankAccount oba : deleteAccList) {
            if (oba.getAccount() != null) {
                disconnectAccountFromOnlineBaniking(oba.getAccount(), deleteConnection);
            } else {
                deleteOnlineBankAccount(oba);
            }
        }
        deleteOnlineBankUser(onlineBankUser, disconnectOBService);
        enableDataSaving();
        saveData();
    }

    private void dumpCommitQueueCommands(ArrayList<SyncCommandDTO> cmds, String title) {
    }

    private boolean editSyncAccountGroupWithSyncCommand(SyncCommandDTO commandDTO) {
        if (!commandDTO.objectDataDictValid) {
            commandDTO.parseObjectDataXML();
        }
        HashMap<String, Object> currentCommandObjectDict = commandDTO.objectDataDict;
        // Remote values are read from the parsed sync dictionary. The "isCollapsed" flag is true
        // only for the string "1".
        String accountGroupGID = (String) currentCommandObjectDict.get("objectGID");
        String name = (String) currentCommandObjectDict.get("name");
        Long remoteAccountGroupID = parseSyncLong(currentCommandObjectDict.get("groupId"));
        String remoteAccountIsCollapsed = (String) currentCommandObjectDict.get("isCollapsed");
        Integer remoteAccountDisplayOrder = parseSyncInteger(currentCommandObjectDict.get("displayOrder"));
        String groupCurrency = (String) currentCommandObjectDict.get("groupCurrency");
        boolean isCollapsed = remoteAccountIsCollapsed != null && remoteAccountIsCollapsed.equals("1");
        AccountGroup accountGroup = (AccountGroup) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(accountGroupGID);
        // Returns false when the group with this GID does not exist locally, and nothing is
        // changed.
        if (accountGroup == null) {
            return false;
        }
        accountGroup.setName(name);
        accountGroup.setIsCollapsed(isCollapsed);
        accountGroup.setDisplayOrder(remoteAccountDisplayOrder);
        accountGroup.setGroupCurrency(groupCurrency);
        updateEntity(accountGroup);
        // The local entity id is set to the remote group id; this assumes "groupId" is present and
        // parses to a value.
        updateEntityId(accountGroup, remoteAccountGroupID.longValue());
        saveData();
        postNotificationName("MWM_EVENT_ACCOUNTGROUP_CREATED", accountGroup);
        return accountGroup != null;
    }
}
