/*
 * Row view with a name, a checkmark and an optional right-side indicator image. Construction
 * inflates the row layout into this layout, caches its children and hides both images until
 * setupCell runs. setupCell then sets the text, the selected or alternating background and the
 * indicator for one row.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Filters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;

public class TransactionTypeSelectCell extends RelativeLayout {
    private ImageView checkmarkImage;
    private ImageView imgRightIndicator;
    private RelativeLayout parentView;
    private TextView txtName;

    public TransactionTypeSelectCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    public TransactionTypeSelectCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionTypeSelectCell(Context context) {
        super(context);
        commonInit();
    }

    private void commonInit() {
        // Inflated with attachToRoot false and then added, which makes the inflated root the
        // single child.
        View view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.cell_accounts_transactions_type_select, this, false);
        addView(view);
        this.parentView = (RelativeLayout) view.findViewById(R.id.parentView);
        this.txtName = (TextView) view.findViewById(R.id.txtName);
        this.checkmarkImage = (ImageView) view.findViewById(R.id.checkmarkImage);
        this.checkmarkImage.setVisibility(View.INVISIBLE);
        this.imgRightIndicator = (ImageView) view.findViewById(R.id.imgRightIndicator);
        this.imgRightIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * The parameter order differs from TransactionStatusSelectCell.setupCell: the name comes first
     * and the image third. Unselected rows alternate backgrounds, with position 0 getting
     * alternative1 and position 1 getting alternative2. An imageResID of 0 hides the indicator.
     */
    public void setupCell(int nameResID, boolean on, int imageResID, int position) {
        this.txtName.setText(nameResID);
        if (on) {
            this.checkmarkImage.setVisibility(View.VISIBLE);
            this.parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
        } else {
            this.checkmarkImage.setVisibility(View.INVISIBLE);
            if (position % 2 == 0) {
                this.parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
            } else {
                this.parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
            }
        }
        if (imageResID == 0) {
            this.imgRightIndicator.setVisibility(View.INVISIBLE);
        } else {
            this.imgRightIndicator.setVisibility(View.VISIBLE);
            this.imgRightIndicator.setImageResource(imageResID);
        }
    }
}
