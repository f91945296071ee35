package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterBySpreadSheetPeriod;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.Core.Sync.GIDGenerator;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.NSString_MD5Addition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Central manager for creating accounts, account groups, budgets, categories and reports, and for
 * refund conversion; each create method persists through saveData and announces the new object
 * with a notification named like MWM_EVENT_*_CREATED.
 */
public class ObdeTraManager implements NotificationObserver{

    public DataAccessor dataAccessor;


    /**
     * Replaces refundTransaction by a new refund linked to depositTransaction and deletes the old
     * one; the new refund keeps the refund's own fields, its reconciled and cleared state, and the
     * deposit's categories, split in the deposit's proportions.
     */
    public Transaction convertDepositTransactionToRefund(Transaction refundTransaction, Transaction depositTransaction) {
        int refundTransactionStatus = 0;

        if (refundTransaction != null) {
            refundTransactionStatus = refundTransaction.getStatus();
        }

        // The list is overwritten in place below and passed on as the new refund's per-category
        // amounts.
        List<Double> categoriesMoney = depositTransaction.categoriesMoneyArray();

        int N = categoriesMoney.size();

        for (int i = 0; i < N; i ++) {
            Double amount = categoriesMoney.get(i);

            // Share of the deposit carried by this category; a zero deposit amount gives NaN or
            // infinity.
            Double v = amount / depositTransaction.getAmount();

            Double newValue = 0.0;

            // Each share is applied to the refund amount and made positive, e.g. 30 of a 120
            // deposit is 0.25, so a refund of -40 gets 10 for that category. The shares add up to
            // the whole refund only when the deposit's category amounts add up to its amount.
            if (refundTransaction != null)
                newValue = Math.abs(refundTransaction.getAmount() * v);

            categoriesMoney.set(i, newValue);

        }

        // From here on refundTransaction is dereferenced directly, so a null refundTransaction
        // fails here even though the lines above allow for it.
        boolean oldReconciled = refundTransaction.getReconciled();

        String refundTransactionPayee = refundTransaction != null && refundTransaction.getPayee() != null? refundTransaction.getPayee().getName(): "";

        // Tags of both transactions are merged; a name present on both appears twice in the list.
        ArrayList<String> tagNames = refundTransaction.tagsNames();
        tagNames.addAll(depositTransaction.tagsNames());
        Transaction newTransaction = createRefundTransactionForAccount(refundTransaction.getAccount(), depositTransaction, refundTransaction.getDesc(), refundTransactionPayee, refundTransaction.getOriginalCurrency(), refundTransaction.getOriginalExchangeRate(), refundTransaction.getOriginalAmount(), refundTransaction.getAmount(), refundTransaction.getFee(), refundTransaction.getDate(), depositTransaction.categoriesArray(), categoriesMoney, refundTransaction.getCheckbookChartNumber(), refundTransaction.images(), tagNames,refundTransaction.getInvestmentSymbol());
        // The reconciled flag is set again only when the new transaction came out with a value
        // different from the old refund's.
        if (oldReconciled != newTransaction.getReconciled()) {
            setTransactionReconciled(newTransaction);
        }
        // The old refund is deleted only after its replacement exists, so a failed creation leaves
        // it in place.
        if (newTransaction != null) {
            deleteTransactionWithBalanceRecalculation(refundTransaction);
        }


        // Restores the old cleared state: status 2 means the refund had been cleared, any other
        // old status leads to unclearing.
        if (refundTransactionStatus != newTransaction.getStatus()) {
            if (refundTransactionStatus == 2) {
                clearTransaction(newTransaction);
            } else {
                unclearTransaction(newTransaction);
            }
        }

        // Saves once, after the creation, the deletion and the status changes.
        saveData();
        return newTransaction;
    }




