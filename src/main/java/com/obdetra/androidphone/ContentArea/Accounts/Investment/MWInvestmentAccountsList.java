/*
 * Lists the investment holdings of a set of accounts as expandable rows sorted by symbol.
 * setAccounts copies the account list, and reloadData rebuilds holdingsArray. With one account,
 * each non-empty holding gets its own row; with several, holdings sharing a type and symbol are
 * merged into one proxy, and rows with zero shares are dropped. InnerAdapter takes its count from
 * holdingsArray and its rows from getCellForRowAtPosition. Observed holding, transaction and
 * account events trigger a reload on the UI thread, and a row tap collapses the previously
 * selected cell and toggles the tapped one.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdetra.androidphone.ContentArea.Transactions.TransactionsListViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHoldingProxy;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class MWInvestmentAccountsList extends TransactionsListViewController implements NotificationObserver {
    /**
     * A private copy made in setAccounts; while it is null, reloadData takes the merging path,
     * which returns an empty list.
     */
    private ArrayList<Account> accounts;
    /**
     * Backs the adapter; reloadData clears and refills it in place, sorted by symbol.
     */
    private List<InvestmentHoldingProxy> holdingsArray = new ArrayList<>();

    private TextView lastSharesPricesUpdateLabel;

    public MWInvestmentAccountsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MWInvestmentAccountsList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MWInvestmentAccountsList(Context context, View headerView) {
        super(context, headerView);
    }

    /**
     * Groups first by investment object type, then by symbol, so the same symbol under two types
     * stays two rows. For example, if account A holds AAPL and account B holds AAPL and MSFT, AAPL
     * gives one merged proxy and MSFT a single one. Hashtable enumeration order is unspecified,
     * which is why reloadData sorts afterwards.
     */
    private ArrayList<InvestmentHoldingProxy> convertAccountsHoldingsWithSameSymbolsToArrayProxy(ArrayList<Account> accounts) {
        if (accounts == null) {
            return new ArrayList<>();
        }
        Dictionary<Integer, Dictionary<String, ArrayList<InvestmentHolding>>> holdingsGroupedWithTypeAndSymbol = new Hashtable<>();
        for (Account account : accounts) {
            for (InvestmentHolding investmentHolding : account.investmentHoldings()) {
                Dictionary<String, ArrayList<InvestmentHolding>> holdingsGroupedWithSymbol = holdingsGroupedWithTypeAndSymbol.get(investmentHolding.getInvestmentObjectType());
                if (holdingsGroupedWithSymbol == null) {
                    holdingsGroupedWithSymbol = new Hashtable<>();
                    holdingsGroupedWithTypeAndSymbol.put(investmentHolding.getInvestmentObjectType(), holdingsGroupedWithSymbol);
                }
                ArrayList<InvestmentHolding> holdingsGroupedTogether = holdingsGroupedWithSymbol.get(investmentHolding.getSymbol());
                if (holdingsGroupedTogether == null) {
                    holdingsGroupedTogether = new ArrayList<>();
                    holdingsGroupedWithSymbol.put(investmentHolding.getSymbol(), holdingsGroupedTogether);
                }

                holdingsGroupedTogether.add(investmentHolding);
            }

        }

        ArrayList<InvestmentHoldingProxy> investmentHoldings = new ArrayList<>();
        for (Enumeration<Integer> type = holdingsGroupedWithTypeAndSymbol.keys(); type.hasMoreElements(); ) {
            Dictionary<String, ArrayList<InvestmentHolding>> holdingsForType = holdingsGroupedWithTypeAndSymbol.get(type.nextElement());
            for (Enumeration<String> symbol = holdingsForType.keys(); symbol.hasMoreElements(); ) {
                ArrayList<InvestmentHolding> holdings = holdingsForType.get(symbol.nextElement());
                // A lone holding is wrapped directly; two or more from different accounts are
                // combined into one proxy.
                if (holdings.size() == 1) {
                    investmentHoldings.add(InvestmentHoldingProxy.fromInvestmentHolding(holdings.get(0)));
                } else {
                    investmentHoldings.add(InvestmentHoldingProxy.fromInvestmentHoldings(holdings));
                }
            }
        }

        // Remove holdings with zero balance
        for (int i = 0; i < investmentHoldings.size(); i++) {
            double numberOfShares = investmentHoldings.get(i).getNumberOfShares().doubleValue();
            if (numberOfShares == 0) {
                investmentHoldings.remove(i);
                // Stepping back after a removal makes the element shifted into slot i get checked
                // next; with shares [0, 0, 5], both zeros are removed and 5 is kept.
                i--;
            }
        }
        return investmentHoldings;
    }

    /**
     * Both static helpers simply reload; they are the targets of the two runOnUiThread lambdas in
     * notifDetected.
     */
    public static void reloadListAfterAccountChange(MWInvestmentAccountsList instance) {
        instance.reloadData();
    }

    public static void reloadListAfterChange(MWInvestmentAccountsList instance) {
        instance.reloadData();
    }

    static int compareHoldingsBySymbol(InvestmentHoldingProxy h1, InvestmentHoldingProxy h2) {
        // The comparison ignores case, so "aapl" and "AAPL" count as equal and keep their relative
        // order under Collections.sort.
        return h1.getSymbol().compareToIgnoreCase(h2.getSymbol());
    }

    private void reloadData() {
        holdingsArray.clear();
        // A single account uses notEmptyInvestmentHoldings without merging; several accounts, an
        // empty list or a null list go through the merging path.
        if (accounts != null && accounts.size() == 1) {
            for (InvestmentHolding investmentHolding : accounts.get(0).notEmptyInvestmentHoldings()) {
                this.holdingsArray.add(InvestmentHoldingProxy.fromInvestmentHolding(investmentHolding));
            }
        } else {
            this.holdingsArray.addAll(convertAccountsHoldingsWithSameSymbolsToArrayProxy(accounts));
        }
        Collections.sort(this.holdingsArray, (lhs, rhs) -> compareHoldingsBySymbol(lhs, rhs));
        // Only after the array is rebuilt and sorted is the base list told to redraw, so the
        // adapter's count and rows match.
        reloadTableData();
    }

    private void updateLastSharesPricesUpdateLabel() {
        Account account = null;
        // A date is shown only for exactly one investment or forex account that has a last-updated
        // value; otherwise the same template is filled with the BTN_DONE string.
        if (accounts.size() == 1 && (accounts.get(0).isInvestmentAccount() || accounts.get(0).isForexAccount())) {
            account = accounts.get(0);
        }

        String updatedLabelTitle;
        if (account != null && account.getLastUpdated() != null) {
            updatedLabelTitle = getResources().getString(R.string.LBL_MARKET_VALUES_LAST_UPDATED_X, DateHelper.stringValue(account.getLastUpdated()));
        } else {
            updatedLabelTitle = getResources().getString(R.string.LBL_MARKET_VALUES_LAST_UPDATED_X, getResources().getString(R.string.BTN_DONE));
        }

        lastSharesPricesUpdateLabel.setText(updatedLabelTitle);
    }

    @Override
    protected void commonInit() {
        super.commonInit();

        setDividerHeight(0);
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        // Removes dividers and adds 10 dp of top padding and 50 dp of bottom padding; at a density
        // of 2.0 that is 20 px and 100 px. With clipToPadding off, rows can scroll through the
        // padding.
        setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        setClipToPadding(false);

        // Any of these events reloads the whole list through notifDetected.
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_BULK_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");

        this.lastSharesPricesUpdateLabel = new TextView(this.getContext());

        // The adapter is given no items of its own; its count and views come from holdingsArray.
        adapter = new InnerAdapter(getContext(), 0);
        setAdapter(adapter);
    }

    @Override
    protected View getCellForRowAtPosition(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused; the cast holds because this adapter only ever creates
        // MWInvestmentHoldingTableViewCell rows.
        MWInvestmentHoldingTableViewCell cell = (MWInvestmentHoldingTableViewCell) convertView;
        if (cell == null) {
            cell = new MWInvestmentHoldingTableViewCell(getContext());
        }

        InvestmentHoldingProxy investmentHolding = this.holdingsArray.get(position);

        cell.setInvestmentHolding(investmentHolding);

        return cell;
    }

    @Override
    public void notifDetected(String eventName, Object obj, Object param) {
        // contains and replaceAll use equals, so an incoming Account equal to a stored one
        // replaces it with the new instance before the reload. Every other event, including
        // ACCOUNT_CHANGED for accounts not in the list, just reloads.
        if (eventName.equals("MWM_EVENT_ACCOUNT_CHANGED") && obj instanceof Account && this.accounts != null && this.accounts.contains(obj)) {
            Collections.replaceAll(this.accounts, (Account) obj, (Account) obj);

            ((Activity) getContext()).runOnUiThread(() -> reloadListAfterAccountChange(this));

            return;
        }

        ((Activity) getContext()).runOnUiThread(() -> reloadListAfterChange(this));
    }

    @Override
    public void updateTransactionsArray() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A nonzero selectedCellDataID marks an earlier selection; its visible cell is found by
        // id, then deselected, its animation stopped and, if expanded, collapsed. If that cell is
        // off-screen, previousSelectedCell keeps its last stored reference.
        if (selectedCellDataID != 0) {
            for (int i = 0; i < this.getChildCount(); i++) {
                if (this.getChildAt(i) instanceof MWInvestmentHoldingTableViewCell) {
                    MWInvestmentHoldingTableViewCell cell = (MWInvestmentHoldingTableViewCell) this.getChildAt(i);

                    if (cell.getTransactionId() == selectedCellDataID) {
                        previousSelectedCell = cell;
                        break;
                    }
                }
            }

            if (previousSelectedCell != null) {
                previousSelectedCell.setSelectedCell(false, false);
                previousSelectedCell.cancelExpandAnimation();

                if (previousSelectedCell.isCellInSecondState()) {
                    previousSelectedCell.toggleCellState();
                }
            }
        }

        MWInvestmentHoldingTableViewCell cell = (MWInvestmentHoldingTableViewCell) view;

        // Records whether the tapped cell is about to expand, meaning it was not in its second
        // state before the toggle below.
        selectedCellIsMaximized = !cell.isCellInSecondState();
        selectedCellDataID = cell.getTransactionId();

        cell.toggleCellState();
        cell.setSelectedCell(!cell.isCellInSecondState(), false);

        previousSelectedCell = cell;
    }

    public void setAccounts(ArrayList<Account> accounts) {
        // The list is copied, so later changes to the caller's list do not affect these rows until
        // setAccounts is called again.
        this.accounts = new ArrayList<>();
        this.accounts.addAll(accounts);

        reloadData();
    }

    private MWInvestmentHoldingTableViewCell previousSelectedCell = null;

    /**
     * Uses ArrayAdapter only for its plumbing; getCount and getView are overridden to read
     * holdingsArray instead of the adapter's own item storage.
     */
    private class InnerAdapter extends ArrayAdapter<InvestmentHolding> {
        public InnerAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            if (holdingsArray == null) {
                return 0;
            }

            return holdingsArray.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCellForRowAtPosition(position, convertView, parent);
        }
    }
}
