/*
 * A list row that pairs one import account name with a button showing its linked app account.
 * Tapping the button, when no pick is already running, records this cell and its section and row
 * in static fields. It then starts the account selector for a result, with the current link
 * pre-checked and extra options "don't link" (0) and, on transfer rows, "not a transfer" (1). The
 * hosting activity routes the result back to the recorded cell through accountDidSelected,
 * optionDidSelected or setEndPerformingTask. Each of these clears the busy flag, and the first two
 * forward to the listener. Because the static fields hold one cell, one pick is tracked at a time
 * across all rows.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewSelectorActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.brivivik.androidphone_free.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImportAccountsLinkTableViewCell extends RelativeLayout implements View.OnClickListener {

    public interface OnImportAccountsLinkTableViewCellListener {
        public void didSelectLinkedAccount (ImportAccountsLinkTableViewCell cell, Account account, FDIAccount importAccount);
        public void didSelectOption (ImportAccountsLinkTableViewCell cell, int optionValue, FDIAccount importAccount);
    }

    private OnImportAccountsLinkTableViewCellListener mOnImportAccountsLinkTableViewCellListener;
    private int indexPathRow;
    private int indexPathSection;
    private FDIAccount importAccount;
    private Account linkedAccount;
    /**
     * Set when the button is tapped and cleared by any of the three result methods; while set,
     * further taps are ignored.
     */
    private boolean isPerformingTask = false;

    private TextView importAccountLabel;
    private TextView linkedAccountButton;

    private View parentView;

    private boolean transfersRelated;

    /**
     * These static fields are shared by every cell and describe the last tapped one; the table
     * view reads them to route results and to tell whether the pick came from the transfer
     * section.
     */
    private static int buttonLinkedPressedAtIndexPathRow = -1;
    private static int buttonLinkedPressedAtIndexPathSection = -1;
    private static ImportAccountsLinkTableViewCell buttonLinkedPressedCell;

    public ImportAccountsLinkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    public ImportAccountsLinkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ImportAccountsLinkTableViewCell(Context context) {
        super(context);
        commonInit();
    }

    /**
     * The layout is inflated without being attached and then added, so this view becomes its
     * parent.
     */
    private void commonInit() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_import_match_csv, this, false);
        this.addView(view);

        parentView = findViewById(R.id.parentView);

        importAccountLabel = (TextView) view.findViewById(R.id.importOptionLabel);
        linkedAccountButton = (TextView) view.findViewById(R.id.linkedOptionButton);

        linkedAccountButton.setOnClickListener(this);

        // The custom font is skipped in the layout editor preview.
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == linkedAccountButton) {
            tapLinkedAccountButton((TextView) view);
        }
    }

    private void tapLinkedAccountButton(TextView button) {
        if (isPerformingTask) return;
        isPerformingTask = true;


        // The values and titles lists run in parallel: value i belongs to title i.
        List<Integer> optionsValues = new ArrayList<Integer>();
        optionsValues.add(0);

        List<String> optionsTitles = new ArrayList<String>();
        optionsTitles.add(getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK));

        if (transfersRelated) {
            optionsValues.add(1);
            optionsTitles.add(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_NOT_A_TRANSFER));
        }

        // Recorded before the selector starts so the result can be routed back to this cell.
        buttonLinkedPressedAtIndexPathSection = indexPathSection;
        buttonLinkedPressedAtIndexPathRow = indexPathRow;
        buttonLinkedPressedCell = this;


        List<Account> checkAccountsArray = new ArrayList<Account>();
        // The current link, possibly null, is passed so the selector can show it checked.
        checkAccountsArray.add(linkedAccount);

        // getContext() is cast to Activity to start the selector, so the result arrives in that
        // activity's onActivityResult.
        Intent intent = new Intent(getContext(), AccountsListTableViewSelectorActivity.class);
        intent.putExtra("checkAccounts", (Serializable) checkAccountsArray);
        intent.putExtra("EXTRA_LBL_TITLE", getResources().getString(R.string.LBL_RECONCILE_LBL1));
        intent.putExtra("optionalLabelsArray", (Serializable) optionsTitles);
        intent.putExtra("optionalValuesArray", (Serializable) optionsValues);
        intent.putExtra("EXTRA_HIDE_DONE_BUTTON", true);

        ((Activity)getContext()).startActivityForResult(intent, AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS);
    }

    public static ImportAccountsLinkTableViewCell getButtonLinkedPressedAtCell() {
        return buttonLinkedPressedCell;
    }

    public static int getIndexPathRow() {
        return buttonLinkedPressedAtIndexPathRow;
    }

    public static int getIndexPathSection() {
        return buttonLinkedPressedAtIndexPathSection;
    }

    public void accountDidSelected (Account account) {
        isPerformingTask = false;
        if (mOnImportAccountsLinkTableViewCellListener != null) {
            mOnImportAccountsLinkTableViewCellListener.didSelectLinkedAccount(this, account, importAccount);
        }
    }

    /**
     * The listener runs before the title changes. Values other than 0 or 1 leave the button with
     * an empty title.
     */
    public void optionDidSelected (int value) {
        isPerformingTask = false;

        if (mOnImportAccountsLinkTableViewCellListener != null) {
            mOnImportAccountsLinkTableViewCellListener.didSelectOption(this, value, importAccount);
        }

        String optionTitle = "";
        if (value == 0) {
            optionTitle = getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK);
        } else if (value == 1) {
            optionTitle = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_NOT_A_TRANSFER);
        }
        linkedAccountButton.setText(optionTitle);
    }

    public void setEndPerformingTask () {
        isPerformingTask = false;
    }

    /**
     * Stores the row data and paints the row. Even rows get the first alternate background and odd
     * rows the second, for example row 0 uses alternative1 and row 1 uses alternative2.
     */
    public void setImportAccount (FDIAccount importAccount, Account linkedAccount, int indexPathSection, int indexPathRow) {
        this.indexPathRow = indexPathRow;
        this.indexPathSection = indexPathSection;

        this.importAccount = importAccount;
        this.linkedAccount = linkedAccount;

        importAccountLabel.setText(this.importAccount.getName());

        if (linkedAccount != null) {
            linkedAccountButton.setText(linkedAccount.getName());
        } else {
            linkedAccountButton.setText(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK);
        }

        if (this.indexPathRow % 2 == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        } else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
    }

    public void setTransfersRelated(boolean transfersRelated) {
        this.transfersRelated = transfersRelated;
    }

    /**
     * A null account updates the field but keeps the old title.
     */
    public void setLinkedAccountButtonTitle (Account account) {
        this.linkedAccount = account;

        if (linkedAccount != null) {
            linkedAccountButton.setText(linkedAccount.getName());
        }
    }

    public void setOnImportAccountsLinkTableViewCellListener(OnImportAccountsLinkTableViewCellListener onImportAccountsLinkTableViewCellListener) {
        mOnImportAccountsLinkTableViewCellListener = onImportAccountsLinkTableViewCellListener;
    }

    /**
     * These instance getters return the shared static values, not this cell's own section and row.
     */
    public int getButtonLinkedPressedAtIndexPathSection() {
        return buttonLinkedPressedAtIndexPathSection;
    }

    public int getButtonLinkedPressedAtIndexPathRow() {
        return buttonLinkedPressedAtIndexPathRow;
    }

}
