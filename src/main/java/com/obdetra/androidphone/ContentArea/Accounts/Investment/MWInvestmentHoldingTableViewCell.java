/*
 * Renders one investment holding as a list row and handles the actions a user can take on it.
 * setInvestmentHolding takes an InvestmentHoldingProxy, which groups one or more InvestmentHolding
 * records, and fills the labels in one of two ways: object type 0 for securities and object type 1
 * for currencies. A tap on either bottom button reaches onClick, which either opens the
 * price/details screen or builds an option sheet whose button values route to delete, buy, sell,
 * set cost basis, details or exchange. The dialog, actionSheet and isPerformingTask fields from
 * the base class are shared by these flows, and every way a sheet closes resets isPerformingTask.
 * commonInit registers the cell for a holding-changed event, and notifDetected then refreshes the
 * button label.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.RegularTransactionsTableViewCell;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts.InvestmentHoldingManualPricePerShareActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts.InvestmentHoldingSetCostBasisActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.WebviewActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.TextViewAutoShrinkable;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHoldingProxy;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * List cell for a holding row; it listens both to its own option sheet and to the shared
 * notification manager.
 */
public class MWInvestmentHoldingTableViewCell extends RegularTransactionsTableViewCell implements ActionSheetLikeViewButtons.OnActionSheetListener, NotificationObserver{
	
	/**
	 * Set by setInvestmentHolding; every action and display method dereferences it, so that call
	 * must come before any tap or notification is handled.
	 */
	private InvestmentHoldingProxy investmentHolding;
	private ImageView iconImageView;
	/**
	 * Extra line for the gain amount on phones; on tablets the gain is folded into detailLabel1
	 * and this view is emptied.
	 */
	private TextView subDetailsTextFieldGL;
	/**
	 * Spacer in the bottom button row whose visibility follows iconImageView, so the buttons line
	 * up with the icon column.
	 */
	private View dummyIconView;

    public MWInvestmentHoldingTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public MWInvestmentHoldingTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MWInvestmentHoldingTableViewCell(Context context) {
		super(context);
	}
	
	/**
	 * Inflates the row layout and binds the view fields the base class expects, then attaches the
	 * bottom button strip and subscribes to holding changes.
	 */
	@Override
	protected void commonInit() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added explicitly, so the returned view is the
        // layout root and findViewById can search it.
        View v = li.inflate(com.brivivik.androidphone_free.R.layout.cell_investment_holding, this, false);
        addView(v);

        parentView = (RelativeLayout) v.findViewById(com.brivivik.androidphone_free.R.id.parentView);
        detailLabel0 = (TextView) v.findViewById(com.brivivik.androidphone_free.R.id.detailTextField);
        detailLabel1 = (TextView) v.findViewById(com.brivivik.androidphone_free.R.id.subDetailsTextField);
        iconImageView = (ImageView) v.findViewById(com.brivivik.androidphone_free.R.id.iconImageView);
        amountLabel = (TextViewAutoShrinkable) v.findViewById(com.brivivik.androidphone_free.R.id.amountTextField);
        runningBalanceLabel = (TextViewAutoShrinkable) v.findViewById(com.brivivik.androidphone_free.R.id.percentsTextField);
        subDetailsTextFieldGL =(TextView) v.findViewById(com.brivivik.androidphone_free.R.id.subDetailsTextFieldGL);
        expenseImageView = v.findViewById(com.brivivik.androidphone_free.R.id.expenseImageView);
        imgIsReconciled = v.findViewById(com.brivivik.androidphone_free.R.id.imgIsReconciled);
        // The cell starts in its collapsed state.
        isCellInSecondState = false;
        if (!this.isInEditMode()) {
            GraphicsHelper.applyCustomFont(this.getContext(), this);
        }

        // The bottom button strip is inflated separately from the row so it can be placed under
        // the top part with its own layout params.
        viewForSelectedState = li.inflate(com.brivivik.androidphone_free.R.layout.cell_bottom_part_buttons, this, false);

