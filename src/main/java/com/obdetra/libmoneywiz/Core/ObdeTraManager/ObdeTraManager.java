package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.Handler;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotificationCenter;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadsManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.NSThread;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ObdeTraManager implements NotificationObserver {

    // Library preferences keys
    public static final String LIB_PREFERENCES_NAME = "LibraryPreferences";

    public static final String IS_HTTPS_ENABLED = "isHttpsEnabled";

    // API endpoints
    public static final String API_COUNTRY_BASE_URL = "http://ip-api.com/json/";
    public static final String API_OB_IP_ADDRESS_URL = "https://services.example/ipinfo.php";
    public static final String API_SYSTEM_IP_ADDRESS_URL = "http://api.hostip.info/get_json.php";

    public static final int SYNC_UPDATE_TIMEOUT = 15;
    private static final int SYNC_UPDATE_TIMEOUT_FOREGROUND = 15;
    private static final int SYNC_UPDATE_TIMEOUT_BACKGROUND = 60;
    private static final int INTERNET_CHECKING_TIMEOUT_PERIOD = 5;
    private static final int SYNC_CHECK_APP_VERSION_TIMEOUT = 20;
    private static final int SYNC_AUTH_ERRORS_BEFORE_LOGOUT = 3;

    /**
     * The fast update interval reuses the foreground sync timeout of 15.
     */
    private static final int DURATION_FAST_UPDATE = SYNC_UPDATE_TIMEOUT;

    private static final String TAG = "ObdeTraManager";

    private static final String USERS_TO_RESYNC_MISSING_OBJECTS_PATH = "USERS_TO_RESYNC_MISSING_OBJECTS_PATH";

    private static ObdeTraManager mwm;

    private static String[] payeesIgnoreList;

    private static final boolean FIX_CATEGORIES_DUPLICATES = false;

    private static final boolean DISABLE_COMMIT_QUEUE_OPTIMIZATION = false;
    private static final boolean SKIP_COMMIT = false;

    private final int PASSWORD_PROTECTION_ATTEMPTS_COUNT = 10;

    private String syncEmail;
    private String syncPassword;
    private String syncLanguage;
    private ArrayList<SyncCommandDTO> syncCommandsArray = new ArrayList<SyncCommandDTO>();
    private int syncRevision;

    private int syncAuthErrorsCount;
    private boolean instantExitFromInternetCheck;
    private boolean checkInternetNowIsAvailable;
    private boolean isSyncCommandsTrackingEnabled;
    private boolean syncCommitQueueOptimizationDisabled;
    private boolean syncOperationsEnabled;
    private final float NEGATIVE_BALANCE_VALUE = -0.001F;
    private Handler handler;

    public ArrayList<String> emptyRefundLinksArray = new ArrayList<String>();
    private final Lock syncProcessLock = new ReentrantLock();
    private final Lock saveDataLock = new ReentrantLock();
    private final Lock reportGenerateThreadLock = new ReentrantLock();
    private boolean initWithoutCoreData = false;

    /* aux lists */
    private List<String> auxReportObjectsGIDs = new ArrayList<String>();
    private List<Long> auxReportBudgetTransactionLinks = new ArrayList<Long>();
    private List<ScheduledTransactionHandler> auxReportsScheduledTransactions = new ArrayList<ScheduledTransactionHandler>();

    /**
     * The budget-period timer runs on a single thread at minimum priority, so periodic checks
     * yield to UI and sync work.
     */
    private final ScheduledExecutorService budgetPeriodCheckTimer = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread newThread = Executors.defaultThreadFactory().newThread(r);
            newThread.setPriority(Thread.MIN_PRIORITY);
            return newThread;
        }
    });
    private Runnable taskBudgetPeriodCheckTimer = null;

    /**
     * The billing ping runs on its own low-priority single thread, separate from the budget timer.
     */
    private final ScheduledExecutorService billingPingTimerService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread newThread = Executors.defaultThreadFactory().newThread(r);
            newThread.setPriority(Thread.MIN_PRIORITY);
            return newThread;
        }
    });
    private Runnable billingPingTimer = null;

    private List<String> objectsGIDsToForceResyncArray = new ArrayList<String>();

    private Integer dataSavingDisablesCount;
    private NSThread syncThread = null;
    private boolean isInitialSyncInProgress = false;

    private boolean internalNotificationsDisabled = false;
    private NSNotificationCenter internalNotificationCenter = null;
    private boolean externalNotificationsDisabled = false;
    private NSNotificationCenter externalNotificationCenter = null;

    private final ScheduledExecutorService workerScheduled = Executors.newSingleThreadScheduledExecutor();

    private ScheduledExecutorService onlineBankingScheduledThreadPool = null;
    private ScheduledExecutorService onlineBankingUsersInfoScheduledPool = null;
    private boolean useFastUpdateOB = false;
    private boolean isObHandlerStarted = false;

    private ScheduledExecutorService syncReceiptsScheduledThreadPool = null;
    private boolean useFastUpdateSyncReceipts = false;
    private boolean isSyncReceiptsHandlerStarted = false;
    private boolean isInitialSyncReceiptsInProgress;
    private boolean isPrepearingSignUpSyncCommands = false;
    private ArrayList<SyncCommand> signUpSyncCommandsQueue = new ArrayList<SyncCommand>();

    /* Category GIDs fix */
    private final boolean ENABLE_CAT_GIDS_FIX = false;
    private String gidToReupload = null;

    // Last update dates of the widgets
    private Date dateLastUpdatedWidgetNetWorth = null;
    private Date dateLastUpdatedWidgetAccounts = null;
    private Date dateLastUpdatedWidgetBudgets = null;
    private Date dateLastUpdatedWidgetScheduled = null;

    private Runnable onOnlineBankAccountsHandlerTimer =new Runnable()
    {
        public void run()
        {
            syncAllOnlineBankAccounts(true);
        }
    };

    private Runnable onOnlineBankUsersInfoHandlerTimer =new Runnable()
    {
        public void run()
        {
            syncAllOnlineBankUsersInfo();
        }
    };

    private Runnable onSyncReceiptsHandlerTimer =new Runnable()
    {
        public void run()
        {
            syncReceiptsAllTransactions();
        }
    };

    private final boolean UNSYNC_USER = false;
    private final String UNSYNC_USER_MAIL = "user@mail.example";
    boolean notified = false;
    public DataAccessor dataAccessor;
    private SearchThreadsManager searchThreadsManager;
    private boolean isImportingData;
    private int notificationsEnablesCount;
    private boolean isBudgetWarningEnabled;
    private boolean isSyncAccountNegativeBalanceNotificationEnabled;
    private boolean complexInitWasCalled;

    /**
     * All notification and save counters start at zero and both notification centers start
     * enabled. Warning flags default to on.
     */
    public ObdeTraManager()
    {
        dataAccessor = new DataAccessor();
        searchThreadsManager = new SearchThreadsManager();
        internalNotificationCenter = new NSNotificationCenter();
        externalNotificationCenter = new NSNotificationCenter();
        internalNotificationsDisabled = false;
        externalNotificationsDisabled = false;
        isImportingData = false;
        initWithoutCoreData = false;
        notificationsEnablesCount = 0;
        dataSavingDisablesCount = 0;
        isBudgetWarningEnabled = true;
        isSyncAccountNegativeBalanceNotificationEnabled = true;
        complexInitWasCalled = false;
    }

    private void _updateTransactionSymbol(Transaction transaction, String symbol, Double numberOfShares) {
        InvestmentHolding transactionGroupedHolding = transaction.getInvestmentHolding();
        if(transactionGroupedHolding != null) {
            // Status 1 transactions were never counted into the holding's share total, so only the
            // other statuses subtract their old shares before the symbol changes. Example: a
            // holding of 100 shares with a 30-share transaction drops to 70.
            if (transaction.getStatus().intValue() != 1) {
                transactionGroupedHolding.saveObjectDataXML();
                // Update previous grouped entity for transaction
                transactionGroupedHolding.setNumberOfShares(transactionGroupedHolding.getNumberOfShares() - transaction.getNumberOfShares());
                DatabaseLayer.getSharedLayer().updateEntity(transactionGroupedHolding);

            }
            postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", transactionGroupedHolding);
        }

        // The prior state is snapshotted before any setter runs, matching the snapshot taken on
        // each holding before it changes.
        transaction.saveObjectDataXML();
        transaction.setNumberOfShares(numberOfShares);
        transaction.setSymbol(symbol);
        // A null or empty symbol detaches the transaction from any new holding. The old holding
        // has already been reduced above.
        if(symbol !=null && symbol.length() > 0) {
            InvestmentHolding transactionHolding = transaction.getAccount().investmentHoldingForSymbol(symbol);
            if (transactionHolding ==null){
                // The holding is created on first use of a symbol in this account, so the lookup
                // never leaves it null past this point.
                transactionHolding = createInvestmentHoldingForAccount(transaction.getAccount(), symbol);

            }
            // The new share count is added only for statuses other than 1, mirroring the
            // subtraction above, so re-saving a status 1 transaction leaves holdings unchanged.
            if (transaction.getStatus().intValue() != 1) {
                transactionHolding.saveObjectDataXML();
                // Update current grouped entity for transaction
                transactionHolding.setNumberOfShares(transactionHolding.getNumberOfShares() + numberOfShares);
            }
            transaction.setInvestmentHolding(transactionHolding);

            // Notify
            postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", transactionHolding);
            DatabaseLayer.getSharedLayer().updateEntity(transactionHolding);
        }
        postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
    }

