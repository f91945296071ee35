/*
 * Lets the user enter a cost basis for an InvestmentHolding passed in the intent extras, using a
 * TransactionAmountField driven by the app's custom numeric keyboard. onCreate has a fixed order:
 * it builds the keyboard manager, then the amount field, and reads the holding last, because
 * setInvestmentHolding writes the account currency into that field. The Done tap validates that an
 * amount was entered, highlights the field if not, and otherwise hands the holding and amount to
 * ObdeTraManager before closing. Back first hides a visible keyboard and only closes the screen
 * when the keyboard is already hidden.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for entering a cost basis for one investment holding. Done saves it through
 * ObdeTraManager and closes the screen.
 */
public class InvestmentHoldingSetCostBasisActivity extends ProtectedActivity  implements DialogFieldView.DialogFieldListener, View.OnClickListener{

    /**
     * Key under which callers put the holding as a Serializable extra; onCreate reads it with
     * getSerializable and casts it to InvestmentHolding.
     */
    public static final String EXTRA_INVESTMENT_TRANSACTION = "EXTRA_INVESTMENT_TRANSACTION";

    @Override
    public void startFragmentForResult(Intent in, int code)
    {
        throw new RuntimeException("Not Implemented, Change this class from Activity to Fragment then call StartFragmentForResult.");
    }

    private InvestmentHolding investmentHolding;

    private CustomKeyboardManager mCustomKeyboard;
    private TransactionAmountField costBasisField;

    /**
     * Requires costBasisField to exist already, since it copies the account's currency name into
     * it; onCreate calls this only after the field is built, and only when the extra is present.
     */
    private void setInvestmentHolding(InvestmentHolding ih)
    {
        this.investmentHolding = ih;
        this.costBasisField.setFromCurrency(investmentHolding.getAccount().getCurrencyName());
    }

    /**
     * Stops at the first sign of invalid input: a non-empty list from validateFields means nothing
     * is saved and the screen stays open.
     */
    private void tapDone()
    {
        List<View> data=validateFields();
        if(!data.isEmpty())
        {
            DataValidatorHelper.highlightInvalidDataViewArray(data);
            return;
        }

        // getFromAmount cannot be null here because validateFields already rejected that case.
        ObdeTraManager.sharedManager().updateInvestmentHolding(investmentHolding, costBasisField.getFromAmount().doubleValue());

        // Calls super rather than this class's onBackPressed, so a visible custom keyboard cannot
        // swallow the close after saving.
        super.onBackPressed();
    }

    /**
     * Collects the views whose input is missing; an empty list means every check passed, and today
     * the only check is a null amount.
     */
    private List<View> validateFields() {
        List<View> data=new ArrayList<View>();
        if (costBasisField.getFromAmount()==null)
        {
            data.add(costBasisField.getViewForDataValidator());
        }

        return data;
    }

    /**
     * Hides the custom keyboard before another field takes over input, and returns true in every
     * case.
     */
    @Override
    public boolean dialogFieldWillChange(DialogFieldView dialogFieldView) {
        mCustomKeyboard.hideCustomKeyboard();
        return true;
    }

    @Override
    public void dialogFieldDidChanged(DialogFieldView dialogFieldView) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_payment_plan_fields_activity);

        ((TextView) findViewById(R.id.lblTitle)).setText(com.obdetra.libmoneywiz.R.string.BTN_SET_COST_BASIS);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

        View doneButton = findViewById(R.id.doneButton);
        // This activity is handed over as the click listener, and its onClick runs tapDone for any
        // view it receives.
        UiHelper.preventRepeatedClick(doneButton, this);

        // Created before the amount field because setCustomKeyboardManager and
        // updateEditTextUsePOS both need it.
        mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboard, true);

        ViewGroup viewFields = (ViewGroup) findViewById(R.id.viewContainerFields);
        costBasisField = new TransactionAmountField(this, viewFields);
        costBasisField.setDialogFieldListener(this);
        costBasisField.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LBL_COST_BASIS);
        // With the currency button off, the field's currency comes only from the holding's account
        // via setInvestmentHolding.
        costBasisField.setIsCurrencyButtonActive(false);
        costBasisField.setCustomKeyboardManager(mCustomKeyboard);
        costBasisField.setupField();
        // Applies the user's POS input-style setting to the amount edit text.
        mCustomKeyboard.updateEditTextUsePOS(costBasisField.getFromField(), ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue());
        viewFields.addView(costBasisField);

        // If there are no extras, or the key is absent, investmentHolding stays null and the field
        // keeps its default currency.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(EXTRA_INVESTMENT_TRANSACTION)) {
                InvestmentHolding ih = (InvestmentHolding) extras.getSerializable(EXTRA_INVESTMENT_TRANSACTION);
                setInvestmentHolding(ih);
            }
        }
    }

    @Override
    public void onClick(View v) {
        tapDone();
    }

    /**
     * The first back press with the keyboard showing only hides it; the next one leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if(mCustomKeyboard.isCustomKeyboardVisible())
            mCustomKeyboard.hideCustomKeyboard();
        else
            super.onBackPressed();
    }
}
