/*
 * A list row showing one category's share of a split payment, with a numeric field driven by a
 * shared custom keyboard. setCategory turns a percentage into an amount, writes it formatted into
 * the field, and fills in the name, icon and alternating background. Keyboard callbacks drive
 * editing: didBeginEditing records the starting value and asks the listener's permission, and
 * onTextChanged reports each typed value while isReallyEditing is set. The lock button and
 * lockIfChanged both set isLocked. The listener must be set before editing starts, since the
 * callbacks call it without a null check.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.Step_2.CategoriesSplitPayment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.brivivik.androidphone_free.R;

public class CategoriesFlatSplitPaymentTableViewCell extends RelativeLayout implements View.OnClickListener
        , TextWatcher, CustomKeyboardManager.OnCustomKeyboardListener {

    /**
     * Callbacks to the owner; wantChangeSplitedPayment is asked when editing begins and decides
     * whether the keyboard or amount-button path runs.
     */
    public interface OnCategoriesFlatSplitPaymentTableViewCellListener {
        void didChangeLockOption(CategoriesFlatSplitPaymentTableViewCell cell, boolean isLock);

        boolean wantChangeSplitedPayment(CategoriesFlatSplitPaymentTableViewCell cell);

        void didChangeSplitedPayment(CategoriesFlatSplitPaymentTableViewCell cell, double amout);

        void didTapAmountButton(CategoriesFlatSplitPaymentTableViewCell cell, boolean boolState);

    }

    private OnCategoriesFlatSplitPaymentTableViewCellListener mOnCategoriesFlatSplitPaymentTableViewCellListener;
    private RelativeLayout parentView;
    private UIThemedTextFieldMultisize txtNumpad;
    private TextView nameLabel;
    private ImageView iconImageView;
    private CustomKeyboardManager mCustomKeyboard;
    private ImageView btnLock;
    private ImageView categoryFrame;
    /**
     * Whole payment total; setCategory takes its percentage of it, and onTextChanged compares
     * typed magnitudes against it.
     */
    private double totalPaymentAmount;
    private boolean isLocked;
    /**
     * Absolute share computed in setCategory, not updated by typing.
     */
    private double amount;
    private String currencyName;
    /**
     * Row position; its parity picks the background drawable.
     */
    private int indexPath;
    /**
     * Field value parsed when editing began; null until the first didBeginEditing or when that
     * text did not parse, and lockIfChanged does nothing while it is null.
     */
    private Double amountBeforeLastEditing;
    /**
     * True from didBeginEditing to didEndEditing; onTextChanged ignores changes outside that
     * window.
     */
    private boolean isReallyEditing;

    /**
     * Builds no child views; only the two-argument constructor inflates the layout and wires the
     * field and keyboard.
     */
    public CategoriesFlatSplitPaymentTableViewCell(Context context) {
        super(context);
    }

    public CategoriesFlatSplitPaymentTableViewCell(Context context, CustomKeyboardManager customKeyboard) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added explicitly so the row becomes this layout's only
        // child.
        View view = inflater.inflate(R.layout.cell_flat_category_split_payment, this, false);
        addView(view);

        parentView = (RelativeLayout)view.findViewById(R.id.parentView);

        txtNumpad = (UIThemedTextFieldMultisize)view.findViewById(R.id.txtNumpad);
        txtNumpad.addTextChangedListener(this);

        // Looked up on this rather than view, which works only because view was added just above.
        btnLock = (ImageView)findViewById(R.id.btnLock);
        btnLock.setOnClickListener(this);

        nameLabel = (TextView)view.findViewById(R.id.nameLabel);
        categoryFrame = (ImageView)view.findViewById(R.id.categoryFrame);
        iconImageView = (ImageView)view.findViewById(R.id.iconImageView);

        mCustomKeyboard = customKeyboard;
        // The keyboard listener below is added by every row, so didBeginEditing must check which
        // field began editing.
        mCustomKeyboard.registerEditText(txtNumpad,
                2, true, false,
                2, false);
        mCustomKeyboard.addOnCustomKeyboardListener(this);

        // Layout preview skips the custom font.
        if (!this.isInEditMode()) {
            GraphicsHelper.applyCustomFont(this.getContext(), this);
        }
    }

    /**
     * Flips the lock and notifies the listener; setIsLock alone does not notify.
     */
    private void onLockButtonTouched() {
        setIsLock(!isLocked);
        if(mOnCategoriesFlatSplitPaymentTableViewCellListener != null) {
            mOnCategoriesFlatSplitPaymentTableViewCellListener.didChangeLockOption(this, isLocked);
        }
    }

    /**
     * Writes without firing listeners, so onTextChanged does not run for programmatic values.
     */
    private void setAmount(double value) {
        String textValue = NumberFormatHelper.formatTextFieldNumber(value, currencyName);
        txtNumpad.setTextWithoudListeners(textValue);
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void didBeginEditing(EditText editingEdtTxt) {

        if (editingEdtTxt != txtNumpad) {
            return;
        }
        isReallyEditing = true;

        // Formatting is stripped before parsing so grouping and currency symbols do not stop the
        // parse.
        amountBeforeLastEditing = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString()));

        if (mOnCategoriesFlatSplitPaymentTableViewCellListener.wantChangeSplitedPayment(this)) {

            // The IsFirstResponder flag starts false: the first allowed edit calls
            // didTapAmountButton instead of showing the keyboard, then stores true, so later edits
            // show the keyboard directly; nothing here resets it.
            SharedPreferences settings = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
            boolean isFirstResponder = settings.getBoolean("IsFirstResponder", false);
            if (isFirstResponder) {

                mCustomKeyboard.showCustomKeyboard(txtNumpad);
            }
            else {

                mOnCategoriesFlatSplitPaymentTableViewCellListener.didTapAmountButton(this, true);
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IsFirstResponder", true);
            editor.apply();
        }
    }

    @Override
    public void didEndEditing(EditText editedEdtTxt) {
        isReallyEditing = false;
    }

    public void hideKeyboard() {
        mCustomKeyboard.hideCustomKeyboard();
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Locks only on an actual change, e.g. 25.0 at begin and 30.0 now locks and returns true; an
     * equal or unparseable value returns false and leaves the lock as it was, never unlocking.
     */
    public boolean lockIfChanged() {

        Double newAmount = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString()));

        if (amountBeforeLastEditing != null && newAmount != null && amountBeforeLastEditing.doubleValue() != newAmount.doubleValue()) {
            setIsLock(true);
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {

        if (v == btnLock) {
            onLockButtonTouched();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {

        // Skips events whose text does not hash like the field's current text.
        if (s.hashCode() != txtNumpad.getText().hashCode()) {
            return;
        }
        if (!isReallyEditing) {
            return;
        }

        String editingString = NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString());
        Double newValue = NumberHelper.parseDouble(editingString);
        // Empty or unparseable text is reported as 0.0.
        if (newValue == null) {
            newValue = 0.0;
        }
        mOnCategoriesFlatSplitPaymentTableViewCellListener.didChangeSplitedPayment(this, newValue);

        // A magnitude at or above the total, e.g. 150 against a total of 100, takes this branch,
        // which leaves the field text as typed; a one-character entry returns at once.
        if (Math.abs(newValue) >= Math.abs(totalPaymentAmount)
                && editingString != null && editingString.length() > 0) {

            String lastNumber = editingString.substring(0, editingString.length() - 1);

            if (lastNumber == null || lastNumber.length() == 0) {
                return;
            }
            NumberHelper.parseDouble(lastNumber);
        }
        else {
            // previousValue comes from the same text as newValue, so for an entry like "12.5" both
            // are 12.5 and execution reaches the rewrite, which replaces the field with the
            // unformatted digits without firing listeners.
            Double previousValue = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString()));
            if (previousValue != null && newValue != 0.0 && newValue.doubleValue() != previousValue.doubleValue()) {
                return;
            }

            txtNumpad.setTextWithoudListeners(editingString);
        }
    }

    public void recomputeLayout() {
    }

    /**
     * amount is a percentage of totalPaymentAmount, e.g. 25 of a 200 total gives 50.0; this must
     * run before editing so currency and total are set.
     */
    public void setCategory(Category category, double amount, double totalPaymentAmount
            , String currencyName, int indexPath) {
        this.currencyName = currencyName;
        this.indexPath = indexPath;

        nameLabel.setText(category.getName());
        this.totalPaymentAmount = totalPaymentAmount;

        txtNumpad.setCurrency(currencyName);

        this.amount = totalPaymentAmount * amount / 100;
        setAmount(this.amount);

        AppDelegate delegate = (AppDelegate)getContext().getApplicationContext();

        iconImageView.setImageResource(delegate.getImgCategoryResourceID(category.getImageFileName()));

        // Icon and frame show only when the user's app settings enable category icons.
        if (ObdeTraManager.sharedManager().getUser().getAppSettings().useCategoryIconInForm()) {
            iconImageView.setVisibility(View.VISIBLE);
            categoryFrame.setVisibility(View.VISIBLE);
        }
        else {
            iconImageView.setVisibility(View.GONE);
            categoryFrame.setVisibility(View.GONE);
        }

        // Categories without an image name fall back to a fixed default icon.
        if (category.getImageFileName() != null && category.getImageFileName().length() > 0) {

            iconImageView.setImageResource(delegate.getImgCategoryResourceID(category.getImageFileName()));
        }
        else {
            iconImageView.setImageResource(delegate.getImgCategoryResourceID("mw2_category_icon_179"));
        }

        // The icon is tinted white over a grey circle filled with the category's color.
        GraphicsHelper.filledImageFrom(iconImageView, getResources().getColor(R.color.white));

        categoryFrame.setImageResource(R.drawable.shape_circle_grey);

        GraphicsHelper.filledIconBackgroundCircle(categoryFrame, category.getColor());

        // Even rows use the first alternating background, odd rows the second.
        if (indexPath % 2 == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        }
        else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
    }

    /**
     * Updates state and icon only (red when locked, green when unlocked).
     */
    public void setIsLock(boolean isLock) {
        this.isLocked = isLock;
        if (isLock) {
            btnLock.setImageResource(R.drawable.btn_locked);
            GraphicsHelper.filledImageFrom(btnLock,
                    getContext().getResources().getColor(R.color.APP_COLOR_RED));
        }
        else {
            btnLock.setImageResource(R.drawable.btn_unlocked);
            GraphicsHelper.filledImageFrom(btnLock,
                    getContext().getResources().getColor(R.color.APP_COLOR_GREEN));
        }
    }

    public void setOnCategoriesFlatSplitPaymentTableViewCellListener(
            OnCategoriesFlatSplitPaymentTableViewCellListener onCategoriesFlatSplitPaymentTableViewCellListener) {
        this.mOnCategoriesFlatSplitPaymentTableViewCellListener = onCategoriesFlatSplitPaymentTableViewCellListener;
    }
}