    /**
     * Builds a balance report over the given accounts, filtered by account GID. The caller's list
     * is sorted in place with Account.comparatorHidden before the GIDs are collected, so the
     * filter order follows that sort.
     */
    public CustomReport createAccountBalanceReportForUser(User user, List<Account> accounts, int periodType, Date customStartDate, Date customEndDate, boolean isSameCurrency){

        TransactionsFilterByAccounts filter = TransactionsFilterByAccounts.transactionFilter();

        Collections.sort(accounts, Account.comparatorHidden);

        List<Object> localIds = new ArrayList<Object>();
        for (Account account: accounts) {
            localIds.add(account.getGID());
        }

        filter.setFilterObjectsArray(localIds);

        Date startDate = customStartDate;
        Date endDate = customEndDate;

        // Period type 7 takes its range from the accounts' own earliest and latest dates; when
        // that result is not a pair, the custom dates passed in are used.
        if (periodType == 7) {
            List<Date> minMaxDates = sharedManager().getMinMaxDatesFromAccounts(accounts);
            if (minMaxDates != null && minMaxDates.size() == 2) {
                startDate = minMaxDates.get(0);
                endDate = minMaxDates.get(1);
            }
        }

        List<TransactionsFilter> filters = new ArrayList<TransactionsFilter>();
        filters.add(filter);

        return createReportForUser(user, 1, 1, filters, 1, 0, 0, periodType, startDate, endDate, false, isSameCurrency);
    }







    /**
     * Creates a group under a GID derived from the MD5 of the trimmed, lower-cased name. A group
     * with the same name for the user is returned as it is, without a save or a notification.
     */
    public AccountGroup createAccountGroupWithName(long id, String name, User user, String iconName) {

        name = name.trim();
        String gid = NSString_MD5Addition.stringFromMD5(name.toLowerCase());

        AccountGroup existingGroup = DatabaseLayer.getSharedLayer().fetchAccountGroupWithName(name, user);

        if (existingGroup != null) {
            return existingGroup;
        }


        // find a GID that no other sync object uses yet
        String repGid = gid;
        int i = 1;
        // Tries gid, then gid-1, gid-2 and so on until no sync object holds the candidate, so the
        // GID never clashes with an existing one.
        while(true) {
            if (DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(repGid) != null) {
                repGid = String.format ("%s-%d", gid, i);
                i += 1;
            }
            else {
                gid = repGid;
                break;
            }
        }


        ArrayList<AccountGroup> groups = getAccountGroups();
        // A new group goes after the last group listed, e.g. last display order 4 gives 5; with no
        // groups it starts at 1.
        int order = 1;
        if (groups.size() > 0) {
            order = groups.get(groups.size() - 1).getDisplayOrder() + 1;
        }

        AccountGroup accountGroup = dataAccessor.createAccountGroup(gid, id, name, iconName, user, order,false);
        saveData();

        postNotificationName("MWM_EVENT_ACCOUNTGROUP_CREATED", accountGroup);

        return accountGroup;
    }


    /**
     * Shortcut that returns any existing group with the same name and moves no accounts into it.
     */
    public AccountGroup createAccountGroupWithName(String name, User user, String iconName) {
        return createAccountGroupWithName(name, user, iconName, true, new ArrayList<Account>());
    }

    public AccountGroup createAccountGroupWithName(String name, User user, String iconName, List<Account> includeAccounts) {
        return createAccountGroupWithName(name, user, iconName, true, includeAccounts);
    }



    /**
     * With failIfExists true an existing group of that name is returned instead of a new one; with
     * false a second group of the same name is created under a suffixed GID.
     */
    public AccountGroup createAccountGroupWithName(String name, User user, String iconName, boolean failIfExists, List<Account> includeAccounts) {
        name = name.trim();
        AccountGroup existingGroup =  getAccountGroupWithName(name, user);
        if (existingGroup != null && failIfExists == true) {
            return existingGroup;
        }

        String oldStyleGid = AccountGroup.generateOldStyleGIDForGroupName(name);

        String baseGid =  AccountGroup.generateGIDForGroupName(name);
        String gid = baseGid;
        int i = 1;
        // neither the new nor the old style GID may be taken yet
        while( DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(gid) != null || DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(oldStyleGid) != null) {
            gid = baseGid + "-" + i;
            // The suffix is added to the previous old-style value, not to its base, so the second
            // try gives -1-2 where the new style gives -2.
            oldStyleGid = oldStyleGid + "-" + i;
            i ++;
        }

        // Display order here comes from the current user's groups, not from the user passed in.
        List<AccountGroup> groups = getAccountGroups(getUser());
        AccountGroup lastGroup = null;
        if (groups != null && !groups.isEmpty()) {
            lastGroup = groups.get(groups.size() - 1);
        }
        Integer order = 1;
        if (lastGroup != null) {
            order = lastGroup.getDisplayOrder() + 1;
        }


        // The creation notification is posted before saveData, so observers may run before the
        // group is stored.
        AccountGroup accountGroup = dataAccessor.createAccountGroup(gid,AccountGroup.nextId(), name, iconName,user, order,false);
        postNotificationName("MWM_EVENT_ACCOUNTGROUP_CREATED", accountGroup);

        // Returns null when the save fails, but the group object exists and the accounts are still
        // moved into it below.
        AccountGroup result = null;
        if (saveData()) {
            result = accountGroup;
        }
        if (includeAccounts.size() > 0) {
            // Moved accounts are placed in the group in list order, starting at 0.
            int i_order = 0;
            for (Account account : includeAccounts) {
                updateAccount(account, i_order++, accountGroup);
            }
        }



        return result;
    }


