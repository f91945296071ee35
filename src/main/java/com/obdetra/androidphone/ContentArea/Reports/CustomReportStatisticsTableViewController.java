/*
 * Shows a custom report's statistics as one list row. The row is inflated from a layout and filled
 * from a StatisticsReportDTO, which is the group object of the report's transactionsRootGroup.
 * commonInit installs an InnerAdapter whose getCount is fixed at 1. setReport stores the report in
 * the inherited report field and calls reloadTableData, which only notifies the adapter; the list
 * then calls getView, which reads the current report. Every getView call inflates a fresh cell and
 * fills it only when the report, its root group and the group object are all non-null.
 */
package com.obdetra.androidphone.ContentArea.Reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdetra.androidphone.ContentArea.Reports.TableView.ReportTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.StatisticsReportDTO;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The three constructors only pass their arguments on to ReportTableViewController. The adapter is
 * not created here but in the overridden commonInit, so the statistics adapter exists only once
 * that hook has run.
 */
public class CustomReportStatisticsTableViewController extends ReportTableViewController {

    /**
     * The one adapter for this table, created in commonInit. reloadTableData and setReport both
     * dereference it, so calling either before commonInit would throw a NullPointerException.
     */
    private InnerAdapter statisticsAdapter;

    public CustomReportStatisticsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomReportStatisticsTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomReportStatisticsTableViewController(Context context, View parentView) {
        super(context, parentView);
    }

    @Override
    protected void commonInit() {
        super.commonInit();

        // Both resource ids are 0 because getView inflates its own layout and never uses
        // ArrayAdapter's default view creation. The adapter holds no strings; its row count comes
        // from the getCount override, not from any list contents.
        this.statisticsAdapter = new InnerAdapter(this.getContext(), 0, 0);

        // Registering the adapter makes the list ask it for its single row. Until this runs the
        // list has nothing to draw.
        this.setAdapter(statisticsAdapter);
    }

    @Override
    public void reloadTableData() {
        // No data is copied into the adapter. Notifying it only makes the list request the row
        // again, and getView reads the report field at that moment, so it always reflects the
        // latest setReport.
        this.statisticsAdapter.notifyDataSetChanged();
    }

    @Override
    public void setReport(CustomReport report) {
        // report is an inherited field that InnerAdapter.getView reads directly. A null report is
        // accepted and yields a cell that shows only the layout's default text.
        this.report = report;

        // Without this reload the list would keep showing the cell built from the previous report
        // until something else redraws it.
        this.reloadTableData();
    }

    /**
     * A non-static inner class, so getView can reach the outer report field and getResources
     * without any extra arguments.
     */
    protected class InnerAdapter extends ArrayAdapter<String>
    {

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            // Always one row, however many items the ArrayAdapter holds: the whole statistics
            // sheet is a single cell.
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is fetched from the adapter's context on each call rather than cached.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false because the list attaches the returned view itself; parent is
            // passed only so the root's layout params are resolved. convertView is ignored, so
            // every redraw builds a new cell.
            View v = inflater.inflate(R.layout.cell_custom_reports_statistics, parent, false);

