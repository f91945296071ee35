/*
 * Shows one row per account and splits a total payment across those accounts, keeping the per-row
 * amounts summing to the rounded total. splitPaymentsArray holds each row's amount, and
 * touchedSplitPaymentsArray marks rows the user has fixed; all three lists share row indexes and
 * each cell's tag. The cells call back through the cell listener methods: an edit is first
 * approved by wantChangeSplitedPayment, then applied by didChangeSplitedPayment, which caps the
 * value and spreads the rest over unfixed rows through recalculateSplitedPayments. setAccounts
 * must run first to fill the lists, and setCustomKeyboard must run before any alert can appear.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.Step_2.AccountsSplitPayment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class AccountsSplitPaymentTableViewController extends ListView implements AccountsSplitPaymentTableViewCell.OnAccountsSplitPaymentTableViewCellListener{
    public interface OnAccountsSplitPaymentTableViewControllerListener {
        void accountsSplitPaymentTableViewControllerDidChangeSplitPayment(AccountsSplitPaymentTableViewController splitPayment);
    }

    /**
     * Notified after every successful change of the split, including the initial even split made
     * by setAccounts.
     */
    private AccountsSplitPaymentTableViewController.OnAccountsSplitPaymentTableViewControllerListener mOnAccountsSplitPaymentTableViewControllerListener;

    private InnerAdapter adapter;
    private List<Account> accountsArray = new ArrayList<>();
    private List<Double> splitPaymentsArray = new ArrayList<>();
    /**
     * Parallel to splitPaymentsArray: true means the row's amount is fixed and is excluded from
     * redistribution.
     */
    private List<Boolean> touchedSplitPaymentsArray = new ArrayList<>();

    private DialogListener dialogListener;
    private double totalPaymentAmount;
    private String currencyName;

    /**
     * The cell currently being typed into, and its row index; used to settle that cell's lock when
     * the user moves to another row.
     */
    private AccountsSplitPaymentTableViewCell currEditingCell;
    private int currEditingCellIndex;

    private static final double MINIMUM_PAYMENT = 0.01;
    /**
     * Stops a second alert from stacking while one is open; cleared only by DialogListener.
     */
    private boolean isAlertShown = false;

    private CustomKeyboardManager mCustomKeyboard;

    public AccountsSplitPaymentTableViewController(Context context) {
        super(context);
        commonInit();

    }

    public AccountsSplitPaymentTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public AccountsSplitPaymentTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void closeKeyboard () {
        mCustomKeyboard.hideCustomKeyboard();
    }

    /**
     * Resource ids of 0 are passed to the adapter because InnerAdapter builds its own cells in
     * getView.
     */
    private void commonInit() {
        setDivider(null);

        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        setVerticalScrollBarEnabled(false);

        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);

        dialogListener = new DialogListener();
    }

    /**
     * With an empty amount list, splits the total evenly; for 10.00 over 3 accounts the first two
     * get 3.33 and the last gets 10.00 - 6.66 = 3.34. Otherwise fixed rows keep their amounts and
     * unfixed rows share what is left.
     */
    private void recalculateSplitedPayments(int editedIndex) {
        double totalRounded = NumberFormatHelper.roundDouble(totalPaymentAmount, currencyName);
        double totalCheckAmount = totalRounded;

        if (splitPaymentsArray.size() <= 0) {
            for (int i = 0; i < accountsArray.size(); i++) {
                if (i == accountsArray.size() - 1) {
                    double payment = NumberFormatHelper.roundDouble(totalCheckAmount, currencyName);
                    splitPaymentsArray.add(payment);
                } else {
                    double payment = NumberFormatHelper.roundDouble(totalPaymentAmount / accountsArray.size(), currencyName);
                    totalCheckAmount -= payment;
                    splitPaymentsArray.add(payment);
                }
            }
        } else {
            double touchedPaymentsAmount = touchedPaymentsAmount();
            double totalCheckRounded = totalCheckAmount - touchedPaymentsAmount;
            double totalReminingAmount = totalPaymentAmount - touchedPaymentsAmount;

            double nonTouchedPaymentsAmount = unTouchedPaymentsAmount();
            // may be no untouched
            int lastUnouchedAccountNumber = 0;
            for (int i=0; i<touchedSplitPaymentsArray.size();i++) {
                if (!touchedSplitPaymentsArray.get(i)) {
                    lastUnouchedAccountNumber  = i;
                }
            }
            // spread the remaining amount over the untouched payments; the last one takes the rounding rest
            for (int i = 0; i < accountsArray.size(); i++) {
                if ((i != editedIndex) && !touchedSplitPaymentsArray.get(i)) {
                    if (i == lastUnouchedAccountNumber) {
                        // The last unfixed row takes total minus every amount set so far, so
                        // rounding drift lands here and the sum matches.
                        splitPaymentsArray.set(i, NumberFormatHelper.roundDouble(totalReminingAmount, currencyName));
                        break;
                    }
                    // Scales this row by the ratio of the free amount to the old untouched sum. A
                    // zero untouched sum splits the free amount evenly instead.
                    double payment = nonTouchedPaymentsAmount != 0
                            ? splitPaymentsArray.get(i) * (totalCheckRounded / nonTouchedPaymentsAmount)
                            : totalCheckRounded / unTouchedCount();
                    payment = NumberFormatHelper.roundDouble(payment, currencyName);
                    totalReminingAmount -= payment;
                    splitPaymentsArray.set(i, payment);
                }
            }
        }
    }

    /**
     * Clears the stored IsFirstResponder flag with a synchronous commit before showing the dialog,
     * and hides the custom keyboard, which needs setCustomKeyboard to have been called.
     */
    private void showUnlockOneMoreAccountAlert() {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(
                "MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("IsFirstResponder", false);
        edit.commit();
        if (!isAlertShown) {
            closeKeyboard();
            new AlertDialog.Builder(context).setMessage(com.obdetra.libmoneywiz.R.string.ALERT_SPLIT_UNLOCK_ONE_MORE_ACCOUNT).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, dialogListener).show();
            isAlertShown = true;
        }
    }

    /**
     * Both sums walk splitPaymentsArray, so the two lists must have equal length before either is
     * called.
     */
    private double touchedPaymentsAmount(){
        double amount = 0;
        for (int i = 0; i < splitPaymentsArray.size(); i++ ){
            double splitPayment = splitPaymentsArray.get(i);
            if (touchedSplitPaymentsArray.get(i)) {
                amount +=splitPayment;
            }
        }
        return amount;
    }

    private int unTouchedCount() {
        int unToched = 0;
        for (Boolean splitPaymentLocked : touchedSplitPaymentsArray) {
            if (!splitPaymentLocked) {
                unToched++;
            }
        }
        return unToched;
    }

    private double unTouchedPaymentsAmount(){
        double amount = 0;
        for (int i = 0; i < splitPaymentsArray.size(); i++ ){
            double splitPayment = splitPaymentsArray.get(i);
            if (!touchedSplitPaymentsArray.get(i)) {
                amount +=splitPayment;
            }
        }
        return amount;
    }

    @Override
    public void didChangeLockOption(AccountsSplitPaymentTableViewCell cell, boolean isLocked) {
        int index = ((Integer)cell.getTag()).intValue();
        touchedSplitPaymentsArray.set(index, isLocked);
    }


    /**
     * Counted before this row's flag is cleared; because wantChangeSplitedPayment marked the
     * edited row fixed, this counts the other unfixed rows.
     */
    @Override
    public void didChangeSplitedPayment(AccountsSplitPaymentTableViewCell cell, double amount) {
        if (cell == currEditingCell) {
            cell.setIsLocked(false);
        }
        int index = ((Integer)cell.getTag()).intValue();
        int sign = totalPaymentAmount >= 0 ? 1 : -1;
        int untoachedCount = unTouchedCount();

        // Any value below 0.01, including negatives, becomes 0.01 carrying the sign of the total.
        if (0.01 > amount) {
            amount = sign*0.01;
        }

        // The row is unfixed for a moment so touchedPaymentsAmount sums only the other fixed rows.
        touchedSplitPaymentsArray.set(index, false);
        double toachedPaymentsAmount = touchedPaymentsAmount();

        double absCellAmount = Math.abs(amount);
        double totalMinusUntouched = Math.abs(totalPaymentAmount)-Math.abs(toachedPaymentsAmount);

        // The cap keeps 0.01 for every other unfixed row. Example: total 100, another row fixed at
        // 70, one unfixed row: entering 50 is cut to 100-70-0.01 = 29.99.
        double amountToCheck = (totalMinusUntouched-sign*untoachedCount*0.01);

        if (absCellAmount > amountToCheck) {
            amount = totalPaymentAmount-toachedPaymentsAmount-sign*untoachedCount*0.01;
        }
            touchedSplitPaymentsArray.set(index, true);
        // With no other unfixed row there is nowhere to put the difference, so the new value is
        // dropped and the alert shown.
        if (untoachedCount == 0) {
            showUnlockOneMoreAccountAlert();
        } else {
            splitPaymentsArray.set(index, amount);
            recalculateSplitedPayments(-1);
        }

        // getChildAt(i) is indexed by row, which holds because setAccounts sizes the list to show
        // every row at once.
        for (int i = 0; i < accountsArray.size(); i++) {
            AccountsSplitPaymentTableViewCell cellToUpdate = (AccountsSplitPaymentTableViewCell)getChildAt(i);
            double percent = 0;
            if (totalPaymentAmount != 0) {
                percent = splitPaymentsArray.get(i)*100/totalPaymentAmount;
            }
            cellToUpdate.setAccount(accountsArray.get(i), percent, totalPaymentAmount, currencyName, i);
            cellToUpdate.setIsLocked(touchedSplitPaymentsArray.get(i));
        }

        if (mOnAccountsSplitPaymentTableViewControllerListener != null) {
            mOnAccountsSplitPaymentTableViewControllerListener.accountsSplitPaymentTableViewControllerDidChangeSplitPayment(this);
        }

    }

    /**
     * Same effect as didChangeLockOption: stores the cell's lock state at its tagged row.
     */
    public void didLockItem(AccountsSplitPaymentTableViewCell cell, boolean isLocked) {
        int index = ((Integer)cell.getTag()).intValue();
        touchedSplitPaymentsArray.set(index, isLocked);
    }

    @Override
    public void didTapAmountButton(AccountsSplitPaymentTableViewCell cell, boolean isTapped) {

    }

    /**
     * Returns the internal list itself, so callers see later recalculations and any change they
     * make alters this view's state.
     */
    public List<Double> getSplitPaymentsArray() {
        return splitPaymentsArray;
    }

    public void recomputeLayout() {
        for (int i = 0; i < getChildCount(); i++) {
            AccountsSplitPaymentTableViewCell cell = (AccountsSplitPaymentTableViewCell)getChildAt(i);
            cell.recomputeLayout();
        }
    }

    private class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button unfixes every row and redraws; any button clears
            // isAlertShown so the alert can show again.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                int size = touchedSplitPaymentsArray.size();
                for (int i =0; i<size; i++) {
                    touchedSplitPaymentsArray.set(i,false);
                }
                reloadTableData();
            }
            isAlertShown = false;
        }
    }

    /**
     * Refuses the new total and returns false when every row is fixed, leaving totalPaymentAmount
     * unchanged.
     */
    public boolean refreshAmount(double amount) {
        int untouchedCount = unTouchedCount();
        if (untouchedCount == 0) {
            showUnlockOneMoreAccountAlert();
            return false;
        }
        totalPaymentAmount = amount;
        recalculateSplitedPayments(-1);

        for (int i = 0; i < getChildCount(); i++) {
            AccountsSplitPaymentTableViewCell cellToUpdate = (AccountsSplitPaymentTableViewCell)getChildAt(i);
            // untouchedCount is nonzero here, so only cells not showing as locked are redrawn;
            // locked rows keep their amounts.
            if (!(untouchedCount != 0 && cellToUpdate.isLocked())) {
                double percent = 0;
                if (totalPaymentAmount != 0) {
                    percent = splitPaymentsArray.get(i)*100/totalPaymentAmount;
                }
                cellToUpdate.setAccount(accountsArray.get(i), percent, totalPaymentAmount, currencyName, i);
            }
        }

        if (mOnAccountsSplitPaymentTableViewControllerListener != null) {
            mOnAccountsSplitPaymentTableViewControllerListener.accountsSplitPaymentTableViewControllerDidChangeSplitPayment(this);
        }

        return true;
    }

    /**
     * A lower total discards all locks and restarts from an even unrounded split, which
     * refreshAmount then rounds. For 10 over 3 rows this gives 3.33, 3.33 and 3.34. An equal total
     * changes nothing; a higher one keeps the locks and spreads the increase over unfixed rows.
     */
    public boolean refreshTotalAmount(double amount){
        if (amount < totalPaymentAmount) {
            touchedSplitPaymentsArray.clear();
            splitPaymentsArray.clear();

            int count = accountsArray.size();
            double payment = amount/count;

            for (int a=0; a<accountsArray.size();a++) {
                splitPaymentsArray.add(payment);
                touchedSplitPaymentsArray.add(false);
            }

            reloadTableData();

        } else {
            if (amount == totalPaymentAmount) {
                return true;
            }
        }
        return refreshAmount(amount);
    }

    private class InnerAdapter extends ArrayAdapter<Object> {
        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public int getCount() {
            return accountsArray.size();
        }

        /**
         * Reuses convertView only when it is a split cell. The tag set here is the index every
         * callback reads back.
         */
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            AccountsSplitPaymentTableViewCell cell = null;
            if (convertView instanceof AccountsSplitPaymentTableViewCell) {
                cell = (AccountsSplitPaymentTableViewCell)convertView;
            }

            if (cell == null) {
                cell = new AccountsSplitPaymentTableViewCell(getContext(), AccountsSplitPaymentTableViewController.this,mCustomKeyboard);
            }

            Account account = accountsArray.get(position);
            double amount = splitPaymentsArray.get(position);
            double cellPercentAmount = 0;
            if (totalPaymentAmount != 0) {
                cellPercentAmount = amount*100/totalPaymentAmount;
            }

            cell.setAccount(account, cellPercentAmount, totalPaymentAmount, currencyName, position);
            cell.setOnAccountsSplitPaymentTableViewCellListener(AccountsSplitPaymentTableViewController.this);
            cell.setTag(position);
            cell.setIsLocked(touchedSplitPaymentsArray.get(position));

            return cell;
        }
    }

    public void reloadTableData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows are reset to unfixed and the amount list emptied so recalculateSplitedPayments takes
     * its even-split branch. getLayoutParams must be non-null, so the view needs layout params
     * before this call.
     */
    public void setAccounts(List<Account> accounts, double totalPayment, String currencyName) {
        this.currencyName = currencyName;
        totalPaymentAmount = totalPayment;
        accountsArray.clear();
        accountsArray.addAll(accounts);
        splitPaymentsArray.clear();
        touchedSplitPaymentsArray.clear();
        for (int a=0; a<accountsArray.size(); a++) {
            touchedSplitPaymentsArray.add(false);
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // 44 dp per row makes the list tall enough for every row to exist as a child, which the
        // index-based loops over getChildAt rely on.
        layoutParams.height = (int)GraphicsHelper.pxFromDp(getContext(), accounts.size()*44);
        setLayoutParams(layoutParams);
        recalculateSplitedPayments(-1);
        reloadTableData();

        if (mOnAccountsSplitPaymentTableViewControllerListener != null) {
            mOnAccountsSplitPaymentTableViewControllerListener.accountsSplitPaymentTableViewControllerDidChangeSplitPayment(this);
        }
    }

    public void resetLocks() {
        for (int i = 0; i < touchedSplitPaymentsArray.size(); i++) {
            touchedSplitPaymentsArray.set(i, false);
        }
    }

    @Override
    public boolean wantChangeSplitedPayment(AccountsSplitPaymentTableViewCell cell) {
        if (!(cell.getTag() instanceof Integer)) {
            return false;
        }

        int index = ((Integer)cell.getTag()).intValue();

        // Another cell was being edited: keep it locked only if its value changed
        if (currEditingCell != cell) {
            if (currEditingCell != null) {
                // The previous cell stays fixed only if lockIfChanged reports its value changed.
                touchedSplitPaymentsArray.set(currEditingCellIndex, currEditingCell.lockIfChanged());
            }
            currEditingCell = cell;
            currEditingCellIndex = index;
        }

        // The row is marked fixed on trial; if that leaves no unfixed row, its earlier flag is
        // restored and editing is refused.
        boolean wasTouched = touchedSplitPaymentsArray.get(index);
        touchedSplitPaymentsArray.set(index, true);
        // The cell is drawn unlocked while it is being edited, even though its flag is now set.
        cell.setIsLocked(false);

        if (unTouchedCount() == 0) {
            touchedSplitPaymentsArray.set(index, wasTouched);
            showUnlockOneMoreAccountAlert();
            return false;
        }
        return true;
    }

    public void setOnAccountsSplitPaymentTableViewControllerListener(
            AccountsSplitPaymentTableViewController.OnAccountsSplitPaymentTableViewControllerListener listener) {
        mOnAccountsSplitPaymentTableViewControllerListener = listener;
    }

    public void setCustomKeyboard (CustomKeyboardManager customKeyboard) {
        mCustomKeyboard = customKeyboard;
    }
}
