/*
 * Screen for adding a payee or for renaming or deleting one, driven by its fragment arguments:
 * isEditMode picks the mode, payee carries the payee to edit and lblTitle the title. onViewCreated
 * binds the views and fills the name field in edit mode. The done button or the Enter key runs
 * tapDone, which trims the name, checks it against the user's payees, then creates or updates
 * through ObdeTraManager and leaves with onBackPressed. All alerts share one listener, and
 * alertDialogTypeShown records which alert was last shown so the listener knows whether to
 * highlight the field or delete the payee.
 */
package com.obdetra.androidphone.AppSettings.Payees;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;

import java.util.Locale;

public class PayeesCreateSettingsFragment extends MainScreenFragment implements View.OnClickListener {

    // =========================================================================
    // Private Members
    // =========================================================================

    private EditText payeeNameTextField;
    private View btnBack;
    private boolean isEditMode;
    private ImageButton doneButton;
    private Button deleteButton;
    private Payee payeeToEdit;

    private DialogInterface.OnClickListener dialogListener = new DialogListener();
    /**
     * 0 until an alert is shown; 1 marks a name alert, 2 the delete confirmation. It is set before
     * each dialog is shown because the listener reads it only when a button is pressed.
     */
    private int alertDialogTypeShown = 0;
    private class DialogListener implements DialogInterface.OnClickListener {
        /**
         * Only positive buttons are wired to this listener; the delete dialog's Cancel button
         * passes null, so cancelling does nothing.
         */
        public void onClick(final DialogInterface dialog, final int id) {
            if (alertDialogTypeShown == 1)
            {
                // invalid name: highlight the name field
                DataValidatorHelper.highlightInvalidDataView(payeeNameTextField);
            }
            else if (alertDialogTypeShown == 2)
            {
                // delete confirmed
                if (payeeToEdit != null)
                {
                    ObdeTraManager.sharedManager().deletePayee(payeeToEdit);
                    getActivity().onBackPressed();
                }
            }
        }
    };

    // =========================================================================
    // Getters / Setters
    // =========================================================================

    private void setEditModeForPayee ()
    {
        // set edit mode data
        deleteButton.setVisibility(View.VISIBLE);
        // Relies on onViewCreated having bound deleteButton and payeeNameTextField first, and on
        // the arguments holding a Payee under payee whenever isEditMode is true.
        payeeToEdit = (Payee)getArguments().getSerializable("payee");
        payeeNameTextField.setText(payeeToEdit.getName());
        // Puts the cursor after the last character so typing continues the current name.
        payeeNameTextField.setSelection(payeeToEdit.getName().length());
    }

    // =========================================================================
    // Private
    // =========================================================================

    private void tapDelete ()
    {
        alertDialogTypeShown = 2;
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.ALERT_DELETE_PAYEE)
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .setPositiveButton(R.string.BTN_OK, dialogListener)
                .show();
    }

    private void tapDone ()
    {
        ObdeTraManager obdeTraManager = ObdeTraManager.sharedManager();
        User currentUser = obdeTraManager.getUser();

        // gather the data
        String name = payeeNameTextField.getText().toString().trim();

        // Worked out before the empty-name check; for an edit whose trimmed name equals the stored
        // name exactly, no lookup is made, so the payee never collides with itself.
        boolean payeeExists = false;

        // check existence by name
        if (payeeToEdit != null)
        {
            // editing an existing payee
            // look for payee only if we try to rename it
            if (!name.equals(payeeToEdit.getName()))
            {
                Payee existingPayee = currentUser.findPayeeWithName(name);
                payeeExists = (existingPayee != null);
            }
        }
        else
        {
            // adding a new payee
            Payee existingPayee = currentUser.findPayeeWithName(name);
            payeeExists = (existingPayee != null);
        }

            // validate the data
            if (name.length() <= 0)
            {
                // Reached for names that are empty after trimming, such as only spaces, before any
                // existence result is used.
                alertDialogTypeShown = 1;
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.ALERT_SPECIFY_PAYEE_NAME)
                        .setPositiveButton(R.string.BTN_OK, dialogListener)
                        .show();
            }
            else
            {
                // validate payee existence (with the same name)
                boolean canAddPayee = true;

                // A rename that changes only letter case is allowed whenever no payee has exactly
                // the new spelling, even if payeeExists was set; e.g. renaming Shop to shop passes
                // unless a payee named shop already exists.
                if (isEditMode && payeeToEdit.getName().trim().toLowerCase(Locale.getDefault()).
                        equals(name.toLowerCase(Locale.getDefault())) && currentUser.findPayeeWithNameCaseSensitive(name)==null)
                {
                    canAddPayee = true;
                }
                else if (payeeExists)
                {
                    canAddPayee = false;
                }

                if (canAddPayee)
                {
                    // Add the payee
                    if (!isEditMode)
                    {
                        // add payee
                        tapDoneKeyboard();
                        // The keyboard is hidden only on the add path, just before the screen is
                        // left.
                        obdeTraManager.createPayeeForUser(currentUser, name);
                    }
                    else
                    {
                        // update payee
                        obdeTraManager.updatePayee(payeeToEdit, name);
                    }

                    // Leaves only after a successful save; the alert branch below keeps the screen
                    // open for another try.
                    getActivity().onBackPressed();
                    return;
                }
                else
                {
                    alertDialogTypeShown = 1;
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.ALERT_PAYEE_WITH_SAME_NAME_EXIST)
                            .setPositiveButton(R.string.BTN_OK, dialogListener)
                            .show();
                }
            }
    }

    private void tapDoneKeyboard ()
    {
        //Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(payeeNameTextField.getWindowToken(),0);
    }

    @Override
    public void onClick(View v) {
        if (v == doneButton){
            tapDone();
        } else if (v == deleteButton){
            tapDelete();
        } else if (v == btnBack){
            getActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_create_payees_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screenName = "Settings / Payees / Create Payee";

        btnBack = view.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        // Each button routes to this fragment's onClick, which tells them apart by comparing the
        // clicked view with the stored fields.
        UiHelper.preventRepeatedClick(btnBack, this);

        deleteButton = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.deleteButton);
        UiHelper.preventRepeatedClick(deleteButton, this);
        deleteButton.setTypeface(Typeface.SANS_SERIF);
        // Hidden by default; setEditModeForPayee makes it visible, so delete appears only in edit
        // mode.
        deleteButton.setVisibility(View.INVISIBLE);

        doneButton = (ImageButton) view.findViewById(com.brivivik.androidphone_free.R.id.doneButton);
        UiHelper.preventRepeatedClick(doneButton, this);

        payeeNameTextField = (EditText) view.findViewById(com.brivivik.androidphone_free.R.id.payeeNameTextField);
        payeeNameTextField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP runs tapDone once per Enter press, and returning true
                // keeps the key from also reaching the field.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    tapDone();
                    return true;
                }
                return false;
            }
        });

        // save-up data
        Bundle extras = getArguments();
        // A missing isEditMode reads as false, which gives the add mode.
        isEditMode = extras.getBoolean("isEditMode");

        // data specific for edit mode
        if (isEditMode){
            // Must run after the field and buttons above are bound, since it writes into them.
            setEditModeForPayee();
        }

        TextView lblTitle = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.lblTitle);
        lblTitle.setText(extras.getString("lblTitle"));
    }
}
