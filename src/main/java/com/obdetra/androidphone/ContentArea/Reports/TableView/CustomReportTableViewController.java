/*
 * Shows a custom report as a scrolling list of group header rows, transaction rows and an optional
 * total row, with a chart cell and control buttons placed above the rows. The single model is
 * tableObjectsArray: reloadData rebuilds it from report.transactionsRootGroup, and groups whose
 * collapsed flag is false are expanded by inserting their sub-objects right after them. The inner
 * adapter maps each entry to a cell type by its class. Header taps and control-button callbacks
 * expand, collapse or re-sort and then reload, while chart callbacks move the chart cell and
 * buttons between a holder layout, this view's parent and full screen. Until setReport supplies a
 * report the adapter reports zero rows, and spreadsheet-type reports replace the whole table with
 * one grid cell.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartDataGraphCell;
import com.obdetra.androidphone.ContentArea.Reports.TableView.GridCollection.MWGridReportCollectionView;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.UI.TransactionCellArrangerFactory;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class CustomReportTableViewController extends ReportTableViewController implements CustomReportTableViewHeaderCell.OnCustomReportTableViewHeaderCellListener, CustomReportHeaderControlButtons.OnCustomReportControlListener,
		ChartDataGraphCell.OnChartDataGraphListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Current group sort key; commonInit starts it at "default", and setGroupSortAttr reloads only
	 * when the value changes.
	 */
	private String groupSortAttr;
	/**
	 * When true, the string marker "CellidentifierTotal" is kept as the last entry of
	 * tableObjectsArray, and the adapter renders it as the total cell.
	 */
	private boolean showTotalRow;
	private CustomReportHeaderControlButtons headerControlButtons;
	/**
	 * GID of the last tapped transaction cell, with the empty string meaning none; getView
	 * compares each row's GID with it, together with selectedCellIsMaximized, to choose the cell's
	 * state.
	 */
	private String selectedCellDataGID = "";
	/**
	 * RelativeLayout, chartDataDefaultHeight tall, that holds the chart cell and control buttons
	 * while they are not pinned and not full screen.
	 */
	private RelativeLayout chartDataHolder;
	/**
	 * When true, the table lists leaf groups of the whole tree instead of a group's direct
	 * sub-groups; category reports switch it on for any sort other than "default".
	 */
	private boolean showOnlyChildGroups;
	/**
	 * 44dp converted to pixels in commonInit and passed to the listener on every full-screen
	 * change.
	 */
	private int chartScrollPosition;
	private Context context;

	/**
	 * Both layout constructors store the context and then build the views through commonInit.
	 */
	public CustomReportTableViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		commonInit();
	}

	public CustomReportTableViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		commonInit();
	}

	/**
	 * Unlike the other two constructors, this one does not call commonInit.
	 */
	public CustomReportTableViewController(Context context, View view) {
		super(context, view);
		this.context = context;
	}

	/**
	 * On entering full screen the chart cell is detached from the holder first, so the listener
	 * receives a cell that can be attached elsewhere; on leaving, it is re-added by
	 * fullScreenStateChanged.
	 */
	@Override
	public void chartDataGraphCellRequestedFullScreenStateChange(ChartDataGraphCell cell, boolean fullScreen, boolean animated) {
		if (fullScreen) {
			chartDataHolder.removeView(chartDataCell);
		}
		mOnCustomReportTableViewControllerListener.reportTableViewControllerRequestedFullScreenStateChange(this, fullScreen, animated, chartDataCell, chartScrollPosition);
	}

	@Override
	public void chartDataGraphCellRequestedMergedDataDisplay(ChartDataGraphCell cell, boolean mergedData) {
		headerControlButtons.setIsReportDataTableViewInDetailsMode(mergedData);
	}

	/**
	 * When pinned, the chart and control buttons move out of the scrolling list into this view's
	 * parent, which must be a RelativeLayout. When unpinned, they go back into the list header
	 * holder and the list scrolls to the top. A chart on its own page of the report's pager does
	 * not scroll with the list, so it stays where it is.
	 */
	@Override
	public void chartDataGraphCellRequestedPinnedStateChange(ChartDataGraphCell cell, boolean pinned) {
		if (cell.getParent() instanceof ViewPager) {
			return;
		}
		if (pinned) {
			// Detaching from the current parent is skipped when the cell has none, but the buttons
			// are always re-added to this view's parent below.
			ViewGroup vParent = ((ViewGroup) cell.getParent());
			if (vParent != null) {

				vParent.removeView(cell);
				vParent.removeView(headerControlButtons);
			}

			RelativeLayout vDetailsControllerParent = (RelativeLayout) getParent();
			vDetailsControllerParent.addView(cell);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// A top margin equal to the chart height places the buttons directly under the chart,
			// since both sit at the top of the same RelativeLayout.
			rlp.setMargins(0, (int) getResources().getDimension(R.dimen.chartDataDefaultHeight), 0, 0);
			vDetailsControllerParent.addView(headerControlButtons, rlp);
		} else {
			((ViewGroup) cell.getParent()).removeView(cell);
			((ViewGroup) headerControlButtons.getParent()).removeView(headerControlButtons);

			// The unpinned layout repeats the pinned one inside the holder, so the buttons again
			// sit just below the chart.
			chartDataHolder.addView(cell);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.setMargins(0, (int) getResources().getDimension(R.dimen.chartDataDefaultHeight), 0, 0);
			chartDataHolder.addView(headerControlButtons, rlp);

			setSelection(0);
		}
	}

	@Override
	protected void commonInit() {
		super.commonInit();

		cellArranger = TransactionCellArrangerFactory.transactionCellArrangerForTransaction(TransactionDTO.class);
		chartScrollPosition = (int) GraphicsHelper.pxFromDp(getContext(), 44);

		chartDataHolder = new RelativeLayout(getContext());
		chartDataHolder.setId(R.id.viewHolderReportChartCell);
		chartDataHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.chartDataDefaultHeight)));

		chartDataCell = new ChartDataGraphCell(getContext());
		chartDataCell.setOnChartDataGraphListener(this);

		headerControlButtons = new CustomReportHeaderControlButtons(getContext());
		headerControlButtons.setOnCustomReportControlListener(this);
		addHeaderView(headerControlButtons);

		adapter = new CustomReportTableViewControllerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
		// groupSortAttr starts null, so this call always stores "default" and reloads.
		setGroupSortAttr("default");

		setOnItemClickListener(this);
		setOnItemLongClickListener(this);

		reloadData();

	}

	@Override
	public void customReportHeaderControlButtonsChangedSortFilter(CustomReportHeaderControlButtons headerCell, String sortFilter) {
		// The old value is read before the report is changed, so the category branch below runs
		// only when the sort really changes.
		String oldVal = report.getReportSortingType();

		// The new sorting type must be on the report before reloadData, because
		// addTransactionsSubGroupToObjectsArray reads it to decide whether to sort groups by
		// amount.
		report.setReportSortingType(sortFilter);
		reloadData();
		chartDataCell.setReport(report);

		if ((report.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses
				|| report.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes)
				&& (!sortFilter.equals(oldVal))) {
			// Example: on an expense category report, switching from "default" to "groupAmount"
			// turns on leaf-only listing (which reloads again) and ORs the flat-pie flag into the
			// chart options; switching back clears the flag.
			if (sortFilter.equals("default")) {
				setShowOnlyChildGroups(false);
			} else {
				setShowOnlyChildGroups(true);
			}
			if (report != null) {
				if (showOnlyChildGroups) {
					report.setChartOptions(report.getChartOptions() | CustomReport.CustomReportChartsOptionsEnum.CustomReportChartsOptionFlatPie);
				} else {
					report.setChartOptions(report.getChartOptions() & ~CustomReport.CustomReportChartsOptionsEnum.CustomReportChartsOptionFlatPie);
				}
			}

			chartDataCell.setReport(report);
		}

		chartDataCell.setGroupSortAttr(sortFilter);

		headerControlButtons.setExpandButtonState(1234, false);

	}

	@Override
	public void customReportHeaderControlButtonsRequestedCollapseAll(CustomReportHeaderControlButtons headerCell) {
		collapseAll();
	}

	@Override
	public void customReportHeaderControlButtonsRequestedExpandAll(CustomReportHeaderControlButtons headerCell) {
		expandAll();
	}

	@Override
	public void customReportTableViewHeaderCellWantCollapse(CustomReportTableViewHeaderCell cell, Object object) {
		collapseObject(object);
	}

	@Override
	public void customReportTableViewHeaderCellWantExpand(CustomReportTableViewHeaderCell cell, Object object) {
		expandObject(object);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// While the chart is full screen, Back is consumed and performs the chart's zoom tap to
		// leave full screen; every other key returns false.
		if (getContext() != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && chartDataCell.isFullScreen()) {
			chartDataCell.tapBtnZoom();
			return true;
		}
		return false;
	}

	@Override
	public void fullScreenStateChanged(boolean fullScreenState, boolean removeFromParent) {
		if (!fullScreenState) {
			ViewGroup pViewGroup = (ViewGroup) this.getParent();
			if (!removeFromParent) {
				pViewGroup = chartDataHolder;
			}

			pViewGroup.addView(chartDataCell,
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							(int) getResources().getDimension(R.dimen.chartDataDefaultHeight)));
			((ViewGroup) headerControlButtons.getParent()).removeView(headerControlButtons);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.setMargins(0, (int) getResources().getDimension(R.dimen.chartDataDefaultHeight), 0, 0);
			pViewGroup.addView(headerControlButtons, rlp);
		}

		chartDataCell.redraw();
	}

	@Override
	public ChartDataGraphCell getChartDataGraphCell() {
		return chartDataCell;
	}

	public CustomReportHeaderControlButtons getCustomReportHeaderControlButtons() {
		return headerControlButtons;
	}

	@Override
	public int getExpandState() {
		return headerControlButtons.getExpandState();
	}

	public String groupSortAttr() {
		return groupSortAttr;
	}

	@Override
	public boolean isObjectCanBeExpanded(Object object) {
		return ((object != null) &&
				(((TransactionsGroup) object).getTransactionsArray() != null && ((TransactionsGroup) object).getTransactionsArray().size() > 0) ||
				(((object != null && ((TransactionsGroup) object).getSubGroupesArray() != null) && (((TransactionsGroup) object)
						.getSubGroupesArray().size() > 0))));
	}

	@Override
	public boolean isObjectExpandable(Object object) {
		return object instanceof TransactionsGroup;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The superclass handling runs before the tap is classified here.
		super.onItemClick(parent, view, position, id);

		boolean isTransactionTableViewItem = view instanceof CustomReportTransactionTableViewCell;

		if (!isTransactionTableViewItem) {
			if (view instanceof CustomReportTableViewHeaderCell) {
				// List positions include the header views. With one header view, tapping list
				// position 3 reads tableObjectsArray index 2.
				position = position - getHeaderViewsCount();
				TransactionsGroup transactionsGroup = (TransactionsGroup) tableObjectsArray.get(position);
				if (isObjectExpanded(transactionsGroup)) {
					customReportTableViewHeaderCellWantCollapse((CustomReportTableViewHeaderCell) view,
							transactionsGroup);
				} else {
					customReportTableViewHeaderCellWantExpand((CustomReportTableViewHeaderCell) view, transactionsGroup);
				}
			}
			// Taps on the total or grid row end here without any change.
			return;
		}

		if (isTransactionTableViewItem) {
			selectedCellDataGID = ((CustomReportTransactionTableViewCell) view).getTransactionDTO().getGID();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		return false;
	}

	@Override
	public List<Integer> indexesToCollapseObject(Object object) {
		TransactionsGroup transactionsGroupToCollapse = (TransactionsGroup) object;

		int objectIndex = tableObjectsArray.indexOf(transactionsGroupToCollapse);
		int endIndexToCollapse = endIndexToCollapseGroup(transactionsGroupToCollapse);

		if (endIndexToCollapse == -1 || objectIndex == -1) {
			return null;
		}

		List<Integer> indexesToCollapse = new ArrayList<Integer>();

		for (int i = objectIndex + 1; i < (objectIndex + 1) + (endIndexToCollapse - objectIndex); i++) {
			indexesToCollapse.add(i);
		}

		return indexesToCollapse;
	}

	/**
	 * Index of the last row belonging to the group: its own index plus all rows under it, counting
	 * expanded descendants.
	 */
	private int endIndexToCollapseGroup(TransactionsGroup group) {
		int numberOfRowsInThisGroup = numberOfSubObjectsInObject(group);
		int index = tableObjectsArray.indexOf(group);

		return numberOfRowsInThisGroup + index;
	}

	/**
	 * Walks the tree depth-first and expands every group whose collapsed flag is false. Parents
	 * are expanded before their children, so a child is already in the table when its turn comes.
	 * A child of an unexpanded parent is not found, and expandObjectSilent leaves it alone.
	 */
	private void expandGroupIfNeeded(TransactionsGroup group) {
		if (group == null) {
			return;
		}
		if (!group.isCollapsed()) {
			expandObjectSilent(group);
		}

		if (group.getSubGroupesArray() != null) {
			for (TransactionsGroup subGroup : group.getSubGroupesArray()) {
				expandGroupIfNeeded(subGroup);
			}
		}
	}

	/**
	 * Inserts the group's sub-objects directly after it without notifying the adapter; callers
	 * refresh the list afterwards. Example: a group at index 4 with sub-groups A, B and one
	 * transaction t1 receives A, B, t1 at indexes 5, 6 and 7.
	 */
	private void expandObjectSilent(Object object) {
		if (isObjectExpandable(object) && isObjectCanBeExpanded(object)) {
			// The object is recorded as expanded only once its position is found in the table.
			List<Object> subObjects = new ArrayList<Object>();
			subObjects = subObjectsOfExpandObject(object, subObjects);

			int expandedObjectCount = subObjects.size();
			int position = tableObjectsArray.indexOf(object);

			if (position == -1) {
				return;
			}

			expandedObjects.add(object);

			for (int i = 0; i < expandedObjectCount; i++) {
				tableObjectsArray.add(i + position + 1, subObjects.get(i));
			}

			TransactionsGroup group = (TransactionsGroup) object;
			// The collapsed flag is cleared so later rebuilds expand this group again through
			// expandGroupIfNeeded.
			group.setCollapsed(false);
		}
	}

	/**
	 * Counts the group's direct sub-objects plus, recursively, the rows of sub-groups that are in
	 * the expanded set. Example: 2 sub-groups and 3 transactions, with one sub-group expanded over
	 * 4 rows, gives 5 + 4 = 9. A non-group counts 0.
	 */
	private int numberOfSubObjectsInObject(Object object) {
		int objectsCount = 0;

		if (!(object instanceof TransactionsGroup)) {
			return 0;
		}

		List<Object> subObjects = new ArrayList<Object>();

		subObjectsOfExpandObject(object, subObjects);

		for (Object subObject : subObjects) {
			if (subObject instanceof TransactionsGroup) {
				TransactionsGroup subGroup = (TransactionsGroup) subObject;
				if (isObjectExpanded(subGroup)) {
					objectsCount += numberOfSubObjectsInObject(subGroup);
				}
			}
		}

		objectsCount += subObjects.size();
		return objectsCount;
	}

	@Override
	public void redraw() {
		chartDataCell.redraw();
	}

	@Override
	public void reloadData() {
		tableObjectsArray.clear();
		expandedObjects.clear();

		if (report != null) {
			addTransactionsSubGroupToObjectsArray(report.transactionsRootGroup);
		}

		if (showTotalRow) {
			// The marker is appended after the top-level rows, and expansion only inserts rows
			// directly after their groups, so the total stays the last row.
			int totalRowIndex = tableObjectsArray.indexOf("CellidentifierTotal");
			if (totalRowIndex == -1) {
				tableObjectsArray.add("CellidentifierTotal");
			}
		}

		if (report != null && report.getPredefinedReportType() != CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss) {
			expandGroupIfNeeded(report.transactionsRootGroup);
		}

		adapter.notifyDataSetChanged();
		// Fast scroll is enabled only from 100 rows up; a spreadsheet report counts as 1 row and
		// never gets it.
		setFastScrollEnabled(adapter.getCount() >= 100);
	}

	public void saveChartScreenShot() {
		chartDataCell.saveChartScreenShot();
	}

	private void setGroupSortAttr(String groupSortAttr) {
		// An unchanged non-null value returns without reloading; null is always stored and
		// reloaded.
		if (groupSortAttr != null && groupSortAttr.equals(this.groupSortAttr)) {
			return;
		}

		this.groupSortAttr = groupSortAttr;
		reloadData();
	}

	@Override
	protected boolean isSaveExpandObjectFunctionalityEnabled() {
		return false;
	}

	@Override
	protected boolean isNecessaryToAddAdapter() {
		return false;
	}

	@Override
	protected void saveExpandedObject(boolean allowedExpand) {

	}

	@Override
	protected void saveFilters() {

	}

	@Override
	public void setExpandButtonState(int controlsViewState) {
		headerControlButtons.setExpandButtonState(controlsViewState);
	}

	@Override
	public void setReport(CustomReport report) {
		this.report = report;
		headerControlButtons.setReport(report);
		setGroupSortAttr(report.getReportSortingType());

		if (report.getChartType() != CustomReport.CustomReportChartType.CustomReportChartNone) {
			chartDataCell.setReport(report);
		} else {
			removeHeaderView(chartDataHolder);
		}

		// For reports with scheduled transactions sorted by date, the direction is the inverse of
		// the stored flag: a missing flag reads false, which gives ascending order.
		if (report.isIncludeSheduledTransactions() && sortByFieldName.equals("date")) {
			SharedPreferences prefs = getContext().getSharedPreferences(
					"MW_PREFFS", Context.MODE_PRIVATE);
			setAscending(!prefs.getBoolean("tr_tbl_sort_asc", false));
		}

		// Only pie-chart reports and Profit and Loss reports show a total row.
		setShowTotalRow(report.getChartType() == CustomReport.CustomReportChartType.CustomReportChartPie
				|| report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss);

		// A non-empty sorting type on the report wins; otherwise the first supported group sorting
		// attribute is used, and if neither exists the key stays unchanged.
		if (report.getReportSortingType() != null && report.getReportSortingType().length() > 0) {
			setGroupSortAttr(report.getReportSortingType());
		} else if (report.supportedGroupSortingAttributes() != null && !report.supportedGroupSortingAttributes().isEmpty()) {
			setGroupSortAttr(report.supportedGroupSortingAttributes().get(0));
		}

		tableObjectsArray.clear();
		expandedObjects.clear();

		addTransactionsSubGroupToObjectsArray(report.transactionsRootGroup);

		if (showTotalRow) {
			int totalRowIndex = tableObjectsArray.indexOf("CellidentifierTotal");
			if (totalRowIndex == -1) {
				tableObjectsArray.add("CellidentifierTotal");
			}
		}

		this.reloadData();
	}

	/**
	 * Appends the rows directly under a group: first its sub-groups, then its transactions sorted
	 * by sortByFieldName and isAscending. Afterwards it expands open groups and refreshes the
	 * table. It reads this.report, so it must only run once a report is set.
	 */
	private void addTransactionsSubGroupToObjectsArray(TransactionsGroup transactionsGroup) {

		if (transactionsGroup == null) {
			return;
		}

		List<TransactionsGroup> subGroup = transactionsGroup.getSubGroupesArray();
		// In leaf-only mode the group's own sub-groups are replaced by every group from the root's
		// recursive enumeration that has no sub-groups or an empty list.
		if (showOnlyChildGroups == true) {
			subGroup = new ArrayList<TransactionsGroup>();
			ArrayList<TransactionsGroup> allEnumeratedGroups = new ArrayList<TransactionsGroup>();
			report.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(allEnumeratedGroups);
			for (TransactionsGroup currAllEnumeratedGroup : allEnumeratedGroups) {
				if (currAllEnumeratedGroup.getSubGroupesArray() == null
						|| currAllEnumeratedGroup.getSubGroupesArray().size() == 0) {
					subGroup.add(currAllEnumeratedGroup);
				}
			}
		}
		// Only the "groupAmount" sort type reorders groups here; the direction flag passed is
		// report.isIncome() != true.
		if (this.report.getReportSortingType() != null && this.report.getReportSortingType().equals("groupAmount")) {
			subGroup = ArrayHelper.sortTransactionsGroup(subGroup, "groupAmount", this.report.isIncome() != true);
		}

		if (subGroup != null) {
			for (TransactionsGroup subGr : subGroup) {
				tableObjectsArray.add(subGr);
			}
		}

		if (transactionsGroup.getTransactionsArray() != null) {
			List<TransactionDTO> objectsFromTransactions = new ArrayList<TransactionDTO>();
			if (transactionsGroup.getTransactionsArray() != null) {
				for (TransactionDTO transaction : (List<TransactionDTO>) (List) transactionsGroup.getTransactionsArray()) {
					objectsFromTransactions.add(transaction);
				}
			}
			tableObjectsArray.addAll(ArrayHelper.sortTransactionsDTOArray(objectsFromTransactions, sortByFieldName, isAscending));
		}

		expandGroupIfNeeded(this.report.transactionsRootGroup);
		reloadTableData();
	}

	private void setShowOnlyChildGroups(boolean showOnlyChildGroups) {
		if (this.showOnlyChildGroups == showOnlyChildGroups) {
			return;
		}

		this.showOnlyChildGroups = showOnlyChildGroups;
		reloadData();
	}

	/**
	 * On a real change the marker is added or the last entry is removed (only when more than one
	 * entry exists); reloadData then rebuilds the table with the marker as needed.
	 */
	private void setShowTotalRow(boolean showTotalRow) {
		if (this.showTotalRow != showTotalRow) {
			this.showTotalRow = showTotalRow;

			if (this.showTotalRow) {
				tableObjectsArray.add("CellidentifierTotal");
			} else if (tableObjectsArray.size() > 1) {
				tableObjectsArray.remove(tableObjectsArray.size() - 1);
			}
			reloadData();
		}
	}

	@Override
	public void setupTable() {
		headerControlButtons.setExpandOptionAvailable(supportExpandAll());
		headerControlButtons.setSortOptionAvailable(supportSort());
	}

	@Override
	public List<Object> subObjectsOfExpandObject(Object object, List<Object> objects) {
		TransactionsGroup transactionsGroup = (TransactionsGroup) object;
		List<Object> objectsToReturn = new ArrayList<Object>();

		List<TransactionDTO> objectsFromTransactions = new ArrayList<TransactionDTO>();
		if (transactionsGroup.getTransactionsArray() != null) {
			for (TransactionDTO transaction : (List<TransactionDTO>) (List) transactionsGroup.getTransactionsArray()) {
				objectsFromTransactions.add(transaction);
			}
		}

		objectsToReturn.addAll(ArrayHelper.sortTransactionsDTOArray(objectsFromTransactions, sortByFieldName, isAscending));

		if (transactionsGroup.getSubGroupesArray() != null) {

			List<Object> combinedResult = new ArrayList<Object>();
			combinedResult.addAll(transactionsGroup.getSubGroupesArray());

			combinedResult.addAll(objectsToReturn);
			objectsToReturn = combinedResult;
		}

		if (objects != null) {
			objects.addAll(objectsToReturn);
		}

		return objectsToReturn;
	}

	@Override
	public boolean supportExpandAll() {
		return (report.transactionsRootGroup != null && report.transactionsRootGroup.getSubGroupesArray() != null
				&& report.transactionsRootGroup.getSubGroupesArray().size() > 0);
	}

	@Override
	public boolean supportSort() {
		return report.supportedGroupSortingAttributes().size() > 0 ? true : false;
	}

	/**
	 * Maps each tableObjectsArray entry to one of four cell types; getViewTypeCount returns 4 to
	 * match the constants 0 to 3, so the list recycles views only within a type.
	 */
	protected class CustomReportTableViewControllerAdapter extends ArrayAdapter<Object> {

		private static final int VIEW_TYPE_HEADER = 0;
		private static final int VIEW_TYPE_TRANSACTION = 1;
		private static final int VIEW_TYPE_TOTAL = 2;
		private static final int VIEW_TYPE_GRID = 3;

		public CustomReportTableViewControllerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			// Spreadsheet reports show one row, the grid, whatever the table holds.
			if (tableObjectsArray == null || report == null ) {
				return 0;
			} else if (report.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || report.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes) {
				return 1;
			} else {
				return tableObjectsArray.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// Only transaction rows return an item, loaded from the shared database layer by the
			// row's id; every other row returns null.
			if (getItemViewType(position) == VIEW_TYPE_TRANSACTION) {
				TransactionDTO transactionDTO = (TransactionDTO) tableObjectsArray.get(position);
				return DatabaseLayer.getSharedLayer().getTransactionById(transactionDTO.getId());
			}

			return null;
		}

		@Override
		public int getItemViewType(int position) {
			if (report.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || report.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes) {
				return VIEW_TYPE_GRID;
			}
			Object object = tableObjectsArray.get(position);

			if (object instanceof TransactionsGroup) {
				return VIEW_TYPE_HEADER;
			} else if (object instanceof TransactionDTO) {
				return VIEW_TYPE_TRANSACTION;
			} else {
				return VIEW_TYPE_TOTAL;
			}
		}

		@Override
		public
		@NonNull
		View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View view = null;

			int viewType = getItemViewType(position);

			if (viewType == VIEW_TYPE_HEADER) {
				CustomReportTableViewHeaderCell headerCell = null;
				// A recycled view is reused only when it is a header cell; otherwise a new one is
				// created.
				if (convertView instanceof CustomReportTableViewHeaderCell) {
					headerCell = (CustomReportTableViewHeaderCell) convertView;
					view = headerCell;
				}

				if (view == null) {
					headerCell = new CustomReportTableViewHeaderCell(getContext(), parent);
					view = headerCell;
				}

				headerCell.setOnCustomReportTableViewHeaderCellListener(CustomReportTableViewController.this);
				TransactionsGroup object = (TransactionsGroup) tableObjectsArray.get(position);

				// Profit and Loss colours by the group amount's sign and shows signs when the user
				// setting asks or the percentage is negative. Pie charts colour a zero amount as
				// an expense unless the report is an income type, and otherwise colour by the
				// sign. Other reports show no colour mark.
				if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss) {
					headerCell.setShowAmountColorMark(true);
					headerCell.setAmountColorMarkIsExpense(object.getGroupAmount() != null && object.getGroupAmount() < 0);
					headerCell.setShowAmountsSigns(report.getUser().getAppSettings().getShowMinusSignForNegative() || object.getGroupAmountPercent() < 0);
				} else if (report.getChartType() == CustomReport.CustomReportChartType.CustomReportChartPie) {
					headerCell.setShowAmountColorMark(true);
					headerCell.setShowAmountsSigns(report.getUser().getAppSettings().getShowMinusSignForNegative());

					if (NumberFormatHelper.isCurrencyNumberZero(object.getGroupAmount(), report.currencyName)) {
						headerCell.setAmountColorMarkIsExpense(report.getMainDataType() != CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes
								&& report.getMainDataType() != CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes);
					} else {
						headerCell.setAmountColorMarkIsExpense(NumberFormatHelper.isCurrencyNumberNegative(object.getGroupAmount(), report.currencyName));
					}
				} else {
					headerCell.setShowAmountColorMark(false);
				}

				headerCell.setDataFromTransactionsGroup(object);
				headerCell.setIsExpanded(isObjectExpanded(object));
				// The header is enabled when the group has transactions or sub-groups, or when its
				// table-view cell style is one of the two listed values.
				headerCell.setEnabled((object.getTransactionsArray() != null && !object.getTransactionsArray()
						.isEmpty()) ||
						(object.getSubGroupesArray() != null && !object.getSubGroupesArray().isEmpty()) ||
						(object.getGroupTableViewCellStyle() == 4) ||
						(object.getGroupTableViewCellStyle() == 1));

				headerCell.setObject(object);

			} else if (viewType == VIEW_TYPE_TRANSACTION) {
				CustomReportTransactionTableViewCell transactionTableViewCell = null;
				if (convertView instanceof CustomReportTransactionTableViewCell) {
					transactionTableViewCell = (CustomReportTransactionTableViewCell) convertView;
					view = transactionTableViewCell;
				}

				if (view == null) {
					transactionTableViewCell = new CustomReportTransactionTableViewCell(getContext());
					view = transactionTableViewCell;
				}
				TransactionDTO object = (TransactionDTO) tableObjectsArray.get(position);

				transactionTableViewCell.setOnTransactionsTableViewCell(CustomReportTableViewController.this);
				// The running balance shows only on account reports that neither combine graph
				// chart lines nor use a bar chart.
				transactionTableViewCell.setValidReportToShowRunningBallance(report.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts
						&& report.getChartOptions() != CustomReport.CustomReportChartsOptionsEnum.CustomReportChartsOptionCombineGraphChartLines
						&& report.getChartType() != CustomReport.CustomReportChartType.CustomReportChartBar);
				transactionTableViewCell.setTransactionDTO(object, position);
				// A recycled cell left in its second state is reset unless it shows the selected,
				// maximized transaction; that transaction is then put into its second state and
				// marked selected.
				if (transactionTableViewCell.isCellInSecondState()) {
					if (!selectedCellDataGID.equals(object.getGID()) || !selectedCellIsMaximized) {
						transactionTableViewCell.setCellStateFirstWithoutAnimation();
					}
				}
				if (selectedCellDataGID.equals(object.getGID()) && selectedCellIsMaximized) {
					transactionTableViewCell.setCellStateSecondWithoutAnimation();
				}
				transactionTableViewCell.setSelectedCell(selectedCellDataGID.equals(object.getGID()) &&
						selectedCellIsMaximized, false);

			} else if (viewType == VIEW_TYPE_TOTAL) {
				CustomReportTotalTableViewCell totalTableViewCell = null;
				if (convertView instanceof CustomReportTotalTableViewCell) {
					totalTableViewCell = (CustomReportTotalTableViewCell) convertView;
					view = totalTableViewCell;
				}

				if (view == null) {
					totalTableViewCell = new CustomReportTotalTableViewCell(getContext(), parent);
					view = totalTableViewCell;
				}

				// The total is the root group's amount, or 0 when it is missing.
				double sum = 0.0;
				if (report != null && report.transactionsRootGroup != null && report.transactionsRootGroup.getGroupAmount() != null){
					sum = report.transactionsRootGroup.getGroupAmount();
				}

				if (report.getChartType() == CustomReport.CustomReportChartType.CustomReportChartPie) {
					totalTableViewCell.setShowAmountSigns(report.getUser().getAppSettings()
							.getShowMinusSignForNegative());
				} else if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss) {
					totalTableViewCell.setShowAmountSigns(sum < 0 ||
							report.getUser().getAppSettings().getShowMinusSignForNegative());
				} else {
					totalTableViewCell.setShowAmountSigns(false);
					sum = Math.abs(sum);
				}
				totalTableViewCell.setDesc(getResources().getString(R.string.LBL_TOTAL), sum, report.currencyName,
						report.getPredefinedReportType());
			} else if (viewType == VIEW_TYPE_GRID) {
				// The grid is the only view of its type, so a recycled view here is already a grid
				// collection view.
				MWGridReportCollectionView gridCell = (MWGridReportCollectionView) convertView;
				if (gridCell == null) {
					gridCell = new MWGridReportCollectionView(getContext());
				}
				view = gridCell;
				gridCell.setReport(report);

			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

	}

}
