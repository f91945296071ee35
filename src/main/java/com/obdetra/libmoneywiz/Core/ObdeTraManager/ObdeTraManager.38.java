package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.Handler;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Central manager for accounts, transactions, users and budgets. It mutates entities, persists
 * them with saveData() and posts MWM_EVENT_* notifications so observers can refresh.
 */
public class ObdeTraManager implements NotificationObserver {

    private boolean externalNotificationsDisabled = false;

    public DataAccessor dataAccessor;

    private int notificationsEnablesCount;
    private boolean isSyncAccountNegativeBalanceNotificationEnabled;
    private Handler handler;

    /**
     * Returns true only when this call is the one that turned external notifications off. A caller
     * re-enables them only on true, so nested callers leave the outer suppression in place.
     */
    public boolean disableExternalNotifications() {
        boolean enabled = !externalNotificationsDisabled;
        externalNotificationsDisabled = true;
        return enabled;
    }


    /**
     * Deletes a transaction and reverses its effect on the account balance, the investment
     * holdings and any linked transfer counterpart. A null transaction is ignored. Refund
     * transactions linked to a withdraw are deleted recursively before the withdraw itself.
     */
    public void deleteTransactionWithBalanceRecalculation(Transaction transaction) {
        if(transaction == null)
            return;

        Account accountObject = transaction.getAccount();

        HashSet<InvestmentHolding> affectedHoldings = new HashSet<InvestmentHolding>();
        double accountBallance = 0;
        // stays 0 for transaction types that do not recalculate the balance
        double newAccountBallance = 0;

        // A transaction with status 1 changes no share counts on delete, so its units are not
        // reversed. The investment branches below also set this flag after they adjust shares, so
        // the shared holding step near the end does not subtract them a second time.
        boolean ignoreInvestmentUnits = transaction.getStatus().intValue() == 1;

        if(accountObject != null) {
            accountBallance = accountObject.getBallance();
        }

        if (transaction.getTransactionType().equals("WithdrawTransaction") ) {

            // A withdraw can carry several links to the same refund. The list is deduplicated so
            // each refund is deleted and recorded as a deleted online ID only once.
            ArrayList<Transaction> refundTransactions = new ArrayList<>(10);

            for (WithdrawRefundTransactionLink refundLink : transaction.refundTransactionsLinks()) {
                Transaction refundTransaction = refundLink.refundTransaction();

                // Prevent possible dupliacates
                if (!refundTransactions.contains(refundTransaction)) {
                    refundTransactions.add(refundTransaction);
                }
            }

            for (Transaction refundTransaction : refundTransactions) {
                Account refundAccount = refundTransaction.getAccount();
                if (refundAccount != null) {
                    OnlineBankAccount onlineBankAccount = refundAccount.getOnlineBankAccount();
                    if (onlineBankAccount != null) {
                        // The online bank account remembers deleted online transaction IDs,
                        // presumably so a later import does not bring them back. It is only
                        // announced when the ID was newly added.
                        if (onlineBankAccount.addDeletedOBTransactionID(refundTransaction)) {
                            postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", onlineBankAccount);
                        }
                    }
                }
                // The recursive delete adjusts the refund's own account balance and saves data
                // before this withdraw's balance is computed. That is safe because accountBallance
                // was read earlier and only this withdraw's amount is reversed here.
                deleteTransactionWithBalanceRecalculation(refundTransaction);
            }

            // The balance is reversed by subtracting the signed amount and adding back the fee.
            // For example, with a balance of 100, an amount of -30 and a fee of 2, the new balance
            // is 100 + 30 + 2 = 132. Every cash-type branch uses the same formula.
            newAccountBallance = accountBallance - transaction.getAmount() + transaction.getFee();
        } else if (transaction.getTransactionType().equals("DepositTransaction")) {
            newAccountBallance = accountBallance - transaction.getAmount() + transaction.getFee();
        }
        else if (transaction.getTransactionType().equals("RefundTransaction")) {
            newAccountBallance = accountBallance - transaction.getAmount() + transaction.getFee();
        }
        else if (transaction.getTransactionType().equals("ReconcileTransaction")) {
            newAccountBallance = accountBallance - transaction.getAmount() + transaction.getFee();
        }
        else if (transaction.getTransactionType().equals("TransferDepositTransaction")) {
            newAccountBallance = accountBallance - transaction.getAmount() + transaction.getFee();

            // Deleting one side of a transfer also deletes the other side. Its account balance and
            // holding are adjusted here, because the counterpart is removed directly and does not
            // pass through this method.
            Transaction senderTransaction = transaction.getSenderTransaction();
            if(senderTransaction != null){

                Account senderAccount = senderTransaction.getAccount();

                if(senderAccount != null){
                    // The account state is snapshotted before it is changed. The same
                    // saveObjectDataXML call comes before every mutation in this class.
                    senderAccount.saveObjectDataXML();

                    double balance = senderAccount.getBallance() - senderTransaction.getAmount() + senderTransaction.getFee();
                    // The tolerance of about -0.001 absorbs floating-point noise. The "became
                    // negative" event fires only on the crossing from at or above the threshold to
                    // below it, not on every change while the balance is already negative.
                    boolean isNegativeBallance = senderAccount.getBallance() >= -0.0010000000474974513 && balance < -0.0010000000474974513;
                    senderAccount.setBallance(balance);

                    updateEntity(senderAccount);

                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", senderAccount);
                    if(isNegativeBallance){
                        postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", senderAccount);
                    }

                    InvestmentHolding holdingObject = senderTransaction.getInvestmentHolding();

                    if(holdingObject != null){
                        holdingObject.saveObjectDataXML();
                        if (!ignoreInvestmentUnits) {
                            holdingObject.setNumberOfShares(holdingObject.getNumberOfShares() - senderTransaction.getNumberOfShares());
                        }
                        affectedHoldings.add(holdingObject);
                        updateEntity(holdingObject);
                    }

                    senderAccount.removeTransactionsHistoryObject(senderTransaction);

                    Account account = senderTransaction.getAccount();
                    if (account != null) {
                        OnlineBankAccount onlineBankAccount = account.getOnlineBankAccount();
                        if (onlineBankAccount != null) {
                            if (onlineBankAccount.addDeletedOBTransactionID(senderTransaction)) {
                                postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", onlineBankAccount);
                            }
                        }
                    }
                }
            }

            // This runs even when the sender transaction is null, so
            // dataAccessor.deleteTransaction and the notification are reached with null.
            dataAccessor.deleteTransaction(senderTransaction);

            postNotificationName("MWM_EVENT_TRANSACTION_DELETED", senderTransaction);

            saveData();
        }
        else if (transaction.getTransactionType().equals("TransferWithdrawTransaction")) {
            newAccountBallance = accountBallance - transaction.getAmount() + transaction.getFee();

            Transaction recipientTransaction = transaction.getRecipientTransaction();

            if(recipientTransaction != null){
                Account recipientAccount = recipientTransaction.getAccount();

                if(recipientAccount != null){
                    recipientAccount.saveObjectDataXML();

                    double balance = recipientAccount.getBallance() - recipientTransaction.getAmount() + recipientTransaction.getFee();
                    boolean isNegativeBallance = recipientAccount.getBallance() >= -0.0010000000474974513 && balance < -0.0010000000474974513;

                    recipientAccount.setBallance(balance);

                    updateEntity(recipientAccount);

                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", recipientAccount);
                    if(isNegativeBallance){
                        postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", recipientAccount);
                    }

                    InvestmentHolding holdingObject = recipientTransaction.getInvestmentHolding();

                    if(holdingObject != null){
                        holdingObject.saveObjectDataXML();
                        if (!ignoreInvestmentUnits) {
                            holdingObject.setNumberOfShares(holdingObject.getNumberOfShares() - recipientTransaction.getNumberOfShares());
                        }
                        affectedHoldings.add(holdingObject);
                        updateEntity(holdingObject);
                    }

                    recipientAccount.removeTransactionsHistoryObject(recipientTransaction);

                    OnlineBankAccount onlineBankAccount = recipientAccount.getOnlineBankAccount();
                    if (onlineBankAccount != null) {
                        if (onlineBankAccount.addDeletedOBTransactionID(recipientTransaction)) {
                            postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", onlineBankAccount);
                        }
                    }
                }
            }

            dataAccessor.deleteTransaction(recipientTransaction);

            postNotificationName("MWM_EVENT_TRANSACTION_DELETED", recipientTransaction);

            saveData();
        }
        else if (transaction.getTransactionType().equals("InvestmentBuyTransaction") || transaction.getTransactionType().equals("InvestmentSellTransaction")) {
            InvestmentHolding holdingObject = transaction.getInvestmentHolding();

            if(holdingObject != null){

                holdingObject.saveObjectDataXML();
                // calculate total number of shares
                if (!ignoreInvestmentUnits) {
                    if (transaction.getTransactionType().equals("InvestmentBuyTransaction")) {
                        holdingObject.setNumberOfShares(holdingObject.getNumberOfShares() - transaction.getNumberOfShares());
                    } else if (transaction.getTransactionType().equals("InvestmentSellTransaction")) {
                        holdingObject.setNumberOfShares(holdingObject.getNumberOfShares() + transaction.getNumberOfShares());
                    }
                }
                updateEntity(holdingObject);
                affectedHoldings.add(holdingObject);

                ignoreInvestmentUnits = true;
            }
        }
        else if (transaction.getTransactionType().equals("InvestmentExchangeTransaction")) {
            // This calls getAccount() without a null check, so an exchange transaction must have
            // an account. Both legs subtract their share counts.
            InvestmentHolding holdingObjectForSender = transaction.getAccount().investmentHoldingForSymbol(transaction.getFromSymbol());
            InvestmentHolding holdingObjectForReceiver = transaction.getAccount().investmentHoldingForSymbol(transaction.getToSymbol());
            if(holdingObjectForSender != null){
                holdingObjectForSender.saveObjectDataXML();

                if (!ignoreInvestmentUnits) {
                    holdingObjectForSender.setNumberOfShares(holdingObjectForSender.getNumberOfShares() - transaction.getFromNumberOfShares());
                }
                updateEntity(holdingObjectForSender);
                affectedHoldings.add(holdingObjectForSender);
            }
            if (holdingObjectForReceiver != null){
                holdingObjectForReceiver.saveObjectDataXML();

                if (!ignoreInvestmentUnits) {
                    holdingObjectForReceiver.setNumberOfShares(holdingObjectForReceiver.getNumberOfShares() - transaction.getToNumberOfShares());
                }

                updateEntity(holdingObjectForReceiver);
                affectedHoldings.add(holdingObjectForReceiver);

            }
            // Exchange handled its holdings through symbol lookup, so the generic
            // transaction-holding adjustment below must not touch units again.
            ignoreInvestmentUnits = true;
        }

        // This is the generic holding adjustment for types not handled above, for example a
        // transfer that carries shares. It still records the holding so its caches are
        // invalidated.
        InvestmentHolding investstmentObject = transaction.getInvestmentHolding();
        if(investstmentObject != null){
            investstmentObject.saveObjectDataXML();

            // calculate total number of shares
            if(!ignoreInvestmentUnits)
                investstmentObject.setNumberOfShares(investstmentObject.getNumberOfShares() - transaction.getNumberOfShares());

            updateEntity(investstmentObject);
            affectedHoldings.add(investstmentObject);
        }

        dataAccessor.deleteImages(transaction.images());

        // An internal notification is posted before the deletion and an external one after. This
        // is the order observers currently see.
        postNotificationName("MWM_EVENT_TRANSACTION_DELETED", transaction);

        if (accountObject != null) {
            accountObject.removeTransactionsHistoryObject(transaction);
        }

        dataAccessor.deleteTransaction(transaction);

        DatabaseLayer.getSharedLayer().deleteAllTagTransactionLinksFromTransaction(transaction);

        // This is suppressed while disableExternalNotifications is active, which
        // deleteTransactions uses for bulk deletes.
        postNotificationNameExternal("MWM_EVENT_TRANSACTION_DELETED", transaction);

        for (InvestmentHolding affectedInvestmentHolding : affectedHoldings) {
            affectedInvestmentHolding.invalidateCaches();
            postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", affectedInvestmentHolding);
        }

        if(accountObject != null){

            // This reuses the same -0.001 crossing rule as the transfer counterparts, comparing
            // the balance before deletion with the balance after it.
            boolean accountBallanceIsNegative = accountBallance >= -0.0010000000474974513 && newAccountBallance < -0.0010000000474974513;

            accountObject.saveObjectDataXML();

            // For types with no matching branch, including buy and sell, newAccountBallance is
            // still 0, so the account balance is set to 0.
            accountObject.setBallance(newAccountBallance);
            updateEntity(accountObject);

            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", accountObject);

            if(accountBallanceIsNegative){
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", accountObject);
            }

            OnlineBankAccount onlineBankAccount = accountObject.getOnlineBankAccount();
            if (onlineBankAccount != null) {
                if (onlineBankAccount.addDeletedOBTransactionID(transaction)) {
                    postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", onlineBankAccount);
                }
            }
        }

        saveData();
    }

