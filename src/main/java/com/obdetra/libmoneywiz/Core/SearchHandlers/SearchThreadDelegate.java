/*
 * Callback contract through which a SearchThreadHandler hands back its sorted results: one method
 * for transaction searches, one for scheduled ones, each flagged when the unfiltered candidate
 * list was empty.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.List;

public interface SearchThreadDelegate {
    void searchThreadDidFinishSearchWithResult(SearchThreadHandler delegate, List<Transaction> resultArrayTransaction, boolean isEmptySearch);
    void searchThreadDidFinishSearchWithResultScheduled(SearchThreadHandler delegate, List<ScheduledTransactionHandler> resultArrayScheduledTransaction, boolean isEmptySearch);
}