    /**
     * Generic account creation that hands the class name to dataAccessor and sets the display
     * order to the count of accounts already in the target group.
     */
    public Account createAccountOfClass(String accountType, User user, String name, String iconName, Double ammount,
                                        Double interest, Double creditLimit, int interestValue,
                                        Integer interestPeriod, String cardNumber, int cardType, boolean clearTransactionOnCreation,
                                        boolean enableCheckbookRegister, List<Budget> autoCreateBudgets, boolean includeInNetworth, Long groupId,
                                        String pin, List<CreditCard> creditCardAccounts, Double openingBalance,
                                        boolean isDemoAccount) {

        Double ballance = ammount;
        String tmpAccountClass = accountType;

        List<Account> existingAccounts = accountsFromGroupById(groupId);

        Double finalAmount = ammount;
        // Only for a CreditCardAccount with interestValue 1 is interest taken off the starting
        // amount, e.g. 500 and 20 give 480.
        if (tmpAccountClass != null && tmpAccountClass.equals("CreditCardAccount") && interestValue == 1) {

            finalAmount = ballance - interest;
        }
        Account newAccount = dataAccessor.createAccountOfClass(tmpAccountClass, user, name, iconName, finalAmount,
                interest, creditLimit, interestValue, interestPeriod, cardNumber, cardType,
                clearTransactionOnCreation, enableCheckbookRegister, includeInNetworth, groupId, pin,
                creditCardAccounts, openingBalance, isDemoAccount, existingAccounts.size());

        // Each listed card is pointed at the new account's id; the list must not be null.
        for (CreditCard card : creditCardAccounts) {
            card.setAccountId(newAccount.getId());
            updateEntity(card);
        }


        addNewAccount(newAccount, autoCreateBudgets);

        postNotificationName("MWM_EVENT_ACCOUNT_CREATED", newAccount);
        saveData();
        return newAccount;
    }






    /**
     * The balance and the opening balance both start at the given amount; the display order is the
     * user's account count, which puts the new account last.
     */
    public Account createBankChequeAccountForUser(User user, String name, String iconName, Double amount,
                                                  Double interest, String currencyCode, boolean clearTransactionOnCreation,
                                                  boolean enableCheckbookRegister, int interestValue, String cardNumber,
                                                  String pin, String aCcv, String cardOwnerName, Date cardExpirationDate,
                                                  List<Budget> autoCreateBudgets, Long groupId, boolean includeInNetworth) {


        Double ballance = amount;
        int displayOrder = user.getAccounts().size();

        Account bankChequeAccount = dataAccessor.createBankChequeAccountForUser(user, name);

        bankChequeAccount.setBallance(ballance);
        bankChequeAccount.setOpeningBalance(ballance);

        bankChequeAccount.setInfo(iconName);
        bankChequeAccount.setFee(interest);
        bankChequeAccount.setCurrencyName(currencyCode);
        bankChequeAccount.setDisplayOrder(displayOrder);
        bankChequeAccount.setGroupId(groupId);
        bankChequeAccount.setCardNumber(cardNumber);
        // interestValue is stored as the card type and interest as the fee.
        bankChequeAccount.setCardType(interestValue);
        bankChequeAccount.setCardCCV(aCcv);
        bankChequeAccount.setCardPIN(pin);
        bankChequeAccount.setCardOwnerName(cardOwnerName);
        bankChequeAccount.setCardExpirationDate(cardExpirationDate);
        bankChequeAccount.setClearTransactionOnCreation(clearTransactionOnCreation);
        bankChequeAccount.setEnableCheckbookRegister(enableCheckbookRegister);
        bankChequeAccount.setIncludeInNetworth(includeInNetworth);


        // Field changes are saved to the entity before addNewAccount handles the budgets.
        updateEntity(bankChequeAccount);

        addNewAccount(bankChequeAccount, autoCreateBudgets);

        postNotificationName("MWM_EVENT_ACCOUNT_CREATED", bankChequeAccount);
        saveData();
        return bankChequeAccount;
    }


