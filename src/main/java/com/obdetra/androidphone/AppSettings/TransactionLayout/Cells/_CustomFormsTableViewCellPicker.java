/*
 * Picker row: a combo-box button shows the option's current value title. Tapping it opens a dialog
 * holding an action-sheet list of the possible value titles, with the current value preselected.
 * Choosing an entry asks the listener to approve the matching possible value, saves it through the
 * shared database layer and then reports optionChanged; cancel only closes. isPerformingTask
 * blocks a second dialog while one is open and is cleared on each way the dialog closes.
 */
package com.obdetra.androidphone.AppSettings.TransactionLayout.Cells;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class _CustomFormsTableViewCellPicker extends CustomFormsTableViewCell implements ActionSheetLikeViewButtons.OnActionSheetListener {


    /**
     * Kept so the selection and cancel callbacks can close the dialog they came from.
     */
    private AlertDialog dialog;
    /**
     * True from opening the dialog until a choice, cancel or dismiss; taps in between are ignored.
     */
    private boolean isPerformingTask = false;
    private Button popupBtn;
    public _CustomFormsTableViewCellPicker(Context context, ViewGroup parent) {
        super(context, parent);

        setBackgroundColor(getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE));

        popupBtn = new Button(context);
        popupBtn.setBackgroundResource(R.drawable.bgd_combobox);
        popupBtn.setTextColor(getResources().getColor(R.color.grey85));
        popupBtn.setTypeface(AppDelegate.getContext().getFontMain());
        popupBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        popupBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bgd_btn_icon_arrow_down, 0);
        popupBtn.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics()), 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()), 0 );


        popupBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeValueAction(v);
            }
        });
        // The button fills the whole right content area.
        viewRightContent.addView(popupBtn, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void changeValueAction(View sender) {
        if (isPerformingTask) {
            return;
        }
        isPerformingTask = true;
        ActionSheetLikeViewButtons list = new ActionSheetLikeViewButtons(getContext());

        // Title i is treated as the same entry as possible value i when a choice is made, so both
        // lists must match in length and order.
        String[] popupButtons = new String[option.possibleValueTitles().size()];
        int index = 0;
        int selectedIndex = 0;
        for(index = 0; index < popupButtons.length; index++) {
            popupButtons[index] = option.possibleValueTitles().get(index);
        }
        ArrayList<Object> possibleValues = option.getPossibleValues();
        // Matches either the string or the integer form of the value, e.g. with possible values 1,
        // 2, 3 and an integer value of 2 the loop stops at index 1; with no match the first entry
        // stays selected.
        for (index = 0; index < possibleValues.size(); index++) {
            if (possibleValues.get(index).equals(option.getValue()) || possibleValues.get(index).equals(option.getIntValue())) {
                selectedIndex = index;
                break;
            }
        }
        list.setButtonTitles(popupButtons);
        list.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        list.setSelectedIndex(selectedIndex);
        list.setOnActionSheetListener(this);
        list.setTag("CUSTOM");

        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(txtName.getText().toString())
                .setView(list)
                .show();

        // Any dismissal of the dialog clears the busy flag, so the row can be tapped again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                isPerformingTask = false;
                _CustomFormsTableViewCellPicker.this.dialog.dismiss();
            }
        });
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons sender, int index) {

        // Possible values are turned into strings because the listener and setValue take strings.
        List<Object> possibleValuesObject = option.getPossibleValues();
        String[] possibleValues = new String[possibleValuesObject.size()];
        for(int subIndex = 0; subIndex < possibleValuesObject.size(); subIndex++) {
            possibleValues[subIndex] = possibleValuesObject.get(subIndex).toString();
        }

        // Only an approved value is stored, saved and shown on the button.
        if (mOnCustomFormSettingsTableViewCellListener.shouldChangeValue(this, possibleValues[index])) {
            option.setValue(possibleValues[index]);
            DatabaseLayer.getSharedLayer().updateEntity(option);
            popupBtn.setText(option.getValue());
        }
        // optionChanged is sent whether or not the value was approved, then the flag is cleared
        // and the dialog closed.
        super.changeValueAction(null);
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons sender) {
        // Cancel leaves the option unchanged and sends no notification.
        isPerformingTask = false;
        dialog.dismiss();
    }
    @Override
    public void setOption(CustomFormsOption option) {
        super.setOption(option);
        // The label shows the value's title, not its raw value.
        popupBtn.setText(option.getValueTitle());
    }
}