// STUFF THAT UPDATES BUDGET

    private void addAccount(Account account, Budget budget)
    {
        budget.addAccountsLinksToMonitorObject(dataAccessor.createAccountBudgetLinkWithAccount(account, budget));

        // Only transactions dated inside the budget's active range are considered, and each must
        // pass both the tag filter and the category filter to be added.
        for (Transaction transaction : DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(account, budget.activeStartDate(), budget.activeEndDate(), 2))
        {
            if (budget.isTransactionAcceptedByTags(transaction))
            {
                if (budget.isTransactionAcceptedByCategories(transaction))
                {
                    addTransactionToBudget(transaction, budget);
                }
            }
        }

        // The save comes after the loop, so a batch of new links is committed at once instead of
        // one save per transaction.
        saveData(); // saving after inserting large amount of object data
        updateEntity(budget);
        postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);
    }

    private void addNewAccount(Account account, List<Budget> budgets)
    {
        if (budgets != null)
        {
            for (Budget budget : budgets)
            {
                addNewAccount(account, budget);
            }
        }
    }

    private void addCategories(List<Category> categories, List<Double> amounts, Transaction transaction)
    {
        dataAccessor.removeAllCategoriesFromTransaction(transaction);

        if (categories != null && categories.size() > 0 && amounts != null && amounts.size() > 0)
        {
            // The amounts are negated on a copy so the caller's list is left unchanged. Example:
            // an input of 25.0 is stored as -25.0. Existing categories are removed first, even
            // when the new lists are empty or null, so passing nothing clears the transaction's
            // categories.
            ArrayList<Double> fixedAmounts = new ArrayList<Double>(amounts);
            for (int i = 0; i < fixedAmounts.size(); ++i)
            {
                double amount = fixedAmounts.get(i);
                fixedAmounts.set(i, -amount);
            }

            dataAccessor.addCategories(categories, fixedAmounts, transaction);
        }
    }

    private void addImages(List<Image> imagesToAdd, Transaction transaction)
    {
        dataAccessor.addImages(imagesToAdd, transaction);
    }

    // Observers of the manager itself go to the internal center, all others to the external one
    public static void addObserver(Object observer, String name)
    {
        // A manager instance that observes itself goes to the internal center, which keeps its own
        // events apart from UI observers on the external center.
        if (observer instanceof ObdeTraManager)
        {
            sharedManager().internalNotificationCenter.addObserver(observer, name);
        }
        else
        {
            sharedManager().externalNotificationCenter.addObserver(observer, name);
        }
    }

    /**
     * Tag names are compared in lowercase with the default locale, so "Food" and "food" count as
     * the same tag and duplicates are not added. A null list is a no-op. Names already on the
     * transaction are skipped.
     */
    private void addTagsNames(ArrayList<String> tagsNamesToAdd, Transaction transaction, boolean shouldCreateIfNecessary)
    {
        if (tagsNamesToAdd == null)
            return;

        User user = getUser();
        Locale locale = Locale.getDefault();

        ArrayList<String> currentNames = new ArrayList<String>();
        for (Tag tag : transaction.getTags())
        {
            currentNames.add(tag.getName().toLowerCase(locale));
        }

        for (int i = 0; i < tagsNamesToAdd.size(); ++i)
        {
            String name = tagsNamesToAdd.get(i);

            if (!currentNames.contains(name.toLowerCase(locale)))
            {
                Tag tag = tagWithName(name);
                // Unknown names become new tags for the current user only when creation is
                // allowed. Otherwise they are dropped without notice.
                if (tag == null && shouldCreateIfNecessary)
                {
                    tag = createTagForUser(user, name);
                }

                if (tag != null)
                {
                    transaction.addTagsObject(tag);
                }
            }
        }
    }

    /**
     * This is the same case-insensitive merge as the transaction version, and it also returns when
     * the scheduled transaction is null.
     */
    private void addTagsNames(ArrayList<String> tagsNamesToAdd, ScheduledTransactionHandler transaction, boolean shouldCreateIfNecessary)
    {
        if (tagsNamesToAdd == null || transaction == null)
            return;

        User user = getUser();
        Locale locale = Locale.getDefault();

        ArrayList<String> currentNames = new ArrayList<String>();
        for (Tag tag : transaction.getTags())
        {
            currentNames.add(tag.getName().toLowerCase(locale));
        }

        for (int i = 0; i < tagsNamesToAdd.size(); ++i)
        {
            String name = tagsNamesToAdd.get(i);

            if (!currentNames.contains(name.toLowerCase(locale)))
            {
                Tag tag = tagWithName(name);
                if (tag == null && shouldCreateIfNecessary)
                {
                    tag = createTagForUser(user, name);
                }

                if (tag != null)
                {
                    transaction.addTagsObject(tag);
                }
            }
        }
    }

    private void addTransaction(Transaction transaction, Budget budget, boolean usePastFlag, boolean past)
    {
        // Rate applied to the link's category expenses
        Double currencyConversionRate = 1.0;
        // Transaction type 16 skips conversion entirely and keeps a rate of 1.0.
        if (transaction.transactionType() != 16) {
            if(budget.getCurrencyName().equals(transaction.getOriginalCurrency())) {
                if(transaction.getOriginalExchangeRate() != null && transaction.getOriginalExchangeRate() != 0) {
                    // The stored rate converts account currency into the original currency, so its
                    // inverse maps amounts back into the budget's currency when the budget uses
                    // the transaction's original currency. Example: a stored rate of 0.8 gives 1 /
                    // 0.8 = 1.25. A null or zero rate falls back to 1.0 and avoids a division by
                    // zero.
                    currencyConversionRate = 1 / transaction.getOriginalExchangeRate();
                } else {
                    currencyConversionRate = 1.0;
                }
            } else {
                // Otherwise one unit is converted between the budget currency and the account
                // currency, and that factor scales every expense added to the budget below.
                currencyConversionRate = CurrencyConverter.convertCurrency(budget.getCurrencyName(), transaction.getAccount().getCurrencyName(), 1.0);
            }
        }

        double totalCategoriesExpenses = calculateTransactionExpenses(transaction, budget);

        boolean checkResult;

        if (usePastFlag)
        {
            // Callers that already know whether the date is in the past can force the branch.
            // Otherwise the budget decides from the transaction date.
            checkResult = past;
        }
        else
        {
            checkResult = budget.isDateInBudgetPastRange(transaction.getDate());
        }

        if (checkResult)
        {
            // Past-range links are looked up with the budget in the third argument, current-period
            // links with it in the first. Swapping them would miss an existing link and create a
            // duplicate.
            TransactionBudgetLink link = dataAccessor.findTransactionBudgetLink(null, transaction, budget);
            if (link == null)
            {
                link = dataAccessor.createTransactionBudgetPastLink(budget, transaction, totalCategoriesExpenses, currencyConversionRate);
            }

            int index = budget.periodNumberForDate(transaction.getDate());

            ArrayList<Double> pastPeriodExpenses = budget.getPastPeriodsExpensesArray();
            // A period index past the end of the array is skipped silently. The link is still
            // created, but no period total changes.
            if (index < pastPeriodExpenses.size())
            {
                pastPeriodExpenses.set(index, pastPeriodExpenses.get(index) + (link.getCategoriesExpenses(transaction) * currencyConversionRate));
            }
            budget.setPastPeriodsExpensesArray(pastPeriodExpenses);

            // Only status 2 also counts toward the cleared-only totals. A null status counts
            // toward the plain totals only.
            if (transaction.getStatus() != null && transaction.getStatus().intValue() == 2)
            {
                ArrayList<Double> pastPeriodExpensesCleared = budget.getPastPeriodsClearedOnlyExpensesArray();
                if (index < pastPeriodExpensesCleared.size())
                {
                    pastPeriodExpensesCleared.set(index, pastPeriodExpensesCleared.get(index) + (link.getCategoriesExpenses(transaction) * currencyConversionRate));
                    budget.setPastPeriodsClearedOnlyExpensesArray(pastPeriodExpensesCleared);
                }
            }
        }
        else /* the last entry holds the current period */
        {
            TransactionBudgetLink link = dataAccessor.findTransactionBudgetLink(budget, transaction, null);
            if (link == null)
            {
                link = dataAccessor.createTransactionBudgetLink(budget, transaction, totalCategoriesExpenses, currencyConversionRate);
            }

            ArrayList<Double> pastPeriodExpenses = budget.getPastPeriodsExpensesArray();
            // The last slot of the past-periods array holds the running total for the current
            // period, so this branch adds there instead of at a period index. An empty array would
            // throw here, unlike the cleared-only branch, which checks for emptiness first.
            double futurePeriodsExpenses = pastPeriodExpenses.get(pastPeriodExpenses.size() - 1);
            futurePeriodsExpenses += link.getCategoriesExpenses(transaction) * currencyConversionRate;
            pastPeriodExpenses.set(pastPeriodExpenses.size() - 1, futurePeriodsExpenses);
            budget.setPastPeriodsExpensesArray(pastPeriodExpenses);

            if (transaction.getStatus() != null && transaction.getStatus().intValue() == 2)
            {
                ArrayList<Double> pastPeriodExpensesCleared = budget.getPastPeriodsClearedOnlyExpensesArray();

                if (!pastPeriodExpensesCleared.isEmpty())
                {
                    double futurePeriodsExpensesCleared = pastPeriodExpensesCleared.get(pastPeriodExpensesCleared.size() - 1);
                    futurePeriodsExpensesCleared += link.getCategoriesExpenses(transaction) * currencyConversionRate;
                    pastPeriodExpensesCleared.set(pastPeriodExpensesCleared.size() - 1, futurePeriodsExpensesCleared);
                    budget.setPastPeriodsClearedOnlyExpensesArray(pastPeriodExpensesCleared);
                }
            }
        }
    }

    private void addTransactionToBudget(Transaction transaction, Budget budget)
    {
        this.addTransaction(transaction, budget, false, false);
    }
}
