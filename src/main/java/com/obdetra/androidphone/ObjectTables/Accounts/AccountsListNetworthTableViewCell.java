/*
 * A row that shows a net-worth caption and a value label. The constructor inflates the layout and
 * fills in the caption text. The owner later writes the amount through the label returned by
 * getLblNetWorth.
 */
package com.obdetra.androidphone.ObjectTables.Accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

public class AccountsListNetworthTableViewCell extends RelativeLayout {

    private TextView lblNetWorth;

    public AccountsListNetworthTableViewCell(Context context, ViewGroup parent ) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent lets the layout's params resolve against it. Because attachToRoot is
        // false, the view joins this cell and not parent.
        View res = inflater
                .inflate(R.layout.cell_accounts_list_networth, parent, false);
        addView(res);

        this.lblNetWorth = (TextView) res.findViewById(R.id.lblNetWorth);

        TextView tv = (TextView)res.findViewById(R.id.lblNetWorthCaption);
        // The caption is the localized title followed by ": ".
        tv.setText( String.format("%s: ", getResources().getString(R.string.LBL_NETWORTH_REPORT_TITLE) ) );

        GraphicsHelper.applyCustomFont(getContext(), this);
    }

    public TextView getLblNetWorth() {
        return lblNetWorth;
    }
}
