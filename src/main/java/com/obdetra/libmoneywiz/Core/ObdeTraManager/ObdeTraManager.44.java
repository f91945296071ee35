package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.Context;
import android.content.SharedPreferences;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Central manager that answers data queries for the UI. It also runs imports,
 * scheduled-transaction bookkeeping and user setup through dataAccessor and the shared
 * DatabaseLayer.
 */
public class ObdeTraManager implements NotificationObserver {

    ////////////
    //VARIABLES
    ///////
    public DataAccessor dataAccessor;
    /**
     * True only while importDataFromImporter is inside importer.importFile(), and reset right
     * after it returns.
     */
    private boolean isImportingData;

    /////////////
    //PUBLIC
    ///////

    public List<Date> getMinMaxDatesFromPayees(List<Payee> payeeArray, boolean isExpense) {
        List<Transaction> resultArray = new ArrayList<Transaction>();
        List<Date> dateArray = null;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 1);
        c.set(Calendar.MONTH, 1);
        c.set(Calendar.YEAR, 1500);
        Date minDate = c.getTime();
        c = Calendar.getInstance();
        c.set(Calendar.DATE, 31);
        c.set(Calendar.MONTH, 12);
        c.set(Calendar.YEAR, 2500);
        Date maxDate = c.getTime();

        // Payees are sorted by name, but the date sort below decides the result, so this order
        // does not affect the returned bounds.
        List<Payee> sortedArray = ArrayHelper.sortPayeeArray(payeeArray, "name", true);
        for (Payee payee : sortedArray) {
            if (payee.transactions().size() > 0) {
                for (Transaction transaction : payee.transactions()) {
                    // The range check is inclusive at minDate and exclusive at maxDate.
                    if ((DateHelper.isDateLaterOrSameAsDate(transaction.getDate(), minDate)
                            && DateHelper.isDateEarlierThanDate(transaction.getDate(), maxDate))) {
                        if (isExpense && transaction.getAmount() < 0)
                            resultArray.add(transaction);
                        else if (!isExpense && transaction.getAmount() > 0)
                            resultArray.add(transaction);
                    }
                }
            }
        }
        final List<Transaction> transactionsArray = new ArrayList<Transaction>();
        // An ascending date sort puts the earliest transaction at index 0 and the latest at the
        // end.
        List<Transaction> transactionArrayList = ArrayHelper.sortTransactionArray(resultArray, "date", true);
        transactionsArray.addAll(transactionArrayList);

