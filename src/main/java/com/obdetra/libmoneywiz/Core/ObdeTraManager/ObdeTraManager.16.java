package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.MWBilling;
import com.obdetra.libmoneywiz.Billing.MWBillingProducsStorage;
import com.obdetra.libmoneywiz.Billing.PurchaseProductDetails;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import com.obdetra.libmoneywiz.libSyncEverything.XMLReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.http.util.ByteArrayBuffer;

public class ObdeTraManager implements NotificationObserver
{

    public DataAccessor dataAccessor;

    private boolean isBudgetWarningEnabled;

    private boolean isSyncCommandsTrackingEnabled;
    private boolean syncCommitQueueOptimizationDisabled;

    private boolean instantExitFromInternetCheck;
    private boolean checkInternetNowIsAvailable;

    private String syncEmail;
    private String syncPassword;
    private int syncRevision;


    private boolean isBudgetAcceptTransaction(Budget budget, Transaction transaction)
    {
        if (transaction.getTransactionType().equals("TransferBudgetTransaction"))
        {
            if (!budget.isDateInBudgetRange(transaction.getDate()) ||
                    (transaction.getRecipientBudgetId().longValue() != budget.getId().longValue() && transaction.getSenderBudgetId().longValue() != budget.getId().longValue()))
                return false;

            return true;
        }

        if (!budget.isDateInBudgetRange(transaction.getDate()) ||
                !budget.isTransactionAcceptedByAccount(transaction) ||
                !budget.isTransactionAcceptedByTags(transaction) ||
                !budget.isTransactionAcceptedByCategories(transaction))
            return false;

        return true;
    }

    private boolean isBudgetAcceptTransactionForPastPeriods(Budget budget, Transaction transaction)
    {
        if (transaction.getTransactionType().equals("TransferBudgetTransaction"))
        {
            if (!budget.isDateInBudgetPastRange(transaction.getDate()) ||
                    (transaction.getRecipientBudgetId().longValue() != budget.getId().longValue() && transaction.getSenderBudgetId().longValue() != budget.getId().longValue()))
                return false;

            return true;
        }

        if (!budget.isDateInBudgetPastRange(transaction.getDate()) ||
                !budget.isTransactionAcceptedByAccount(transaction) ||
                !budget.isTransactionAcceptedByTags(transaction) ||
                !budget.isTransactionAcceptedByCategories(transaction))
            return false;

        return true;
    }

    private boolean isBudgetWarningNotificationEnabled() {
        return isBudgetWarningEnabled;
    }

    private boolean isCategoriesDisplayOrderBroken(List<Category> categories, List<Integer> categoriesBroken) {

        // An empty or null list is never reported as broken, and the output list is left untouched
        // in that case.
        if (categories == null || categories.size() == 0) {
            return false;
        }

        // This sorts the caller's list in place, and the index added below refers to that sorted
        // order.
        Collections.sort(categories, Category.comparatorByParent_DisplayOrder);

        Long parentId = categories.get(0).getParentId();
        Integer displayOrder = categories.get(0).getDisplayOrder();

        // Find the first category that has the same parent and display order as the one before it
        for (int i = 1; i < categories.size(); i++) {

            Category cat = categories.get(i);
            // A null parent matches only a null parent. compareTo would throw if the earlier
            // parent were null and this one were not, so the null checks come first.
            boolean sameParentId = (cat.getParentId() == null && parentId == null) ||
                    (cat.getParentId() != null && cat.getParentId().compareTo(parentId) == 0);

            if (sameParentId && cat.getDisplayOrder().compareTo(displayOrder) == 0) {
                categoriesBroken.clear();
                categoriesBroken.add(i);
                return true;
            }

            parentId = cat.getParentId();
            displayOrder = cat.getDisplayOrder();
        }

        return false;
    }

    private void isInternetAvailable()
    {
        // The flag is cleared first so that an early return for a missing context reports no
        // connection. The exit flag is set only on the full path.
        checkInternetNowIsAvailable = false;
        Context application = AppDelegate.getContext();

        if (application == null) {
            return;
        }

        ConnectivityManager connectivityManager
                = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            checkInternetNowIsAvailable = true;
        }

