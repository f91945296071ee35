package com.obdetra.androidphone.ContentArea.Reports.TableView.GridCollection;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;

/**
 * Grid of a spreadsheet report (main data types 256 and 512), laid out like its CSV export: a
 * header row with an empty corner and the column names of the first row group, then one row per
 * root subgroup with its name and the AMOUNT of each of its subgroups.
 */
public class MWGridReportCollectionView extends HorizontalScrollView {
	private TableLayout table;
	private CustomReport report;

	public MWGridReportCollectionView(Context context) {
		super(context);

		table = new TableLayout(context);
		addView(table);
	}

	public void setReport(CustomReport report) {
		this.report = report;
		reloadData();
	}

	private void reloadData() {
		// The grid is rebuilt from scratch on each setReport; without clearing it, a second report
		// would be appended below the first.
		table.removeAllViews();
		if (report == null || report.transactionsRootGroup == null || report.transactionsRootGroup.getSubGroupesArray() == null
				|| report.transactionsRootGroup.getSubGroupesArray().isEmpty()) {
			return;
		}

		boolean showAmountsSigns = report.getUser().getAppSettings().getShowMinusSignForNegative();

		// header: empty corner, then the column names of the first row group
		TableRow headerRow = new TableRow(getContext());
		// The empty corner shifts the column names one cell right, so they sit above the value
		// cells that follow each row's name cell.
		headerRow.addView(cellWithText("", true));
		// Column names come from the first row group only; every other row's values are placed
		// under them by position.
		TransactionsGroup firstGroup = report.transactionsRootGroup.getSubGroupesArray().get(0);
		if (firstGroup.getSubGroupesArray() != null) {
			for (TransactionsGroup column : firstGroup.getSubGroupesArray()) {
				headerRow.addView(cellWithText(column.getGroupName(), true));
			}
		}
		table.addView(headerRow);

		for (TransactionsGroup rowGroup : report.transactionsRootGroup.getSubGroupesArray()) {
			// a row group without subgroups has no values and gets no row, as in the export
			if (rowGroup.getSubGroupesArray() == null) {
				continue;
			}
			TableRow row = new TableRow(getContext());
			// A missing group name still gets an empty title cell, so that row's values stay in
			// their columns.
			row.addView(cellWithText(rowGroup.getGroupName() != null ? rowGroup.getGroupName() : "", true));
			for (TransactionsGroup cellGroup : rowGroup.getSubGroupesArray()) {
				row.addView(cellWithText(cellGroup.stringFromParamNamed("AMOUNT", showAmountsSigns), false));
			}
			table.addView(row);
		}

		// This runs after all rows are added, so the font reaches every cell in the subtree.
		if (!isInEditMode())
			GraphicsHelper.applyCustomFont(getContext(), this);
	}

	private TextView cellWithText(String text, boolean isTitle) {
		TextView cell = new TextView(getContext());
		// 8 dp in pixels, e.g. a density of 2.0 gives 16 px on each side.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		cell.setPadding(padding, padding, padding, padding);
		cell.setGravity(isTitle ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.END | Gravity.CENTER_VERTICAL);
		if (isTitle) {
			cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
		}
		cell.setText(text);
		return cell;
	}
}
