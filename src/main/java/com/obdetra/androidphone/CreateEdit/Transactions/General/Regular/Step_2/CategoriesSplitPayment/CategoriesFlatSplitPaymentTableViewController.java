/*
 * Shows a list of categories as rows of editable cells and keeps how much of one total payment
 * goes to each. Three lists share the row index: categoriesArray, splitPaymentsArray and
 * touchedSplitPaymentsArray, where a touched row keeps its amount. setCategories fills them first,
 * and recalculateSplitedPayments then spreads what is left of the total over the untouched rows.
 * Cells report edits and lock changes back through the cell listener interface, using their row
 * tag as the index. After each change the registered listener is told, and an alert appears when
 * no untouched row would be left.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.Step_2.CategoriesSplitPayment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own cells, so every cell callback is routed here and resolved to a
 * row through the cell's Integer tag.
 */
public class CategoriesFlatSplitPaymentTableViewController extends ListView implements CategoriesFlatSplitPaymentTableViewCell.OnCategoriesFlatSplitPaymentTableViewCellListener {

    /**
     * Called after the amounts change, from setCategories, didChangeSplitedPayment and
     * refreshAmount.
     */
    public interface OnCategoriesFlatSplitPaymentTableViewControllerListener {
        void categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(CategoriesFlatSplitPaymentTableViewController splitPayment);
    }

    //Fields - Private
    private ArrayList<Category> categoriesArray = new ArrayList<>();
    /**
     * Amount per row, in the same order as categoriesArray; it stays empty after setCategories
     * without payments until the first recalculation fills it.
     */
    private ArrayList<Double> splitPaymentsArray = new ArrayList<>();
    /**
     * True marks a row whose amount is fixed and left out of redistribution; false rows absorb
     * every change.
     */
    private List<Boolean> touchedSplitPaymentsArray = new ArrayList<>();
    private InnerAdapter adapter;
    private OnCategoriesFlatSplitPaymentTableViewControllerListener mOnCategoriesFlatSplitPaymentTableViewControllerListener;
    /**
     * Its sign sets the sign that clamped amounts get in didChangeSplitedPayment.
     */
    private double totalPaymentAmount;
    private CustomKeyboardManager mCustomKeyboard;
    private String currencyName;
    /**
     * Keeps a second alert from being shown while one is open; DialogListener clears it when the
     * alert is dismissed.
     */
    private boolean isAlertShown = false;
    private DialogListener dialogListener;


    /**
     * Smallest absolute amount an edited row can take; the same amount is also kept back for each
     * untouched row.
     */
    private final static double MINIMUM_PAYMENT = 0.01;


    //Properties - Getters and Setters
    public ArrayList<Category> getCategoriesArray() { return categoriesArray; }

    /**
     * Returns the live list, so callers see later recalculations.
     */
    public List<Double> getSplitPaymentsArray() { return splitPaymentsArray; }

    /**
     * The cell being edited and its row; when another cell starts editing, the old row's flag is
     * taken from its lockIfChanged result.
     */
    private CategoriesFlatSplitPaymentTableViewCell currEditingCell;
    private int currEditingCellIndex;



    public CategoriesFlatSplitPaymentTableViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public CategoriesFlatSplitPaymentTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CategoriesFlatSplitPaymentTableViewController(Context context) {
        super(context);
        commonInit();
    }

    private void commonInit() {

        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

        setVerticalScrollBarEnabled(false);

        // InnerAdapter reads the outer lists directly, so reloadTableData is enough to show any
        // change to them.
        adapter = new InnerAdapter(getContext(), 0, 0, categoriesArray);
        setAdapter(adapter);
        dialogListener = new DialogListener();
    }