    /**
     * This keeps account balances unchanged across a delete. Pre-delete balances are captured
     * first, then the transaction is deleted, then a reconcile transaction restores each captured
     * balance. The transaction must have an account, and a transfer must have its counterpart
     * account.
     */
    public void deleteTransactionWithBalanceReconcile(Transaction transaction) {
        // Saving is held off so the delete and the reconcile transactions persist together in the
        // final saveData.
        disableDataSaving();

        Account primaryTransactionAccount = transaction.getAccount();
        double primaryTransactionAccountBalance = primaryTransactionAccount.getBallance();
        primaryTransactionAccount.saveObjectDataXML();

        Account senderTransactionAccount = null;
        Account recipientTransactionAccount = null;
        double senderTransactionAccountBalance = 0;
        double recipientTransactionAccountBalance = 0;

        if (transaction.getTransactionType().equals("TransferDepositTransaction")) {
            senderTransactionAccount = transaction.getSenderAccount();
            // The counterpart balance has to be read before the delete, because deleting a
            // transfer also changes the counterpart account.
            senderTransactionAccountBalance = senderTransactionAccount.getBallance();
        } else if (transaction.getTransactionType().equals("TransferWithdrawTransaction")) {
            recipientTransactionAccount = transaction.getRecipientAccount();
            recipientTransactionAccountBalance = recipientTransactionAccount.getBallance();
        }

        deleteTransactionWithBalanceRecalculation(transaction);

        createReconcileTransactionForAccount(primaryTransactionAccount, "Delete reconcile", "",
                primaryTransactionAccountBalance, new Date());

        if (transaction.getTransactionType().equals("TransferDepositTransaction")) {
            createReconcileTransactionForAccount(senderTransactionAccount, "Delete reconcile", "",
                    senderTransactionAccountBalance, new Date());
        } else if (transaction.getTransactionType().equals("TransferWithdrawTransaction")) {
            createReconcileTransactionForAccount(recipientTransactionAccount, "Delete reconcile", "",
                    recipientTransactionAccountBalance, new Date());
        }

        enableDataSaving();
        saveData();
    }