    public Account createBankChequeAccountWithName(String name, String iconName, Double amount,
                                                   Double interest, String currencyCode, boolean clearTransactionOnCreation,
                                                   boolean enableCheckbookRegister, int interestValue, String cardNumber,
                                                   String pin, String aCcv, String cardOwnerName, Date cardExpirationDate,
                                                   List<Budget> autoCreateBudgets, Long groupId, boolean includeInNetworth) {

        return createBankChequeAccountForUser(getUser(), name, iconName, amount,
                interest, currencyCode, clearTransactionOnCreation,
                enableCheckbookRegister, interestValue, cardNumber,
                pin, aCcv, cardOwnerName, cardExpirationDate,
                autoCreateBudgets, groupId, includeInNetworth);
    }



    /**
     * Savings account with the same ordering rules as a cheque account, without card fields.
     */
    public Account createBankSavingAccountForUser(User user, String name, String iconName, Double ammount,
                                                  String currencyCode, boolean clearTransactionOnCreation, boolean enableCheckbookRegister,
                                                  List<Budget> autoCreateBudgets, Long groupId, boolean includeInNetworth) {


        Double ballance = ammount;
        int displayOrder = user.getAccounts().size();

        Account bankSavingsAccount = dataAccessor.createBankSavingAccountForUser(user, name);
        bankSavingsAccount.setBallance(ballance);
        bankSavingsAccount.setOpeningBalance(ballance);

        bankSavingsAccount.setInfo(iconName);
        bankSavingsAccount.setCurrencyName(currencyCode);
        bankSavingsAccount.setDisplayOrder(displayOrder);
        bankSavingsAccount.setEnableCheckbookRegister(enableCheckbookRegister);
        bankSavingsAccount.setGroupId(groupId);
        bankSavingsAccount.setClearTransactionOnCreation(clearTransactionOnCreation);
        bankSavingsAccount.setIncludeInNetworth(includeInNetworth);

        updateEntity(bankSavingsAccount);

        addNewAccount(bankSavingsAccount, autoCreateBudgets);

        postNotificationName("MWM_EVENT_ACCOUNT_CREATED", bankSavingsAccount);
        saveData();
        return bankSavingsAccount;
    }


    public Account createBankSavingAccountWithName(String name, String iconName, Double ammount,
                                                   String currencyCode, boolean clearTransactionOnCreation,
                                                   boolean enableCheckbookRegister, List<Budget> autoCreateBudgets,
                                                   Long groupId, boolean includeInNetworth) {

        return createBankSavingAccountForUser(getUser(), name, iconName, ammount, currencyCode, clearTransactionOnCreation,
                enableCheckbookRegister, autoCreateBudgets, groupId, includeInNetworth);
    }


    /**
     * Budget balance report; a null budget or one without a GID gives an empty filter list.
     */
    public CustomReport createBudgetBalanceReportForUser(User user, Budget budget, int periodType, Date customStartDate, Date customEndDate, boolean detailedView){

        TransactionsFilterByBudgets filter = TransactionsFilterByBudgets.transactionFilter();

        List<Object> localIds = new ArrayList<Object>();
        if (budget != null && budget.getGID() != null) {
            localIds.add(budget.getGID());
        }
        filter.setFilterObjectsArray(localIds);

        Date startDate = customStartDate;
        Date endDate = customEndDate;

        if (periodType == 7) {

            ArrayList<Budget> budgets = new ArrayList<Budget>();
            budgets.add(budget);
            // For the whole-range period the list holds the budget even when it is null, so the
            // null check must come before the date lookup.
            if (budget != null) {
                List<Date> minMaxDates = sharedManager().getMinMaxDatesFromBudgets(budgets);
                if (minMaxDates != null && minMaxDates.size() == 2) {
                    startDate = minMaxDates.get(0);
                    endDate = minMaxDates.get(1);
                }
            }
        }

        List<TransactionsFilter> filters = new ArrayList<TransactionsFilter>();
        filters.add(filter);

        return createReportForUser(user, 5, 2,
                filters, 2, 0, 15,
                periodType, startDate, endDate, false, detailedView);
    }

