/*
 * A list row that inflates a selection layout into itself and shows a currency label, an optional
 * checkmark and alternating backgrounds, all set through setCurrency.
 */
package com.obdetra.androidphone.ObjectTables.Currencies;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

public class CurrencyTableCell extends RelativeLayout {

    private TextView currencyNameLabel;
    private View checkmarkImage;
    private View parentView;

    public CurrencyTableCell(Context context) {
        super(context);
        commonInit();
    }

    public CurrencyTableCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CurrencyTableCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Shared by every constructor; the layout is inflated without attaching and then added, so
     * findViewById on this view finds its children, and the custom font is skipped in the layout
     * editor's edit mode.
     */
    private void commonInit() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_selection, this, false);

        addView(view);

        currencyNameLabel = findViewById(R.id.txtName);
        checkmarkImage = findViewById(R.id.checkmarkImage);
        parentView = findViewById(R.id.parentView);

        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    public void setCurrency(String currencyName, int position, boolean isSelected) {
        currencyNameLabel.setText(currencyName);

        // INVISIBLE rather than GONE keeps the checkmark's layout space on unselected rows.
        if (isSelected) {
            checkmarkImage.setVisibility(View.VISIBLE);
        } else {
            checkmarkImage.setVisibility(View.INVISIBLE);
        }

        // Even positions get the first background and odd ones the second, e.g. position 3 gets
        // bgd_cell_alternative2.
        if (position % 2 == 0)
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        else
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
    }

}
