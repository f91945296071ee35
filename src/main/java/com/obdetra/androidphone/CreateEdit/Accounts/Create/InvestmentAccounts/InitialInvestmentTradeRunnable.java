package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;

/**
 * Runnable that passes its captured activity, currency, text and info to the activity's static
 * handler when run.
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
       InitialInvestmentTradeTransactionActivity._lambda$null$1(this.activity, this.currency, this.text, this.info);
    }
}
