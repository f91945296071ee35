/*
 * Callbacks for filter cells: a tap, and a slider value change.
 */
package com.obdetra.androidphone.ObjectTables;

public interface OnCellFiltersListener {
    void onFilterClicked(int filterType);
    void onFilterValueChanged(int filterType, int sliderValue);
}
