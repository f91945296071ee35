/*
 * Shows a one-page step in which the user picks an expense, then turns the transaction being
 * edited into a refund of that expense. customizePage hides what the base page put on screen and
 * adds a caption, a thin separator and a read-only table. The table lists expenses from all
 * accounts over a period taken from preferences. commitChanges reads the table's selection and
 * subscribes on the io scheduler to the shared manager observer. When the manager returns a
 * refund, the fragment dismisses itself shortly afterwards on the main thread; selectedTransaction
 * and createdRefundTransaction hold the choice and the result.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.RefundFromIncome;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionsTableViewController;
import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RefundFromIncomeTransactionVCFragment extends TransactionsStepsVC implements AccountTransactionsTableViewController.OnTransactionsTableViewControllerListener {
    private Transaction createdRefundTransaction;
    private TextView selectTransactionTitleLabel;
    private Transaction selectedTransaction;
    private AccountTransactionsTableViewController transactionsTableViewController;

    @Override
    protected int getNumberOfPages() {
        // A single page, so the step flow consists of the selection table alone.
        return 1;
    }

    @Override
    protected Set<View> validateFields() {
        // An empty set reports no view as invalid, so this step raises no field errors.
        return new HashSet();
    }

    public void wantMakeScheduledTransaction(Transaction transaction) {
    }

    @Override
    protected void customizePage(ViewGroup pageView, int pageIndex) {
        super.customizePage(pageView, pageIndex);
        ViewGroup localPageView = pageView;
        // Hides every child the base customizePage added, so only the views added below stay
        // visible.
        for (int i = 0; i < localPageView.getChildCount(); i++) {
            localPageView.getChildAt(i).setVisibility(View.GONE);
        }

        selectTransactionTitleLabel = new TextView(getActivity(), null, R.style.formCaption);
        selectTransactionTitleLabel.setTextColor(getResources().getColor(R.color.grey130));
        selectTransactionTitleLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_SELECT_ORIGINAL_EXPENSE);
        selectTransactionTitleLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        localPageView.addView(selectTransactionTitleLabel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View separator = new View(getActivity());
        separator.setBackgroundColor(getResources().getColor(R.color.grey130));
        // The separator is a full-width bar in the same grey as the caption, one dp high after
        // conversion to pixels.
        localPageView.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) GraphicsHelper.pxFromDp(getActivity(), 1)));

        // The table is added after the caption and separator, so it comes last among the page's
        // children.
        setupTableViewController(localPageView);
    }

    private void setupTableViewController(final ViewGroup pageView) {
        transactionsTableViewController = new AccountTransactionsTableViewController(getActivity(), (View) null);
        // Array updates stay off while the filter masks are set, then come back on at the end for
        // the single explicit updateTransactionsArray call.
        transactionsTableViewController.disableTransactionArrayUpdate();
        transactionsTableViewController.setIsReadOnly(true);
        transactionsTableViewController.setOnTransactionsTableViewControllerListener(this);

        transactionsTableViewController.setTransactionFilterTypeMask(Transaction.TransactionTypeEnum.TransactionTypeExpense);
        transactionsTableViewController.setTransactionFilterStatusMask(Transaction.TransactionStatusEnum.TransactionStatusAll);
        // The last 90 days is only the default; the stored preference below replaces it when
        // present.
        transactionsTableViewController.setTransactionFilterPeriodMask(Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days);

        SharedPreferences preferences = getActivity().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // getInt falls back to the same 90-day value, so the contains check only skips a redundant
        // second set.
        if (preferences.contains("tr_tbl_filter_period")) {
            transactionsTableViewController.setTransactionFilterPeriodMask(preferences.getInt("tr_tbl_filter_period", Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days));
        }

        // Searching all accounts means the list is not limited to any single account.
        transactionsTableViewController.setTransactionSearchInAllAccounts(true);
        transactionsTableViewController.enableTransactionArrayUpdate();
        transactionsTableViewController.updateTransactionsArray();
        pageView.addView(transactionsTableViewController);
    }

    @Override
    public void commitChanges() {
        // The selection is captured here on the calling thread, and the final copy is what the
        // callback later passes to the manager.
        final Transaction _selectedTransaction = transactionsTableViewController.getSelectedTransaction();
        selectedTransaction = _selectedTransaction;
        // With no selection, nothing is subscribed and the fragment stays open.
        if (selectedTransaction != null) {

            Consumer<ObdeTraManager> onNext = new Consumer<ObdeTraManager>() {
                @Override
                public void accept(ObdeTraManager mwManager) {

                    if (AppDelegate.getContext() != null) {
                        AppDelegate.setContext(getActivity());
                    }

                    // A null result leaves the fragment open, and no dismiss is posted.
                    createdRefundTransaction = mwManager.convertDepositTransactionToRefund(getTransactionToEdit(), _selectedTransaction);
                    if (createdRefundTransaction != null) {
                        // Short delay before dismissing; the Handler uses the main thread's looper.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 100);
                    }
                }
            };

            // Errors are swallowed, so a failed lookup leaves the fragment open with no message.
            Consumer<Throwable> onError = new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {

                }
            };

            // Because of subscribeOn(io), onNext can run on an io thread, which is why dismiss is
            // posted through a Handler on the main looper; the disposable is handed to AppDelegate
            // to hold.
            AppDelegate.getInstance().addDisposable(ObdeTraManager.sharedManagerObserver()
                    .subscribeOn(Schedulers.io())
                    .subscribe(onNext, onError));
        }
    }

    /**
     * These table listener callbacks do nothing, and the selection is read straight from the table
     * in commitChanges.
     */
    @Override
    public void didStartSearchForData() {
    }

    @Override
    public void transactionDidSelected(Transaction transaction) {
    }

    @Override
    public void searchResultChanged(List<Transaction> transactions, boolean isLoading, boolean isEmpty) {
    }

    @Override
    public void reconcileTapped() {
    }
}
