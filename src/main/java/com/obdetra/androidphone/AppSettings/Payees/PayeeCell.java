/*
 * Row view for payee lists: it inflates the cell_payee layout into itself, and its setters fill
 * the name label, pick one of two alternating backgrounds from the row position, and show or hide
 * a check mark.
 */
package com.obdetra.androidphone.AppSettings.Payees;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.brivivik.androidphone_free.R;

import java.io.File;

public class PayeeCell extends RelativeLayout {

    private TextView nameLabel;
    private ImageView accesoryButton;
    private RelativeLayout parentView;

    public PayeeCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PayeeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor inflates the layout and binds nameLabel, accesoryButton and
     * parentView, which every setter below uses; both adapters create cells through it.
     */
    public PayeeCell(Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.cell_payee, this, true);

        nameLabel = (TextView) v.findViewById(R.id.nameLabel);
        accesoryButton = (ImageView) v.findViewById(R.id.accesoryButton);
        parentView = (RelativeLayout) v.findViewById(R.id.parentView);

        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    public void setIsChecked(boolean isChecked){
        if (isChecked){
            accesoryButton.setVisibility(VISIBLE);
            accesoryButton.setImageResource(R.drawable.bgd_navbar_done_button_dark);
        } else {
            // INVISIBLE rather than GONE keeps the row's layout the same whether it is ticked or
            // not.
            accesoryButton.setVisibility(INVISIBLE);
        }
    }

    public void setPayee(Payee payee, int address) {
        nameLabel.setText(payee.getName());
        // Even positions get the first background and odd ones the second, e.g. rows 0, 2 and 4
        // share one look.
        if (address%2 == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        } else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
    }

    public void setPayee(String payeeName, int address) {
        nameLabel.setText(payeeName);
        if (address%2 == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        } else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
    }

    public void setupCell(String text, int address){
        // When the text is the path of an existing file, only its last path segment is shown;
        // otherwise the text is shown as given.
        File tmpPayee = new File(text);
        if (tmpPayee.exists()){
            nameLabel.setText(tmpPayee.getName());
        } else {
            nameLabel.setText(text);
        }
        if (address%2 == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        } else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
    }

}
