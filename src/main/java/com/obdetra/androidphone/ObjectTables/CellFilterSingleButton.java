/*
 * A one-button row used as a header action. Only the (Context, ViewGroup) constructor inflates its
 * layout, and every tap is reported to an OnCellFiltersListener as onFilterClicked(0).
 * CheckTableViewController builds it this way for its select-all row.
 */
package com.obdetra.androidphone.ObjectTables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

public class CellFilterSingleButton extends RelativeLayout implements View.OnClickListener{

    private TextView btnAction;
    private OnCellFiltersListener mOnCellFiltersListener;

    public CellFilterSingleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellFilterSingleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * parent is used only to resolve layout params during inflation. Because attachToRoot is
     * false, the inflated view is added to this layout and not to parent.
     */
    public CellFilterSingleButton(Context context, ViewGroup parent) {
        super(context);

        LayoutInflater layoutInflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.cell_filter_single_button, parent, false);
        this.addView(view);

        btnAction = (TextView) view.findViewById(R.id.btnAction);
        btnAction.setOnClickListener(this);

        if (!isInEditMode()) {
            // Apply custom fonts
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    @Override
    public void onClick(View view) {
        // The index is fixed at 0 because the cell has a single action.
        if (mOnCellFiltersListener != null) mOnCellFiltersListener.onFilterClicked(0);
    }

    public void setBtnActionText(String text, boolean applySelectedStyle) {
        btnAction.setText(text);
    }

    /**
     * Replaces any earlier listener; passing null stops click reporting.
     */
    public void setOnCellFiltersListener(OnCellFiltersListener onCellFiltersListener) {
        mOnCellFiltersListener = onCellFiltersListener;
    }
}
