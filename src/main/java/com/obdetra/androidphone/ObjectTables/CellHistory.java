/*
 * A list row that shows a file path's name on a striped background. setupCell records the row
 * index and picks one of two alternating backgrounds from its parity. setSelected later switches
 * to a selected background, or restores the same stripe from that stored index. Only the
 * single-argument constructor inflates the layout and binds the views.
 */
package com.obdetra.androidphone.ObjectTables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

import java.io.File;

public class CellHistory extends RelativeLayout {

    private RelativeLayout parentView;
    private TextView txtName;
    /**
     * Row position stored by setupCell. Its parity decides the stripe, so setSelected must be
     * called after setupCell to restore the right one.
     */
    private int cellRowIndex;

    public CellHistory(Context context) {
        super(context);

        // Inflating cell layout
        String infalInflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(infalInflater);

        View view =  li.inflate(R.layout.cell_history, null);
        this.addView(view);

        parentView = (RelativeLayout) findViewById(R.id.parentView);
        txtName = (TextView) findViewById(R.id.txtName);

        if (!isInEditMode()) {
            // Apply custom fonts
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    public CellHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellHistory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Overrides View.setSelected without calling super, so only the background changes.
     */
    @Override
    public void setSelected(boolean state)
    {
        if (state)
        {
            parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
        }
        else
        {
            // Example: row 4 gets alternative1 and row 5 gets alternative2.
            if (cellRowIndex % 2 == 0)
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
            else
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }

        parentView.requestLayout();
    }

    public void setupCell(String path, int cellRowIndex) {

        // An existing file shows only its last path segment, e.g. /x/y/report.csv shows
        // report.csv. Otherwise the full path string is shown.
        File file = new File(path);
        if (file.exists())
            txtName.setText(file.getName());
        else
            txtName.setText(path);

        this.cellRowIndex = cellRowIndex;

        if (cellRowIndex % 2 == 0)
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        else
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
    }
}
