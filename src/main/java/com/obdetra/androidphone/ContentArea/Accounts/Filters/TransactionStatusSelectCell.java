/*
 * Row view for the transaction status list. Each constructor inflates a row layout, adds it as the
 * only child and caches its name, checkmark, flag and background views. setupCell then fills those
 * cached views for one row, so it depends on that construction step having run first.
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

public class TransactionStatusSelectCell extends RelativeLayout {
    private ImageView checkmarkImage;
    private ImageView imgFlag;
    private RelativeLayout parentView;
    private TextView txtName;

    public TransactionStatusSelectCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    public TransactionStatusSelectCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionStatusSelectCell(Context context) {
        super(context);
        commonInit();
    }

    private void commonInit() {
        // Inflated with attachToRoot false and then added explicitly, so the inflated root becomes
        // the single child of this layout.
        View view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.cell_accounts_transactions_status_select, this, false);
        addView(view);
        this.parentView = (RelativeLayout) view.findViewById(R.id.parentView);
        this.txtName = (TextView) view.findViewById(R.id.txtName);
        this.checkmarkImage = (ImageView) view.findViewById(R.id.checkmarkImage);
        this.imgFlag = (ImageView) view.findViewById(R.id.imgFlag);
    }

    /**
     * Selected rows get the checkmark and the selected background. Other rows alternate
     * backgrounds by position parity, so position 1 gets alternative2. An imageResID of 0 hides
     * the flag instead of setting an image.
     */
    public void setupCell(int imageResID, int nameResID, boolean on, int position) {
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
            this.imgFlag.setVisibility(View.INVISIBLE);
        } else {
            this.imgFlag.setVisibility(View.VISIBLE);
            this.imgFlag.setImageResource(imageResID);
        }
    }
}
