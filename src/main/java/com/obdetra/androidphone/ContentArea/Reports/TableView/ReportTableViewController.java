/*
 * Keeps the rows of a report table in a flat list in display order, where an expanded row's
 * children sit directly after it, plus a separate list of the rows now expanded. expandObject and
 * expandAll insert the children that subObjectsOfExpandObject returns, and collapseObject and
 * collapseAll remove the rows at the indexes that indexesToCollapseObject reports. In this class
 * the expansion hooks call nothing expandable, so those four hooks must be overridden before
 * anything expands. At init the sort field and direction are read from shared preferences, and a
 * listener can be registered for full-screen requests.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionsTableViewController;
import com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartDataGraphCell;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;

import java.util.ArrayList;
import java.util.List;

public class ReportTableViewController extends AccountTransactionsTableViewController {
    protected CustomReport report;
    /**
     * Membership here goes through List.contains, so equals decides whether a row counts as
     * expanded.
     */
    protected List<Object> expandedObjects          = new ArrayList<Object>();
    /**
     * Every expand and collapse edits this list in place, and exportUserData returns this same
     * list rather than a copy.
     */
    protected List<Object> tableObjectsArray        = new ArrayList<Object>();
    protected boolean comesFromSelectionDirectly;
    public static final String CellidentifierTotal  = "CellidentifierTotal";
    public static final String CellIdentifierHeader = "CellIdentifierHeader";

    /**
     * Stored through setOnReportTableViewControllerListener; nothing in this class calls it.
     */
    protected OnReportTableViewControllerListener mOnCustomReportTableViewControllerListener;
    protected ChartDataGraphCell chartDataCell;

    public interface OnReportTableViewControllerListener  {
        void reportTableViewControllerRequestedFullScreenStateChange(ReportTableViewController sender, boolean fullScreen, boolean animated, ChartDataGraphCell chartDataGraphCell, int redrawcellFlags);
    }

    public boolean isObjectExpanded(Object objectToCheck) {
        return expandedObjects.contains(objectToCheck);
    }
    public boolean isObjectExpandable(Object objectToCheck) {
        return false;
    }

    public void redraw() {

    };

    public boolean isObjectCanBeExpanded(Object objectToCheck) {
        return false;
    }
    /**
     * The base version clears the passed list, reloads the table and returns null. Both expand
     * paths use the returned list, not the one passed in, so an override must return the children.
     */
    public List<Object> subObjectsOfExpandObject(Object objectToCheck, List<Object> subObjectsArray) {
        subObjectsArray.clear();
        reloadTableData();
        return null;
    }

    /**
     * Should return the tableObjectsArray indexes of the rows under the given row. collapseObject
     * skips removal when this returns null.
     */
    public List<Integer> indexesToCollapseObject(Object objectToCheck) {
        return null;
    }

    public void expandObject(Object objectToExpand) {
        // Both hooks return false here, so nothing expands unless a subclass overrides them.
        if (isObjectExpandable(objectToExpand) && isObjectCanBeExpanded(objectToExpand)) {
            expandedObjects.add(objectToExpand);
            List<Object> subObjectsArray = new ArrayList<Object>();
            List<Object> returnedArray   = subObjectsOfExpandObject(objectToExpand, subObjectsArray);

            int startIndex;
            // indexOf finds the first row equal to the object, and the children go in after that
            // one.
            int objectIndexToExpand = tableObjectsArray.indexOf(objectToExpand);
            startIndex = objectIndexToExpand;

            // insert the sub objects right after the expanded object
            for (int i = 0; i < returnedArray.size(); i++) {
                tableObjectsArray.add(i + startIndex + 1, returnedArray.get(i));
            }

            reloadTableData();
        }
    }

    /**
     * Unmarks the row, then removes the rows at the indexes the hook reports. Nested rows that are
     * still expanded are collapsed first, by recursion.
     */
    public void collapseObject(Object objectToCollapse) {
        if (isObjectExpanded(objectToCollapse)) {
            expandedObjects.remove(objectToCollapse);

            List<Integer> objectsIndexesToCollapse = indexesToCollapseObject(objectToCollapse);

            //remove from table view, collapsing expanded sub objects first
            if (objectsIndexesToCollapse != null) {
                // Rows are captured as objects before any removal, because each nested collapse
                // shifts the later indexes. removeAll then drops every row equal to a captured
                // one.
                List<Object> objectsToRemoveArray = new ArrayList<Object>();
                List<Object> subExpandedObjects = new ArrayList<Object>();

                for (int i = 0; i < objectsIndexesToCollapse.size(); i++) {
                    // Indexes past the end of the table are ignored, not treated as errors.
                    if (objectsIndexesToCollapse.get(i) < tableObjectsArray.size()) {
                        Object obj = tableObjectsArray.get(objectsIndexesToCollapse.get(i));
                        if (isObjectExpanded(obj)) {
                            subExpandedObjects.add(obj);
                        }
                        objectsToRemoveArray.add(obj);
                    }
                }
                for (Object obj : subExpandedObjects) {
                    this.collapseObject(obj);
                }
                tableObjectsArray.removeAll(objectsToRemoveArray);
            }

            reloadTableData();
        }
    }

    @Override
    protected void commonInit() {
        super.commonInit();
        tableObjectsArray   = new ArrayList<Object>();
        expandedObjects     = new ArrayList<Object>();

        SharedPreferences trTblSharedPreferences = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

        // isInEditMode is true in a layout-editor preview, where the stored preferences are not
        // read. Otherwise the defaults are "date", descending.
        if (!this.isInEditMode()) {
            this.sortByFieldName = trTblSharedPreferences.getString("tr_tbl_sort_field", "date");
            this.isAscending     = trTblSharedPreferences.getBoolean("tr_tbl_sort_asc", false);
        }
    }

    public ReportTableViewController(Context context, View userView) {
        super(context, userView);
    }

    public ReportTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReportTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setupTable(){};
    public CustomReport getReport() {
        return report;
    }

    public List<Object> exportUserData() {
        return tableObjectsArray;
    }
    public void fullScreenStateChanged(boolean isFullScreen, boolean isInLandscapeMode){

    };
    public int getExpandState() {
        return 0;
    }
    public void reloadData() {}
    public void setOnReportTableViewControllerListener(OnReportTableViewControllerListener pOnCRVCListener) {
        mOnCustomReportTableViewControllerListener = pOnCRVCListener;
    }
    public void setExpandButtonState(int expandState) {

    }
    public ChartDataGraphCell getChartDataGraphCell() {
        return chartDataCell;
    }
    public boolean supportSort() {return false;}
    public boolean supportExpandAll() {return true;}
    @Override
    protected boolean isReconciledFunctionalityEnabled() { return false; }
    /**
     * Only transaction rows can be selected. Header, total and other rows cannot.
     */
    public boolean isObjectSelectable(Object object) {
        if (object instanceof TransactionDTO) {
            return true;
        }
        return false;
    }
    public void setReport(CustomReport report) {
        this.report = report;
    }
    /**
     * Gathers the child indexes of each expanded top-level row, marks every row collapsed, then
     * removes the gathered rows by identity.
     */
    public void collapseAll() {
        List<Integer> collapsingObjectsIndexes = new ArrayList<Integer>();
        List<Integer> indexesToExpandArray = new ArrayList<Integer>();

        for (int i = 0; tableObjectsArray != null && i < tableObjectsArray.size(); i++) {
            Object obj = tableObjectsArray.get(i);
            if (isObjectExpandable(obj)) {
                if (isObjectExpanded(obj)) {
                    indexesToExpandArray.add(i);
                    List<Integer> objectsToRemoveArray = indexesToCollapseObject(obj);
                    collapsingObjectsIndexes.addAll(objectsToRemoveArray);
                    // skip the sub objects of the collapsed object
                    i += (objectsToRemoveArray != null && objectsToRemoveArray.size() > 0) ? (objectsToRemoveArray.size() - 1) : 0;
                }
            }
        }

        expandedObjects.clear();

        List<Object> objectsToCollapseArray = new ArrayList<Object>();

        if (collapsingObjectsIndexes.size() > 0) {
            for (int i = 0; i < collapsingObjectsIndexes.size(); i++) {
                // All indexes are turned into objects before removeAll, so removing rows does not
                // shift the indexes still being read.
                objectsToCollapseArray.add(tableObjectsArray.get(collapsingObjectsIndexes.get(i)));
            }

            tableObjectsArray.removeAll(objectsToCollapseArray);
        }

        // reloadData is an empty hook in this class, unlike the reloadTableData that the expand
        // paths call.
        reloadData();
    }
    /**
     * The while loop reads size() on every pass, so children inserted at i+1 are visited next and
     * expanded too. This expands the tree to every depth. For example, if row 0 gains children X
     * and Y at 1 and 2, the loop then checks X.
     */
    public void expandAll(){
        List<Object> registedExpandedObjects = new ArrayList<Object>();
        registedExpandedObjects.addAll(this.tableObjectsArray);

        List<Integer> indexesToReloadArray = new ArrayList<Integer>();

        int i = 0;
        while (i < tableObjectsArray.size()) {
            Object obj = tableObjectsArray.get(i);
            if (isObjectExpandable(obj)) {
                if (isObjectCanBeExpanded(obj)) {
                    if (!isObjectExpanded(obj)) {
                        expandedObjects.add(obj);
                        indexesToReloadArray.add(i);
                        List<Object> objectsToAddArray = new ArrayList<Object>();
                        // The result replaces the empty list passed in, so an override that
                        // returns null fails on size() below.
                        objectsToAddArray = subObjectsOfExpandObject(obj, objectsToAddArray);
                        for (int j = 0; j < objectsToAddArray.size(); j++) {
                            tableObjectsArray.add(i + 1 + j, objectsToAddArray.get(j));
                        }
                    }
                }
            }

            i++;
        }

        reloadTableData();
    }
}
