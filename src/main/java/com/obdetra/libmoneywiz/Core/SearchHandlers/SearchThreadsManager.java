/*
 * Starts and tracks background transaction searches, each run as a SearchThreadHandler AsyncTask
 * built from a delegate, a parameter map and a search type code. The public start methods check
 * their inputs, fill the map under fixed string keys and pass it to startThreadWithDelegate. That
 * method first drops finished tasks from the shared list, can cancel the task already running for
 * the same delegate, then adds and executes the new one. Every read or change of the list happens
 * while holding the list's own monitor. Monitors are reentrant, so helpers that lock again from
 * inside a locked block do not block themselves.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import android.os.AsyncTask;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchThreadsManager {
    /**
     * Holds tasks that are running or not yet cleaned up, in start order; finished tasks stay here
     * until the next start call purges them.
     */
    private final ArrayList<SearchThreadHandler> threadsHandlersArray = new ArrayList();

    /**
     * Cancels and removes only the first task whose delegate matches, so a delegate that started
     * several searches with removeOlderRequests false still has the others running.
     */
    private void cancelSearchForDelegate(SearchThreadDelegate searchThreadDelegate) {
        SearchThreadHandler searchThreadsHandler = findThreadHandlerForDelegate(searchThreadDelegate);
        synchronized (threadsHandlersArray) {
            if (threadsHandlersArray != null && searchThreadsHandler != null) {
                try {
                    // With false, AsyncTask does not interrupt a running background step; it only
                    // marks the task cancelled, so its cancel path runs in place of the normal
                    // completion.
                    searchThreadsHandler.cancel(false);
                    removeThreadFromQueue(searchThreadsHandler);
                } catch (Exception ex) {
                    Log.e("error canceling thread", ex.getMessage());
                }
            }
        }
    }

    /**
     * Matches with ObdeTraManager.safeEquals, not identity, and returns null when no task has this
     * delegate.
     */
    private SearchThreadHandler findThreadHandlerForDelegate(SearchThreadDelegate searchThreadDelegate) {
        synchronized (threadsHandlersArray) {
            for (SearchThreadHandler threadHandler : threadsHandlersArray) {
                if (ObdeTraManager.safeEquals(threadHandler.delegate, searchThreadDelegate)) {
                    return threadHandler;
                }
            }
        }
        return null;
    }

    /**
     * Collects finished tasks first and removes them in one call, because removing from an
     * ArrayList while its for-each loop runs would throw ConcurrentModificationException; returns
     * how many were dropped.
     */
    private int removeFinishedThreadsFromQueue() {
        List<SearchThreadHandler> itemsToDelete = new ArrayList<>();
        synchronized (threadsHandlersArray) {
            for (SearchThreadHandler threadsHandler : threadsHandlersArray) {
                if (threadsHandler.getStatus() == AsyncTask.Status.FINISHED) {
                    itemsToDelete.add(threadsHandler);
                }
            }
            threadsHandlersArray.removeAll(itemsToDelete);
        }
        return itemsToDelete.size();
    }

    private void removeThreadFromQueue(SearchThreadHandler searchThreadsHandler) {
        synchronized (threadsHandlersArray) {
            threadsHandlersArray.remove(searchThreadsHandler);
        }
    }

    /**
     * Type codes used by the callers are 1 for one account, 2 for a list of accounts, 3 for a
     * budget and 4 for scheduled transactions.
     */
    private void startThreadWithDelegate(SearchThreadDelegate searchThreadDelegate, Map<String, Object> searchParams, int searchThreadType, boolean removeOlderRequests) {
        // Purging first keeps the list from growing with every search over the manager's lifetime.
        removeFinishedThreadsFromQueue();
        if (removeOlderRequests) {
            // Cancelling before the add makes sure the new task is never the one that
            // findThreadHandlerForDelegate picks and cancels.
            cancelSearchForDelegate(searchThreadDelegate);
        }
        SearchThreadHandler searchThreadsHandler = new SearchThreadHandler(searchThreadDelegate, searchParams, searchThreadType);
        synchronized (threadsHandlersArray) {
            threadsHandlersArray.add(searchThreadsHandler);
            // A fresh handler is built on every call because an AsyncTask can be executed only
            // once.
            threadsHandlersArray.get(threadsHandlersArray.size() - 1).execute(new Void[0]);
        }
    }

    public void cancelAllThreads() {
        synchronized (threadsHandlersArray) {
            // Walk backwards because handlers are removed from the list while iterating
            for (int i = threadsHandlersArray.size() - 1; i >= 0; i--) {
                SearchThreadHandler searchThreadsHandler = threadsHandlersArray.get(i);
                try {
                    searchThreadsHandler.cancel(false);
                    removeThreadFromQueue(searchThreadsHandler);
                } catch (Exception ex) {
                    Log.e("error canceling thread", ex.getMessage());
                }
            }
        }
    }

    /**
     * Runs only when the garbage collector reclaims the manager, so tasks are not cancelled at any
     * fixed time.
     */
    @Override
    protected void finalize() {
        cancelAllThreads();
    }

    /**
     * A null account returns at once, without starting a search and without cancelling the
     * delegate's older search even when removeOlderRequests is true; a null search string becomes
     * empty.
     */
    public void startSearchThreadForAccountTransactions(Account account, int type, int status, String sortFieldName, String searchString, boolean ascSort, SearchThreadDelegate delegate, boolean removeOlderRequests) {
        if (account == null) {
            return;
        }
        if (searchString == null) {
            searchString = "";
        }
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put("ACCOUNT", account);
        searchParams.put("TRANSACTION_TYPE", type);
        searchParams.put("TRANSACTION_STATUS", status);
        searchParams.put("TRANSACTION_SORT_FIELD_NAME", sortFieldName);
        searchParams.put("TRANSACTION_SORT_IS_ASC", ascSort);
        searchParams.put("TRANSACTION_SEARCH_STRING", searchString);
        // Type 1 marks a single-account search keyed by ACCOUNT.
        startThreadWithDelegate(delegate, searchParams, 1, removeOlderRequests);
    }

    /**
     * Same as the method above with one extra TRANSACTION_RECONCILE entry; it still uses type 1,
     * so only that key tells the two requests apart.
     */
    public void startSearchThreadForAccountTransactionsV2(Account account, int type, int status, String sortFieldName, int reconcile, String searchString, boolean ascSort, SearchThreadDelegate delegate, boolean removeOlderRequests) {
        if (account == null) {
            return;
        }
        if (searchString == null) {
            searchString = "";
        }
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put("ACCOUNT", account);
        searchParams.put("TRANSACTION_TYPE", type);
        searchParams.put("TRANSACTION_STATUS", status);
        searchParams.put("TRANSACTION_SORT_FIELD_NAME", sortFieldName);
        searchParams.put("TRANSACTION_SORT_IS_ASC", ascSort);
        searchParams.put("TRANSACTION_SEARCH_STRING", searchString);
        searchParams.put("TRANSACTION_RECONCILE", reconcile);
        startThreadWithDelegate(delegate, searchParams, 1, removeOlderRequests);
    }

    public void startSearchThreadForAllAccountsTransactions(List<Account> accounts, int type, int status, String sortFieldName, String searchString, boolean ascSort, SearchThreadDelegate delegate, boolean removeOlderRequests) {
        if (accounts == null) {
            return;
        }
        // An empty list also returns early, so no search starts and no older request for the
        // delegate is cancelled.
        if (accounts.size() == 0) {
            return;
        }
        if (searchString == null) {
            searchString = "";
        }
        Map<String, Object> params = new HashMap<>();
        params.put("ACCOUNTS_ARRAY", accounts);
        params.put("TRANSACTION_TYPE", type);
        params.put("TRANSACTION_STATUS", status);
        params.put("TRANSACTION_SORT_FIELD_NAME", sortFieldName);
        params.put("TRANSACTION_SORT_IS_ASC", ascSort);
        params.put("TRANSACTION_SEARCH_STRING", searchString);
        // Type 2 marks a search over the list stored under ACCOUNTS_ARRAY.
        startThreadWithDelegate(delegate, params, 2, removeOlderRequests);
    }

    public void startSearchThreadForAllAccountsTransactionsV2(List<Account> accounts, int type, int status, String sortFieldName, int reconcile, String searchString, boolean ascSort, SearchThreadDelegate delegate, boolean removeOlderRequests) {
        if (accounts == null) {
            return;
        }
        if (accounts.size() == 0) {
            return;
        }
        if (searchString == null) {
            searchString = "";
        }
        Map<String, Object> params = new HashMap<>();
        params.put("ACCOUNTS_ARRAY", accounts);
        params.put("TRANSACTION_TYPE", type);
        params.put("TRANSACTION_STATUS", status);
        params.put("TRANSACTION_SORT_FIELD_NAME", sortFieldName);
        params.put("TRANSACTION_SORT_IS_ASC", ascSort);
        params.put("TRANSACTION_SEARCH_STRING", searchString);
        params.put("TRANSACTION_RECONCILE", reconcile);
        startThreadWithDelegate(delegate, params, 2, removeOlderRequests);
    }

    /**
     * Type 3 marks a budget search; like the account variants, a null budget returns before
     * anything is cancelled or started.
     */
    public void startSearchThreadForBudgetTransactions(Budget budget, int type, int status, String sortFieldName, String searchString, boolean ascSort, SearchThreadDelegate delegate, boolean removeOlderRequests) {
        if (budget == null) {
            return;
        }
        if (searchString == null) {
            searchString = "";
        }
        Map<String, Object> params = new HashMap<>();
        params.put("BUDGET", budget);
        params.put("TRANSACTION_TYPE", type);
        params.put("TRANSACTION_STATUS", status);
        params.put("TRANSACTION_SORT_FIELD_NAME", sortFieldName);
        params.put("TRANSACTION_SORT_IS_ASC", ascSort);
        params.put("TRANSACTION_SEARCH_STRING", searchString);
        startThreadWithDelegate(delegate, params, 3, removeOlderRequests);
    }

    /**
     * Needs no owning object, so a search always starts; both a null search string and a null sort
     * field name become empty strings.
     */
    public void startSearchThreadForScheduledTransactionsType(int type, Date searchDate, String sortFieldName, String searchString, boolean ascSort, SearchThreadDelegate delegate, boolean removeOlderRequests) {
        if (searchString == null) {
            searchString = "";
        }
        if (sortFieldName == null) {
            sortFieldName = "";
        }
        Map<String, Object> params = new HashMap<>();
        params.put("TRANSACTION_TYPE", type);
        params.put("TRANSACTION_SORT_FIELD_NAME", sortFieldName);
        params.put("TRANSACTION_SORT_IS_ASC", ascSort);
        params.put("TRANSACTION_SEARCH_STRING", searchString);
        // With no date the TRANSACTION_SEARCH_DATE key is left out of the map rather than stored
        // as null.
        if (searchDate != null) {
            params.put("TRANSACTION_SEARCH_DATE", searchDate);
        }
        startThreadWithDelegate(delegate, params, 4, removeOlderRequests);
    }
}
