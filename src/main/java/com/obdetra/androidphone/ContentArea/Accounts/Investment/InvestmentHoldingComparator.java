/*
 * Orders investment holdings through one shared, stateless instance by handing each pair to
 * MWInvestmentAccountsList.compareHoldingsBySymbol.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHoldingProxy;

import java.util.Comparator;

public final class InvestmentHoldingComparator implements Comparator {
    public static final InvestmentHoldingComparator INSTANCE = new InvestmentHoldingComparator();

    private InvestmentHoldingComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // Both arguments are cast to InvestmentHoldingProxy, so sorting a collection that holds
        // any other type throws ClassCastException.
        return MWInvestmentAccountsList.compareHoldingsBySymbol((InvestmentHoldingProxy) first, (InvestmentHoldingProxy) second);
    }
}
