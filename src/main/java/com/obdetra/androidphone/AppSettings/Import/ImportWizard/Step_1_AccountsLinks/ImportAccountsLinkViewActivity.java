/*
 * A wizard page that hosts the link table, shows the file type in its header, and checks the links
 * before moving on. onCreate takes the importer from the application delegate. reloadData wires
 * the table in order: setImporter, setParentActivity, setupTable. Selector results arrive in
 * onActivityResult and are passed to the table view, which reaches the pressed cell. tapNext needs
 * at least one link, then copies the links into the importer. It warns before continuing if some
 * unlinked rows were not marked as not-a-transfer.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewSelectorActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImportAccountsLinkViewActivity extends ImportWizardPageViewController implements View.OnClickListener, DialogInterface.OnClickListener {

    private ImportAccountsLinkTableView importAccountsLinkTableView;
    private TextView leftLabel;
    private TextView rightLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "Settings / Import / Wizard / Step 3 - Accounts Link";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_import_accounts_links_activity);
        setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);

        importAccountsLinkTableView = (ImportAccountsLinkTableView) findViewById(R.id.importAccountsLinkTableView);

        nextStepButton = (Button) findViewById(R.id.nextStepButton);

        nextStepButton.setOnClickListener(this);

        View partialIdentityView = findViewById(R.id.viewHeader);

        leftLabel = (TextView) partialIdentityView.findViewById(R.id.leftLabel);
        rightLabel = (TextView) partialIdentityView.findViewById(R.id.rightLabel);

        // The importer is only applied when the delegate already holds one.
        AppDelegate appDelegate = (AppDelegate) getApplication();
        if (appDelegate.getImporter() != null) {
            setImporter(appDelegate.getImporter());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bold header font is reapplied on every resume.
        leftLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rightLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    @Override
    protected void reloadData() {
        // The order matters: setupTable reads the importer slots and the parent activity set by
        // the two calls before it.
        importAccountsLinkTableView.setImporter(importer);
        importAccountsLinkTableView.setParentActivity(this);
        importAccountsLinkTableView.setupTable();

        // With a single auto-linked account, a copy of the link is pushed into the importer at
        // once.
        if (importAccountsLinkTableView.linkedAccountsArray().size() == 1 &&
                importAccountsLinkTableView.linkedAccountsArray().get(0) != null) {
            ArrayList<Account> linkedAccountsArray = new ArrayList<Account>();
            linkedAccountsArray.addAll(linkedAccountsArray());
            importer.setLinkedAccountsArray(linkedAccountsArray);
        }
    }

    @Override
    protected void setImporter(FinanceDataImporter importer) {
        super.setImporter(importer);

        // Takes the text after the last dot, upper-cased, for example "data.qif" gives "QIF". With
        // no dot, lastIndexOf returns -1 and the whole URL is used.
        int lastDotInLength = importer.importSourceURL.lastIndexOf(".");
        String fileName = importer.importSourceURL.substring(lastDotInLength+1).toUpperCase(Locale.getDefault());
        TextView helpTextView = (TextView) findViewById(R.id.lblHelpMessage);
        helpTextView.setText(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_STEP1_HELP, fileName));

        leftLabel.setText(fileName);
        rightLabel.setText(R.string.app_name);
    }

    private List<Account> linkedAccountsArray () {
        return importAccountsLinkTableView.getLinkedAccountsArray();
    }

    @Override
    protected void tapNext() {
        // Walks the slots with counter as the index into importer.accountsArray(). An unlinked
        // slot is an error only if its name was not marked as not-a-transfer. Example: slots [A,
        // null] with the second name marked gives a link and no error, so the step advances.
        boolean oneLinkedAccountsFound = false;
        boolean matchingErrorAccountsFound = false;

        int counter = 0;
        for (Account account : importAccountsLinkTableView.getLinkedAccountsArray()) {
            FDIAccount importAccount = importer.accountsArray().get(counter);
            if (account != null) {
                oneLinkedAccountsFound = true;
            } else {
                if (!importer.notATransferAccountsNames.contains(importAccount.getName())) {
                    matchingErrorAccountsFound = true;
                }
            }

            counter += 1;
        }

        if (oneLinkedAccountsFound) {
            ArrayList<Account> tempListAccounts = new ArrayList<Account>();
            tempListAccounts.addAll(linkedAccountsArray());
            // A copy is stored, so later edits in the table do not change the importer's list.
            importer.linkedAccountsArray = tempListAccounts;

            // Runs only after the links are set on the importer.
            importer.checkIfReversalOfTransactionsSignIsNeeded();

            if (matchingErrorAccountsFound) {
                new AlertDialog.Builder(this)
                        .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_SOME_TRANSACTIONS_MAY_NOT_IMPORT)
                        .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                        .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CONTINUE, this)
                        .show();
            } else {
                ((AppDelegate) getApplication()).setImporter(importer);

                if (mOnImportWizardPageViewControllerListener != null) {
                    mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(ImportAccountsLinkViewActivity.this);
                }
            }
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_IMPORT_NO_LINK_ACCOUNTS_SELECTED)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        tapNext();
    }

    /**
     * The Continue button of the warning dialog advances the wizard.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (mOnImportWizardPageViewControllerListener != null) {
                mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(ImportAccountsLinkViewActivity.this);
            }
        }
    }

    /**
     * A selector result carrying "optionDidSelected" applies the option value (-1 if absent). One
     * carrying "checkAccounts" links the account. Anything else, including a cancel, only clears
     * the cell's busy flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("optionDidSelected")) {
                    int value = data.getIntExtra("value", -1);
                    importAccountsLinkTableView.didSelectOptionValue(value);
                } else if (data.hasExtra("checkAccounts")) {
                    ArrayList<Account> checkAccountsArray = (ArrayList<Account>) data.getSerializableExtra("checkAccounts");

                    // Anything other than exactly one returned account is passed on as null.
                    Account selectedAccount = (checkAccountsArray != null && checkAccountsArray.size() == 1) ? checkAccountsArray.get(0) : null;
                    importAccountsLinkTableView.accountDidSelected(selectedAccount);
                } else {
                    importAccountsLinkTableView.setEndPerformingTask();
                }
            } else {
                importAccountsLinkTableView.setEndPerformingTask();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
