/*
 * A list row that shows an imported transaction beside the existing transaction it duplicates, and
 * lets the user choose how to handle the import. setImportTransaction fills the labels, stores the
 * current option and picks the row background. Tapping the option button opens a dialog with three
 * choices, the current one preselected. Choosing one stores its index as the new option and
 * reports it to the listener. Cancelling or otherwise closing the dialog only clears the busy
 * flag. The busy flag stops a second dialog from opening while one is already showing.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_4_DuplicateTransactions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

public class ImportTransactionsDuplicatesTableViewCell extends RelativeLayout implements View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {
	private RelativeLayout parentView;
	private TextView importTransactionLabel;
	private TextView importTransactionDateLabel;
	private TextView importTransactionAmountLabel;
	private TextView duplicateTransactionLabel;
	private TextView duplicateTransactionDateLabel;
	private TextView duplicateTransactionAmountLabel;
	private TextView importOptionButton;
	/**
	 * Receives the chosen option. It may be null, in which case a choice is only kept in this row.
	 */
	private OnImportTransactionsDuplicatesTableViewCellListener mOnImportTransactionsDuplicatesTableViewCellListener;


	private FDITransaction importTransaction;
	/**
	 * Option value 0, 1 or 2, which is also the index into the option title arrays.
	 */
	private int importOption;
	
	/**
	 * True from the moment the dialog opens until it is closed by any path.
	 */
	private boolean isPerformingTask;
	/**
	 * The dialog currently shown, kept so the action sheet callbacks can close it.
	 */
	private AlertDialog dialog;
	
	public ImportTransactionsDuplicatesTableViewCell(Context context) {
		super(context);
		commonInit();
	}
	
	public ImportTransactionsDuplicatesTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ImportTransactionsDuplicatesTableViewCell(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit() {
	
		LayoutInflater  mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = mInflater.inflate(R.layout.cell_import_transactions_duplicates, this, false);
		addView(v);
		
		parentView			= (RelativeLayout)v.findViewById(R.id.parentView);
		importTransactionLabel = (TextView)v.findViewById(R.id.importTransactionLabel);
		importTransactionDateLabel = (TextView)v.findViewById(R.id.importTransactionDateLabel);
		importTransactionAmountLabel = (TextView)v.findViewById(R.id.importTransactionAmountLabel);
		duplicateTransactionLabel = (TextView)v.findViewById(R.id.duplicateTransactionLabel);
		duplicateTransactionDateLabel = (TextView)v.findViewById(R.id.duplicateTransactionDateLabel);
		duplicateTransactionAmountLabel = (TextView)v.findViewById(R.id.duplicateTransactionAmountLabel);
		importOptionButton = (TextView)v.findViewById(R.id.importOptionButton);
		
		importOptionButton.setOnClickListener(this);
		
		if(!isInEditMode()) {
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	// Actions
	
	private void tapImportOptionButton() {
		// Ignores repeated taps while the dialog is open.
		if (isPerformingTask) {
			return;
		}
		isPerformingTask = true;
		
		// Titles are ordered so that the index equals the option value. This order must match the
		// array in setImportTransaction.
		String[] importOptionsStringsArray = new String[] {
				getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CLEAR_AND_RECONCILE),
				getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_SKIP_SCHEDULED_TRANSACTION),
				getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_IMPORT)
		};
		
		int[] importOptionsArray = new int [] {0,1,2};
		// If no entry matches the current option, the first choice is preselected.
		int selectedIndex = 0;
		
		// Maps the stored option to its position in the sheet. For example, option 2 matches entry
		// 2, so the third title is preselected.
		for(int i = 0; i < Constants.timeUnits.length; i++) {
			if(importOptionsArray[i] == importOption) {
				selectedIndex = i;
				break;
			}
		}
		
		ActionSheetLikeViewButtons buttons = new ActionSheetLikeViewButtons(getContext());
		buttons.setButtonTitles(importOptionsStringsArray);
		buttons.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
		buttons.setSelectedIndex(selectedIndex);
		buttons.setOnActionSheetListener(this);
		buttons.setTag("CUSTOM");
		
		dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
			.setTitle(com.obdetra.libmoneywiz.R.string.DUPLICATE_TRANSACTIONS_IMPORT_OPTION_MODAL_VIEW_TITLE)
			.setView(buttons)
			.show();
		
		// Covers closing without a button, such as the back key, so the busy flag never stays set
		// and block later taps.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				isPerformingTask = false;
				
				ImportTransactionsDuplicatesTableViewCell.this.dialog.dismiss();
			}
		});
	}
	
	// Delegates
	
	@Override
	public void onActionSheetClickedButtonAtIndex(
			ActionSheetLikeViewButtons sender, int buttonIndex) {
		
		// The button index is used directly as the option value, because the titles are listed in
		// option order.
		this.importOption = buttonIndex;
		if (mOnImportTransactionsDuplicatesTableViewCellListener != null) {
			// No duplicate transaction is passed. The table view's handler only needs the imported
			// transaction to find the row.
			mOnImportTransactionsDuplicatesTableViewCellListener.didSelectOption(
					this, 
					importOption, 
					importTransaction, 
					null);
		}

		isPerformingTask = false;
		dialog.dismiss();
	}
	
	@Override
	public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons sender) {
		isPerformingTask = false;
		dialog.dismiss();
	}
	
	// OnClick
	
	@Override
	public void onClick(View v) {
		tapImportOptionButton();
	}
	
	// API
	
	public void setImportTransaction(FDITransaction anImportTransaction, Transaction aDuplicateTransaction, int anImportOption, int position) {
		
		// anImportOption must be 0 to 2 because it indexes the title array below.
		// aDuplicateTransaction must be non-null with an account, because its currency formats
		// both amounts.
		importOption = anImportOption;
		this.importTransaction = anImportTransaction;
		
		importTransactionLabel.setText(anImportTransaction.getDesc());
		importTransactionDateLabel.setText(DateHelper.stringDateValue(anImportTransaction.getDate()));
		// The imported amount is formatted and labelled in the currency of the account it is
		// compared against.
		importTransactionAmountLabel.setText(String.format("%s %s", NumberFormatHelper.formatTransactionCellAmount(anImportTransaction.getAmount(), aDuplicateTransaction.getAccount().getCurrencyName()), ObdeTraManager.sharedManager().getSignFromCurrencyCode(aDuplicateTransaction.getAccount().getCurrencyName())));
		
		duplicateTransactionLabel.setText(aDuplicateTransaction.getDesc());
		duplicateTransactionDateLabel.setText(DateHelper.stringDateValue(aDuplicateTransaction.getDate()));
		// Shown as the formatted amount followed by the currency sign, separated by a space.
		duplicateTransactionAmountLabel.setText(String.format("%s %s", NumberFormatHelper.formatTransactionCellAmount(aDuplicateTransaction.getAmount(), aDuplicateTransaction.getAccount().getCurrencyName()), ObdeTraManager.sharedManager().getSignFromCurrencyCode(aDuplicateTransaction.getAccount().getCurrencyName())));
	
		String[] importOptionsStringsArray = new String[] {
				getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CLEAR_AND_RECONCILE),
				getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_SKIP_SCHEDULED_TRANSACTION),
				getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_IMPORT)
		};
		
		importOptionButton.setText(importOptionsStringsArray[importOption]);
		
		// Rows alternate backgrounds by position: for example, position 0 uses the first drawable
		// and position 3 the second.
		if(position % 2 == 0) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}
		else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	
	public void setOnImportTransactionsDuplicatesTableViewCellListener(
			OnImportTransactionsDuplicatesTableViewCellListener onImportTransactionsDuplicatesTableViewCellListener) {
		
		mOnImportTransactionsDuplicatesTableViewCellListener = onImportTransactionsDuplicatesTableViewCellListener;
	}
	/**
	 * Implemented by the table view, which writes the option into the importer's option list.
	 */
	public interface OnImportTransactionsDuplicatesTableViewCellListener {
		void didSelectOption(ImportTransactionsDuplicatesTableViewCell cell, int importOption, FDITransaction importTransaction, Transaction duplicateTransaction);
	}
}
