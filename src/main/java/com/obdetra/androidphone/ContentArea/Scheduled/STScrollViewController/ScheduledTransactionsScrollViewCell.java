/*
 * Displays one scheduled transaction as a list row: its amount, one label supplied by a cell
 * arranger, the account name, the repeat interval, and a badge counting waiting executions.
 * setScheduledTransaction stores the handler and picks an arranger for its class. It then fills
 * the views through SetupDataTask, either inline or on a background thread, and refreshes the
 * badge. getData reads the model into the task's fields, and setData then writes those fields into
 * the views. The edit and duplicate actions open TransactionVCActivity with the handler as an
 * extra, and a shared flag ignores repeat taps for three seconds.
 */
package com.obdetra.androidphone.ContentArea.Scheduled.STScrollViewController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.ContentArea.Transactions.TransactionsTableViewCell;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.UI.TransactionCellArrangerFactory;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class ScheduledTransactionsScrollViewCell extends TransactionsTableViewCell {
    private ImageView detailLabel0Icon;
    private ImageView detailLabel2Icon;
    private ImageView detailLabel3Icon;
    private ImageView detailLabel4Icon;

    private TextView budgeIconButton;

    private TextView detailLabel0;
    private TextView detailLabel2;
    private TextView detailLabel3;
    private TextView detailLabel4;

    private TextView amountLabel;

    /**
     * Set to true by the first setData and never reset.
     */
    private boolean isLoadingViewRemoved = false;

    private ScheduledTransactionHandler scheduledTransaction;

    /**
     * Stays true until the first setScheduledTransaction, so a cell's first bind always fills its
     * views synchronously on the calling thread.
     */
    private boolean cellDataIsDummy = true;

    /**
     * Static, so every cell shares it. onPreExecute increments it and onPostExecute decrements it,
     * which makes it the number of background setups still running; at 100 or more, new binds run
     * synchronously instead.
     */
    private static int numberOfAsyncTasksInAction = 0;

    /**
     * Set when an edit or duplicate starts and cleared by a delayed runnable 3000 ms later, so
     * taps inside that window are ignored.
     */
    private boolean isPerformingTask = false;

    public ScheduledTransactionsScrollViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScheduledTransactionsScrollViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduledTransactionsScrollViewCell(Context context) {
        super(context);
    }

    @Override
    protected void commonInit() {
        // The base initialisation runs first, then this layout is inflated without attaching
        // (false) and added as a child with addView.
        super.commonInit();
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View cell = inflater.inflate(R.layout.cell_scheduled_transactions_scrollview_20, this, false);
        addView(cell);

        detailLabel0Icon = (ImageView) cell.findViewById(R.id.detailLabel0Icon);
        detailLabel2Icon = (ImageView) cell.findViewById(R.id.detailLabel2Icon);
        detailLabel3Icon = (ImageView) cell.findViewById(R.id.detailLabel3Icon);
        detailLabel4Icon = (ImageView) cell.findViewById(R.id.detailLabel4Icon);

        budgeIconButton = (TextView) cell.findViewById(R.id.budgeIconButton);

        detailLabel0 = (TextView) cell.findViewById(R.id.detailLabel0);
        detailLabel2 = (TextView) cell.findViewById(R.id.detailLabel2);
        detailLabel3 = (TextView) cell.findViewById(R.id.detailLabel3);
        detailLabel4 = (TextView) cell.findViewById(R.id.detailLabel4);
        amountLabel = (TextView) cell.findViewById(R.id.amountLabel);

        // The custom font is skipped in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode())
            GraphicsHelper.applyCustomFont(getContext(), this);
    }

	@Override
    protected int getNumberOfImages() {
		// This cell reports no images to the base class.
		return 0;
	}
	
	/**
	 * This and the next override read the handler, so setScheduledTransaction must have been
	 * called before the base class asks for them.
	 */
	@Override
    protected Account getTransactionAccount() {
        return scheduledTransaction.getAccount();
    }

	@Override
    protected Double getTransactionAmount() {
        return scheduledTransaction.getAmount();
    }

    /**
     * The base cell's two states and their transitions do nothing in this cell.
     */
    @Override
    public void setCellStateFirst() {
    }

    @Override
    public void setCellStateSecond() {
    }

    @Override
    public void setCellStateFirstWithoutAnimation() {

    }

    @Override
    public void setCellStateSecondWithoutAnimation() {

    }

    /**
     * The handler type string selects the editor mode: deposit gives Income, withdraw or credit
     * gives Expense, and transfer gives Transfer. Any other type sends no EXTRA_TRANSACTION_TYPE.
     * The context is cast to Activity, so the cell must live in an Activity.
     */
    @Override
	protected void wantEditTransaction() {
		if (isPerformingTask) return;

		isPerformingTask = true;

		Intent intent = new Intent(getContext(), TransactionVCActivity.class);
		intent.putExtra("EXTRA_IS_SCHEDULED", true);
		intent.putExtra("EXTRA_TRANSACTION_TO_EDIT", scheduledTransaction);

        if(scheduledTransaction.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")){
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
        } else if(scheduledTransaction.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler") || scheduledTransaction.getTransactionHandlerType().equals("ScheduledCreditTransactionHandler")){
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
        } else if(scheduledTransaction.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")){
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
        }

		((Activity) getContext()).startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);

		// The Handler posts to the creating thread's looper and clears the flag after 3000 ms,
		// whether or not the activity actually opened.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				isPerformingTask = false;
			}
		}, 3000);
	}

	/**
	 * Checks run in this order: the free-version alert, then the 999-item limit, then the tap
	 * guard. Only after all three pass is the editor opened with EXTRA_TRANSACTION_TO_DUPLICATE,
	 * using the same type mapping as the edit path.
	 */
	@Override
    protected void wantDuplicateTransaction() {
        if(getContext() instanceof ProtectedActivity)
        {
            // When the protected activity reports that it showed its limits alert (returns true),
            // nothing further happens.
            if(((ProtectedActivity) getContext()).showFreeVersionLimitsAlertIfNeededForAccounts(false,false,true))
                return;
        }

        // Counts every scheduled handler known to the shared manager. With 999 or more, for
        // example exactly 999, an alert is shown and no editor is opened.
        if (ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray().size() >= 999) {
            new AlertDialog.Builder(getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_ST_LIMIT)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_OK, null)
                    .show();
            return;
        }

		if (isPerformingTask) return;

		isPerformingTask = true;

		Intent intent = new Intent(getContext(), TransactionVCActivity.class);
		intent.putExtra("EXTRA_IS_SCHEDULED", true);
		intent.putExtra("EXTRA_TRANSACTION_TO_DUPLICATE", scheduledTransaction);

        if(scheduledTransaction.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")){
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
        } else if(scheduledTransaction.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler") || scheduledTransaction.getTransactionHandlerType().equals("ScheduledCreditTransactionHandler")){
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
        } else if(scheduledTransaction.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")){
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
        }

		((Activity) getContext()).startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				isPerformingTask = false;
			}
		}, 3000);
	}

	/**
	 * Deleting from this cell does nothing.
	 */
	@Override
    protected void wantDeleteTransaction() {
    }

    @Override
    protected int transactionType() {
        return scheduledTransaction.transactionType();
    }

    //Setters
    public void setScheduledTransaction(ScheduledTransactionHandler tran, int indexPath) {
        // The arranger is chosen by the handler's runtime class and must be set before
        // SetupDataTask runs, because getData uses it.
        cellArranger = TransactionCellArrangerFactory.transactionCellArrangerForTransaction(tran.getClass());

        this.indexPath = indexPath;

        scheduledTransaction = tran;
        this.transactionId = scheduledTransaction.getId();

        SetupDataTask st = new SetupDataTask();
        // The first bind of a cell, or any bind while 100 or more tasks are pending, runs getData
        // and setData inline. Otherwise execute() runs getData in the background and setData on
        // the UI thread via onPostExecute.
        if (cellDataIsDummy || numberOfAsyncTasksInAction >= 100) {
            st.getData();
            st.setData();
        } else {
            st.execute();
        }
        cellDataIsDummy = false;

        // The badge is updated synchronously, even when the rest of the setup is still running in
        // the background.
        int budgeCount = scheduledTransaction.getWaitingExecutesCount();
        setBudgeNumber(budgeIconButton, budgeCount);
    }

    //Getters
    public TextView getAmountLabel() {
        return amountLabel;
    }

    public ScheduledTransactionHandler getScheduledTransaction() {
        return scheduledTransaction;
    }

    public TextView getDescriptionLabel() {
        return detailLabel2;
    }

    //Budge number
    private void setBudgeNumber(TextView budgeIconButton, int num) {
        if (num == 0) {
            budgeIconButton.setVisibility(View.INVISIBLE);
            budgeIconButton.setText("");
        } else {
            budgeIconButton.setVisibility(View.VISIBLE);
            budgeIconButton.setText(Integer.toString(num));
            budgeIconButton.setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_wide);
        }
    }

    /**
     * getData fills strRepeat, strDate, richText and labelsAndIconsArray, and setData consumes
     * them. The task must therefore run getData before setData, whether it is executed or called
     * directly.
     */
    private class SetupDataTask extends AsyncTask<String, Void, Boolean> {
        private String strRepeat = "";
        private String strDate = "";
        private SpannableString richText = null;
        private List<List<String>> labelsAndIconsArray;

        private AppDelegate delegate;

        public SetupDataTask() {
            // Runs on the thread that creates the task and keeps the application's AppDelegate so
            // setData can resolve icon names to resources.
            delegate = (AppDelegate) getContext().getApplicationContext();

        }

        /**
         * Ignores its arguments and always reports success.
         */
        protected Boolean doInBackground(String... query) {
            getData();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setData();

            numberOfAsyncTasksInAction--;
        }

        @Override
        protected void onPreExecute() {
            numberOfAsyncTasksInAction++;
        }

        public void getData() {
            cellArranger.setTransaction(scheduledTransaction);
            labelsAndIconsArray = cellArranger.getLabelsAndImagesForAllOptions();

            // Example: with duration units 5 and a duration of 14, the label becomes
            // labelRepeatEvery(3, 2). A duration of 0 or 10 uses the raw units and duration
            // instead.
            if (scheduledTransaction.getIsRepeatable()){
                // a duration in days that divides into whole weeks is shown in weeks
                if (scheduledTransaction.getDurationUnits().intValue() == 5
                        && scheduledTransaction.getDuration().intValue() % 7 == 0
                        && scheduledTransaction.getDuration().intValue() != 0){
                    strRepeat = StringsHelper.labelRepeatEvery(3,
                            scheduledTransaction.getDuration().intValue() / 7);

                } else {
                    strRepeat = StringsHelper.labelRepeatEvery(scheduledTransaction.getDurationUnits(),
                            scheduledTransaction.getDuration());
                }

            } else {
                strRepeat = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_NOT_REPEATABLE);
            }

            strDate = DateHelper.stringDateValue(scheduledTransaction.firstWaitingExecuteDate());

            // Amounts whose absolute value is at most 1e-05, such as 0.000001, show LBL_NA instead
            // of a formatted currency amount.
            if (Math.abs(scheduledTransaction.getAmount()) > 1e-05) {
                richText = NumberFormatHelper.formatAmountWithCurrencyFixForAED(NumberFormatHelper.formatScheduledTransactionCellAmount(scheduledTransaction.getAmount(),
                        scheduledTransaction.getCurrencyName(), scheduledTransaction.transactionType()), scheduledTransaction.getCurrencyName());
            } else {
                richText = new SpannableString(getResources().getString(R.string.LBL_NA));
            }

            // finished is true for a one-off schedule with no waiting executes that has already
            // run at least once.
            boolean finished = !scheduledTransaction.getIsRepeatable() &&
                    scheduledTransaction.getWaitingExecutesCount() <= 0 &&
                    scheduledTransaction.lastExecutedDate() != null;

            // hasNoExecuteDates is true when a last execute date exists, the next execute date
            // lies after it, and no executes are waiting.
            boolean hasNoExecuteDates = scheduledTransaction.getLastExecuteDate() != null &&
                    DateHelper.isDateLaterThanDate(scheduledTransaction.getExecuteDate(), scheduledTransaction.getLastExecuteDate()) &&
                    (scheduledTransaction.getWaitingExecutesCount() == 0);

            if (finished || hasNoExecuteDates) {
                // The strike-through spans the whole amount text, covering both the formatted
                // amount and the LBL_NA text.
                richText.setSpan(new StrikethroughSpan(), 0, richText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Touches views, so it must run on the UI thread; the background path gets this through
         * onPostExecute.
         */
        public void setData() {
            if (!isLoadingViewRemoved) {
                isLoadingViewRemoved = true;
            }

            amountLabel.setText(richText);

            // Withdraw and deposit handlers are coloured by sign. A zero amount (judged by the
            // currency's precision) or a positive amount is green, and a negative amount is red.
            if (scheduledTransaction.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler") ||
                    scheduledTransaction.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")) {
                if (NumberFormatHelper.isCurrencyNumberZero(scheduledTransaction.getAmount(), scheduledTransaction.getCurrencyName())) {
                    amountLabel.setTextColor(getResources().getColor(R.color.green_accounts_filter));
                } else {
                    amountLabel.setTextColor(getResources().getColor(scheduledTransaction.getAmount() > 0 ? R.color.green_accounts_filter : R.color.red_accounts_filter));
                }
            } else if (scheduledTransaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeExpense) {
                amountLabel.setTextColor(getResources().getColor(R.color.red_accounts_filter));
            } else if (scheduledTransaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeIncome) {
                amountLabel.setTextColor(getResources().getColor(R.color.green_accounts_filter));
            } else if (scheduledTransaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer){
                amountLabel.setTextColor(getResources().getColor(R.color.grey85));
            }

            List<TextView> detailLabelsArray = new ArrayList<>();

            detailLabelsArray.add(detailLabel2);
            detailLabelsArray.add(detailLabel3);
            detailLabelsArray.add(detailLabel4);

            List<ImageView> detailIconsArray = new ArrayList<>();

            detailIconsArray.add(detailLabel2Icon);
            detailIconsArray.add(detailLabel3Icon);
            detailIconsArray.add(detailLabel4Icon);

            // Index 0 holds label texts and index 1 holds icon names, matched by position.
            List<String> labelsArray = labelsAndIconsArray.get(0);
            List<String> iconsArray = labelsAndIconsArray.get(1);

            int index = 0;

            // only the first arranger label is shown; account and repeat rows follow it
            for (int i = 0; i < 1; i++) {
                if (index < labelsArray.size()) {
                    if (detailLabelsArray.get(index) != null) {
                        detailLabelsArray.get(index).setText(labelsArray.get(index));
                        detailLabelsArray.get(index).setVisibility(View.VISIBLE);
                    }

                    if (detailIconsArray.get(index) != null) {
                        // The icon name from the arranger is turned into a drawable id by
                        // AppDelegate.
                        detailIconsArray.get(index).setImageResource(delegate.getImgCategoryResourceID(iconsArray.get(index)));
                        detailIconsArray.get(index).setVisibility(View.VISIBLE);
                    }

                    index++;
                } else {
                    if (detailLabelsArray.get(index) != null)
                        detailLabelsArray.get(index).setVisibility(View.INVISIBLE);

                    if (detailIconsArray.get(index) != null)
                        detailIconsArray.get(index).setVisibility(View.INVISIBLE);

                    break;
                }
            }

            // The account name goes in the slot after the arranger label: slot 1 if a label was
            // shown, otherwise slot 0.
            detailLabelsArray.get(index).setText(scheduledTransaction.getAccount().getName());
            detailIconsArray.get(index).setImageResource(delegate.getImgCategoryResourceID("mw2_category_icon_014"));
            detailIconsArray.get(index).setVisibility(VISIBLE);
            detailLabelsArray.get(index).setVisibility(VISIBLE);

            // The repeat text always follows the account row, at slot 2 or slot 1. Only three
            // slots exist, so this stays in range.
            int detailLabel0index = (index+1);

            detailLabelsArray.get(detailLabel0index).setText(strRepeat);
            detailIconsArray.get(detailLabel0index).setImageResource(delegate.getImgCategoryResourceID("mw2_category_icon_280"));
            detailIconsArray.get(detailLabel0index).setVisibility(VISIBLE);
            detailLabelsArray.get(detailLabel0index).setVisibility(VISIBLE);

            // Hides the slots after the repeat row. With one arranger label there are none; with
            // no labels, slot 2 is hidden.
            for (int i = detailLabel0index+1; i < detailLabelsArray.size(); i++) {
                detailLabelsArray.get(i).setVisibility(View.INVISIBLE);
                detailIconsArray.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }
}
