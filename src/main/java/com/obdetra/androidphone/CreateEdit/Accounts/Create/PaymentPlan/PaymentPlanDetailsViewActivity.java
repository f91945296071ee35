/*
 * Screen for editing one payment plan item: its date plus its principal, interest and payment
 * amounts, all in the item's currency. onCreate reads the item and the equal-payments flag from
 * the launching intent, builds the four fields and caches the three amounts. As the user edits an
 * amount, dialogFieldDidChanged updates the cached values and recomputes one dependent field, so
 * that principal plus interest equals payment. The done button validates the amounts, writes the
 * cached values into the item, saves it through the shared manager and returns it to the caller
 * with RESULT_OK.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.PaymentPlan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.Accounts.DialogAmountAndCurrenyField;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentPlanDetailsViewActivity extends ProtectedActivity implements DialogFieldView.DialogFieldListener, View.OnClickListener {
    public static final int ACTIVITY_RESULT_PAYMENT_PLAN_DETAILS_VIEW = 672;
    public static final String EXTRA_EQUAL_PAYMENTS = "EXTRA_EQUAL_PAYMENTS";
    public static final String EXTRA_PAYMENT_PLAN_ITEM = "EXTRA_PAYMENT_PLAN_ITEM";
    private TransactionDateField dateField;
    private ImageButton doneButton;
    private boolean equalPayments;
    private DialogAmountAndCurrenyField interestAmountField;
    private PaymentPlanItem item;
    private CustomKeyboardManager mCustomKeyboard;
    private DialogAmountAndCurrenyField paymentAmountField;
    private DialogAmountAndCurrenyField principalAmountField;
    private LinearLayout viewContainerFields;
    /**
     * Working copies of the three amounts. dialogFieldDidChanged keeps them in step with the
     * fields, and they are written to the item only on done; the zero defaults are replaced at the
     * end of onCreate.
     */
    private Double principalAmount = Double.valueOf(0.0d);
    private Double interestAmount = Double.valueOf(0.0d);
    private Double paymentAmount = Double.valueOf(0.0d);

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_payment_plan_fields_activity);
        ((TextView) findViewById(R.id.lblTitle)).setText(com.obdetra.libmoneywiz.R.string.LBL_MORTGAGE_CALCULATOR_TEXT4);
        Bundle extras = getIntent().getExtras();
        // Missing extras leave equalPayments false, but the item must be supplied, because it is
        // dereferenced below without a check.
        if (extras != null) {
            if (extras.containsKey(EXTRA_EQUAL_PAYMENTS)) {
                this.equalPayments = extras.getBoolean(EXTRA_EQUAL_PAYMENTS);
            }
            if (extras.containsKey(EXTRA_PAYMENT_PLAN_ITEM)) {
                this.item = (PaymentPlanItem) extras.getSerializable(EXTRA_PAYMENT_PLAN_ITEM);
            }
        }
        this.doneButton = (ImageButton) findViewById(R.id.doneButton);
        this.doneButton.setOnClickListener(this);
        // This one keyboard manager is shared by all three amount fields.
        this.mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboard, false);
        this.viewContainerFields = (LinearLayout) findViewById(R.id.viewContainerFields);
        this.dateField = new TransactionDateField(this, this.viewContainerFields);
        this.dateField.setTransactionDate(this.item.getDate());
        this.dateField.setShowReceivePart(false);
        this.dateField.setShowDate(true);
        this.dateField.setShowTime(false);
        this.dateField.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.BTN_DATE);
        this.viewContainerFields.addView(this.dateField);
        this.principalAmountField = new DialogAmountAndCurrenyField(this, this.viewContainerFields);
        this.principalAmountField.setCustomKeyboardManager(this.mCustomKeyboard);
        // The currency comes from the item and is locked, so only the number can be edited.
        this.principalAmountField.setFromCurrency(this.item.getCurrencyName());
        this.principalAmountField.setIsCurrencyEnabled(false);
        this.principalAmountField.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LBL_PRINCIPAL_AMOUNT);
        this.principalAmountField.setHasMinus(false);
        this.principalAmountField.setupField();
        this.principalAmountField.setFromAmount(this.item.getPrincipalAmount());
        this.viewContainerFields.addView(this.principalAmountField);
        this.interestAmountField = new DialogAmountAndCurrenyField(this, this.viewContainerFields);
        this.interestAmountField.setCustomKeyboardManager(this.mCustomKeyboard);
        this.interestAmountField.setFromCurrency(this.item.getCurrencyName());
        this.interestAmountField.setIsCurrencyEnabled(false);
        this.interestAmountField.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LBL_INTEREST);
        this.interestAmountField.setHasMinus(false);
        // Unlike the other two fields, interest is set to accept negative entry.
        this.interestAmountField.setAllowsNegative(true);
        this.interestAmountField.setupField();
        this.interestAmountField.setFromAmount(this.item.getInterestAmount());
        this.viewContainerFields.addView(this.interestAmountField);
        this.paymentAmountField = new DialogAmountAndCurrenyField(this, this.viewContainerFields);
        this.paymentAmountField.setCustomKeyboardManager(this.mCustomKeyboard);
        this.paymentAmountField.setFromCurrency(this.item.getCurrencyName());
        this.paymentAmountField.setIsCurrencyEnabled(false);
        this.paymentAmountField.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LBL_PAYMENT_AMOUNT);
        this.paymentAmountField.setHasMinus(false);
        this.paymentAmountField.setupField();
        // With equal payments the payment is fixed: its field is disabled, and edits to principal
        // or interest are balanced against it instead.
        this.paymentAmountField.setEnabled(!this.equalPayments);
        this.paymentAmountField.setFromAmount(this.item.getPaymentAmount());
        this.viewContainerFields.addView(this.paymentAmountField);
        // Listeners are attached only after all three fields already hold the item's amounts.
        this.principalAmountField.setDialogFieldListener(this);
        this.interestAmountField.setDialogFieldListener(this);
        this.paymentAmountField.setDialogFieldListener(this);
        View shadow = new View(this);
        shadow.setBackgroundResource(R.drawable.form_control_container);
        // A full-width divider (-1 is MATCH_PARENT) one dp high, converted to pixels, placed under
        // the last field.
        this.viewContainerFields.addView(shadow, new LinearLayout.LayoutParams(-1, (int) GraphicsHelper.pxFromDp(this, 1.0f)));
        // Seeding from the item makes the first recalculation start from the stored amounts. Left
        // at zero, editing principal to 420 in normal mode would give a payment of 420 + 0.
        this.principalAmount = this.item.getPrincipalAmount();
        this.interestAmount = this.item.getInterestAmount();
        this.paymentAmount = this.item.getPaymentAmount();
    }

    /**
     * Stops at any invalid field, highlighting it and leaving the item untouched. Otherwise it
     * writes the date and the cached amounts (not a fresh read of the fields) into the item. The
     * item is then saved via updateEntity and returned as EXTRA_PAYMENT_PLAN_ITEM with RESULT_OK
     * before the screen goes back.
     */
    private void tapDone() {
        List<View> invalidViews = validateMonthlyPaymentInfo();
        if (invalidViews.size() > 0) {
            DataValidatorHelper.highlightInvalidDataViewArray(invalidViews);
            return;
        }
        this.item.setDate(this.dateField.getTransactionDate());
        this.item.setPrincipalAmount(this.principalAmount);
        this.item.setInterestAmount(this.interestAmount);
        this.item.setPaymentAmount(this.paymentAmount);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PAYMENT_PLAN_ITEM, this.item);
        ObdeTraManager.sharedManager().updateEntity(this.item);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    /**
     * Collects, in principal, payment, interest order, each amount field whose value is below
     * zero. Fields not yet built or holding no amount pass, and an empty list means every amount
     * is valid.
     */
    private List<View> validateMonthlyPaymentInfo() {
        List<View> invalidViews = new ArrayList<>();
        if (this.principalAmountField != null && this.principalAmountField.getFromAmount() != null && this.principalAmountField.getFromAmount().doubleValue() < 0.0d) {
            invalidViews.add(this.principalAmountField);
        }
        if (this.paymentAmountField != null && this.paymentAmountField.getFromAmount() != null && this.paymentAmountField.getFromAmount().doubleValue() < 0.0d) {
            invalidViews.add(this.paymentAmountField);
        }
        if (this.interestAmountField != null && this.interestAmountField.getFromAmount() != null && this.interestAmountField.getFromAmount().doubleValue() < 0.0d) {
            invalidViews.add(this.interestAmountField);
        }
        return invalidViews;
    }

    /**
     * Accepts every change.
     */
    public boolean dialogFieldWillChange(DialogFieldView fieldView) {
        return true;
    }

    /**
     * Keeps payment equal to principal plus interest, reading a null field amount as zero. With
     * equal payments, editing principal or interest moves the other so the payment stays put: with
     * payment 500, setting principal to 420 makes interest 80. Otherwise, editing either one
     * recomputes payment: principal 420 plus interest 80 gives 500.
     */
    public void dialogFieldDidChanged(DialogFieldView fieldView) {
        if (fieldView == this.principalAmountField) {
            this.principalAmount = Double.valueOf(0.0d);
            if (this.principalAmountField.getFromAmount() != null) {
                this.principalAmount = this.principalAmountField.getFromAmount();
            }
            if (this.equalPayments) {
                // The result can go below zero: principal 600 against payment 500 gives interest
                // -100.
                this.interestAmount = Double.valueOf(this.paymentAmount.doubleValue() - this.principalAmount.doubleValue());
                this.interestAmountField.setFromAmount(this.interestAmount);
            } else {
                this.paymentAmount = Double.valueOf(this.principalAmount.doubleValue() + this.interestAmount.doubleValue());
                this.paymentAmountField.setFromAmount(this.paymentAmount);
            }
        } else if (fieldView == this.interestAmountField) {
            this.interestAmount = Double.valueOf(0.0d);
            if (this.interestAmountField.getFromAmount() != null) {
                this.interestAmount = this.interestAmountField.getFromAmount();
            }
            if (this.equalPayments) {
                this.principalAmount = Double.valueOf(this.paymentAmount.doubleValue() - this.interestAmount.doubleValue());
                this.principalAmountField.setFromAmount(this.principalAmount);
            } else {
                this.paymentAmount = Double.valueOf(this.principalAmount.doubleValue() + this.interestAmount.doubleValue());
                this.paymentAmountField.setFromAmount(this.paymentAmount);
            }
        } else if (fieldView == this.paymentAmountField) {
            // A payment edit always adjusts principal and keeps interest: payment 550 with
            // interest 80 gives principal 470. In equal-payments mode this field is disabled in
            // onCreate.
            this.paymentAmount = Double.valueOf(0.0d);
            if (this.paymentAmountField.getFromAmount() != null) {
                this.paymentAmount = this.paymentAmountField.getFromAmount();
            }
            this.principalAmount = Double.valueOf(this.paymentAmount.doubleValue() - this.interestAmount.doubleValue());
            this.principalAmountField.setFromAmount(this.principalAmount);
        }
    }

    public void startFragmentForResult(Intent intent, int requestCode) {
        throw new RuntimeException("Not Implemented, Change this class from Activity to Fragment then call StartFragmentForResult.");
    }

    public void onClick(View view) {
        // Only the done button is handled; clicks from any other view are ignored.
        if (view == this.doneButton) {
            tapDone();
        }
    }
}
