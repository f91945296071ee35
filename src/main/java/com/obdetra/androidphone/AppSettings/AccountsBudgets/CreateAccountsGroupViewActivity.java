/*
 * Creates or edits an account group, made up of a name, a currency and the member accounts checked
 * in a multiselect accounts list. newIntent carries edit mode and the group as extras, and
 * onCreate reads them to fill in the name, currency, title, delete button and checked accounts.
 * The currency button opens a selector for a result, and onActivityResult passes the returned
 * value to setCurrency. doCreate checks the name, compares it against existing group names through
 * ObdeTraManager, then creates or updates the group and closes, or shows a duplication alert.
 * Deleting asks for confirmation before removing the group.
 */
package com.obdetra.androidphone.AppSettings.AccountsBudgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewController;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencySelectTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class CreateAccountsGroupViewActivity extends ProtectedActivity implements View.OnClickListener, TextWatcher {

    /**
     * Extra keys shared by newIntent and onCreate; both sides must use the same strings.
     */
    private static final String EXTRA_IS_EDIT = "EXTRA_IS_EDIT";
    private static final String EXTRA_ACCOUNT_GROUP = "EXTRA_ACCOUNT_GROUP";

    /**
     * Accounts list whose checked entries become the group's members when doCreate runs.
     */
    private AccountsListTableViewController tbl;

    private View btnAction;
    private View btnDelete;
    private EditText txtGroupName;

    /**
     * Set only from intent extras; accgroup stays null in create mode.
     */
    private boolean isEdit;
    private AccountGroup accgroup;

    /**
     * Holds the value last passed to setCurrency, which is what create or update saves, even when
     * the button shows a resolved code instead.
     */
    private String currency;
    private Button currencyBtn;
    private View btnDeleteItem;

    private void selectCurrency(){
        // Falls back to the user's default currency so the selector always gets a current value to
        // mark.
        if (currency == null) {
            currency = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
        }
        Intent addAccountActivityIntent;
        addAccountActivityIntent = new Intent(this, CurrencySelectTableViewController.class);
        addAccountActivityIntent.putExtra("showManageCurrenciesButton", true);
        addAccountActivityIntent.putExtra("currentCurrency", currency);
        addAccountActivityIntent.putExtra("lblTitle", com.obdetra.libmoneywiz.R.string.SETTINGS_TITLE_CURRENCIES);
        addAccountActivityIntent.putExtra("needsLocalCurrency",true);
        // The result comes back in onActivityResult under the same request code.
        startActivityForResult(addAccountActivityIntent, ACTIVITY_RESULT_SELECT_CURRENCY);

    }

    /**
     * Stores the raw value, but the button text is resolved separately: when the helper finds a
     * currency with a non-empty code, that code is shown; otherwise the input is shown as is; a
     * null input with no match shows the user's default currency.
     */
    private void setCurrency(String curr){
        currency = curr;
        String usr = curr;
        Currency currency1 = CurrenciesHelper.getCurrencyForCurrencyCode(curr);
        if (currency1 != null && currency1.code != null && currency1.code.length() > 0) {
            usr = currency1.code;
        }

        if (usr != null && usr.length() > 0) {
            curr = usr;
        }


        if (curr == null) {
            curr = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
        }

        currencyBtn.setText(curr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored; on a cancelled result the previous currency stays.
        if(requestCode == ACTIVITY_RESULT_SELECT_CURRENCY) {
            if (resultCode == RESULT_OK) {

                setCurrency(data.getStringExtra("currencyNameSelected"));
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "Settings / Accounts & Budgets / Create Group";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_create_accounts_group_activity);

        // The back arrow behaves like the system back button.
        findViewById(R.id.btnBack).setOnClickListener(view -> onBackPressed());
        btnAction = findViewById(R.id.btnAction);
        btnAction.setOnClickListener(this);
        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        // The clear button starts hidden, and onTextChanged shows it once the name has text; the
        // listener is added before setText(""), so that call runs through onTextChanged with
        // length 0.
        btnDelete.setVisibility(View.GONE);
        txtGroupName = (EditText) findViewById(R.id.txtGroupName);
        txtGroupName.addTextChangedListener(this);
        txtGroupName.setText("");
        currencyBtn = (Button) findViewById(R.id.currencyBtn);
        currencyBtn.setOnClickListener(this);
        // Default currency first; in edit mode it is replaced at the end of the extras block by
        // the group's own currency.
        String dCurr = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
        setCurrency(dCurr);
        btnDeleteItem = findViewById(R.id.btnDeleteItem);
        btnDeleteItem.setOnClickListener(this);
        // The delete-group button is hidden unless edit mode turns it back on below.
        btnDeleteItem.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // A plain intent without extras, such as the one sent from the settings screen's new-group
        // button, leaves isEdit false.
        if (extras != null) {
            isEdit = extras.getBoolean(EXTRA_IS_EDIT, false);
            if (isEdit) {
                accgroup = (AccountGroup) extras.getSerializable(EXTRA_ACCOUNT_GROUP);
                txtGroupName.setText(accgroup.getName());
                // Places the cursor after the prefilled name.
                txtGroupName.setSelection(accgroup.getName().length());

                btnDeleteItem.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.lblTitle)).setText(com.obdetra.libmoneywiz.R.string.BTN_ACCOUNT_GROUP_NAME_EDIT);
                setCurrency(accgroup.getGroupCurrency());
            }
        }

        RelativeLayout content = findViewById(R.id.viewContent);
        tbl = new AccountsListTableViewController(this);
        // Only in edit mode are the group's current accounts pre-checked.
        if(accgroup != null) {
            tbl.setCheckedAccounts(accgroup.getAccounts());
        }
        tbl.setShowSelectAllButton(false);
        // Multiselect lets several accounts be checked as members at once.
        tbl.setAccountsMultiselectAllowed(true);
        tbl.setPresentMinifiedUI(true);
        tbl.setShowNetworth(false);
        tbl.updateNetWorthLabel("");
        tbl.reloadData();
        content.addView(tbl, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    }

    private void doCreate() {

        // get account group name from edittext
        String nameOfGroup = txtGroupName.getText().toString().trim();
        // if it's empty
        if (nameOfGroup.equals("")) {
            // Whitespace-only names trim to empty and land here; the field is highlighted and
            // nothing is saved.
            ArrayList<View> v = new ArrayList<>();
            v.add(txtGroupName);
            DataValidatorHelper.highlightInvalidDataViewArray(v);

            // Brings the keyboard up for the name field after the delay set in an integer
            // resource.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() { // This method will be executed once the timer is over
                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(txtGroupName, 0);
                }
            }, this.getResources().getInteger(R.integer.durationKeyboardValidationStartOffset));
            return;
        }
        AccountGroup resultCreate = null;
        ObdeTraManager obdeTraManager = ObdeTraManager.sharedManager();
        // A non-null result means the current user already has a group with this name.
        AccountGroup accGroup= obdeTraManager.getAccountGroupWithName(nameOfGroup,obdeTraManager.getUser());
        ArrayList<Account> selectedAccounts = tbl.getSelectedAccounts();


        if (isEdit) {

            // Edit goes ahead when no group has the name, or when it matches the edited group's
            // own name ignoring case; for example, keeping "Savings" passes, but renaming it to an
            // existing "Cards" leaves resultCreate null.
            if(accGroup == null || nameOfGroup.equalsIgnoreCase(accgroup.getName())){
                resultCreate = obdeTraManager.updateAccountGroup(accgroup, nameOfGroup, currency, selectedAccounts);
            }
        } else if (accGroup == null) {
            resultCreate = obdeTraManager.createAccountGroupWithName(nameOfGroup, obdeTraManager.getUser(),currency, selectedAccounts);
        }

        // A null result from either branch, whether from a name clash or a null return from the
        // manager, leads to the same duplication alert.
        if(resultCreate != null){
            super.onBackPressed();

        } else {

            // Tapping OK brings the keyboard back up on the name field so it can be corrected.
            new AlertDialog.Builder(this).setMessage(com.obdetra.libmoneywiz.R.string.LBL_GROUP_DUPLICATION).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(txtGroupName, 0);
                        }
                    }).show();
        }



    }

    /**
     * Uses accgroup, which is set only in edit mode, the only mode in which btnDeleteItem is
     * visible.
     */
    private void doDelete() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_DELETE_ACCOUNT_GROUP_FORMAT, accgroup.getName()))
                .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_THERE_IS_NO_UNDO)
                .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the group and then leaves the screen.
                        ObdeTraManager.sharedManager().deleteAccountGroup(accgroup);

                        onBackPressed();
                    }
                })
                .show();
    }

    /**
     * Builds the intent for this screen; the settings screen calls it with isEdit true and the
     * selected group.
     */
    public static Intent newIntent(Context context, boolean isEdit, AccountGroup accGroup) {
        Intent intent = new Intent(context, CreateAccountsGroupViewActivity.class);
        intent.putExtra(EXTRA_IS_EDIT, isEdit);
        intent.putExtra(EXTRA_ACCOUNT_GROUP, accGroup);
        return intent;
    }

    @Override
    public void onClick(View v) {
        // btnDelete only clears the name field, while btnDeleteItem deletes the whole group.
        if (v == btnAction) {
            doCreate();
        } else if (v == btnDelete) {
            txtGroupName.setText("");
        } else if (v == currencyBtn){
            selectCurrency();


        }else if (v == btnDeleteItem) {
            doDelete();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the clear button only while the name field has text.
        if (s.length() == 0) {
            btnDelete.setVisibility(View.GONE);
        } else {
            btnDelete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