    /**
     * Deletes in bulk with a single save and a single MWM_EVENT_TRANSACTION_BULK_DELETED at the
     * end. Per-transaction external notifications are suppressed during the loop.
     */
    public void deleteTransactions(ArrayList<Transaction> transactionList) {
        disableDataSaving();
        boolean needEnableExternalNotification = disableExternalNotifications();
        for (int i = 0; i < transactionList.size(); i++) {
            deleteTransactionWithBalanceRecalculation(transactionList.get(i));
        }
        // External notifications are re-enabled only if this call disabled them, so an outer
        // suppression is preserved.
        if (needEnableExternalNotification) {
            enableExternalNotifications();
        }
        enableDataSaving();
        saveData();

        postNotificationName("MWM_EVENT_TRANSACTION_BULK_DELETED", null);
    }

    /**
     * Returns false without changing anything for a null user or a user with no sync login.
     * Otherwise sync is turned off, the user is made local and the app switches to it, in that
     * order.
     */
    public boolean desyncUser(User obdeTraUser) {
        if (obdeTraUser == null || obdeTraUser.getSyncLogin() == null || obdeTraUser.getSyncLogin().length() <= 0) {
            return false;
        }

        disableSyncForUser(obdeTraUser);
        makeUserLocal(obdeTraUser);
        switchToUser(obdeTraUser);

        return true;
    }

