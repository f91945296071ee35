/*
 * Gathers the actions a scheduled transaction offers into one object bound to a context and a
 * schedule: execute and duplicate start the transaction editor for a result, skip and delete act
 * on the shared manager directly. Both editor actions cast the context to Activity, so the context
 * must be one.
 */
package com.obdetra.androidphone.ContentArea.Scheduled;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

/**
 * Actions on one scheduled transaction, shared by the scheduled list and the account's
 * transactions list: execute and duplicate open the transaction editor, skip and delete go
 * straight to the manager (delete after a confirmation).
 */
public class MWBillsViewControllerActions {
	/**
	 * Must be an Activity for the editor actions, which call startActivityForResult on it; the
	 * dialogs only need it as a Context.
	 */
	private Context context;
	private ScheduledTransactionHandler scheduledTransaction;

	public MWBillsViewControllerActions(Context context, ScheduledTransactionHandler scheduledTransaction) {
		this.context = context;
		this.scheduledTransaction = scheduledTransaction;
	}

	/**
	 * Opens the regular editor filled from the schedule; saving it creates the transaction under
	 * the schedule's next GID and lowers its waiting count.
	 */
	public void doExecuteScheduledTransaction() {
		Intent intent = new Intent(context, TransactionVCActivity.class);
		// Marks the editor as not scheduled; the schedule itself travels as the transaction to
		// execute.
		intent.putExtra("EXTRA_IS_SCHEDULED", false);
		intent.putExtra("EXTRA_SCHEDULED_TRANSACTION_TO_EXECUTE", scheduledTransaction);
		putTransactionType(intent);

		((Activity) context).startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
	}

	public void doSkipScheduledTransaction() {
		// Takes effect at once, with no confirmation, unlike delete.
		ObdeTraManager.sharedManager().skipScheduleTransaction(scheduledTransaction);
	}

	public void doDeleteTransaction() {
		new AlertDialog.Builder(context)
				.setMessage(R.string.ALERT_DELETE_TRANSACTION)
				.setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion happens only on the positive button; the cancel button has no
						// listener and just closes the dialog.
						ObdeTraManager.sharedManager().deleteScheduledTransactionHandler(scheduledTransaction);
					}
				})
				.setNegativeButton(R.string.BTN_CANCEL, null)
				.show();
	}

	/**
	 * Opens the scheduled editor as a copy of this schedule, within the free version and the
	 * 999 schedules limits.
	 */
	public void doDuplicateTransaction() {
		// The free version check runs only when the context is a ProtectedActivity; if that check
		// shows its alert, nothing else happens.
		if (context instanceof ProtectedActivity) {
			if (((ProtectedActivity) context).showFreeVersionLimitsAlertIfNeededForAccounts(false, false, true))
				return;
		}

		// At 999 or more schedules the copy is refused: with 998 the editor opens, with 999 the
		// limit alert shows and the method returns.
		if (ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray().size() >= 999) {
			new AlertDialog.Builder(context)
					.setMessage(R.string.ALERT_ST_LIMIT)
					.setNegativeButton(R.string.BTN_OK, null)
					.show();
			return;
		}

		Intent intent = new Intent(context, TransactionVCActivity.class);
		// true here, unlike execute, so the editor works on a new schedule copied from this one.
		intent.putExtra("EXTRA_IS_SCHEDULED", true);
		intent.putExtra("EXTRA_TRANSACTION_TO_DUPLICATE", scheduledTransaction);
		putTransactionType(intent);

		((Activity) context).startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
	}

	// deposit 1, withdraw and credit 0, transfer 2, as the scheduled cells map them
	private void putTransactionType(Intent intent) {
		// A handler type that matches none of the four names leaves EXTRA_TRANSACTION_TYPE unset.
		if (scheduledTransaction.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")) {
			intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
		} else if (scheduledTransaction.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler") || scheduledTransaction.getTransactionHandlerType().equals("ScheduledCreditTransactionHandler")) {
			intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
		} else if (scheduledTransaction.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")) {
			intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
		}
	}
}
