/*
 * A draggable list base class that adds a lazily built select-all header cell. Subclasses override
 * hasAllItemsSelected, tapSelectAllButton and getCellFromConvertView. The header label switches
 * between deselect-all and select-all based on hasAllItemsSelected, and a tap on the header comes
 * back through onFilterClicked to tapSelectAllButton. The defaults here report nothing selected
 * and do nothing on tap.
 */
package com.obdetra.androidphone.ObjectTables;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortItemView;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortListView;
import com.brivivik.androidphone_free.R;

import java.util.Locale;

/**
 * Checkmark table view controller.
 */
public class CheckTableViewController  extends DragSortListView implements OnCellFiltersListener {

    /**
     * Created once by getSelectAllCell and reused on every later call.
     */
    private CellFilterSingleButton cellSelectAll;

    public CheckTableViewController(Context context) {
        super(context);
        this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tableDefaultBackground));
    }

    public void onDestroy() {

    }

    // ---------------------------------------------------------------------
    // Override

    protected boolean hasAllItemsSelected() {
        // This default keeps the header label on select all.
        return false;
    }

    protected void tapSelectAllButton() {

    }

    protected ViewGroup getCellFromConvertView (DragSortItemView convertView) {
        return null;
    }

    // ---------------------------------------------------------------------
    // Select all

    protected CellFilterSingleButton getSelectAllCell(View convertView, ViewGroup parent) {

        // convertView is not consulted. The same instance is returned every time, with this
        // controller as its listener.
        if (cellSelectAll == null) {
            cellSelectAll = new CellFilterSingleButton(getContext(), parent);
            cellSelectAll.setOnCellFiltersListener(this);
        }

        refreshSelectAllButton();
        return cellSelectAll;
    }

    protected void refreshSelectAllButton() {
        // There is nothing to refresh before the header has been created.
        if (cellSelectAll == null) return;

        if (hasAllItemsSelected()) {
            // Labels are upper-cased using the default locale.
            cellSelectAll.setBtnActionText(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_DESELECT_ALL).toUpperCase(Locale.getDefault()), true);
        } else {
            cellSelectAll.setBtnActionText(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SELECT_ALL).toUpperCase(Locale.getDefault()), false);
        }
    }

    // ---------------------------------------------------------------------
    // Header button delegate

    @Override
    public void onFilterClicked(int cellRowIndex) {
        this.tapSelectAllButton();
    }

    @Override
    public void onFilterValueChanged(int cellRowIndex, int sliderValue) {

    }
}
