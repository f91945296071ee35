package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Report definition whose date range and scheduled-transaction flag drive the networth and
 * budget-period calculations below.
 */
public class CustomReport extends SyncObject implements Serializable {

    private Date fromDate;
    private Date toDate;

    private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);

    /**
     * Uses every account of the user, passed as GIDs, so the overload below resolves them back to
     * Account objects.
     */
    private List<TransactionDTO> calculateNetworthTransactionsFromDate(Date fromDate, Date toDate, ArrayList<Double> outInitialNetworth)
    {
        List<Object> accounts = new ArrayList<Object>();
        for (Account account : getUser().getAccounts())
        {
            accounts.add(account.getGID());
        }

        return calculateNetworthTransactionsFromDate(fromDate, toDate, accounts, outInitialNetworth);
    }

    /**
     * Returns one DTO per non-void transaction, in date order, each holding the running networth
     * before and after it. When outInitialNetworth has exactly one element, the networth at the
     * start of the range is written into it; any other size leaves it untouched.
     */
    private List<TransactionDTO> calculateNetworthTransactionsFromDate(Date fromDate, Date toDate, List<Object> accounts, ArrayList<Double> outInitialNetworth)
    {
        double initialNetworth = 0;

        User user = getUser();

        // The list may hold either GIDs or Account objects, and only the first element is checked
        // to tell which. A GID list is turned into Account objects in place, so the caller's list
        // changes type.
        if (!accounts.isEmpty() && accounts.get(0) instanceof String)
        {
            List<Account> accounts_tmp = new ArrayList<Account>();
            for (Object tmp : accounts)
            {
                String accountGid = (String)tmp;

                Account account = DatabaseLayer.getSharedLayer().getAccountByGID(accountGid);
                accounts_tmp.add(account);
            }

            // Each lookup adds one element, even when it is null, so the sizes always match here
            // and the replacement always happens.
            if (accounts_tmp.size() == accounts.size())
            {
                accounts.clear();
                accounts.addAll(accounts_tmp);
            }
        }

        // The filter runs over the user's own accounts, so entries that are not among them are
        // dropped. An empty input gives an empty filtered list.
        List<Account> filteredAccounts = new ArrayList<Account>();
        if (!accounts.isEmpty()){

            for (Account account : user.getAccounts())
            {
                if (accounts.get(0) instanceof String)
                {
                    if (accounts.contains(account.getGID()))
                        filteredAccounts.add(account);
                }
                else if (accounts.get(0) instanceof Account)
                {
                    if (accounts.contains(account))
                        filteredAccounts.add(account);
                }
            }
        }

        // Sorting by name fixes which account sets the starting currency and the order in which
        // transactions are gathered.
        List<Account> sortedAccounts = ArrayHelper.sortAccountArray(filteredAccounts, "name", true);

        ArrayList<Transaction> finalTransactionsArray = new ArrayList<Transaction>();
        ArrayList<TransactionDTO> transactionsDTOArray = new ArrayList<TransactionDTO>(); //objects for Report
        String currencyName =  sortedAccounts.get(0).getCurrencyName();
        boolean needConvertCurrencies = false;

        // A single differing currency switches the whole report to the app's default currency and
        // turns on conversion for every amount.
        for (int i = 1; i < sortedAccounts.size(); i++)
        {
            if (!sortedAccounts.get(i).getCurrencyName().equals(currencyName))
            {
                needConvertCurrencies = true;
                currencyName = user.getAppSettings().getDefaultCurrency();
                break;
            }
        }

        for (int i = 0; i < sortedAccounts.size(); i++)
        {
            Account account = (Account)sortedAccounts.get(i);

            // Bit 4 is cleared or set according to includeSheduledTransactions, whatever the
            // account's display mode says.
            int transactionStatus = Account.balanceDisplayModeFromTransactionsStatus(account.getBalanceDisplayMode());
            if (!includeSheduledTransactions.booleanValue())
            {
                transactionStatus = transactionStatus & ~4;
            }
            else
            {
                transactionStatus = transactionStatus | 4;
            }

            // the report's own date range is used here, not the method arguments
            List<Transaction> allTransactions = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(account,
                    this.fromDate, this.toDate, transactionStatus);

            if (allTransactions.size() > 0)
            {
                finalTransactionsArray.addAll(allTransactions);
            }
            // Both branches sum the same balances. They differ only in that this one converts the
            // per-account total and the opening balance into the report currency before adding
            // them.
            if (needConvertCurrencies)
            {
                double initialNetworth_tmp = 0.0;

                // Status 2 transactions before the range are always counted in the starting
                // networth.
                List<Transaction> transactionsBefore = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, 2);
                for (Transaction transaction : transactionsBefore)
                {
                    initialNetworth_tmp += transaction.getAmount();
                }

                // Status 1 transactions are added only when the status is exactly 3. Those after
                // toDate are counted too, not only those before fromDate.
                if (transactionStatus == 3)
                {
                    List<Transaction> transactionsBefore_t1 = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, 1);
                    for (Transaction transaction : transactionsBefore_t1)
                    {
                        initialNetworth_tmp += transaction.getAmount();
                    }

                    List<Transaction> transactionsAfterto_t1 = DatabaseLayer.getSharedLayer().fetchTransactionsAfterDate(this.toDate, account, 1);
                    for (Transaction transaction : transactionsAfterto_t1)
                    {
                        initialNetworth_tmp += transaction.getAmount();
                    }
                }

                double convertedInitBalance_tmp = CurrencyConverter.convertCurrency(currencyName, account.getCurrencyName(), initialNetworth_tmp);
                double convertedOpeningBalance_tmp = CurrencyConverter.convertCurrency(
                           currencyName,
                           account.getCurrencyName(),
                           account.getOpeningBalance());

               initialNetworth = initialNetworth + (convertedInitBalance_tmp + convertedOpeningBalance_tmp) ;
            }
            else
            {
                double initialNetworth_tmp = 0.0;

                List<Transaction> transactionsBefore = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, 2);
                for (Transaction transaction : transactionsBefore)
                {
                    initialNetworth_tmp += transaction.getAmount();
                }

                if (transactionStatus == 3)
                {
                    List<Transaction> transactionsBefore_t1 = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, 1);
                    for (Transaction transaction : transactionsBefore_t1)
                    {
                        initialNetworth_tmp += transaction.getAmount();
                    }

                    List<Transaction> transactionsAfterto_t1 = DatabaseLayer.getSharedLayer().fetchTransactionsAfterDate(this.toDate, account, 1);
                    for (Transaction transaction : transactionsAfterto_t1)
                    {
                        initialNetworth_tmp += transaction.getAmount();
                    }
                }
                initialNetworth += (account.getOpeningBalance() + initialNetworth_tmp);
            }
        }

        // The out-parameter is filled before the running loop below changes initialNetworth.
        if (outInitialNetworth != null && outInitialNetworth.size() == 1)
        {
            outInitialNetworth.set(0, NumberHelper.doubleNumber(initialNetworth));
        }
        List<Transaction> transactionsToProcess = new ArrayList<Transaction>(finalTransactionsArray);
        // The running balance depends on this ordering. Transactions from different accounts are
        // interleaved by date.
        Collections.sort(transactionsToProcess, Transaction.sortTransactionsByDate);
        for (int j = 0; j < transactionsToProcess.size(); j++)
        {
            Transaction tranaction = (Transaction) transactionsToProcess.get(j);

            // Void cheques get no DTO and do not move the balance.
            if (tranaction.isVoidCheque())
                continue;

            double amount = tranaction.getAmount();
            if (needConvertCurrencies)
            {
                Account fromAccount = tranaction.getSenderAccount();
                Account toAccount = tranaction.getAccount();
                // A transfer between accounts in different currencies is counted as the net gain
                // or loss in the report currency. For example, a sender amount of 90 at rate 0.9
                // gives a base of 100 in the sender currency. The deposit side is taken as
                // -(sender amount × rate) in the receiving currency, and the result is the
                // converted deposit minus the converted base.
                if (tranaction.getTransactionType().equals("TransferDepositTransaction")
                        && fromAccount != null && toAccount != null && !fromAccount.getCurrencyName().equals(toAccount.getCurrencyName()))
                {   //need to calculate only difference for original transaction and its sender
                    Transaction fromTransaction = tranaction.getSenderTransaction();
                    String fromCurrency = fromAccount.getCurrencyName();
                    String toCurrency = toAccount.getCurrencyName();

                    double baseAmount = tranaction.getAmount() / fromTransaction.getCurrencyExchangeRate();

                    double valueForSecondTransaction = -(fromTransaction.getAmount() * fromTransaction.getCurrencyExchangeRate());

                    baseAmount = CurrencyConverter.convertCurrency(currencyName, fromCurrency, baseAmount);

                    amount = CurrencyConverter.convertCurrency(currencyName, toCurrency, valueForSecondTransaction) - baseAmount;
                }
                else
                {
                    // Every other transaction is converted from its own account's currency into
                    // the report currency.
                    amount = CurrencyConverter.convertCurrency(currencyName, toAccount.getCurrencyName(), amount);
                }
            }

            final TransactionDTO transactionDto = new TransactionDTO();
            transactionDto.copyDataFromTransaction(tranaction);

            // A withdrawal whose recipient is also in the report leaves networth unchanged,
            // because money only moves between included accounts. The paired deposit is handled by
            // the next check.
            boolean recipientIsForReport = (tranaction.getTransactionType().equals("TransferWithdrawTransaction")
                   && accounts.contains(tranaction.getRecipientAccount())) ? false : true;

            // A deposit from an included sender in the same currency is skipped for the same
            // reason. Cross-currency deposits are still applied, because only their exchange
            // difference is counted above.
            boolean senderIsForReport = (tranaction.getTransactionType().equals("TransferDepositTransaction")
                   && accounts.contains(tranaction.getSenderAccount())
                   && tranaction.getSenderAccount().getCurrencyName().equals(tranaction.getAccount().getCurrencyName())) ? false : true;

            if (recipientIsForReport && senderIsForReport)
            {
                double networthAfter = initialNetworth + amount;
                transactionDto.setAccountBalanceAfter(networthAfter);
                transactionDto.setAccountBalanceBefore(initialNetworth);
                initialNetworth = networthAfter;
            }
            else
            {
                transactionDto.setAccountBalanceAfter(initialNetworth);
                transactionDto.setAccountBalanceBefore(initialNetworth);
            }

            transactionsDTOArray.add(transactionDto);
        }

        return transactionsDTOArray;
    }

    /**
     * Returns the single currency shared by every account and budget named by GID in the filters.
     * With no such objects, or with mixed currencies, it falls back to the default currency. GIDs
     * that match nothing, and non-string filter objects, are ignored.
     */
    private String calculateReportCurrencyFromFilters(List<TransactionsFilter> usedFiltersArray)
    {
        String reportCurrencyName = null;
        final User user = getUser();
        final List<String> currenciesArray = new ArrayList<String>();

        for (TransactionsFilter filter : usedFiltersArray)
        {
            for (Object filterTmp : filter.getFilterObjectsArray())
            {
                if (filterTmp instanceof String)
                {
                    String filterGid = (String)filterTmp;

                    if (filter instanceof TransactionsFilterByAccounts)
                    {
                        Account account = null;

                        for (Account tmp : user.getAccounts())
                        {
                            if (tmp.getGID().equals(filterGid))
                            {
                                account = tmp;
                                break;
                            }
                        }

                        if (account != null)
                        {
                            if (!currenciesArray.contains(account.getCurrencyName()))
                            {
                                currenciesArray.add(account.getCurrencyName());
                            }
                        }
                    }
                    else if (filter instanceof TransactionsFilterByBudgets) {
                        Budget budget = null;

                        for (Budget tmp : user.getBudgets())
                        {
                            if (tmp.getGID().equals(filterGid))
                            {
                                budget = tmp;
                                break;
                            }
                        }

                        if (budget != null)
                        {
                            if (!currenciesArray.contains(budget.getCurrencyName()))
                            {
                                currenciesArray.add(budget.getCurrencyName());
                            }
                        }
                    }
                }
            }
        }

        if (currenciesArray.size() == 1)
        {
            reportCurrencyName = (String)currenciesArray.get(0);
        }
        else
        {
            reportCurrencyName = user.getAppSettings().getDefaultCurrency();
        }

        return reportCurrencyName;
    }

    /**
     * Builds the sorted boundary dates that split the report range into budget periods. A null
     * budget gives an empty list.
     */
    private ArrayList<Date> datesArrayForBudgetPeriods(Budget budget)
    {
        final ArrayList<Date> array = new ArrayList<Date>();
        if (null == budget)
            return array;

        // A budget that starts after the range ends gives just the range endpoints.
        if (DateHelper.isDateEarlierThanDate(this.toDate, budget.getStartDate()))
        {
            array.add(this.fromDate);
            array.add(this.toDate);

            return array;
        }

        // A non-repeating budget adds its start and end only where they fall inside the range. The
        // list can hold fromDate twice.
        if (!budget.getIsRepeatable())
        {
            // simple arrays here
            if (DateHelper.isDateLaterOrSameAsDate(this.fromDate, budget.getStartDate()))
            {
                array.add(this.fromDate);
                array.add(this.fromDate);
            }
            else
            {
                array.add(this.fromDate);

                array.add(budget.getStartDate());
            }

            if (DateHelper.isDateEarlierThanDate(this.toDate, budget.getEndDate()))
            {
                array.add(this.toDate);
            }
            else
            {
                array.add(budget.getEndDate());
                array.add(this.toDate);
            }
            return array;

        }
        // repeatable budget: add every period start date that lies inside the range
        int startIndex = DateHelper.numberOfPeriodsFromStartDate(budget.getStartDate(), this.fromDate, budget.getDurationUnits(), budget.getDuration());

        // fromDate is added only when the budget has already started by then.
        if (DateHelper.isDateEarlierOrSameAsDate(budget.getStartDate(), this.fromDate))
        {
            array.add(this.fromDate);
        }


        Date tmp = budget.startDateForPeriodNum(startIndex);
        while (DateHelper.isDateEarlierThanDate(tmp, this.toDate))
        {
            if (DateHelper.isDateLaterThanDate(tmp, this.fromDate))
            {
                array.add(tmp);
            }

            startIndex++; // move next
            tmp = budget.startDateForPeriodNum(startIndex);
        }

        array.add(this.toDate);

        // Sorting is needed because fromDate may be added after nothing, or be missing, while the
        // period dates are in ascending order.
        final ArrayList<Date> sortedArray = new ArrayList<Date>(array);
        Collections.sort(sortedArray);
        return new ArrayList<Date>(sortedArray);
    }

    /**
     * Returns the default value for the first matching option bit, checked in the fixed order
     * below, given the report type in optionsFlag. args key 1 holds a custom filter type and key
     * 128 a custom period type. Non-Integer values count as 0, and null is returned when no bit
     * matches.
     */
    public static Object defaultValueForReportOption(int reportOption, int optionsFlag, int filterType, Map<Integer, Object> args)
    {
        int customFilterType = 0, customPeriodType = 0;

        if (args.containsKey(1) && args.get(1) instanceof Integer)
            customFilterType = (Integer) args.get(1);

        if (args.containsKey(128) && args.get(128) instanceof Integer)
            customPeriodType = (Integer) args.get(128);

        // Bit 1 is checked first, so it takes priority over every other bit set in reportOption.
        if (OPTION_ON(reportOption, 1) != 0)
        {
            switch (optionsFlag) {
                case 0:
                    if (filterType == 256)
                        return 256;
                    if (filterType == 512)
                        return 512;

                    return 1;
                case 1:
                case 2:
                case 3:
                case 9:
                    return 1;
                case 5:
                case 6:
                    return 2;
                case 7:
                case 11:
                    return filterType == 1 ? 4 : 8;
                case 8:
                case 12:
                    return filterType == 1 ? 16 : 32;
                case 10:
                    return customPeriodType != 0 ? 4 : 8;
                case 13:
                    return 1;
                case 14:
                case 15:
                    return filterType == 1 ? 64 : 128;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    return filterType == 1 ? 256 : 512;
                default:
                    return 1;
            }
        }

        if (OPTION_ON(reportOption, 32) != 0)
        {
            return ObdeTraManager.sharedManager().getUser().accountsArray();
        } else if (OPTION_ON(reportOption, 64) != 0) {
            final List<Budget> allBudgets = ObdeTraManager.sharedManager().getUser().budgetsArray();
            // For optionsFlag 5, a budget is preselected only when exactly one exists. Otherwise
            // nothing is selected.
            if (optionsFlag == 5)
            {
                if (allBudgets.size() == 1)
                {
                    ArrayList<Budget> arr = new ArrayList<Budget>();
                    arr.add(allBudgets.get(0));
                    return arr;
                }
                else
                {
                    return new ArrayList<Budget>();
                }

            }

            return allBudgets;
        }
        else if (OPTION_ON(reportOption, 128) != 0)
        {
            return 1;
        }
        else if (OPTION_ON(reportOption, 8192) != 0)
        {
            if (optionsFlag == 0)
            {
                // Custom filter types 256 and 512 have no default and return null.
                if (customFilterType != 256 && customFilterType != 512)
                {
                    if (customFilterType == 1)
                        return 1;
                    if (customFilterType == 2)
                        return 2;
                    return 4;
                }
                return null;
            }

            if (optionsFlag == 7 || optionsFlag == 8 || optionsFlag == 14)
                return 4;

            if (optionsFlag == 11 || optionsFlag == 12 || optionsFlag == 15)
                return 2;

            return 1;
        }
        else if (OPTION_ON(reportOption, 16384) != 0)
        {
            return 1;
        }
        else if (OPTION_ON(reportOption, 65536) != 0)
        {
            return 0;
        }
        else if (OPTION_ON(reportOption, 32768) != 0)
        {
            if (optionsFlag == 0)
            {
                if (customFilterType == 2)
                    return 15;
                return 2;
            }
            if (optionsFlag == 4)
                return 2;
            if (optionsFlag == 5)
                return 15;
            if (optionsFlag == 11)
                return 2;
            if (optionsFlag == 12)
                return 2;
            return 2;
        }
        else if (OPTION_ON(reportOption, 131072) != 0)
        {
            int segmentFlag = 0;

            // The segment flag may be stored as an Integer or a Boolean. Either non-zero or true
            // returns 10 before the optionsFlag checks.
            if (args.containsKey(65536))
            {
                if (args.get(65536) instanceof Integer)
                    segmentFlag = (Integer) args.get(65536);
                else if (args.get(65536) instanceof Boolean)
                    segmentFlag = ((Boolean) args.get(65536)).booleanValue() ? 1 : 0;
            }

            if (segmentFlag != 0)
                return 10;

            if (optionsFlag == 7 || optionsFlag == 8 || optionsFlag == 6 || optionsFlag == 10)
                return 0;

            if (optionsFlag == 9)
                return 7;

            if (optionsFlag == 11 || optionsFlag == 12 || optionsFlag == 15)
                return 2;

            if (optionsFlag == 13)
                return 5;

            return 2;
        }
        else if (OPTION_ON(reportOption, 512) != 0)
        {
            int categoryTypeNum = 1;

            if (optionsFlag == 11)
                return new ArrayList<Object>();

            // A present but zero custom period type selects category type 2 ahead of the
            // optionsFlag rules.
            if (args.containsKey(128) && customPeriodType == 0)
            {
                categoryTypeNum = 2;
            }
            else if (optionsFlag == 7)
            {
                if (filterType != 1)
                {
                    categoryTypeNum = 2;
                }
            }
            else if (optionsFlag == 8 && filterType != 1)
            {
                categoryTypeNum = 2;
            }

            return ObdeTraManager.sharedManager().getAllCategoriesWithType(categoryTypeNum);
        }
        else if (OPTION_ON(reportOption, 256) != 0)
        {
            if (optionsFlag == 13)
            {
                return ObdeTraManager.sharedManager().getAllCategoriesWithType(2);
            }
            return new ArrayList<Object>();
        }
        else if (OPTION_ON(reportOption, 1024) != 0)
        {
            if (optionsFlag == 12)
                return new ArrayList<Object>();
            return ObdeTraManager.sharedManager().getUser().payeesSortedArray();
        } else if (OPTION_ON(reportOption, 2048) != 0) {
            if (optionsFlag == 15)
                return new ArrayList<Object>();

            return ObdeTraManager.sharedManager().getUser().getTagsArray();
        }
        else if (OPTION_ON(reportOption, 4096) != 0)
        {
            return "";
        } else if (OPTION_ON(reportOption, 2) != 0) {
            switch (optionsFlag) {
                case 19:
                    return 1024;
                case 20:
                    return 512;
                case 21:
                    return 1024;
            }
            return 512;

        }
        else if (OPTION_ON(reportOption, 4) != 0) {

                // These cases delegate to the 1024 or 512 option. Other flags re-enter with the
                // option value stored in args under this bit. A missing value gives option 0,
                // which matches no bit and so returns null.
                switch (optionsFlag) {
                    case 19:
                        return defaultValueForReportOption(1024, optionsFlag, filterType, args);
                    case 20:
                        return defaultValueForReportOption(512, optionsFlag, filterType, args);
                    case 21:
                        return defaultValueForReportOption(1024, optionsFlag, filterType, args);
                    default: {
                        int customPeriodTypeTmp = 0;

                        if (args.containsKey(reportOption) && args.get(reportOption) instanceof Integer)
                            customPeriodTypeTmp = (Integer) args.get(reportOption);

                        return defaultValueForReportOption(customPeriodTypeTmp, optionsFlag, filterType, args);
                    }

                }
        } else if (OPTION_ON(reportOption, 8) != 0) {

                switch (optionsFlag) {
                    case 19:
                        return 512;
                    case 20:
                        return 2048;
                    case 21:
                        return 2048;
                    default:
                        return 1024;
                }
        } else if (OPTION_ON(reportOption, 16) != 0) {

                // As with bit 4, flags 19 to 21 redirect to fixed options and the rest re-enter
                // with the value stored in args. Recursion stops unless that stored value again
                // contains bit 16 and maps to itself.
                switch (optionsFlag) {
                    case 19:
                        return defaultValueForReportOption(512, optionsFlag, filterType, args);
                    case 20:
                        return defaultValueForReportOption(2048, optionsFlag, filterType, args);
                    case 21:
                        return defaultValueForReportOption(2048, optionsFlag, filterType, args);
                    default:
                        break;
                }

            int defaultReportOption = 0;

            if (args.containsKey(reportOption) && args.get(reportOption) instanceof Integer)
                defaultReportOption = (Integer) args.get(reportOption);

            // Any exception from the nested call is rethrown unchanged.
            try {
                return defaultValueForReportOption(defaultReportOption, optionsFlag, filterType, args);
            } catch (Throwable th) {
                throw th;
            }
        }

        return null;
    }
}
