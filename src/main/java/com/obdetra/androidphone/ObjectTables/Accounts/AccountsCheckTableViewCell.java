/*
 * A selectable list row that inflates its own layout and shows one text label, a checkmark and a
 * background that alternates by row. Callers fill it with either setAccount, which shows an
 * account's name, or setOptionValue, which shows any string. Both take the row position, which
 * picks the background. showCheckmark then marks whether that row is selected.
 */
package com.obdetra.androidphone.ObjectTables.Accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.brivivik.androidphone_free.R;

public class AccountsCheckTableViewCell extends RelativeLayout {

    private ImageView checkmarkImage;
    private int cellRowIndex = 0;
    private RelativeLayout parentView;

    private TextView txtName;


    public AccountsCheckTableViewCell(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, inflate returns the inflated view itself, so it is added by
        // hand and its children are looked up through it.
        View res = inflater
                .inflate(R.layout.cell_selection, this, false);
        addView(res);

        txtName = (TextView) res.findViewById(R.id.txtName);
        checkmarkImage = (ImageView) res.findViewById(R.id.checkmarkImage);
        parentView = (RelativeLayout) res.findViewById(R.id.parentView);

        // Skips the custom font while the view is drawn in the layout editor preview.
        if (!this.isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }

    }

    public void setAccount(Account account, int row) {
        txtName.setText(account.getName());

        cellRowIndex = row;

        // alternate row backgrounds
        if (cellRowIndex % 2 == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        }
        else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }

    }

    public void setOptionValue(Integer id, String value, int row) {
        txtName.setText(value);

        cellRowIndex = row;

        if (cellRowIndex % 2 == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        }
        else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
    }

    public void showCheckmark(boolean check){
        if(check){
            checkmarkImage.setVisibility(VISIBLE);
        }else{
            // INVISIBLE keeps the checkmark's space, so the label does not shift when selection
            // changes.
            checkmarkImage.setVisibility(INVISIBLE);
        }

    }
}