    /**
     * Deletes the user and everything the user owns. If it is the current user, the app switches
     * away first so nothing refers to it while it is removed. Budgets are deleted first, then each
     * account's transactions and schedules before the account, then payees, categories, settings
     * and finally the user.
     */
    public boolean deleteUser(User userObject) {
        if (getUser().equals(userObject))
            switchToUser(null);
        disableDataSaving();

        for(Budget budgetObject: userObject.getBudgets()){
            deleteBudget(budgetObject);
        }

        for(Account accountObject: userObject.getAccounts()){

            for (Transaction tra : accountObject.transactionsHistory()){
                // Transactions are removed as raw managed objects, so no balance recalculation or
                // per-transaction notifications happen. The account is deleted anyway.
                dataAccessor.deleteManagedObject(tra);
            }

            for (ScheduledTransactionHandler sc : accountObject.scheduledTransactions()){
                dataAccessor.deleteManagedObject(sc);
            }

            deleteAccount(accountObject);
        }

        List<Payee> payee = userObject.payeesSortedArray();
        for (Payee p : payee){
            dataAccessor.deleteManagedObject(p);
        }

        List<Category> cat = userObject.categoriesFlatArray();
        for (Category c : cat) {
            dataAccessor.deleteManagedObject(c);
        }

        dataAccessor.deleteManagedObject(userObject.getAppSettings());
        dataAccessor.deleteManagedObject(userObject);

        postNotificationName("MWM_EVENT_USER_DELETED", userObject);

        enableDataSaving();
        saveData();

        // The shared database cache is reset after the save so it holds no deleted objects.
        DatabaseLayer.getSharedLayer().resetCache();

        return true;
    }
    public void disableSyncAccountNegativeBalanceNotification() {
        isSyncAccountNegativeBalanceNotificationEnabled = false;
    }
    /**
     * This is a counter, not a flag. Each disable presumably needs a matching enable.
     */
    public void disableNotifications(){
        notificationsEnablesCount++;
    }

