/*
 * Shared base for transaction editing screens. onCreate builds the views and then reads the launch
 * data through subclass hooks. It also provides a date and time picker that stores its choice in
 * transactionDate and reflects it on btnDate, a one-time pending-transaction hint that returns a
 * dialog message to the caller, and validation for the optional checkbook number field. The EXTRA_
 * constants are the intent keys callers use to pass a budget, accounts, edit or duplicate targets,
 * or a scheduled transaction to this screen.
 */
package com.obdetra.androidphone.CreateEdit.Transactions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.DateTimePickerCustom;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.brivivik.androidphone_free.R;

import java.util.Calendar;
import java.util.Date;

public abstract class TransactionViewController extends ProtectedActivity implements DateTimePickerCustom.OnDateTimePickerListener {

    public static final String EXTRA_TRANSACTION_BUDGET = "transactionBudget";
    public static final String EXTRA_TRANSACTION_BUDGET_ID = "transactionBudgetId";
    public static final String EXTRA_TRANSACTION_ACCOUNT = "transactionAccount";
    public static final String EXTRA_TRANSACTION_ACCOUNT_ID = "transactionAccountId";
    public static final String EXTRA_TRANSACTION_ACCOUNTS = "transactionAccounts";
    public static final String EXTRA_IS_EDIT_MODE = "isEditMode";
    public static final String EXTRA_IS_QUICK_EXPENSE_TRANSACTION = "isQuickExpenseTransaction";
    public static final String EXTRA_TRANSACTION_TO_EDIT = "transactionToEdit";
    public static final String EXTRA_TRANSACTION_TO_DUPLICATE = "transactionToDuplicate";
    public static final String EXTRA_SCHEDULED_TRANSACTION_TO_EXECUTE = "scheduledTransactionToExecute";

    protected EditText txtCheckbook;
    protected Button btnNextCheckbook;
    protected Button btnDate;
    protected View viewCheckbook;

    /**
     * A null value means no date is chosen, and setTransactionExecuteDate then shows BTN_NONE in
     * the lighter grey.
     */
    protected Date transactionDate = null;
    protected boolean isEditMode = false;
    protected Transaction transactionToEdit = null;
    protected Transaction transactionToDuplicate = null;
    protected ScheduledTransactionHandler scheduledTransactionToExecute;

    protected Button transactionDateButton;

    /**
     * Closes the keyboard through the subclass hook first, then opens a picker with time
     * selection. It starts at the stored date, or at 12:00 today if none is set, so a call at
     * 09:37 opens at noon of the same day.
     */
    protected void tapDate() {
        tapDoneKeyboard();

        Calendar calendar = Calendar.getInstance();

        DateTimePickerCustom dateTimePicker = new DateTimePickerCustom(this);
        dateTimePicker.setOnDateTimePickerCustom(this);
        dateTimePicker.setTitle(com.obdetra.libmoneywiz.R.string.LBL_SCHD_INCOME_LBL6);
        dateTimePicker.setShowTimePicker(true);

        if (transactionDate != null) {
            calendar.setTime(transactionDate);
        } else {
            // default to today at noon
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
        }

        dateTimePicker.setDate(calendar.getTime());
        dateTimePicker.show();
    }

    protected abstract void setupView();

    protected abstract void setupDataFromBundle();

    protected abstract void tapDoneKeyboard();

    protected boolean showCheckbook() {
        return true;
    }

    /**
     * btnDate must already be assigned by setupView. A null date shows BTN_NONE in grey130, and
     * any other date shows its DateHelper text in grey85.
     */
    protected void setTransactionExecuteDate(Date newDate) {
        transactionDate = newDate;
        if (transactionDate == null) {
            btnDate.setText(R.string.BTN_NONE);
        } else {
            btnDate.setText(DateHelper.stringValue(transactionDate));
        }
        if (transactionDate == null) {
            btnDate.setTextColor(getResources().getColor(R.color.grey130));
        } else {
            btnDate.setTextColor(getResources().getColor(R.color.grey85));
        }
    }

    /**
     * Runs only while the "showPendingTransactionHelpOnce" flag in MW_PREFFS is unset, so later
     * calls do nothing. The first call sets the flag, sets RESULT_OK with the dialog message and
     * dismiss-button resource IDs as the result, and leaves the screen.
     */
    public void showPendingTransactionHelpOnceInWindow(Context context) {
        SharedPreferences settings;
        settings = context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        final boolean pendingTransactionHelp = settings.getBoolean("showPendingTransactionHelpOnce", false);

        if (pendingTransactionHelp == false) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("showPendingTransactionHelpOnce", true);
            // commit writes the flag synchronously before the screen closes, so the hint cannot
            // appear twice.
            editor.commit();

            Intent intent = new Intent();
            intent.putExtra("dialog_message", com.obdetra.libmoneywiz.R.string.LBL_AUTOCLEAR_CASH);
            intent.putExtra("dialog_negative", com.obdetra.libmoneywiz.R.string.BTN_DISMISS);

            this.setResult(RESULT_OK, intent);

            // The superclass method is called directly, so any onBackPressed override in a
            // subclass is skipped on this path.
            super.onBackPressed();
        }
    }

    // MARK: - DateTimePickerCustom.OnDateTimePickerListener -

    @Override
    public void onDateSelected(DateTimePickerCustom dateTimePicker, Date selectedDate) {
        // Every date chosen in the picker goes through the same setter that updates the button
        // text and colour.
        setTransactionExecuteDate(selectedDate);
    }

    // MARK: - Activity Life Cycle -

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setupView runs before setupDataFromBundle, so the views exist before the bundle's data
        // is applied to them.
        super.onCreate(savedInstanceState);

        setupView();
        setupDataFromBundle();
    }

    /**
     * Returns true when the field was never created, is hidden through showCheckbook, or is empty.
     * Otherwise the text, with number formatting stripped, must parse to a whole part of at least
     * 1: "12.9" becomes 12 and passes, while "0.5", unparseable text or a null parse result fail.
     */
    protected boolean validateCheckbookField() {
        if (txtCheckbook == null) {
            // this text field is not instantiated
            return true;
        }

        if (showCheckbook() && txtCheckbook.getText().toString().length() > 0) {
            long checkbookValue;

            try {
                Double val = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(txtCheckbook.getText().toString()));
                if (val == null) {
                    val = 0.0d;
                }

                checkbookValue = val.longValue();
            } catch (Exception e) {
                Log.e("TransactionViewController", "incorrect text format: " + txtCheckbook.getText().toString());
                return false;
            }

            if (checkbookValue < 1) {
                return false;
            }
        }

        return true;
    }
}