            // All three links are checked before the cast. If any is null, nothing below runs and
            // the freshly inflated layout is returned as is.
            if(report != null && report.transactionsRootGroup != null && report.transactionsRootGroup.getGroupObject() != null) {

                // The cast requires the group object to be a StatisticsReportDTO; any other type
                // throws ClassCastException here. Each average and total below is turned into an
                // absolute-value currency string and then passed with its currency name to
                // formatAmountWithCurrencyFixForAED. The two total captions read LBL_ALL_TIMES
                // when getPeriod() returns 7 and the library's LBL_TOTAL_FOR_PERIOD for any other
                // value.
                StatisticsReportDTO statisticsReportDTO = (StatisticsReportDTO)report.transactionsRootGroup.getGroupObject();

                ((TextView)v.findViewById(R.id.expensesDailyAvgAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.stringFromCurrencyNumberAbs(statisticsReportDTO.getExpensesDailyAvarage(), statisticsReportDTO.getExpensesCurrencyName()),
                                                            statisticsReportDTO.getExpensesCurrencyName()));

                ((TextView)v.findViewById(R.id.expensesMonthlyAvgAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.stringFromCurrencyNumberAbs(statisticsReportDTO.getExpensesMonthlyAvarage(), statisticsReportDTO.getExpensesCurrencyName()),
                                                            statisticsReportDTO.getExpensesCurrencyName()));

                ((TextView)v.findViewById(R.id.expensesYearlyAvgAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.stringFromCurrencyNumberAbs(statisticsReportDTO.getExpensesYearlyAvarage(), statisticsReportDTO.getExpensesCurrencyName()),
                                                            statisticsReportDTO.getExpensesCurrencyName()));

                ((TextView)v.findViewById(R.id.expensesAllTimeTotalLabel)).setText(statisticsReportDTO.getPeriod() == 7 ? R.string.LBL_ALL_TIMES : com.obdetra.libmoneywiz.R.string.LBL_TOTAL_FOR_PERIOD);

                ((TextView)v.findViewById(R.id.expensesAllTimeTotalAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.stringFromCurrencyNumberAbs(statisticsReportDTO.getExpensesAllTimeTotal(), statisticsReportDTO.getExpensesCurrencyName()),
                                                            statisticsReportDTO.getExpensesCurrencyName()));

                ((TextView)v.findViewById(R.id.incomesDailyAvgAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.stringFromCurrencyNumberAbs(statisticsReportDTO.getIncomesDailyAvarage(), statisticsReportDTO.getExpensesCurrencyName()),
                                                            statisticsReportDTO.getExpensesCurrencyName()));

                ((TextView)v.findViewById(R.id.incomesMonthlyAvgAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.stringFromCurrencyNumberAbs(statisticsReportDTO.getIncomesMonthlyAvarage(), statisticsReportDTO.getExpensesCurrencyName()),
                                                            statisticsReportDTO.getExpensesCurrencyName()));

                ((TextView)v.findViewById(R.id.incomesYearlyAvgAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.stringFromCurrencyNumberAbs(statisticsReportDTO.getIncomesYearlyAvarage(), statisticsReportDTO.getExpensesCurrencyName()),
                                                            statisticsReportDTO.getExpensesCurrencyName()));

                ((TextView)v.findViewById(R.id.incomesAllTimeTotalLabel)).setText(statisticsReportDTO.getPeriod() == 7 ? R.string.LBL_ALL_TIMES : com.obdetra.libmoneywiz.R.string.LBL_TOTAL_FOR_PERIOD);

                ((TextView)v.findViewById(R.id.incomesAllTimeTotalAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.stringFromCurrencyNumberAbs(statisticsReportDTO.getIncomesAllTimeTotal(), statisticsReportDTO.getExpensesCurrencyName()),
                                                            statisticsReportDTO.getExpensesCurrencyName()));

                // The name labels and amount labels are collected in matching order, so index i in
                // both lists refers to the same rank of top expense category in the loop below.
                List<TextView> namesLabels = new ArrayList<TextView>();
                namesLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesNameLabel1));
                namesLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesNameLabel2));
                namesLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesNameLabel3));
                namesLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesNameLabel4));
                namesLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesNameLabel5));

                List<TextView> amountLabels = new ArrayList<TextView>();
                amountLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesAmountLabel1));
                amountLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesAmountLabel2));
                amountLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesAmountLabel3));
                amountLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesAmountLabel4));
                amountLabels.add((TextView)v.findViewById(R.id.topExpenseCategoriesAmountLabel5));

                // There are always exactly five slots, whatever the DTO holds. For example, with
                // two category names, slots 0 and 1 get data and slots 2 to 4 get LBL_NA. Only the
                // names array's size is checked, so the amounts and percents arrays must be at
                // least as long, or get(i) throws.
                for(int i=0; i<5; i++) {

                    if(i<statisticsReportDTO.getTopExpenseCategoriesNamesArray().size()) {
                        String name = statisticsReportDTO.getTopExpenseCategoriesNamesArray().get(i);
                        Number amount = statisticsReportDTO.getTopExpenseCategoriesAmountsArray().get(i);
                        Number percent = statisticsReportDTO.getTopExpenseCategoriesPercentsArray().get(i);

                        namesLabels.get(i).setText(name);
                        // The text has the shape amount with currency, a slash, the percent value,
                        // then a literal percent sign from %%. If the helpers return "$120.00" and
                        // "35", the label reads "$120.00/35%". The percent is formatted through
                        // stringFromCurrencyNumberAbs with the same currency name, and the amount
                        // uses formatAmountWithCurrency rather than the AED variant used for the
                        // averages.
                        amountLabels.get(i).setText(String.format(Locale.getDefault(), "%s/%s%%",
                                                                  NumberFormatHelper.formatAmountWithCurrency(
                                                                          NumberFormatHelper.stringFromCurrencyNumberAbs(amount, statisticsReportDTO.getTopExpenseCategoriesCurrencyName()),
                                                                          statisticsReportDTO.getTopExpenseCategoriesCurrencyName()
                                                                   ),
                                                                  NumberFormatHelper.stringFromCurrencyNumberAbs(percent, statisticsReportDTO.getTopExpenseCategoriesCurrencyName())));
                    }
                    else
                    {
                        // Unused slots are set to LBL_NA explicitly; otherwise they would keep the
                        // layout's default text.
                        namesLabels.get(i).setText(R.string.LBL_NA);
                        amountLabels.get(i).setText(R.string.LBL_NA);
                    }
                }

                // Five payee slots follow the same pattern as the categories, with their own label
                // ids and the payees' currency name.
                List<TextView> namesLabelsPayees = new ArrayList<TextView>();
                namesLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesNameLabel1));
                namesLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesNameLabel2));
                namesLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesNameLabel3));
                namesLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesNameLabel4));
                namesLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesNameLabel5));

                List<TextView> amountLabelsPayees = new ArrayList<TextView>();
                amountLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesAmountLabel1));
                amountLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesAmountLabel2));
                amountLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesAmountLabel3));
                amountLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesAmountLabel4));
                amountLabelsPayees.add((TextView)v.findViewById(R.id.topExpensePayeesAmountLabel5));

                for(int i=0; i<5; i++) {

                    // As for categories, only the names array's size decides whether slot i is
                    // filled; the amounts and percents arrays are indexed without their own bounds
                    // check.
                    if(i<statisticsReportDTO.getTopExpensePayeesNamesArray().size())
                    {
                        String name = statisticsReportDTO.getTopExpensePayeesNamesArray().get(i);
                        Number amount = statisticsReportDTO.getTopExpensePayeesAmountsArray().get(i);
                        Number percent = statisticsReportDTO.getTopExpensePayeesPercentsArray().get(i);

                        // The amount is made absolute before the currency symbol is added, so a
                        // negative payee amount is shown without its sign.
                        String tmpAmount = NumberFormatHelper.stringFromCurrencyNumberAbs(amount, statisticsReportDTO.getTopExpensePayeesCurrencyName());
                        namesLabelsPayees.get(i).setText(name);
                        amountLabelsPayees.get(i).setText(String.format(Locale.getDefault(), "%s/%s%%",
                                                                        NumberFormatHelper.formatAmountWithCurrency(
                                                                                tmpAmount,
                                                                                statisticsReportDTO.getTopExpensePayeesCurrencyName()
                                                                        ),
                                                                        NumberFormatHelper.stringFromCurrencyNumberAbs(percent, statisticsReportDTO.getTopExpensePayeesCurrencyName())));
                    }
                    else
                    {
                        namesLabelsPayees.get(i).setText(R.string.LBL_NA);
                        amountLabelsPayees.get(i).setText(R.string.LBL_NA);
                    }
                }

                // Income categories show only the top entry, index 0, in a single pair of labels
                // instead of a five-slot list.
                TextView topIncomeCategoriesNameLabel1 = ((TextView)v.findViewById(R.id.topIncomeCategoriesNameLabel1));

                TextView topIncomeCategoriesAmountLabel1 = ((TextView)v.findViewById(R.id.topIncomeCategoriesAmountLabel1));

                // An empty names array sets both labels to LBL_NA; a non-empty one uses element 0
                // of the names, amounts and percents arrays in the same "%s/%s%%" shape.
                if(statisticsReportDTO.getTopIncomeCategoriesNamesArray().size() > 0) {
                    String name = statisticsReportDTO.getTopIncomeCategoriesNamesArray().get(0);
                    Number amount = statisticsReportDTO.getTopIncomeCategoriesAmountsArray().get(0);
                    Number percent = statisticsReportDTO.getTopIncomeCategoriesPercentsArray().get(0);

                    String tmpAmount = NumberFormatHelper.stringFromCurrencyNumberAbs(amount, statisticsReportDTO.getTopIncomeCategoriesCurrencyName());
                    topIncomeCategoriesNameLabel1.setText(name);
                    topIncomeCategoriesAmountLabel1.setText(String.format(Locale.getDefault(), "%s/%s%%",
                                                                          NumberFormatHelper.formatAmountWithCurrency(
                                                                                  tmpAmount,
                                                                                  statisticsReportDTO.getTopIncomeCategoriesCurrencyName()
                                                                          ),
                                                                          NumberFormatHelper.stringFromCurrencyNumberAbs(percent, statisticsReportDTO.getTopIncomeCategoriesCurrencyName())));
                }
                else
                {
                    topIncomeCategoriesNameLabel1.setText(R.string.LBL_NA);
                    topIncomeCategoriesAmountLabel1.setText(R.string.LBL_NA);
                }

                // Income payees get the same single-entry handling, read through the
                // getTopIncomePayee accessors and their own currency name.
                TextView topIncomePayeesNameLabel1 = ((TextView)v.findViewById(R.id.topIncomePayeesNameLabel1));

                TextView topIncomePayeesAmountLabel1 = ((TextView)v.findViewById(R.id.topIncomePayeesAmountLabel1));

                if(statisticsReportDTO.getTopIncomePayeeNamesArray().size() > 0) {
                    String name = statisticsReportDTO.getTopIncomePayeeNamesArray().get(0);
                    Number amount = statisticsReportDTO.getTopIncomePayeeAmountsArray().get(0);
                    Number percent = statisticsReportDTO.getTopIncomePayeePercentsArray().get(0);

                    String tmpAmount = NumberFormatHelper.stringFromCurrencyNumberAbs(amount, statisticsReportDTO.getTopIncomePayeeCurrencyName());
                    topIncomePayeesNameLabel1.setText(name);
                    topIncomePayeesAmountLabel1.setText(String.format(Locale.getDefault(), "%s/%s%%",
                                                                      NumberFormatHelper.formatAmountWithCurrency(
                                                                              tmpAmount,
                                                                              statisticsReportDTO.getTopIncomePayeeCurrencyName()
                                                                      ),
                                                                      NumberFormatHelper.stringFromCurrencyNumberAbs(percent, statisticsReportDTO.getTopIncomePayeeCurrencyName())));
                }
                else
                {
                    topIncomePayeesNameLabel1.setText(R.string.LBL_NA);
                    topIncomePayeesAmountLabel1.setText(R.string.LBL_NA);
                }

                ((TextView)v.findViewById(R.id.currentNetworthDateLabel)).setText(
                        DateHelper.stringDateValue(statisticsReportDTO.getCurrentNetWorthDate())
                );

                ((TextView)v.findViewById(R.id.currentNetworthAmountLabel)).setText(
                    NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                            NumberFormatHelper.stringFromCurrencyNumber(statisticsReportDTO.getCurrentNetWorthAmount(), statisticsReportDTO.getNetWorthCurrencyName()),
                            statisticsReportDTO.getNetWorthCurrencyName()
                    )
                );

                // Net worth amounts, here and for the current value above, go through
                // stringFromCurrencyNumber rather than the Abs variant, so a negative net worth
                // keeps its sign. All three amounts share getNetWorthCurrencyName.
                TextView highestNetworthDateLabel = ((TextView)v.findViewById(R.id.highestNetworthDateLabel));

                // The highest net worth date may be null. In that case the label is set to an
                // empty string instead of passing null to DateHelper.
                if(statisticsReportDTO.getHigestNetWorthDate() != null)
                {
                    highestNetworthDateLabel.setText(
                        DateHelper.stringDateValue(statisticsReportDTO.getHigestNetWorthDate())
                    );
                }
                else
                {
                    highestNetworthDateLabel.setText("");
                }

                ((TextView)v.findViewById(R.id.highestNetworthAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                                NumberFormatHelper.stringFromCurrencyNumber(statisticsReportDTO.getHigestNetWorthAmount(), statisticsReportDTO.getNetWorthCurrencyName()),
                                statisticsReportDTO.getNetWorthCurrencyName()
                        )
                );

                // The lowest net worth date gets the same null handling: a missing date leaves the
                // label empty while its amount is still formatted.
                TextView lowestNetworthDateLabel = ((TextView)v.findViewById(R.id.lowestNetworthDateLabel));

                if(statisticsReportDTO.getLowestNetWorthDate() != null)
                {
                    lowestNetworthDateLabel.setText(
                            DateHelper.stringDateValue(statisticsReportDTO.getLowestNetWorthDate())
                    );
                }
                else
                {
                    lowestNetworthDateLabel.setText("");
                }

                ((TextView)v.findViewById(R.id.lowestNetworthAmountLabel)).setText(
                        NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                                NumberFormatHelper.stringFromCurrencyNumber(statisticsReportDTO.getLowestNetWorthAmount(), statisticsReportDTO.getNetWorthCurrencyName()),
                                statisticsReportDTO.getNetWorthCurrencyName()
                        )
                );

                ((TextView)v.findViewById(R.id.transactionsCountExpensesAmountLabel)).setText(
                        Integer.toString(statisticsReportDTO.getTotalExpenseTransactionsCount())
                );

                ((TextView)v.findViewById(R.id.transactionsCountIncomesAmountLabel)).setText(
                        Integer.toString(statisticsReportDTO.getTotalIncomeTransactionsCount())
                );

                ((TextView)v.findViewById(R.id.transactionsCountReconcileAmountLabel)).setText(
                        Integer.toString(statisticsReportDTO.getTotalReconcileTransactionsCount())
                );

                ((TextView)v.findViewById(R.id.transactionsCountTransferAmountLabel)).setText(
                        Integer.toString(statisticsReportDTO.getTotalTransferTransactionsCount())
                );

                ((TextView)v.findViewById(R.id.transactionsCountRefundAmountLabel)).setText(
                        Integer.toString(statisticsReportDTO.getTotalRefundTransactionsCount())
                );

                ((TextView)v.findViewById(R.id.startDateLabel)).setText(
                        getResources().getString(
                            R.string.LBL_A_AT_B,
                            DateHelper.stringDateValue(statisticsReportDTO.getFromDate()),
                            DateHelper.stringTimeValue(statisticsReportDTO.getFromDate()))
                );

                ((TextView)v.findViewById(R.id.endDateLabel)).setText(
                        getResources().getString(
                                R.string.LBL_A_AT_B,
                                DateHelper.stringDateValue(statisticsReportDTO.getToDate()),
                                DateHelper.stringTimeValue(statisticsReportDTO.getToDate()))
                );
            }

            // Before this return, the five transaction counts are written as plain integers via
            // Integer.toString. The start and end labels each fill LBL_A_AT_B with the date string
            // and the time string of the same DTO date. The view is returned whether it was filled
            // or left as inflated.
            return v;
        }
    }
}
