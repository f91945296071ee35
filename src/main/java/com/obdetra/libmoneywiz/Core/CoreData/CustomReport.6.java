package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.ReportAccountDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccountBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import com.obdetra.libmoneywiz.Utils.MWDefaultsStorage;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CustomReport extends SyncObject implements Serializable {

	public String currencyName;

	public TransactionsGroup transactionsRootGroup;
	public ChartViewData chartViewData = new ChartViewData();

    private Integer breakdownPeriod = 0;

	private Integer predefinedReportType = 0;
	private Integer chartType = 0;

	private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);

	private Date fromDate;
	private Date toDate;



    private void generateReportForMainDataTypeAccounts() throws Exception {
        User user = getUser();
        TransactionsFilter transactionsFilter;

        transactionsFilter = getTransactionFilterOfClass(TransactionsFilterByAccounts.class);
        List<Account> selectedAccounts = new ArrayList<>();
        for (Account accountObj : user.getAccounts())
            if (transactionsFilter != null && transactionsFilter.filterObjectsArray.contains(accountObj.getGID()))
                selectedAccounts.add(accountObj);

        // The report cannot be built without an account filter that matches at least one of the
        // user's accounts.
        if (transactionsFilter == null || selectedAccounts.size() == 0)
            throw new Exception("Account array is empty.");

        // Assign the user to the account filter.
        if (transactionsFilter != null)
            transactionsFilter.setUser(user);

        // Accounts Balance chart type:
        if (chartType == 1) {
            // Calculate the forecast data for the selected accounts.
            List<ReportAccountDTO> reportForecastDTOs = calculateForecastTransactions(selectedAccounts, this.fromDate, this.toDate);

            // Populate the transactions group:
            if (predefinedReportType == 3) {
                List<Transaction> allTransactionsArray = new ArrayList<>();
                // The root group is rebuilt on each pass over the accumulated list, so only the
                // last pass, holding all accounts' transactions, survives.
                for (ReportAccountDTO reportForecast : reportForecastDTOs) {
                    allTransactionsArray.addAll(reportForecast.getTransactionsDTOArray());
                    // For now we can just add the array of transactions to the group root.
                    transactionsRootGroup = TransactionsGroup.groupWithName(null, ArrayHelper.sortReportTransactions(allTransactionsArray, MWDefaultsStorage.loadTransactionSortField(AppDelegate.getContext()), MWDefaultsStorage.loadTransactionSortIsAscending(AppDelegate.getContext())));
                    // We dont want subgroups here:
                    transactionsRootGroup.setSubGroupesArray(null);
                    transactionsRootGroup.setGroupColor(MWColorHelper.predefinedColor(0));
                }
            } else {
                // Game plan:
                // For each forecast we have, create a subgroupe and add the forecast balance.
                // Then sort the transactions for each of the forecastDTO, and add the objects to the group.
                List<TransactionsGroup> transactionsGroupForecastsSubgroupesArray = new ArrayList(reportForecastDTOs.size());
                // Subgroups are tied to selectedAccounts by index, which assumes the forecasts
                // come back in the same order as the accounts passed in.
                for (int idx = 0; idx < reportForecastDTOs.size(); idx++) {
                    ReportAccountDTO reportForecastDTO = reportForecastDTOs.get(idx);
                    List<Transaction> transactionsArray = reportForecastDTO.getTransactionsDTOArray();

                    // Sort transactions:
                    Collections.sort(transactionsArray, new Comparator<Transaction>() {
                        @Override
                        public int compare(Transaction lhs, Transaction rhs) {
                            return lhs.realDate().compareTo(rhs.realDate());
                        }
                    });

                    // Create the group object:
                    TransactionsGroup forecastGroup = TransactionsGroup.groupWithName(reportForecastDTO.getName(), (List<Transaction>) transactionsArray);
                    forecastGroup.setGroupObject(selectedAccounts.get(idx));
                    // Colors are picked by forecast position so each group matches the color of
                    // its chart series built below.
                    forecastGroup.setGroupColor(MWColorHelper.predefinedColor(reportForecastDTOs.indexOf(reportForecastDTO)));
                    forecastGroup.setGroupValuesNamesArray(new ArrayList<Object>(Arrays.asList("ACCOUNT_BALANCE", "CURRENCY_NAME")));
                    forecastGroup.setGroupValuesArray(new ArrayList<Object>(Arrays.asList(reportForecastDTO.getBalance(), reportForecastDTO.getCurrencyName())));

                    transactionsGroupForecastsSubgroupesArray.add(forecastGroup);
                }

                // Now assign the created groups to the root object:
                transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
                transactionsRootGroup.setSubGroupesArray(transactionsGroupForecastsSubgroupesArray);
            }

            // creating series:
            List<ChartViewDataSeries> seriesArray = new ArrayList<>();
            for (ReportAccountDTO forecastDTO : reportForecastDTOs) {
                // Each series starts from the forecast's report start balance, so the plotted line
                // is a running account balance rather than raw amounts.
                ChartViewDataSeries dataSeries = buildChartViewDataSerieWithName(forecastDTO.getName(), forecastDTO.getTransactionsDTOArray(), forecastDTO.getReportStartBalance());
                dataSeries.seriesColor = MWColorHelper.predefinedColor(reportForecastDTOs.indexOf(forecastDTO));
                dataSeries.currencyName = currencyName;
                seriesArray.add(dataSeries);
            }
            chartViewData = ChartViewData.chartViewDataWithSeries(seriesArray);
        } else if (chartType == 2) {
            TransactionsFilter toApplyTransactionsFilter = transactionsFilter;
            // For transactions filter, we want to also apply the balance display mode filter if we have them selected.
            if (transactionsFilter instanceof TransactionsFilterByAccounts && !includeSheduledTransactions)
                toApplyTransactionsFilter = TransactionsFilterByAccountBalanceDisplayMode.transactionFilterForUser(user, transactionsFilter.getFilterObjectsArray());
            // Get the filtered transactions from the workspace:
            List<Transaction> filteredTransactions = toApplyTransactionsFilter.filterTransactions();
            // Apply the current dates range to the array of filtered transactions:
            TransactionsFilterByDatesRange filterByDatesRange = TransactionsFilterByDatesRange.transactionFilterForUser(user, null);
            // Date limiting is applied after the account filter as a separate pass over the
            // already filtered list.
            filterByDatesRange.setFromDate(this.fromDate);
            filterByDatesRange.setToDate(this.toDate);

            filteredTransactions = filterByDatesRange.filterTransactionsFromArray(filteredTransactions);

            StringBuilder appropriateDateFormat = new StringBuilder("");
            List appropriateDatesList = DateHelper.calculateApropriateDatesFromDate(this.fromDate, this.toDate, this.breakdownPeriod, appropriateDateFormat);

            // Creating the grouper object:
            TransactionsGrouperByDatesRanges transactionsDateRangeGrouper = new TransactionsGrouperByDatesRanges();
            // The range start dates also serve as the chart X values, so groups and series line up
            // one to one.
            transactionsDateRangeGrouper.groupByObjects = new ArrayList(appropriateDatesList);
            transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
            List<TransactionsGroup> transactionsGroups = transactionsDateRangeGrouper.groupTransactions(filteredTransactions);
            transactionsRootGroup.setSubGroupesArray(transactionsGroups);

            List<Transaction> handledTransfersArray = new ArrayList<>();

            // Group amounts are reset here and from now on hold only transfer exchange
            // differences, not transaction totals.
            for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                transactionsGroup.setGroupAmount(0.0);
                for (Transaction transaction : (List<Transaction>) (List) transactionsGroup.getTransactionsArray()) {
                    if (transaction.isVoidCheque() || handledTransfersArray.contains(transaction))
                        continue;

                    Account recipientAccount = null;
                    Number transferRate = null;
                    Transaction recipientTransaction = null;

                    if (transaction.getTransactionType().equals("TransferWithdrawTransaction")) {
                        recipientAccount = transaction.getRecipientAccount();
                        // Inverting the withdraw's exchange rate turns the recipient amount back
                        // into the sending account's currency, e.g. a rate of 0.8 gives a factor
                        // of 1.25.
                        transferRate = 1.0 / transaction.getCurrencyExchangeRate();
                        recipientTransaction = transaction.getRecipientTransaction();
                    }

                    // A transfer counts as internal only if its recipient account is selected and
                    // its recipient transaction is also in the filtered list; otherwise it stays
                    // in the group as an ordinary transaction.
                    if (Account.arrayContainsObject(selectedAccounts, recipientAccount) != -1 && filteredTransactions != null && filteredTransactions.indexOf(recipientTransaction) != -1) {
                        // We have a transfer loosing transaction.
                        if (!transaction.getAccount().getCurrencyName().equals(recipientAccount.getCurrencyName())) {
                            // For different currencies, convert the exchange difference to the report currency and subtract it from the group amount.
                            double diffAmount = recipientTransaction.realAmount() * transferRate.doubleValue();
                            Number fromCurrencyDiffAmount = CurrencyConverter.convertCurrency(transaction.getAccount().getCurrencyName(), recipientTransaction.getAccount().getCurrencyName(), recipientTransaction.realAmount().doubleValue());
                            // The difference between the amount at the transfer's own rate and at
                            // the converter's current rate is the exchange gain or loss of this
                            // transfer.
                            diffAmount = diffAmount - fromCurrencyDiffAmount.doubleValue();
                            Number selectedReportCurrencyDiffAmount = CurrencyConverter.convertCurrency(currencyName, transaction.getAccount().getCurrencyName(), diffAmount);
                            // The converted difference is subtracted, so a rate loss raises the
                            // group amount and a gain lowers it; same-currency transfers leave the
                            // amount unchanged.
                            transactionsGroup.setGroupAmount(transactionsGroup.getGroupAmount() - selectedReportCurrencyDiffAmount.doubleValue());
                        }
                        // Both sides of the transfer are handled now.
                        handledTransfersArray.add(transaction);
                        handledTransfersArray.add(recipientTransaction);
                    }
                }
            }

            // removing the handled transfers from the group.
            for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                // Internal transfers are removed only after all groups were scanned, because the
                // recipient leg may lie in a later group than its withdraw.
                transactionsGroup.getTransactionsArray().removeAll(handledTransfersArray);
                transactionsGroup.setTransactionsArray(transactionsGroup.getTransactionsArray());
            }

            // Convert the grouped transactions to DTOs in the report currency.
            transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeCurrency(currencyName);

            for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                double incomes = 0.0;
                double expenses = 0.0;
                for (TransactionDTO transactionDTO : (List<TransactionDTO>) (List) transactionsGroup.getTransactionsArray()) {
                    double amount = transactionDTO.getReportCurrencyAmount();
                    // Types 2 and 8 always count as expenses and 1 as income; type 4 goes by the
                    // sign of its own amount, while other types add to neither sum.
                    if (transactionDTO.transactionType() == 2 || transactionDTO.transactionType() == 8) {
                        expenses = expenses + amount;
                    } else if (transactionDTO.transactionType() == 1) {
                        incomes = incomes + amount;
                    } else if (transactionDTO.transactionType() == 4) {
                        if (transactionDTO.getAmount() < 0) {
                            expenses = expenses + amount;
                        } else {
                            incomes = incomes + amount;
                        }
                    }
                }

                // A negative leftover from transfer exchange differences counts as an expense,
                // otherwise as income, so the loss shows in one of the two sums.
                if (transactionsGroup.getGroupAmount() < 0) {
                    expenses = expenses + transactionsGroup.getGroupAmount();
                } else
                    incomes = incomes + transactionsGroup.getGroupAmount();

                String groupDateString = DateHelper.dateToString((Date) transactionsGroup.getGroupObject());

                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date)transactionsGroup.getGroupObject());

                // Format the date depending on the breakdown period.
                if (breakdownPeriod == 1)
                    // get the current year for this group.
                    groupDateString = Integer.toString(calendar.get(Calendar.YEAR));
                else if (breakdownPeriod == 16)
                    groupDateString = String.format("%d, %d", calendar.get(Calendar.MONTH)/3 + 1, calendar.get(Calendar.YEAR));
                else if (breakdownPeriod == 2)
                    groupDateString = String.format("%s, %d", DateHelper.monthName(calendar.get(Calendar.MONTH)), calendar.get(Calendar.YEAR));
                else if (breakdownPeriod == 3)
                    groupDateString = String.format("%d, %d", calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.YEAR));
                else if (breakdownPeriod == 5)
                    groupDateString = DateHelper.stringDateValue(DateHelper.timelessDateFromDate((Date) transactionsGroup.getGroupObject()));
                transactionsGroup.setGroupName(groupDateString);
                transactionsGroup.setGroupTableViewCellStyle(3);
                transactionsGroup.setGroupValuesNamesArray(new ArrayList<Object>(Arrays.asList("EXPENSES", "CURRENCY_NAME", "INCOMES", "CURRENCY_NAME", "TRANSFERS_LOOSES", "CURRENCY_NAME")));

                // Expenses are summed as negative amounts, so negating gives a positive figure;
                // this index layout (0 expenses, 2 incomes, 4 transfer losses) is what the series
                // loop and the refinement loop below read by position.
                transactionsGroup.setGroupValuesArray(new ArrayList<Object>(Arrays.asList(-(Double)expenses, this.currencyName, incomes, this.currencyName, transactionsGroup.getGroupAmount(), this.currencyName)));
            }

            // Create data series for expenses and incomes:
            List<ChartViewDataSeries> seriesArray = new ArrayList<>();

            String[] types = {"INCOMES", "EXPENSES"};
            for (String type : types) {
                ChartViewDataSeries currentSerie = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(type, this.currencyName);
                List seriesYValueArray = new ArrayList<>();

                for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                    // The lookup finds the first matching name; the names array repeats only
                    // CURRENCY_NAME, so INCOMES and EXPENSES each resolve to one index.
                    int idx = transactionsGroup.getGroupValuesNamesArray().indexOf(type);
                    seriesYValueArray.add(transactionsGroup.getGroupValuesArray().get(idx));
                }

                currentSerie.seriesXValue = appropriateDatesList;
                currentSerie.seriesYValue = seriesYValueArray;

                currentSerie.seriesColor = MWColorHelper.predefinedColor(type.equals("INCOMES") ? 1 : 0);

                seriesArray.add(currentSerie);
            }

            // Refine the subgroup values arrays.
            for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                Double expenses = (Double)transactionsGroup.getGroupValuesArray().get(0);
                Double incomes = (Double)transactionsGroup.getGroupValuesArray().get(2);
                transactionsGroup.setGroupValuesArray(new ArrayList<Object>(Arrays.asList(expenses, this.currencyName, incomes, this.currencyName)));
            }

            chartViewData = ChartViewData.chartViewDataWithSeries(seriesArray);
        }
    }
}
