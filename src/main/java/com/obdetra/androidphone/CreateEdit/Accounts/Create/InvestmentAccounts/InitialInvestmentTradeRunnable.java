package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;

/**
 * Runnable that writes a fetched quote (info) for the symbol text into the activity's price and
 * description fields; currency is the currency the symbol names, if any.
 */
public final class InitialInvestmentTradeRunnable implements Runnable {
    private final InitialInvestmentTradeTransactionActivity activity;
    private final Currency currency;
    private final String text;
    private final InvestmentObjectInfo info;

    public InitialInvestmentTradeRunnable(InitialInvestmentTradeTransactionActivity activity, Currency currency, String text, InvestmentObjectInfo info) {
        this.activity = activity;
        this.currency = currency;
        this.text = text;
        this.info = info;
    }

    /**
     * The call uses the values captured at construction, not values read at run time.
     */
    public final void run() {
        if (activity.pricePerShareTextField != null) {
            // The symbol is switched in as the price currency only when it is a known currency.
            if (currency != null) {
                activity.pricePerShareTextField.setFromCurrency(text);
                activity.pricePerShareTextField.setToCurrency(text);
            }

            if (info == null || info.pricePerShare() <= 1.0e-5) {
                activity.pricePerShareTextField.setFromAmount(null);
            }
            else {
                activity.pricePerShareTextField.setFromAmount(info.pricePerShare());
            }
        }

        activity.onPricePerShareChanged();

        if (activity.descriptionTextField != null && info != null) {
            activity.descriptionTextField.setTransactionDescription(info.getCompany());
        }

        activity.isInternalFieldChange = false;
    }
}
