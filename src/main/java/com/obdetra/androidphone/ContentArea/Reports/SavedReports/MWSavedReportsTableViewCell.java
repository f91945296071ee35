/*
 * Builds one row view for a saved report list. Each constructor inflates the cell_reports_table
 * layout into this RelativeLayout and keeps its icon, name and date views. setReport stores the
 * report and its list position, then fills in the name, the formatted creation date and an icon
 * chosen from the report's kind. refreshCell repeats that with the stored values, so setReport
 * must run before refreshCell or getReport has a report to use.
 */
package com.obdetra.androidphone.ContentArea.Reports.SavedReports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.brivivik.androidphone_free.R;

public class MWSavedReportsTableViewCell extends RelativeLayout
{
    /**
     * Row position passed in by the adapter; it is only stored here and handed back to setReport
     * by refreshCell.
     */
    private int indexPath;

    private ImageView iconImageView;
    private TextView descLabel;
    private TextView detailLabel1;

    /**
     * Report shown by this cell, null until setReport is first called; the list's click handlers
     * read it through getReport.
     */
    private CustomReport report;

        public MWSavedReportsTableViewCell(Context context) {
            super(context);
            commonInit();
        }

        public MWSavedReportsTableViewCell(Context context, AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public MWSavedReportsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            commonInit();
        }

        private void commonInit() {
            LayoutInflater inflater = (LayoutInflater)  getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false so the inflated tree is not attached during inflation; addView
            // on the next line adds it as this layout's child.
            View view = inflater.inflate(R.layout.cell_reports_table, this, false);
            addView(view);

            this.iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
            this.descLabel = (TextView) view.findViewById(R.id.descLabel);
            this.detailLabel1 = (TextView) view.findViewById(R.id.detailLabel1);

            // Skipped in the layout editor preview, where isInEditMode is true, so the custom font
            // is applied only at run time.
            if (!this.isInEditMode())
                GraphicsHelper.applyCustomFont(getContext(), this);

        }

        public CustomReport getReport()
        {
            return this.report;
        }

        public void refreshCell()
        {
            // Re-renders from the stored fields, so setReport must have run at least once; with a
            // null report, getName throws a NullPointerException.
            this.setReport(this.report, this.indexPath);
        }

        public void setReport(CustomReport report, int indexPath)
        {
            this.indexPath = indexPath;
            this.report = report;

            this.descLabel.setText(this.report.getName());
            this.detailLabel1.setText(DateHelper.stringDateValue(this.report.getCreationDate()));

            // pick the icon from the main data type, chart type or predefined report type
            if (this.report.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || this.report.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes)
            {
                // Expense and income spreadsheet reports get this icon whatever their chart type,
                // because this test runs before the chart-type checks.
                this.iconImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.saved_report_icon_spreadsheet));
            }
            else
            {
                // Chart type is checked before the predefined type, so a graph, bar or pie report
                // gets its chart icon even if it is also a predefined report.
                if (this.report.getChartType() == CustomReport.CustomReportChartType.CustomReportChartGraph)
                {
                    this.iconImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.saved_report_icon_graph));
                }
                else if (this.report.getChartType() == CustomReport.CustomReportChartType.CustomReportChartBar) // bar report
                {
                    this.iconImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.saved_report_icon_bar));
                }
                else if (this.report.getChartType() == CustomReport.CustomReportChartType.CustomReportChartPie) // pie report
                {
                    this.iconImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.saved_report_icon_pie));
                }
                else if (this.report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics)
                {
                    // Statistics and profit-and-loss predefined reports use the same stats icon.
                    this.iconImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.saved_report_icon_stats));
                }
                else if (this.report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss)
                {
                    this.iconImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.saved_report_icon_stats));
                }
                else
                {
                    // Any remaining report, with no graph, bar or pie chart and no matching
                    // predefined type, gets the generic custom icon.
                    this.iconImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.saved_report_icon_custom));
                }
            }
        }

}
