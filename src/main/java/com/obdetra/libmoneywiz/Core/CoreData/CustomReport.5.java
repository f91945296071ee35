package com.obdetra.libmoneywiz.Core.CoreData;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.StatisticsReportDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomReport extends SyncObject implements Serializable {
    public String currencyName;
    private Date fromDate;
    private Date toDate;

    public TransactionsGroup transactionsRootGroup;
    public ChartViewData chartViewData = new ChartViewData();
    private Boolean includeScheduledTransactions = Boolean.FALSE;

    private void generatePredefinedStatisticsReport() {

        StatisticsReportDTO statisticsReportDTO = new StatisticsReportDTO();
            User user = this.getUser();

            TransactionsFilterByAccounts filterByAccounts = (TransactionsFilterByAccounts)this.getTransactionFilterOfClass(TransactionsFilterByAccounts.class);
            List<Account> accountsList = new ArrayList<Account>();
            for (Account account : user.getAccounts()) {
                // An account is included only if its GID is in the account filter. With no account
                // filter, the list stays empty, so every total and count below remains zero.
                if (filterByAccounts != null && filterByAccounts.filterObjectsArray.contains(account.getGID())) {
                    accountsList.add(account);
                }
            }

            statisticsReportDTO.setFromDate(this.fromDate);
            statisticsReportDTO.setToDate(this.toDate);
            statisticsReportDTO.setIncludeScheduledTransactions(this.includeScheduledTransactions);

            ObdeTraManager manager = ObdeTraManager.sharedManager();

            String defaultCurrency = user.getAppSettings().getDefaultCurrency();

            //Calculate all time total expenses, incomes and transfers
            double expensesTotal = 0.0;
            double incomesTotal = 0.0;
            Set<Long> calculatedTransferIds = new HashSet<>();
            for (Account each : accountsList) {

                // Display mode 2 is passed through as is. Every other account balance mode fetches
                // with mode 3.
                int accountDisplayMode = 3;

                if(each.getBalanceDisplayMode() == 2){
                    accountDisplayMode = 2;
                }

                // The transaction list is fetched once per account and shared by the withdraw,
                // reconcile, refund, deposit and transfer passes below.
                List<Transaction> transactions = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(each, this.fromDate, this.toDate, accountDisplayMode);

                //Withdraw transactions
                double totalWithdraw = 0.0;

                for (Transaction transaction : transactions) {
                    // Void cheques are left out of the withdraw count and total. The refund and
                    // deposit passes below do not make this check.
                    if (transaction.isVoidCheque()) {
                        continue;
                    }
                    if (transaction.getTransactionType().equals("WithdrawTransaction"))
                    {
                        statisticsReportDTO.setTotalExpenseTransactionsCount(statisticsReportDTO.getTotalExpenseTransactionsCount() + 1);

                        totalWithdraw = totalWithdraw + transaction.getAmount();
                    }

                }

                //Reconcile transactions

                double totalReconcile = 0.0;
                for (Transaction transaction : transactions) {
                    if (transaction.isVoidCheque()) {
                        continue;
                    }
                    if (transaction.getTransactionType().equals("ReconcileTransaction"))
                    {
                        // Only negative reconciliations count toward expenses here. The pass below
                        // adds those at zero or above to income, so each reconciliation lands on
                        // exactly one side.
                        if(transaction.getAmount() < 0)
                        {
                            statisticsReportDTO.setTotalReconcileTransactionsCount(statisticsReportDTO.getTotalReconcileTransactionsCount() + 1);
                            totalReconcile = totalReconcile + transaction.getAmount();
                        }
                    }

                }

                // The total is converted into the user's default currency before it is added, so
                // that amounts from accounts in different currencies can be summed.
                double totalWithdraws = totalWithdraw + totalReconcile;

                double totalWithdrawsConverted = CurrencyConverter.convertCurrency(defaultCurrency,
                                                                                   each.getCurrencyName(),
                                                                                   totalWithdraws);

                expensesTotal = expensesTotal + totalWithdrawsConverted;


                //Refund transactions
                double totalRefund = 0.0;
                for (Transaction transaction : transactions) {
                    if (transaction.getTransactionType().equals("RefundTransaction"))
                    {
                        statisticsReportDTO.setTotalRefundTransactionsCount(statisticsReportDTO.getTotalRefundTransactionsCount() + 1);
                        totalRefund = totalRefund + transaction.getAmount();
                    }
                }

                double totalRefundsConverted = CurrencyConverter.convertCurrency(defaultCurrency,
                                                                                 each.getCurrencyName(),
                                                                                 totalRefund);

                // Refund totals are added to expensesTotal, not to income, so they offset expenses
                // in whatever sign they are stored with.
                expensesTotal = expensesTotal + totalRefundsConverted;

                // Deposit transactions

                double totalDeposit = 0.0;

                for (Transaction transaction : transactions) {
                    if (transaction.getTransactionType().equals("DepositTransaction"))
                    {
                        statisticsReportDTO.setTotalIncomeTransactionsCount(statisticsReportDTO.getTotalIncomeTransactionsCount() + 1);

                        totalDeposit = totalDeposit + transaction.getAmount();
                    }

                }

                //Reconcile transactions

                double totalIncomeReconcile = 0.0;
                for (Transaction transaction : transactions) {
                    if (transaction.getTransactionType().equals("ReconcileTransaction"))
                    {
                        // Reconciliations at zero or above are treated as income. They also raise
                        // the same reconcile counter that the expense pass uses.
                        if(transaction.getAmount() >= 0)
                        {
                            statisticsReportDTO.setTotalReconcileTransactionsCount(statisticsReportDTO.getTotalReconcileTransactionsCount() + 1);

                            totalIncomeReconcile = totalIncomeReconcile + transaction.getAmount();
                        }
                    }

                }

                // Deposits and non-negative reconciliations are summed in the account currency
                // first, then converted once.
                double totalDeposits = totalDeposit + totalIncomeReconcile;

                double totalDepositsConverted = CurrencyConverter.convertCurrency(defaultCurrency,
                                                                                  each.getCurrencyName(),
                                                                                  totalDeposits);

                incomesTotal = incomesTotal + totalDepositsConverted;


                //TransferDeposit and withdraw transactions, each transfer counted once

                for (Transaction transaction : transactions) {
                    if ((transaction.getTransactionType().equals("TransferDepositTransaction") ||
                            transaction.getTransactionType().equals("TransferWithdrawTransaction")))
                    {
                        // A transfer is counted once across all accounts: its own id, its
                        // recipient id and its sender id are all checked, so the other half of the
                        // same transfer in another filtered account is skipped. The set is shared
                        // by every account in the loop and is not reset per account.
                        if (!transaction.isVoidCheque() &&
                                (!calculatedTransferIds.contains(transaction.getId())) &&
                                (!calculatedTransferIds.contains(transaction.getRecipientTransactionId())) &&
                                (!calculatedTransferIds.contains(transaction.getSenderTransactionId())
                                )){
                            calculatedTransferIds.add(transaction.getId());
                        }

                    }

                }
            }

            // The transfer count is the number of distinct transfers recorded across all filtered
            // accounts, not the number of transfer legs.
            statisticsReportDTO.setTotalTransferTransactionsCount(calculatedTransferIds.size());

            double dateDiff = statisticsReportDTO.getToDate().getTime() - statisticsReportDTO.getFromDate().getTime();
            // Rounds partial days up, then enforces a floor of one day so the averages below never
            // divide by zero. A range of 36 hours gives 1.5 days, rounded to 2. A range of zero or
            // a negative range gives 1.
            int daysCount = (int) Math.ceil(1.0*dateDiff/(24*60*60*1000));
            if(daysCount < 1) daysCount = 1;
            statisticsReportDTO.setExpensesAllTimeTotal(expensesTotal);
            statisticsReportDTO.setExpensesDailyAvarage(expensesTotal / daysCount);
            // The monthly figure assumes 30 days and the yearly figure 365, scaled from the daily
            // average. For example, 600 spent over 20 days gives 30 a day, 900 a month and 10950 a
            // year.
            statisticsReportDTO.setExpensesMonthlyAvarage(expensesTotal / daysCount * 30);
            statisticsReportDTO.setExpensesYearlyAvarage(expensesTotal / daysCount * 365);
            statisticsReportDTO.setExpensesCurrencyName(defaultCurrency);

            statisticsReportDTO.setIncomesAllTimeTotal(incomesTotal);
            statisticsReportDTO.setIncomesDailyAvarage(incomesTotal / daysCount);
            statisticsReportDTO.setIncomesMonthlyAvarage(incomesTotal / daysCount * 30);
            statisticsReportDTO.setIncomesYearlyAvarage(incomesTotal / daysCount * 365);
            statisticsReportDTO.setIncomesCurrencyName(defaultCurrency);

            ArrayList<TransactionsFilter> reportFilters = new ArrayList<TransactionsFilter>();
            // Sub-reports reuse only the account filter, so they cover the same accounts as the
            // totals above.
            if (filterByAccounts != null) {
                reportFilters.add(filterByAccounts);
            }


            //TOP 5 expenses categories
            CustomReport compareCategoriesReport = manager.createCompareCategoriesReportForUser(user, true,
                    manager.getAllCategoriesWithType(1),
                    reportFilters,
                    6, //Grouper Type
                    statisticsReportDTO.getFromDate(),
                    statisticsReportDTO.getToDate(),
                    statisticsReportDTO.getIncludeScheduledTransactions());

            compareCategoriesReport.calculateReportData();

            // The sub-report's GID is registered with the manager as an auxiliary report
            // generation before the data is read from it.
            manager.addAuxiliaryGIDToReportGeneration(compareCategoriesReport.getGID());

            compareCategoriesReport.calculateReportData();
            List<TransactionsGroup> groupsSource = new ArrayList<>();
            ArrayList<TransactionsGroup> groupsArray = new ArrayList<>();

            // The array is filled with every group in the tree, including parents. Parents are
            // filtered out in the loop below.
            compareCategoriesReport.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(groupsArray);



            // Only leaf groups are ranked. Parent groups are skipped so a category's total is not
            // listed alongside its own subcategories.
            for (TransactionsGroup groupData: groupsArray) {
                if (groupData.getSubGroupesArray() != null && !groupData.getSubGroupesArray().isEmpty()) {
                    continue;
                }

                //Make the amount sign agree with the percent sign
                if (groupData.getGroupAmount() != null && groupData.getGroupAmountPercent() != null &&
                        groupData.getGroupAmount() * groupData.getGroupAmountPercent() < 0) {

                    groupData.setGroupAmount(-1.0 * groupData.getGroupAmount());
                }

                groupsSource.add(groupData);
            }

            //Sort by group amount
           Collections.sort(groupsSource, TransactionsGroup.comparatorGroupAmount);

            //Now reverse the array so the highest become 1st
            Collections.reverse(groupsSource);

            int count = 0;

            List<String> groupsHeader = new ArrayList<String>();
            List<Double> groupsAmounts = new ArrayList<Double>();
            List<Double> groupsPercents = new ArrayList<Double>();

            // Up to five slots are read. A zero-amount group still uses up a slot but is not
            // output, so fewer than five entries can result even when more groups exist.
            while (count < 5 && count < groupsSource.size()) {
                TransactionsGroup groupData = (TransactionsGroup)groupsSource.get(count);

                String headerText = "";
                // A group with no group object gets an empty header. When the object is present,
                // it is cast to Category and its full name is used.
                if (groupData.getGroupObject() != null) {
                    Category groupObject = (Category)groupData.getGroupObject();
                    headerText = groupObject.fullName();
                }
                Double groupAmount = groupData.getGroupAmount();
                Double groupPercent = groupData.getGroupAmountPercent();

                if(groupAmount != 0.0){
                    groupsHeader.add(headerText);
                    groupsAmounts.add(groupAmount);
                    groupsPercents.add(groupPercent);
                }
               count++;
            }

            statisticsReportDTO.setTopExpenseCategoriesNamesArray(groupsHeader);
            statisticsReportDTO.setTopExpenseCategoriesAmountsArray(groupsAmounts);
            statisticsReportDTO.setTopExpenseCategoriesPercentsArray(groupsPercents);
            statisticsReportDTO.setTopExpenseCategoriesCurrencyName(compareCategoriesReport.currencyName);


            //TOP 1 income category
            CustomReport compareIncomesReport = manager.createCompareCategoriesReportForUser(user, false,
                    manager.getAllCategoriesWithType(2),
                    reportFilters,
                    6, //Grouper Type
                    statisticsReportDTO.getFromDate(),
                    statisticsReportDTO.getToDate(),
                    statisticsReportDTO.getIncludeScheduledTransactions());


            manager.addAuxiliaryGIDToReportGeneration(compareIncomesReport.getGID());

            compareIncomesReport.calculateReportData();

            List<TransactionsGroup> incomesGroupArray = new ArrayList<>();
            ArrayList<TransactionsGroup> incomesgGroupsArray = new ArrayList<>();

            compareIncomesReport.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(incomesgGroupsArray);

            for(TransactionsGroup incomesGroupData : incomesgGroupsArray){

                // As with expenses, only leaf income groups are ranked. Here amounts keep their
                // original sign, and comparatorDesc puts the highest first without a reverse.
                if (incomesGroupData.getSubGroupesArray() != null && incomesGroupData.getSubGroupesArray().size() != 0) {
                    continue;
                }
                incomesGroupArray.add(incomesGroupData);
            }

            //Sort by group amount desc
            Collections.sort(incomesGroupArray, TransactionsGroup.comparatorDesc);


            count = 0;

            List<String> incomesGroupsHeader = new ArrayList<String>();
            List<Double> incomesGroupsAmounts = new ArrayList<Double>();
            List<Double> incomesGroupsPercents = new ArrayList<Double>();

            while (count < 1 && count < incomesGroupArray.size()) {
                TransactionsGroup groupData = (TransactionsGroup)incomesGroupArray.get(count);

                String headerText = "";
                if (groupData.getGroupObject() != null) {
                    Category groupObject = (Category)groupData.getGroupObject();
                    headerText = groupObject.fullName();
                }
                Double groupAmount = groupData.getGroupAmount();
                Double groupPercent = groupData.getGroupAmountPercent();

                if(groupAmount != 0.0){
                    incomesGroupsHeader.add(headerText);
                    incomesGroupsAmounts.add(groupAmount);
                    incomesGroupsPercents.add(groupPercent);
                }
                count++;
            }

            statisticsReportDTO.setTopIncomeCategoriesNamesArray(incomesGroupsHeader);
            statisticsReportDTO.setTopIncomeCategoriesAmountsArray(incomesGroupsAmounts);
            statisticsReportDTO.setTopIncomeCategoriesPercentsArray(incomesGroupsPercents);
            statisticsReportDTO.setTopIncomeCategoriesCurrencyName(compareIncomesReport.currencyName);


            //TOP 5 expenses payees

            Set<Payee> payeeSet = new HashSet<Payee>();

            // Payees are taken from both the transaction history and the scheduled transactions of
            // the filtered accounts. A payee id of null, or zero and below, means no payee. The
            // set removes duplicates.
            for (Account eachAccount : accountsList) {
                for (Transaction transaction : eachAccount.transactionsHistory())
                {
                    if (transaction.getPayeeId() != null && transaction.getPayeeId() > 0) {
                        payeeSet.add(transaction.getPayee());
                    }
                }
                for (ScheduledTransactionHandler scheduledTransaction : eachAccount.scheduledTransactions()) {
                    if (scheduledTransaction.getPayeeId() != null &&  scheduledTransaction.getPayeeId() > 0) {
                        payeeSet.add(scheduledTransaction.getPayee());
                    }
                }
            }

            List<Payee> payeesArray = new ArrayList<Payee>(payeeSet);

            CustomReport comparePayeesReport;
            List<TransactionsGroup> mergedTransactionsGroup =  new ArrayList<>();

            // With no payees, no payee report is built. The lists below stay empty and the
            // currency name becomes the empty string.
            if (payeesArray.size() > 0) {
                comparePayeesReport = manager.createComparePayeesReportForUser(
                        user,
                        true,
                        payeesArray,
                        reportFilters,
                        4,
                        6, //Grouper Type
                        statisticsReportDTO.getFromDate(),
                        statisticsReportDTO.getToDate(),
                        statisticsReportDTO.getIncludeScheduledTransactions());

                manager.addAuxiliaryGIDToReportGeneration(comparePayeesReport.getGID());
                comparePayeesReport.calculateReportData();
                incomesGroupArray.clear();
                // Only the top-level subgroups of the payee report are ranked, not a recursive
                // enumeration.
                mergedTransactionsGroup.addAll(comparePayeesReport.transactionsRootGroup.getSubGroupesArray());
            }else{
                comparePayeesReport = null;
            }

            // Ascending order is used here with no reverse, unlike the category ranking. All payee
            // entries are output, including zero amounts.
            Collections.sort(mergedTransactionsGroup, TransactionsGroup.comparatorGroupAmount);

            count = 0;

            List<String> payeesGroupsHeader = new ArrayList<String>();
            List<Double> payeesGroupsAmounts = new ArrayList<Double>();
            List<Double> payeesGroupsPercents = new ArrayList<Double>();

            while (count < 5 && count < mergedTransactionsGroup.size()) {
                TransactionsGroup groupData = mergedTransactionsGroup.get(count);

                String headerText = groupData.getGroupName();

                Double groupAmount = groupData.getGroupAmount();
                Double groupPercent = groupData.getGroupAmountPercent();

                payeesGroupsHeader.add(headerText);
                payeesGroupsAmounts.add(groupAmount);
                payeesGroupsPercents.add(groupPercent);
                count++;
            }

            statisticsReportDTO.setTopExpensePayeesNamesArray(payeesGroupsHeader);
            statisticsReportDTO.setTopExpensePayeesAmountsArray(payeesGroupsAmounts);
            statisticsReportDTO.setTopExpensePayeesPercentsArray(payeesGroupsPercents);

            String currencyName = "";
            if(comparePayeesReport != null){
                currencyName = comparePayeesReport.currencyName;
            }

            statisticsReportDTO.setTopExpensePayeesCurrencyName(currencyName);


            //TOP 1 income payee

            mergedTransactionsGroup.clear();

            CustomReport comparePayeeIncomeReport;
            if (payeesArray.size() > 0) {


                comparePayeeIncomeReport = manager.createComparePayeesReportForUser(user,
                        false,
                        payeesArray,
                        reportFilters,
                        4,
                        6, //Grouper Type
                        statisticsReportDTO.getFromDate(),
                        statisticsReportDTO.getToDate(),
                        statisticsReportDTO.getIncludeScheduledTransactions());


                manager.addAuxiliaryGIDToReportGeneration(comparePayeeIncomeReport.getGID());

                comparePayeeIncomeReport.calculateReportData();
                mergedTransactionsGroup.addAll(comparePayeeIncomeReport.transactionsRootGroup.getSubGroupesArray());
            }else{
                comparePayeeIncomeReport = null;
            }


            //Sort by group amount desc
            Collections.sort(mergedTransactionsGroup, TransactionsGroup.comparatorDesc);


            count = 0;

            List<String> payeesIncomeGuroupsHeader = new ArrayList<String>();
            List<Double> payeesIncomeGroupsAmounts = new ArrayList<Double>();
            List<Double> payeesIncomeGroupsPercents = new ArrayList<Double>();

            // Only the single top income payee is kept.
            while (count < 1 && count < mergedTransactionsGroup.size()) {
                TransactionsGroup groupData = mergedTransactionsGroup.get(count);

                String headerText = groupData.getGroupName();

                Double groupAmount = groupData.getGroupAmount();
                Double groupPercent = groupData.getGroupAmountPercent();

                payeesIncomeGuroupsHeader.add(headerText);
                payeesIncomeGroupsAmounts.add(groupAmount);
                payeesIncomeGroupsPercents.add(groupPercent);

                count++;
            }

            statisticsReportDTO.setTopIncomePayeeNamesArray(payeesIncomeGuroupsHeader);
            statisticsReportDTO.setTopIncomePayeeAmountsArray(payeesIncomeGroupsAmounts);
            statisticsReportDTO.setTopIncomePayeePercentsArray(payeesIncomeGroupsPercents);

            currencyName = "";
            if(comparePayeeIncomeReport != null){
                currencyName = comparePayeeIncomeReport.currencyName;
            }

            statisticsReportDTO.setTopIncomePayeeCurrencyName(currencyName);



        //Calculate net worth
        statisticsReportDTO.setCurrentNetWorthDate(new Date());
        statisticsReportDTO.setCurrentNetWorthAmount(manager.calculateNetWorthNewForAccounts(filterByAccounts.filterObjectsArray));
        ArrayList<Double> startBalance = new ArrayList<Double>();
        startBalance.add(Double.valueOf(0.0));

        statisticsReportDTO.setNetWorthCurrencyName(this.currencyName);

        // startBalance is a one-element list with a starting value of 0.0 that is passed to the
        // net worth calculation.
        List<TransactionDTO> transactionsArray = this.calculateNetworthTransactionsFromDate(statisticsReportDTO.getFromDate(),
                statisticsReportDTO.getToDate(),
                filterByAccounts.filterObjectsArray,
                startBalance);

        if (transactionsArray.size() > 0) {
            // Both lists are sorted in descending order, so index 0 holds the largest value and
            // the last index holds the smallest. The "before" balances are included because the
            // peak can come just before the first transaction in range.
            List<TransactionDTO>transactionsArray1 = ArrayHelper.sortTransactionsDTOArray(transactionsArray, "accountBalanceAfter", false);
            List<TransactionDTO>transactionsArray2 = ArrayHelper.sortTransactionsDTOArray(transactionsArray, "accountBalanceBefore", false);

            TransactionDTO arrayFirstObject1 = transactionsArray1.get(0);
            TransactionDTO arrayFirstObject2 = transactionsArray2.get(0);


            // The highest net worth is the larger of the top "after" balance and the top "before"
            // balance. On a tie, the "before" value and its date are used.
            if (arrayFirstObject1.getAccountBalanceAfter() > arrayFirstObject2.getAccountBalanceBefore()) {
                statisticsReportDTO.setHigestNetWorthDate(arrayFirstObject1.getDate());
                statisticsReportDTO.setHigestNetWorthAmount(arrayFirstObject1.getAccountBalanceAfter());
            }else{
                statisticsReportDTO.setHigestNetWorthDate(arrayFirstObject2.getDate());
                statisticsReportDTO.setHigestNetWorthAmount(arrayFirstObject2.getAccountBalanceBefore());
            }

            TransactionDTO arrayLastObject1 = transactionsArray1.get(transactionsArray1.size() - 1);
            TransactionDTO arrayLastObject2 = transactionsArray2.get(transactionsArray2.size() - 1);

            // The lowest net worth is the smaller of the bottom "after" and "before" balances. On
            // a tie, the "before" value is used.
            if (arrayLastObject1.getAccountBalanceAfter() < arrayLastObject2.getAccountBalanceBefore()) {
                statisticsReportDTO.setLowestNetWorthDate(arrayLastObject1.getDate());
                statisticsReportDTO.setLowestNetWorthAmount(arrayLastObject1.getAccountBalanceAfter());
            }else{
                statisticsReportDTO.setLowestNetWorthDate(arrayLastObject2.getDate());
                statisticsReportDTO.setLowestNetWorthAmount(arrayLastObject2.getAccountBalanceBefore());
            }

        }else{
            // With no transactions in range, the highest and lowest net worth both fall back to
            // the current net worth and its timestamp.
            statisticsReportDTO.setLowestNetWorthAmount(statisticsReportDTO.getCurrentNetWorthAmount());
            statisticsReportDTO.setLowestNetWorthDate(statisticsReportDTO.getCurrentNetWorthDate());
            statisticsReportDTO.setHigestNetWorthAmount(statisticsReportDTO.getCurrentNetWorthAmount());
            statisticsReportDTO.setHigestNetWorthDate(statisticsReportDTO.getCurrentNetWorthDate());
        }


        statisticsReportDTO.setMillionaireDate(null);

        statisticsReportDTO.setMillionaireFlags(1);

        statisticsReportDTO.setDataArray(null);


        // The DTO is marked as populated even though its data array is null. The values shown are
        // carried in the DTO fields.
        statisticsReportDTO.setDataArrayPopulated(true);


        //Empty root group; the statistics are carried in its group object
        this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);

        // The DTO is attached as the root group's object. This is where readers of
        // transactionsRootGroup get the statistics.
        this.transactionsRootGroup.setGroupObject(statisticsReportDTO);

        // No chart data is produced for this report type.
        chartViewData = null;
        }
    }
