/*
 * A single-line message row. Every constructor inflates the alert-message layout into this view,
 * and setupCell writes the text into its txtName label, either directly or after resolving a
 * string resource.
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

public class CelllTransactionsSearchFiltered extends RelativeLayout {

    private TextView txtName;

    public CelllTransactionsSearchFiltered(Context context) {
        super(context);
        commonInit();
    }

    public CelllTransactionsSearchFiltered(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CelllTransactionsSearchFiltered(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }


    private void commonInit() {
        // Inflating cell layout
        String infalInflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(infalInflater);

        // Passing this as root with attachToRoot false applies the layout's own layout params
        // before the explicit addView.
        View view =  li.inflate(R.layout.cell_alert_message, this, false);
        this.addView(view);

        txtName = (TextView) findViewById(R.id.txtName);

        if (!isInEditMode()) {
            // Apply custom fonts
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    /**
     * Resolves the resource through this view's resources and delegates to the String overload,
     * passing cellRowIndex along unchanged.
     */
    public void setupCell(int resId, int cellRowIndex) {
        setupCell(getResources().getString(resId), cellRowIndex);
    }

    public void setupCell(String alert, int cellRowIndex) {
        txtName.setText(alert);
    }
}
