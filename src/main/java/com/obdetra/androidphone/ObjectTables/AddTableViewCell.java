/*
 * A list cell that wraps one button. Every constructor inflates the same layout, and a tap on the
 * button is forwarded to the registered listener with the cell itself as argument, so one listener
 * can serve several cells. The button label is set afterwards through either setCellText overload.
 */
package com.obdetra.androidphone.ObjectTables;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brivivik.androidphone_free.R;

public class AddTableViewCell  extends RelativeLayout implements View.OnClickListener {

    /**
     * Optional; while it is null, taps are ignored.
     */
    private OnAddTableViewCellListener mOnAddTableViewCellListener;
    private Button btnAddFile;

    public AddTableViewCell(Context context) {
        super(context);
        commonInit();
    }

    public AddTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public AddTableViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    /**
     * Shared by every constructor, so the button exists however the view is created, including
     * from XML. setCellText relies on btnAddFile being assigned here.
     */
    private void commonInit() {
        // Inflating cell layout
        String infalInflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) this.getContext().getSystemService(infalInflater);

        View view =  li.inflate(R.layout.cell_add_item, null);
        this.addView(view);

        btnAddFile = (Button) view.findViewById(R.id.btnAddFile);
        btnAddFile.setOnClickListener(this);

        // Skipped in the layout editor preview, where isInEditMode returns true.
        if (!isInEditMode()) {
            // Apply custom fonts
            final Typeface tfSansSerif = Typeface.SANS_SERIF;
            this.btnAddFile.setTypeface(tfSansSerif);
        }
    }

    @Override
    public void onClick(View view) {
        // Passes this cell rather than the clicked button, so the listener can tell which cell was
        // pressed.
        if (mOnAddTableViewCellListener!= null) mOnAddTableViewCellListener.filesAddTableViewCellDidPressed(this);
    }

    public void setCellText(int ressourceID) {
        btnAddFile.setText(ressourceID);
    }

    public void setCellText(String text) {
        btnAddFile.setText(text);
    }

    public void setOnAddTableViewCellListener(OnAddTableViewCellListener onAddTableViewCellListener) {
        mOnAddTableViewCellListener = onAddTableViewCellListener;
    }

    public interface OnAddTableViewCellListener {
        void filesAddTableViewCellDidPressed(AddTableViewCell cell);
    }
}
