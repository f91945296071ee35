/*
 * Shows a modal account picker that hosts an AccountsListTableViewController and hands the user's
 * choice back to the launching activity as a result. onCreate reads the launch intent's extras to
 * configure the controller, then adds it full-size to the content area. A result comes back in one
 * of three ways: tapping one account, tapping an optional value row, or pressing Done to return
 * the whole selection. Each of these sets RESULT_OK before closing through the inherited back
 * behaviour.
 */
package com.obdetra.androidphone.ObjectTables.Accounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class AccountsListTableViewSelectorActivity extends ModalActivity implements View.OnClickListener,
        AccountsListTableViewController.OnAccountsListTableViewControllerListener {

    /**
     * Request codes that callers can use to start this picker and to recognise its result.
     */
    public static final int ACTIVITY_RESULT_PICK_ACCOUNTS = 539;
    public static final int ACTIVITY_RESULT_PICK_ACCOUNTS_ALTERNATIVE = 540;

    public static final String EXTRA_LBL_TITLE = "EXTRA_LBL_TITLE";
    public static final String EXTRA_ACCOUNTS = "setAccounts";
    /**
     * This key works both ways: on input it carries the accounts to pre-check, and on output it
     * carries the picked accounts.
     */
    public static final String EXTRA_CHECK_ACCOUNTS = "checkAccounts";
    public static final String EXTRA_ACCOUNTS_MULTIPLE_SELECT_ALLOWED = "accountsMultiselectAllowed";
    public static final String EXTRA_HIDE_DONE_BUTTON = "EXTRA_HIDE_DONE_BUTTON";
    public static final String EXTRA_DARK_UI = "presentDarkUI";
    public static final String EXTRA_PRESENT_MINIFIED_UI = "presentMinifiedUI";
    public static final String EXTRA_OPTIONAL_VALUES_ARRAY = "optionalValuesArray";
    public static final String EXTRA_OPTIONAL_LABELS_ARRAY = "optionalLabelsArray";
    public static final String EXTRA_SHOW_MULTISELECT_SWITCH = "showMultiSelectSwitchView";
    /**
     * Matches the literal key that didSelectOptionValue writes the chosen value under.
     */
    public static final String EXTRA_VALUE = "value";

    private View btnDone;
    private AccountsListTableViewController tbl;

    @Override
    public void showAccountGroupTransactions(AccountsListTableViewController accountsListController, AccountGroup group) {

    }

    @Override
    public void accountDidSelected(AccountsListTableViewController accountsListController, Account selectedAccount) {
        // A single tap is wrapped in a one-element list, so callers read the same type as on the
        // Done path.
        Intent addExpenseActivityIntent = new Intent();

        ArrayList<Account> accounts = new ArrayList<Account>();
        accounts.add(selectedAccount);

        addExpenseActivityIntent.putExtra(EXTRA_CHECK_ACCOUNTS , accounts);

        setResult(RESULT_OK, addExpenseActivityIntent);
        // setResult has to come before closing, or the caller would not receive the result.
        super.onBackPressed();
    }

    @Override
    public void groupDidSelected(AccountsListTableViewController accountsListController, AccountGroup selectedGroup) {

    }

    @Override
    public void didSelectOptionValue(AccountsListTableViewController accountsListController, Integer value) {
        Intent i = new Intent();
        // Both account picks and option picks return RESULT_OK, so this flag is how the caller
        // tells an option pick apart.
        i.putExtra("optionDidSelected", true);
        i.putExtra("value", value);

        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    @Override
    public void accountGotDeletedFromSidebar(AccountsListTableViewController accountsListController) {

    }

    @Override
    public void onClick(View v) {
        if (v == btnDone) {
            Intent addExpenseActivityIntent = new Intent();

            // Returns the controller's full current selection under the same key a single tap
            // uses.
            addExpenseActivityIntent.putExtra(EXTRA_CHECK_ACCOUNTS, tbl.getSelectedAccounts());

            setResult(RESULT_OK, addExpenseActivityIntent);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_modal_template);


        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        // No setResult happens on this path, so the caller gets Android's default RESULT_CANCELED.
        findViewById(R.id.btnBack).setOnClickListener(v -> { onBackPressed(); });

        Bundle extras = getIntent().getExtras();

        RelativeLayout root = (RelativeLayout)findViewById(R.id.viewContent);

        // The controller is built before the extras are read, so every setter below runs before
        // reloadData and before it is attached.
        tbl = new AccountsListTableViewController(this);
        tbl.setOnAccountsListTableViewControllerListener(this);

        TextView lblTitle = (TextView)findViewById(R.id.lblTitle);

        // With no extras at all, the title keeps its layout default and only the fixed settings
        // after this block apply; the minified-UI default of true is then never set here.
        if (extras != null) {
            if (extras.containsKey(EXTRA_LBL_TITLE)) {
                lblTitle.setText(extras.getString(EXTRA_LBL_TITLE));
            } else {
                lblTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_ACCOUNTS);
            }

            if (extras.getBoolean(EXTRA_HIDE_DONE_BUTTON, false))
                btnDone.setVisibility(View.INVISIBLE);

            // Multiselect is set only when the key is present; otherwise the controller's own
            // default stands.
            if (extras.containsKey(EXTRA_ACCOUNTS_MULTIPLE_SELECT_ALLOWED))
                tbl.setAccountsMultiselectAllowed(extras.getBoolean(EXTRA_ACCOUNTS_MULTIPLE_SELECT_ALLOWED, false));

            tbl.setPresentDarkUI(extras.getBoolean(EXTRA_DARK_UI, false));
            tbl.setPresentMinifiedUI(extras.getBoolean(EXTRA_PRESENT_MINIFIED_UI, true));

            if (extras.containsKey(EXTRA_ACCOUNTS)) {
                tbl.setAccounts((ArrayList<Account>) extras.getSerializable(EXTRA_ACCOUNTS));
            }

            if (extras.containsKey(EXTRA_CHECK_ACCOUNTS)) {
                tbl.setCheckedAccounts((ArrayList<Account>) extras.getSerializable(EXTRA_CHECK_ACCOUNTS));
            }

            if (extras.containsKey(EXTRA_OPTIONAL_VALUES_ARRAY)) {
                tbl.setOptionalValuesArray(extras.getIntegerArrayList(EXTRA_OPTIONAL_VALUES_ARRAY));
            }

            if (extras.containsKey(EXTRA_OPTIONAL_LABELS_ARRAY)) {
                tbl.setOptionalLabelsArray(extras.getStringArrayList(EXTRA_OPTIONAL_LABELS_ARRAY));
                // Table data is reloaded here only when labels are supplied; reloadData below runs
                // in every case.
                tbl.reloadTableData();
            }

            if (extras.containsKey(EXTRA_SHOW_MULTISELECT_SWITCH)) {
                tbl.setShowMultiSelectSwitchView(extras.getBoolean(EXTRA_SHOW_MULTISELECT_SWITCH, false));
            }
        }

        // The picker hides net worth and blanks its label whatever the extras say.
        tbl.setShowNetworth(false);
        tbl.updateNetWorthLabel("");
        tbl.reloadData();

        root.addView(tbl, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
}