    /**
     * Overwrites every editable field of a general account. Both the opening balance and the
     * current balance are set to the given balance. The credit card list must not be null.
     */
    public Account editAccount(Account accountObject,
                               String accountName,
                               String info,
                               Double accountBallance,
                               Double creditLimit,
                               Double alertLessThen,
                               int balanceTypeValue,
                               Integer itemImageIndex,
                               String currencyKey,
                               boolean clearTransactionOnCreation,
                               boolean checkbookRegisterEnabled,
                               List<Budget> budgetList,
                               boolean includeInNetworth,
                               Long GroupId,
                               String icon,
                               List<CreditCard> creditCardList,
                               Double alertBalanceFallUnderAmount,
                               boolean alertCreditCardsExpire,
                               boolean autoCategorizeOBTransactions,
                               boolean autoCreateNewOBCategories) {

        // This calls savedObjectDataXML, not saveObjectDataXML as the other edit methods do.
        accountObject.savedObjectDataXML();

        if (accountObject.getAccountType().equals("CreditCardAccount")) {
            // balance given as available credit
            if (balanceTypeValue == 1) {
                // For credit cards with display mode 1, the input is the available credit.
                // Subtracting the limit gives the stored balance. For example, 700 available on a
                // limit of 1000 gives a stored balance of -300. creditLimit must be non-null in
                // that case.
                accountBallance = accountBallance - creditLimit;
            }

            accountObject.setCreditLimit(creditLimit);
            accountObject.setInfoDisplayMode(balanceTypeValue);
        }
        accountObject.setName(accountName.trim());
        accountObject.setInfo(info);
        accountObject.setOpeningBalance(accountBallance);
        accountObject.setBallance(accountBallance);
        accountObject.setCurrencyName(currencyKey);
        accountObject.setEnableCheckbookRegister(checkbookRegisterEnabled);
        accountObject.setIncludeInNetworth(includeInNetworth);
        accountObject.setIconFileName(icon);
        accountObject.setClearTransactionOnCreation(clearTransactionOnCreation);
        accountObject.setGroupId(GroupId);
        accountObject.setAlertBalanceFallUnderAmount(alertBalanceFallUnderAmount);
        accountObject.setAlertCreditCardsExpire(alertCreditCardsExpire);
        accountObject.setAutoCategorizeOBTransactions(autoCategorizeOBTransactions);
        accountObject.setAutoCreateNewOBCategories(autoCreateNewOBCategories);

        for (CreditCard creditCard : creditCardList) {
            // The listed cards are attached to this account. Cards not in the list are left
            // untouched.
            creditCard.setAccountId(accountObject.getId());
            updateEntity(creditCard);
        }

        setBudgets(budgetList, accountObject);

        updateEntity(accountObject);

        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", accountObject);
        saveData();

        return accountObject;
    }

