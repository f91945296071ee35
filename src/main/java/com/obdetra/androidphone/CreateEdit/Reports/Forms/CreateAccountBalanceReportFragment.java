/*
 * Form for generating an account balance report. Users pick accounts and a reporting period, then
 * the base fragment's flow validates the fields and calls doneAfterDelay to build the report.
 * onViewCreated wires every button to this fragment and starts with period 2 and all of the user's
 * accounts selected. Tapping either account button opens a multi-select account picker, and its
 * result comes back through onActivityResult into setAccountsArray. The selected accounts live in
 * accountsArray, and the period and date fields come from the base class.
 */
package com.obdetra.androidphone.CreateEdit.Reports.Forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Reports.CreateReportBaseFragment;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewSelectorActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class CreateAccountBalanceReportFragment extends CreateReportBaseFragment implements View.OnClickListener {

    /**
     * Current account selection. It is sent to the picker, shown on accountButton and passed to
     * report creation, and it is only refilled in place, never replaced.
     */
    protected ArrayList<Account> accountsArray = new ArrayList<Account>();
    protected Button accountButton;
    protected Button accountButtonWithPlusSign;

    // MARK: - Private Methods -

    private void tapAccount() {
        // The current selection goes out under "checkAccounts", the same key onActivityResult
        // reads the picked accounts back from.
        Intent intent = new Intent(getContext(), AccountsListTableViewSelectorActivity.class);

        intent.putExtra("accountsMultiselectAllowed", true);
        intent.putExtra("checkAccounts", accountsArray);
        intent.putExtra("EXTRA_LBL_TITLE", getResources().getString(R.string.LBL_RECONCILE_LBL1));

        startActivityForResult(intent, AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS);
    }

    // MARK: - CreateReportBaseFragment Methods -

    @Override
    protected void doneAfterDelay() {
        // Builds the report from whatever accounts, period and dates are selected when Done
        // completes, then hands it to the base class.
        User user = ObdeTraManager.sharedManager().getUser();

        populateCreatedReport(ObdeTraManager.sharedManager().createAccountBalanceReportForUser(user, accountsArray, period, reportFromDate, reportToDate, false));
    }

    // MARK: - Getters/Setters -

    protected void setAccountsArray(ArrayList<Account> newAccArray) {
        // Copies the entries into the existing list instead of keeping the caller's list, so later
        // changes to that list do not alter the selection.
        accountsArray.clear();

        accountsArray.addAll(newAccArray);

        accountButton.setText(StringsHelper.buttonExTitleFromAccountsArray(accountsArray));
        // An empty selection shows the BTN_NONE label, and that text comparison picks the lighter
        // grey130 colour for the placeholder and grey85 for a real selection.
        if (accountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
            accountButton.setTextColor(getResources().getColor(R.color.grey130));
        } else {
            accountButton.setTextColor(getResources().getColor(R.color.grey85));
        }
    }

    // MARK: - Super Methods -

    @Override
    protected List<View> invalidFieldArrayForVisibleOptions() {
        // Returns every field that fails validation, and an empty list means the form is valid.
        // With no accounts selected, accountButton is always included.
        List<View> arr = new ArrayList<View>();
        if (accountsArray.size() <= 0) {
            arr.add(accountButton);
        }

        // 6 is the custom period
        if (period == 6) {
            if (reportFromDate == null) {
                arr.add(fromDateButton);
            }
            if (reportToDate == null) {
                arr.add(toDateButton);
            }
            if (reportFromDate != null && reportToDate != null) {
                // If DateHelper does not report the from date as earlier, both date buttons are
                // flagged, for example from the 10th and to the 5th. The contains checks keep each
                // button in the list at most once.
                if (DateHelper.isDateEarlierThanDate(reportFromDate, reportToDate) == false) {
                    // from date is not earlier than to date
                    if (arr.contains(toDateButton) == false) {
                        arr.add(toDateButton);
                    }
                    if (arr.contains(fromDateButton) == false) {
                        arr.add(fromDateButton);
                    }

                    // The alert is shown as a side effect each time validation finds the dates out
                    // of order, not only when a button is flagged.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder
                            .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_FROM_MUST_BE_EARLIER_THAN_TO)
                            .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_OK, null);
                    alertDialogBuilder.show();
                }
            }
        }

        return arr;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the account-picker request is handled here. A cancelled pick (not RESULT_OK) leaves
        // the selection unchanged.
        if (requestCode == AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("checkAccounts") == true) {
                    // The picker returns the chosen accounts as a serializable list under the key
                    // sent in tapAccount, so the unchecked cast relies on that contract.
                    ArrayList<Account> accounts = (ArrayList<Account>) data.getSerializableExtra("checkAccounts");
                    setAccountsArray(accounts);
                }
            }
        } else {
            // Any other request code goes to the base fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // MARK: - OnClickListener Methods -

    @Override
    public void onClick(View v) {
        // The base handler runs first for every click, and then either account button opens the
        // picker.
        super.onClick(v);

        if (v == accountButton || v == accountButtonWithPlusSign) {
            tapAccount();
        }
    }

    // MARK: - Fragment Methods -

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout must contain every ID that onViewCreated looks up, or the following
        // setOnClickListener calls would throw on a null view.
        return inflater.inflate(R.layout.layout_create_report_forecast_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenName = "Account Balance";

        lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(String.format("%s: %s", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_GENERATE_REPORT), getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_REPORT_ACCOUNT_BALANCE)));

        btnDone = (ImageButton) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        accountButton = (Button) view.findViewById(R.id.accountButton);
        accountButton.setOnClickListener(this);

        accountButtonWithPlusSign = (Button) view.findViewById(R.id.accountButtonWithPlusSign);
        accountButtonWithPlusSign.setOnClickListener(this);

        periodButton = (Button) view.findViewById(R.id.periodButton);
        periodButton.setOnClickListener(this);

        periodButtonWithPlusSign = (Button) view.findViewById(R.id.periodButtonWithPlusSign);
        periodButtonWithPlusSign.setOnClickListener(this);

        customPeriodFrameView = (RelativeLayout) view.findViewById(R.id.customPeriodFrameView);

        fromDateButton = (Button) view.findViewById(R.id.fromDateButton);
        fromDateButton.setOnClickListener(this);

        fromDateButtonWithPlusSign = (Button) view.findViewById(R.id.fromDateButtonWithPlusSign);
        fromDateButtonWithPlusSign.setOnClickListener(this);

        toDateButton = (Button) view.findViewById(R.id.toDateButton);
        toDateButton.setOnClickListener(this);

        toDateButtonWithPlusSign = (Button) view.findViewById(R.id.toDateButtonWithPlusSign);
        toDateButtonWithPlusSign.setOnClickListener(this);

        // Set after the period and date buttons are found, so the base setter can reach them.
        setPeriod(2);

        ArrayList<Account> checkAccounts = new ArrayList<Account>();
        checkAccounts.addAll(ObdeTraManager.sharedManager().getUser().getAccounts());
        // This must come after accountButton is found, because setAccountsArray writes its text
        // and colour. The initial selection is every account the user has.
        setAccountsArray(checkAccounts);

    }
}