        if (transactionsArray.size() >= 1) {
            dateArray = new ArrayList<Date>();
            Transaction firstTransaction = transactionsArray.get(0);
            // The product stays inside int range: 24 * 60 * 60 * 1000 = 86,400,000, negated to
            // -86,400,000 ms, which is one day back from the first transaction.
            Long subDay = new Long(24 * 60 * 60 * 1000 * (-1));
            Long timeFirst = firstTransaction.getDate().getTime() + subDay;
            Date firstDate = new Date(timeFirst);
            dateArray.add(firstDate);
            if (transactionsArray.size() >= 2) {
                Transaction lastTransaction = transactionsArray.get(transactionsArray.size() - 1);
                // Adding one second makes the end bound fall strictly after the last transaction,
                // so a later "earlier than" check still includes it.
                Long addSecond = new Long(1000);
                Long timeLast = lastTransaction.getDate().getTime() + addSecond;
                Date lastDate = new Date(timeLast);
                dateArray.add(lastDate);
            }
            else {
                // With a single transaction there is no last date to use, so the end is the first
                // date plus 100,000,000 ms, about 27.8 hours.
                Long addTime = 100000000L;
                Long timeLast = firstTransaction.getDate().getTime() + addTime;
                Date lastDate = new Date(timeLast);
                dateArray.add(lastDate);
            }
        }
        return dateArray;
    }

    /**
     * Same contract as getMinMaxDatesFromPayees, but over tag transactions. Here a
     * RefundTransaction is kept whatever its sign and whatever isExpense is.
     */
    public ArrayList<Date> getMinMaxDatesFromTags(List<Tag> tagsArray, boolean isExpense) {
        ArrayList<Date> dateArray = new ArrayList<Date>();

        ArrayList<Transaction> resultArray = new ArrayList<Transaction>();
        Calendar c = Calendar.getInstance();
        Date currentDate = new Date();
        c.setTime(currentDate);
        c.set(Calendar.DATE, 1);
        c.set(Calendar.MONTH, 1);
        c.set(Calendar.YEAR, 1500);
        Date minDate = c.getTime();
        c = Calendar.getInstance();
        c.setTime(currentDate);
        c.set(Calendar.DATE, 31);
        c.set(Calendar.MONTH, 12);
        c.set(Calendar.YEAR, 2500);
        Date maxDate = c.getTime();

        // Works on a copy, so the caller's tag list is handed to the sort untouched.
        ArrayList<Tag> tempTagsArray = new ArrayList<Tag>(tagsArray);
        List<Tag> sortedArray = ArrayHelper.sortTagArray(tempTagsArray, "name", true);
        for (Tag tag : sortedArray) {
            ArrayList<Transaction> transactionsArray = tag.getTransactions();
            if (!transactionsArray.isEmpty()) {
                for (Iterator iterator = transactionsArray.iterator(); iterator.hasNext(); ) {
                    Transaction transaction = (Transaction)iterator.next();
                    if ((DateHelper.isDateLaterOrSameAsDate(transaction.getDate(), minDate)
                            && DateHelper.isDateEarlierThanDate(transaction.getDate(), maxDate))) {
                        // && binds tighter than ||, so a RefundTransaction is added even when
                        // isExpense is false.
                        if (isExpense && transaction.getAmount() < 0
                                || transaction.getTransactionType().equals("RefundTransaction"))
                            resultArray.add(transaction);
                        else if (!isExpense && transaction.getAmount() > 0)
                            resultArray.add(transaction);
                    }
                }
            }
        }

        List<Transaction> transactionsArray = ArrayHelper.sortTransactionArray(new ArrayList<Transaction>(resultArray), "date", true);

        if (transactionsArray.size() >= 1) {
            dateArray.clear();
            Transaction firstTransaction = (Transaction)transactionsArray.get(0);
            // -86,400,000 ms, one day before the earliest transaction.
            Long subDay = new Long(24 * 60 * 60 * 1000 * (-1));
            Long timeFirst = firstTransaction.getDate().getTime() + subDay;
            Date firstDate = new Date(timeFirst);
            dateArray.add(firstDate);
            if (transactionsArray.size() >= 2) {
                Transaction lastTransaction = (Transaction)transactionsArray.get(transactionsArray.size() - 1);
                Long addSecond = new Long(1000);
                Long timeLast = lastTransaction.getDate().getTime() + addSecond;
                Date lastDate = new Date(timeLast);
                dateArray.add(lastDate);
            }
            else {
                // 100,000,000 ms, about 27.8 hours after the only transaction.
                Long addTime = 100000000L;
                Long timeLast = firstTransaction.getDate().getTime() + addTime;
                Date lastDate = new Date(timeLast);
                dateArray.add(lastDate);
            }
            return dateArray;
        }
        // Callers must handle null when no tag transaction matched.
        return null;
    }

    /**
     * The transactionType argument is not read. The result is one past the highest check number
     * found across both fetched kinds. A missing number counts as -1, so an account with no
     * numbered checks starts at 1.
     */
    public Long getNextCheckbookNumberFromAccount(Account account, int transactionType) {
        Long tempCheckNumberExpense = dataAccessor.fetchNextCheckbookNumberFromAccount(account, 2);
        if (tempCheckNumberExpense == null) tempCheckNumberExpense = new Long(-1);
        Long tempCheckNumberOwnCheck = dataAccessor.fetchNextCheckbookNumberFromAccount(account, 4);
        if (tempCheckNumberOwnCheck == null) tempCheckNumberOwnCheck = new Long(-1);

        // Example: fetched values 57 and -1 give a max of 57, and the method returns 58.
        Long tempMaxCheckNumber = Math.max(tempCheckNumberExpense.longValue(), tempCheckNumberOwnCheck.longValue());
        if (tempMaxCheckNumber == null) return 1L;
        // Zero or a negative result, including the -1 placeholders, resets to 1.
        if (tempMaxCheckNumber < 1) tempMaxCheckNumber = 1L;
        else {
            tempMaxCheckNumber++;
        }

        return tempMaxCheckNumber;
    }

    /**
     * Maps a service id to the consumer id of that service. An unknown or null id yields null.
     */
    public String getOBServiceConsumerId(User user, String serviceId) {
        if (serviceId != null && serviceId.equals(GalleTiaBankService.serviceId()))
            return getGalleTiaServiceConsumerId(user);
        if (serviceId != null && serviceId.equals(GalleTiaPartnerBankService.serviceId()))
            return getGalleTiaPartnerServiceConsumerId(user);
        if (serviceId != null && serviceId.equals(YodleeBankService.serviceId()))
            return getYodleeServiceConsumerLogin(user);
        return null;
    }

    public Object getObjectWithGID(String gid) {
        return DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(gid);
    }

    public int getOnlineBankAccountsCountForOnlineBankUserId(Long id) {
        return DatabaseLayer.getSharedLayer().getOnlineBankAccountsCountForOnlineBankUserId(id);
    }

    public ArrayList<OnlineBankAccount> getOnlineBankAccountsForOnlineBankUserId(Long id) {
        return DatabaseLayer.getSharedLayer().getOnlineBankAccountsForOnlineBankUserId(id);
    }

    public OnlineBank getOnlineBankById(Long bankId) {
        return DatabaseLayer.getSharedLayer().getOnlineBankById(bankId);
    }

    public OnlineBankUser getOnlineBankUserForId(Long userId) {
        return DatabaseLayer.getSharedLayer().getOnlineBankUserForId(userId);
    }

    /**
     * Returns the link IDs of the category chosen by getCategoryWithMaxAmount. The list is read
     * before any clearing, so the caller still gets the links when clearCategoryLinks removes them
     * from the category.
     */
    public ArrayList<String> getOnlineLinksFromCategories(List<Category> categories, List<Double> categoriesAmount, boolean clearCategoryLinks) {
        Category category = getCategoryWithMaxAmount(categories, categoriesAmount);
        ArrayList<String> onlineLinkIDs = category.getOnlineLinkIDs();
        if (clearCategoryLinks) {
            category.removeAllOnlineLinkIDs();
            updateEntity(category);
        }
        return onlineLinkIDs;
    }

    public Category getOthersCategoryInCategory(Category category) {
        if (category == null)
            return null;
        Category categoryOther = null;
        List<Category> childCategories = category.getChildCategories();
        for (Category subCategory : childCategories) {
            // Matching is by the localized "Other" name, so it depends on the current resource
            // language.
            if (safeEquals(subCategory.getName(), AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other))) {
                categoryOther = subCategory;
                break;
            }
        }
        return categoryOther;
    }

    public Payee getPayeeById(Long id) {
        return dataAccessor.getPayeeById(id);
    }

    public Payee getPayeeWithName(User user, String name) {
        return dataAccessor.getPayeeWithName(user, name);
    }

    public Payee getPayeeWithNameCaseSensitive(User user, String name) {
        return dataAccessor.getPayeeWithNameCaseSensitive(user, name);
    }

    public List<Payee> getPayees(User user) {
        return dataAccessor.getPayees(user);
    }

    /**
     * Reads account global IDs stored in preferences. Each ID is resolved, and entries that no
     * longer resolve to an Account are dropped silently. Set order means the result order is not
     * stable.
     */
    public ArrayList<Account> getQuickExpenseTransactionAccounts() {
        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        Set<String> globalIDs = settings.getStringSet("QUICK_EXPENSE_TRANSACTION_ACCOUNTS_ARRAY", new HashSet<String>());

        ArrayList<Account> accountsArray = new ArrayList<Account>();
        for (Iterator iterator = globalIDs.iterator(); iterator.hasNext(); ) {
            String GID = (String)iterator.next();
            Object obj = DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(GID);
            if (obj != null && obj instanceof Account) {
                accountsArray.add((Account)obj);
            }
        }
        return accountsArray;
    }

    /**
     * Uses the first online user of the bank registered for the partner service. It returns null
     * when there is no such bank or the bank has no users. The user argument is not read.
     */
    public String getGalleTiaPartnerServiceConsumerId(User user) {
        OnlineBankUser onlineBankUser = null;
        OnlineBank bank = sharedManager().onlineBankForOnlineBankingServiceId(GalleTiaPartnerBankService.serviceId(), "-1");
        if (bank != null) {
            List<OnlineBankUser> onlineUsers = bank.getOnlineUsers();
            if (!onlineUsers.isEmpty())
                onlineBankUser = onlineUsers.get(0);
        }
        if (onlineBankUser != null)
            return onlineBankUser.getUserId();
        else
            return null;
    }

    /**
     * Same lookup as the partner variant, for the standard service id.
     */
    public String getGalleTiaServiceConsumerId(User user) {
        OnlineBankUser onlineBankUser = null;
        OnlineBank bank = sharedManager().onlineBankForOnlineBankingServiceId(GalleTiaBankService.serviceId(), "-1");
        if (bank != null) {
            List<OnlineBankUser> onlineUsers = bank.getOnlineUsers();
            if (!onlineUsers.isEmpty())
                onlineBankUser = onlineUsers.get(0);
        }
        if (onlineBankUser != null)
            return onlineBankUser.getUserId();
        else
            return null;
    }

    /**
     * The symbol is preferred only when the user setting asks for it and the currency has one.
     * Otherwise the currency code is used, and then the raw input, so an unknown code comes back
     * unchanged. A null input gives an empty string.
     */
    public String getSignFromCurrencyCode(String currencyCode) {
        if (currencyCode == null)
            return "";
        String currencySign = "";
        Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(currencyCode);
        if (getUser().getAppSettings().getShowCurrencySymbol() && currency != null && !currency.equals("") && currency.sign.length() > 0) {
            currencySign = currency.sign;
        }
        else if (currency != null && currency.code != null && currency.code.length() > 0) {
            currencySign = currency.code;
        }
        else {
            currencySign = currencyCode;
        }
        return currencySign;
    }

    /**
     * Same fallback chain as getSignFromCurrencyCode, but it always prefers the symbol and
     * resolves through the shared helper's currency array.
     */
    public String getSignFromCurrencyCodeIgnoreSettings(String currencyCode) {
        if (currencyCode == null)
            return "";
        String currencySign = "";
        Currency currency = CurrenciesHelper.sharedCurrenciesHelper().getObjectForKeyFromCurrencyArray(currencyCode);
        if (currency != null && !currency.equals("") && currency.sign != null && currency.sign.length() > 0) {
            currencySign = currency.sign;
        }
        else if (currency != null && currency.code != null && currency.code.length() > 0) {
            currencySign = currency.code;
        }
        else {
            currencySign = currencyCode;
        }
        return currencySign;
    }

    public NSError getSyncAccountRevision(String loginKey, String passwordKey, StringBuilder errorMessage) {
        // The login is lowercased before the revision request. The server-version request below
        // passes it unchanged.
        loginKey = loginKey.toLowerCase();
        return SyncService.sharedSyncService().getAccountRevisionLogin(loginKey, passwordKey, errorMessage);
    }

    public NSError getSyncAccountServerAppVersion(String loginKey, String passwordKey, StringBuilder errorMessage) {
        return SyncService.sharedSyncService().getClientAppVersionLogin(loginKey, passwordKey, errorMessage);
    }

    public List<Category> getTopCategories() {
        List<Category> topCategoryArray = null;
        topCategoryArray = getTopCategoriesWithDeletedCategories();
        return topCategoryArray;
    }

    /**
     * Keeps only the top categories owned by the current user, filtered by user id.
     */
    public List<Category> getTopCategoriesWithDeletedCategories() {
        User user = getUser();
        List<Category> allCategoryArray = dataAccessor.getTopCategoriesWithDeletedCategories();
        ArrayList<Category> categoriesArray = new ArrayList<Category>();
        for (Category category : allCategoryArray) {
            if (safeEquals(category.getUserId(), user.getId()))
                categoriesArray.add(category);
        }
        return categoriesArray;
    }

    public List<Category> getTopCategoriesWithType(int type) {
        List<Category> topCategoryArray = getTopCategories();
        ArrayList<Category> categoriesArray = new ArrayList<Category>();
        for (Category category : topCategoryArray) {
            if (category.getType().intValue() == type)
                categoriesArray.add(category);
        }
        return categoriesArray;
    }

    public Transaction getTransferTransactionFromAccount(Account accountFrom, Account accountTo, Date transactionDate, boolean Deleted) {
        return dataAccessor.fetchTransferTransactionFromAccount(accountFrom, accountTo, transactionDate, Deleted);
    }

    /**
     * Synchronized, so concurrent first calls cannot each create a user. When neither a current
     * nor a local user exists, it creates one, makes it current and seeds its categories. Data
     * saving is disabled during this so the steps are saved once together at saveData.
     */
    public User getUser() {
        synchronized (this) {
            User user = null;
            CommonSettings commonSettings = dataAccessor.getCommonSettings();
            user = commonSettings.getCurrentUser();
            if (user == null) {
                user = getLocalUser();
                if (user == null) {
                    //no users in database, create new user
                    disableDataSaving();
                    user = createUser();
                    commonSettings = dataAccessor.getCommonSettings();
                    commonSettings.setCurrentUser(user);
                    updateEntity(commonSettings);
                    createInitialCategoriesForUser(user);
                    enableDataSaving();
                    saveData();
                }
            }
            // Runs on every call, not only after creation, so sync setup follows whichever user is
            // returned.
            setupSyncServiceForUser(user);
            return user;
        }
    }

    /**
     * Exact, case-sensitive match on the stored sync login. It returns the first match or null.
     */
    public User getUserWithSyncLogin(String login) {
        User userWithSyncLogin = null;
        List<User> usersArray = dataAccessor.getAllUsers();
        for (User user : usersArray) {
            if (user.getSyncLogin() != null && user.getSyncLogin().equals(login)) {
                userWithSyncLogin = user;
                break;
            }
        }
        return userWithSyncLogin;
    }

    /**
     * Only the login part of the credentials is returned. The uid filled in alongside it is
     * discarded.
     */
    public String getYodleeServiceConsumerLogin(User user) {
        String result = null;
        StringBuilder syncLogin = new StringBuilder();
        StringBuilder uid = new StringBuilder();
        _getYodleeServiceConsumerCredentials(user, syncLogin, uid);

        result = syncLogin.toString();
        return result;
    }

    public AccountGroup hiddenGroup() {
        // The hidden group is stored under the fixed id -100000 for the current user.
        return DatabaseLayer.getSharedLayer().fetchAccountGroupById(-100000L, getUser());
    }

    /**
     * Order matters. Saving, negative-balance sync notices and external notifications are all
     * switched off before importFile and restored after it, then data is saved once.
     * Negative-balance events are sent last, after saving.
     */
    public boolean importDataFromImporter(FinanceDataImporter importer) {
        boolean importStatus = false;
        disableDataSaving();

        disableSyncAccountNegativeBalanceNotification();

        isImportingData = true;
        postNotificationName("MWM_EVENT_IMPORT_STARTED", importer);
        disableExternalNotifications();

        List<Account> accounts = new ArrayList<Account>();
        List<Boolean> negativeBalances = new ArrayList<Boolean>();
        // Balances are recorded before the import, so only accounts that turn negative because of
        // it are reported afterwards.
        for (Account linkedAccount: importer.linkedAccountsArray) {
            if (linkedAccount instanceof Account) {
                accounts.add(linkedAccount);
                Boolean isNegative = (linkedAccount.getBallance() < 0) ? true : false;
                negativeBalances.add(NumberHelper.boolNumber(isNegative));
            }
        }

        importStatus = importer.importFile();

        isImportingData = false;
        enableExternalNotifications();
        postNotificationName("MWM_EVENT_IMPORT_ENDED", importer);
        // A user-switched event is posted so observers reload everything the import may have
        // changed.
        postNotificationName("MWM_EVENT_USER_SWITCHED", getUser());
        enableSyncAccountNegativeBalanceNotification();
        enableDataSaving();

        saveData();

        //send notifications about negative balances
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            Boolean wasNegativeBalance = negativeBalances.get(i);
            // The -0.001 tolerance keeps float rounding near zero from counting as negative.
            if (wasNegativeBalance == false && account.getBallance() < -0.001f) {
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", account);
            }
        }
        return importStatus;
    }

    /**
     * Recomputes how many runs of a scheduled transaction are waiting, then executes them, skips
     * them or just notifies, and finally saves.
     */
    public void increaseScheduledTransactionWaitingExecuteCount(ScheduledTransactionHandler scheduledTransactionHandler) {
        Date currentDate = new Date();
        int newWaitingCount = scheduledTransactionHandler.lastExecuteDateNumFromDate(DateHelper.distantPast(), currentDate);

        // Before the first execute date nothing has passed, yet one run is still counted as
        // waiting. Otherwise the number of passed dates is raised by one.
        if (newWaitingCount == 0 && DateHelper.isDateLaterThanDate(scheduledTransactionHandler.getFirstExecuteDate(), currentDate)) {
            newWaitingCount = 1;
        }
        else {
            newWaitingCount++;
        }

        // A handler with a last execute date has a finite number of installments, so the count is
        // capped at that number.
        if (scheduledTransactionHandler.getLastExecuteDate() != null && newWaitingCount > scheduledTransactionHandler.installments()) {
            newWaitingCount = scheduledTransactionHandler.installments();
        }

        // count of execute dates passed so far, before the already executed ones are subtracted
        int passedExecutesCount = newWaitingCount;

        // Runs already executed are subtracted and the result is floored at 0. Example: 5 passed,
        // 3 executed, so 2 are waiting.
        newWaitingCount -= scheduledTransactionHandler.getExecutesCount().intValue();
        if (newWaitingCount < 0)
            newWaitingCount = 0;
        if (scheduledTransactionHandler.getIsRepeatable()) {
            // The next date is computed from the uncorrected passed count, not from the waiting
            // count.
            Date nextExecuteDate = scheduledTransactionHandler.nextExecuteDateAfterFirstExecuteDate(passedExecutesCount);
            scheduledTransactionHandler.setExecuteDate(nextExecuteDate);

        }
        else
            newWaitingCount = 1;

        if (scheduledTransactionHandler.getIsRepeatable() && scheduledTransactionHandler.getLastExecuteDate() != null) {
            newWaitingCount = Math.min(newWaitingCount, scheduledTransactionHandler.installments());
        }

        scheduledTransactionHandler.setWaitingExecutesCount(newWaitingCount);
        updateEntity(scheduledTransactionHandler);

        Account account = scheduledTransactionHandler.getAccount();
        // A user with no sync login always counts as synced. A user with one counts only after
        // data has synced since startup, so auto-pay does not run on stale data.
        boolean isUserSynced = !(account.getUser().getSyncLogin() != null && account.getUser().getSyncLogin().length() > 0) || scheduledTransactionHandler.getAccount().getUser().isDataSyncedAfterStartup;
        boolean isOnlineAccount = account.isOnlineAccount();
        if (scheduledTransactionHandler.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")) {
            Account recipientAccount = scheduledTransactionHandler.getRecipientAccount();
            // A transfer counts as online only when both the sender and the recipient accounts are
            // online.
            isOnlineAccount = isOnlineAccount && recipientAccount != null && recipientAccount.isOnlineAccount();
        }
        // Auto-pay runs the waiting transactions only for offline accounts. For online accounts
        // they are skipped, on the expectation that the bank feed supplies them. Without auto-pay,
        // only a notification is posted.
        if (!isOnlineAccount && scheduledTransactionHandler.getAutoPay() && isUserSynced) {
            executeAllWaitingScheduledTransactions(scheduledTransactionHandler);
        }
        else if (isOnlineAccount && scheduledTransactionHandler.getAutoPay()) {
            skipAllWaitingScheduledTransactions(scheduledTransactionHandler);
        }
        else
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED", scheduledTransactionHandler);

        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", scheduledTransactionsWaitingToExecuteTotalCount());
        // save
        saveData();
    }

    /**
     * Moves the alert threshold forward by transactionsCount. It counts from the current count
     * when that has already passed threshold + 1, and from the old threshold otherwise. Example:
     * threshold 50, count 60, step 20 gives 80. Threshold 50, count 40, step 20 gives 70.
     */
    public void increaseTransactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlertByNextCountOfTransactions(int transactionsCount) {
        int currentTransactionsCount = transactionsCountOfCurrentUser() + 1;
        int limitValueOfTransactionsCountForShowingObdeTraIsAvailableOnManyPlatformsAlert = transactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlert();

        int nextLimitValue = 0;
        if (currentTransactionsCount > limitValueOfTransactionsCountForShowingObdeTraIsAvailableOnManyPlatformsAlert + 1)
            nextLimitValue = currentTransactionsCount + transactionsCount;
        else
            nextLimitValue = limitValueOfTransactionsCountForShowingObdeTraIsAvailableOnManyPlatformsAlert + transactionsCount;

        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("transactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlert", nextLimitValue);
        // commit() writes synchronously, so the new threshold is stored before the method returns.
        editor.commit();

    }

    public boolean isAccountActiveForTheLast10Days(Account account) {
        return DatabaseLayer.getSharedLayer().fetchIsAccountActive(account);
    }

    public boolean isAccountMonitoredByBudget(Budget budget, Long id) {
        return dataAccessor.isAccountMonitoredByBudget(budget, id);
    }

    /**
     * Always returns false, so no account limit applies.
     */
    public boolean isAccountsLimitReached() {
        boolean isReached = false;
        return isReached;
    }

    public boolean isBackgroundSyncEnabled() {
        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        return settings.getBoolean("BACKGROUND_SYNC_ENABLED", false);
    }

    public boolean isBackgroundSyncWiFiOnly() {
        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        // Defaults to Wi-Fi only when the preference was never set.
        return settings.getBoolean("BACKGROUND_SYNC_WI_FI_ONLY", true);
    }

    /**
     * A budget transfer is accepted when the budget is its sender or recipient and the date is in
     * range. Any other transaction must also pass the account, tag and category filters.
     */
    public boolean isBudgetAcceptTransactionForActivePeriod(Budget budget, Transaction transaction) {
        boolean isAccepted = false;
        if (transaction.getTransactionType().equals("TransferBudgetTransaction")) {
            isAccepted = ((transaction.getRecipientBudgetId().longValue() == budget.getId().longValue() || transaction.getSenderBudgetId().longValue() == budget.getId().longValue()) && budget.isDateInBudgetActiveRange(transaction.getDate()));
        }
        else {
            isAccepted = budget.isDateInBudgetActiveRange(transaction.getDate())
                    && budget.isTransactionAcceptedByAccount(transaction)
                    && budget.isTransactionAcceptedByTags(transaction)
                    && budget.isTransactionAcceptedByCategories(transaction);
        }
        return isAccepted;
    }

    public boolean isBudgetContainTransaction(Budget budget, Transaction transaction) {
        return DatabaseLayer.getSharedLayer().isBudgetContainTransaction(budget, transaction);
    }

    /**
     * Checks by transaction id against the links from past periods, stopping at the first match.
     */
    public boolean isBudgetContainTransactionInPastPeriods(Budget budget, Transaction transaction){
        boolean isBudgetContainTransactionInPastPeriods = false;
        List<TransactionBudgetLink> transactionPastLinksInThisPastPeriod = budget.pastPeriodsTransactionsLinks();
        // enumerate all transaction links in past periods to check if transaction is already included
        TransactionBudgetLink link = null;
        for (Iterator iterator = transactionPastLinksInThisPastPeriod.iterator(); iterator.hasNext(); ) {
            TransactionBudgetLink value = (TransactionBudgetLink)iterator.next();
            if (value.getTransactionId().longValue() == transaction.getId().longValue()) {
                link = value;
                break;
            }
        }
        isBudgetContainTransactionInPastPeriods = (link != null);
        return isBudgetContainTransactionInPastPeriods;
    }
}