        dummyIconView = viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.dummyIconView);

        // The strip starts one pixel tall, full width, and is anchored below viewTop.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.addRule(RelativeLayout.BELOW, com.brivivik.androidphone_free.R.id.viewTop);

        parentView.addView(viewForSelectedState,layoutParams);

        // The detailsButton view is kept in duplicateButtonText; setInvestmentHolding and
        // notifDetected relabel it as "update price" or "details".
        duplicateButtonText = (TextView) viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.detailsButton);
        duplicateButtonText.setOnClickListener(this);

        // The optionButton view opens the option sheet built by doOptions.
        clearButtonText = (TextView) viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.optionButton);
        clearButtonText.setOnClickListener(this);

        expenseImageView2 = viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.expenseImageView2);

        if (!this.isInEditMode()) {
            GraphicsHelper.applyCustomFont(this.getContext(), this);
        }
        // This event name must match the string compared in notifDetected, or label refreshes
        // never happen.
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CHANGED_ALLOW_PRICE_PER_SHARE_MANUAL_UPDATE");
	}

	/**
	 * Fixed type code handed to the base cell; holding rows do not use the transaction types.
	 */
	@Override
	protected int transactionType() {
		return 0;
	}

    //Transaction state
    @Override
	protected Double getTransactionAmount() {
        return null;
    }
    
    //Button pressed
    @Override
	protected void wantDeleteTransaction() {	
        this.isPerformingTask = false;
        this.dialog.dismiss();

        this.post(new Runnable() {
            @Override
            public void run() {
                // Index 0 is "delete from portfolio only" and index 1 is "delete portfolio and
                // trades"; the listener below relies on this order.
                String lblWhatToDo[] = {getResources().getString(R.string.BTN_DELETE_FROM_PORTFOLIO_ONLY), getResources().getString(R.string.BTN_DELETE_PORTFOLIO_AND_TRADES)};
                actionSheet = new ActionSheetLikeViewButtons(getContext());
                actionSheet.setButtonTitles(lblWhatToDo);
                actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
                actionSheet.setTag("CUSTOM");

                // The title names the holding's symbol so the user sees which holding will be
                // removed.
                dialog = new AlertDialog.Builder(getContext())
                        .setTitle(getResources().getString(R.string.ALERT_HOW_TO_DELETE_SYMBOL, investmentHolding.getSymbol()))
                        .setView(actionSheet).create();
                // This sheet uses its own anonymous listener, so its indexes never reach this
                // class's onActionSheetClickedButtonAtIndex and its value mapping.
                actionSheet.setOnActionSheetListener(new ActionSheetLikeViewButtons.OnActionSheetListener() {
                    @Override
                    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int index) {

                        // Each grouped holding in the proxy is deleted, not only the first. Index
                        // 0 passes false and index 1 passes true to deleteInvestmentHolding,
                        // matching the two titles.
                        if (index == 0) {
                            for (InvestmentHolding holding : investmentHolding.getInvestmentHoldings()) {
                                ObdeTraManager.sharedManager().deleteInvestmentHolding(holding, false);
                            }
                        } else if (index == 1) {
                            for (InvestmentHolding holding : investmentHolding.getInvestmentHoldings()) {
                                ObdeTraManager.sharedManager().deleteInvestmentHolding(holding, true);
                            }
                        }


                        isPerformingTask = false;
                        dialog.dismiss();
                    }

                    @Override
                    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
                        isPerformingTask = false;
                        dialog.dismiss();
                    }
                });

                // The dialog is shown before the dismiss listener is attached; the listener still
                // covers back presses and outside taps after that.
                dialog.show();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Clears the busy flag however the dialog closes, so the next tap on the
                        // cell is accepted.
                        isPerformingTask = false;
                        dialog.dismiss();
                    }
                });
            }
        });
			
	}
	
	/**
	 * Builds the option sheet with parallel arrays: title i goes with value i, and dispatch uses
	 * the value, not the position. For example, index 1 is Exchange (value 6) in a forex account
	 * but Buy (value 2) otherwise, and both routes still reach the right method.
	 */
	private void doOptions() {
        ArrayList<Integer> buttonValues = new ArrayList<>();
        String[] lblWhatToDo;

        // A holding with no account falls to the non-forex layout with Buy and Sell.
        if (investmentHolding.getAccount() != null && investmentHolding.getAccount().isForexAccount()){
            lblWhatToDo = new String[] {getResources().getString(R.string.BTN_DELETE), getResources().getString(R.string.BTN_EXCHANGE), getResources().getString(R.string.BTN_SET_COST_BASIS) , getResources().getString(R.string.BTN_DETAILS)};
            buttonValues.add(1);
            buttonValues.add(6);
            buttonValues.add(4);
            buttonValues.add(5);
        }
        else {
            lblWhatToDo = new String[]{getResources().getString(R.string.BTN_DELETE), getResources().getString(R.string.BTN_BUY), getResources().getString(R.string.BTN_SELL), getResources().getString(R.string.BTN_SET_COST_BASIS) , getResources().getString(R.string.BTN_DETAILS)};
            buttonValues.add(1);
            buttonValues.add(2);
            buttonValues.add(3);
            buttonValues.add(4);
            buttonValues.add(5);
        }
				
        actionSheet = new ActionSheetLikeViewButtons(this.getContext());
        actionSheet.setButtonTitles(lblWhatToDo);
        actionSheet.setButtonValues(buttonValues);
        actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setTag("CUSTOM");

        dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.BTN_OPTIONS)
                .setView(actionSheet)
                .show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Re-enables the options button and clears the busy flag however the sheet is
                // closed.
                if (clearButtonText != null) {
                    clearButtonText.setEnabled(true);
                }
                isPerformingTask = false;
                dialog.dismiss();
            }
        });


    }

    /**
     * Looks up the value stored at the tapped index and calls the matching action. Values: 1
     * delete, 2 buy, 3 sell, 4 cost basis, 5 details, 6 exchange.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        if (actionSheet.getButtonValues().get(buttonIndex) == 1)
        {
            // The delete flow dismisses this dialog itself and shows its own sheet on a later
            // message-queue turn.
            wantDeleteTransaction();
        }
        else if (actionSheet.getButtonValues().get(buttonIndex) == 2)
        {
            tapHoldingBuyMore();
        }
        else if (actionSheet.getButtonValues().get(buttonIndex) == 3)
        {
            tapHoldingSell();
        }
        else if (actionSheet.getButtonValues().get(buttonIndex) == 4) // Set cost basis
        {
            doSetCostBasis();
        }
        else if (actionSheet.getButtonValues().get(buttonIndex) == 5)
        {
            showHoldingDetails();
        }
        else if (actionSheet.getButtonValues().get(buttonIndex) == 6)
        {
            tapHoldingExchange();
        }

        // Runs after every branch, so the option dialog always closes, even for a value with no
        // branch.
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * The two bottom buttons are told apart by identity against the views stored in commonInit.
     */
    @Override
    public void onClick(View view) {
        if (view == duplicateButtonText) {
            tapDuplicateButton();
        } else if (view == clearButtonText) {
            doOptions();
        }
    }

	/**
	 * Opens the manual price editor when the proxy allows manual prices, and the web details page
	 * otherwise. This matches the label set on the same button. Only the first grouped holding is
	 * passed, so the proxy's list must not be empty.
	 */
	private void tapDuplicateButton() {
        if (investmentHolding.allowPricePerShareManualUpdate())
        {
            Intent intent = new Intent();
            intent.setClass(this.getContext(), InvestmentHoldingManualPricePerShareActivity.class);
            intent.putExtra("EXTRA_INVESTMENT_TRANSACTION", (Serializable) investmentHolding.getInvestmentHoldings().get(0));
            this.getContext().startActivity(intent);
        }
        else
        {
            showHoldingDetails();
        }
    }

    /**
     * Opens the transaction editor in sell mode, seeded with the first grouped holding.
     */
    private void tapHoldingSell()
    {
        Intent intent = new Intent(getContext(), TransactionVCActivity.class);
        intent.putExtra("EXTRA_INVESTMENT_HOLDING", (Serializable) investmentHolding.getInvestmentHoldings().get(0));
        intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerSell);
        getContext().startActivity(intent);
    }

    /**
     * Opens the transaction editor in exchange mode; unlike buy and sell, it also passes the
     * account that owns the holding.
     */
    private void tapHoldingExchange()
    {
        Intent intent = new Intent(getContext(), TransactionVCActivity.class);
        intent.putExtra("EXTRA_INVESTMENT_HOLDING", (Serializable) investmentHolding.getInvestmentHoldings().get(0));
        intent.putExtra("EXTRA_ACCOUNT", investmentHolding.getAccount());
        intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExchange);
        getContext().startActivity(intent);
    }

    /**
     * Opens the transaction editor in buy mode, seeded with the first grouped holding.
     */
    private void tapHoldingBuyMore() {
        Intent intent = new Intent(getContext(), TransactionVCActivity.class);
        intent.putExtra("EXTRA_INVESTMENT_HOLDING", (Serializable) investmentHolding.getInvestmentHoldings().get(0));
        intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBuy);
        getContext().startActivity(intent);
    }

    /**
     * Opens the cost basis editor for the first grouped holding, under the same extra key the
     * manual price screen uses.
     */
    private void doSetCostBasis() {
        Intent intent = new Intent(getContext(), InvestmentHoldingSetCostBasisActivity.class);
        intent.putExtra("EXTRA_INVESTMENT_TRANSACTION", (Serializable) investmentHolding.getInvestmentHoldings().get(0));
        getContext().startActivity(intent);
    }

    /**
     * Builds a public quote URL and opens it in the in-app web view. It reads the account currency
     * first, so the holding's account must be set.
     */
    private void showHoldingDetails() {
        Intent intent = new Intent();
        String lhsCurrency = investmentHolding.getAccount().getCurrencyName();
        String rhsCurrency = investmentHolding.getSymbol();
        String urlToShow = null;
        // object type 1: currency holding
        if (investmentHolding.getInvestmentObjectType() == 1)
        {
            boolean lhsCrypto = CurrenciesHelper.isCryptoCurrency(lhsCurrency);
            boolean rhsCrypto = CurrenciesHelper.isCryptoCurrency(rhsCurrency);

            // When both sides are crypto, the holding's own symbol (rhs) is checked first and its
            // page wins.
            if (lhsCrypto || rhsCrypto) {

                if (rhsCrypto) {
                    Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(rhsCurrency);

                    // The page path uses the currency's coinMarketCapIdV1 field, not its trading
                    // code.
                    urlToShow = String.format(Locale.getDefault(), "https://coinmarketcap.com/currencies/%s/", currency.coinMarketCapIdV1);

                } else if (lhsCrypto) {
                    Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(lhsCurrency);

                    urlToShow = String.format(Locale.getDefault(), "https://coinmarketcap.com/currencies/%s/", currency.coinMarketCapIdV1);
                }
            }
            else {
                // Fiat pairs put the holding symbol first and the account currency second: EUR
                // held in a USD account gives quote/EURUSD=X.
                urlToShow = String.format(Locale.getDefault(), "https://finance.yahoo.com/quote/%s%s=X", rhsCurrency, lhsCurrency);
            }
        }
        else
        {
            // Any other object type links to the quote page of the plain symbol.
            urlToShow = String.format(Locale.getDefault(), "https://finance.yahoo.com/quote/%s", investmentHolding.getSymbol());
        }

        intent.setClass(getContext(), WebviewActivity.class);
        intent.putExtra("EXTRA_URL_TO_LOAD", urlToShow);
        intent.putExtra("lblTitle", getResources().getString(R.string.BTN_DETAILS));
        getContext().startActivity(intent);
    }
    
    /**
     * Stores the proxy and redraws every label, the icon and the colour bars from it. The display
     * path branches on object type: 0 for securities, 1 for currencies, and any other type only
     * gets the icon hidden and the button relabelled.
     */
    public void setInvestmentHolding(InvestmentHoldingProxy holdingProxy){
        investmentHolding = holdingProxy;

            duplicateButtonText.setText(investmentHolding.allowPricePerShareManualUpdate() ? R.string.BTN_UPDATE_PRICE : R.string.BTN_DETAILS);
            // Clears the previous holding's icon before the asynchronous load below, so an old
            // image is not shown while the new one loads.
            iconImageView.setImageResource(0);

            // object types: 0 = holding, 1 = currency
            if (investmentHolding.getInvestmentObjectType() == 1 || investmentHolding.getInvestmentObjectType() == 0) {

                iconImageView.setVisibility(View.VISIBLE);
                iconImageView.setImageBitmap(null);

                // Requests a 64-unit icon for the symbol and object type; the result arrives
                // through the callback.
                CurrenciesHelper.sharedCurrenciesHelper().loadIconForHolding(investmentHolding.getSymbol(), investmentHolding.getInvestmentObjectType(), 64, new CompleteBlock<Bitmap>() {
                    @Override
                    public void complete(final Bitmap result) {

                        // The callback is not assumed to run on the UI thread, so the bitmap is
                        // posted to the main looper before it touches the view.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                iconImageView.setImageBitmap(result);
                            }
                        });
                    }
                });
                dummyIconView.setVisibility(View.VISIBLE);
            }else{
                iconImageView.setVisibility(View.GONE);
                dummyIconView.setVisibility(View.GONE);

            }

            Account account = investmentHolding.getAccount();

        if (investmentHolding.getInvestmentObjectType() == 0)
        {

            detailLabel0.setText(investmentHolding.getSymbol());

            // The price per share keeps up to 8 fractional digits before the account currency is
            // added.
            String formattedPricePerShare = NumberFormatHelper.formatNumberWithMaxFractionsLength(investmentHolding.getPricePerShare(), 8, true);
            formattedPricePerShare = NumberFormatHelper.formatAmountWithCurrency(formattedPricePerShare, account.getCurrencyName());


            // Shares and total value are summed only for the display mode bits that are set; null
            // parts are skipped. With cleared and pending bits set, 10 cleared plus 2 pending
            // shares gives 12.
            Double numberOfShares = 0.0;
            Double totalPrice = 0.0;

            // display mode bits: 2 = cleared, 1 = pending, 4 = forecasted
            if ((investmentHolding.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
                if (investmentHolding != null && investmentHolding.getNumberOfShares() != null) {
                    numberOfShares += investmentHolding.getNumberOfShares();
                }
                if (investmentHolding != null && investmentHolding.getTotalClearedPrice() != null) {
                    totalPrice += investmentHolding.getTotalClearedPrice();
                }
            }

            if ((investmentHolding.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
                if (investmentHolding != null && investmentHolding.getNumberOfPendingShares() != null) {
                    numberOfShares += investmentHolding.getNumberOfPendingShares();
                }
                if (investmentHolding != null && investmentHolding.getTotalPendingPrice() != null) {
                    totalPrice += investmentHolding.getTotalPendingPrice();
                }
            }

            if ((investmentHolding.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
                if (investmentHolding != null && investmentHolding.getNumberOfForecastedShares() != null) {
                    numberOfShares += investmentHolding.getNumberOfForecastedShares();
                }
                if (investmentHolding != null && investmentHolding.getTotalForecastedPrice() != null) {
                    totalPrice += investmentHolding.getTotalForecastedPrice();
                }
            }


            // The row amount is the summed total price, not shares times price.
            String formattedBalance = NumberFormatHelper.formatTransactionCellAmount(totalPrice, investmentHolding.getAccount().getCurrencyName());
            amountLabel.setText(formattedBalance);

            double holdingChangePercents = 0.0;
            if (investmentHolding != null && investmentHolding.changePercents() != null) {
                // changePercents is a fraction, so 0.0523 is shown as "+5.23%"; the %+ flag forces
                // a sign, and a missing value shows "+0.00%".
                holdingChangePercents = investmentHolding.changePercents() * 100;
            }

            String formattedPercentsToShow = String.format(Locale.getDefault(), "%+.02f%%", holdingChangePercents);
            runningBalanceLabel.setText(formattedPercentsToShow);


            String formattedGLAmount = NumberFormatHelper.stringFromCurrencyNumber(investmentHolding.gain(), account.getCurrencyName(), true, true);
            formattedGLAmount = NumberFormatHelper.formatAmountWithCurrency(formattedGLAmount, account.getCurrencyName());

            // Share counts are shown with no fractional digits.
            String shares = NumberFormatHelper.formatNumber(numberOfShares, 0, true);

            if (investmentHolding.getHoldingType() != null && investmentHolding.getHoldingType().equals("Mutual Fund")){
                // Mutual funds show the raw cleared share count via Double.toString, which keeps
                // fractions but leaves out pending and scheduled shares.
                shares = Double.toString(investmentHolding.getNumberOfShares());
            }


            // Phones split the text into "shares x price" plus a separate gain line; tablets put
            // shares, price per share and gain on one line.
            if (!this.getContext().getResources().getBoolean(com.brivivik.androidphone_free.R.bool.isTablet)) {
                detailLabel1.setText(String.format(Locale.getDefault(), "%s x %s", shares, formattedPricePerShare));
                subDetailsTextFieldGL.setText(String.format(Locale.getDefault(), "%s: %s", getResources().getString(R.string.LBL_G_L), formattedGLAmount));
            }
            else {
                detailLabel1.setText(String.format(Locale.getDefault(), "%s %s, %s %s, %s: %s", shares, getResources().getString(R.string.LBL_SHARES), formattedPricePerShare, getResources().getString(R.string.LBL_PER_SHARE), getResources().getString(R.string.LBL_G_L), formattedGLAmount));
                subDetailsTextFieldGL.setText("");
            }

            // Both colour bars are green when the change is zero or positive, and red otherwise.
            expenseImageView.setBackgroundResource( (holdingChangePercents >= 0) ? com.brivivik.androidphone_free.R.drawable.vertical_line_green : com.brivivik.androidphone_free.R.drawable.vertical_line_red );
            expenseImageView2.setBackgroundResource( (holdingChangePercents >= 0) ? com.brivivik.androidphone_free.R.drawable.vertical_line_green : com.brivivik.androidphone_free.R.drawable.vertical_line_red );
        }
        else if (investmentHolding.getInvestmentObjectType() == 1)
        {
            CurrenciesHelper.sharedCurrenciesHelper();
            // The symbol is looked up as a currency code; the result can be null for unknown
            // codes, which the lines below handle.
            Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(investmentHolding.getSymbol(), true);

            String curSymbol;

            // Prefers the looked-up code and falls back to the raw symbol when the lookup gives
            // nothing or an empty code.
            if (currency != null && currency.code != null && currency.code.length() > 0) {
                curSymbol = currency.code;
            } else {
                curSymbol = investmentHolding.getSymbol();
            }

            if (currency != null) {
                detailLabel0.setText(currency.desc);
            } else {
                detailLabel0.setText(curSymbol);
            }

            // Stays null when the holding has no account; the formatters then receive a null
            // currency.
            String accountCurrency = null;
            if (investmentHolding.getAccount() != null) {
                accountCurrency = investmentHolding.getAccount().getCurrencyName();
            }

            String formattedStringSingle = NumberFormatHelper.formatNumberWithMaxFractionsLength(investmentHolding.getPricePerShare(), 8, true);

            formattedStringSingle = NumberFormatHelper.formatAmountWithCurrency(formattedStringSingle, accountCurrency);

            // Cleared shares are always counted. Pending and scheduled shares are added according
            // to the account's display mode, whereas type 0 uses the proxy's mode.
            double totalShares = investmentHolding.getNumberOfShares();
            if (investmentHolding.getAccount() != null && (investmentHolding.getAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
                totalShares += investmentHolding.getNumberOfPendingShares();
            }
            if (investmentHolding.getAccount() != null && (investmentHolding.getAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
                totalShares += investmentHolding.getNumberOfForecastedShares();
            }

            String formattedStringShares = NumberFormatHelper.formatNumberWithMaxFractionsLength(totalShares, 8, true);

            // Value is shares times price, for example 1.5 units at 40000 gives 60000 in the
            // account currency.
            double totalPrice = totalShares * investmentHolding.getPricePerShare();

            String formattedString = NumberFormatHelper.formatTransactionCellAmount(totalPrice, accountCurrency);

            amountLabel.setText(formattedString);

            // Unlike the type 0 branch, changePercents is unboxed here without a null check.
            double holdingChangePercents = investmentHolding.changePercents() * 100;

            String formattedPercentsToShow = String.format(Locale.getDefault(), "%+.02f%%", holdingChangePercents);

            runningBalanceLabel.setText(formattedPercentsToShow);

            String formattedGLAmount = NumberFormatHelper.stringFromCurrencyNumber(investmentHolding.gain() , accountCurrency, true, true);

            formattedGLAmount = NumberFormatHelper.formatAmountWithCurrency(formattedGLAmount, accountCurrency);

            // Same phone and tablet split as for securities, with the currency code placed after
            // the amount.
            if (!this.getContext().getResources().getBoolean(com.brivivik.androidphone_free.R.bool.isTablet)) {
                detailLabel1.setText(String.format(Locale.getDefault(), "%s %s x %s", formattedStringShares, curSymbol, formattedStringSingle));
                subDetailsTextFieldGL.setText(String.format("%s: %s", getResources().getString(R.string.LBL_G_L), formattedGLAmount));
            }
            else {
                detailLabel1.setText(String.format(Locale.getDefault(), "%s %s x %s, %s: %s", formattedStringShares, curSymbol, formattedStringSingle, getResources().getString(R.string.LBL_G_L), formattedGLAmount));
                subDetailsTextFieldGL.setText("");
            }

            // Here the bar colour follows the sign of the gain amount, not the change percentage.
            expenseImageView.setBackgroundResource( (investmentHolding.gain().doubleValue() >= 0.0) ? com.brivivik.androidphone_free.R.drawable.vertical_line_green : com.brivivik.androidphone_free.R.drawable.vertical_line_red);
            expenseImageView2.setBackgroundResource((investmentHolding.gain().doubleValue() >= 0.0) ? com.brivivik.androidphone_free.R.drawable.vertical_line_green : com.brivivik.androidphone_free.R.drawable.vertical_line_red);

        }

    }

    /**
     * Fixed height the base class uses for the expanded cell.
     */
    @Override
    protected int getCellHeightExpanded() {
        return 55;
    }

    /**
     * The row's identity is the proxy's id.
     */
    @Override
    public Long getTransactionId() {
        return investmentHolding.getId();
    }

    /**
     * Reacts only to the manual-price event for a holding contained in this row's proxy. It
     * assumes the event object is an InvestmentHolding and the context is an Activity, so the
     * label update can run on the UI thread.
     */
    @Override
    public void notifDetected(String eventName, Object object, Object data) {

        final InvestmentHolding holding = (InvestmentHolding)object;

        if (eventName.equals("MWM_EVENT_INVESTMENT_HOLDING_CHANGED_ALLOW_PRICE_PER_SHARE_MANUAL_UPDATE") && investmentHolding.containsHolding(holding))
        {

            ((Activity)this.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Copies the changed holding's manual-price permission into the proxy, then
                    // relabels the button from it.
                    investmentHolding.setAllowPricePerShareManualUpdate(holding);
                    duplicateButtonText.setText(investmentHolding.allowPricePerShareManualUpdate() ? R.string.BTN_UPDATE_PRICE : R.string.BTN_DETAILS);
                }
            });

        }

    }
}
