/*
 * Callback telling its listener that a TransactionsBalanceResults finished recomputing balances.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

public interface TransactionsBalanceResultsDelegate {
    public void balancesUpdated(TransactionsBalanceResults obj);
}