    /**
     * Works in two modes. With no amounts yet, it splits the total evenly. Otherwise it rescales
     * the untouched rows so that all rows add up to the total. Callers pass -1, so no row is
     * skipped by changedIndex.
     */
    private void recalculateSplitedPayments(int changedIndex) {

        double decTotalAmount = NumberFormatHelper.roundDouble(totalPaymentAmount, currencyName);

        //First
        if (splitPaymentsArray.size() <= 0) {

            // Every row but the last gets the rounded even share, and the last gets what rounding
            // left: for a total of 10 over 3 rows with a share of 3.33, the rows are 3.33, 3.33
            // and 10 − 6.66 = 3.34.
            for (int i = 0; i < categoriesArray.size(); i++) {

                if (i == categoriesArray.size() - 1) {
                    double newPayment = NumberFormatHelper.roundDouble(decTotalAmount, currencyName);

                    splitPaymentsArray.add(newPayment);
                } else {
                    double newPayment = NumberFormatHelper.roundDouble(totalPaymentAmount / categoriesArray.size(), currencyName);

                    decTotalAmount -= newPayment;

                    splitPaymentsArray.add(newPayment);
                }
            }
            return;
        }

        // redistribute the amount left over the untouched payments; the last one takes the remainder
        // -- start --
        double fixedAmount         = touchedPaymentsAmount();
        double decAmountLeft       = decTotalAmount - fixedAmount;
        double totalAmountLeft     = totalPaymentAmount - fixedAmount;
        double unTouchedTotalAmount = unTouchedPaymentsAmount();

        int unTouchedCount = 0;
        int zeroCount = 0;
        // zeroCount becomes 1 if any row, touched or not, holds a zero amount; that switches the
        // code below from scaling to equal shares.
        for (int i = 0; i < touchedSplitPaymentsArray.size(); i++) {
            unTouchedCount += !touchedSplitPaymentsArray.get(i) ? 1 : 0;
            if(NumberFormatHelper.isCurrencyNumberZero(splitPaymentsArray.get(i), currencyName)){
                zeroCount = 1;
            }
        }

        // Highest untouched index, which takes the remainder; it stays 0 when every row is
        // touched.
        int indexForLastElement = 0;
        for (int i = 0; i < touchedSplitPaymentsArray.size(); i++) {
            if (!touchedSplitPaymentsArray.get(i)) {
                indexForLastElement = i;
            }
        }

        for (int i = 0; i < categoriesArray.size(); i++) {
            if (i != changedIndex && !touchedSplitPaymentsArray.get(i)) {
                // Writing the remainder ends the method, since the rows after it are all touched.
                if (i == indexForLastElement) {
                    splitPaymentsArray.set(i, NumberFormatHelper.roundDouble(totalAmountLeft, currencyName));
                    return;
                }

                // Keeps each untouched row's share of the rest: rows of 4 and 6 with 15 left scale
                // by 1.5, so the first becomes 6 and the last gets 15 − 6 = 9.
                double newPayment = splitPaymentsArray.get(i) * (decAmountLeft / unTouchedTotalAmount);

                if(zeroCount > 0 && unTouchedCount > 0)
                {
                    // Scaling a zero would keep it at zero, so equal shares are used instead.
                    newPayment = decAmountLeft / (double)unTouchedCount;
                }

                double roundedNewPayment = NumberFormatHelper.roundDouble(newPayment, currencyName);
                totalAmountLeft -= roundedNewPayment;
                splitPaymentsArray.set(i, roundedNewPayment);
            }
        }
        // -- end --
    }


    @Override
    public void didTapAmountButton(CategoriesFlatSplitPaymentTableViewCell cell, boolean isOn) {

    }

    /**
     * Returns whether the cell may start editing. The row is first marked touched, so that the
     * check below can see whether another untouched row would be left.
     */
    @Override
    public boolean wantChangeSplitedPayment(CategoriesFlatSplitPaymentTableViewCell cell) {

        int index;

        // Rows from InnerAdapter always carry an Integer tag; any other cell is refused.
        if (!(cell.getTag() instanceof Integer)) {
            return false;
        }

        index = (int)cell.getTag();

        if(currEditingCell != cell) {
            if(currEditingCell != null) {
                touchedSplitPaymentsArray.set(currEditingCellIndex, currEditingCell.lockIfChanged());
            }

            currEditingCell = cell;
            currEditingCellIndex = index;
        }

        boolean wasTouched = touchedSplitPaymentsArray.get(index);
        touchedSplitPaymentsArray.set(index, true);
        cell.setIsLock(false);

        // If no other row could absorb the change, the old flag is restored and editing is
        // refused.
        if (unTouchedCount() == 0) {
            touchedSplitPaymentsArray.set(index, wasTouched);
            showUnlockOneMoreCategoryAlert();
            return false;
        }

        return true;
    }

