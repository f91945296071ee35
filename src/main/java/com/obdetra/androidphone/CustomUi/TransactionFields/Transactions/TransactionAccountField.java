/*
 * A transaction row with one or two account buttons, from and to, each opening the account
 * selector activity and showing the picked accounts as its text. Selections come back through
 * onActivityResult_2, which the host must route here. The request code decides which list is
 * filled, and picking accounts that are all in the other list clears that other list.
 * selectedAccounts and selectedToAccounts are untyped lists, cast to Account where they are read.
 * needsTwoSections decides whether the to section is shown and whether the online and forex checks
 * look at it.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewSelectorActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class TransactionAccountField extends DialogFieldView implements View.OnClickListener{

    /**
     * When null, the selector is started without a setAccounts list.
     */
    protected ArrayList<?> availableAccounts;
    /**
     * Starts empty, so hasValue is false until accounts are picked, while selectedToAccounts
     * starts null.
     */
    protected ArrayList<?> selectedAccounts = new ArrayList<Object>();
    protected ArrayList<?> selectedToAccounts;

    protected Button accountFromBtn;
    
    protected Button accountToBtn;
    
    /**
     * True for transfers; it shows the to section and makes the online and forex checks read the
     * to list too.
     */
    protected boolean needsTwoSections;
    
    protected boolean allowMultipleSelection;
    
    public TransactionAccountField(Context context, ViewGroup parent) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.inflatedView = inflater.inflate(R.layout.custom_transaction_account_field, this, false);
        addView(inflatedView);
        this.titleLabel = (TextView) inflatedView.findViewById(R.id.titleLabel);
        
        this.accountFromBtn = (Button) inflatedView.findViewById(R.id.accountFromBtn);
        this.accountFromBtn.setOnClickListener(this);
        
        this.accountToBtn = (Button) inflatedView.findViewById(R.id.accountToBtn);
        this.accountToBtn.setOnClickListener(this);
    }
    

    public void accountTapped(View v) {
        showDataSelector(v);
    }

    @Override
    public boolean becomeFirstResponder() {
        // Gaining focus opens the from selector at once, and this always reports success.
        accountTapped(accountFromBtn);
        return true;
    }

    public View getAccountToBtn() {
        return accountToBtn;
    }
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> getSelectedAccounts () {
        // The caller chooses T and the list is not checked, so its elements must really be of that
        // type.
        return (ArrayList<T>) selectedAccounts;
    }

    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> getSelectedToAccounts () {
        return (ArrayList<T>) selectedToAccounts;
    }

    @Override
    public View getViewForDataValidator() {
        return accountFromBtn;
    }

    @Override
    public boolean hasValue() {
        return (selectedAccounts != null && !selectedAccounts.isEmpty());
    }

    public boolean isAllSelectedAccountsOB() {
        // Only the first account of each list is checked. Example: from [online A, offline B] with
        // one section gives true, but with two sections and an empty to list it gives false.
        boolean isOnlineBanking = false;
        if (getSelectedAccounts() != null && !getSelectedAccounts().isEmpty()) {
            isOnlineBanking = ((Account)getSelectedAccounts().get(0)).isOnlineAccount();
            if (isOnlineBanking && needsTwoSections) {
                if (isOnlineBanking && getSelectedToAccounts() != null && !getSelectedToAccounts().isEmpty() && getSelectedToAccounts().get(0) != null) {
                    isOnlineBanking = ((Account)getSelectedToAccounts().get(0)).isOnlineAccount();
                }
                else
                    isOnlineBanking = false;
            }
        }
        return isOnlineBanking;
    }

    @Override
    public boolean isAllowedToBeFirstResponder() {
        return true;
    }

    public boolean isAnySelectedAccountForex() {
        if (selectedAccounts != null) {
            for (Object object : selectedAccounts) {
                // instanceof skips entries that are not Account, null included.
                if (object instanceof Account && ((Account)object).isForexAccount())
                    return true;
            }
        }
        // The to list counts only when two sections are shown, even if it still holds accounts.
        if (needsTwoSections && selectedToAccounts != null) {
            for (Object object : selectedToAccounts) {
                if (object instanceof Account && ((Account)object).isForexAccount())
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        ArrayList<Object> checkAccounts = null;
        boolean actionPerformed = false;
        // A result without checkAccounts, such as one with no data, returns false before any
        // delegate is told.
        if (data != null && data.hasExtra("checkAccounts")){
            checkAccounts = (ArrayList<Object>) data.getSerializableExtra("checkAccounts");
        }else{
            return false;
        }
        // The main request code fills the from list and the alternative code fills the to list.
        if (requestCode == AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("checkAccounts")){
                    setSelectedAccounts((ArrayList<Object>) data.getSerializableExtra("checkAccounts"));
                    // Example: from gets [A] while to holds [A, B]; to contains A, so it is reset
                    // to an empty list showing none. A from pick of [A, C] leaves to unchanged,
                    // since C is not in it.
                    if (selectedToAccounts != null && selectedToAccounts.containsAll(checkAccounts)) {
                        setSelectedToAccounts(new ArrayList<Object>());
                    }
                }
            }
            // Set even when the result is not OK, so a cancelled pick still ends editing.
            actionPerformed = true;
        } else if (requestCode == AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS_ALTERNATIVE) {
            if (resultCode == Activity.RESULT_OK) {
                setSelectedToAccounts((ArrayList<Object>) data.getSerializableExtra("checkAccounts"));
                if (selectedAccounts!= null && selectedAccounts.containsAll(checkAccounts)) {
                    setSelectedAccounts(new ArrayList<Object>());
                }
            }
            actionPerformed = true;
        }
        if (actionPerformed) {
            delegateNotifyFieldDidEnded(DialogFieldEditingEndType.DialogFieldEditingEndOnPickerDismiss);
        }
        // Runs for any request code that got this far, so the delegate hears didChanged even when
        // false is returned.
        delegateNotifyFieldDidChanged();
        return actionPerformed;
    }
    
    @Override
    public void onClick(View v) {
        if (v == accountFromBtn) {
            accountTapped(v);
        }
        else if (v == accountToBtn) {
            toAccountTapped(v);
        }
    }

    public void setAllowMultipleSelection(boolean allowMultipleSelection) {
        this.allowMultipleSelection = allowMultipleSelection;
    }

    public void setAvailableAccounts(ArrayList<Account> _accounts){
        availableAccounts = _accounts;
    }

	public void setFirstSectionTitle(int titleId){
		 this.titleLabel.setText(titleId);
	}

	public void setNeedsTwoSections(boolean aTwoSections) {
        this.needsTwoSections = aTwoSections;
        // This also resets the first title and replaces any earlier setFirstSectionTitle, so call
        // setFirstSectionTitle after this.
        titleLabel.setText(aTwoSections ? com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_LBL1 : R.string.LBL_RECONCILE_LBL1);
        // GONE takes the to section out of the layout when only one section is needed.
        inflatedView.findViewById(R.id.toAccountSection).setVisibility(aTwoSections ? View.VISIBLE : View.GONE);
    }

	public void setSecondSectionTitle(int titleId){
		 ((TextView)inflatedView.findViewById(R.id.toAccountTitle)).setText(titleId);
	}
	
    public void setSelectedAccounts(ArrayList<?> accounts) {
    	// An empty list shows the none text, while null and non-empty lists are passed to the
    	// helper for a title.
    	accountFromBtn.setText(accounts == null || accounts.size() != 0 ? StringsHelper.buttonExTitleFromAccountsArray((List<Account>) accounts) : getResources().getString(R.string.BTN_NONE));
    	selectedAccounts = accounts;
    }

    public void setSelectedToAccounts(ArrayList<?> accounts) {
    	// Here both null and empty show the none text, and any other list is titled by the helper.
    	accountToBtn.setText(accounts != null && accounts.size() != 0 ? StringsHelper.buttonExTitleFromAccountsArray((List<Account>) accounts) : getResources().getString(R.string.BTN_NONE));
    	selectedToAccounts = accounts;
    }

    public void toAccountTapped(View v) {
        showDataSelector(v);
    }
    private void showDataSelector(View v) {
        // willChange is sent before the activity starts; the matching didEnded and didChanged come
        // from onActivityResult_2.
        delegateNotifyFieldWillChange();
        Intent intent = new Intent(getContext(), AccountsListTableViewSelectorActivity.class);
        if (v == accountFromBtn) {
            // The tapped button's current list goes out under checkAccounts, the same key the
            // result is read back from.
            intent.putExtra("checkAccounts", selectedAccounts);
        }
        else {
            intent.putExtra("checkAccounts", selectedToAccounts);
        }
        // The title is always the reconcile label, whichever button was tapped.
        intent.putExtra("EXTRA_LBL_TITLE", getResources().getString(R.string.LBL_RECONCILE_LBL1));
        if (availableAccounts != null) {
            intent.putExtra("setAccounts", availableAccounts);
        }
        if (allowMultipleSelection) {
            // Multi-select starts on only when the from list already holds more than one account,
            // even when the to button was tapped.
            intent.putExtra("accountsMultiselectAllowed", (selectedAccounts != null && selectedAccounts.size() > 1));
            intent.putExtra("showMultiSelectSwitchView", true);
        }
        else {
            intent.putExtra("accountsMultiselectAllowed", false);
            intent.putExtra("showMultiSelectSwitchView", false);
        }
        ((Activity) getContext()).startActivityForResult(intent, v == accountFromBtn ? AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS : AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS_ALTERNATIVE);
    }
}
