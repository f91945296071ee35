/*
 * Check-box row: a CheckBoxButton in the right content area stands for the option as "1" or "0". A
 * toggle asks the listener whether the change is allowed, then either saves the option through the
 * shared database layer or flips the box back.
 */
package com.obdetra.androidphone.AppSettings.TransactionLayout.Cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;

public class _CustomFormsTableViewCellCheck extends CustomFormsTableViewCell {
    private CheckBoxButton checkView;

    public _CustomFormsTableViewCellCheck(Context context, ViewGroup parent) {
        super(context, parent);

        checkView = new CheckBoxButton(getContext());
        checkView.setOnCheckedChangeListener(new CheckBoxButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckBoxButton checkbtn, boolean isChecked) {
                changeValueAction(checkbtn);
            }
        });
        // Added before reading layout params, so the params are non-null and can be cast; the
        // right area is then narrowed to 32dp.
        viewRightContent.addView(checkView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) checkView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        checkView.setLayoutParams(params);
        viewRightContent.getLayoutParams().width = (int)GraphicsHelper.pxFromDp(getContext(),32);
    }

    @Override
    public void changeValueAction(View sender) {
        // Defaults to true, so with no listener every toggle is saved.
        boolean result = true;
        if (mOnCustomFormSettingsTableViewCellListener != null) {
            result = mOnCustomFormSettingsTableViewCellListener.shouldChangeValue(this, checkView.isChecked() ? "1" : "0");
        }

        if (result == true) {
            option.setValue(checkView.isChecked() ? "1" : "0");
            DatabaseLayer.getSharedLayer().updateEntity(option);
        } else {
            // On a veto the box is flipped back to its state before the toggle; optionChanged is
            // still sent below.
            checkView.setChecked(!checkView.isChecked());
        }
        super.changeValueAction(sender);
    }

    @Override
    public void setOption(CustomFormsOption option) {
        super.setOption(option);
        // The box state comes from the option's boolean value after the base class binds the title
        // and styling.
        checkView.setChecked(option.getBooleanValue());
    }
}
