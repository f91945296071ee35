/*
 * Reuses the two-button account picker field to choose budgets instead of accounts. Each button
 * opens the budget selector activity with its own request code, and onActivityResult_2 routes the
 * returned list into the first or second side. Both sides live in the inherited selectedAccounts
 * and selectedToAccounts lists. Whichever side is picked last clears the other side when the other
 * side already holds every newly picked budget, so one budget does not stay on both sides.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdetra.androidphone.ObjectTables.Budgets.BudgetsListTableViewSelectorActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;

public class TransactionBudgetField extends TransactionAccountField {
    public TransactionBudgetField(Context context, ViewGroup rootView) {
        super(context, rootView);

        // Replaces whatever list the parent constructor left in selectedAccounts with an empty
        // one, so hasValue starts false until a budget is picked.
        selectedAccounts = new ArrayList<Account>();
        ((TextView) inflatedView.findViewById(com.brivivik.androidphone_free.R.id.titleLabel)).setText(com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_BUDGET_LBL1);
        ((TextView) inflatedView.findViewById(com.brivivik.androidphone_free.R.id.toAccountTitle)).setText(com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_BUDGET_LBL2);
    }

    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        // PICK_BUDGETS comes from accountTapped and fills the first side; PICK_BUDGETS_ALTERNATIVE
        // comes from toAccountTapped and fills the second. Any other request code returns false,
        // meaning the result is not handled here.
        if(requestCode == BudgetsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_BUDGETS) {
            // A cancelled picker leaves both selections as they were.
            if(resultCode == Activity.RESULT_OK && data.hasExtra("checkBudgets")) {

                // The old list is cleared in place, then setSelectedAccounts installs budgetArray
                // as the new reference.
                if(selectedAccounts!=null) {
                    selectedAccounts.clear();
                }
                ArrayList<Budget> budgetArray = new ArrayList<Budget>();
                budgetArray.addAll((ArrayList<Budget>)data.getSerializableExtra("checkBudgets"));
                setSelectedAccounts(budgetArray);
                // Example: the first side gets [Food] while the second holds [Food, Rent], so
                // containsAll is true and the second side is reset to none. An empty pick also
                // passes containsAll and clears the other side.
                if((selectedToAccounts!=null) && selectedToAccounts.containsAll(budgetArray)) {
                    setSelectedToAccounts(new ArrayList<Account>());
                }
                // Listeners are told only when a list actually came back, but a cancelled pick
                // still consumes the request code by returning true.
                delegateNotifyFieldDidChanged();
            }
            return true;
        } else if(requestCode == BudgetsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_BUDGETS_ALTERNATIVE) {
            // Mirrors the branch above with the sides swapped; here non-null data carrying the
            // extra is enough, and the result code is not checked.
            if(data != null && data.hasExtra("checkBudgets")) {
                if(selectedToAccounts!=null) {
                    selectedToAccounts.clear();
                }
                ArrayList<Budget> budgetArray = new ArrayList<Budget>();
                budgetArray.addAll((ArrayList<Budget>) data.getSerializableExtra("checkBudgets"));
                setSelectedToAccounts(budgetArray);
                if((selectedAccounts!=null) && selectedAccounts.containsAll(budgetArray)) {
                    setSelectedAccounts(new ArrayList<Account>());
                }
                delegateNotifyFieldDidChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    public void accountTapped(View sender) {
        Intent selectAccount = new Intent(getContext(), BudgetsListTableViewSelectorActivity.class);
        // Only the first selected entry is passed on as the preselection, cast to Budget.
        if (selectedAccounts != null && selectedAccounts.size() > 0) {
            selectAccount.putExtra("checkBudgets", (Budget) selectedAccounts.get(0));
        }

        selectAccount.putExtra("EXTRA_LBL_TITLE", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS));

        Activity mainActivity = ((Activity)getContext());
        mainActivity.startActivityForResult(selectAccount, BudgetsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_BUDGETS);
    }

    @Override
    public void toAccountTapped(View sender) {

        Intent selectAccount = new Intent(getContext(), BudgetsListTableViewSelectorActivity.class);
        if (selectedToAccounts != null && selectedToAccounts.size() > 0) {
            // For the second side, the preselection is sent as the budget's name rather than the
            // object.
            selectAccount.putExtra("checkBudgets", ((Budget) selectedToAccounts.get(0)).getName());
        }

        selectAccount.putExtra("EXTRA_LBL_TITLE", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS));

        Activity mainActivity = ((Activity)getContext());
        mainActivity.startActivityForResult(selectAccount, BudgetsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_BUDGETS_ALTERNATIVE);
    }

    @Override
    public void setSelectedAccounts(ArrayList<?> array_2) {
        // A null list, an empty list or a null first element shows the None label. Otherwise the
        // first entry's name is shown, whether it is a Budget or a plain Account; only the first
        // element ever reaches the button.
        if ( (array_2 == null) || (array_2.size() <= 0) || (array_2.get(0) == null) ) {
            accountFromBtn.setText(com.brivivik.androidphone_free.R.string.BTN_NONE);
        }
        else if(array_2.get(0) instanceof Budget) {
            accountFromBtn.setText(((Budget)array_2.get(0)).getName());
        } else if(array_2.get(0) instanceof Account) {
            accountFromBtn.setText(((Account)array_2.get(0)).getName());
        }

        // A null argument updates the label but keeps the previous list, so hasValue can still
        // report true afterwards.
        if (array_2 != null) {
            selectedAccounts = array_2;
        }
    }

    @Override
    public void setSelectedToAccounts(ArrayList<?> accounts_2) {
        // Unlike setSelectedAccounts, a non-empty list is always cast to Budget here; null
        // likewise keeps the old list.
        if ( (accounts_2 == null) || (accounts_2.size() == 0) ) {
            accountToBtn.setText(this.getResources().getString(com.brivivik.androidphone_free.R.string.BTN_NONE));
        }
        else {
            accountToBtn.setText(((Budget)accounts_2.get(0)).getName());
        }

        if (accounts_2 != null) {
            selectedToAccounts = accounts_2;
        }
    }

    @Override
    public boolean hasValue() {
        // Only the first side counts, so a field holding just a second-side budget has no value.
        return selectedAccounts != null && !selectedAccounts.isEmpty();
    }

    @Override
    public void setNeedsTwoSections(boolean b)
    {
        // Stores the flag and shows or removes the whole second-side section; GONE also drops its
        // layout space.
        this.needsTwoSections = b;
        inflatedView.findViewById(com.brivivik.androidphone_free.R.id.toAccountSection).setVisibility(b?View.VISIBLE:View.GONE);
    }
}