    @Override
    public void didChangeSplitedPayment( CategoriesFlatSplitPaymentTableViewCell cell, double newAmount) {

        if(cell == currEditingCell) {
            cell.setIsLock(false);
        }

        int index;
        index = (Integer) cell.getTag();

        int decValueSign = totalPaymentAmount >= 0 ? 1 : -1;
        // Counted before this row's flag is cleared below, so the row's own flag, as left by
        // earlier callbacks, affects the count.
        int unTouchedCount = unTouchedCount();

        // An amount smaller than the minimum is raised to it with the total's sign, so a row never
        // edits down to zero.
        if (Math.abs(newAmount) < MINIMUM_PAYMENT) {
            newAmount = MINIMUM_PAYMENT * decValueSign;
        }

        // exclude this cell from the touched total
        touchedSplitPaymentsArray.set(index, false);

        double fixedAmount = touchedPaymentsAmount();
        double decNewPayment = Math.abs(newAmount);
        double totalAmountLeft = decValueSign * (totalPaymentAmount - fixedAmount);

        // Caps the entry so each untouched row can still get the minimum: total 100, others fixed
        // at 30, two untouched, entry 80 > 70 − 0.02, so the amount becomes 69.98.
        if (decNewPayment > totalAmountLeft - (unTouchedCount * MINIMUM_PAYMENT))
        {
            newAmount = totalPaymentAmount - fixedAmount - (decValueSign * unTouchedCount * MINIMUM_PAYMENT);
        }

        // The edited row is fixed again before recalculation, so it keeps the amount just set.
        touchedSplitPaymentsArray.set(index, true);

        if (unTouchedCount == 0) {
            showUnlockOneMoreCategoryAlert();
        }
        else {
            splitPaymentsArray.set(index, newAmount);
            recalculateSplitedPayments(-1);
        }

        // Redraws every row with its percentage of the total, or 0 when the total is zero, and
        // with its current lock state.
        for (int i = 0; i < categoriesArray.size(); i++) {
            CategoriesFlatSplitPaymentTableViewCell c = (CategoriesFlatSplitPaymentTableViewCell) getChildAt(i);
            double vv = totalPaymentAmount != 0 ? splitPaymentsArray.get(i)*100/totalPaymentAmount : 0;
            c.setCategory(categoriesArray.get(i), vv, totalPaymentAmount, currencyName, i);
            c.setIsLock(touchedSplitPaymentsArray.get(i));
        }

        if (mOnCategoriesFlatSplitPaymentTableViewControllerListener != null)
            mOnCategoriesFlatSplitPaymentTableViewControllerListener.categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(this);
    }

    private void closeKeyboard() {
        mCustomKeyboard.hideCustomKeyboard();
    }

    /**
     * Sets the row's fixed flag straight from the cell.
     */
    public void didLockItem(CategoriesFlatSplitPaymentTableViewCell cell, boolean isLock) {
        int index = (int) cell.getTag();
        touchedSplitPaymentsArray.set(index, isLock);
    }

    @Override
    public void didChangeLockOption(CategoriesFlatSplitPaymentTableViewCell cell, boolean isLock) {

        int index;
        index = (Integer) cell.getTag();
        touchedSplitPaymentsArray.set(index, isLock);

    }

    /**
     * A lower total clears every lock and first splits it evenly without rounding (9 over 3 rows
     * gives 3 each) before refreshAmount runs. An equal total returns true and changes nothing. A
     * higher total keeps the locks.
     */
    public boolean refreshTotalAmount(double newTotalAmount) {

        if (newTotalAmount < totalPaymentAmount) {
            touchedSplitPaymentsArray.clear();
            splitPaymentsArray.clear();

            double value = newTotalAmount /  categoriesArray.size();

            for (int i = 0; i < categoriesArray.size(); i++) {
                splitPaymentsArray.add(value);
                touchedSplitPaymentsArray.add(false);
            }

            reloadTableData();
        }
        else if (newTotalAmount == totalPaymentAmount) {
            return true;
        }

        return refreshAmount(newTotalAmount);
    }

    /**
     * Returns false and shows the alert when every row is fixed. Otherwise it stores the total,
     * rescales the untouched rows, redraws the visible unlocked cells and notifies the listener.
     */
    public boolean refreshAmount(double newAmount) {

        int unTouchedCount = unTouchedCount();

        if (unTouchedCount == 0) {
            showUnlockOneMoreCategoryAlert();
            return(false);
        }

        totalPaymentAmount = newAmount;
        recalculateSplitedPayments(-1);

        for (int i = 0; i < getChildCount(); i++) {

            CategoriesFlatSplitPaymentTableViewCell c = (CategoriesFlatSplitPaymentTableViewCell) getChildAt(i);

            if (unTouchedCount == 0 || !c.isLocked()) {
                double vv = totalPaymentAmount != 0 ? splitPaymentsArray.get(i)*100/totalPaymentAmount : 0;
                c.setCategory(categoriesArray.get(i), vv, totalPaymentAmount, currencyName, i);
            }
        }

        if (mOnCategoriesFlatSplitPaymentTableViewControllerListener != null)
            mOnCategoriesFlatSplitPaymentTableViewControllerListener.categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(this);

        return true;
    }