        instantExitFromInternetCheck = true;
    }

    private boolean isSyncCommandsTrackingEnabled()
    {
        if (isSyncCommandsTrackingEnabled == false) {
            // When tracking is off, calls made on the main thread still report it as on.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {

                return true;
            }
        }
        return isSyncCommandsTrackingEnabled;
    }

    private boolean isSyncCommitQueueOptimizationDisabled() {
        return syncCommitQueueOptimizationDisabled;
    }

    private boolean isSyncServerContainActiveSubscriptionsForSyncUser(User syncUser, String email, String password)
    {
        boolean siteHasNoActiveSubscriptions = false;

        try
        {
            populateSyncEmailPasswordRevisionLanguage(syncUser);

            // Without a sync revision the server is not asked and the result is true
            siteHasNoActiveSubscriptions = (syncRevision <= 0);

            if (!siteHasNoActiveSubscriptions)
            {
                ByteArrayBuffer userAccountBuffer = new ByteArrayBuffer(0);
                StringBuilder error = new StringBuilder();
                String webError = SyncService.sharedSyncService().getDataLogin(syncEmail, syncPassword, syncUser.getAppSettings().getGID(), userAccountBuffer, error);

                // A non-null web error leaves the result false, because the revision check above
                // already found a positive revision.
                if (webError == null) {

                    try
                    {
                        StringBuilder out = new StringBuilder();
                        HashMap dic = XMLReader.dictionaryForXMLData(new String(userAccountBuffer.buffer(), "UTF8").getBytes(), out);
                        List arr = SyncCommandDTO.propertiesDictsArrayForPath("objectData.subscriptions.subscription", dic);
                        if (arr != null)
                            for (Object p : arr)
                            {
                                HashMap payment = (HashMap) p;

                                String paymentStr = (String) payment.get("id");
                                Date expireDate = DateHelper.dateFromSyncString((String) payment.get("expireDate"));

                                // Entries with no id or no parseable expiry date are skipped. The
                                // loop stops at the first entry that qualifies.
                                if (paymentStr != null && expireDate != null)
                                    if (paymentStr.length() > 0 && expireDate.after(new Date()))
                                    {
                                        siteHasNoActiveSubscriptions = true;
                                        break;
                                    }
                            }
                    } catch (Exception e)
                    {
                        Log.e("mwm", "error: " + e);
                    }
                }
            }

        } catch (Exception e)
        {
            Log.e("mwm", "isSyncServerContainActiveSubscriptionsForSyncUser: "+e.getMessage());
        }

        return siteHasNoActiveSubscriptions;
    }

    private boolean isTransactionAmountAndDateSameAsOnlineTransaction(Transaction transaction, FDITransaction onlineTransaction)
    {
        // This converts one unit of the local account currency into the bank's original currency
        // and uses that as the rate. Example: a rate of 0.9 and an online amount of 100 must give
        // a stored amount within 0.0001 of 90.
        double devisedAmount = CurrencyConverter.convertCurrency(transaction.getAccount().getCurrencyName(), onlineTransaction.getOriginalCurrency(), 1.0);

        // A missing date counts as time 0, so a null date on one side only matches a date at the
        // epoch. Dates must be equal to the millisecond, because the tolerance of 0.1 is below one
        // millisecond.
        if (Math.abs(transaction.getAmount() - onlineTransaction.getAmount() * devisedAmount) < 1e-4 &&
                ((transaction.getDate() == null && onlineTransaction.getDate() == null) ||
                Math.abs((transaction.getDate() != null ? transaction.getDate().getTime() : 0) -
                        (onlineTransaction.getDate() != null ? onlineTransaction.getDate().getTime() : 0)) <= 0.1))
        {
            return true;
        }

        return false;
    }

    private boolean isTransactionSameAsOnlineTransaction(Transaction transaction, FDITransaction fdiTransaction, boolean skipPayee, boolean skipCategories, OnlineBankService serviceForCategories)
    {
        // Only these transaction kinds can ever be matched against a bank record; every other kind
        // returns false.
        if (transaction.getTransactionType().equals("WithdrawTransaction") || transaction.getTransactionType().equals("DepositTransaction") || transaction.getTransactionType().equals("TransferWithdrawTransaction") || transaction.getTransactionType().equals("TransferDepositTransaction") || transaction.getTransactionType().equals("RefundTransaction") || transaction.isInvestmentTransaction() || transaction.isInvestmentExchangeTransaction())
        {
            if (transaction.isInvestmentExchangeTransaction())
            {
                // Exchanges must agree on both symbols, ignoring case, and on share counts with
                // the fee added back, within 1e-9. They must also match on fee currency and fee
                // amount. The fee currency fields are not null-checked.
                if (transaction.getFromSymbol() != null && fdiTransaction.investmentTransactionSymbol != null &&
                    transaction.getFromSymbol().toUpperCase().equals(fdiTransaction.investmentTransactionSymbol.toUpperCase()) &&
                    transaction.getToSymbol() != null && fdiTransaction.investmentExchangeTransactionToSymbol != null &&
                    transaction.getToSymbol().toUpperCase().equals(fdiTransaction.investmentExchangeTransactionToSymbol.toUpperCase()) &&
                    Math.abs(transaction.getFromNumberOfShares() + transaction.getFromOriginalFee() - fdiTransaction.investmentNumberOfShares) <= 1e-9 &&
                    Math.abs(transaction.getToNumberOfShares() + transaction.getToOriginalFee() - fdiTransaction.investmentExchangeToNumberOfShares) <= 1e-9 &&
                    transaction.getOriginalFeeCurrency().toUpperCase().equals(fdiTransaction.investmentCommissionCurrency.toUpperCase()) &&
                    Math.abs(transaction.getOriginalFee() - fdiTransaction.investmentCommission) <= 1e-9) {}
                else
                    return false;
            }
            else if (transaction.isInvestmentTransaction())
            {
                // For an investment transaction, each check runs only when the local value is
                // present, so a local null symbol, share count or price is treated as matching.
                if ((transaction.getSymbol() != null && !transaction.getSymbol().equalsIgnoreCase(fdiTransaction.investmentTransactionSymbol)) ||
                    (transaction.getNumberOfShares() != null && fdiTransaction.investmentNumberOfShares != null && Math.abs(transaction.getNumberOfShares() - fdiTransaction.investmentNumberOfShares) > 1e-7) ||
                    (transaction.getPricePerShare() != null && Math.abs(transaction.getPricePerShare() - fdiTransaction.investmentPricePerShare) > 1e-7))
                    return false;
            }
            else if (fdiTransaction.investmentTransactionType != null && (fdiTransaction.investmentTransactionType.equalsIgnoreCase("buy") || fdiTransaction.investmentTransactionType.equalsIgnoreCase("sell") || fdiTransaction.investmentTransactionType.equalsIgnoreCase("exchange")))
                return false;

            User mainAppUser = getUser();

            FDITransaction onlineTransaction = fdiTransaction;

            if (onlineTransaction == null) {
                return false;
            }

            double devisedAmount = CurrencyConverter.convertCurrency(transaction.getAccount().getCurrencyName(), onlineTransaction.getOriginalCurrency(), 1.0);

            // Exchanges skip the amount, notes and cheque-number checks. The two dates must be
            // both null, or both present and within 100 ms. Description, notes and cheque number
            // match when both sides are empty or when the texts are equal. Only a transaction
            // already flagged as online can match.
            if ((transaction.isInvestmentExchangeTransaction() || Math.abs(transaction.getAmount() - onlineTransaction.getAmount() * devisedAmount) < 1e-4) &&
                    ((transaction.getDate() == null && onlineTransaction.getDate() == null) ||
                    (transaction.getDate() != null && onlineTransaction.getDate() != null &&
                            Math.abs(transaction.getDate().getTime() - onlineTransaction.getDate().getTime()) <= 100)) &&

                    transaction.isOnlineTransaction() &&


                    ((transaction.getDesc() == null || transaction.getDesc().length() <= 0) &&
                            (onlineTransaction.getDesc() == null || onlineTransaction.getDesc().length() <= 0) ||
                            transaction.getDesc() != null && transaction.getDesc().equals(onlineTransaction.desc)) &&

                    (transaction.isInvestmentExchangeTransaction() || (transaction.getNotes() == null || transaction.getNotes().length() <= 0) &&
                            (onlineTransaction.memo == null || onlineTransaction.memo.length() <= 0) ||
                            transaction.getNotes().equals(onlineTransaction.memo)) &&

                    (transaction.isInvestmentExchangeTransaction() || (transaction.getCheckbookChartNumber() == null || transaction.getCheckbookChartNumber().length() <= 0) &&
                            (onlineTransaction.checkbookNumber == null || onlineTransaction.checkbookNumber.length() <= 0) ||
                            transaction.getCheckbookChartNumber().equals(onlineTransaction.checkbookNumber)))
            {


                if (!skipPayee)
                {
                    Payee payee = transaction.getPayee();
                    boolean payeeIsSame = false;

                    if (payee == null && payee.getName() == null && payee.getName().trim().length() <= 0 &&
                            onlineTransaction.getPayeeName() == null && onlineTransaction.getPayeeName().trim().length() <= 0 &&
                            payee.getName().trim().equals(onlineTransaction.payeeName.trim()))
                        payeeIsSame = true;


                    if (!payeeIsSame)
                    {
                        return false;
                    }
                }

                if (!skipCategories)
                {
                    int categoriesCount = transaction.categoriesCount();
                    boolean categoriesAreSame = false;
                    // Categories are compared only when both sides have the same non-zero count.
                    // If any online name cannot be mapped to a local category, the whole set is
                    // dropped and the result is no match.
                    if (categoriesCount == onlineTransaction.categoriesNames.size() && categoriesCount != 0)
                    {
                        Set onlineCatsSet = new HashSet();
                        Category catToAdd;
                        for (String catName : onlineTransaction.categoriesNames)
                        {
                            // The sign of the online amount picks the category kind: a negative
                            // amount uses type 1 and anything else uses type 2.
                            int transactionType = onlineTransaction.getAmount() < 0 ? 1 : 2;
                            if ((catToAdd = findCategoryToBeUsedForOnlineCategory(mainAppUser, catName, transactionType, false, serviceForCategories)) != null)
                            {
                                onlineCatsSet.add(catToAdd);
                            }
                            else
                            {
                                onlineCatsSet.clear();
                                break;
                            }
                        }

                        // Online names that map to the same local category collapse in the set. In
                        // that case the size no longer equals the count and the result is no
                        // match.
                        if (onlineCatsSet.size() != 0 && onlineCatsSet.size() == categoriesCount)
                        {
                            int currCatsMatchCount = 0;
                            if (transaction.categoriesArray().containsAll(onlineCatsSet))
                            {
                                currCatsMatchCount = onlineCatsSet.size();
                            }

                            if (currCatsMatchCount == onlineCatsSet.size())
                            {
                                categoriesAreSame = true;
                            }
                        }
                    }

                    if (!categoriesAreSame)
                        return false;
                }

                // This logs the part of the local id that starts at its first hyphen, or null when
                // the id has no hyphen.
                Log.e("mwm", String.format("Online Banking - duplicate transaction skipped. Original transaction id = %s, new transaction id = %s", transaction.getGID().contains("-") ? transaction.getGID().substring(transaction.getGID().indexOf("-")) : null, onlineTransaction.getID()));

                return true;
            }
        }

        return false;

    }

    private void handleUserCredentialsOnce()
    {
        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", 0);

        // This runs once. The preference key is removed only after the save, so if the run fails
        // before that point it is tried again next time.
        if (preferences.getBoolean("PREFS_MIGRATION_TO_V7_NEEDED_USERS", false))
        {
            // Re-saves every sync user that has a stored password
            for (User user : getSyncUsers())
            {
                String emailAndPassword = user.getSyncPassword();

                if (emailAndPassword != null && !emailAndPassword.isEmpty())
                {
                    updateEntity(user);
                }
            }

            saveData();

            preferences
                    .edit()
                    .remove("PREFS_MIGRATION_TO_V7_NEEDED_USERS")
                    .apply();
        }
    }

    public static boolean isHttpsEnabled()
    {
        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", 0);

        return preferences.getBoolean("isHttpsEnabled", false);
    }

    static void addSilverWizPremiumProduct(String token)
    {
        // Adds a premium product that expires in 48 hours
        Date tokenDate = DateHelper.dateWithTimeIntervalSinceNow(60 * 60 * 48);

        MWBillingProducsStorage.defaultStorage().addProduct("mw-premium", "", tokenDate, token);

        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", ObdeTraManager.sharedManager().getUser().getAppSettings());
    }

    static void ignoreSilverWizServerError(NSError error) {}

    public static void startInvestmentHoldingThread(final ObdeTraManager currentObdeTraManager, final InvestmentHolding currentInvestmentHolding, final InvestmentObjectInfo currentInfo)
    {
        final Thread testThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    InvestmentsRatesHelper.getHistoricalPriceForObjectInIntervalToDateBlock(currentInfo, currentInvestmentHolding, new InvestmentsRatesHelper.Provider1InvestmentBlock() {
                        @Override
                        public void call(InvestmentGroup investmentGroup, final double price) {}
                    });
                } catch (Exception e)
                {
                    Log.e("mwm", "can't start historical rates request for object, reason: " + e);
                }
            }
        });

        testThread.start();
    }


    public static void deleteAccountGroupInBackground(ObdeTraManager manager, final AccountGroup group, ObdeTraManager sharedManager) throws Exception
    {
        // Predefined groups are never deleted.
        if (group.isPredefined())
            return;

        // The user link is cleared before the delete. Afterwards the manager posts the deletion
        // and then a refreshed list of the shared manager's groups, before saving.
        group.setUserId(null);

        manager.dataAccessor.deleteManagedObject(group);

        manager.postNotificationName("MWM_EVENT_ACCOUNTGROUP_DELETED", group);
        manager.updateObject(null, -1, new ArrayList<Object>(sharedManager.getAccountGroups(sharedManager.getUser())), "MWM_EVENT_ACCOUNTGROUP_CHANGED");

        manager.saveData();
    }

    static void ignoreDeleteAccountGroupError(Throwable e) throws Exception {}

    static void ignoreCategoriesDisplayOrderError(Throwable e) throws Exception {}

    public static void fixCategoriesDisplayOrder(ObdeTraManager currentObdeTraManager, ObdeTraManager sharedManager) throws Exception
    {
        List<Category> allCategories = currentObdeTraManager.getUser().getCategories();

        // This sorts the user's category list in place. The indexes used below depend on that
        // order.
        Collections.sort(allCategories, Category.comparatorByParent_DisplayOrder);
        List<Integer> categories = new ArrayList<>();

        boolean categoriesDisplayOrderBroken = currentObdeTraManager.isCategoriesDisplayOrderBroken(allCategories, categories);

        if (categoriesDisplayOrderBroken)
        {
            int index = categories.get(0);

            Long currentParentId = allCategories.get(index).getParentId();
            Integer currentDisplayOrder = allCategories.get(index).getDisplayOrder();

            // Shifts the display order from the broken category on; the first category of another parent is shifted too, then the loop stops
            for (int i = index - 1; ; )
            {
                // The counter starts one below the broken index and is raised first, so the first
                // pass works on the broken category itself.
                i++;

                if (allCategories.size() == i)
                {
                    break;
                }

                // The new order is always one above the broken category's old order plus its
                // distance from it, so the two tied entries no longer share a value.
                allCategories.get(i).setDisplayOrder(currentDisplayOrder + (i - index + 1));

                sharedManager.updateEntity(allCategories.get(i));

                // Parents match when both are null or both hold the same long value. Any other
                // case ends the walk after this category has been saved.
                if ((currentParentId == null && allCategories.get(i).getParentId() == null) ||
                        (currentParentId != null && allCategories.get(i).getParentId() != null &&
                                currentParentId.longValue() == allCategories.get(i).getParentId().longValue()))
                {
                    continue;
                }

                break;
            }

            // This runs only when a tie was found, and only the first tie is repaired on each
            // call.
            currentObdeTraManager.handleCategoriesDisplayOrderOnce();
        }
    }

    public static void postBillingInformToMainThread(final ObdeTraManager manager,
                                                     final SharedPreferences preferences,
                                                     final String syncUserId,
                                                     final PurchaseProductDetails monthlyDetails,
                                                     final PurchaseProductDetails yearlyDetails,
                                                     final PurchaseProductDetails premiumDetails)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void fixBadHistoricalDates(ObdeTraManager currentObdeTraManager, SharedPreferences syncServiceSharedPreferences, ObdeTraManager sharedManager) throws Exception
    {
        List userAccounts = sharedManager.getUser().getAccounts();
        List<InvestmentHolding> holdings = DatabaseLayer.getSharedLayer().getAllInvestmentHoldingsForAccounts(userAccounts);

        for (InvestmentHolding holding : holdings)
        {
            HashMap<Date, Double> customPrices = holding.getManualHistoricalPricesPerShare();
            if (customPrices != null && customPrices.size() > 0)
            {
                HashMap<Date, Double> realCustomPrices = new HashMap<>();
                // Each stored date is reduced to its date part and moved to UTC. Two keys that
                // fall on the same day collapse into one, and the last one read wins.
                for (Date historicalPriceDate : customPrices.keySet())
                {
                    Date realDate = DateHelper.timelessDateFromDate(historicalPriceDate);
                    realDate = DateHelper.convertDateToUTC(realDate);
                    Double price = customPrices.get(historicalPriceDate);

                    realCustomPrices.put(realDate, price);
                }

                holding.setManualHistoricalPricesPerShare(realCustomPrices);
            }
        }

        // The cached history is cleared before the flag is stored, so prices are fetched again
        // under the corrected dates.
        InvestmentsRatesHelper.deleteStocksHistoricalCacheData();

        currentObdeTraManager.saveData();

        syncServiceSharedPreferences
                .edit()
                .putBoolean("INVESTMENT_BAD_UTC_HISTORICAL_DATES_HANDLED", true)
                .apply();

    }

    public static void reconnectOnlineBankUser(ObdeTraManager currentObdeTraManager, OnlineBankUser onlineBankUser, ObdeTraManager sharedManager) throws Exception
    {
        onlineBankUser.saveObjectDataXML();
        // Status 0 and the refresh time are set and saved before the linked accounts are synced.
        onlineBankUser.setStatus(0);
        onlineBankUser.setLastRefreshDate(new Date());
        currentObdeTraManager.updateEntity(onlineBankUser);

        for (OnlineBankAccount onlineAccount : onlineBankUser.getOnlineAccounts())
        {
            sharedManager.syncOnlineBankAccount(onlineAccount.getAccount());
        }

        currentObdeTraManager.postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", onlineBankUser);

        currentObdeTraManager.syncAllOnlineBankUsersInfo();

        currentObdeTraManager.saveData();
    }

    static void ignoreReconnectError(Throwable e) throws Exception {}

    public static void refreshOnlineBankUser(ObdeTraManager currentObdeTraManager, OnlineBankUser onlineBankUser, ObdeTraManager sharedManager) throws Exception
    {
        // A null user is ignored. The reconnect path above has no such check.
        if (onlineBankUser == null)
            return;

        onlineBankUser.saveObjectDataXML();
        onlineBankUser.setStatus(0);
        onlineBankUser.setLastRefreshDate(new Date());
        currentObdeTraManager.updateEntity(onlineBankUser);

        for (OnlineBankAccount onlineAccount : onlineBankUser.getOnlineAccounts())
        {
            sharedManager.syncOnlineBankAccount(onlineAccount.getAccount());
        }

        currentObdeTraManager.postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", onlineBankUser);

        currentObdeTraManager.syncAllOnlineBankUsersInfo();

        currentObdeTraManager.saveData();
    }

    static void ignoreRefreshError(Throwable e) throws Exception {}

    static void saveCurrentTimeToPreference(SharedPreferences preferences, String prefKey)
    {
        // commit writes synchronously, so the timestamp is on disk before the call returns.
        preferences.edit().putLong(prefKey, new Date().getTime()).commit();
    }

    static void saveCurrentTimeToPreferenceOnError(SharedPreferences preferences, String prefKey, NSError error)
    {
        preferences.edit().putLong(prefKey, new Date().getTime()).commit();
    }

    static void pingAllPurchases(IabHelper mBillingHelper, String syncUserId, SharedPreferences preferences, String INAPP_BILLING_IMMEDIATE_PING_REVALIDATE_PREFS, String INAPP_BILLING_PING_REVALIDATE_PREFS, IabResult result, Inventory inv)
    {
        String purchaseId;
        ArrayList<String> purcheses = mBillingHelper.getAllPurchases();

        if (purcheses != null)
        {
            for (String purId : purcheses)
            {
                Purchase p = mBillingHelper.getPurchase(purId);
                if (p != null)
                {
                    // Only the id "com.obdetra.standard3" maps to the standard product; every
                    // other purchase is pinged as premium. A successful ping stores the time under
                    // the immediate key, and a failed one stores it under the other key.
                    purchaseId = purId.equals("com.obdetra.standard3") ? "mw3-android-standard" : "mw-premium";
                    MWBilling.sharedBilling().pingPurchaseId(p.getToken(), purchaseId, syncUserId,
                            () -> saveCurrentTimeToPreference(preferences, INAPP_BILLING_IMMEDIATE_PING_REVALIDATE_PREFS),
                            (error) -> saveCurrentTimeToPreferenceOnError(preferences, INAPP_BILLING_PING_REVALIDATE_PREFS, error));
                }
            }
        }
    }

}
