/*
 * Draws one transaction row as a custom view and handles the taps on it. The top part shows a
 * status dot, a category circle, the description, the date, the amount, and an optional running
 * balance or budget figure. A bottom panel opens and closes by animating its height. Callers bind
 * data through the budget overload of setTransaction or through setTransactionWithBalance. Both
 * call the private setTransaction, which picks a cell arranger for the transaction's class and
 * then calls SetupDataTask's getData and setData on the calling thread to build the strings and
 * push them into the views. Taps arrive in onClick and lead to clearing or unclearing through the
 * shared manager, an options sheet, edit or duplicate screens started for result, or a delete
 * confirmation. The host's OnTransactionsTableViewCell must be set before binding, because the
 * default data path reads app settings from it.
 */
package com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.ContentArea.Scheduled.MWBillsViewControllerActions;
import com.obdetra.androidphone.ContentArea.Transactions.TransactionsListViewController;
import com.obdetra.androidphone.ContentArea.Transactions.TransactionsTableViewCell;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.RefundFromIncome.RefundFromIncomeTransactionViewActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.TextViewAutoShrinkable;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.TransactionImages.ImagesViewerActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.UI.TransactionCellArrangerFactory;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegularTransactionsTableViewCell extends TransactionsTableViewCell implements View.OnClickListener, NotificationObserver {

	/**
	 * Told through onStatusClick once a status tap has been handled. When it is null, nobody is
	 * told. It is set by setItemClickListener, and defaultItemClickListener supplies a version
	 * that reloads the table.
	 */
	private OnItemClickListener onItemClickListener;
	
	/**
	 * Counter shared by every cell. It rises in SetupDataTask.onPreExecute and falls in
	 * onPostExecute, so it only moves when a task runs through AsyncTask execution, not when
	 * getData and setData are called directly.
	 */
	private static int numberOfAsyncTasksInAction = 0;

	/**
	 * Height in dp of the open bottom panel. Before any layout or animation uses it, it is
	 * converted with GraphicsHelper.pxFromDp and read through getCellHeightExpanded, so a subclass
	 * can give a different height.
	 */
	public static final int CELL_HEIGHT_EXPANDED = 108;

	protected TextView markNewLabel;
	/**
	 * detailLabel0 holds the description line (the symbol or currency pair for investment rows)
	 * and detailLabel1 holds the date field from the cell arranger.
	 */
	protected TextView detailLabel0;
	protected TextView detailLabel1;
	protected TextView clearButtonText;
	protected TextView deleteButtonText;
	protected TextView duplicateButtonText;
	/**
	 * Auto-shrinking labels. After setting text, the default path and setTransactionWithBalance
	 * call resizeText so long amounts fit the row.
	 */
	protected TextViewAutoShrinkable amountLabel;
	protected TextViewAutoShrinkable runningBalanceLabel;
	protected ImageView statusImage;
	protected ImageView categoryFrame;
	protected ImageView iconImageView;
	protected TextView imagesButtonText;

	/**
	 * The three detail rows of the bottom panel, each with its icon. In setData they take
	 * positions 1 to 3 of the arranger's label list, after detailLabel0 at position 0.
	 */
	protected ImageView detailLabel2Icon;
	protected TextView detailLabel2;
	protected ImageView detailLabel3Icon;
	protected TextView detailLabel3;
	protected ImageView detailLabel4Icon;
	protected TextView detailLabel4;
	
	/**
	 * Marker that is visible only while the app delegate is in reconcile mode and the bound
	 * transaction is reconciled.
	 */
	protected View imgIsReconciled;
	
	/**
	 * The transaction bound to this cell. Most drawing methods read it without a null check, so
	 * binding must come before any refresh, expand or style call. The tap handlers instead bail
	 * out early when getTransaction() returns null.
	 */
	protected Transaction transaction;
	protected RelativeLayout containerCategoryIcon; // which contains categoryFrame & iconImageView. Control visibility for this container only !
	protected View expenseImageView;
	protected View expenseImageView2;
	
	/**
	 * References to the most recent delete confirmation, kept apart by whether the transaction was
	 * pending when the dialog was built.
	 */
	private AlertDialog deletePendingTransactionAlertView;
	private AlertDialog deleteClearedTransactionAlertView;
	
	/**
	 * When true, setData asks setupCellForSearchInAllAccounts to add an account line to the panel.
	 */
	private boolean isCellDisplayingInAllAccounts = false; // for searching
	protected boolean isSelectedCell = false;
	
	/**
	 * Account of the bound transaction, copied by the two public binding methods before they call
	 * the private setTransaction. The private method does not set it, so a rebind triggered by a
	 * notification keeps the earlier value.
	 */
	private Account transactionAccount;
	
	/**
	 * Set only by the budget overload of setTransaction. When it is non-null, getData shows
	 * budget-relative amounts, and edit and refund intents pass it on as EXTRA_TRANSACTION_BUDGET.
	 */
	private Budget budget;
	
	private ActionSheetListener actionSheetListener = new ActionSheetListener();
	
	public RegularTransactionsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RegularTransactionsTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RegularTransactionsTableViewCell(Context context) {
		super(context);
	}
	
	/**
	 * Builds a listener that reloads the whole table after a status tap. With a null table the
	 * listener does nothing.
	 */
	public static OnItemClickListener defaultItemClickListener(final TransactionsListViewController table)  {
		return new OnItemClickListener() {
			@Override
			public void onStatusClick() {
				if (table != null)
					table.reloadTableData();
			}
		};
	}
	
	// Returns true if the budget covers only a part of the transaction amount
	private boolean isBudgetForPartialTransactionAmount(){
		boolean isPartialAmount = true;
		// A report DTO counts as partial when isSplitTransactionReturnFullAmount() is non-null. A
		// stored transaction counts as partial when any of its categories lies outside the
		// budget's monitored categories, for example categories {Food, Fuel} against a budget that
		// watches {Food}. This path needs budget to be non-null.
		if(transaction instanceof TransactionDTO){
			TransactionDTO dtoTransaction = (TransactionDTO)transaction;
			isPartialAmount = (dtoTransaction.isSplitTransactionReturnFullAmount() != null);
		}else{
			isPartialAmount = !(budget.categoriesToMonitor().containsAll(transaction.categoriesArray()));
		}
		return isPartialAmount;
	}
	
	/**
	 * Fills two out-parameters. The first gets the transaction's share inside the budget, with its
	 * sign forced by type. The second gets the OUT_OF resource string wrapped around the whole
	 * transaction amount in budget terms. Both use the budget currency's sign.
	 */
	private void makeBudgetFormat(StringBuilder out1StrRef, StringBuilder out2StrRef)
	{
		String sign = ObdeTraManager.sharedManager().getSignFromCurrencyCode(budget.getCurrencyName());
		double amountOnTransactionInBudget = budget.expensesOnTransaction(transaction);
		
		// Forces the sign by type. If expensesOnTransaction returns -30, a refund shows 30. A
		// withdrawal shows -30 whether the value was 30 or -30. Any other type keeps the sign it
		// came with.
		if (transaction.getTransactionType().equals("RefundTransaction"))
		{
			// Refund
			amountOnTransactionInBudget = Math.abs(amountOnTransactionInBudget);
		}
		else if (transaction.getTransactionType().equals("WithdrawTransaction"))
		{
			// expense shall not be positive
			amountOnTransactionInBudget = -Math.abs(amountOnTransactionInBudget);
		}
		
		String s1 = NumberFormatHelper.formatTransactionCellAmount(amountOnTransactionInBudget, sign);
		String s2;
		double budgetCurrencyAmount;
		// Report DTOs carry their own budget and account currency, so the whole amount is passed
		// through CurrencyConverter with the budget currency, the account currency and the DTO
		// amount.
		if (transaction instanceof TransactionDTO)
		{
			TransactionDTO dtoTransaction = (TransactionDTO)transaction;
			budgetCurrencyAmount = CurrencyConverter.convertCurrency(((TransactionDTO)transaction).getBudget().getCurrencyName(), 
					dtoTransaction.getAccountCurrencyName(), 
					dtoTransaction.getAmount().doubleValue());
		}
		else
		{
			// Stored transactions find the link whose current or past-period budget id equals this
			// budget's id. If several match, the last one wins. With no match the rate is 0, so
			// the second string shows zero. With amount -50 and rate 0.9, the figure is -45.
			TransactionBudgetLink budgetLink = null;
			for (TransactionBudgetLink link : transaction.budgetsLinks()) {
				
				// && binds tighter than ||, so each null check guards only its own id comparison.
				if ((link.getBudgetId() != null) && (link.getBudgetId().longValue() == budget.getId().longValue())
						|| 
					(link.getPastPeriodsBudgetId() != null) && (link.getPastPeriodsBudgetId().longValue() == budget.getId().longValue())	
				   )
					budgetLink = link;
			}
			
			budgetCurrencyAmount = transaction.getAmount() * (budgetLink != null ? budgetLink.getExchangeRate().doubleValue() : 0.0);
			
		}
		s2 = NumberFormatHelper.formatTransactionCellAmount(budgetCurrencyAmount, sign);
		s1 = String.format("%s", s1);
		// OUT_OF is formatted with the amount and an empty second argument. trim() drops any
		// spaces left around the empty part.
		s2 = String.format(getResources().getString(R.string.OUT_OF), s2, "").trim();
		out1StrRef.append(s1);
		out2StrRef.append(s2);
	}
	
	/**
	 * A void cheque always shows the given text struck through, even on a forex account. Otherwise
	 * a forex account ignores the text and shows the original amount in the original currency.
	 * Every other case shows the text as given.
	 */
	private void setAmountLabelText(String text){
		if (transaction.isVoidCheque()){
			SpannableString spannableString = new SpannableString(text);
        	spannableString.setSpan(new StrikethroughSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			amountLabel.setText(spannableString);
        }else if(transaction.getAccount() != null){
        	if (transaction.getAccount().isForexAccount()){
        		amountLabel.setText(NumberFormatHelper.formatTransactionCellAmount(transaction.getOriginalAmount(), transaction.getOriginalCurrency(), true));
            }else{
            	amountLabel.setText(text);
            }
        }else{
        	amountLabel.setText(text);
        }
	}


	// ============================================================================
	// Logic
	private void setTransaction(Transaction trans, int indexPath){
		
		// The arranger is chosen by the runtime class of trans, so a TransactionDTO and a stored
		// Transaction can be laid out by different arrangers. getData hands it the transaction
		// before asking for labels.
		cellArranger = TransactionCellArrangerFactory.transactionCellArrangerForTransaction(trans.getClass());
		// Hidden at once so a reconcile mark from the previous binding does not show. It is
		// decided again further down, after the data is set.
		imgIsReconciled.setVisibility(View.INVISIBLE);
		
		this.indexPath = indexPath;
		this.transaction = trans;
		this.transactionId = transaction.getId();
			
		// The task is not executed as an AsyncTask. getData and then setData run in order on this
		// thread, so every label is filled before this method returns.
		SetupDataTask task = new SetupDataTask();
		task.getData();
		task.setData();
		this.cellDataIsDummy = false;
		
		// Status dot and category circle respond to taps when the account allows unclearing, or
		// when there is no account at all. && binds before ||, so a null account skips the method
		// call.
		statusImage.setClickable(transactionAccount != null && transactionAccount.supportTransactionUnClearing() || transactionAccount == null);
		categoryFrame.setClickable(transactionAccount != null && transactionAccount.supportTransactionUnClearing() || transactionAccount == null);
		
		AppDelegate delegate = (AppDelegate)getContext().getApplicationContext();
		imgIsReconciled.setVisibility(View.INVISIBLE);
		// Reconcile mode is app-wide state held by the application delegate, not by the list.
		if(delegate.isInReconcileMode() && transaction.getReconciled()){
			imgIsReconciled.setVisibility(View.VISIBLE);
		}
		
		// Applied after setData so the forecast italics or the main font apply to the amount text
		// just written.
		setupAmountAndBalanceStyle();
	}

	/**
	 * Shows the cash auto-clear hint at most once. The "showPendingTransactionHelpOnce" flag in
	 * the "MW_PREFFS" preferences is written before the dialog, so it is set even when the context
	 * is not a ProtectedActivity and nothing is displayed.
	 */
	private void showPendingTransactionHelpOnceInWindow(){
		SharedPreferences prefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		if (!prefs.getBoolean("showPendingTransactionHelpOnce", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("showPendingTransactionHelpOnce", true);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so a second tap reads the new flag straight away.
			editor.apply();

			if (getContext() instanceof ProtectedActivity) {
				((ProtectedActivity)(getContext())).displayDialogOnTop(2000, getResources().getString(R.string.LBL_AUTOCLEAR_CASH), R.string.BTN_DISMISS, null);
			}
		}
	}

	/**
	 * Flips a transaction between cleared and pending when chosen from the options sheet. It uses
	 * the same preference key as showPendingTransactionHelpOnceInWindow, so the auto-clear hint
	 * appears once across both paths. Here the hint is shown through a plain alert just before
	 * unclearing.
	 */
	private void tapClearButton(){
		final Transaction transactionForAction = getTransaction();
		if (transactionForAction == null)
			return;
		
		if (transactionForAction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared)
		{
			SharedPreferences prefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
			if (!prefs.getBoolean("showPendingTransactionHelpOnce", false)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("showPendingTransactionHelpOnce", true);
				editor.apply();

				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
						.setMessage(R.string.LBL_AUTOCLEAR_CASH)
						.setNegativeButton(R.string.BTN_DISMISS, null)
						.show();
			}
		}

		// The test is exact equality with Cleared. Any other status value, pending or not, goes to
		// clearTransaction.
		if (transactionForAction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared)
			ObdeTraManager.sharedManager().unclearTransaction(transactionForAction);
		else
			ObdeTraManager.sharedManager().clearTransaction(transactionForAction);
	}
	
	
	@Override
	public void onClick(View v) {
		// Every tappable view of the cell shares this handler and is told apart by identity. The
		// panel's clear button opens the options sheet with false, so Duplicate is left out of
		// that sheet because the panel already has its own duplicate button.
		if (v == imagesButtonText){
			wantViewTransactionImage();
		}else if (v == duplicateButtonText){
			wantDuplicateTransaction();
		}else if (v == clearButtonText){
			tapOptionsButton(false);
		}else if (v == deleteButtonText){
			wantDeleteTransaction();
		}else if (v == statusImage || v == categoryFrame){
			tapStatusButton();
		}
	}

	/**
	 * Pending transactions are cleared at once. Reconcile transactions cannot become pending and
	 * get an alert. In cleared-only balance mode, unclearing waits for confirmation. Otherwise the
	 * transaction is uncleared at once and the one-time hint is shown.
	 */
	private void tapStatusButton() {
		
		
		final Transaction transactionForAction = getTransaction();
		if (transactionForAction == null)
			return;

		// pending transactions of online accounts can't be changed
		Account account = transactionForAction.getAccount();
		// A pending online transaction has the TransactionFlagOnlinePending bit set in its flags.
		// Such rows are blocked before any status change and before the listener is told.
		if (account != null && account.isOnlineAccount() && ((transactionForAction.getFlags() & Transaction.TransactionFlags.TransactionFlagOnlinePending) > 0)) {
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
            .setMessage(R.string.ALERT_CANT_EDIT_ONLINE_PENDING_TRANSACTIONS)
            .setNegativeButton(R.string.BTN_DISMISS, null)
            .show();
			
			return;
		}
		
		// Exact equality with Pending. Any other status falls through to the unclear branch below.
		if (transactionForAction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
			
			ObdeTraManager.sharedManager().clearTransaction(transactionForAction);
				
			
		} else {
			
			if (transactionForAction.getTransactionType().equals("ReconcileTransaction")) {
				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).
				setMessage(R.string.ALERT_RECONCILE_TRANSACTION_CANT_BE_PENDING).
				setNegativeButton(R.string.BTN_DISMISS, null).show();
				
				return;
			}

			// Only in this display mode does the user confirm first. The unclear call and the hint
			// then run inside the positive button's callback, and Cancel changes nothing.
			if ((account != null) && (account.getBalanceDisplayMode() == Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared)) {
				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
						.setMessage(R.string.ALERT_MAKE_TRANSACTION_PENDING)
						.setPositiveButton(R.string.BTN_SET_AS_PENDING, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								ObdeTraManager.sharedManager().unclearTransaction(transactionForAction);
								showPendingTransactionHelpOnceInWindow();
							}
						})
						.setNegativeButton(R.string.BTN_CANCEL, null)
						.show();

			} else {
				ObdeTraManager.sharedManager().unclearTransaction(transactionForAction);
				showPendingTransactionHelpOnceInWindow();
				
			}

		}
		
		// Runs after every branch that did not return, including the one that only opened the
		// confirmation dialog. The listener can therefore fire before the user has answered it.
		if(onItemClickListener != null)
			onItemClickListener.onStatusClick();
		
	}
	
	/**
	 * isPerformingTask blocks repeated taps while a duplicate is being launched. A forecasted
	 * report row skips its scheduled occurrence instead, matching the Skip label set in
	 * updateOptionsButtons. Supported stored types open TransactionVCActivity with the transaction
	 * to copy. The flag is cleared three seconds later on the supported path and at once on every
	 * other path.
	 */
	@Override
	protected void wantDuplicateTransaction(){
		// Prevent multiple times click
		if(isPerformingTask){
			return;
		}
		isPerformingTask = true;
		
		// Forecasted is a bit within the status value, so it is tested with & and not with ==.
		if(transaction instanceof TransactionDTO && (transaction.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0){
			
			MWBillsViewControllerActions actions = new MWBillsViewControllerActions(getContext(), 
					((TransactionDTO)transaction).getOriginalScheduledTansaction());
			
			actions.doSkipScheduledTransaction();
			isPerformingTask = false;
            return;
        }

		final Transaction transactionToDuplicate = getTransaction();
		if (transactionToDuplicate == null){
			isPerformingTask = false;
			return;
		}
			

		Intent intent = new Intent();
		// Types outside this list open nothing; the else branch only clears the tap guard.
		if (transactionToDuplicate.getTransactionType().equals("DepositTransaction") ||
			transactionToDuplicate.getTransactionType().equals("WithdrawTransaction") ||
			transactionToDuplicate.getTransactionType().equals("TransferWithdrawTransaction") ||
			transactionToDuplicate.getTransactionType().equals("TransferDepositTransaction") ||
			transactionToDuplicate.getTransactionType().equals("RefundTransaction") ||
			transactionToDuplicate.getTransactionType().equals("ReconcileTransactionViewActivity") ||
			transactionToDuplicate.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget ||
			transactionToDuplicate.getTransactionType().equals("InvestmentBuyTransaction") ||
			transactionToDuplicate.getTransactionType().equals("InvestmentSellTransaction") ||
			transactionToDuplicate.getTransactionType().equals("InvestmentExchangeTransaction") ){
						
			intent.setClass(getContext(), TransactionVCActivity.class);
			intent.putExtra("EXTRA_IS_SCHEDULED", false);
			// The deposit side of a transfer hands the form getSenderTransaction(), so the copy
			// starts from the sending side of the transfer.
			if (transactionToDuplicate.getTransactionType().equals("TransferDepositTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TO_DUPLICATE", transactionToDuplicate.getSenderTransaction());	
			}else{
				intent.putExtra("EXTRA_TRANSACTION_TO_DUPLICATE", transactionToDuplicate);
			}
			
			// The host hook receives the intent before EXTRA_TRANSACTION_TYPE is added, so it can
			// add or inspect extras but sees no type yet.
			if (mOnTransactionsTableViewCell != null)
				mOnTransactionsTableViewCell.wantDuplicateTransactionActionStarted(RegularTransactionsTableViewCell.this, transactionToDuplicate, intent);
			
			// Maps the transaction type to the form mode. A type with no matching branch launches
			// the form without EXTRA_TRANSACTION_TYPE.
			if (transactionToDuplicate.getTransactionType().equals("DepositTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
			}else if (transactionToDuplicate.getTransactionType().equals("WithdrawTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
			}else if (transactionToDuplicate.getTransactionType().equals("TransferWithdrawTransaction") ||
					  transactionToDuplicate.getTransactionType().equals("TransferDepositTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
			}else if (transactionToDuplicate.getTransactionType().equals("RefundTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerRefund);
			}else if (transactionToDuplicate.getTransactionType().equals("ReconcileTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerAdjustBalance);
			}else if(transactionToDuplicate.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBudgetsTransfer);
			}else if(transactionToDuplicate.getTransactionType().equals("InvestmentBuyTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBuy);
			}else if(transactionToDuplicate.getTransactionType().equals("InvestmentSellTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerSell);
			}else if(transactionToDuplicate.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeInvestmentExchange){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExchange);
			}

			((Activity)getContext()).startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
			
			// The Handler posts to the current thread's looper. After 3000 ms the guard reopens,
			// and taps in that window are ignored. Launching needs the context to be an Activity
			// because of the cast above.
			Handler handler = new Handler();
			 handler.postDelayed(new Runnable() { 
			 public void run() { 
				isPerformingTask = false;
             } 
		    }, 3000); 
		}else{
			isPerformingTask = false;
		}
	}
	
	/**
	 * Same guard and type list as duplicating, but opens the form on the transaction itself as
	 * EXTRA_TRANSACTION_TO_EDIT. Online pending transactions are refused with an alert, and the
	 * guard is reset first.
	 */
	@Override
	protected void wantEditTransaction(){
		// Prevent multiple times click
		if(isPerformingTask){
			return;
		}
		isPerformingTask = true;
		
		final Transaction transactionToEdit = getTransaction();
		if (transactionToEdit == null)
			return;
		
		if (transactionToEdit.getAccount() != null && transactionToEdit.getAccount().isOnlineAccount() && ((transactionToEdit.getFlags() & Transaction.TransactionFlags.TransactionFlagOnlinePending) > 0)){
			isPerformingTask = false;
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
            .setMessage(R.string.ALERT_CANT_EDIT_ONLINE_PENDING_TRANSACTIONS)
            .setNegativeButton(R.string.BTN_DISMISS, null)
            .show();
			
			return;
		}
		
		if (transactionToEdit.getTransactionType().equals("DepositTransaction") ||
			transactionToEdit.getTransactionType().equals("WithdrawTransaction") ||
			transactionToEdit.getTransactionType().equals("TransferWithdrawTransaction") ||
			transactionToEdit.getTransactionType().equals("TransferDepositTransaction") ||
			transactionToEdit.getTransactionType().equals("RefundTransaction") ||
			transactionToEdit.getTransactionType().equals("ReconcileTransactionViewActivity") ||
			transactionToEdit.getTransactionType().equals("InvestmentBuyTransaction") ||
			transactionToEdit.getTransactionType().equals("InvestmentSellTransaction") ||
			transactionToEdit.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget ||
			transactionToEdit.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeInvestmentExchange){
			
			Intent intent = new Intent(getContext(), TransactionVCActivity.class);
			intent.putExtra("EXTRA_IS_SCHEDULED", false);
			intent.putExtra("EXTRA_TRANSACTION_TO_EDIT", transactionToEdit);
			
			// The budget is passed on for every editable type except budget transfers.
			if (budget != null && !transactionToEdit.getTransactionType().equals("TransferBudgetTransaction"))
				intent.putExtra("EXTRA_TRANSACTION_BUDGET", budget);
			
			// As with duplicating, the host sees the intent before the form type extra is added.
			if (mOnTransactionsTableViewCell != null)
				mOnTransactionsTableViewCell.wantEditTransactionActionStarted(RegularTransactionsTableViewCell.this, transactionToEdit, intent);
			
			if (transactionToEdit.getTransactionType().equals("DepositTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
			}else if (transactionToEdit.getTransactionType().equals("WithdrawTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
			}else if (transactionToEdit.getTransactionType().equals("TransferWithdrawTransaction") ||
					  transactionToEdit.getTransactionType().equals("TransferDepositTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
			}else if (transactionToEdit.getTransactionType().equals("RefundTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerRefund);
			}else if (transactionToEdit.getTransactionType().equals("ReconcileTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerAdjustBalance);
			}else if(transactionToEdit.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBudgetsTransfer);
			}else if(transactionToEdit.getTransactionType().equals("InvestmentBuyTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBuy);
			}else if(transactionToEdit.getTransactionType().equals("InvestmentSellTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerSell);
			}else if(transactionToEdit.getTransactionType().equals("InvestmentExchangeTransaction")){
				intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExchange);
			}

			((Activity)getContext()).startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
			
			// Reopens the tap guard three seconds after the edit form is started.
			Handler handler = new Handler();
			 handler.postDelayed(new Runnable() { 
			 public void run() { 
				isPerformingTask = false;
             } 
		    }, 3000); 
		}
	}
	
	@Override
	protected void wantMakeRefundTransaction(){
		// Opens the refund form for this transaction as EXTRA_WITHDRAW_TRANSACTION_TO_REFUND. Its
		// account and the cell's budget are added only when present. There is no double-tap guard
		// here.
		final Transaction transactionToRefund = getTransaction();
		if (transactionToRefund == null)
			return;

		Intent intent = new Intent(getContext(), TransactionVCActivity.class);
		intent.putExtra("EXTRA_IS_SCHEDULED", false);
		intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerRefund);	
		intent.putExtra("EXTRA_WITHDRAW_TRANSACTION_TO_REFUND", transactionToRefund);
		if (transactionToRefund.getAccount() != null)
			intent.putExtra("EXTRA_ACCOUNT", transactionToRefund.getAccount());
		
		if (budget != null) intent.putExtra("EXTRA_TRANSACTION_BUDGET", budget);
		
		((Activity)getContext()).startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);	
	}
	
	@Override
	protected void wantMakeRefundFromIncome(){
		// Opens the refund-from-income screen in edit mode on this transaction. The result comes
		// back under ACTIVITY_RESULT_REFUND_FROM_INCOME and not under the create-transaction code.
		final Transaction transactionToRefundFromIncome = getTransaction();
		if (transactionToRefundFromIncome == null)
			return;

		Intent intent = new Intent(getContext(), RefundFromIncomeTransactionViewActivity.class);
		intent.putExtra("isEditMode", true);
		intent.putExtra("transactionToEdit", transactionToRefundFromIncome);
		
		((Activity)getContext()).startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_REFUND_FROM_INCOME);	
	}
	
	private void tapEditTransaction(){
		
		// The Edit entry of the options sheet arrives here. Reconcile transactions get an alert,
		// and everything else goes through wantEditTransaction with its guards.
		final Transaction transactionToEdit = getTransaction();
		if (transactionToEdit == null)
			return;
		
		if (transactionToEdit.getTransactionType().equals("ReconcileTransaction")){
			
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
            .setMessage(R.string.ALERT_CANT_EDIT_RECONCILE_TRANSACTION)
            .setNegativeButton(R.string.BTN_DISMISS, null)
            .show();
		}else{
			
			wantEditTransaction();
		}
		
	}
	
	@Override
	protected void wantDeleteTransaction(){
		// Builds the confirmation text and shows a Delete/Cancel dialog. The actual deletion
		// happens in dialogListener, so cancelling or dismissing the dialog changes nothing.
		Transaction transactionToEdit = getTransaction();
		if (transactionToEdit == null)
			return;
		
		String alertMessage = getResources().getString(R.string.ALERT_DELETE_TRANSACTION);
		if (!transactionToEdit.getTransactionType().equals("TransferBudgetTransaction")){
			// A space is added only when the base text lacks one, so "A." plus "B" becomes "A. B".
			// Budget transfers get the base message alone.
			if (!alertMessage.endsWith(" "))
				alertMessage = alertMessage + " ";
			alertMessage = alertMessage + getResources().getString(R.string.ALERT_ADD_CHANGE_BALANCE); 
		}
		
		// Both branches build the same dialog and differ only in which field keeps it.
		if (transactionToEdit.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending){
			deletePendingTransactionAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
	        .setMessage(alertMessage)
	        .setPositiveButton(R.string.BTN_DELETE, dialogListener)
	        .setNegativeButton(R.string.BTN_CANCEL, null)
	        .show();
		}else{
			deleteClearedTransactionAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
	        .setMessage(alertMessage)
	        .setPositiveButton(R.string.BTN_DELETE, dialogListener)
	        .setNegativeButton(R.string.BTN_CANCEL, null)
	        .show();
		}
	}
	
	/**
	 * Opened by the panel's clear/options button. A forecasted report row executes its scheduled
	 * occurrence at once, and investment rows go straight to editing. Any other transaction gets a
	 * sheet whose titles are collected in display order. ActionSheetListener dispatches by title
	 * text, so the titles must differ from one another.
	 */
	public void tapOptionsButton(boolean showDuplicate){
		Transaction transactionForOptions = this.getTransaction();
		if(transactionForOptions instanceof TransactionDTO && (transactionForOptions.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0){
			
			MWBillsViewControllerActions actions = new MWBillsViewControllerActions(getContext(), 
					((TransactionDTO)transactionForOptions).getOriginalScheduledTansaction());
			
			actions.doExecuteScheduledTransaction();
			return;
		}
		
		if (getTransactionType().equals("InvestmentBuyTransaction") || 
				getTransactionType().equals("InvestmentSellTransaction") || 
				getTransactionType().equals("InvestmentExchangeTransaction")){
			wantEditTransaction();
			return;
		}
		
		
		final List<String> actionSheetNames = new ArrayList<String>();
		
		actionSheetNames.add(getResources().getString(R.string.BTN_EDIT));
		
		Transaction transaction = getTransaction();
		if (transaction == null)
			return;
		
		// Void and unvoid are offered only for cheques, meaning a non-empty checkbook number, and
		// only when isCanVoidTransaction allows it. The current void state picks which of the two
		// titles is shown.
		if (transaction.getCheckbookChartNumber() != null && transaction.getCheckbookChartNumber().length() > 0) {
			
			if (transaction.isCanVoidTransaction()){
				if (transaction.isVoidCheque())
					actionSheetNames.add(getResources().getString(R.string.BTN_UNVOID_CHEQUE));
				else
					actionSheetNames.add(getResources().getString(R.string.BTN_VOID_CHEQUE));
			}
		}
		
		actionSheetNames.add(getResources().getString(R.string.BTN_DELETE));
		boolean isReconcile = transaction.getTransactionType().equals("ReconcileTransaction");

		// Reconcile rows get no cleared/pending toggle. Other rows get the opposite of their exact
		// current status.
		if (!isReconcile)
		{
			if (transaction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending)
				actionSheetNames.add(getResources().getString(R.string.BTN_SET_AS_CLEARED));
			else
				actionSheetNames.add(getResources().getString(R.string.BTN_SET_AS_PENDING));
		}

		if (!transaction.getTransactionType().equals("ReconcileTransaction") && !transaction.getTransactionType().equals("RefundTransaction") 
				&& !transaction.getTransactionType().equals("TransferBudgetTransaction")){
			actionSheetNames.add(getResources().getString(R.string.BTN_MAKE_SCHEDULED));
		}
		
		// Converting to a refund is offered only for deposits with a positive amount. For example,
		// 25.00 qualifies and 0 does not.
		if (transaction.getTransactionType().equals("DepositTransaction") && (transaction.getAmount() > 0)) { 
			actionSheetNames.add(getResources().getString(R.string.LBL_CONVERT_TO_REFUND));
		}
		
		
		Account account = getTransactionAccount();
		if (account != null){
			
			// Counts only amounts that are negative and that isCurrencyNumberZero does not treat
			// as zero for the account currency. The Refund entry below needs this together with a
			// withdrawal type.
			boolean isLessThanZero = ((RegularTransactionsTableViewCell.this.getTransactionAmount() < 0) && (account != null) && (!NumberFormatHelper.isCurrencyNumberZero(RegularTransactionsTableViewCell.this.getTransactionAmount(), account.getCurrencyName())));
			
			// A pending online transaction gets no Refund entry.
			if (!(account.isOnlineAccount() && ((transaction.getFlags() & Transaction.TransactionFlags.TransactionFlagOnlinePending) > 0))){
				if (transaction.getTransactionType().equals("WithdrawTransaction")){
					if (isLessThanZero && transaction.getAmount() < 0) {
						actionSheetNames.add(getResources().getString(com.brivivik.androidphone_free.R.string.LBL_REFUND));
					}
				}
			}
			
			
		}
		
		if (showDuplicate && !transaction.getTransactionType().equals("RefundTransaction")){
			actionSheetNames.add(getResources().getString(R.string.BTN_DUPLICATE));
		}
        
        // The list is copied into the array that ActionSheetLikeViewButtons takes.
        String [] buttonTitles = new String[actionSheetNames.size()];
        for (int i = 0; i < actionSheetNames.size(); i++)
        {
        	buttonTitles[i] = actionSheetNames.get(i);
        }

        // The clear button is disabled while the sheet is open. Both the dismiss listener and
        // ActionSheetListener enable it again.
        if (this.clearButtonText != null)
			this.clearButtonText.setEnabled(false);
        
        this.actionSheet = new ActionSheetLikeViewButtons(getContext());
        actionSheet.setButtonTitles(buttonTitles);
        actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheet.setOnActionSheetListener(actionSheetListener);
        RegularTransactionsTableViewCell.this.actionSheet.setTag("CUSTOM");
        
        // The dialog is stored in the inherited field so the sheet listener and the dismiss
        // listener can close the same instance.
        this.dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
			.setTitle(R.string.BTN_OPTIONS)
			.setView(actionSheet)
			.show();
        // Any dismissal re-enables the clear button. A tap outside the sheet ends here instead of
        // in ActionSheetListener.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (clearButtonText != null)
					clearButtonText.setEnabled(true);
				
				RegularTransactionsTableViewCell.this.dialog.dismiss();
			}
		});
	}

	private void tapVoidChequeButton(){
		
		// Unvoiding applies at once. Voiding needs a cheque number, permission from
		// isCanVoidTransaction and a confirmation. Both paths run the same order: set the flag,
		// update the cheque status and the entity, invalidate the account's balance cache, post
		// the balance and transaction change notifications, then save.
		final Transaction transactionForAction = getTransaction();
		if (transactionForAction == null)
			return;

		if (transactionForAction.isVoidCheque()){
			transactionForAction.setIsVoidCheque(false);
			ObdeTraManager.sharedManager().updateVoidChequeStatus(transactionForAction);
			ObdeTraManager.sharedManager().updateEntity(transactionForAction);
			
			// Needs the transaction to have an account. The cache is dropped before the balance
			// notification goes out, so observers that read the balance get a fresh value.
			transactionForAction.getAccount().invalidateBalanceCache();
			ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", 
					transactionForAction.getAccount());
			
			ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transactionForAction);
			
			ObdeTraManager.sharedManager().saveData();
		}else{
			if (transactionForAction.getCheckbookChartNumber() != null && transactionForAction.getCheckbookChartNumber().length() > 0) {
				
				if (transactionForAction.isCanVoidTransaction()){
					
					new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
						.setTitle(R.string.TXT_ALERT_VOID_CHEQUE)
						.setNegativeButton(R.string.BTN_DISMISS, null)
				        .setPositiveButton(R.string.BTN_VOID_CHEQUE, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	transactionForAction.setIsVoidCheque(true);
								ObdeTraManager.sharedManager().updateVoidChequeStatus(transactionForAction);
								ObdeTraManager.sharedManager().updateEntity(transactionForAction);
								
								transactionForAction.getAccount().invalidateBalanceCache();
								ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", 
										transactionForAction.getAccount());
								
								ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transactionForAction);
								ObdeTraManager.sharedManager().saveData();
				              }
				          })
				        .show();
				}
			}
		}	
	}
	
	private void wantViewTransactionImage(){
		// The viewer opens even with no bound transaction, just without the "transaction" extra. A
		// transfer's deposit side shows the sender's images, matching getNumberOfImages.
		final Transaction transactionWithImages = getTransaction();
		
		Intent imagesIntent = new Intent(getContext(), ImagesViewerActivity.class);
		if (transactionWithImages != null){
			if (transactionWithImages.getTransactionType().equals("TransferDepositTransaction"))
				imagesIntent.putExtra("transaction", transactionWithImages.getSenderTransaction());
			else
				imagesIntent.putExtra("transaction", transactionWithImages);
		}
		getContext().startActivity(imagesIntent);
	}
	
	
	public boolean isSelectedCell() {
		return isSelectedCell;
	}

	/**
	 * A selected normal cell gets the selected drawable, and a selected quick-transaction cell
	 * gets a flat grey. An unselected cell alternates by row parity: indexPath 4 uses alternative1
	 * and 5 uses alternative2.
	 */
	public void setSelectedCell(boolean isSelectedCell, boolean isQuickTransactionCell) {
		this.isSelectedCell = isSelectedCell;
		if (isSelectedCell && !isQuickTransactionCell){
			parentView.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.bgd_cell_selected);
		}else{
			if (isSelectedCell && isQuickTransactionCell){
				parentView.setBackgroundColor(this.getResources().getColor(com.brivivik.androidphone_free.R.color.grey230));
			}else{
				if (this.indexPath % 2 == 0)
					parentView.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.bgd_cell_alternative1);
				else
					parentView.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.bgd_cell_alternative2);
			}
		}
	}
	
	@Override
	protected void commonInit() {
		super.commonInit();
		
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(com.brivivik.androidphone_free.R.layout.cell_accounts_transactions, this, false);
		addView(view);
		//
		this.parentView = (RelativeLayout)view.findViewById(com.brivivik.androidphone_free.R.id.parentView);
		this.markNewLabel = (TextView)view.findViewById(com.brivivik.androidphone_free.R.id.markNewLabel);
		this.statusImage = (ImageView)view.findViewById(com.brivivik.androidphone_free.R.id.statusImage);
		this.statusImage.setOnClickListener(this);
		this.categoryFrame = (ImageView)view.findViewById(com.brivivik.androidphone_free.R.id.categoryFrame);
		this.iconImageView = (ImageView) view.findViewById(com.brivivik.androidphone_free.R.id.iconImageView);

		this.categoryFrame.setOnClickListener(this);
		this.detailLabel0 = (TextView)view.findViewById(com.brivivik.androidphone_free.R.id.detailLabel0);
		this.detailLabel1 = (TextView)view.findViewById(com.brivivik.androidphone_free.R.id.detailLabel1);
		this.amountLabel = (TextViewAutoShrinkable)view.findViewById(com.brivivik.androidphone_free.R.id.amountLabel);
		this.runningBalanceLabel = (TextViewAutoShrinkable)view.findViewById(com.brivivik.androidphone_free.R.id.runningBalanceLabel);
		this.expenseImageView = view.findViewById(com.brivivik.androidphone_free.R.id.expenseImageView);
		this.imgIsReconciled = view.findViewById(com.brivivik.androidphone_free.R.id.imgIsReconciled); // to indicate if is reconciled transaction

		this.containerCategoryIcon = (RelativeLayout) view.findViewById(com.brivivik.androidphone_free.R.id.containerCategoryIcon);
		
		actionSheetListener = new ActionSheetListener();
		
		isCellInSecondState = false;
		
		// isInEditMode() is true inside layout preview tools, where the app's custom fonts are not
		// loaded.
		if (!isInEditMode())
			GraphicsHelper.applyCustomFont(getContext(), this);
		
		// Expanded cell view
		this.viewForSelectedState = li.inflate(com.brivivik.androidphone_free.R.layout.cell_accounts_transactions_bottom, this, false);
		// A height of 1 px keeps the closed panel in the layout but invisible. The open and close
		// animations and the no-animation setters all use 1 as the closed height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		params.addRule(RelativeLayout.BELOW, com.brivivik.androidphone_free.R.id.viewTop);
		parentView.addView(viewForSelectedState, params);
		
		this.detailLabel2Icon = (ImageView) viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.detailLabel2Icon);
		GraphicsHelper.filledImageFrom(detailLabel2Icon, getResources().getColor(com.brivivik.androidphone_free.R.color.greyCellIconText));
		
		this.detailLabel2 = (TextView)viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.detailLabel2);
		this.detailLabel3Icon = (ImageView) viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.detailLabel3Icon);
		GraphicsHelper.filledImageFrom(detailLabel3Icon, getResources().getColor(com.brivivik.androidphone_free.R.color.greyCellIconText));
		
		this.detailLabel3 = (TextView)viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.detailLabel3);
		this.detailLabel4Icon = (ImageView) viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.detailLabel4Icon);
		GraphicsHelper.filledImageFrom(detailLabel4Icon, getResources().getColor(com.brivivik.androidphone_free.R.color.greyCellIconText));
		
		this.detailLabel4 = (TextView)viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.detailLabel4);
		
		this.imagesButtonText = (TextView)viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.imagesButtonText);
		imagesButtonText.setOnClickListener(this);
		
		this.duplicateButtonText = (TextView)viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.duplicateButtonText);
		duplicateButtonText.setOnClickListener(this);
		
		this.deleteButtonText = (TextView)viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.deleteButtonText);
		deleteButtonText.setOnClickListener(this);
		
		this.clearButtonText = (TextView)viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.clearButtonText);
		clearButtonText.setOnClickListener(this);
		
		this.expenseImageView2 = viewForSelectedState.findViewById(com.brivivik.androidphone_free.R.id.expenseImageView2);

		// Once registered, notifDetected receives MWM_EVENT_IMAGE_DOWNLOADED events for any
		// transaction and filters them itself.
		ObdeTraManager.addObserver(this, "MWM_EVENT_IMAGE_DOWNLOADED");
		
		if (!isInEditMode())
			GraphicsHelper.applyCustomFont(getContext(), viewForSelectedState);
	}
	
	/**
	 * Merges the icons of every category into one bitmap, or uses the plain icon when merging
	 * gives null, and tints it white. It then colours the circle and the two side bars by type.
	 * Expense, income and refund use the sign of the amount. Transfers and budget transfers use
	 * the sign, with light blue when the amount is zero or null. All other types use light blue.
	 * Budget transfers are then overridden by their direction relative to this cell's budget.
	 */
	protected void setupCategoryIconsAndExpenseType(){
		
		int transactionType = this.transactionType();
		
		ArrayList<Integer> listIcons = new ArrayList<Integer>();
		Bitmap bitmap;
		for(String imageName : transaction.categoriesImageNames()){
			listIcons.add(Integer.valueOf(AppDelegate.getContext().getImgCategoryResourceID(imageName)));
		}
		
		
		int sizeOfIcon = (int)getResources().getDimension(com.brivivik.androidphone_free.R.dimen.sizeIconCategory);
		bitmap = GraphicsHelper.mergeCategoryIcons(getContext(), listIcons, sizeOfIcon);
		
		if(bitmap != null)
			this.iconImageView.setImageBitmap(bitmap);
		else
			this.iconImageView.setImageResource(com.brivivik.androidphone_free.R.drawable.mw2_category_icon_179); // plain
		
		
		GraphicsHelper.filledImageFrom(iconImageView, getResources().getColor(com.brivivik.androidphone_free.R.color.white));
		this.categoryFrame.setImageResource(com.brivivik.androidphone_free.R.drawable.shape_circle_grey);

		
		if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeExpense || 
				transactionType == Transaction.TransactionTypeEnum.TransactionTypeIncome || 
				transactionType == Transaction.TransactionTypeEnum.TransactionTypeRefund){
			
			// Zero means zero at the precision of the account currency. It needs a non-null
			// amount, account and currency name, and otherwise counts as not zero.
			boolean transactionAmountIsZero = ((this.transaction.getAmount() != null && this.transaction.getAccount() != null && this.transaction.getAccount().getCurrencyName() != null)
					&&(NumberFormatHelper.isCurrencyNumberZero(this.transaction.getAmount(), this.transaction.getAccount().getCurrencyName())));
			
			
			// A zero amount is never counted as negative, so it takes the green colours.
			boolean isLessThanZero = ((this.transaction.getAmount() != null) && (this.transaction.getAmount() < 0) && (!transactionAmountIsZero));
			
			expenseImageView.setBackgroundResource(isLessThanZero ? com.brivivik.androidphone_free.R.color.red_category_circle : com.brivivik.androidphone_free.R.color.green_category_circle);
			expenseImageView2.setBackgroundResource(isLessThanZero ? com.brivivik.androidphone_free.R.color.red_category_circle : com.brivivik.androidphone_free.R.color.green_category_circle);

			
			// -1 marks "no colour found yet". A DTO takes its first category's colour, or 0 or 3
			// by sign when it has no categories. Otherwise the main category's imageColorNum is
			// used. If none is found, the colour falls back to the sign.
			int iconColor = -1;
			if (transaction instanceof TransactionDTO)
			{
				if (((TransactionDTO)transaction).getCategoriesArray().size() > 0) 
					iconColor = ((TransactionDTO)transaction).getCategoriesArray().get(0).getImageColorNum();
				else 
					iconColor = (isLessThanZero ? 0 : 3);
			
			}
			if (iconColor == -1)
				iconColor = transaction.mainCategory() != null ? transaction.mainCategory().imageColorNum() : -1;
			
			if (iconColor >= 0)
				GraphicsHelper.filledIconBackgroundCircle(categoryFrame, iconColor);
			else
				GraphicsHelper.filledIconBackgroundCircle(categoryFrame, isLessThanZero ? 0 : 3); //make circle in colorIndex 3 (green) as default
			
			
		}else if (this.transaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer){
			
			// A transfer into the account (positive) gets green bars and index 3, and a transfer
			// out gets red bars and index 0. A zero or null amount clears the bars and tints the
			// circle light blue.
			expenseImageView.setBackgroundResource((this.transaction.getAmount() != null && this.transaction.getAmount() > 0) ? com.brivivik.androidphone_free.R.color.green_category_circle : com.brivivik.androidphone_free.R.color.red_category_circle);
			expenseImageView2.setBackgroundResource((this.transaction.getAmount() != null && this.transaction.getAmount() > 0) ? com.brivivik.androidphone_free.R.color.green_category_circle : com.brivivik.androidphone_free.R.color.red_category_circle);
			
			if (this.transaction.getAmount() != null && this.transaction.getAmount() > 0){
				GraphicsHelper.filledIconBackgroundCircle(categoryFrame, 3);
			}else if (this.transaction.getAmount() != null && this.transaction.getAmount() < 0){
				GraphicsHelper.filledIconBackgroundCircle(categoryFrame, 0);
			}else{
				expenseImageView.setBackgroundResource(0);
				expenseImageView2.setBackgroundResource(0);
				GraphicsHelper.filledIconBackgroundCircleWithArgbColor(categoryFrame, ContextCompat.getColor(getContext(), com.brivivik.androidphone_free.R.color.APP_COLOR_MW3_LIGHT_BLUE));
			}
		}else if (this.transaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget){
			
			expenseImageView.setBackgroundResource((this.transaction.getAmount() != null && this.transaction.getAmount() > 0) ? com.brivivik.androidphone_free.R.color.green_category_circle : com.brivivik.androidphone_free.R.color.red_category_circle);
			expenseImageView2.setBackgroundResource((this.transaction.getAmount() != null && this.transaction.getAmount() > 0) ? com.brivivik.androidphone_free.R.color.green_category_circle : com.brivivik.androidphone_free.R.color.red_category_circle);
			
			
			if (this.transaction.getAmount() != null && this.transaction.getAmount() > 0){
				GraphicsHelper.filledIconBackgroundCircle(categoryFrame, 3);
			}else if (this.transaction.getAmount() != null && this.transaction.getAmount() < 0){
				GraphicsHelper.filledIconBackgroundCircle(categoryFrame, 0);
			}else{
				expenseImageView.setBackgroundResource(0);
				expenseImageView2.setBackgroundResource(0);
				GraphicsHelper.filledIconBackgroundCircleWithArgbColor(categoryFrame, ContextCompat.getColor(getContext(), com.brivivik.androidphone_free.R.color.APP_COLOR_MW3_LIGHT_BLUE));
			}
		}else{
			expenseImageView.setBackgroundResource(0);
			expenseImageView2.setBackgroundResource(0);
			GraphicsHelper.filledIconBackgroundCircleWithArgbColor(categoryFrame, ContextCompat.getColor(getContext(), com.brivivik.androidphone_free.R.color.APP_COLOR_MW3_LIGHT_BLUE));
		}
		
		// Budget transfers ignore the sign colouring above. A DTO provides its own budget and a
		// stored transaction uses getBudgetFrom().
		if ((transaction instanceof Transaction) && (transaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget)){
			Budget budgetToUse = (RegularTransactionsTableViewCell.this.transaction instanceof TransactionDTO) ? 
					((TransactionDTO)RegularTransactionsTableViewCell.this.transaction).getBudget() 
					: RegularTransactionsTableViewCell.this.transaction.getBudgetFrom();
			
			// Compared with ==, so only the same Budget object held in this.budget gets the
			// expense colours. Any other object, null included, gets the deposit colours.
			if (budgetToUse == budget){
				//expense
				expenseImageView.setBackgroundResource(com.brivivik.androidphone_free.R.color.red_category_circle);
				expenseImageView2.setBackgroundResource(com.brivivik.androidphone_free.R.color.red_category_circle);
				GraphicsHelper.filledIconBackgroundCircle(categoryFrame, 0);
			}
			else{
				//deposit
				expenseImageView.setBackgroundResource(com.brivivik.androidphone_free.R.color.green_category_circle);
				expenseImageView2.setBackgroundResource(com.brivivik.androidphone_free.R.color.green_category_circle);
				GraphicsHelper.filledIconBackgroundCircle(categoryFrame, 3);
			}
		}
	}

	@Override
	public void setCellStateFirst() {
		
		// Closes the panel from its open pixel height to 1 over 250 ms. isAnimating is true while
		// it runs, and isCellInSecondState drops to false only when the animation ends.
		GraphicsHelper g = new GraphicsHelper();
		GraphicsHelper.ExpandHeightAnimation animation = g.new ExpandHeightAnimation(viewForSelectedState, 
				(int) GraphicsHelper.pxFromDp(getContext(), getCellHeightExpanded()), 1, 250);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				RegularTransactionsTableViewCell.this.isAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				RegularTransactionsTableViewCell.this.isAnimating = false;
				RegularTransactionsTableViewCell.this.isCellInSecondState = false;
			}
		});
		viewForSelectedState.startAnimation(animation);
	}

	@Override
	public void setCellStateSecond() {
		// Panel contents and button labels are prepared before the opening animation starts, so
		// the panel does not reveal stale text.
		setupBottomPart();

		updateOptionsButtons();
		
		GraphicsHelper g = new GraphicsHelper();
		// Kept in a field so cancelExpandAnimation can stop it. It grows from 1 pixel to the open
		// height over 250 ms, and isCellInSecondState becomes true only at the end.
		animationForSecondState = g.new ExpandHeightAnimation(viewForSelectedState, 1, 
				(int) GraphicsHelper.pxFromDp(getContext(), getCellHeightExpanded()), 250);
		animationForSecondState.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				RegularTransactionsTableViewCell.this.isAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				RegularTransactionsTableViewCell.this.isAnimating = false;
				RegularTransactionsTableViewCell.this.isCellInSecondState = true;
			}
		});
		animationForSecondState.reset();
		viewForSelectedState.startAnimation(animationForSecondState);
	}
	
	protected void updateOptionsButtons(){	
		
		// Sets one of three layouts for the panel's button row. A forecasted report row gets
		// Execute and Skip with delete hidden and weight sum 2. Investment rows get Edit with
		// delete shown and weight sum 3. Everything else gets Options with delete hidden and
		// weight sum 2.
		String tranType = getTransactionType();
		// When the type is null, the previous binding's labels stay as they were.
		if (tranType == null)
			return;
		
		// Reset first because an earlier forecasted binding may have relabelled it to Skip.
		duplicateButtonText.setText(R.string.BTN_DUPLICATE);
		
		if(transaction instanceof TransactionDTO && (transaction.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0){
			
			clearButtonText.setText(R.string.BTN_EXECUTE);
			duplicateButtonText.setText(R.string.BTN_SKIP_SCHEDULED_TRANSACTION);
			deleteButtonText.setVisibility(View.GONE);
			clearButtonText.setVisibility(View.VISIBLE);
			duplicateButtonText.setVisibility(View.VISIBLE);
			
            LinearLayout ll = (LinearLayout)(deleteButtonText.getParent());
            ll.setWeightSum(2.0f);
            
        }  
		else if (tranType.equals("InvestmentBuyTransaction")
				|| tranType.equals("InvestmentSellTransaction")
				|| tranType.equals("InvestmentExchangeTransaction")){
			// Edit
			clearButtonText.setText(R.string.BTN_EDIT);
			deleteButtonText.setVisibility(View.VISIBLE);
			
            LinearLayout ll = (LinearLayout)(deleteButtonText.getParent());
            ll.setWeightSum(3.0f);
		}
		else{
			deleteButtonText.setVisibility(View.GONE);
			
            LinearLayout ll = (LinearLayout)(deleteButtonText.getParent());
            ll.setWeightSum(2.0f);
			
			clearButtonText.setText(R.string.BTN_OPTIONS);
		}
	}
	
	public void cancelExpandAnimation(){
		// Stops only the opening animation. The closing animation from setCellStateFirst is not
		// kept in a field.
		if (animationForSecondState != null)
			animationForSecondState.cancel();
	}
	
	/**
	 * Empty hook called just before the panel opens, both animated and not. Subclasses can fill
	 * it.
	 */
	protected void setupBottomPart(){
		
	}

	protected void setupBottomPartData(){
		
		// For forecasted rows, Execute and Skip are enabled only when the row's date equals the
		// scheduled transaction's first waiting-execute date. Later occurrences, and rows without
		// an original scheduled transaction, stay disabled.
		if ((transaction.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0) {
			
			boolean isAbleToScheduledWaitingExecute= false;
			if ((transaction instanceof TransactionDTO) && ((TransactionDTO)transaction).getOriginalScheduledTansaction() != null){
				
				TransactionDTO dto = (TransactionDTO)transaction;
				
				if (dto.getOriginalScheduledTansaction().firstWaitingExecuteDate().compareTo(dto.getDate()) == 0)
					isAbleToScheduledWaitingExecute = true;
			}
			
			this.clearButtonText.setEnabled(isAbleToScheduledWaitingExecute);
			this.duplicateButtonText.setEnabled(isAbleToScheduledWaitingExecute);
        
        }else 
        	if (getTransactionType().equals("RefundTransaction") 
        			|| getTransactionType().equals("ReconcileTransaction")
        			|| isForecastTransaction()){
			this.duplicateButtonText.setEnabled(false);
		}else{
			this.duplicateButtonText.setEnabled(true);
		}
		
		// Shows the image count on the images button, for example "3". With no images the button
		// is invisible and its text is set to "0".
		int imagesCount = getNumberOfImages();
		if (imagesCount > 0){
			this.imagesButtonText.setVisibility(View.VISIBLE);
			this.imagesButtonText.setText(Integer.toString(imagesCount));
		}else{
			this.imagesButtonText.setVisibility(View.INVISIBLE);
			this.imagesButtonText.setText("0");
		}

		
		Account account = getTransactionAccount();
		// The checkbook line in detailLabel4 appears only for non-reconcile rows on non-cash
		// accounts that have the checkbook register enabled and a non-empty cheque number.
		if (!getTransactionType().equals("ReconcileTransaction")){
			
			if (account != null && !account.getAccountType().equals("CashAccount")){
				if (account.getEnableCheckbookRegister() && getTransactionCheckbookChartNumber() != null && !getTransactionCheckbookChartNumber().equals("")){
					
					if (getTransactionCheckbookChartNumber() != null){
						detailLabel4Icon.setVisibility(View.VISIBLE);
						detailLabel4.setVisibility(View.VISIBLE);
						detailLabel4.setText(String.format("%s: %s", getResources().getString(com.brivivik.androidphone_free.R.string.LBL_CHECKBOOK_NUMBER), getTransactionCheckbookChartNumber()));
					}
				}
			}
		}
	}
	
	
	/*=====================================================================================*
	 *  Public methods																	   *
	 *=====================================================================================*/
	
	@Override
	public void setCellStateFirstWithoutAnimation(){
		// Sets the closed 1-pixel height directly and asks for a new layout, with no animation and
		// no isAnimating change.
		viewForSelectedState.getLayoutParams().height =  1;
		viewForSelectedState.requestLayout();
		
		isCellInSecondState = false;
	}
	
	@Override
	public void setCellStateSecondWithoutAnimation(){
		// The open-state counterpart: runs the setup hook, sets the open pixel height, refreshes
		// the button labels and marks the second state straight away.
		setupBottomPart();
		
		viewForSelectedState.getLayoutParams().height = (int) GraphicsHelper.pxFromDp(getContext(), getCellHeightExpanded());
		viewForSelectedState.requestLayout();
        
        updateOptionsButtons();
		isCellInSecondState = true;
	}
	
	
	/**
	 * Redraws the labels and icons from the transaction the cell already shows.
	 */
	public void refreshCell() {
		// Runs getData then setData again on the calling thread, using the arranger, budget and
		// account already bound.
		SetupDataTask task = new SetupDataTask();
		task.getData();
		task.setData();
	}
	
	/**
	 * Sets the cell data for a transaction shown within a budget.
	 */
	public void setTransaction(Transaction trans, Budget budget, int indexPath)
	{
		// budget and transactionAccount are set before the private setTransaction because getData
		// reads both. After binding, the amount label is overwritten with budget-relative figures.
		this.budget = budget;
		this.transactionAccount = trans.getAccount();
		this.setTransaction(trans, indexPath);
		
		if (transactionAccount != null){
			// On top of setClickable in the private setTransaction, the views are also enabled
			// only when the account supports unclearing. With no account they stay enabled.
			this.statusImage.setEnabled(transactionAccount.supportTransactionUnClearing());
			this.categoryFrame.setEnabled(transactionAccount.supportTransactionUnClearing());
		}else{
			this.statusImage.setEnabled(true);
			this.categoryFrame.setEnabled(true);
		}
		
		// In the partial case, amountLabel shows the budget's share and runningBalanceLabel shows
		// the "out of" total. In the full case, the running label is hidden.
		if(isBudgetForPartialTransactionAmount()){
			StringBuilder out1Str = new StringBuilder();
			StringBuilder out2Str = new StringBuilder();
			makeBudgetFormat(out1Str, out2Str);
			setAmountLabelText(out1Str.toString());
			runningBalanceLabel.setText(out2Str);
			runningBalanceLabel.setVisibility(View.VISIBLE);
		}else{
			if(transaction.getTransactionType().equals(128) == false){
				// The budget figure is negated, so a value of 25 from expensesOnTransaction shows
				// as -25. A refund then takes the absolute value and shows 25.
				double amount = budget.expensesOnTransaction(trans);
				amount = -amount;
				
				if (transaction.getTransactionType().equals("RefundTransaction"))
				{
					// Refund
					amount = Math.abs(amount);
				}
				
				setAmountLabelText(NumberFormatHelper.formatTransactionCellAmount(amount, budget.getCurrencyName()));
				runningBalanceLabel.setVisibility(View.GONE);
			}
		}
		
		// Applied again because the amount label was just rewritten.
		setupAmountAndBalanceStyle();
	}
	
	public void setTransactionWithBalance(Transaction trans, int indexPath, Double balance)
	{
		// Sets the same fields as the private setTransaction, plus transactionAccount, which
		// getData needs before the arranger runs.
		this.indexPath = indexPath;
		this.transaction = trans;
		this.transactionId = transaction.getId();
		this.transactionAccount = transaction.getAccount();
		
		this.setTransaction(trans, indexPath);

		//if is not InvestmentExchangeTransaction we can display running balance
		if (!transaction.getTransactionType().equals("InvestmentExchangeTransaction")){
					
			if (transactionAccount != null && transactionAccount.isForexAccount()){
				runningBalanceLabel.setText("");		
				runningBalanceLabel.setVisibility(View.GONE);
			}else{
				
				// Needs a host, because its settings decide whether the column shows at all, and
				// the host can also suppress it through ignoreRunningBalance.
				if (transactionAccount != null && mOnTransactionsTableViewCell.getAppSettings().getShowRunningBalance() && !mOnTransactionsTableViewCell.ignoreRunningBalance()){
					
					if (balance != null){
				    	
				    	// Shows "-" in place of a balance for pending transactions on an account
				    	// that displays cleared balances only, and for void cheques.
				    	if (((transactionAccount.getBalanceDisplayMode() != null && transactionAccount.getBalanceDisplayMode() == Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared) && (transaction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending)) 
				    			|| ( transaction.isVoidCheque()) 
				    			|| (!mOnTransactionsTableViewCell.getCurrencyNeedToDisplay() && !mOnTransactionsTableViewCell.getAppSettings().getShowRunningBalance() ))
				    	{
				    		runningBalanceLabel.setText(("-"));
				    	}else{
				    		// Formats the balance in the account currency and appends the code
				    		// when the host asks, for example "1,200.00 USD". A negative balance
				    		// is drawn in the red category colour and any other in black.
				    		String runningBalanceStr = NumberFormatHelper.formatTransactionRuningBalance(balance, transactionAccount.getCurrencyName());
				    		runningBalanceStr = mOnTransactionsTableViewCell.getCurrencyNeedToDisplay() ? String.format("%s %s", runningBalanceStr, transactionAccount.getCurrencyName()) : runningBalanceStr;
				    		runningBalanceLabel.setText(runningBalanceStr);
	
				    		if (balance < 0){ 
				    			runningBalanceLabel.setTextColor(getResources().getColor(com.brivivik.androidphone_free.R.color.red_category_circle));
				    		}else{
				    			runningBalanceLabel.setTextColor(getResources().getColor(com.brivivik.androidphone_free.R.color.black_text));
				    		}
				    	}
						
					}else{
						// A null balance leaves the label empty but still visible, so the column
						// keeps its width.
						runningBalanceLabel.setText("");
					}
					
					runningBalanceLabel.setVisibility(View.VISIBLE);
				}else{
					runningBalanceLabel.setText("");
					runningBalanceLabel.setVisibility(View.GONE);
				}
			}
		}
		// Runs for every type so the auto-shrink label fits whatever text it now holds.
		runningBalanceLabel.resizeText();
	}
	
	protected void setupAmountAndBalanceStyle(){
		// Forecasted rows use the current typeface in italic style. Other rows set the main font
		// again, which also removes italics left by an earlier forecasted binding of this cell.
		if (transaction.isForecasted()){
			amountLabel.setTypeface(amountLabel.getTypeface(), Typeface.ITALIC);
			runningBalanceLabel.setTypeface(runningBalanceLabel.getTypeface(), Typeface.ITALIC);
		}else{
			amountLabel.setTypeface(AppDelegate.getContext().getFontMain());
			runningBalanceLabel.setTypeface(AppDelegate.getContext().getFontMain());
		}
	}
	
	public void setupCellForSearchInAllAccounts(boolean displayInAllAccounts){
		// Adds a line "label: account name (currency)" to the first hidden slot among
		// detailLabel0, 2, 3 and 4, using a fixed icon. If a visible slot already shows that exact
		// line, it returns. If no slot is free, detailLabel4 is overwritten.
		this.isCellDisplayingInAllAccounts = displayInAllAccounts;
		
		if (displayInAllAccounts){
			List<TextView> labels = new ArrayList<TextView>();
			labels.add(detailLabel0);
			labels.add(detailLabel2);
			labels.add(detailLabel3);
			labels.add(detailLabel4);
			
			List<ImageView> icons = new ArrayList<ImageView>();
			// Slot 0 gets a detached ImageView so the four lists stay aligned by index. Setting
			// that view's image has no visible effect.
			ImageView dummyImage = new ImageView(getContext());
			icons.add(dummyImage);
			icons.add(detailLabel2Icon);
			icons.add(detailLabel3Icon);
			icons.add(detailLabel4Icon);
			
			String s = String.format("%s: %s (%s)",
					 	getResources().getString(com.brivivik.androidphone_free.R.string.LBL_RECONCILE_LBL1),
					 	transaction.getAccount() != null ? transaction.getAccount().getName() : "",
			           	transaction.getAccount() != null ? transaction.getAccount().getCurrencyName() : "");
			
			boolean added = false;
			for (int i = 0; i < labels.size(); i++)
				if (labels.get(i) != null && icons.get(i) != null){
					if (labels.get(i).getVisibility() == View.VISIBLE && labels.get(i).getText().equals(s)){
						added = true;
						return;
					}
					
					if (labels.get(i).getVisibility() != View.VISIBLE){
						labels.get(i).setText(s);
						labels.get(i).setVisibility(View.VISIBLE);
						icons.get(i).setImageResource(com.brivivik.androidphone_free.R.drawable.mw2_category_icon_014);
						icons.get(i).setVisibility(View.VISIBLE);
						added = true;
						break;
					}
				}
			
			// The fallback changes text and icon only and leaves detailLabel4's visibility as it
			// was.
			if (!added){
				
				detailLabel4.setText(s);
				detailLabel4Icon.setImageResource(com.brivivik.androidphone_free.R.drawable.mw2_category_icon_014); 
			}
		}
	}
	
	@Override
	protected int getNumberOfImages(){
		// The deposit side of a transfer counts the images stored on its sender transaction, and 0
		// when there is no sender. Every other type counts its own images.
		int imagesCount;  
		if (transaction.getTransactionType().equals("TransferDepositTransaction")){
			Transaction senderTransaction = transaction.getSenderTransaction();
			imagesCount = (senderTransaction != null) ? senderTransaction.getNumberOfImagesStoredOnDevice() : 0;
		}else{
			imagesCount = transaction.getNumberOfImagesStoredOnDevice();	
		}
		
		return imagesCount;
	}
	
	protected int getCellHeightExpanded()
	{
		// Overridable height used by both animations and by the setters without animation.
		return CELL_HEIGHT_EXPANDED;
	}
	
	public void setOnTransactionsTableViewCell(
			OnTransactionsTableViewCell onTransactionsTableViewCell) {
		// Must be set before any binding. getData, setTransactionWithBalance and the edit and
		// duplicate hooks read this host.
		this.mOnTransactionsTableViewCell = onTransactionsTableViewCell;
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}
	
	
	public TextView getAmountLabel() {
		return amountLabel;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	@Override
	protected Account getTransactionAccount(){
		return transactionAccount;
	}
	
	@Override
	protected Double getTransactionAmount(){
		return transaction.getAmount();
	}
	
	// type 4 is combined with 1 for a positive amount and with 2 otherwise
	@Override
	protected int transactionType(){
		// Only plain transfers are changed. A transfer of 100 gets the Income bit added. A
		// transfer of -100 or 0 gets the Expense bit. Every other type is returned as stored.
		if (transaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer){

			if (transaction.getAmount() > 0){
				return transaction.transactionType() | Transaction.TransactionTypeEnum.TransactionTypeIncome;
			}else{
				return transaction.transactionType() | Transaction.TransactionTypeEnum.TransactionTypeExpense;
			}
		}else{
			return transaction.transactionType();
		}
	}
	
	protected boolean isForecastTransaction(){
		// Returns false here. A subclass that returns true disables the duplicate button in
		// setupBottomPartData.
		return false;
	}
	
	
	/*=====================================================================================*
	 *  Helper interface																   *
	 *=====================================================================================*/
	
	public interface OnTransactionsTableViewCell {
		/**
		 * The two ActionStarted hooks receive the prepared intent before the edit or duplicate
		 * form starts. getAppSettings, getCurrencyNeedToDisplay and ignoreRunningBalance are read
		 * while binding to build descriptions and running balances.
		 */
		public void wantEditTransactionActionStarted(RegularTransactionsTableViewCell cell, Transaction transaction, Intent editIntent);
		public void wantDuplicateTransactionActionStarted(RegularTransactionsTableViewCell cell, Transaction transaction, Intent duplicateIntent);
		public void wantMakeScheduledTransaction(RegularTransactionsTableViewCell cell, Transaction transaction);
		public AppSettings getAppSettings();
		public boolean getCurrencyNeedToDisplay();
		public Account getAccount();
		public boolean ignoreRunningBalance();
	}
	
	public static interface OnItemClickListener {
		/**
		 * Called by tapStatusButton once a status change has been handled or its confirmation
		 * opened.
		 */
		public void onStatusClick();
	}
	
	/*=====================================================================================*
	 *  Notifications																	   *
	 *=====================================================================================*/
	
	@Override
	public void notifDetected(String name, Object object, Object data) {
		
		// Reacts only to image downloads whose object equals this cell's transaction. It rebinds
		// through the private setTransaction, so the budget overload's amount rewrite and the
		// running balance of setTransactionWithBalance are not redone. The work is posted with
		// runOnUiThread, so views change on the main thread whatever thread posted the event.
		if (name.equals("MWM_EVENT_IMAGE_DOWNLOADED"))
		{
			Transaction transaction = (Transaction)object;
			if (transaction.equals(this.transaction))
				((Activity)getContext()).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setTransaction(RegularTransactionsTableViewCell.this.transaction, RegularTransactionsTableViewCell.this.indexPath);
					}
				});

		}
	}
	
	/*=====================================================================================*
	 *  Callbacks																   *
	 *=====================================================================================*/
	
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reads the cell's transaction when the button is pressed, not when the dialog was
			// built. Only the positive button deletes, with balance recalculation done by the
			// shared manager.
			Transaction t = getTransaction();
			if (t == null){
				return;
			}
			
			if(which == DialogInterface.BUTTON_POSITIVE){
				
				ObdeTraManager.sharedManager().deleteTransactionWithBalanceRecalculation(t);
			}
		}
	};

	
	/**
	 * Dispatches a sheet tap by comparing the tapped title with the same localized strings
	 * tapOptionsButton added, so the order of entries does not matter. Every non-null tap ends by
	 * re-enabling the clear button and dismissing the options dialog.
	 */
	private class ActionSheetListener implements ActionSheetLikeViewButtons.OnActionSheetListener{

		@Override
		public void onActionSheetClickedButtonAtIndex(
				ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
			
			final Transaction transactionOnCell = getTransaction();
			if (transactionOnCell == null)
				return;
			
			String buttonTitles = actionSheet.getButtonNames()[buttonIndex];
			if (actionSheet.getButtonNames()[buttonIndex].equals(getResources().getString(R.string.BTN_EDIT))){
				tapEditTransaction();
			}else if (buttonTitles.equals(getResources().getString(R.string.BTN_UNVOID_CHEQUE)) ||
					  buttonTitles.equals(getResources().getString(R.string.BTN_VOID_CHEQUE))
					  ){
				tapVoidChequeButton();
			}else if (buttonTitles.equals(getResources().getString(R.string.BTN_DELETE))){
				wantDeleteTransaction();
			}else if (buttonTitles.equals(getResources().getString(R.string.BTN_SET_AS_CLEARED)) || 
					  actionSheet.getButtonNames()[buttonIndex].equals(getResources().getString(R.string.BTN_SET_AS_PENDING))){
				// Both toggle titles lead to tapClearButton, which picks clear or unclear from the
				// transaction's current status and not from the title.
				tapClearButton();
			}else if (buttonTitles.equals(getResources().getString(R.string.BTN_MAKE_SCHEDULED))){
				
				// Make scheduled is delivered by calling the activity's onActivityResult directly
				// with RESULT_OK; the context must be a ObdeTraActivity.
				ObdeTraActivity activity = (ObdeTraActivity)getContext();
				
				// The intent carries "showScheduledView" and the transaction to convert, with
				// request code 0.
				Intent intent = new Intent();
				intent.putExtra("showScheduledView", true);
				intent.putExtra("EXTRA_TRANSACTION_TO_CONVERT", transactionOnCell);
				
				activity.onActivityResult(0, Activity.RESULT_OK, intent);
			}else if(buttonTitles.equals(getResources().getString(com.brivivik.androidphone_free.R.string.LBL_REFUND)))
			{
				wantMakeRefundTransaction();
			}else if(buttonTitles.equals(getResources().getString(R.string.LBL_CONVERT_TO_REFUND)) )
			{
				wantMakeRefundFromIncome();
			}else if(buttonTitles.equals(getResources().getString(R.string.BTN_DUPLICATE))){
				wantDuplicateTransaction();
			}

			if (clearButtonText != null)
	        	clearButtonText.setEnabled(true);
	        // Dismissing also fires the dismiss listener set in tapOptionsButton, which enables
	        // the button again and dismisses the same dialog once more.
	        dialog.dismiss();
			
		}

		@Override
		public void onActionSheetClickedCancelButton(
				ActionSheetLikeViewButtons actionSheet) {
			// Cancel follows the same two steps as a normal tap, without running any action.
			if (clearButtonText != null)
				clearButtonText.setEnabled(true);
			dialog.dismiss();
		}
		
	}
	
	
	
	
	/*=====================================================================================*
	 *  AsyncTasks																   *
	 *=====================================================================================*/
	private class SetupDataTask extends AsyncTask<Boolean, Void, Boolean>{
		
		/**
		 * Filled by the arranger in the default path. Index 0 holds label texts and index 1 holds
		 * icon names, both matched by position to detailLabel0, 2, 3 and 4 in setData.
		 */
		private List<List<String>> labelsAndIconsArray;

		/**
		 * Computed by getData and read by setData. They start empty, so an unset amount shows as
		 * blank text.
		 */
		private String strDesc = "";
		private String strDetail = "";
		private String strAmount = "";
		private int transactionType = 0;
		
		private String amountLabelStr = null;
		private String detailLabel2Str = null;
		private String detailLabel3Str = null;
		
		private boolean hideMarkNewLabel = false;
		
		/**
		 * Captured from the cell's context when the task object is created. setData uses it to
		 * look up category icon resources.
		 */
		private AppDelegate delegate = (AppDelegate)getContext().getApplicationContext();
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			
			// Used only when the task is run as an AsyncTask. Then getData runs here at maximum
			// thread priority, and setData follows on the main thread in onPostExecute.
			// setTransaction and refreshCell call both methods directly instead.
			Thread currentThread = Thread.currentThread();
			currentThread.setPriority(Thread.MAX_PRIORITY);
			
			this.getData();
			
			return true;
		}
		
		@Override
		protected void onPreExecute(){
			numberOfAsyncTasksInAction++;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			this.setData();
			numberOfAsyncTasksInAction--;
		}
		
		void getData(){
			// The arranger gets the transaction first, because the date field and the label lists
			// below come from it.
			cellArranger.setTransaction(transaction);
			
			transactionType = transactionType();
			
			switch (transactionType) {
			case Transaction.TransactionTypeEnum.TransactionTypeInvestmentBuy:
			case Transaction.TransactionTypeEnum.TransactionTypeInvestmentSell:
				// Investment buy and sell need an account for the currency. They build the amount,
				// a description line, and a line in the form "shares, shares label x price + fee,
				// commission label".
				Account account = getTransactionAccount();
				amountLabelStr = NumberFormatHelper.formatTransactionCellAmount(getTransactionAmount(), account.getCurrencyName());
				
				detailLabel2Str = String.format(Locale.getDefault(), "%s: %s", getResources().getString(com.brivivik.androidphone_free.R.string.BTN_DESCRIPTION), transaction.getDesc().length() > 0 ? transaction.getDesc() : getResources().getString(com.brivivik.androidphone_free.R.string.BTN_NONE));
				
				String sharesString = NumberFormatHelper.formatNumber(transaction.getNumberOfShares(), 0, true);
				String pricePerShareString = NumberFormatHelper.formatAmountWithCurrency(NumberFormatHelper.formatTransactionCellAmount(transaction.getPricePerShare(), account.getCurrencyName()), account.getCurrencyName());
				String feeString = NumberFormatHelper.formatAmountWithCurrency(NumberFormatHelper.formatTransactionCellAmount(transaction.getFee(), account.getCurrencyName()), account.getCurrencyName());
				
				detailLabel3Str = String.format(Locale.getDefault(), "%s %s x %s + %s %s", sharesString, getResources().getString(R.string.LBL_SHARES), pricePerShareString, feeString, getResources().getString(R.string.LBL_COMMISSION));
				runningBalanceLabel.setVisibility(View.GONE);
				break;
				
			case Transaction.TransactionTypeEnum.TransactionTypeInvestmentExchange:
				// Exchange rows compute nothing here. setData builds their texts itself from the
				// from and to symbols.
				return;

			default:
				labelsAndIconsArray = cellArranger.getLabelsAndImagesForAllOptions();
				
				strDesc = Transaction.tableViewCellDescriptionString(mOnTransactionsTableViewCell.getAppSettings(), transaction);
				strDetail = cellArranger.getDateField();
				
				// Inside a budget, the partial case uses the first output of makeBudgetFormat.
				// Otherwise the amount is minus the budget expense, turned positive for refunds
				// and for budget transfers into this budget. A transfer of 40 from budget A to B
				// shows -40 in A's list and 40 in B's.
				if (budget != null)
				{
					if(RegularTransactionsTableViewCell.this.isBudgetForPartialTransactionAmount()){
						StringBuilder out1Str = new StringBuilder();
						StringBuilder out2Str = new StringBuilder();
						makeBudgetFormat(out1Str, out2Str);
						strAmount = out1Str.toString();
					}else{
						double amount = -Math.abs(budget.expensesOnTransaction(transaction));
						
						if (transaction.getTransactionType().equals("RefundTransaction"))
						{
							// Refund
							amount = Math.abs(amount);
						}
                        else if (transaction.getTransactionType().equals("TransferBudgetTransaction")){
                            if (!budget.equals(transaction.getBudgetFrom())){
                                amount = Math.abs(amount);
                            }
                        }
						strAmount = NumberFormatHelper.formatTransactionCellAmount(amount, budget.getCurrencyName());
						runningBalanceLabel.setVisibility(View.GONE);
					}
				}else{
					
					// With no budget, forex accounts show the original amount in the original
					// currency and other accounts show the account-currency amount. With no
					// account the amount stays blank.
					if (transactionAccount != null){
						Double transactionAmount = transaction.getAmount();	
						if (transactionAccount.getAccountType().equals("ForexAccount")){
							strAmount = NumberFormatHelper.formatTransactionCellAmount(transaction.getOriginalAmount(), transaction.getOriginalCurrency(), true);
						}else{
							strAmount = NumberFormatHelper.formatTransactionCellAmount(transactionAmount, transactionAccount.getCurrencyName());		
						}
					}
				}
				
				// The "new" marker is shown only while the transaction has a marked-as-new-since
				// date.
				hideMarkNewLabel = (transaction.getMarkedAsNewSinceDate() == null);
				
				break;
			}
			
			
		}
		
		public void setData(){
			
			Integer imageStatus = null;
			// A forecasted status wins over pending. A transaction that is neither hides the dot
			// but keeps its space in the layout.
			if ((transaction.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0){
				imageStatus = com.brivivik.androidphone_free.R.drawable.shape_circle_grey_with_border_white_2dp;
			}else if ((transaction.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusPending)!=0) {
				imageStatus = com.brivivik.androidphone_free.R.drawable.shape_circle_red_with_border_white_2dp;
			}
			
			if (imageStatus != null){
				statusImage.setImageResource(imageStatus);
				statusImage.setVisibility(View.VISIBLE);
			}else{
				statusImage.setVisibility(View.INVISIBLE);
			}
			
			// The user's app setting decides whether the whole category icon container is laid
			// out.
			if(ObdeTraManager.sharedManager().getUser().getAppSettings().useCategoryIconInForm() == false){
				containerCategoryIcon.setVisibility(View.GONE);
			}else{
				containerCategoryIcon.setVisibility(View.VISIBLE);
			}
			
			switch (transactionType) {
			case Transaction.TransactionTypeEnum.TransactionTypeInvestmentBuy:
			case Transaction.TransactionTypeEnum.TransactionTypeInvestmentSell:
				
				boolean isBuy = transactionType == 64;
				
				// The side for which isBuy holds gets red side bars, icon 284 and circle index 0.
				// The other side gets green bars, icon 283 and index 3.
				expenseImageView.setBackgroundResource(isBuy ? com.brivivik.androidphone_free.R.color.red_category_circle : com.brivivik.androidphone_free.R.color.green_category_circle);
				expenseImageView2.setBackgroundResource(isBuy ? com.brivivik.androidphone_free.R.color.red_category_circle : com.brivivik.androidphone_free.R.color.green_category_circle);
				
				int iconResource = isBuy ? com.brivivik.androidphone_free.R.drawable.mw2_category_icon_284 : com.brivivik.androidphone_free.R.drawable.mw2_category_icon_283;
				iconImageView.setImageResource(iconResource);
				GraphicsHelper.filledImageFrom(iconImageView, getResources().getColor(com.brivivik.androidphone_free.R.color.white));
				
				// buy = red circle
				GraphicsHelper.filledIconBackgroundCircle(categoryFrame, isBuy ? 0 : 3);
				
				detailLabel0.setText(transaction.getSymbol());
				detailLabel1.setText(cellArranger.getDateField());
				amountLabel.setText(amountLabelStr);
				
				detailLabel2.setVisibility(View.VISIBLE);
				detailLabel2.setText(detailLabel2Str);
				
				// Investment rows draw no icons in the panel, and detailLabel4 is emptied so an
				// older checkbook or account line does not remain.
				detailLabel2Icon.setImageDrawable(null);
				
				detailLabel3Icon.setImageDrawable(null);
				detailLabel3.setVisibility(View.VISIBLE);
				detailLabel3.setText(detailLabel3Str);
				
				detailLabel4Icon.setImageDrawable(null);
				detailLabel4.setText("");
				
				imagesButtonText.setVisibility(View.INVISIBLE);
				markNewLabel.setVisibility(View.GONE);
				break;
				
			case Transaction.TransactionTypeEnum.TransactionTypeInvestmentExchange:
				
				expenseImageView.setBackgroundResource(com.brivivik.androidphone_free.R.color.APP_COLOR_MW3_LIGHT_BLUE);
				expenseImageView2.setBackgroundResource(com.brivivik.androidphone_free.R.color.APP_COLOR_MW3_LIGHT_BLUE);
				iconImageView.setImageResource(com.brivivik.androidphone_free.R.drawable.mw2_category_icon_280);
				GraphicsHelper.filledImageFrom(iconImageView, getResources().getColor(com.brivivik.androidphone_free.R.color.white));
				GraphicsHelper.filledIconBackgroundCircleWithArgbColor(categoryFrame, ContextCompat.getColor(getContext(), com.brivivik.androidphone_free.R.color.APP_COLOR_MW3_LIGHT_BLUE));
				
				CurrenciesHelper h = CurrenciesHelper.sharedCurrenciesHelper();
				// Each side shows its currency code when the helper knows the symbol and the code
				// is non-empty. Otherwise the raw symbol is used, for example "X / Y" for two
				// unknown symbols.
				Currency fromCurrency = h.getCurrencyForCurrencyCode(transaction.getFromSymbol());
				Currency toCurrency = h.getCurrencyForCurrencyCode(transaction.getToSymbol());
				
				String fromText = fromCurrency != null && fromCurrency.code != null && fromCurrency.code.length() > 0 ? fromCurrency.code : transaction.getFromSymbol();
				String toText = toCurrency != null && toCurrency.code != null && toCurrency.code.length() > 0 ? toCurrency.code : transaction.getToSymbol();
				String fromTextToText = String.format("%s / %s", fromText, toText);
				detailLabel0.setText(fromTextToText);
				
				detailLabel1.setText(cellArranger.getDateField());
				
				detailLabel2Str = String.format("%s: %s", getContext().getString(com.brivivik.androidphone_free.R.string.BTN_DESCRIPTION), transaction.getDesc().length() > 0 ? transaction.getDesc() : getContext().getString(com.brivivik.androidphone_free.R.string.BTN_NONE));
				
				// Each side's amount includes its original fee and keeps up to 8 fraction digits,
				// so 1.5 shares plus a 0.01 fee shows as 1.51.
				String fromAmountString = NumberFormatHelper.formatNumberWithMaxFractionsLength((transaction.getFromNumberOfShares() + transaction.getFromOriginalFee()), 8, true); 
				String toAmountString = NumberFormatHelper.formatNumberWithMaxFractionsLength((transaction.getToNumberOfShares() + transaction.getToOriginalFee()), 8, true); 
				
				String fromAmount = NumberFormatHelper.formatAmountWithCurrency(fromAmountString, transaction.getFromSymbol());
				String to = NumberFormatHelper.formatAmountWithCurrency(toAmountString, transaction.getToSymbol());
				// Exchange rows put the from-amount in amountLabel and the to-amount in
				// runningBalanceLabel, which is why setTransactionWithBalance leaves that label
				// alone for this type.
				amountLabel.setText(fromAmount);
				runningBalanceLabel.setText(to);
				
				String originalAmountString = NumberFormatHelper.formatTransactionCellAmount(transaction.getOriginalFee(), transaction.getOriginalFeeCurrency()); 
				String originalFee = NumberFormatHelper.formatAmountWithCurrency(originalAmountString, transaction.getOriginalFeeCurrency());
				
				runningBalanceLabel.setVisibility(View.VISIBLE);
				detailLabel3Str = String.format("%s: %s", getContext().getString(R.string.LBL_COMMISSION), originalFee);
				detailLabel2.setVisibility(View.VISIBLE);
				detailLabel2.setText(detailLabel2Str);
				
				detailLabel2Icon.setImageDrawable(null);
				
				detailLabel3Icon.setImageDrawable(null);
				detailLabel3.setVisibility(View.VISIBLE);
				detailLabel3.setText(detailLabel3Str);
				
				detailLabel4Icon.setImageDrawable(null);
				detailLabel4.setText("");
				
				imagesButtonText.setVisibility(View.INVISIBLE);
				markNewLabel.setVisibility(View.GONE);
				
				categoryFrame.setImageResource(com.brivivik.androidphone_free.R.drawable.shape_circle_grey);
				GraphicsHelper.filledIconBackgroundCircleWithArgbColor(categoryFrame, getContext().getResources().getColor(com.brivivik.androidphone_free.R.color.APP_COLOR_MW3_LIGHT_BLUE));
				iconImageView.setImageResource(com.brivivik.androidphone_free.R.drawable.mw2_category_icon_280);
				GraphicsHelper.filledImageFrom(iconImageView, getContext().getResources().getColor(com.brivivik.androidphone_free.R.color.white));
				expenseImageView.setBackgroundResource(com.brivivik.androidphone_free.R.color.APP_COLOR_MW3_LIGHT_BLUE);
				expenseImageView2.setBackgroundResource(com.brivivik.androidphone_free.R.color.APP_COLOR_MW3_LIGHT_BLUE);
				
				// Exchange rows refresh the panel buttons and image count here, while buy and sell
				// rows skip this step.
				setupBottomPartData();
				break;

			default:
				
				imagesButtonText.setVisibility(View.VISIBLE);
				
				// detailLabel0 first gets the description. The label loop below overwrites it with
				// the arranger's first label when that list is not empty.
				detailLabel0.setText(strDesc);
				detailLabel1.setText(strDetail);
				setAmountLabelText(strAmount);

                amountLabel.resizeText();
				// Runs before the label loop, which sets the text and visibility of detailLabel4
				// again afterwards.
				setupBottomPartData();
				
				List<TextView> labels = new ArrayList<TextView>();
				labels.add(detailLabel0);
				labels.add(detailLabel2);
				labels.add(detailLabel3);
				labels.add(detailLabel4);
				
				List<ImageView> icons = new ArrayList<ImageView>();
				// The description row has no icon view of its own, so position 0 is null and the
				// loop skips it.
				icons.add(null);
				icons.add(detailLabel2Icon);
				icons.add(detailLabel3Icon);
				icons.add(detailLabel4Icon);
				
				List<String> theLabels = labelsAndIconsArray.get(0);
				List<String> theIcons = labelsAndIconsArray.get(1);
				// Positions covered by the arranger's list show its text and icon, and the rest
				// are made invisible. With two labels, detailLabel0 and detailLabel2 show, and
				// detailLabel3 and detailLabel4 are hidden.
				for (int i=0; i < labels.size(); i++){
					
					if (i < theLabels.size()){
						if (labels.get(i) != null){
							labels.get(i).setText(theLabels.get(i));
							labels.get(i).setVisibility(View.VISIBLE);
						}
						
						if (icons.get(i) != null){
							icons.get(i).setImageResource(delegate.getImgCategoryResourceID(theIcons.get(i)));
							icons.get(i).setVisibility(View.VISIBLE);
							
						}
					}else{
						if (labels.get(i) != null){
							labels.get(i).setVisibility(View.INVISIBLE);
						}
						
						if (icons.get(i) != null){
							icons.get(i).setVisibility(View.INVISIBLE);
						
						}
					}
				}
				
				// Runs after the loop so it sees which slots were left hidden and can place the
				// account line in one of them.
				setupCellForSearchInAllAccounts(isCellDisplayingInAllAccounts);
				// Runs last so its category colours override any background set earlier in this
				// pass.
				setupCategoryIconsAndExpenseType();
				
				// Visible only when getData found a marked-as-new date.
				markNewLabel.setVisibility(hideMarkNewLabel ? View.GONE : View.VISIBLE);
				
				break;
			}
		}
	}
	
}
