/*
 * A full-screen activity for picking the expense that the edited transaction should refund. It
 * reads the transaction being edited from the launch intent and builds a search header with a
 * read-only expenses table from all accounts inside a content container. It filters the table as
 * search text changes. The done button converts the edited transaction into a refund of the
 * selected expense. setTransactionToEdit points the table at the edited transaction's account, so
 * setupView must run before setupDataFromBundle. On success the activity clears transactionToEdit,
 * returns RESULT_OK and goes back.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.RefundFromIncome;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionsTableViewController;
import com.obdetra.androidphone.ContentArea.Transactions.MWContentBaseViewController;
import com.obdetra.androidphone.CreateEdit.Transactions.TransactionViewController;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RefundFromIncomeTransactionViewActivity extends TransactionViewController implements View.OnClickListener, AccountTransactionsTableViewController.OnTransactionsTableViewControllerListener, TransactionsSearchViewCell.OnTransactionsSearchViewCellListener {
    /**
     * Stays null until a done tap produces a refund.
     */
    private Transaction createdRefundTransaction = null;
    private ImageButton btnDone;
    private MWContentBaseViewController containerTransactions;
    /**
     * Set for the length of tapDone, so a second tap that arrives during the conversion returns at
     * once.
     */
    private boolean isPerformingTask = false;
    private TransactionsSearchViewCell searchCell;
    private AccountTransactionsTableViewController transactionsTableViewController;

    @Override
    protected void tapDoneKeyboard() {
    }

    @Override
    protected void setupDataFromBundle() {
        Bundle extras = getIntent().getExtras();
        // Without extras or the key, transactionToEdit is never set and the table gets no account.
        if (extras != null && extras.containsKey("transactionToEdit")) {
            Serializable serializable = extras.getSerializable("transactionToEdit");
            // The extra must be a Transaction, or the cast throws a ClassCastException.
            setTransactionToEdit((Transaction) serializable);
        }
    }

    @Override
    protected void setupView() {
        this.btnDone = (ImageButton) findViewById(R.id.btnDone);
        this.btnDone.setOnClickListener(this);
        UiHelper.preventRepeatedClick(findViewById(R.id.btnBack), new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                RefundFromIncomeTransactionViewActivity.this.onBackPressed();
            }
        });
        this.containerTransactions = new MWContentBaseViewController(this);
        List<View> listHeaders = new ArrayList<>();
        // The search cell is built inside the container's header area, with its sort and filter
        // controls turned off before its setupView call.
        this.searchCell = new TransactionsSearchViewCell(this, this.containerTransactions.getContainerHeaders());
        TransactionsSearchViewCell transactionsSearchViewCell = this.searchCell;
        transactionsSearchViewCell.setOnTransactionsSearchViewCellListener(this);
        transactionsSearchViewCell.setSortShow(false);
        transactionsSearchViewCell.setFilterShow(false);
        transactionsSearchViewCell.setupView();
        listHeaders.add(transactionsSearchViewCell);
        // The same blank view goes to both the table and the container's setTable.
        View tbg = new View(this);
        this.transactionsTableViewController = new AccountTransactionsTableViewController(this, tbg);
        this.containerTransactions.setTable(this.transactionsTableViewController, tbg);
        this.containerTransactions.setListHeaders(listHeaders, 64);
        this.containerTransactions.setupView();
        ((RelativeLayout) findViewById(R.id.viewContent)).addView(this.containerTransactions, new RelativeLayout.LayoutParams(-1, -1));
        // Hides the container's bottom bar, inline help and options button, leaving only the
        // search header and the table.
        this.containerTransactions.getBottomBar().setVisibility(View.GONE);
        this.containerTransactions.getHelpInlineView().setVisibility(View.GONE);
        this.containerTransactions.getBtnShowTransactionOptions().setVisibility(View.GONE);
        AccountTransactionsTableViewController tableViewController = this.transactionsTableViewController;
        // Same order as the fragment: updates are off while the masks are set and come back on
        // before one explicit reload.
        tableViewController.disableTransactionArrayUpdate();
        tableViewController.setIsReadOnly(true);
        tableViewController.setOnTransactionsTableViewControllerListener(this);
        tableViewController.setTransactionFilterTypeMask(Transaction.TransactionTypeEnum.TransactionTypeExpense);
        tableViewController.setTransactionFilterStatusMask(Transaction.TransactionStatusEnum.TransactionStatusAll);
        tableViewController.setTransactionFilterPeriodMask(Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days);
        SharedPreferences preferences = getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // getInt's fallback equals the 90-day default, so the stored value only matters when
        // present.
        if (preferences.contains("tr_tbl_filter_period")) {
            tableViewController.setTransactionFilterPeriodMask(preferences.getInt("tr_tbl_filter_period", Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days));
        }
        tableViewController.setTransactionSearchInAllAccounts(true);
        tableViewController.enableTransactionArrayUpdate();
        tableViewController.updateTransactionsArray();
    }

    @Override
    public void onSearchStateChanged(TransactionsSearchViewCell cell) {
    }

    @Override
    public void onTopBarSort(TransactionsSearchViewCell cell) {
    }

    @Override
    public void onTopBarFilter(TransactionsSearchViewCell cell) {
    }

    @Override
    public void txtSearch_TextChanged(TransactionsSearchViewCell cell, String newString) {
        // Every text change sets the search string and reloads the table right away.
        this.transactionsTableViewController.setSearchString(newString);
        this.transactionsTableViewController.updateTransactionsArray();
    }

    @Override
    public void keyboardWillAppear(TransactionsSearchViewCell cell) {
    }

    @Override
    public void keyboardDidDisappear(TransactionsSearchViewCell cell) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setupView looks up btnDone, btnBack and viewContent, so the layout has to be in place
        // before super.onCreate runs.
        this.screenName = "New Refund From Income";
        setContentView(R.layout.layout_create_transaction_refund_from_income_activity);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void didStartSearchForData() {
    }

    @Override
    public void wantMakeScheduledTransaction(Transaction transaction) {
    }

    @Override
    public void searchResultChanged(List<Transaction> transactions, boolean isLoading, boolean isEmpty) {
    }

    @Override
    public void reconcileTapped() {
    }

    @Override
    public void transactionDidSelected(Transaction transaction) {
    }

    @Override
    public void onClick(View view) {
        // Only btnDone is registered with this listener, and other views are ignored.
        if (view == this.btnDone) {
            tapDone();
        }
    }

    private void tapDone() {
        if (this.isPerformingTask) {
            return;
        }
        this.isPerformingTask = true;
        // With nothing selected, no conversion runs, and the flag is reset below.
        Transaction selectedTransaction = this.transactionsTableViewController.getSelectedTransaction();
        if (selectedTransaction != null) {
            // Runs synchronously on the click thread, unlike the fragment, which goes through the
            // io scheduler.
            this.createdRefundTransaction = ObdeTraManager.sharedManager().convertDepositTransactionToRefund(this.transactionToEdit, selectedTransaction);
            Transaction transaction = this.createdRefundTransaction;
            if (transaction != null) {
                // Clears the edited transaction before leaving, so this activity stops holding the
                // transaction that was just converted.
                this.transactionToEdit = null;
                // Tells the caller that a refund was created.
                setResult(RESULT_OK);
                onBackPressed();
            }
        }
        // Reached on every path past the guard, including a missing selection or a null result, so
        // the user can tap done again.
        this.isPerformingTask = false;
    }

    private void setTransactionToEdit(Transaction transaction) {
        this.transactionToEdit = transaction;
        // transactionToEdit must be non-null and the table must already exist, or this line throws
        // a NullPointerException.
        this.transactionsTableViewController.setAccount(this.transactionToEdit.getAccount());
    }
}
