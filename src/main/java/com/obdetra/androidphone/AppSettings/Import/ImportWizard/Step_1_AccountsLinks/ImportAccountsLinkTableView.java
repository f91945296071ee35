/*
 * A list view that shows each account found in the import file next to the app account it will be
 * mapped to. The mapping lives in linkedAccountsArray, which is aligned by index with
 * importer.accountsArray(). setImporter fills that list with null slots, auto-links by existing
 * link or equal name, and reloads. setupTable then builds one adapter over all import accounts, or
 * a two-section grouped adapter (file accounts and transfer-relevant accounts); either way the
 * adapters share the same list and cell listener. Picks from the account selector come back
 * through the activity to accountDidSelected or didSelectOptionValue, which reach the last-pressed
 * cell; that cell calls the inner listener, which updates the list. Call setParentActivity and
 * setImporter before setupTable, because the adapters are built from both.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.GroupedListAdapter;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class ImportAccountsLinkTableView extends ListView {

    private FinanceDataImporter importer;
    private BaseAdapter adapter;
    private Activity activity;
    private List<FDIAccount> importAccountsArray = new ArrayList<FDIAccount>();
    private List<Account> linkedAccountsArray = new ArrayList<Account>();
    private ImportAccountsLinkTableViewCellListener importAccountsLinkTableViewCellListener = new ImportAccountsLinkTableViewCellListener();

    private GroupedListAdapter adapterGrouped;
    private AccountsLinksListAdapter adapterSimple;

    /**
     * Receives the cells' callbacks and is the only place user choices are written into
     * linkedAccountsArray.
     */
    private class ImportAccountsLinkTableViewCellListener implements ImportAccountsLinkTableViewCell.OnImportAccountsLinkTableViewCellListener {

        @Override
        public void didSelectLinkedAccount(ImportAccountsLinkTableViewCell cell, Account account, FDIAccount importAccount) {
            // The position of the import account in the importer's list is also its slot in
            // linkedAccountsArray.
            int importAccountIndex = FDIAccount.arrayContainsObject(importer.accountsArray(), importAccount);

            // Collect every slot already linked to the chosen app account, comparing ids by long
            // value. Null slots never match, and neither does a null account, so choosing no
            // account collects nothing. Example: slots [A, null, A] with A picked gives [0, 2].
            List<Integer> sameLinkedAccountIndexesArray = new ArrayList<Integer>();
            for (int c = 0 ; c < linkedAccountsArray.size() ; c ++) {
                if (linkedAccountsArray.get(c) != null && account != null) {
                    if (linkedAccountsArray.get(c).getId().longValue() == account.getId().longValue()) {
                        sameLinkedAccountIndexesArray.add(c);
                    }
                }
            }


            // The slot is already linked to this account, so nothing changes.
            if (sameLinkedAccountIndexesArray.contains(importAccountIndex)) return;


            // Section 1 of the grouped table holds the transfer accounts; the section comes from
            // the static state the cell recorded when its button was tapped.
            boolean assistedWorkflowMirroringTransfer = (ImportAccountsLinkTableViewCell.getIndexPathSection() == 1);
            // Outside the transfer section an app account may back only one import account, so
            // every other slot holding it is cleared first. Example: [A, null, A] with A picked
            // for slot 1 ends as [null, A, null]. The reload redraws the cleared rows.
            if (!assistedWorkflowMirroringTransfer) {
                for (int c = 0 ; c < sameLinkedAccountIndexesArray.size() ; c ++) {
                    int sameLinkedAccountIndex = sameLinkedAccountIndexesArray.get(c);
                    FDIAccount sameAccount = importer.accountsArray().get(sameLinkedAccountIndex);

                    int section = (importer.transferAccounts().indexOf(sameAccount) > -1) ? 2 : 1;
                    if (numberOfSectionsInTableView() == 1) section = 0;

                    if (section < 2) {
                        importer.accountsFromFile().indexOf(sameAccount);
                    }

                    linkedAccountsArray.set(sameLinkedAccountIndex, null);
                }
                reloadTableData();
            }

            // Kept so the previous link can be restored if the transfer check rejects the new one.
            Account beforeAssistedTransferLinkedAccount = linkedAccountsArray.get(importAccountIndex);
            linkedAccountsArray.set(importAccountIndex, account);
            if (assistedWorkflowMirroringTransfer) {
                // cant link transfer to same account
                if (!checkLinkedAccountsForAccount(account)) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(com.obdetra.libmoneywiz.R.string.WRN_CANT_LINK_TRANSFER_TO_SAME_ACCOUNT)
                            .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
                            .show();
                    // Restore the old link and return before the button title changes, so the row
                    // keeps showing the previous account.
                    linkedAccountsArray.set(importAccountIndex, beforeAssistedTransferLinkedAccount);
                    return;
                }
            }

            // Only an accepted link reaches the button; a null account leaves the old title in
            // place.
            cell.setLinkedAccountButtonTitle(account);
        }

        @Override
        public void didSelectOption (ImportAccountsLinkTableViewCell cell, int optionValue, FDIAccount importAccount) {
            int importAccountIndex = FDIAccount.arrayContainsObject(importer.accountsArray(), importAccount);

            // Option 0 ("don't link") empties the slot. Option 1 ("not a transfer") records the
            // import name, so tapNext does not count this unlinked row as a matching error; the
            // slot itself is not touched.
            if (optionValue == 0) {
                linkedAccountsArray.set(importAccountIndex, null);
            } else if (optionValue == 1) {
                importer.notATransferAccountsNames.add(importAccount.getName());
            }
        }
    };

    public ImportAccountsLinkTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    public ImportAccountsLinkTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ImportAccountsLinkTableView(Context context) {
        super(context);
        commonInit();
    }

    /**
     * The row cells draw their own alternating backgrounds, so the list gets no divider and a
     * transparent selector.
     */
    private void commonInit() {
        this.setDivider(null);
        this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);
    }

    /**
     * Appends one null slot per import account, so slot i pairs with
     * importer.accountsArray().get(i). If accountsArray() is null, no slots are added.
     */
    public void setImporter (FinanceDataImporter importer) {
        this.importer = importer;
        if (this.importer.accountsArray() != null) {
           for (int c = 0 ; c < importer.accountsArray().size() ; c ++) {
               linkedAccountsArray.add(null);
           }
        }

        setupAccountsLinks();
        reloadTableData();
    }

    public void setParentActivity(Activity activity) {
        this.activity = activity;
    }

    public List<Account> linkedAccountsArray() {
        return linkedAccountsArray;
    }

    /**
     * Auto-links app accounts to import accounts before the table is shown.
     */
    private void setupAccountsLinks () {
        List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();

        List<FDIAccount> importAccountsArray = new ArrayList<FDIAccount>();
        importAccountsArray.addAll(importer.accountsArray());

        // With exactly one account on each side, the two are linked without comparing names.
        if (accountsArray.size() == 1 && importAccountsArray.size() == 1) {
            linkedAccountsArray.set(0, accountsArray.get(0));
            return;
        }

        // auto-link
        for (Account account : accountsArray) {
            FDIAccount importAccountLinked = null;
            for (FDIAccount importAccount : importAccountsArray) {
                if (account.isLinkedWithImportAccount(importAccount) ||
                        account.getName().equals(importAccount.getName())) {
                    int accIdx = FDIAccount.arrayContainsObject(importer.accountsArray(), importAccount);
                    linkedAccountsArray.set(accIdx, account);

                    importAccountLinked = importAccount;
                    break;
                }
            }

            if (importAccountLinked != null) {
                importAccountsArray.remove(importAccountLinked);
            }
        }
    }

    /**
     * The grouped form gives file accounts section 0 with flag false and transfer accounts section
     * 1 with flag true. Both sections share linkedAccountsArray, so a reload shows edits made
     * through either one.
     */
    public void setupTable () {
        if (importer.hasTransferAccounts()) {
            adapterGrouped = new GroupedListAdapter(getContext());
            adapterGrouped.addSection(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_ACCOUNTS_FROM_THE_FILE),
                    new AccountsLinksListAdapter(getContext(), activity, importer.accountsFromFile(),
                            linkedAccountsArray, false, 0, importAccountsLinkTableViewCellListener));
            adapterGrouped.addSection(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_ACCOUNTS_RELEVANT_TO_TRANSFERS),
                    new AccountsLinksListAdapter(getContext(), activity, importer.transferAccounts(),
                            linkedAccountsArray, true, 1, importAccountsLinkTableViewCellListener));
            adapter = adapterGrouped;
        } else {
            adapterSimple = new AccountsLinksListAdapter(getContext(), activity, importer.accountsArray(), linkedAccountsArray, false, 0,
                    importAccountsLinkTableViewCellListener);
            adapter = adapterSimple;
        }
        this.setAdapter(adapter);
    }

    /**
     * Does nothing until setupTable has set an adapter.
     */
    private void reloadTableData () {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false when the account is linked to two or more import accounts and any of them has
     * a transaction whose transferAccountName names another of them, meaning the transfer would
     * land on one app account. Example: Checking and Savings both linked to A, with Checking
     * holding a transfer to "Savings", gives false. A single match or a null account gives true.
     */
    private boolean checkLinkedAccountsForAccount (Account account) {
        List<FDIAccount> matchedAccounts = new ArrayList<FDIAccount>();
        List<FDIAccount> accountsArray = importer.accountsArray();

        for (int c = 0 ; c < accountsArray.size() ; c++) {
            if (linkedAccountsArray.get(c) != null && account != null) {
                if (linkedAccountsArray.get(c).getId().longValue() == account.getId().longValue()) {
                    matchedAccounts.add(accountsArray.get(c));
                }
            }
        }

        List<String> matchedAccountsNames = new ArrayList<String>();
        for (int a = 0 ; a < matchedAccounts.size() ; a++) {
            matchedAccountsNames.add(matchedAccounts.get(a).getName());
        }

        if (matchedAccounts.size() > 1) {
            for (FDIAccount importAccount : matchedAccounts) {
                if (importAccount.getTransactionsArray() != null) {
                    for (FDITransaction tr : importAccount.getTransactionsArray()) {
                        if (matchedAccountsNames.contains(tr.transferAccountName)) {
                            return false;
                        }
                    }
                }
            }

        }

        return true;
    }

    /**
     * Routes the pick to the cell whose button was last pressed; that cell then calls the inner
     * listener.
     */
    public void accountDidSelected (Account account) {
        ImportAccountsLinkTableViewCell.getButtonLinkedPressedAtCell().accountDidSelected(account);
    }

    /**
     * Only visible rows are children, so the search runs over the on-screen views. If the pressed
     * cell is not found, the index stays -1, getChildAt returns null, and no option is applied.
     */
    public void didSelectOptionValue(int value) {
        int tapedCellIndex = -1;
        for (int c = 0 ; c < getChildCount() ; c ++) {
            if (getChildAt(c) instanceof ImportAccountsLinkTableViewCell) {
                if (getChildAt(c).equals(ImportAccountsLinkTableViewCell.getButtonLinkedPressedAtCell())) {
                    tapedCellIndex = c;
                    break;
                }
            }
        }

        if (getChildAt(tapedCellIndex) instanceof ImportAccountsLinkTableViewCell) {
            ImportAccountsLinkTableViewCell cell = (ImportAccountsLinkTableViewCell) getChildAt(tapedCellIndex);
            cell.optionDidSelected(value);
        }
    }

    /**
     * Clears the busy flag on the pressed cell so its button can be tapped again.
     */
    public void setEndPerformingTask () {
        ImportAccountsLinkTableViewCell.getButtonLinkedPressedAtCell().setEndPerformingTask();
    }

    /**
     * Three sections when transfer accounts exist, otherwise one.
     */
    private int numberOfSectionsInTableView () {
        return (importer.hasTransferAccounts()) ? 3 : 1;
    }

    public List<FDIAccount> getImportAccountsArray() {
        return importAccountsArray;
    }

    public List<Account> getLinkedAccountsArray() {
        return linkedAccountsArray;
    }
}
