package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Billing.PurchaseProductDetails;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObdeTraManager implements NotificationObserver {
    private static ObdeTraManager mwm;
    public DataAccessor dataAccessor;

    // Queries the Play Store inventory and hands the result to the ping handler.
    static void queryPlayStoreInventoryForPing(String first, SharedPreferences preferences, String second, String third) {
        IabHelper playStoreClient = BillingManager.sharedInstance().getPlayStoreClient();
        playStoreClient.queryInventoryAsync((result, inventory) -> onPingInventoryQueried(playStoreClient, first, preferences, second, third, result, inventory));
    }

    // Queries the Play Store inventory to refresh the subscriptions state.
    public static void queryPlayStoreInventoryForSubscriptions(ObdeTraManager manager, SharedPreferences preferences, String key) {
        IabHelper playStoreClient = BillingManager.sharedInstance().getPlayStoreClient();
        playStoreClient.queryInventoryAsync((result, inventory) -> manager.onSubscriptionsInventoryQueried(playStoreClient, preferences, key, result, inventory));
    }

    // Runs the inventory query on the main thread once the product details are known.
    static void onBillingPingProductDetails(String first, SharedPreferences preferences, String second, String third,
            PurchaseProductDetails details, PurchaseProductDetails otherDetails, PurchaseProductDetails thirdDetails) {
        new Handler(Looper.getMainLooper())
                .post(() -> queryPlayStoreInventoryForPing(first, preferences, second, third));
    }

    // Updates the repeatable budget with the given categories.
    static void replaceRepeatableBudgetCategories(Budget budget, List<Category> categories, ObdeTraManager manager) throws Exception {
        // The fourth argument is the literal "Desc" rather than the budget's own value, and the
        // transfer flag is passed for both boolean parameters.
        manager.updateRepeatableBudget(budget, budget.getName(), budget.getNotes(), "Desc", budget.getBalance(), budget.getCarriedBalance(), budget.getBalanceDisplayMode(), budget.getCurrencyName(), budget.accountsToMonitor(), categories, budget.getTagsPredicateToMonitor(), budget.getStartDate(), budget.getDuration(), budget.getDurationUnits(), budget.getIsPeriodMoneyTransferEnabled(), budget.getIsPeriodMoneyTransferEnabled(), budget.getIconFileName());
    }

    static void ignoreReplaceRepeatableBudgetError(Throwable error) throws Exception {}

    // Updates the budget with the given categories.
    static void replaceBudgetCategories(Budget budget, List<Category> categories, ObdeTraManager manager) throws Exception {
        manager.updateBudget(budget, budget.getName(), budget.getNotes(), "Desc", budget.getBalance(), budget.getBalanceDisplayMode(), budget.getCurrencyName(), budget.accountsToMonitor(), categories, budget.getTagsPredicateToMonitor(), budget.getStartDate(), budget.getEndDate(), budget.getIconFileName());
    }

    static void ignoreReplaceBudgetError(Throwable error) throws Exception {}

    // Checks the subscription status on the server.
    static void checkSubscriptionsStatus() {
        mwm.checkSubscriptionsStatusOnSilverWizServer(null);
    }

    // Refreshes existing transactions with the data of the matching imported transactions.
    public static void updateExistingTransactionsEntry(ObdeTraManager mwManager, ArrayList<Transaction> outMwTrs, ArrayList<FDITransaction> outFinTrs,
            OnlineBankService service, ObdeTraManager mwm) throws Exception {
        // The two lists are matched by index, so the imported list must be at least as long as the
        // existing one or get throws.
        for (int i = 0; i < outMwTrs.size(); i++) {

            Transaction outMwTr = outMwTrs.get(i);
            FDITransaction outFinTr = outFinTrs.get(i);

            // Text fields already set on the existing transaction win; imported values only fill
            // empty or null ones.
            String mwDesc = (outMwTr.getDesc() != null && outMwTr.getDesc().length() > 0) ? outMwTr.getDesc() : outFinTr.getDesc();
            String mwNotes = (outMwTr.getNotes() != null && outMwTr.getNotes().length() > 0) ? outMwTr.getNotes() : outFinTr.desc;
            String payeeName = null;
            // Only an existing payee name is kept; the imported data never supplies a payee here.
            if (outMwTr.getPayee() != null && outMwTr.getPayee().getName().trim().length() > 0)
                payeeName = outMwTr.getPayee().getName().trim();
            String mwCheckbookNumber = (outMwTr.getCheckbookChartNumber() != null && outMwTr.getCheckbookChartNumber().length() > 0) ? outMwTr.getCheckbookChartNumber() : outFinTr.checkbookNumber;


            List<Category> categories = outMwTr.categoriesArray();
            List<Double> categoriesMoney = new ArrayList<>();
            for (Double dval : outMwTr.categoriesMoneyArray())
                categoriesMoney.add(Math.abs(dval));

            Account outMwAccount = outMwTr.getAccount();

            // Check if category names exist. And fix it.
            if (outFinTr.categoriesNames.size() > 0 && outMwTr.categoriesCount() <= 0) {

                // A negative imported amount marks an expense, giving category type 1; zero or
                // positive gives type 2.
                boolean isExpenseTransaction = (outFinTr.getAmount() < 0.00);

                int categoryType = (isExpenseTransaction) ? 1 : 2;
                categories = mwManager.createCategoriesWithNames(outFinTr.categoriesNames, outFinTr.categoriesNamesMeaning, categoryType, (outMwAccount != null) ? outMwAccount.getAutoCreateNewOBCategories() : false, service);

                for (int k = 0; k < outFinTr.categoriesMoney.size(); k++) {
                    double amount = 0.00;
                    // Imported category amounts may arrive as text or as numbers; text that fails
                    // to parse is logged and counted as 0, keeping the amounts aligned with their
                    // categories.
                    if (outFinTr.categoriesMoney.get(k) instanceof String) {
                        try {
                            amount = Double.valueOf((String) outFinTr.categoriesMoney.get(k));
                        } catch (Exception e) {
                            Log.e("mwm", "ParseDouble exception: " + e.getMessage(), e);
                        }
                    } else {
                        amount = (double) outFinTr.categoriesMoney.get(k);
                    }
                    categoriesMoney.add(Math.abs(amount));
                }

                // A single unresolved category drops all categories and amounts, so the
                // transaction is saved without a partial split.
                for(Category category : categories)
                    if(category == null) {
                        categories.clear();
                        categoriesMoney.clear();
                    }
            }

            boolean updateFlag = false;
            if (outMwTr.getTransactionType().equals("InvestmentExchangeTransaction")) {

                outMwTr = mwManager.editInvestmentsExchangeTransaction(outMwTr, outMwTr.getAccount(), mwDesc, outMwTr.getInvestmentHolding().getAssetClass(), outMwTr.getInvestmentHolding().getHoldingType(), outMwTr.getInvestmentHolding().getCusip(), outMwTr.getDate(), outMwTr.getFromSymbol(), outMwTr.getToSymbol(), outMwTr.getFromNumberOfShares(), outMwTr.getToNumberOfShares(), outMwTr.getOriginalFee(), outMwTr.getOriginalFeeCurrency());
                updateFlag = true;

            } else if (outMwTr.getTransactionType().equals("InvestmentBuyTransaction")) {

                InvestmentHolding holding = outMwTr.getInvestmentHolding();
                String assetClass = (holding != null) ? holding.getAssetClass() : null;
                String investmentType = (holding != null) ? holding.getHoldingType() : null;
                String cusip = (holding != null) ? holding.getCusip() : null;
                mwManager.editInvestmentsBuyTransaction(outMwTr, outMwAccount, mwDesc, assetClass, investmentType, cusip, outMwTr.getDate(), outFinTr.investmentTransactionSymbol, outFinTr.investmentNumberOfShares, outFinTr.investmentPricePerShare, outFinTr.investmentCommission);
                updateFlag = true;

            } else if (outMwTr.getTransactionType().equals("InvestmentSellTransaction")) {

                InvestmentHolding holding = outMwTr.getInvestmentHolding();
                String assetClass = (holding != null) ? holding.getAssetClass() : null;
                String investmentType = (holding != null) ? holding.getHoldingType() : null;
                String cusip = (holding != null) ? holding.getCusip() : null;
                mwManager.editInvestmentsSellTransaction(outMwTr, outMwAccount, mwDesc, assetClass, investmentType, cusip, outMwTr.getDate(), outFinTr.investmentTransactionSymbol, outFinTr.investmentNumberOfShares, outFinTr.investmentPricePerShare, outFinTr.investmentCommission);
                updateFlag = true;

            } else if (outMwTr.getTransactionType().equals("WithdrawTransaction")) {

                mwManager.editWithdrawTransaction(outMwTr, outMwAccount, mwDesc, payeeName, outMwTr.getOriginalCurrency(), Math.abs(outMwTr.getOriginalExchangeRate()), Math.abs(outMwTr.getOriginalAmount()), Math.abs(outMwTr.getAmount()), outMwAccount.getCurrencyName(), outMwTr.getFee(), outMwTr.getDate(), categories, categoriesMoney, outMwTr.getCheckbookChartNumber(), outMwTr.images(), mwNotes, outMwTr.tagsNames(), outMwTr.getInvestmentSymbol());
                updateFlag = true;

            } else if (outMwTr.getTransactionType().equals("DepositTransaction")) {

                mwm.editDepositTransaction(outMwTr, outMwAccount, mwDesc, payeeName, outMwTr.getOriginalCurrency(), Math.abs(outMwTr.getOriginalExchangeRate()), Math.abs(outMwTr.getOriginalAmount()), Math.abs(outMwTr.getAmount()), outMwTr.getFee(), outMwTr.getDate(), categories, categoriesMoney, outMwTr.getCheckbookChartNumber(), outMwTr.images(), mwNotes, outMwTr.tagsNames(), outMwTr.getInvestmentSymbol(), outMwTr.getSymbol(), outMwTr.getNumberOfShares());
                updateFlag = true;

            } else if (outMwTr.getTransactionType().equals("RefundTransaction")) {

                // A refund is expected to have at least one link to its withdraw; the first link
                // supplies the parent transaction and its investment symbol.
                Transaction withdrawParent = ((WithdrawRefundTransactionLink) outMwTr.withdrawTransactionsLinks().get(0)).withdrawTransaction();
                // Refunds keep their own categories and signed amounts rather than the merged or
                // imported ones.
                mwManager.editRefundTransaction(outMwTr, withdrawParent, outMwAccount, mwDesc, payeeName, outMwTr.getOriginalCurrency(), Math.abs(outMwTr.getOriginalExchangeRate()), Math.abs(outMwTr.getOriginalAmount()), Math.abs(outMwTr.getAmount()), null, outMwTr.getDate(), outMwTr.categoriesArray(), outMwTr.categoriesMoneyArray(), mwCheckbookNumber, outMwTr.images(), mwNotes, outMwTr.tagsNames(), withdrawParent.getInvestmentSymbol());
                updateFlag = true;

            } else if (outMwTr.getTransactionType().equals("TransferWithdrawTransaction") || outMwTr.getTransactionType().equals("TransferDepositTransaction")) {

                // Transfers are edited in place; the state is captured first so the change can be
                // recorded before the fields are overwritten.
                outMwTr.saveObjectDataXML();

                outMwTr.setDesc(mwDesc);
                outMwTr.setNotes(mwNotes);
                outMwTr.setCheckbookChartNumber(mwCheckbookNumber);
                Payee payee = null;
                // An empty payee name clears the payee; otherwise the user's existing payee of
                // that name is reused before a new one is created.
                if (payeeName != null && payeeName.length() > 0) {

                    User user = outMwTr.getAccount().getUser();
                    payee = user.findPayeeWithName(payeeName);
                    if (payee == null)
                        payee = mwManager.createPayeeForUser(user, payeeName);
                    outMwTr.setPayee(payee);

                } else {

                    outMwTr.setPayee(null);
                }

                mwManager.updateEntity(outMwTr);
                mwManager.postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", outMwTr);
                updateFlag = true;
            }

            // Any updated transaction ends cleared and reconciled, whether or not it was before.
            if (updateFlag) {

                // 2 is the cleared status
                if ((outMwTr.getStatus()).intValue() != 2) {
                    mwManager.clearTransaction(outMwTr);
                }
                if (!outMwTr.getReconciled()) {
                    mwManager.setTransactionReconciled(outMwTr, true);
                }
            }
        }
    }

    static void ignoreUpdateExistingTransactionsError(Throwable error) throws Exception {}

    // Re-orders account and account groups.
    public static void reorderObject(ObdeTraManager mwm, ArrayList<Object> objectsToOrder, Object objectToInsert, Integer index, String notification, ObdeTraManager mwManager) throws Exception {
        // Works on a copy so the caller's list is left untouched; the inserted object is removed
        // first so it is not counted twice when sorting and placed again below.
        ArrayList<Object> arr = new ArrayList<>(objectsToOrder);
        if (objectToInsert != null)
            arr.remove(objectToInsert);
        arr = ArrayHelper.sortAccountsAndGroupsByDisplayOrder(arr, true);

        // The requested index is clamped into the list: past the end falls back to the last slot
        // (size - 1, so 5 in a list of 5 gives 4), and anything negative becomes 0. An empty list
        // yields -1 here, which the next check lifts to 0.
        int insertIndex = index;
        if (index > arr.size())
            insertIndex = arr.size() - 1;
        if (insertIndex < 0)
            insertIndex = 0;

        if (objectToInsert != null)
            arr.add(insertIndex, objectToInsert);

        for (int i = 0; i < arr.size(); i++) {

            // Every element must be a SyncObject or this cast throws; only accounts and account
            // groups have their order read or written, any other type keeps order 0.
            SyncObject obj = (SyncObject) arr.get(i);
            Integer order = 0;
            boolean isAccount = obj instanceof Account;

            if (isAccount) {
                order = ((Account) obj).getDisplayOrder();
            } else if (obj instanceof AccountGroup) {
                order = ((AccountGroup) obj).getDisplayOrder();
            }

            // Only entries whose stored order differs from their new position are rewritten and
            // announced, so an unchanged list produces no updates; the inserted object is always
            // rewritten even when its order already matches.
            if (order != i || obj == objectToInsert) {

                // The current state is captured before the display order changes, so the edit is
                // recorded against the prior data.
                obj.saveObjectDataXML();
                if (isAccount)
                    ((Account) obj).setDisplayOrder(i);
                else if (obj instanceof AccountGroup) {
                    ((AccountGroup) obj).setDisplayOrder(i);
                }

                mwManager.updateEntity(obj);
                if (notification != null && notification.length() > 0)
                    mwm.postNotificationName(notification, obj);
            }
        }
        // One save after the loop covers every reordered entry.
        mwm.saveData();
    }

    static void ignoreReorderObjectError(Throwable error) throws Exception {}

    // Copies the void cheque status to the other side of a transfer.
    static void updateVoidChequeStatusForTransaction(Transaction transaction, ObdeTraManager mwManager) throws Exception {

        Transaction accountChangedTr = null;

        // The recipient side takes precedence; the sender side is used only when no recipient
        // transaction is linked.
        if (transaction.getRecipientTransactionId() != null && transaction.getRecipientTransactionId().longValue() > 0 && transaction.getRecipientTransaction() != null) {

            accountChangedTr = transaction.getRecipientTransaction();

        } else if (transaction.getSenderAccountId() != null && transaction.getSenderAccountId().longValue() > 0 && transaction.getSenderAccount() != null) {

            accountChangedTr = transaction.getSenderTransaction();

        }
        if (accountChangedTr != null) {
            accountChangedTr.setIsVoidCheque(transaction.isVoidCheque());
            // The balance cache is dropped because the void state changes the other account's
            // balance.
            accountChangedTr.getAccount().invalidateBalanceCache();
            mwManager.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", accountChangedTr.getAccount());
        }
        mwManager.saveData();
    }

    static void ignoreUpdateVoidChequeStatusError(Throwable error) throws Exception {}


    // Removes old deleted categories (created by version 1)
    private void locateAndDeleteMW1DeletedCategories() {

        // Deletions are collected first and applied after the loop, so the category list is not
        // changed while it is being read.
        Set<Category> categoriesToDelete = new HashSet<Category>();
        for (Category category : DatabaseLayer.getSharedLayer().getAllCategories()) {

            // Users with a sync login get their sync id and an underscore as prefix, so the
            // deleted-category GIDs match the ones built for that user.
            String gidPrefix = "";
            User user = category.getUser();
            if (user != null && user.getSyncLogin() != null && user.getSyncLogin().length() > 0)
                gidPrefix = user.getSyncUserId().intValue() + "_";

            String deletedExpCategoryGID = Category.catGID(gidPrefix, "deleted_98ui34g_2389y3_23842f_wefwewev");
            String deletedIncCategoryGID = Category.catGID(gidPrefix, "deleted_fwneiuf_u3rf89hui334_34g3evfjd");

            // type 1 is an expense category
            String deletedCategoryGID = (category.getType().intValue() == 1) ? deletedExpCategoryGID : deletedIncCategoryGID;

            Category parentCategory = category.getParentCategory();
            if (parentCategory == null || !parentCategory.getGID().equals(deletedCategoryGID))
                continue;

            // Categories still holding assignments, directly or through children, are kept.
            boolean hasAssigmentsIncludingChildCategories = category.assigmentsCountIncludingChilds() != 0;

            if (!hasAssigmentsIncludingChildCategories) {

                categoriesToDelete.add(category);
            }
        }
        for (Category category : categoriesToDelete) {

            // A delete sync command is queued before each local delete, ordered after the user's
            // existing commands.
            SyncCommand delCommand = dataAccessor.createSyncCommand(2, category.syncObjectType(), category.getGID(), category.objectDataXML());
            delCommand.setObjectXMLDataType(0);
            delCommand.setRevision(category.getUser().getSyncRevision());
            delCommand.setOrder(category.getUser().getSyncCommands().size());
            delCommand.setUserId(category.getUser().getId());

            updateEntity(delCommand);

            Category categoryParent = category.getParentCategory();
            // The category is detached first so the parent's child count below no longer includes
            // it.
            category.setParentCategory(null);
            dataAccessor.deleteCategory(category);

            // The deleted-categories parent is removed too once its last child is gone.
            if (categoryParent.getNumberOfChildCategories() == 0) {

                SyncCommand delCategoryParentCommand = dataAccessor.createSyncCommand(2, categoryParent.syncObjectType(), categoryParent.getGID(), categoryParent.objectDataXML());
                delCategoryParentCommand.setObjectXMLDataType(0);
                delCategoryParentCommand.setRevision(categoryParent.getUser().getSyncRevision());
                delCategoryParentCommand.setOrder(categoryParent.getUser().getSyncCommands().size());
                delCategoryParentCommand.setUserId(categoryParent.getUserId());

                updateEntity(delCategoryParentCommand);
                dataAccessor.deleteCategory(categoryParent);
            }
        }

        saveData();
    }

    /* SYNC ACCOUNT MANAGEMENT */

    private NSError logInToSyncAccountEmail(String syncLogin, String syncPassword) {

        syncLogin = syncLogin.toLowerCase();
        // Saving stays off during the login so no partial user state is stored; every return path
        // turns it back on and saves.
        disableDataSaving();

        // These builders act as out parameters; "-1" stays if the call never fills them, and
        // parseInt then yields -1.
        StringBuilder syncServiceVersionBuidlder = new StringBuilder("-1");
        User vUser = new User();
        NSError error = canLogInToSyncAccountEmail(syncLogin, syncPassword, syncServiceVersionBuidlder, vUser);

        if (error != null) {

            enableDataSaving();
            saveData();
            return error;
        }

        User oldUserWithSyncLogin = getUserWithSyncLogin(syncLogin);
        SyncService.sharedSyncService().syncServiceVersion = Integer.parseInt(syncServiceVersionBuidlder.toString());
        StringBuilder syncUserIdBuidlder = new StringBuilder("-1");
        NSError logInError = SyncService.sharedSyncService().getUserSyncIdLogin(syncLogin, syncPassword, syncUserIdBuidlder);
        if (logInError == null) {

            User userWithSyncLogin = oldUserWithSyncLogin;

            // A stored user for this login that differs from the verified one is backed up and
            // replaced by a new user.
            if(userWithSyncLogin != null && !userWithSyncLogin.equals(vUser)) {
                backupUser(userWithSyncLogin);
                userWithSyncLogin = null;
            }

            if (userWithSyncLogin != null)
                userWithSyncLogin.setSyncPassword(syncPassword);


            if (userWithSyncLogin == null) {

                userWithSyncLogin = dataAccessor.createUserWithSyncLogin(syncLogin, syncPassword);

                AppSettings settings = userWithSyncLogin.getAppSettings();
                settings.setDefaultCurrency(localizedDefaultCurrency());
                updateEntity(settings);
            }

            userWithSyncLogin.setSyncEnabled(true);
            userWithSyncLogin.setSyncUserId(Integer.parseInt(syncUserIdBuidlder.toString()));
            // Service version 1 marks the user for migration (state 1); other versions need none.
            if (SyncService.sharedSyncService().syncServiceVersion == 1)
                userWithSyncLogin.setSyncMigrationState(1);
            else
                userWithSyncLogin.setSyncMigrationState(0);

            updateEntity(userWithSyncLogin);
            switchToUser(userWithSyncLogin);

        }
        enableDataSaving();
        saveData();

        return logInError;
    }

    // Makes passed user a local user.
    // Stopps syncing and changes GID of existing objects.
    private String makeUserLocal(User user) {

        User localUser = getLocalUser();

        String oldSyncLogin = user.getSyncLogin();
        int loginNumber = 1;
        String newSyncLogin = "";
        // Picks the smallest number, starting at 1, not yet used as a sync login, so the local
        // user gets a login unique among the users.
        while(true) {
            newSyncLogin = "" + loginNumber;
            loginNumber++;

            User userWithSyncLogin = getUserWithSyncLogin(newSyncLogin);

            if(userWithSyncLogin == null)
                break;
        }

        if (localUser != null) {

            localUser.setSyncEnabled(true);
            localUser.setSyncLogin(newSyncLogin);
            // The local user takes a placeholder login and password with sync operations off and
            // revision reset.
            localUser.setSyncPassword("123");
            localUser.setSyncOperationsEnabled(false);
            localUser.setSyncRevision(0);

            updateEntity(localUser);
        }

        user.setSyncEnabled(false);
        user.setSyncLogin("");
        user.setSyncPassword("");
        user.setSyncOperationsEnabled(false);
        user.setSyncRevision(0);
        user.setSyncMigrationState(1);

        updateEntity(user);

        // The user's pending sync commands are discarded since it no longer syncs.
        for (SyncCommand command : user.getSyncCommands()) {
            DatabaseLayer.getSharedLayer().deleteManagedObject(command);
        }


        List<Category> categories = ArrayHelper.sortCategoryArray(user.getCategories(), "GID", true);
        for (Category category : categories) {

            // The old login and the sync id prefix are stripped from category GIDs so they no
            // longer carry the account's identity.
            category.setGID(category.getGID().replace(oldSyncLogin,""));
            if(user.getSyncUserId().intValue() >= 0) {
                category.setGID(category.getGID().replace(user.getSyncUserId() + "_",""));
            }
            updateEntity(category);
        }

        for(CustomReport report : user.customReports()) {
            List<TransactionsFilter> filterArray = new ArrayList<TransactionsFilter>();
            for(TransactionsFilter filter : report.convertByteArrayToArrayList(report.getFiltersArray())) {

                if(filter instanceof TransactionsFilterByCategories) {
                    if(filter.filterObjectsArray != null) {
                        List<Object> filterObj = new ArrayList<Object>(filter.getFilterObjectsArray());
                        // Category filters in custom reports store GIDs as text, so they are
                        // rewritten the same way to keep matching the renamed categories.
                        for(Object obj : filter.filterObjectsArray) {
                            if(obj instanceof String) {
                                String newObj = ((String)obj).replace(oldSyncLogin,"");

                                if(user.getSyncUserId() != null && user.getSyncUserId().intValue() >= 0) {
                                    newObj = newObj.replace(Integer.toString(user.getSyncUserId()) + "_", "");
                                }

                                // Only the first equal entry is replaced, so duplicate GIDs in one
                                // filter leave later copies unchanged.
                                int filterIdx = filter.filterObjectsArray.indexOf(obj);
                                if(filterIdx != -1)
                                    filterObj.set(filterIdx,newObj);

                            }
                        }
                        filter.filterObjectsArray = filterObj;
                    }
                }
                filterArray.add(filter);
            }
            report.setFiltersArray(report.convertArrayListToByteArray(filterArray));
            updateEntity(report);
        }
        if(localUser != null) {
            // The sync ids are set last, after the GID rewrites above have used the old id.
            localUser.setSyncUserId(-1);
            updateEntity(localUser);
        }

        user.setSyncUserId(0);
        updateEntity(user);
        return oldSyncLogin;
    }

}