    /**
     * Resets the wrong-password counter, then clears the password only if one is set. The change
     * notification is posted only when something actually changed. Returns the result of saveData.
     */
    public boolean disableUserProtectionPassword() {
        resetWrongPasswordAttemptCountLeft();
        AppSettings appSettings = getUser().getAppSettings();
        appSettings.saveObjectDataXML();
        updateEntity(appSettings);
        User user = getUser();
        if (user.getProtectionPassword()!=null && user.getProtectionPassword().length() > 0) {
            user.setProtectionPassword("");
            updateEntity(user);
            postNotificationName("MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED", 0);
        }
        return saveData();
    }

    /**
     * Unlinks the account from online banking. A null account is ignored. Snapshot saving is
     * locked so nested edits during the bulk work do not take their own account snapshots. The
     * lock is released before the final notification.
     */
    public void disconnectAccountFromOnlineBaniking(Account accountObject, boolean deleteOnlineTransactions) {
        if (accountObject == null) {
            return;
        }

        accountObject.saveObjectDataXML();
        accountObject.lockSaveObjectDataXML();

        // New-transaction marks are cleared while the online bank account still exists, before it
        // is deleted.
        unmarkAllNewTransctionsInAccount(accountObject);
        deleteOnlineBankAccount(accountObject.getOnlineBankAccount());
        accountObject.setOnlineBankAccountId(null);
        updateEntity(accountObject);
        accountObject.setOnlineBankAccountId(null);

        if (deleteOnlineTransactions) {
            ArrayList<Transaction> onlineTransactions = new ArrayList<>();
            for (Transaction transaction : accountObject.transactionsHistory()) {
                if (transaction.isOnlineTransaction()) {
                    onlineTransactions.add(transaction);
                }
            }
            // deleteTransactions recalculates the balances and saves internally. The final save
            // below persists the account changes.
            deleteTransactions(onlineTransactions);
        } else {
            // keep the transactions but clear flag bit 4 on them
            for (Transaction transaction : accountObject.transactionsHistory()) {
                // Transactions with null flags are skipped. The others lose only bit 4 and keep
                // their remaining bits. For example, flags 6 become 2.
                if (transaction.getFlags() != null && (transaction.getFlags().intValue() & 4) != 0) {
                    transaction.saveObjectDataXML();
                    transaction.setFlags(transaction.getFlags().intValue() & ~4);
                    updateEntity(transaction);
                    postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
                }
            }
        }

        accountObject.unlockSaveObjectDataXML();

        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", accountObject);

        saveData();
    }

    /**
     * Name and info are always written. The balance changes only when the account allows editing
     * the opening balance, and then the current balance and the opening balance are set together.
     */
    public Account editCashAccount(Account accountObject,
                                   String accountName,
                                   String info,
                                   Double accountBallance,
                                   String currencyKey,
                                   boolean clearTransactionOnCreation,
                                   List<Budget> budgetList,
                                   boolean includeInNetworth) {

        accountObject.saveObjectDataXML();
        accountObject.setName(accountName);
        accountObject.setInfo(info);
        accountObject.setClearTransactionOnCreation(clearTransactionOnCreation);

        if (accountObject.canOpeningBalanceBeEdited()) {
            accountObject.setBallance(accountBallance);
            accountObject.setOpeningBalance(accountBallance);
        }
        accountObject.setCurrencyName(currencyKey);
        accountObject.setIncludeInNetworth(includeInNetworth);
        updateEntity(accountObject);

        setBudgets(budgetList, accountObject);

        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", accountObject);

        saveData();

        return accountObject;
    }

    /**
     * Same balance rule as editCashAccount, plus card details. doOnlineAccountSync is not used.
     */
    public Account editBankChequeAccount(Account accountObject,
                                         String accountName,
                                         String info, Double accountBallance,
                                         Double interestRate,
                                         String currencyKey,
                                         boolean clearTransactionOnCreation,
                                         boolean checkbookRegisterEnabled,
                                         int bankAccountCardType,
                                         String bankAccountCardNumber,
                                         String bankAccountPIN,
                                         String bankAccountStringCardSecurityCode,
                                         String bankAccountCardHolderName,
                                         Date bankAccountCardExpirationDate,
                                         List<Budget> budgetList,
                                         boolean doOnlineAccountSync,
                                         boolean includeInNetworth) {

        accountObject.saveObjectDataXML();

        accountObject.setName(accountName);
        accountObject.setInfo(info);
        if (accountObject.canOpeningBalanceBeEdited()) {
            accountObject.setBallance(accountBallance);
            accountObject.setOpeningBalance(accountBallance);
        }

        accountObject.setCurrencyName(currencyKey);

        accountObject.setCardNumber(bankAccountCardNumber);
        accountObject.setCardType(bankAccountCardType);
        accountObject.setCardCCV(bankAccountStringCardSecurityCode);
        accountObject.setCardPIN(bankAccountPIN);
        accountObject.setCardOwnerName(bankAccountCardHolderName);
        accountObject.setCardExpirationDate(bankAccountCardExpirationDate);

        accountObject.setClearTransactionOnCreation(clearTransactionOnCreation);
        accountObject.setEnableCheckbookRegister(checkbookRegisterEnabled);
        accountObject.setIncludeInNetworth(includeInNetworth);

        updateEntity(accountObject);
        setBudgets(budgetList, accountObject);

        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", accountObject);

        saveData();

        return accountObject;
    }

