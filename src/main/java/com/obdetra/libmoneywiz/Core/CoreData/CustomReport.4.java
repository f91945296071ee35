package com.obdetra.libmoneywiz.Core.CoreData;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterBySpreadSheetPeriod;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A saved custom report whose rows, columns and filters are stored as a serialized filter list,
 * and which builds its spreadsheet into transactionsRootGroup and chartViewData.
 */
public class CustomReport extends SyncObject implements Serializable
{
    public TransactionsGroup transactionsRootGroup;
    private Integer mainDataType = 0;
    public ChartViewData chartViewData = new ChartViewData();
    private Date fromDate;
    private Date toDate;
    private byte[] filtersArray;
    public String currencyName;
    
    /**
     * Builds a rows-by-columns table of converted amounts. Rows and columns whose cells are all
     * near zero are dropped. A total column is appended to each row and a final total row is
     * appended, whose last cell is the grand total.
     */
    private void generatePredefinedSpreadSheetReport() throws Exception
    {
        User user = this.getUser();
        ObdeTraManager mmMan = ObdeTraManager.sharedManager();
        
        // A mainDataType of 256 sets the expenses flag that is passed to the transaction query;
        // every other value clears it.
        boolean expenses = (mainDataType == 256);
        ArrayList<TransactionsFilter> filters = this.convertByteArrayToArrayList(filtersArray);
        // The stored filter list is read by position: entry 0 defines the rows and entry 1 defines
        // the columns.
        TransactionsFilter rowsFilter = filters.get(0);
        rowsFilter.setUser(user);
        TransactionsFilter colsFilter = filters.get(1);
        colsFilter.setUser(user);
        
        List<Category> selectedCategoriesArray = new ArrayList<Category>();
        TransactionsFilterByCategories catObj = (TransactionsFilterByCategories) this.getTransactionFilterOfClass(TransactionsFilterByCategories.class);
        if (catObj != null)
        {
            List<Object> list = catObj.userFilterObjectsArray();
            if (list != null)
            {
                for (int i = 0; i < list.size(); i++) selectedCategoriesArray.add((Category) list.get(i));
            }
        }
        
        List<Transaction> transactions = this.filteredTransactionsForUser(user, filters, expenses);
        
        List<Object> cols = colsFilter.userFilterObjectsArray();
        // The pattern is passed as a builder to the date calculations, and the same builder is
        // later read back to format the period labels, so labels and periods share one format.
        StringBuilder dutDateFormat = new StringBuilder("dd/MM/yyyy");
        List<Date> dates = null;
        boolean isPeriodColumns = colsFilter instanceof TransactionsFilterBySpreadSheetPeriod;
        if (isPeriodColumns)
        {
            TransactionsFilterBySpreadSheetPeriod periodObj = (TransactionsFilterBySpreadSheetPeriod) colsFilter;
            dates = (List<Date>) DateHelper.calculateApropriateDatesFromDate(fromDate, toDate, periodObj.getPeriod(), dutDateFormat);
            
            // the last date only closes the final period
            cols = new ArrayList<Object>(dates);
            cols.remove(cols.size() - 1);
        }
        
        TransactionsGrouper group = rowsFilter.convertToTransactionsGrouper();
        boolean isPeriodRows = rowsFilter instanceof TransactionsFilterBySpreadSheetPeriod;
        if (isPeriodRows && group instanceof TransactionsGrouperByDatesRanges)
        { 
            TransactionsGrouperByDatesRanges groupBySpreadSheetPeriod = (TransactionsGrouperByDatesRanges) group;
            TransactionsFilterBySpreadSheetPeriod rowTransactionsFilterBySpreadSheetPeriod = (TransactionsFilterBySpreadSheetPeriod) rowsFilter;
            
            dates = (List<Date>) DateHelper.calculateApropriateDatesFromDate(fromDate, toDate, rowTransactionsFilterBySpreadSheetPeriod.getPeriod(), dutDateFormat);
            // If no period boundaries come back, the whole fromDate to toDate range becomes a
            // single row period.
            if (dates.size() <= 0) dates = Arrays.asList(this.fromDate, this.toDate);
            
            List <Object> groupDateObjects = new ArrayList<Object>();
            for (int i = 0; i < dates.size(); i++) groupDateObjects.add(dates.get(i));

            groupBySpreadSheetPeriod.groupByObjects = groupDateObjects;
        }
        
        List<TransactionsGroup> rows = group.groupTransactions(transactions);
        // The cell matrix is zero-filled with one list per row and one entry per column, so the
        // loop below can add to any cell by index.
        List<List<Double>> grandTotal = new ArrayList<List<Double>>();
        for (int i = 0; i < rows.size(); i++)
        {
            List<Double> subList = new ArrayList<Double>();
            for (int j = 0; j < cols.size(); j++)
            {
                Double zero = 0.0;
                subList.add(zero);
            }
            grandTotal.add(subList);
        }
        
        for (TransactionsGroup i: rows)
        {
            int i_index = rows.indexOf(i);
            for (Object j: cols)
            {
                int j_index = cols.indexOf(j);
                for (Transaction tr: (List<Transaction>) (List) i.getTransactionsArray())
                {
                    String txCurrency = tr.getAccount().getCurrencyName();
                    
                    Double txAmount = null;
                    // The row amount is chosen in this order: the share on the row's own category,
                    // then the share on the selected categories when both sides have categories,
                    // and otherwise the whole transaction amount.
                    if (i.getGroupObject() instanceof Category)
                    {
                        Category iCat = (Category) i.getGroupObject();
                        txAmount = tr.amountOnCategory(iCat);
                    }
                    else if (selectedCategoriesArray.size() > 0 && tr.categoriesCount() > 0)
                    {
                        txAmount = tr.amountOnCategories(selectedCategoriesArray);
                    }
                    else
                    {
                        txAmount = tr.getAmount();
                    }
                    
                    if (j instanceof Account)
                    {
                        Account jAccount = (Account) j;
                        // A transaction from another account does not count in this account's
                        // column.
                        if (tr.getAccountId().longValue() != jAccount.getId().longValue()) txAmount = null;
                    }
                    else if (j instanceof Category)
                    {
                        Category jCategory = (Category) j;
                        // An uncategorized transaction falls entirely into the fake category
                        // column; every other category column takes only its own share.
                        if (jCategory instanceof CategoryFake && tr.categoriesAssigments().isEmpty())
                            txAmount = tr.getAmount();
                        else
                            txAmount = tr.amountOnCategory(jCategory);
                    }
                    else if (j instanceof Payee)
                    {
                        Payee jPayee = (Payee) j;
                        // A transaction with no payee is not excluded from any payee column.
                        if (tr.getPayeeId() != null && tr.getPayeeId().longValue() != jPayee.getId().longValue()) txAmount = null;
                    }
                    else if (j instanceof Tag)
                    {
                        Tag jTag = (Tag) j;
                        if (!tr.getTags().contains(jTag)) txAmount = null;
                    }
                    else if (j instanceof Date)
                    {
                        // The dates list still holds every boundary, including the final one
                        // removed from cols, so column j covers dates[j] to dates[j+1] and the
                        // index never runs past the end.
                        if (!DateHelper.isDateFromToEnd(dates.get(j_index), dates.get(j_index+1), tr.getDate()))
                        {
                            txAmount = null;
                        }
                    }
                                        
                    if (txAmount != null)
                    {
                        // Each amount is converted into the report currency before it is summed,
                        // so cells never mix currencies.
                        double newTotalValue = CurrencyConverter.convertCurrency(this.currencyName, txCurrency, txAmount);
                        newTotalValue += grandTotal.get(i_index).get(j_index);
                        grandTotal.get(i_index).set(j_index, newTotalValue);
                    }
                }
            }
        }
        
        // remove redundant columns and rows
        List <Integer> eradicatedRows = new ArrayList<Integer>();
        List <Integer> eradicatedColumns = new ArrayList<Integer>();
        for (int i_index = 0; i_index < grandTotal.size(); i_index++)
        {
            boolean removeRow = true;
            for (Double j : grandTotal.get(i_index))
            {
                // Values within 0.00001 of zero count as empty, so sums that cancel to rounding
                // noise still remove the row or column.
                if (Math.abs(j) > 0.00001)
                {
                    removeRow = false;
                    break;
                }
            }
            
            if (removeRow) eradicatedRows.add(i_index);
        }
        
        for (int j_index = 0; j_index < cols.size(); j_index++)
        {
            boolean removeColumn = true;
            for (List<Double> i : grandTotal)
            {
                if (Math.abs(i.get(j_index)) > 0.00001)
                {
                    removeColumn = false;
                    break;
                }
            }
            
            if (removeColumn) eradicatedColumns.add(j_index);            
        }
        
        // Indices are removed from last to first so earlier indices stay valid. The int cast
        // selects remove by index rather than remove by value.
        for (int i_index = eradicatedRows.size() - 1; i_index >= 0; i_index--)
        {
            grandTotal.remove((int) eradicatedRows.get(i_index));
            rows.remove((int) eradicatedRows.get(i_index));
        }
        
        // Each column is removed from both the header list and every row so that they stay
        // aligned.
        for (int j_index = eradicatedColumns.size() - 1; j_index >= 0; j_index--)
        {
            cols.remove((int) eradicatedColumns.get(j_index));
            for (List<Double> i : grandTotal)
            {
                i.remove((int) eradicatedColumns.get(j_index));
            }
        }
        
        List<Double> rowTotalValues = new ArrayList<Double>();
        List<Double> colTotalValues = new ArrayList<Double>();
        for (int row_i = 0; row_i < grandTotal.size(); row_i++)
        {
            double rowTotal = 0;
            for (double j : grandTotal.get(row_i)) rowTotal += j;
            rowTotalValues.add(rowTotal);
        }
        
        // When every row was removed, a single 0.0 entry makes the grand total below come out as
        // 0.
        if (rowTotalValues.isEmpty()) rowTotalValues.add(0.0);
        
        for (int col_i = 0; col_i < cols.size(); col_i++)
        {
            double colTotal = 0;
            for (List<Double> i : grandTotal) colTotal += i.get(col_i);
            colTotalValues.add(colTotal);
        }
        
        // colTotalValues ends up one longer than cols. Its extra last entry is the sum of all row
        // totals and sits under the rows' total column.
        if (rowTotalValues.size() > 0)
        {
            double vertTotal = 0;
            for (double j: rowTotalValues) vertTotal += j;
            colTotalValues.add(vertTotal);
        }
        
        List<TransactionsGroup> rootData = new ArrayList<TransactionsGroup>(); // contains grouped horizontal name displays with subgroups of vertical name and amount
        for (int i_index = 0; i_index < rows.size(); i_index++)
        {
            TransactionsGroup i = rows.get(i_index);
            List<TransactionsGroup> colsData = new ArrayList<TransactionsGroup>(); // contains subgroups of vertical name and amount
            for (int j_index = 0; j_index < cols.size(); j_index++)
            {
                Object j = cols.get(j_index);
                String jItemName = "";
                if (isPeriodColumns && j instanceof Date)
                {
                    jItemName = DateHelper.dateToString((Date) j, dutDateFormat.toString());
                }
                else
                {
                    try
                    {
                        // Any column object without a public getName throws here; the error is
                        // logged and the label stays empty.
                        Method method = j.getClass().getMethod("getName");
                        if (method != null)
                        {
                            method.setAccessible(true);
                            jItemName = (String) method.invoke(j);
                        }
                    } catch (Exception ex)
                    {
                        Log.e("CustomReport", "Exception: " + ex.getMessage());
                    }
                }
                
                TransactionsGroup tmpHelperData = TransactionsGroup.groupWithName(jItemName, null);
                tmpHelperData.setGroupObject(j);
                tmpHelperData.setGroupAmount(grandTotal.get(i_index).get(j_index));
                tmpHelperData.setGroupAmountPercent(0.0);
                List<Object> arr = new ArrayList<Object>();
                arr.add("AMOUNT"); arr.add("CURRENCY_NAME");
                tmpHelperData.setGroupValuesNamesArray(arr);
                List <Object> valuesArr = new ArrayList<Object>();
                valuesArr.add(tmpHelperData.getGroupAmount()); valuesArr.add(this.currencyName);
                tmpHelperData.setGroupValuesArray(valuesArr);
                colsData.add(tmpHelperData);
            }
            
            // add total column
            TransactionsGroup tmpHelperData = TransactionsGroup.groupWithName(mmMan.LSTR("LBL_TOTAL"), null);
            tmpHelperData.setGroupAmount(rowTotalValues.get(i_index));
            tmpHelperData.setGroupAmountPercent(0.0);
            List<Object> arr = new ArrayList<Object>();
            arr.add("AMOUNT"); arr.add("CURRENCY_NAME");
            tmpHelperData.setGroupValuesNamesArray(arr);
            List <Object> valuesArr = new ArrayList<Object>();
            valuesArr.add(tmpHelperData.getGroupAmount()); valuesArr.add(this.currencyName);
            tmpHelperData.setGroupValuesArray(valuesArr);
            colsData.add(tmpHelperData);
            
            String iItemName = i.getGroupName();
            if (isPeriodRows)
            {
                // For period rows the group object is expected to be the period's start Date.
                iItemName = DateHelper.dateToString((Date) i.getGroupObject(), dutDateFormat.toString());
            }
            
            TransactionsGroup rowData = TransactionsGroup.groupWithName(iItemName, null);
            // The color is chosen by the row's position after empty rows have been removed.
            rowData.setGroupColor(MWColorHelper.predefinedColor(i_index));
            rowData.setGroupObject(i.getGroupObject());
            rowData.setGroupAmount(rowTotalValues.get(i_index));
            rowData.setGroupAmountPercent(0.0);
            rowData.setGroupIconFilename(i.getGroupIconFilename());
            rowData.setSubGroupesArray(colsData);
            rootData.add(rowData);
        }
        
        // add last row 
        TransactionsGroup righttmpHelperData = TransactionsGroup.groupWithName(mmMan.LSTR("LBL_TOTAL"), null);
        righttmpHelperData.setGroupColor(null);
        righttmpHelperData.setGroupAmount(0.0);
        righttmpHelperData.setGroupAmountPercent(0.0);
        righttmpHelperData.setGroupIconFilename(null);

        List<TransactionsGroup> rowsData = new ArrayList<TransactionsGroup>(); // vertical total
        for (double i: colTotalValues)
        {
                TransactionsGroup tmpHelperData = TransactionsGroup.groupWithName("", null);
                tmpHelperData.setGroupAmount(i);
                List<Object> arr = new ArrayList<Object>();
                arr.add("AMOUNT"); arr.add("CURRENCY_NAME");
                tmpHelperData.setGroupValuesNamesArray(arr);
                List <Object> valuesArr = new ArrayList<Object>();
                valuesArr.add(tmpHelperData.getGroupAmount()); valuesArr.add(this.currencyName);
                tmpHelperData.setGroupValuesArray(valuesArr);
                rowsData.add(tmpHelperData);
        }

        righttmpHelperData.setSubGroupesArray(rowsData);
        rootData.add(righttmpHelperData);
        transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
        transactionsRootGroup.setSubGroupesArray(new ArrayList<TransactionsGroup>(rootData));

        transactionsRootGroup.setGroupAmount(0.0);
        transactionsRootGroup.setGroupAmountPercent(0.0);

        this.chartViewData = ChartViewData.chartViewDataWithSeries(this
                .generateSpreadSheetChartDataSeries(transactionsRootGroup.getSubGroupesArray()));
        // The chart is built from the same row groups, including the total row. Stack names are
        // cleared after it is built.
        this.chartViewData.stackNamesArray = null;
    }
}
