package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankAccountInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterBySpreadSheetPeriod;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NSString_MD5Addition;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObdeTraManager implements NotificationObserver
{
    public DataAccessor dataAccessor;

    /**
     * Reconciles the account to a target balance by booking the difference. Example: displayed
     * balance 120.0 and amount 100.0 give a reconcile transaction of -20.0. Returns null if saving
     * fails, though the transaction and notifications have already been issued by then.
     */
    public Transaction createReconcileTransactionForAccount(Account account, String description, String notes, Double amount, Date date) {
        // The cache is dropped before reading so that the previous balance and the difference are
        // computed from fresh data rather than a stale cached value.
        account.invalidateBalanceCache();
        Double prevBallance = account.getBallance();

            // The difference is taken against balanceDisplayNumber, which may differ from
            // getBallance, so the target is the balance as the user sees it. A null amount would
            // throw here on unboxing.
            Double diff = amount - account.balanceDisplayNumber();
            Transaction transaction = dataAccessor.createReconcileTransactionForAccount(account, description.trim(), notes, amount, diff, date);
        // The stored rate is the converted value of one unit of the account currency in USD.
        transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(account.getCurrencyName(),"USD", 1.0));
        this.updateEntity(transaction);
        this.postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);
        // Invalidated again after the transaction is created so the following notifications and
        // checks see the new balance.
        account.invalidateBalanceCache();
        this.updateEntity(account);
        this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account);

        notifyAccountBalanceFallIfNeeded(account, prevBallance);

        // This fires only on a crossing from non-negative to negative, not when the balance was
        // already negative before reconciling.
        if (!NumberFormatHelper.isCurrencyNumberNegative(prevBallance, account.getCurrencyName()) && NumberFormatHelper.isCurrencyNumberNegative(account.balanceDisplayNumber(), account.getCurrencyName())) {
            this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", account);
        }

        // Records the raw description, not the trimmed one passed to the data accessor.
        this.addReconcileTransactionDescToHistory(description, account, date, null, transaction.getPayee());

        if (!saveData()) {
            return null;
        }

        return transaction;
    }

    // Directly creates reconcile transaction with respect to specified balance instead of creating difference
    public Transaction createReconcileTransactionForAccount(Account account, String description, String note, Date date, Double ballanceAmount, Double adjustedAmount, Double adjustedSharesAmount,
                                                            Double originalAmount, String originalCurrency, String symbol, Double numberOfShares) {

        // The previous balance is read without invalidating the cache first, so it may be the
        // cached value. It is used only for the balance-fall notification.
        Double prevBallance = account.getBallance();

        // Unlike the difference-based overload, the adjusted amount and the balance are passed in
        // directly and nothing is computed here.
        Transaction transaction = dataAccessor.createReconcileTransactionForAccount(account, description.trim(), note, adjustedAmount, ballanceAmount, date);
        transaction.setOriginalAmount(originalAmount);
        transaction.setOriginalCurrency(originalCurrency);
        transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(account.getCurrencyName(),"USD", 1.0));
        transaction.setReconcileNumberOfShares(adjustedSharesAmount);
        transaction.setSymbol(symbol);
        transaction.setNumberOfShares(numberOfShares);
        this.updateEntity(transaction);
        this.postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);
        account.invalidateBalanceCache();
        this.updateEntity(account);
        this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account);

        notifyAccountBalanceFallIfNeeded(account, prevBallance);

        this.addReconcileTransactionDescToHistory(description, account, date, null, transaction.getPayee());

        if (!saveData()) {
            return null;
        }

        return transaction;
    }

    /**
     * Reconciles a holding to a target share count. The account and budget state is captured first
     * so that changes caused by this transaction can be announced afterwards.
     */
    public Transaction createReconcileTransactionForAccount(Account account, String description, String note, Double amount, Date date, String symbol, Double numberOfShares) {
        List<Object> allAccounts = snapshotAllAccountsAndBudgets();

        InvestmentHolding holding = account.investmentHoldingForSymbol(symbol);

        // A holding is created on demand, so reconciling a symbol the account has never held still
        // works.
        if (holding == null) {
            holding = createInvestmentHoldingForAccount(account, symbol);
        }

        // The current share total follows the account's display mode bits. Bit 2 counts settled
        // shares and bit 1 counts pending shares. Example: a mode of 3 with 10 settled and 2
        // pending shares gives a total of 12. A mode of 0 leaves the total at 0, so the whole
        // target becomes the difference.
        Double total = 0.0;
        if((holding.getInvestmentAccount().getBalanceDisplayMode().intValue() & 2) != 0) {
            total = total + holding.getNumberOfShares();
        }
        if((holding.getInvestmentAccount().getBalanceDisplayMode().intValue() & 1) != 0) {
            total = total + holding.getNumberOfPendingShares().doubleValue();
        }

        // Example: a target of 15 shares against a total of 12 records an adjustment of +3 shares.
        Double shares = numberOfShares - total;

        // Converts the share delta into an amount in the account currency through the symbol's
        // rate. The adjusted amount is passed as null, so only the balance value is set.
        Double diff = CurrencyConverter.convertCurrency(account.getCurrencyName(), symbol, shares);
        Transaction transaction = dataAccessor.createReconcileTransactionForAccount(account, description.trim(), note, null, diff, date);
        transaction.setOriginalAmount(shares);
        transaction.setOriginalCurrency(symbol);
        // The target count is stored, while the original amount holds only the delta.
        transaction.setReconcileNumberOfShares(numberOfShares);

        transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(account.getCurrencyName(),"USD", 1d));

        // Sends a changed event rather than a created event, and does not call updateEntity on the
        // transaction or the account here.
        this.postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
        account.invalidateBalanceCache();

        // Compares against the snapshot taken at the start and notifies only the accounts and
        // budgets that changed.
        this.notifyChangedAccountsAndBudgetsFromSnapshot(allAccounts);
        this.addReconcileTransactionDescToHistory(description, account, date, null, transaction.getPayee());

        // The symbol is applied after the history entry and before the save, so it is included in
        // the single save below.
        this._updateTransactionSymbol(transaction, symbol, shares);

        if (!this.saveData()) {
            return null;
        } else {
            return transaction;
        }
    }

    /**
     * This overload delegates to the one below and then sets the symbol. If the save fails it
     * receives a null transaction, so _updateTransactionSymbol must tolerate null.
     */
    public Transaction createRefundTransactionForAccount(Account account, Transaction withdrawTransaction, String description, String payeeName, String currency, Double originalAmount, Double amount, Double exchangeRate, Double depositFee, Date date, List<Category> categoriesArray, List<Double> amountsArray,
                                                         String checkNumber, List<Image> imagesArray, ArrayList<String> tagsArray, String memo, String symbol, Double numberOfShares) {
        Transaction t = createRefundTransactionForAccount(account, withdrawTransaction, description, payeeName, currency, originalAmount, amount, exchangeRate, depositFee, date, categoriesArray, amountsArray, checkNumber, imagesArray, tagsArray, memo);
        _updateTransactionSymbol(t, symbol, numberOfShares);
        return t;
    }

    /**
     * Creates a deposit linked back to the given withdrawal. A null check number becomes empty and
     * the value is trimmed. payeeName must not be null, and an empty name leaves the payee unset.
     */
    public Transaction createRefundTransactionForAccount(Account account, Transaction withdrawTransaction, String description, String payeeName, String currency, Double originalAmount, Double amount, Double exchangeRate, Double depositFee, Date date, List<Category> categoriesArray, List<Double> amountsArray, String checkNumber, List<Image> imagesArray, ArrayList<String> tagsArray, String memo) {
        if(checkNumber == null) {
            checkNumber = "";
        }
        checkNumber = checkNumber.trim();

        // The payee argument is null here and is resolved from payeeName further below.
        Transaction refundTransaction = dataAccessor.createRefundTransactionForAccount(account, description.trim(), null, currency, originalAmount, amount, exchangeRate, depositFee, date, categoriesArray, amountsArray, imagesArray, memo);
        refundTransaction.addWithdrawTransactionsLinksObject(dataAccessor.createWithdrawRefundTransactionLinkWithWithdrawTransaction(withdrawTransaction, refundTransaction));

        refundTransaction.setCheckbookChartNumber(checkNumber);
        refundTransaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(account.getCurrencyName(),"USD", 1.0));
        // The deposit fee is remembered on the account as its last-used value.
        account.setLastUsedDepositFee(depositFee);
        this.addTagsNames(tagsArray, refundTransaction, true);

        if(payeeName.length() > 0) {
            // An existing payee of the user is reused by name, and a new one is created only when
            // none is found.
            Payee payee = account.getUser().findPayeeWithName(payeeName);
            if(payee == null) {
                payee = this.createPayeeForUser(account.getUser(), payeeName);
            }

            refundTransaction.setPayee(payee);
        }

        this.updateEntity(refundTransaction);
        this.updateEntity(account);
        this.postNotificationName("MWM_EVENT_TRANSACTION_CREATED", refundTransaction);
        // Auto-clearing applies to refunds dated today or earlier. Same-day dates are checked
        // explicitly by year, month and day, since a later time of day on today's date would
        // otherwise count as a future date.
        if (account.getClearTransactionOnCreation() == true) {
            Date currentDate = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(currentDate);
            Calendar d = Calendar.getInstance();
            d.setTime(date);
            if ((c.get(Calendar.YEAR) == d.get(Calendar.YEAR) && c.get(Calendar.MONTH) == d.get(Calendar.MONTH) && c.get(Calendar.DAY_OF_MONTH) == d.get(Calendar.DAY_OF_MONTH)) || !DateHelper.isDateLaterThanDate(date, currentDate)) {
                clearTransaction(refundTransaction);
            }
        }

        // The refund is recorded in the withdraw description history together with its categories
        // and resolved payee.
        this.addWithdrawTransactionDescToHistory(description, account, date, categoriesArray, refundTransaction.getPayee());

        if(!this.saveData()) {
            return null;
        } else {
            return refundTransaction;
        }
    }

    /**
     * Saving is disabled while the budget is built and populated, so the intermediate states are
     * not persisted. It is re-enabled before the single save at the end. Unlike the overload
     * below, this one does not call updateEntity on the budget before populating it.
     */
    public Budget createRepeatableBudgetWithName(String name, String description, String currencyName, double amount, double warningThreshold, String periodType, List<Account> accountsArray, List<Category> categoriesArray, String predicate, Date startDate, int limit, int endOption, boolean isPeriodMoneyTransferEnabled, boolean containsArray, String endDateString) {
        User user = this.getUser();
        this.disableDataSaving();
        // The user's current budget count is passed, presumably as the new budget's position.
        Budget budget = dataAccessor.createRepeatableBudgetForUser(user, name, description, currencyName, amount, warningThreshold, periodType, accountsArray, categoriesArray, startDate, limit, endOption, user.getBudgetsCount(), endDateString);
        budget.setIsPeriodMoneyTransferEnabled(isPeriodMoneyTransferEnabled);
        this.assignTransactionsTagsNamesBasedPredicate(predicate, budget);
        this.populateCreatedBudgetWithTransactions(budget);
        this.postNotificationName("MWM_EVENT_BUDGET_CREATED", budget);
        this.enableDataSaving();
        return !this.saveData()?null:budget;

    }

    public Budget createRepeatableBudgetForUser(User user, String name, String description, String currencyName, double amount, double warningThreshold, String periodType, List<Account> accountsArray, List<Category> categoriesArray, String predicate, Date startDate, int limit, int endOption, boolean isPeriodMoneyTransferEnabled, boolean containsArray, String endDateString) {
        this.disableDataSaving();
        // Read before creation so the count excludes the new budget.
        int budgetsCount = user.getBudgetsCount();
        Budget budget = dataAccessor.createRepeatableBudgetForUser(user, name, description, currencyName, amount, warningThreshold, periodType, accountsArray, categoriesArray, startDate, limit, endOption, budgetsCount, endDateString);
        budget.setIsPeriodMoneyTransferEnabled(isPeriodMoneyTransferEnabled);
        this.updateEntity(budget);
        this.assignTransactionsTagsNamesBasedPredicate(predicate, budget);
        this.populateCreatedBudgetWithTransactions(budget);
        this.postNotificationName("MWM_EVENT_BUDGET_CREATED", budget);
        this.enableDataSaving();
        return !this.saveData()?null:budget;
    }

    /**
     * Only accounts flagged for inclusion in the net worth contribute. Grouping 7 replaces the
     * given dates with the accounts' overall min and max dates, when exactly two dates are found.
     */
    public CustomReport createNetworthReportForUser(User user, int networthReportGrouping, Date fromDate, Date toDate, boolean hidesZeroValues) {
        TransactionsFilterByAccounts accountsFilter = TransactionsFilterByAccounts.transactionFilter();
        List<Object> filterObjectsArray = new ArrayList<>();

        for (Account acc : user.accountsArray()) {
            if(acc.getIncludeInNetworth()) {
                filterObjectsArray.add(acc.getGID());
            }
        }

        accountsFilter.setFilterObjectsArray(filterObjectsArray);
        if(networthReportGrouping == 7) {
            List dates = sharedManager().getMinMaxDatesFromAccounts(user.accountsArray());
            if(dates != null && dates.size() == 2) {
                fromDate = (Date)dates.get(0);
                toDate = (Date)dates.get(1);
            }
        }

        List<TransactionsFilter> filters = new ArrayList<>();
        filters.add(accountsFilter);
        return this.createReportForUser(user, 3, 1, filters, 1, 1, 0, networthReportGrouping, fromDate, toDate, false, hidesZeroValues);
    }

    public OnlineBankUser createOnlineBankUserForBank(OnlineBank bank, String username, String password) {
        // The session entry stamps the current time and an expiry 600000 ms, that is 10 minutes,
        // later.
        OnlineBankUser user = dataAccessor.createOnlineBankUser(bank, password, username, 0, new Date(), new Date(new Date().getTime() + 600000L));
        bank.addOnlineUsersObject(user);
        this.updateEntity(user);
        this.postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CREATED", user);
        this.saveData();
        return user;
    }

    /**
     * Idempotent: returns the existing "Other" subcategory of the parent if there is one,
     * otherwise creates it with the parent's type.
     */
    public Category createOthersCategoryInCategory(Category ctabs) {
        Category others = this.getOthersCategoryInCategory(ctabs);
        if(others != null) {
            return others;
        } else {
            Category category = this.createCategoryForUser(this.getUser(), AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other), "category_icon_077.png", ctabs, ctabs.getType().intValue());
            return category;
        }
    }

    /**
     * Saving stays disabled until the account is created, configured and connected, and then is
     * saved once.
     */
    public Account createOnlineBankAccountForUser(User user, OnlineBankConnectionInfo bankConnectionInfo, OnlineBankAccountInfo bankAccountInfo, Long parentAccountID) {
        this.disableDataSaving();
        String name = bankAccountInfo.getName();

        // append a counter until the name is unique among the user's accounts
        boolean foundAccount = true;
        Iterator iterator;
        // Each pass rescans all accounts. Clashes produce "Name (1)", then "Name (2)" and so on,
        // always built from the original name, and the loop ends only after a full pass finds no
        // match.
        for(int i = 1; foundAccount; ++i) {
            foundAccount = false;
            iterator = user.getAccounts().iterator();

            while(iterator.hasNext()) {
                Account account = (Account)iterator.next();
                if(name.equals(account.getName())) {
                    foundAccount = true;
                    name = String.format("%s (%d)", new Object[]{bankAccountInfo.getName(), Integer.valueOf(i)});
                    break;
                }
            }
        }

        Long parentId = parentAccountID != null?Long.valueOf(parentAccountID.longValue()):null;
        ArrayList emptyList = new ArrayList();
        Double availableBalance = 0.0;
        Double otherBalance = 0.0;
        int creditStartDay = 0;
        int creditEndDay = 0;
        Account bankAccount = this.createAccountOfClass(bankAccountInfo.getClassName(), user, name, bankAccountInfo.getTitle(), bankAccountInfo.getOpeningBalance(), availableBalance, otherBalance, creditStartDay, creditEndDay, bankAccountInfo.getCurrencyName(), 3, true, false, null, true, parentId, null, emptyList, null, true);
        if(bankAccount.getAccountType().equals("CreditCardAccount")) {
            bankAccount.setCreditLimit(bankAccountInfo.getCreditLimit());
            // Credit card accounts take their limit from the bank data and reset the info display
            // mode to 0.
            bankAccount.setInfoDisplayMode(0);
        }

        if(bankAccount.isInvestmentAccount()) {
            bankAccount.setCashAsOfDate(bankAccountInfo.getInvestmentCashAsOfDate());
        }

        if(bankAccount.isForexAccount()) {
            // Forex accounts have their cash-as-of date set to now, not taken from the bank data.
            bankAccount.setCashAsOfDate(new Date());
        }

        this.updateEntity(bankAccount);
        // An account is connected only when bank info is present, otherwise it is created
        // unlinked.
        if(bankConnectionInfo.getBankInfo() != null) {
            this.connectAccount(bankAccount, bankAccountInfo, bankConnectionInfo, Boolean.valueOf(false));
        }

        this.postNotificationName("MWM_EVENT_ACCOUNT_CREATED", bankAccount);
        this.enableDataSaving();
        this.saveData();
        return bankAccount;
    }

    public OnlineBank createOnlineBankForUser(User user, String title, String url, String iconName) {
        OnlineBank bank = dataAccessor.createOnlineBank(user, title, url, iconName);
        user.addOnlineBanksObject(bank);
        this.postNotificationName("MWM_EVENT_ONLINE_BANK_CREATED", bank);
        this.saveData();
        return bank;
    }

    public CustomReport createPayeesOverTimeSpreadsheetReportForUser(User user, boolean showResultsInRows, List<Payee> payees, List<TransactionsFilter> filters, int spreadsheetPeriodType, int reportGrouping, Date fromDate, Date toDate, boolean hidesZeroValues) {
        Map<Integer, Object> payeeFilterTemplate = new HashMap<>();
        payeeFilterTemplate.put(Integer.valueOf('\u0400'), payees);
        TransactionsFilterByPayees payeeFiler = (TransactionsFilterByPayees)CustomReport.filterForReportVisibleOption(1024, payeeFilterTemplate);
        TransactionsFilterBySpreadSheetPeriod spreadSheetPeriodFilter = TransactionsFilterBySpreadSheetPeriod.transactionFilter();
        spreadSheetPeriodFilter.setPeriod(spreadsheetPeriodType);
        ArrayList<TransactionsFilter> filterArray = new ArrayList<>();
        filterArray.add(payeeFiler);
        filterArray.add(spreadSheetPeriodFilter);
        filterArray.addAll(filters);
        // Spreadsheet reports encode rows and columns as 256 and 512, while the over-time report
        // uses 16 and 32.
        int showResultsValue = showResultsInRows?256:512;
        return this.createReportForUser(user, 17, showResultsValue, filterArray, 2, 0, spreadsheetPeriodType, reportGrouping, fromDate, toDate, false, hidesZeroValues);
    }

    public CustomReport createPayeesOverTimeReportForUser(User user, boolean showResultsInRows, List<Payee> payees, List<TransactionsFilter> filters, int timeGrouping, int reportGrouping, Date fromDate, Date toDate, boolean hidesZeroValues) {
        TransactionsFilterByPayees payeeFilter = TransactionsFilterByPayees.transactionFilter();
        // Payees are sorted by name so the filter order, and therefore the report order, is
        // stable.
        List<Payee> sortedPayees = ArrayHelper.sortPayeeArray(payees, "name", true);
        List<Object> filterObjectsArray = new ArrayList<>();

        for (Payee payee : sortedPayees) {
            filterObjectsArray.add(payee.getGID());
        }

        payeeFilter.setFilterObjectsArray(filterObjectsArray);
        List<TransactionsFilter> filterArray = new ArrayList<>();
        filterArray.add(payeeFilter);
        filterArray.addAll(filters);
        int showResultsValue = showResultsInRows?16:32;
        return this.createReportForUser(user, 12, showResultsValue, filterArray, 2, 0, timeGrouping, reportGrouping, fromDate, toDate, false, hidesZeroValues);
    }

    public CustomReport createPayeesOverCategoriesSpreadsheetReportForUser(User user, boolean showResultsInRows, List<Payee> payees, List<Category> categories, List<TransactionsFilter> filters, int sheetPeriod, Date fromDate, Date toDate, boolean hidesZeroValues) {
        Map<Integer, Object> payeeFilterTemplate = new HashMap<>();
        payeeFilterTemplate.put(Integer.valueOf('\u0400'), payees);
        TransactionsFilterByPayees payeeFiler = (TransactionsFilterByPayees)CustomReport.filterForReportVisibleOption(1024, payeeFilterTemplate);
        Map<Integer, Object> categoryFilterTemplate = new HashMap<>();
        categoryFilterTemplate.put(Integer.valueOf(512), categories);
        TransactionsFilterByCategories categoryFilter = (TransactionsFilterByCategories)CustomReport.filterForReportVisibleOption(512, categoryFilterTemplate);
        ArrayList<TransactionsFilter> filterArray = new ArrayList<>();
        filterArray.add(payeeFiler);
        filterArray.add(categoryFilter);
        filterArray.addAll(filters);
        int showResultsValue = showResultsInRows?256:512;
        return this.createReportForUser(user, 19, showResultsValue, filterArray, 2, 0, 0, sheetPeriod, fromDate, toDate, false, hidesZeroValues);
    }

    public CustomReport createPayeesOverTagsSpreadsheetReportForUser(User user, boolean showResultsInRows, List<Payee> payees, List<Tag> tags, List<TransactionsFilter> filters, int sheetPeriod, Date fromDate, Date toDate, boolean hidesZeroValues) {
        Map<Integer, Object> payeeFilterTemplate = new HashMap<>();
        payeeFilterTemplate.put(Integer.valueOf('\u0400'), payees);
        TransactionsFilterByPayees payeeFiler = (TransactionsFilterByPayees)CustomReport.filterForReportVisibleOption(1024, payeeFilterTemplate);
        Map<Integer, Object> tagFilterTemplate = new HashMap<>();
        tagFilterTemplate.put(Integer.valueOf('\u0800'), tags);
        TransactionsFilterByTags tagFiler = (TransactionsFilterByTags)CustomReport.filterForReportVisibleOption(2048, tagFilterTemplate);
        ArrayList<TransactionsFilter> filterArray = new ArrayList<>();
        filterArray.add(payeeFiler);
        filterArray.add(tagFiler);
        filterArray.addAll(filters);
        int showResultsValue = showResultsInRows?256:512;
        return this.createReportForUser(user, 21, showResultsValue, filterArray, 2, 0, 0, sheetPeriod, fromDate, toDate, false, hidesZeroValues);
    }

    public CustomReport createProfitAndLossReportForUser(User user, List<Category> incomesCategories, List<Category> expenseCategories, List<TransactionsFilter> filters, int groupingPeriod, Date fromDate, Date toDate, boolean hidesZeroValues) {
        List<TransactionsFilter> filterArray = new ArrayList<>();
        TransactionsFilterByCategories incomeCategoryFilter = TransactionsFilterByCategories.transactionFilter();
        List<Object> incomeCategoriesIDs = new ArrayList<>();
        for (Category category : incomesCategories) {
            incomeCategoriesIDs.add(category.getGID());
        }

        // If the uncategorized label is among the categories, "none" is added so uncategorized
        // transactions also match. The check runs at most once per list. A null element would
        // already fail in the preceding loop.
        for (Category category : incomesCategories) {
            if(category != null && category.getName().equals(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS))) {
                incomeCategoriesIDs.add("none");
                break;
            }
        }

        incomeCategoryFilter.setFilterObjectsArray(incomeCategoriesIDs);
        TransactionsFilterByCategories expenseCategoryFilter = TransactionsFilterByCategories.transactionFilter();
        List<Object> expenseCategoriesIDs = new ArrayList<>();

        for (Category category : expenseCategories) {
            expenseCategoriesIDs.add(category.getGID());
        }

        for (Category category : expenseCategories) {
            if(category != null && category.getName().equals(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS))) {
                expenseCategoriesIDs.add("none");
                break;
            }
        }

        expenseCategoryFilter.setFilterObjectsArray(expenseCategoriesIDs);
        filterArray.add(incomeCategoryFilter);
        filterArray.add(expenseCategoryFilter);
        filterArray.addAll(filters);
        return this.createReportForUser(user, 13, 1, filterArray, 0, 0, 0, groupingPeriod, fromDate, toDate, false, hidesZeroValues);
    }

    /**
     * Takes the adjusted amount and the balance as given. It reads the previous balance without
     * invalidating the cache first.
     */
    public Transaction createReconcileTransactionForAccount(Account account, String description, String notes, Double adjustedSum, Double ballanceSum, Date date) {
        Double prevBallance = account.getBallance();
        Transaction transaction = dataAccessor.createReconcileTransactionForAccount(account, description.trim(), notes, adjustedSum, ballanceSum, date);
        transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(account.getCurrencyName(),"USD", 1.0));
        this.updateEntity(transaction);
        this.postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);
        account.invalidateBalanceCache();
        this.updateEntity(account);
        this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account);
        notifyAccountBalanceFallIfNeeded(account, prevBallance);
        this.addReconcileTransactionDescToHistory(description, account, date, null, transaction.getPayee());

        if (!saveData()) {
            return null;
        }

        return transaction;
    }

    /**
     * A null name becomes empty and the name is trimmed.
     */
    public Payee createPayeeForUser(User user, String name) {
        if(name == null) {
            name = "";
        }

        name = name.trim();
        int uniqueCount = 1;
        // The GID derives from the lower-cased name, so names differing only in case start from
        // the same hash. Collisions append "-1", "-2" and so on to the hash until no sync object
        // uses the GID.
        String gidMd5 = NSString_MD5Addition.stringFromMD5(name.toLowerCase());
        String gid = gidMd5;

        // add a numeric suffix to the hash until the GID is free
        boolean gidExists;
        for(gidExists = DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(gid) != null; gidExists; gidExists = DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(gid) != null) {
            gid = String.format("%s-%d", new Object[]{gidMd5, Integer.valueOf(uniqueCount++)});
        }

        Payee payee = dataAccessor.createPayeeWithName(name);
        payee.setGID(gid);
        payee.setUser(user);
        this.updateEntity(payee);
        this.postNotificationName("MWM_EVENT_PAYEE_CREATED", payee);
        return !this.saveData()?null:payee;

    }
}