    /**
     * Always returns an empty list, whatever the user ID.
     */
    public ArrayList<SyncCommandDTO> dumpedCommitQueueCommandsForUser(String userId) {
        ArrayList<SyncCommandDTO> commandsForUserResult = new ArrayList<SyncCommandDTO>();
        return commandsForUserResult;
    }

    /**
     * Same balance rule as editCashAccount, plus the checkbook register setting.
     */
    public Account editBankSavingAccount(Account accountObject,
                                         String accountName,
                                         String info,
                                         Double accountBallance,
                                         String currencyKey,
                                         boolean clearTransactionOnCreation,
                                         boolean checkbookRegisterEnabled,
                                         List<Budget> budgetList,
                                         boolean includeInNetworth) {

        accountObject.saveObjectDataXML();
        accountObject.setName(accountName);
        accountObject.setInfo(info);

        accountObject.setClearTransactionOnCreation(clearTransactionOnCreation);
        accountObject.setEnableCheckbookRegister(checkbookRegisterEnabled);

        if (accountObject.canOpeningBalanceBeEdited()) {
            accountObject.setBallance(accountBallance);
            accountObject.setOpeningBalance(accountBallance);
        }
        accountObject.setCurrencyName(currencyKey);
        accountObject.setIncludeInNetworth(includeInNetworth);
        updateEntity(accountObject);

        setBudgets(budgetList, accountObject);

        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", accountObject);

        saveData();

        return accountObject;
    }

    /**
     * Groups users that share a sync login, with a null login counting as one shared key. Returns
     * null, not an empty map, when there are no duplicates. This is quadratic in the number of
     * users.
     */
    public HashMap<String, ArrayList<User>> duplicatedUsers() {
        HashMap<String, ArrayList<User>> duplicatedUsers = new HashMap<String, ArrayList<User>>();

        List<User> userList = dataAccessor.getAllUsers();

        ArrayList<User> equalUsers;
        ArrayList<User> equalUsersBuffer = new ArrayList<User>();

        for (User user : userList) {

            // Users already placed in a group are skipped as the outer user, so each group is
            // built once from its first member.
            if (equalUsersBuffer.contains(user))
                continue;

            for (User userCompare : userList) {

                if (user.equals(userCompare))
                    continue;

                if (equalUsersBuffer.contains(userCompare))
                    continue;

                //nil string support
                boolean isUserSyncLoginTheSame = (user.getSyncLogin() == null && userCompare.getSyncLogin() == null)
                        || (user.getSyncLogin() != null && user.getSyncLogin().equals(userCompare.getSyncLogin()));
                if (!isUserSyncLoginTheSame)
                    continue;

                // The ternary has no effect. The key is simply the sync login, which may be null,
                // and HashMap allows a null key.
                String syncLoginToSearchFrom = user.getSyncLogin() != null ? user.getSyncLogin() : null;
                equalUsers = duplicatedUsers.get(syncLoginToSearchFrom);

                if (equalUsers != null) {
                    if (!equalUsers.contains(userCompare)) {
                        equalUsers.add(userCompare);
                    }
                    if (!equalUsers.contains(user)) {
                        equalUsers.add(user);

                    }
                }
                else {
                    equalUsers = new ArrayList<User>();
                    equalUsers.add(user);
                    equalUsers.add(userCompare);
                    duplicatedUsers.put(user.getSyncLogin() != null ? user.getSyncLogin() : null, equalUsers);
                }
                equalUsersBuffer.add(userCompare);

            }
        }
        return duplicatedUsers.size() > 0 ? duplicatedUsers : null;
    }
}
