package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankAccountInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankTransactionCategoryMapping;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankUserInfo;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ObdeTraManager implements NotificationObserver {

    private void fetchOnlineBankAccountTransactions(final Account account, final boolean fullRefetch) {
        final OnlineBankAccount bankAccount = account.getOnlineBankAccount();
        if (bankAccount == null) {
            return;
        }

        final OnlineBankUser bankUser = bankAccount.getOnlineUser();
        if (bankUser == null) {
            return;
        }

        final OnlineBankService bankService = OnlineBankServicesFactory.serviceByBankUser(account.getUser(),
                bankUser);
        if (bankService == null) {
            return;
        }

        // This flag stops a second sync from starting for the same account. It is cleared on the
        // success path, on the error path and in the partial-data branch. Any new exit from the
        // fetch chain has to clear it too, or the account stays locked.
        if (bankAccount.isSyncing()) {
            // a sync is already running for this account
            return;
        }
        bankAccount.setSyncing(true);
        updateEntity(bankAccount);

        postNotificationName("MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED", account);

        // receives [user info, account info, fetched transactions] once all fetch steps are done
        final OnlineBankService.OnlineBankServiceDelegate completionBlockDelegateParam = new OnlineBankService.OnlineBankServiceDelegate() {
            @Override
            public boolean completeBlock(int requestUUID, Object objectAsParam) {
                // Results that are not a three-element list skip all processing. Only the delayed
                // save below still runs.
                if (objectAsParam instanceof ArrayList) {

                    List<Object> args = (List<Object>) objectAsParam;
                    if (args.size() == 3) {
                        OnlineBankUserInfo _userInfo = (OnlineBankUserInfo) args.get(0);
                        final OnlineBankAccountInfo _accountInfo = (OnlineBankAccountInfo) args.get(1);
                        final ArrayList<FDITransaction> _transactionsInfo = (ArrayList<FDITransaction>) args.get(2);

                        // The online account is read again here because it may have been unlinked
                        // while the fetch was running. If so, the results are discarded.
                        final OnlineBankAccount onlineBankAccount = account.getOnlineBankAccount();
                        if (onlineBankAccount == null) {
                            return true;
                        }

                        if (account.transactionsHistoryCount()>0){
                            List<String> onlineTransactionIds = new ArrayList<>();
                            for (FDITransaction transactionInfo : _transactionsInfo){
                                onlineTransactionIds.add(transactionInfo.getID());
                            }

                            // pending transactions (flag 2) that the bank no longer returns are deleted
                            ArrayList<Transaction> pendingTransactionsToDelete = new ArrayList<>();
                            for (Transaction transaction : account.transactionsHistory()){
                                // Only transactions with flag bit 2 set count as pending. A null
                                // flags value is checked first so the bitwise test never unboxes
                                // null. A pending transaction whose online ID is missing from this
                                // fetch is deleted.
                                boolean canBeDeleted = transaction.getFlags()!=null && (transaction.getFlags() & 2) > 0 && !onlineTransactionIds.contains(transaction.onlineTransactionID());
                                if (canBeDeleted){
                                    pendingTransactionsToDelete.add(transaction);
                                }
                            }
                            deleteTransactions(pendingTransactionsToDelete);
                        }

                        final List<Transaction> MW4transactionstoUpdate = new ArrayList<>();
                        final List<FDITransaction> skipTransactions = new ArrayList<>();
                        List<Transaction> accountTransactions = new ArrayList<>();
                        // Only transactions not yet tied to an online transaction are candidates
                        // for matching fetched ones.
                        for (Transaction accountTransaction : account.transactionsHistory()){
                            if (!accountTransaction.isOnlineTransaction()) {
                                accountTransactions.add(accountTransaction);
                            }
                        }

                        // This fills the two output lists: existing transactions to update, and
                        // fetched transactions to skip because they were matched.
                        findTransactionsToUpdateMWTransactions(accountTransactions,_transactionsInfo,MW4transactionstoUpdate,skipTransactions);

                        updateExistingTransactions(MW4transactionstoUpdate,skipTransactions,bankService);
                        // Bit 1 of the online account's flags marks the service's opening balance
                        // as usable. It decides both the date cut-off below and whether the
                        // opening balance is derived at line 176.
                        final boolean opening_balance_valid = (bankAccount.getFlags() & 1)>0;
                        final boolean empty_account = account.transactionsHistoryCount() <= 0;
                        Date _latest_tx_date = null; // date of the latest existing transaction

                        if (opening_balance_valid && !bankAccount.getOpeningBalanceValid()) {

                            List<Date> orderedTransactionsByDate = new ArrayList<>();
                            for (Transaction accountTransaction : account.transactionsHistory()){
                                orderedTransactionsByDate.add(accountTransaction.getDate());
                                // Null dates are dropped and the list is kept sorted, so the last
                                // element is the latest existing date.
                                if (orderedTransactionsByDate.contains(null))
                                    orderedTransactionsByDate.remove(null);
                                Collections.sort(orderedTransactionsByDate);
                            }

                            if (orderedTransactionsByDate.size() > 0) {
                                _latest_tx_date = orderedTransactionsByDate.get(orderedTransactionsByDate.size() - 1);
                            }
                        }
                        final Date latest_tx_date = _latest_tx_date;

                        boolean fetch_balance_changed = false;
                        // When the service's opening balance is usable but has not been applied
                        // yet, only transactions newer than the account's history are imported.
                        // This avoids counting older transactions twice against that opening
                        // balance.
                        if (opening_balance_valid && !bankAccount.getOpeningBalanceValid()) {
                            // keep only fetched transactions later than the latest existing transaction
                            if (latest_tx_date != null) {
                                ArrayList<FDITransaction> pendingTransactionsForUpdate = new ArrayList<>();
                                for (FDITransaction transactionInfo : _transactionsInfo){
                                    // Only dates strictly later than the latest existing date are
                                    // kept. Transactions on that same instant are dropped.
                                    if (DateHelper.isDateLaterThanDate(transactionInfo.getDate(), latest_tx_date)) {
                                        pendingTransactionsForUpdate.add(transactionInfo);
                                    }
                                }
                                _transactionsInfo.clear();
                                _transactionsInfo.addAll(pendingTransactionsForUpdate);

                            }
                        }
                        // Fetched transactions already matched to existing manual transactions are
                        // removed here. This runs after the date filter, so it applies whichever
                        // branch ran above.
                        _transactionsInfo.removeAll(skipTransactions);
                        // transactions the user deleted before are not imported again
                        if (onlineBankAccount.getDeletedOBTransactionsIDsArray()!=null){
                            ArrayList<FDITransaction> transactionsNotDeleted = new ArrayList<>();
                            for (FDITransaction transaction : _transactionsInfo){
                                boolean transactionID = onlineBankAccount.getDeletedOBTransactionsIDsArray().contains(transaction.getID());
                                if (!transactionID){
                                    transactionsNotDeleted.add(transaction);
                                }
                            }
                            _transactionsInfo.clear();
                            _transactionsInfo.addAll(transactionsNotDeleted);

                        }
                        ArrayList<FDITransaction> outFailedTransactions = new ArrayList();
                        boolean transactionsSuccesfull = createOnlineBankFetchedTransactions(_transactionsInfo, _accountInfo, account, true, outFailedTransactions,bankService);

                        // Transactions that could not be created are dropped. After this, the list
                        // passed to the balance fix at line 248 holds only imported transactions.
                        _transactionsInfo.removeAll(outFailedTransactions);

                        // Balances and fetch dates are only updated when every transaction was
                        // created and the service reports that all data was fetched.
                        if (transactionsSuccesfull && _userInfo.isAllDataFetched()) {
                            if (!bankAccount.getOpeningBalanceValid()) {
                                account.saveObjectDataXML();
                                if (account.getAccountType().equals("InvestmentAccount") || account.getAccountType().equals("ForexAccount")) {
                                    handleOnlineBankAccountHoldingsAfterInitialSync(_accountInfo, account);
                                }

                                // derive the opening balance from the online balance and the non-pending transactions
                                if (!opening_balance_valid || empty_account) {
                                    Double balance = 0.;
                                    for (Transaction transaction : account.transactionsHistory()){
                                        if ((transaction.getFlags() & 2) == 0) {
                                            balance += transaction.getAmount();
                                        }
                                    }

                                    // The opening balance is set so the account balance equals the
                                    // bank's balance. With an online balance of 500 and
                                    // non-pending transactions summing to 120, the opening balance
                                    // becomes 380. Pending transactions (flag 2) are left out of
                                    // the sum.
                                    account.setOpeningBalance(_accountInfo.getBalance() - balance);
                                    account.invalidateBalanceCache();
                                    updateEntity(account);
                                }
                                postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);
                                fetch_balance_changed = true;
                            } else {
                                // without transactions the online balance becomes the opening balance
                                if (account.transactionsHistoryCount() == 0) {
                                    account.saveObjectDataXML();
                                    account.setOpeningBalance(_accountInfo.getBalance());
                                    updateEntity(account);

                                    postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);
                                    fetch_balance_changed = true;
                                }
                            }
                            // Holdings are refreshed only once the opening balance has been
                            // established.
                            if (account.getOnlineBankAccount().getOpeningBalanceValid()) {
                                handleOnlineBankAccountHoldings(_accountInfo, account);
                            }
                            bankAccount.saveObjectDataXML();

                            // The opening balance is marked valid only when this sync actually set
                            // it.
                            if (fetch_balance_changed) {
                                bankAccount.setOpeningBalanceValid(true);
                            }

                            bankAccount.setLastSuccessFetchDate(new Date());
                            bankAccount.setLastFetchError(null);
                            updateEntity(bankAccount);

                            postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", bankAccount);

                        }

                        bankAccount.saveObjectDataXML();
                        bankAccount.setLastFetchDate(new Date());

                        bankAccount.setSyncing(false);
                        bankAccount.setWantManualSync(false);
                        updateEntity(bankAccount);
                        postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", bankAccount);

                        // The change notification is posted again after 500 ms, in addition to the
                        // immediate one above.
                        Executors.newScheduledThreadPool(1).schedule(new Runnable() {
                            @Override
                            public void run() {
                                postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", bankAccount);
                            }
                        }, 500, TimeUnit.MILLISECONDS);

                        // the balance is only verified when the fetch did not return partial data
                        Map<String, Object> trackingObject = null;
                        // The balance check is skipped while the account is still syncing or when
                        // the service returned partial data. A partial result would give a false
                        // mismatch.
                        if (!account.isSyncing() && !_userInfo.isPartialDataFetched())
                        {
                            int numberOfDigits = CurrenciesHelper
                                    .numberOfDigitsForCurrencyCode(account.getCurrencyName());
                            // The tolerance is half of the currency's smallest unit. With 2 digits
                            // it is 1 / (2 * 100) = 0.005, so a 0.01 difference counts as a
                            // mismatch but floating point noise below 0.005 does not.
                            double verification_threshold = 1.0 / (2.0 * Math.pow(10,numberOfDigits));
                            boolean foundFBalanceError = Math.abs(account.getBallance() - _accountInfo.getBalance()) > verification_threshold;

                            // When this sync has just set the opening balance, a mismatch is
                            // reported to the user instead of corrected.
                            if (fetch_balance_changed && opening_balance_valid && !empty_account) {
                                if (foundFBalanceError) {
                                    String lsStringAlert = AppDelegate.getContext().getResources().getString(R.string.ALERT_MW_BALANCE_DONT_MATCH_ONLINE_BALANCE);
                                    String lsStringNone = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
                                    String last_update_date_string = "";
                                    if (latest_tx_date != null) {
                                        last_update_date_string = String.format(lsStringAlert, latest_tx_date.toString());
                                    } else {
                                        last_update_date_string = String.format(lsStringAlert, lsStringNone);
                                    }
                                    trackingObject = new HashMap<String, Object>();
                                    trackingObject.put("message",last_update_date_string);
                                }
                            } else if (!fetch_balance_changed && foundFBalanceError && !onlineBankAccount.getLastFetchBalanceCheckFailed()) {
                                tryToFixWrongBalanceForBankService(bankService, account, _accountInfo, _transactionsInfo);
                            }

                            onlineBankAccount.setLastFetchBalanceCheckFailed(foundFBalanceError);
                            updateEntity(onlineBankAccount);
                            saveData();
                        }
                        if (!account.isSyncing()) {
                            postNotificationName("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED", account, trackingObject);
                        }


                    }
                }
                // The save is delayed by 500 ms and runs even when the results were discarded.
                Executors.newScheduledThreadPool(1).schedule(new Runnable() {
                    @Override
                    public void run() {
                        saveData();
                    }
                }, 500, TimeUnit.MILLISECONDS);
                return true;
            }

            @Override
            public void completeBlockError(int requestUUID, NSError error) {
                // The error is stored together with the fetch date so the failure can be shown.
                // The syncing flag is released here as well.
                bankAccount.setLastFetchError(error);
                bankAccount.setLastFetchDate(new Date());
                bankAccount.setSyncing(false);
                bankAccount.setWantManualSync(false);
                updateEntity(bankAccount);

                if (!account.isSyncing()) {
                    saveData();
                    postNotificationName("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED", account);
                }

            }
        };

        if (bankService!=null)
            bankService.fetchBankUserComplete(0,new OnlineBankService.OnlineBankServiceDelegate() {
                @Override
                public boolean completeBlock(int requestUUID, Object objectAsParam) {
                    OnlineBankUserInfo userInfo = (OnlineBankUserInfo) objectAsParam;
                    // The old status is captured before it is overwritten, so the status-changed
                    // notification is posted only on a real change.
                    int oldStatus = bankUser.getStatus();

                    bankUser.saveObjectDataXML();

                    bankUser.setStatus(userInfo.getStatus());

                    bankUser.setFetchRequareUserInteraction(userInfo.isInteractiveFetching());

                    updateEntity(bankUser);
                    postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", bankUser);

                    if (oldStatus != bankUser.getStatus()) {
                        updateEntity(bankUser);
                        postNotificationName("MWM_EVENT_ONLINE_BANK_USER_STATUS_CHANGED", bankUser);
                    }

                    // When the service has not fetched all data, this pass ends and a new sync is
                    // requested. That request is made only while the account is not syncing.
                    if (!userInfo.isAllDataFetched()) {
                        bankAccount.setLastFetchDate(new Date());
                        bankAccount.setWantManualSync(false);
                        bankAccount.setSyncing(false);
                        updateEntity(bankAccount);

                        if (!account.isSyncing()) {
                            saveData();
                            postNotificationName("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED", account);

                            syncOnlineBankAccount(account);
                        }
                        return true;
                    }


                    bankService.fetchBankAccountsComplete(new OnlineBankService.OnlineBankServiceDelegate() {
                        @Override
                        public boolean completeBlock(int requestUUID, Object objectAsParam) {
                            // User info passed to this callback is ignored. Only the account list
                            // is processed.
                            if (objectAsParam instanceof OnlineBankUserInfo) {
                                return true;
                            }
                            if (objectAsParam instanceof ArrayList) {
                                ArrayList<OnlineBankAccountInfo> paramAccounts = (ArrayList<OnlineBankAccountInfo>) objectAsParam;

                                OnlineBankAccountInfo accountInfo = null;
                                for (OnlineBankAccountInfo item : paramAccounts) {
                                    // The fetched account is matched by its online bank ID. If
                                    // nothing matches, no transactions are fetched.
                                    if (account != null && account.getOnlineBankAccount() != null && item.getId().equals(account.getOnlineBankAccount().getAccountId_onlineBank())) {
                                        accountInfo = item;
                                        break;
                                    }
                                }
                                if (accountInfo != null) {
                                    final OnlineBankAccountInfo finalAccountInfo = accountInfo;
                                    bankService.fetchAllPendingTransactionsForAccount(account, new OnlineBankService.OnlineBankServiceDelegate() {
                                        @Override
                                        public boolean completeBlock(int requestUUID, Object objectAsParam) {
                                            // A result that is not a list is treated as no pending
                                            // transactions.
                                            ArrayList<FDITransaction> pendingTransactions = new ArrayList<FDITransaction>();
                                            if (objectAsParam instanceof ArrayList) {
                                                pendingTransactions = (ArrayList<FDITransaction>) objectAsParam;
                                            }
                                            // A full refetch asks for all transactions. Otherwise
                                            // only new ones are requested.
                                            if (fullRefetch) {
                                                final ArrayList<FDITransaction> finalPendingTransactions = pendingTransactions;
                                                bankService.fetchAllTransactionsForAccount(account, new OnlineBankService.OnlineBankServiceDelegate() {
                                                    @Override
                                                    public boolean completeBlock(int requestUUID, Object objectAsParam) {
                                                        if (objectAsParam instanceof ArrayList) {
                                                            ArrayList<Object> responses = new ArrayList<Object>();
                                                            responses.add(userInfo);
                                                            responses.add(finalAccountInfo);
                                                            ArrayList<FDITransaction> responseSomeTransaction = (ArrayList<FDITransaction>) objectAsParam;
                                                            // Fetched transactions are appended to the pending
                                                            // list, so the combined list has pending
                                                            // transactions first. It is then passed on as the
                                                            // third result element.
                                                            finalPendingTransactions.addAll(responseSomeTransaction);
                                                            responses.add(finalPendingTransactions);
                                                            // All fetch steps forward to the same final delegate
                                                            // with request ID -1, so success and errors are
                                                            // handled in one place.
                                                            return completionBlockDelegateParam.completeBlock(-1, responses);
                                                        }
                                                        return false;
                                                    }

                                                    @Override
                                                    public void completeBlockError(int requestUUID, NSError error) {
                                                        completionBlockDelegateParam.completeBlockError(-1, error);
                                                    }
                                                });
                                            } else {
                                                final ArrayList<FDITransaction> finalPendingTransactions = pendingTransactions;
                                                bankService.fetchNewTransactionsForAccount(account, new OnlineBankService.OnlineBankServiceDelegate() {
                                                    @Override
                                                    public boolean completeBlock(int requestUUID, Object objectAsParam) {
                                                        if (objectAsParam instanceof ArrayList) {
                                                            ArrayList<Object> responses = new ArrayList<Object>();
                                                            responses.add(userInfo);
                                                            responses.add(finalAccountInfo);
                                                            ArrayList<FDITransaction> responseSomeTransaction = (ArrayList<FDITransaction>) objectAsParam;
                                                            finalPendingTransactions.addAll(responseSomeTransaction);
                                                            responses.add(finalPendingTransactions);
                                                            return completionBlockDelegateParam.completeBlock(-1, responses);
                                                        }
                                                        return false;
                                                    }

                                                    @Override
                                                    public void completeBlockError(int requestUUID, NSError error) {
                                                        completionBlockDelegateParam.completeBlockError(-1, error);
                                                    }
                                                });
                                            }
                                            return true;
                                        }

                                        @Override
                                        public void completeBlockError(int requestUUID, NSError error) {
                                            completionBlockDelegateParam.completeBlockError(-1, error);
                                        }
                                    });

                                }
                            }
                            return true;
                        }

                        @Override
                        public void completeBlockError(int requestUUID, NSError error) {
                            completionBlockDelegateParam.completeBlockError(-1, error);
                        }
                    });
                    return true;
                }

                @Override
                public void completeBlockError(int requestUUID, NSError error) {
                    completionBlockDelegateParam.completeBlockError(-1, error);
                }
            });
    }

    /**
     * Resolves the category to use for an online category in this order: a linked or mapped
     * category, the mapped parent among top-level categories, a user category by name, and, if
     * createIfMissing is set, newly created categories. The result is always a leaf; a category
     * with children is replaced by its "Others" child. An exception in any stage logs and returns
     * whatever has been resolved so far, which may be null.
     */
    private Category findCategoryToBeUsedForOnlineCategory(User user, String onlineCategory, int categoryType,
            boolean createIfMissing, OnlineBankService service) {
        OnlineBankTransactionCategoryMapping mapping = new OnlineBankTransactionCategoryMapping();
        Category resultCategory = null;
        Category linkedCategory;
        try {
            // This call also fills the mapping as a side effect. The steps below rely on it, so it
            // must come first.
            linkedCategory = findLinkedCategoryForOnlineCategory(onlineCategory, categoryType, mapping, service);
        } catch (Exception e) {
            Log.e("mwm", String.format(Locale.getDefault(),
                    "Exception(findCategoryToBeUsedForOnlineCategory) on category: %s; categoryType: %d",
                    onlineCategory, Integer.valueOf(categoryType)), e);
            return resultCategory;
        }

        try {
            // look up the mapped parent among the top level categories
            if (linkedCategory == null && mapping.getMwCategoryParentNameStringId() != null
                    && mapping.getMwCategoryParentNameStringId().length() > 0) {
                // A parent name is looked up only when no linked category was found and the
                // mapping names a parent. Names are compared without regard to case.
                String parentName = LSTR(mapping.getMwCategoryParentNameStringId());
                for (Category topCategory : getTopCategoriesWithType(categoryType)) {
                    if (topCategory.getName().equalsIgnoreCase(parentName)) {
                        resultCategory = topCategory;
                        break;
                    }
                }
            }

            if (linkedCategory == null) {
                linkedCategory = getCategoryUser(user, onlineCategory, resultCategory, categoryType);
            }

            if (linkedCategory == null && createIfMissing) {
                String parentName = LSTR(mapping.getMwCategoryParentNameStringId());
                // The parent is created only when the mapping names one and no existing top-level
                // parent was found.
                if (parentName != null && parentName.length() > 0 && resultCategory == null) {
                    resultCategory = createCategoryForUser(user, parentName, "mw2_category_icon_179", null, categoryType);
                }
                // Without a mapped name, the raw online category string becomes the category name.
                String categoryName = mapping.getMwCategoryNameStringId() != null
                        ? LSTR(mapping.getMwCategoryNameStringId()) : onlineCategory;
                String iconName = mapping.getMwCategoryIconFilename() != null
                        && mapping.getMwCategoryIconFilename().trim().length() > 0
                        ? mapping.getMwCategoryIconFilename() : "mw2_category_icon_179";
                resultCategory = createCategoryForUser(user, categoryName, iconName, resultCategory, categoryType);
            } else {
                resultCategory = linkedCategory;
            }
        } catch (Exception e) {
            resultCategory = linkedCategory;
            Log.e("mwm", String.format(Locale.getDefault(),
                    "Exception(findCategoryToBeUsedForOnlineCategory) on category: %s; categoryType: %d",
                    onlineCategory, Integer.valueOf(categoryType)), e);
            return resultCategory;
        }

        try {
            // a category with children is replaced by its "Others" child
            if (resultCategory != null && resultCategory.getNumberOfChildCategories() > 0) {
                if (getOthersCategoryInCategory(resultCategory) == null && createIfMissing) {
                    return createOthersCategoryInCategory(resultCategory);
                }
                resultCategory = getOthersCategoryInCategory(resultCategory);
            }
            return resultCategory;
        } catch (Exception e) {
            Log.e("mwm", String.format(Locale.getDefault(),
                    "Exception(findCategoryToBeUsedForOnlineCategory) on category: %s; categoryType: %d",
                    onlineCategory, Integer.valueOf(categoryType)), e);
        }
        return resultCategory;
    }

    /**
     * Returns the first category of the given type that is linked to the online category. Failing
     * that, it uses the service mapping whose code equals the online category. A matching code
     * that has no matching category returns null without checking further mappings.
     */
    private Category findLinkedCategoryForOnlineCategory(String onlineCategory, int categoryType,
            OnlineBankTransactionCategoryMapping mapping, OnlineBankService service) {
        List<Category> typeCategories = new ArrayList<>();
        for (Category category : getUser().getCategories()) {
            if (category.getType().intValue() == categoryType) {
                typeCategories.add(category);
            }
        }

        for (Category category : typeCategories) {
            if (category.isLinkedWithOnlineCategory(onlineCategory, service)) {
                return category;
            }
        }

        // fall back to the service's mapping of its category codes to categories
        for (OnlineBankTransactionCategoryMapping serviceMapping : service.serviceTransactionsCategoriesMappings()) {
            if (serviceMapping.getServiceCategoryCode() != null
                    && serviceMapping.getServiceCategoryCode().equals(onlineCategory)) {
                String categoryName = LSTR(serviceMapping.getMwCategoryNameStringId());
                String parentName = "";
                if (serviceMapping.getMwCategoryParentNameStringId() != null
                        && serviceMapping.getMwCategoryParentNameStringId().trim().length() > 0) {
                    parentName = LSTR(serviceMapping.getMwCategoryParentNameStringId());
                }
                if (serviceMapping != null) {
                    // The mapping is copied out even when no category matches, so the caller can
                    // still create the mapped categories.
                    mapping.copy(serviceMapping);
                }

                List<Category> matchingCategories = new ArrayList<>();
                for (Category category : typeCategories) {
                    Category parentCategory = category.getParentCategory();
                    // With a mapped parent, both the name and the parent name must match. Without
                    // one, only top-level categories with that name match.
                    if (parentName != null && parentName.length() > 0) {
                        if (category.getName().equalsIgnoreCase(categoryName) && parentCategory != null
                                && parentCategory.getName().equalsIgnoreCase(parentName)) {
                            matchingCategories.add(category);
                        }
                        continue;
                    }
                    if (category.getName().equalsIgnoreCase(categoryName) && parentCategory == null) {
                        matchingCategories.add(category);
                    }
                }
                if (matchingCategories.size() > 0) {
                    // If several categories match, the first in the user's category order is used.
                    return matchingCategories.get(0);
                }
                return null;
            }
        }
        return null;
    }
}
