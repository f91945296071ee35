/*
 * Runs the buy form for an investment holding. When a holding is supplied, it prefills the price
 * per share. On Done it validates the fields and derives the price per share from the total price
 * and the share count. It then either edits the transaction being edited or records a new share
 * purchase, and closes the form.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Investment;

import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;

import java.util.ArrayList;
import java.util.Set;

public class InvestmentBuyTransactionVC extends InvestmentTransactionVC
{
    @Override
    public void setInvestmentHoldingToBuyOrSell(InvestmentHolding holding)
    {
        super.setInvestmentHoldingToBuyOrSell(holding);
        // The superclass handles the holding first; only then is the price box seeded with the
        // holding's current price per share.
        this.invPricePerShareBox.setFromAmount(holding.getPricePerShare());
    }

    @Override
    protected void tapDone(int index) {

        // If any field fails validation, the invalid views are highlighted and nothing is saved.
        Set invalidFields = validateFields();

        if (!invalidFields.isEmpty()) {
            DataValidatorHelper.highlightInvalidDataViewArray(new ArrayList<>(invalidFields));
            return;
        }

        // The price per share is not entered directly; it is the total divided by the share count.
        // For example, a total of 500 for 20 shares gives 25.0.
        double pricePerShare = this.invTotalPriceBox.getFromAmount() / this.invNumberOfSharesBox.getFromAmount();
        String holdingType = null;
        ArrayList<String> holdingsTypes = InvestmentHolding.investmentHoldingTypes();

        // A selected value of -1 means no type is chosen, so holdingType stays null; any other
        // value is an index into investmentHoldingTypes().
        if (this.invHoldingTypeBox.getSelectedValue() != -1) {
            holdingType = holdingsTypes.get(this.invHoldingTypeBox.getSelectedValue());
        }

        // Edit mode keeps the edited transaction's own account. A new purchase goes to
        // investmentAccountToBuyOrSell instead.
        if (this.delegate.isEditMode())
        {
            ObdeTraManager.sharedManager().editInvestmentsBuyTransaction(this.delegate.getTransactionToEdit(), this.delegate.getTransactionToEdit().getAccount(),
                    this.invDescriptionBox.getTransactionDescription(), this.invAssetClassBox.getTransactionDescription(), holdingType, null,
                    this.invDateBox.getTransactionDate(), this.invSymbolBox.getTransactionDescription(), this.invNumberOfSharesBox.getFromAmount(),
                    pricePerShare, this.invCommissionBox.getFromAmount());
        }
        else
        {
            ObdeTraManager.sharedManager().buyInvestmentsShares(this.investmentAccountToBuyOrSell, null,
                    this.invDescriptionBox.getTransactionDescription(), this.invAssetClassBox.getTransactionDescription(), holdingType, null,
                    this.invDateBox.getTransactionDate(), this.invSymbolBox.getTransactionDescription(), this.invNumberOfSharesBox.getFromAmount(),
                    pricePerShare, this.invCommissionBox.getFromAmount());
        }

        dismiss();
    }
}