    /**
     * Creates a budget placed after the user's existing budgets and fills it with matching
     * transactions; returns null when the save fails, though the budget and its notification
     * already exist.
     */
    public Budget createBudgetForUser(User user, String budgetName, String budgetInfo, String currencyCode,
                                      Number budgetAmount, String recurrancePeriod,
                                      List<Account> accounts, List<Category> categories, String tagsPredicate, Date startDate,
                                      Date endDate, String iconName){

        int displayOrder = user.getBudgetsCount();
        Budget result = dataAccessor.createBudgetForUser(user, budgetName, budgetInfo, currencyCode, budgetAmount,
                0.0, recurrancePeriod, accounts, categories, startDate, endDate, displayOrder, iconName);
        assignTransactionsTagsNamesBasedPredicate(tagsPredicate, result);
        populateCreatedBudgetWithTransactions(result);
        postNotificationName("MWM_EVENT_BUDGET_CREATED", result);
        if (!saveData())
            return null;

        return result;
    }


    /**
     * Same as createBudgetForUser for the current user, but without saveData; the caller has to
     * save.
     */
    public Budget createBudgetWithName(String budgetName, String budgetInfo, String currencyCode,
                                       Number budgetAmount, String recurrancePeriod, List<Account> accounts,
                                       List<Category> categories, String tagsPredicate,
                                       Date startDate, Date endDate, String iconName) {

        User user = getUser();
        int displayOrder = user.getBudgetsCount();

        Budget budget =  dataAccessor.createBudgetForUser(user, budgetName, budgetInfo, currencyCode, budgetAmount,
                0.0, recurrancePeriod, accounts, categories, startDate, endDate, displayOrder, iconName);
        assignTransactionsTagsNamesBasedPredicate(tagsPredicate, budget);
        populateCreatedBudgetWithTransactions(budget);
        postNotificationName("MWM_EVENT_BUDGET_CREATED", budget);
        return budget;
    }



    /**
     * Cash account: balance and opening balance start at the amount, and it is placed after the
     * user's existing accounts.
     */
    public Account createCashAccountForUser(User user, String name, String iconName, Double ammount,
                                            String currencyCode, boolean clearTransactionOnCreation,
                                            List<Budget> autoCreateBudgets, Long groupId, boolean includeInNetworth) {

        Double ballance = ammount;
        int displayOrder = user.getAccounts().size();

        Account cashAccount = dataAccessor.createCashAccountForUser(user, name);
        cashAccount.setBallance(ballance);
        cashAccount.setOpeningBalance(ballance);

        cashAccount.setInfo(iconName);
        cashAccount.setCurrencyName(currencyCode);
        cashAccount.setDisplayOrder(displayOrder);
        cashAccount.setIncludeInNetworth(includeInNetworth);
        cashAccount.setGroupId(groupId);
        cashAccount.setClearTransactionOnCreation(clearTransactionOnCreation);

        updateEntity(cashAccount);

        addNewAccount(cashAccount, autoCreateBudgets);

        postNotificationName("MWM_EVENT_ACCOUNT_CREATED", cashAccount);
        saveData();
        return cashAccount;
    }




    public Account createCashAccountWithName(String name, String iconName, Double ammount,
                                             String currencyCode, boolean clearTransactionOnCreation,
                                             List<Budget> autoCreateBudgets, Long groupId, boolean includeInNetworth) {
        return createCashAccountForUser(getUser(), name, iconName, ammount, currencyCode, clearTransactionOnCreation, autoCreateBudgets,
                groupId, includeInNetworth);
    }




    /**
     * Categories drilldown report; the expense flag picks between the two data kinds passed to
     * createReportForUser.
     */
    public CustomReport createCategoriesDrilldownReportForUser(User user, boolean isExpense,
                                                               List<Category> categories, List<TransactionsFilter> otherFilters,
                                                               int periodType, Date customStartDate, Date customEndDate,
                                                               boolean separateCurrencies){

        List<Transaction> transactions = new ArrayList<Transaction>();
        TransactionsFilterByCategories categoriesFilter = TransactionsFilterByCategories.transactionFilter();
        List<Object> localIds = new ArrayList<Object>();
        for (Category category : categories) {
            localIds.add(category.getGID());
        }

        // the uncategorized pseudo category also matches transactions without a category
        for (Category category : categories) {
            // A null entry is skipped here but already failed in the GID loop above; the name
            // check depends on the current locale's label.
            if (category != null && category.getName().equals(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS))) {
                localIds.add("none");
                break;
            }
        }
        categoriesFilter.setFilterObjectsArray(localIds);

