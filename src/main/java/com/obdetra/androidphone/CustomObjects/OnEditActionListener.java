/*
 * Callback that commits a delete, insert or reorder edit to the row at the given index.
 */
package com.obdetra.androidphone.CustomObjects;

public interface OnEditActionListener {

    public static enum TableViewCellEditStyle {
        TableViewCellEditingStyleDelete,
        TableViewCellEditingStyleInsert,
        TableViewCellEditingStyleReorder
    }

    void commitEdit(TableViewCellEditStyle editStyle, int row);
}
