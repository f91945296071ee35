package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.ReportAccountDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccountBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgetBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterBySpreadSheetPeriod;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTagsPredicate;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomReport extends SyncObject implements Serializable{

    private static Map<Integer, Integer> hardcodedOptions;

    public String currencyName;

    private String reportSortingType;

    private Date toDate;

    public TransactionsGroup transactionsRootGroup;

    public ChartViewData chartViewData = new ChartViewData();

    private Integer mainDataType = 0;

    private Integer chartType = 0;

    private Boolean includeSheduledTransactions = NumberHelper.boolNumber( false );

    private void sortReportData( String sortingKey )
    {
        // With no sort type set, the report data keeps the order it was built in.
        if ( reportSortingType == null || reportSortingType.length() == 0 )
        {
            return;
        }

        // Data types 256 and 512 use the spreadsheet layout and are sorted separately.
        if ( mainDataType.intValue() == 256 || mainDataType.intValue() == 512 )
        {
            sortSpreadSheetReportData( sortingKey );
        }
        else if ( sortingKey != null && ( sortingKey.equals( "groupName" ) || sortingKey.equals( "default" ) ) )
        {
            if ( transactionsRootGroup != null )
            {
                transactionsRootGroup.enumerateGroupsRecursiveUsingBlock( new TransactionsGroup.FilterSubgroupsRecursiveInterface()
                {
                    @Override
                    public boolean checkCondition( TransactionsGroup group )
                    {
                        // subgroups holding dates are ordered by date, all others by name
                        String key = "groupName";
                        TransactionsGroup firstSubGroup = null;
                        if ( group != null && group.getSubGroupesArray() != null && !group.getSubGroupesArray().isEmpty() )
                        {
                            firstSubGroup = (TransactionsGroup) group.getSubGroupesArray().get( 0 );
                        }

                        // Only the first subgroup is checked, so a group is treated as date-keyed
                        // when its first child holds a Date.
                        if ( firstSubGroup != null && firstSubGroup.getGroupObject() instanceof Date )
                        {
                            key = "groupObject";
                        }

                        if ( group != null )
                        {
                            group.setSubGroupesArray( ArrayHelper.sortTransactionsGroup( group.getSubGroupesArray(), key, true ) );
                        }
                        return false;
                    }
                } );
            }

            // Sorts the top-level series first, then the sub-series of every nested series.
            chartViewData.seriesArray = ArrayHelper.sortChartViewDataSeries( chartViewData.seriesArray, "seriesSortName", true );
            ArrayList<ChartViewDataSeries> allSeries = new ArrayList<ChartViewDataSeries>();
            chartViewData.enumerateGroupsRecursiveUsingBlock( allSeries );
            for ( ChartViewDataSeries series: allSeries )
            {
                series.subSeries = new ArrayList<>( ArrayHelper.sortChartViewDataSeries( series.subSeries, "seriesSortName", true ) );
            }
        }
        else if ( sortingKey != null && sortingKey.equals( "groupAmount" ) )
        {
            if ( transactionsRootGroup != null )
            {
                transactionsRootGroup.enumerateGroupsRecursiveUsingBlock( new TransactionsGroup.FilterSubgroupsRecursiveInterface()
                {
                    @Override
                    public boolean checkCondition( TransactionsGroup group )
                    {
                        if ( group != null && group.getSubGroupesArray() != null )
                        {
                            group.setSubGroupesArray( ArrayHelper.sortTransactionsGroup( group.getSubGroupesArray(), "groupAmount", true ) );
                        }
                        return false;
                    }
                } );
            }

            // Only chart types 4 and 2 reorder series by value. Type 4 sorts with the flag true
            // and type 2 with false. Series for other chart types keep their order.
            if ( chartType.intValue() == 4 )
            {
                chartViewData.seriesArray = ArrayHelper.sortChartViewDataSeries( chartViewData.seriesArray, "seriesYValue.@firstObject", true );
                ArrayList<ChartViewDataSeries> allSeries = new ArrayList<ChartViewDataSeries>();
                chartViewData.enumerateGroupsRecursiveUsingBlock( allSeries );
                for ( ChartViewDataSeries series: allSeries )
                {
                    series.subSeries = new ArrayList<>( ArrayHelper.sortChartViewDataSeries( series.subSeries, "seriesYValue.@firstObject", true ) );
                }
            }
            else if ( chartType.intValue() == 2 )
            {
                chartViewData.seriesArray = ArrayHelper.sortChartViewDataSeries( chartViewData.seriesArray, "seriesYValue.@firstObject", false );
                ArrayList<ChartViewDataSeries> allSeries = new ArrayList<ChartViewDataSeries>();
                chartViewData.enumerateGroupsRecursiveUsingBlock( allSeries );
                for ( ChartViewDataSeries series: allSeries )
                {
                    series.subSeries = new ArrayList<>( ArrayHelper.sortChartViewDataSeries( series.subSeries, "seriesYValue.@firstObject", false ) );
                }
            }
        }
    }

    private void sortSpreadSheetReportData( String sortingKey )
    {
        // sortingKey must not be null here; any key other than "groupAmount" sorts by name.
        boolean sortByAmount = sortingKey.equals( "groupAmount" );

        if ( transactionsRootGroup == null || transactionsRootGroup.getSubGroupesArray() == null || transactionsRootGroup.getSubGroupesArray().isEmpty() )
        {
            return;
        }

        int size = transactionsRootGroup.getSubGroupesArray().size();

        // Date-keyed groups keep their order.
        if ( !isFirstObjectDate( transactionsRootGroup ) )
        {
            // the last group stays at the end, only the others are sorted
            TransactionsGroup lastGroup = (TransactionsGroup) transactionsRootGroup.getSubGroupesArray().get( size - 1 );
            transactionsRootGroup.getSubGroupesArray().remove( lastGroup );

            if ( sortByAmount )
            {
                transactionsRootGroup.setSubGroupesArray( ArrayHelper.sortTransactionsGroup( transactionsRootGroup.getSubGroupesArray(), "groupAmount", true ) );
            }
            else
            {
                transactionsRootGroup.setSubGroupesArray( ArrayHelper.sortTransactionsGroup( transactionsRootGroup.getSubGroupesArray(), "groupName", true ) );
            }

            transactionsRootGroup.getSubGroupesArray().add( lastGroup );
        }

        // The chart is rebuilt from the group order, so it follows the sorted rows, and the stack
        // names are cleared.
        chartViewData = ChartViewData.chartViewDataWithSeries( generateSpreadSheetChartDataSeries( transactionsRootGroup.getSubGroupesArray() ) );
        chartViewData.stackNamesArray = null;
    }

    public static int totalPossibleNumberOfVisibleOptions()
    {
        int n = 0;
        // Counts the bits from 0x20000 down to 1. 0x20000 is 2^17, so the loop runs 18 times and
        // the result is 18.
        for (int i = 0x20000; i != 0; i >>= 1) {
            n++;
        }
        return n;
    }

    /**
     * Builds one entry per account, listing the transactions from fromDate to toDate, newest
     * first. Each entry has its balance before and after, starting from the balance at this
     * report's own end date and working backwards.
     */
    public List<ReportAccountDTO> calculateForecastTransactions( List<Account> accounts, Date fromDate, Date toDate )
    {
        List<ReportAccountDTO> report = new ArrayList<ReportAccountDTO>();
        // Both lists are filled with one empty entry per account first, so the set and get calls
        // by index below stay in range.
        List<Double> reportStartBalanceArray = new ArrayList<Double>( accounts.size() );
        List<List<TransactionDTO>> transactionsArrays = new ArrayList<List<TransactionDTO>>( accounts.size() );

        for ( int i = 0; i < accounts.size(); i++ )
        {
            transactionsArrays.add( new ArrayList<TransactionDTO>() );
            reportStartBalanceArray.add( 0.0 );
        }

        for ( Account account: accounts )
        {
            int balanceDisplayMode = account.getBalanceDisplayMode();
            if ( includeSheduledTransactions )
            {
                // The display mode is changed only for this calculation and is restored at the end
                // of the loop body.
                account.setBalanceDisplayMode( 7 );
            }
            else
            {
                // Clears bit 4 and keeps the rest, e.g. 7 becomes 3.
                account.setBalanceDisplayMode( balanceDisplayMode & ~4 );
            }


            ReportAccountDTO accountDTO = new ReportAccountDTO( account );
            accountDTO.setBalance( account.balanceDisplayNumber() );

            if ( ( account.entityName().equals( "CreditCardAccount" ) ) && ( account.getInfoDisplayMode().intValue() == 1 ) )
            {
                // For credit cards in info mode 1, the shown balance is reduced by the credit
                // limit; the same rule is applied to the running balance below.
                accountDTO.setBalance( accountDTO.getBalance().doubleValue() - account.getCreditLimit() );
            }

            Map<String, Double> currentBalances;

            // starting balances are taken at the report's end date
            if ( account.isInvestmentAccount() || account.isForexAccount() )
            {
                currentBalances = new HashMap<String, Double>();

                // Forex accounts get no entry for the account currency, only entries for their
                // holdings.
                if ( !account.isForexAccount() )
                {
                    currentBalances.put( account.getCurrencyName(), account.runningBalanceForDate( this.toDate, false ) );
                }

                for ( InvestmentHolding holding: account.investmentHoldings() )
                {
                    currentBalances.put( holding.getSymbol(), holding.runningBalanceForDate( this.toDate, false ) );
                }
            }
            else
            {
                double creditCardLimit = 0.0;
                currentBalances = new HashMap<String, Double>();

                if ( ( account.entityName().equals( "CreditCardAccount" ) ) && ( account.getInfoDisplayMode().intValue() == 1 ) )
                {
                    creditCardLimit = account.getCreditLimit().doubleValue();
                }

                currentBalances.put( account.getCurrencyName(), ( account.runningBalanceForDate( this.toDate, false ) ) - creditCardLimit );
            }

            // indexOf returns the first match, so an account listed twice would reuse the first
            // slot in both lists.
            List<TransactionDTO> findedTransactions = transactionsArrays.get( accounts.indexOf( account ) );

            int index = accounts.indexOf( account );

            // newest transactions first, so the balances are rolled back step by step
            List<Transaction> trns = null;
            if ( includeSheduledTransactions )
            {
                int displayMode = account.getBalanceDisplayMode() | 4;
                trns = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount( account, fromDate, toDate, displayMode );
                // Newest first, because each step undoes one transaction from the end-date
                // balance; any other order would give wrong intermediate balances.
                Collections.sort( trns, ( first, second ) -> second.date.compareTo( first.date ) );
            }
            else
            {
                int displayMode = account.getBalanceDisplayMode() & ~4;
                trns = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount( account, fromDate, toDate, displayMode );
                Collections.sort( trns, ( first, second ) -> second.date.compareTo( first.date ) );
            }

            for ( Transaction trn: trns )
            {
                // Void cheques leave the balances untouched.
                if ( trn.isVoidCheque )
                {
                    continue;
                }

                // Transactions dated before fromDate are neither listed nor rolled back, so the
                // loop stops undoing at the report's start.
                if (DateHelper.isDateEarlierThanDate( trn.date, fromDate ) )
                {
                    continue;
                }

                TransactionDTO trnDTO = new TransactionDTO();
                trnDTO.copyDataFromTransaction( trn );

                trnDTO.setUserData( trn.amount );
                // The after balance must be read before this transaction is rolled back below;
                // moving this line after the rollback would make after and before equal.
                trnDTO.setAccountBalanceAfter( ( accountBalanceFromHoldings( currentBalances, account ) ) );


                if ( trn.isInvestmentExchangeTransaction() )
                {
                    // An exchange is undone by removing the received shares on both holdings and
                    // the fee in its own currency; each key must already be in the map.
                    double newValue = (double) (currentBalances.get( trn.getFromInvestmentHolding().getSymbol() )) - trn.getFromNumberOfShares();
                    currentBalances.put( trn.getFromInvestmentHolding().getSymbol(), newValue );

                    newValue = currentBalances.get( trn.getToInvestmentHolding().getSymbol() ) - trn.getToNumberOfShares();
                    currentBalances.put( trn.getToInvestmentHolding().getSymbol(), newValue );

                    newValue = currentBalances.get( trn.getOriginalFeeCurrency() ) - trn.getOriginalFee();
                    currentBalances.put( trn.getOriginalFeeCurrency(), newValue );
                }
                else if ( trn.getTransactionType().equals( "InvestmentBuyTransaction" ) )
                {
                    String celName = trn.getAccount().getCurrencyName();
                    // Undoing a buy returns the cash and removes the shares, e.g. 10 shares at 5
                    // with fee 1 adds 51 to cash and takes 10 shares away.
                    double newAmount = ( currentBalances.get( celName ) + ( trn.getPricePerShare() * trn.getNumberOfShares() + trn.getFee() ) );
                    currentBalances.put( celName, newAmount );

                    String sname = trn.getSymbol().toUpperCase();
                    newAmount = currentBalances.get( sname ) - trn.getNumberOfShares();
                    currentBalances.put( trn.getSymbol(), newAmount );

                }
                else if ( trn.getTransactionType().equals( "InvestmentSellTransaction" ) )
                {
                    String celName = trn.getAccount().getCurrencyName();
                    // Undoing a sell takes back the net proceeds and restores the shares, e.g. 10
                    // shares at 5 with fee 1 removes 49 from cash and adds 10 shares.
                    double newAmount = ( currentBalances.get( celName ) - ( trn.getPricePerShare() * trn.getNumberOfShares() - trn.getFee() ) );
                    currentBalances.put( celName, newAmount );

                    String sname = trn.getSymbol().toUpperCase();
                    newAmount = currentBalances.get( sname ) + trn.getNumberOfShares();
                    currentBalances.put( trn.getSymbol(), newAmount );
                }
                else
                {
                    String celName = trn.getAccount().getCurrencyName();
                    double currentAmount = trn.getAmount();

                    // Forex transactions are booked under their original currency and amount,
                    // matching the holding keys built above.
                    if ( ( trn.getAccount().isForexAccount() ) )
                    {
                        celName = trn.getOriginalCurrency();
                        currentAmount = trn.getOriginalAmount();
                    }

                    // The key must already be in the map; a missing key has no value to subtract
                    // from.
                    currentBalances.put( celName , ( currentBalances.get( celName ) ) - currentAmount );
                }

                // Read only after the rollback above, so it holds the balance as it was just
                // before this transaction.
                trnDTO.setAccountBalanceBefore( ( accountBalanceFromHoldings( currentBalances, account ) ) );
                // The difference of the two balances, e.g. after 500 and before 450 gives 50, in
                // the account's balance terms rather than the raw transaction amount.
                trnDTO.setReportCurrencyAmount( trnDTO.getAccountBalanceAfter() - trnDTO.getAccountBalanceBefore() );

                findedTransactions.add( trnDTO );
            }

            // After every transaction up to fromDate has been undone, what is left is the balance
            // at the report's start.
            reportStartBalanceArray.set( index, accountBalanceFromHoldings( currentBalances, account ) );

            accountDTO.setReportStartBalance( reportStartBalanceArray.get( index ) );

            accountDTO.setTransactionsDTOArray( findedTransactions );
            report.add( accountDTO );

            // Puts back the mode saved at the start of this iteration, so the caller's account
            // keeps its own mode.
            account.setBalanceDisplayMode( balanceDisplayMode );
        }

        return report;

    }

    /**
     * Maps a filter to the single option bit that shows it. Accounts and account display mode
     * share a bit, and so do budgets and budget display mode. Both date filters give 32768, and
     * unknown filters give 0.
     */
    public static int visibleOptionForFilter( TransactionsFilter filter, Map<Integer, Object> customReportData )
    {
        if ( filter instanceof TransactionsFilterByAccounts || filter instanceof TransactionsFilterByAccountBalanceDisplayMode )
        {
            return 32;
        }

        if ( filter instanceof TransactionsFilterByBudgets || filter instanceof TransactionsFilterByBudgetBalanceDisplayMode )
        {
            return 64;
        }

        if ( filter instanceof TransactionsFilterByCategories )
        {
            return 512;
        }

        if ( filter instanceof TransactionsFilterByPayees )
        {
            return 1024;
        }

        if ( filter instanceof TransactionsFilterByTags )
        {
            return 2048;
        }

        if ( filter instanceof TransactionsFilterByTagsPredicate )
        {
            return 4096;
        }

        if ( filter instanceof TransactionsFilterBySpreadSheetPeriod )
        {
            return 32768;
        }

        if ( filter instanceof TransactionsFilterByDatesRange )
        {
            return 32768;
        }

        return 0;
    }

    /**
     * Returns the option bits for a report type. Type 0 starts from its own preset and is then
     * adjusted from the user's data choices in customReportData.
     */
    public static int visibleOptionsForPredefinedReportType( int reportType, Map<Integer, Object> customReportData )
    {
        // The preset table is built on first use and reused afterwards.
        if ( hardcodedOptions == null )
        {
            hardcodedOptions = new HashMap<Integer, Integer>();
            hardcodedOptions.put( 1, 196640 );
            hardcodedOptions.put( 2, 196640 );
            hardcodedOptions.put( 3, 196608 );
            hardcodedOptions.put( 4, 229408 );
            hardcodedOptions.put( 5, 196672 );
            hardcodedOptions.put( 6, 196672 );
            hardcodedOptions.put( 7, 467456 );
            hardcodedOptions.put( 10, 459392 );
            hardcodedOptions.put( 11, 492032 );
            hardcodedOptions.put( 16, 492032 );
            hardcodedOptions.put( 8, 467968 );
            hardcodedOptions.put( 12, 492544 );
            hardcodedOptions.put( 17, 492544 );
            hardcodedOptions.put( 14, 468992 );
            hardcodedOptions.put( 15, 493568 );
            hardcodedOptions.put( 18, 493568 );
            hardcodedOptions.put( 19, 458900 );
            hardcodedOptions.put( 20, 458900 );
            hardcodedOptions.put( 21, 458900 );
            hardcodedOptions.put( 9, 196640 );
            hardcodedOptions.put( 13, 459520 );
            hardcodedOptions.put( 0, 516129 );
        }

        int visibleOptions = 0;

        // The table has 22 entries, so only types 0 to 21 get a preset; any other type starts at
        // 0.
        if ( reportType < hardcodedOptions.size() )
        {
            visibleOptions = hardcodedOptions.get( reportType );
        }

        // the custom report type depends on the data chosen by the user
        if ( reportType == 0 )
        {
            int dataType = 0;
            // A missing or non-Integer value leaves dataType at 0, and then the preset is returned
            // unchanged.
            if ( ( customReportData.containsKey( 1 ) ) && ( customReportData.get( 1 ) instanceof Integer ) )
            {
                dataType = (Integer) ( customReportData.get( 1 ) );
            }

            int dataSubType = 0;
            if ( ( customReportData.containsKey( 8192 ) ) && ( customReportData.get( 8192 ) instanceof Integer ) )
            {
                dataSubType = (Integer) ( customReportData.get( 8192 ) );
            }

            if ( dataType != 0 )
            {
                if ( ( dataType == 1 ) || ( dataType == 2 ) )
                {
                    // Removals run before the additions below, so a bit removed here can still
                    // come back later, as 262144 does for types 256 and 512.
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, 262144 );
                }

                if ( dataType != 1 )
                {
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, 32 );
                }

                if ( dataType == 1 )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( visibleOptions, 16384 );
                }
                else
                {
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, 16384 );
                }

                if ( dataType == 2 )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( visibleOptions, 64 ), 32768 );
                }

                // Same as dataSubType != 2: bit 32768 survives only with sub type 2, even after
                // type 2 added it just above.
                if ( ( dataSubType == 0 ) || ( dataSubType != 2 ) )
                {
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, 32768 );
                }

                // Bit 16384 survives only with sub type 0 or 1.
                if ( ( dataSubType != 0 ) && ( dataSubType != 1 ) )
                {
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, 16384 );
                }

                if ( dataType == 4 || dataType == 8 )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO
                            ( visibleOptions, 512 ), 8192 ), 128 );
                }

                if ( dataType == 16 || dataType == 32 )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( visibleOptions, 1024 ), 8192 ), 128 );
                }

                if ( dataType == 64 || dataType == 128 )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( visibleOptions, 2048 ), 8192 ), 128 );
                }

                if ( dataType == 256 || dataType == 512 )
                {
                    // Spreadsheet types start again from 0 and drop everything set above.
                    // 2+4+8+16+128+131072+262144 gives 393374.
                    visibleOptions = ADD_VISIBLE_OPTION_TO ( ADD_VISIBLE_OPTION_TO  ( ADD_VISIBLE_OPTION_TO  ( ADD_VISIBLE_OPTION_TO  ( ADD_VISIBLE_OPTION_TO ( ADD_VISIBLE_OPTION_TO  ( ADD_VISIBLE_OPTION_TO ( 0, 2 ), 4 ), 8 ), 16  ), 128 ) , 131072 ) , 262144 );
                }
            }
        }

        return visibleOptions;
    }

}