    /**
     * Ends the current edit: it commits the edited row's lock state from the cell and clears the
     * editing cell.
     */
    public void wantRefreshAmount() {

        if(currEditingCell != null) {
            int index = (Integer) currEditingCell.getTag();
            touchedSplitPaymentsArray.set(index, currEditingCell.lockIfChanged());
            currEditingCell = null;
        }

    }

    /**
     * Always writes false to the IsFirstResponder preference before the check. It hides the
     * keyboard, so setCustomKeyboard must already have been called.
     */
    private void showUnlockOneMoreCategoryAlert () {

        SharedPreferences.Editor prefEditor = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("IsFirstResponder", false);
        prefEditor.apply();

        if(!isAlertShown) {
            closeKeyboard();
            (new AlertDialog.Builder(getContext())).setMessage(com.obdetra.libmoneywiz.R.string.ALERT_SPLIT_UNLOCK_ONE_MORE_CATEGORY).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, dialogListener).show();
            isAlertShown = true;
        }
    }

    /**
     * An empty selection clears all lists, redraws and notifies. Otherwise the rows are the chosen
     * categories, in the order given by the shared manager's list. Any payments must line up by
     * index with selectedCategories.
     */
    public void setCategories( List<Category> selectedCategories, List<Double> payments, double totalPaymentAmount, String currencyName) {
        this.currencyName = currencyName;

        if(selectedCategories.size() <= 0) {
            categoriesArray.clear();
            splitPaymentsArray.clear();
            touchedSplitPaymentsArray.clear();
            reloadTableData();

            if (mOnCategoriesFlatSplitPaymentTableViewControllerListener != null)
                mOnCategoriesFlatSplitPaymentTableViewControllerListener.categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(this);

            return;
        }

        Category c = (selectedCategories.size() > 0) ? selectedCategories.get(selectedCategories.size() - 1) : null;

        // The last chosen category sets the type: expense categories are looked up as expenses,
        // and all other types as incomes.
        int s = (c.getType() != Category.CategoryTypeEnum.CategoryTypeExpenses) ? Category.CategoryTypeEnum.CategoryTypeIncomes : Category.CategoryTypeEnum.CategoryTypeExpenses;

        List<Category> all_C = ObdeTraManager.sharedManager().getAllCategoriesWithType(s);

        List<Category> C = new ArrayList<Category>();

        C.addAll(all_C);

        List<Category> toRemoveCategories = new ArrayList<Category>();
        // Keeps only the categories of that type that were chosen, so chosen categories of the
        // other type are dropped.
        for(Category aCategory : C) {

            if(!selectedCategories.contains(aCategory)) {
                toRemoveCategories.add(aCategory);
            }
        }

        C.removeAll(toRemoveCategories);

        this.totalPaymentAmount = totalPaymentAmount;

        categoriesArray.clear();
        categoriesArray.addAll(C);

        splitPaymentsArray.clear();
        touchedSplitPaymentsArray.clear();

        if(payments == null) {

            for (int i = 0; i < categoriesArray.size(); i++) {
                touchedSplitPaymentsArray.add(false);
            }

        } else {

            for (int i = 0; i < categoriesArray.size(); i++) {

                // Maps each row back to its place in the caller's list to pick its payment.
                int nIndex = selectedCategories.indexOf(categoriesArray.get(i));

                splitPaymentsArray.add(payments.get(nIndex));
                touchedSplitPaymentsArray.add(false);
            }
        }

        ViewGroup.LayoutParams aLParams = getLayoutParams();
        // Sizes the list to 44 dp per chosen category, so every row shows without scrolling.
        aLParams.height =  (int)GraphicsHelper.pxFromDp(getContext(), selectedCategories.size() * 44);
        setLayoutParams(aLParams);

        // With payments null the amount list is still empty here, so this runs the even-split
        // mode.
        recalculateSplitedPayments(-1);

        reloadTableData();

        if (mOnCategoriesFlatSplitPaymentTableViewControllerListener != null)
            mOnCategoriesFlatSplitPaymentTableViewControllerListener.categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(this);
    }

    /**
     * Clears every fixed flag but does not redraw.
     */
    public void resetLocks() {

        for (int i = 0; i < touchedSplitPaymentsArray.size(); i++) {
            touchedSplitPaymentsArray.set(i, false);
        }
    }

    public void setOnCategoriesFlatSplitPaymentTableViewControllerListener(OnCategoriesFlatSplitPaymentTableViewControllerListener listener) {
        mOnCategoriesFlatSplitPaymentTableViewControllerListener = listener;
    }

    public void setCustomKeyboard(CustomKeyboardManager customKeyboard) {
        mCustomKeyboard = customKeyboard;
    }

    public void reloadTableData() {
        adapter.notifyDataSetChanged();
    }

    public void recomputeLayout() {

        for (int i = 0; i < getChildCount(); i++) {
            ((CategoriesFlatSplitPaymentTableViewCell) getChildAt(i)).recomputeLayout();
        }
    }

    /**
     * Number of rows still free to absorb changes.
     */
    private int unTouchedCount() {

        int unTouchedCount = 0;

        for (boolean b : touchedSplitPaymentsArray) {
            if (!b) {
                unTouchedCount++;
            }
        }
        return unTouchedCount;
    }

    /**
     * Sum of the free rows; it is the divisor for the scaling in recalculateSplitedPayments.
     */
    private double unTouchedPaymentsAmount() {

        double totalUnTouchedPayment = 0;

        for (int i = 0; i < splitPaymentsArray.size(); i++) {
            double payment = splitPaymentsArray.get(i);

            if (!touchedSplitPaymentsArray.get(i)) {
                totalUnTouchedPayment += payment;
            }
        }

        return totalUnTouchedPayment;
    }

    /**
     * Sum of the fixed rows, which redistribution leaves alone.
     */
    private double touchedPaymentsAmount() {

        double totalTouchedPayment = 0.0;

        for (int i = 0; i < splitPaymentsArray.size(); i++) {

            double payment = splitPaymentsArray.get(i);

            if (touchedSplitPaymentsArray.get(i)) {
                totalTouchedPayment += payment;
            }
        }

        return totalTouchedPayment;
    }

    /**
     * Clears the alert guard on any button, and clears every lock only for the positive button.
     */
    private class DialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                for (int i = 0; i < touchedSplitPaymentsArray.size(); i++) {
                    touchedSplitPaymentsArray.set(i, false);
                }

                reloadTableData();
            }

            isAlertShown = false;
        }
    }

    /**
     * The count comes from categoriesArray; the objects passed in are not used.
     */
    private class InnerAdapter extends ArrayAdapter<Category> {
        public InnerAdapter(Context context, int layout, int field, List<Category> objects) {
            super(context, layout, field);
        }

        @Override
        public int getCount() {
            return categoriesArray.size();
        }

        @Override
        @NonNull
        public View getView(int row, View view, @NonNull ViewGroup parent) {

            CategoriesFlatSplitPaymentTableViewCell categoriesFlatSplitPaymentTableViewCell = null;

            // Reuses a recycled view only when it is already a split-payment cell.
            if (view instanceof  CategoriesFlatSplitPaymentTableViewCell) {
                categoriesFlatSplitPaymentTableViewCell = (CategoriesFlatSplitPaymentTableViewCell) view;
            }

            if (categoriesFlatSplitPaymentTableViewCell == null) {
                categoriesFlatSplitPaymentTableViewCell = new CategoriesFlatSplitPaymentTableViewCell(getContext(), mCustomKeyboard);
            }

            Category category = categoriesArray.get(row);
            double amount = splitPaymentsArray.get(row);

            categoriesFlatSplitPaymentTableViewCell.setCategory(category, totalPaymentAmount != 0 ? amount*100/totalPaymentAmount : 0, totalPaymentAmount, currencyName, row);
            categoriesFlatSplitPaymentTableViewCell.setOnCategoriesFlatSplitPaymentTableViewCellListener(CategoriesFlatSplitPaymentTableViewController.this);
            // The tag holds the row index that every callback reads back.
            categoriesFlatSplitPaymentTableViewCell.setTag(row);
            categoriesFlatSplitPaymentTableViewCell.setIsLock(touchedSplitPaymentsArray.get(row));
            return categoriesFlatSplitPaymentTableViewCell;
        }
    }
}
