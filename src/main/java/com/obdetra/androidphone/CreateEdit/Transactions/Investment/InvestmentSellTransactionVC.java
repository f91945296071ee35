/*
 * Sell-side form for investment transactions. Picking a holding fills in its full share count and
 * recomputes the total from shares times price. On done, it validates the fields and derives price
 * per share as total divided by shares (50.0 for 10 shares gives 5.0). It then edits the existing
 * sell transaction or records a new sale through the shared manager, and closes.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Investment;

import android.view.View;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;

import java.util.ArrayList;
import java.util.Set;

public class InvestmentSellTransactionVC extends InvestmentTransactionVC {

    @Override
    public void setInvestmentHoldingToBuyOrSell(InvestmentHolding holding) {
        super.setInvestmentHoldingToBuyOrSell(holding);
        invNumberOfSharesBox.setFromAmount(holding.getNumberOfShares().doubleValue() + 0.0);
        // The total is only recomputed when both amounts exist, so 10 shares at 5.0 become 50.0.
        if (invNumberOfSharesBox.getFromAmount() != null && invPricePerShareBox.getFromAmount() != null) {
            invTotalPriceBox.setFromAmount(invNumberOfSharesBox.getFromAmount() * invPricePerShareBox.getFromAmount());
        }
    }

    @Override
    protected void tapDone(int index) {
        // Any invalid field stops the save: those views are highlighted and the form stays open.
        Set<View> invalidFields = validateFields();
        if (!invalidFields.isEmpty()) {
            DataValidatorHelper.highlightInvalidDataViewArray(new ArrayList<View>(invalidFields));
            return;
        }

        // Price per share derived from the entered total price
        double tmpSharesPrice = invTotalPriceBox.getFromAmount() / invNumberOfSharesBox.getFromAmount();
        ArrayList<String> types = InvestmentHolding.investmentHoldingTypes();
        // A selected index of -1 means no holding type was chosen, so null is passed instead of
        // indexing the type list.
        String holdingType = (invHoldingTypeBox.getSelectedValue() != -1 ? types.get(invHoldingTypeBox.getSelectedValue()) : null);

        // In edit mode the account comes from the transaction being edited; a new sale uses
        // investmentAccountToBuyOrSell.
        if (delegate.isEditMode()) {
            ObdeTraManager.sharedManager().editInvestmentsSellTransaction(delegate.getTransactionToEdit(),
                    delegate.getTransactionToEdit().getAccount(), invDescriptionBox.getTransactionDescription(), invAssetClassBox.getTransactionDescription(), holdingType,
                    null, invDateBox.getTransactionDate(), invSymbolBox.getTransactionDescription(), invNumberOfSharesBox.getFromAmount(), tmpSharesPrice, invCommissionBox.getFromAmount());
        } else {
            ObdeTraManager.sharedManager().sellInvestmentsShares(investmentAccountToBuyOrSell,
                    null, invDescriptionBox.getTransactionDescription(), invAssetClassBox.getTransactionDescription(), holdingType,
                    null, invDateBox.getTransactionDate(), invSymbolBox.getTransactionDescription(), invNumberOfSharesBox.getFromAmount(), tmpSharesPrice, invCommissionBox.getFromAmount());
        }
        // Reached only after a successful edit or sale call.
        dismiss();
    }
}