        List<TransactionsFilter> filters = new ArrayList<TransactionsFilter>();
        filters.add(categoriesFilter);
        filters.addAll(otherFilters);

        return createReportForUser(user, 10, isExpense ? 4 : 8,
                filters, 2, 0, 0, periodType,
                customStartDate, customEndDate, false, separateCurrencies);
    }




    /**
     * Both filters are built through CustomReport using the option keys 512 for categories and
     * 2048 for tags; the casts assume those keys give those filter types.
     */
    public CustomReport createCategoriesOverTagsSpreadsheetReportForUser(User user, boolean isExpense,
                                                                         List<Category> categories, List<Tag> tags, List<TransactionsFilter> otherFilters,
                                                                         int spreadsheetPeriod, Date customStartDate, Date customEndDate,
                                                                         boolean separateCurrencies) {

        Map<Integer,Object> categoryFilterQuery = new HashMap<Integer,Object>();
        categoryFilterQuery.put(512, categories);
        TransactionsFilterByCategories categoryFilter = (TransactionsFilterByCategories)CustomReport.filterForReportVisibleOption(512, categoryFilterQuery);

        Map<Integer,Object> tagFilterQuery = new HashMap<Integer,Object>();
        tagFilterQuery.put(2048, tags);
        TransactionsFilterByTags tagFilter = (TransactionsFilterByTags)CustomReport.filterForReportVisibleOption(2048, tagFilterQuery);

        ArrayList<TransactionsFilter> filtersList = new ArrayList<TransactionsFilter>();
        filtersList.add(categoryFilter);
        filtersList.add(tagFilter);
        filtersList.addAll(otherFilters);



        return createReportForUser(user, 20, isExpense ? 256 : 512,
                filtersList, 2, 0, 0, spreadsheetPeriod, customStartDate, customEndDate,
                false, separateCurrencies);
    }




    public CustomReport createCategoriesOverTimeReportForUser(User user, boolean isExpense,
                                                              List<Category> categories, List<TransactionsFilter> otherFilters,
                                                              int frequencyType, int periodType, Date customStartDate, Date customEndDate,
                                                              boolean separateCurrencies){

        List<Transaction> transactions = new ArrayList<Transaction>();
        TransactionsFilterByCategories categoriesFilter = TransactionsFilterByCategories.transactionFilter();
        List<Object> localIds = new ArrayList<Object>();
        for (Category category : categories) {
            localIds.add(category.getGID());
        }

        // the uncategorized pseudo category also matches transactions without a category
        for (Category category : categories) {
            if (category != null && category.getName().equals(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS))) {
                localIds.add("none");
                break;
            }
        }
        categoriesFilter.setFilterObjectsArray(localIds);

        List<TransactionsFilter> filters = new ArrayList<TransactionsFilter>();
        filters.add(categoriesFilter);
        filters.addAll(otherFilters);
        return createReportForUser(user, 11, isExpense ? 4 : 8,
                filters, 2, 0, frequencyType, periodType,
                customStartDate, customEndDate, false, separateCurrencies);
    }




    /**
     * Spreadsheet over time: a period filter is added next to the category filter, and the
     * spreadsheet period is passed both to that filter and to the report.
     */
    public CustomReport createCategoriesOverTimeSpreadsheetReportForUser(User user, boolean isExpense,
                                                                         List<Category> categories, List<TransactionsFilter> otherFilters,
                                                                         int spreadsheetPeriod, int frequencyType, Date customStartDate, Date customEndDate,
                                                                         boolean separateCurrencies) {

        Map<Integer, Object> categoryFilterQuery = new HashMap<Integer, Object>();
        categoryFilterQuery.put(512, categories);
        TransactionsFilterByCategories categoryFilter = (TransactionsFilterByCategories) CustomReport.filterForReportVisibleOption(512, categoryFilterQuery);

        TransactionsFilterBySpreadSheetPeriod periodFilter = TransactionsFilterBySpreadSheetPeriod.transactionFilter();
        periodFilter.setPeriod(spreadsheetPeriod);

        ArrayList<TransactionsFilter> filtersList = new ArrayList<TransactionsFilter>();
        filtersList.add(categoryFilter);
        filtersList.add(periodFilter);
        filtersList.addAll(otherFilters);

        return createReportForUser(user, 16, isExpense ? 256 : 512,
                filtersList, 2, 0, spreadsheetPeriod, frequencyType, customStartDate, customEndDate,
                false, separateCurrencies);
    }











    public Category createCategoryForUser(User user, String categoryName, String iconName,
                                          Category parentCategory, int categoryType ) {
        return createCategoryForUser(user, categoryName, iconName, parentCategory, categoryType, GIDGenerator.generateGID());
    }

    public Category createCategoryForUser(User user, String categoryName, String iconName,
                                          Category parentCategory, int categoryType, String categoryGid ) {
        return createCategoryForUser(user, categoryName, iconName, parentCategory, categoryType, categoryGid, false, Category.getRandomColor());
    }

    public Category createCategoryForUser(User user, String categoryName, String iconName,
                                          Category parentCategory, int categoryType, String categoryGid, boolean keepTransactionsConflicts) {
        return createCategoryForUser(user,categoryName,iconName,parentCategory,categoryType,categoryGid, keepTransactionsConflicts,Category.getRandomColor());
    }

    /**
     * The display order is computed from the sorted position by name, while the stored position is
     * the count of siblings, so it is appended at creation and then moved by updateCategory.
     */
    public Category createCategoryForUser(User user, String categoryName, String iconName,
                                          Category parentCategory, int categoryType, String categoryGid, boolean keepTransactionsConflicts, int color){

        int displayOrder = categorySortedDisplayOrder(categoryName, parentCategory, categoryType, user);
        int position;
        if (parentCategory != null) {
            position = parentCategory.getNumberOfChildCategories();
        } else {
            position = user.getRootCategories().size();
        }
        Category category = dataAccessor.createCategoryWithNameColor(categoryName, iconName,
                parentCategory, position, categoryType, color);
        category.setGID(categoryGid);
        category.setUser(user);
        dataAccessor.updateEntity(category);

        // Notifications are held back while the order is updated, so only the creation event below
        // reaches observers.
        disableNotifications();

        updateCategory(category, displayOrder);

        enableNotifications();

        postNotificationName("MWM_EVENT_CATEGORY_CREATED", category);

        // Unless told to keep them, transaction conflicts are resolved, and that may return a
        // different category object, which is what gets returned.
        if (!keepTransactionsConflicts)
            category = fixCategoryTransactionConflicts(category);

        saveData();

        return category;
    }

    public Category createCategoryForUserWithColor(User user, String categoryName, String iconName,
                                                   Category parentCategory, int categoryType, int color) {
        return createCategoryForUser(user, categoryName, iconName, parentCategory, categoryType, GIDGenerator.generateGID(), false, color);
    }



    /**
     * Compares budgets by GID; with period type 7 the range covers every listed budget.
     */
    public CustomReport createCompareBudgetsReportForUser(User user, List<Budget> budgets, int periodType, Date customStartDate, Date customEndDate, boolean separateCurrencies){

        TransactionsFilterByBudgets filter = TransactionsFilterByBudgets.transactionFilter();

        List<Object> localIds = new ArrayList<Object>();
        for (Budget budget: budgets) {
            localIds.add(budget.getGID());
        }

        filter.setFilterObjectsArray(localIds);

        Date startDate = customStartDate;
        Date endDate = customEndDate;

        if (periodType == 7) {
            List<Date> minMaxDates = sharedManager().getMinMaxDatesFromBudgets(budgets);
            if (minMaxDates != null && minMaxDates.size() == 2) {
                startDate = minMaxDates.get(0);
                endDate = minMaxDates.get(1);
            }
        }

        List<TransactionsFilter> filters = new ArrayList<TransactionsFilter>();
        filters.add(filter);

        return createReportForUser(user, 6, 2,
                filters, 4, 0, 0,
                periodType, startDate, endDate, false, separateCurrencies);
    }





    /**
     * Shortcut that fixes the frequency type at 4.
     */
    public CustomReport createCompareCategoriesReportForUser(User user, boolean isExpense,
                                                             List<Category> categories, ArrayList<TransactionsFilter> otherFilters,
                                                             int periodType, Date customStartDate, Date customEndDate,
                                                             boolean separateCurrencies)
    {
        return createCompareCategoriesReportForUser(user, isExpense,
                categories, otherFilters,
                4, periodType, customStartDate, customEndDate, separateCurrencies);
    }
}
