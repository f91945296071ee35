/*
 * Shows one figure for a budget: amount used, amount remaining, days left or remaining per day,
 * and lets the user pick which one from a dialog. The mode is read from the user's app settings at
 * startup. It changes through tapModeSelect and the action-sheet callbacks into setMode, which
 * stores it back. Manager notifications are moved onto the UI thread in notifDetected and routed
 * to handlers that reread the mode or budget and then call updateBalanceLabel. That method writes
 * the caption and amount labels and copies the amount into the label supplied through
 * setAmountLabels.
 */
package com.obdetra.androidphone.CustomUi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

public class BudgetBallancePanelView extends RelativeLayout implements NotificationObserver, View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener{
	/* Basic mode, shows budget used ammount */
	private TextView 			textLabel;
	private TextView 			amountLabel;
	private View 				btnChangeBalance;
	private View 				btnFlagRed;
	private View 				btnChangeClearedPendingBalanceDisplayMode;
	/**
	 * Budget shown by the panel; while it is null every refresh returns early, and each refresh
	 * replaces it with a copy fetched again by id.
	 */
	private Budget 				budgetToDisplay;
	/**
	 * Current panel mode, one of the BudgetBallancePanelModeEnum values; it selects the branch
	 * taken in updateBalanceLabel.
	 */
	private int                 mode;
	/**
	 * True while the mode dialog is open; tapModeSelect checks it so repeated taps don't stack
	 * dialogs, and each close path clears it.
	 */
	private boolean				isPerformingTask = false;
	private AlertDialog dialog;
	private TextView lblUsedAmount;
	private TextView lblBudgetAmount;

	public BudgetBallancePanelView(Context context) {
		super(context);
		commonInit();
	}
	public BudgetBallancePanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	public BudgetBallancePanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit() {
		/* Inflate view*/
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without attaching and then added explicitly, so its root becomes
		// this RelativeLayout's child.
		View view = inflater.inflate(R.layout.component_budget_ballance_panel_view, this, false);
		addView(view);
		textLabel= (TextView) view.findViewById(R.id.textLabel);
	    amountLabel= (TextView) view.findViewById(R.id.amountLabel);
		btnChangeBalance				= findViewById(R.id.btnChangeBalance);
		btnChangeBalance.setOnClickListener(this);
		btnFlagRed						= view.findViewById(R.id.btnFlagRed);
		btnChangeClearedPendingBalanceDisplayMode = view.findViewById(R.id.btnChangeClearedPendingBalanceDisplayMode);
		btnChangeClearedPendingBalanceDisplayMode.setOnClickListener(this);

		// The layout editor has no ObdeTraManager user or custom fonts, so stored settings are
		// read only at runtime.
		if (!this.isInEditMode()) {
			mode			= ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel1Mode();
			// A stored Empty mode would show only the tap prompt, so at startup it falls back to
			// Used and a figure is shown.
			if (mode == AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeEmpty) {
				mode = AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed;
			}
			GraphicsHelper.applyCustomFont(getContext(), this);
		}

		// Registration also runs in edit mode; each event name registered here has a matching
		// branch in notifDetected.
		ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
	}

	public void setBudgetToDisplay (Budget budget) {
	}

	private double budgetExpensesAmount () {
		// The expense total comes from the manager's calculation for this budget rather than from
		// the Budget object itself.
		return Double.valueOf(ObdeTraManager.sharedManager().budgetExpenses (budgetToDisplay));
	}

	private double budgetRemainingAmount () {
		/* remaining ammount  (budget - expenses) */
		double total =  budgetToDisplay.remainingAmount();
		// Values in (-0.005, 0] become zero, so a rounding residue such as -0.003 displays as zero
		// instead of a negative amount.
		if ((total > -0.005) && (total <= 0)) {
			total = 0;
		}
		return total;
	}

	private void didPressButtonWithValue(int returnValue) {
		setMode(returnValue);
	}

	@Override
	public void notifDetected(String notificationName, final Object notifObject, Object notifObject2) {
		// The name is copied to a final local so the Runnable can read it; handling is posted to
		// the UI thread because every handler touches views, which needs the host context to be an
		// Activity.
		final String fNotificationName = notificationName;
		((Activity)getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Transaction, budget-change and import events only refresh; deletion needs an id
				// check first, and settings and sync events reread the mode first.
				if (fNotificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {	onAppSettingsChange(notifObject);
				} else if (fNotificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {						noBudgetBallanceChange(notifObject);
				} else if (fNotificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {						noBudgetBallanceChange(notifObject);
				} else if (fNotificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {						noBudgetBallanceChange(notifObject);
				} else if (fNotificationName.equals("MWM_EVENT_BUDGET_DELETED")) {								  noBudgetDeleted(notifObject);
				} else if (fNotificationName.equals("MWM_EVENT_BUDGET_CHANGED")) {								 noBudgetBallanceChange(notifObject);
				} else if (fNotificationName.equals("MWM_EVENT_IMPORT_ENDED")) {													noBudgetBallanceChange(notifObject);
				} else if (fNotificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")) {	updateBalanceLabel();
				} else if (fNotificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {						onSyncUpdateEnd(notifObject);
				}
			}
		});
	}

	/* Tapping the ribbon does nothing */
	private void ribbonTapChangeBalanceField() {
	}


	private void onAppSettingsChange(Object notifObject) {
		// The notification object must be the AppSettings instance; as at startup, an Empty
		// panel-1 mode is turned into Used.
		final AppSettings appSettings	= (AppSettings) notifObject;
		mode		= appSettings.getBudgetTransactionsPanel1Mode();

		if (mode == AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeEmpty) {
			mode = AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed;
		}

		updateBalanceLabel();
	}

	private void onSyncUpdateEnd(Object notifObject) {
		boolean bUpdateStatus = false;
		/* may be Integer or Boolean */
		if (notifObject instanceof Boolean) {
			bUpdateStatus = (Boolean)notifObject;
		} else if (notifObject instanceof Integer) {
			int status = (Integer)notifObject;
			// Only the integer 1 counts as success; any other value or object type leaves the
			// labels unchanged.
			if (status == 1) {
				bUpdateStatus = true;
			}
		}
		if (bUpdateStatus) {
			final AppSettings appSettings	= ObdeTraManager.sharedManager().getUser().getAppSettings();

			// A non-zero numeric tag selects the panel-1 mode, and a missing or zero tag selects
			// the panel-2 mode; a non-numeric tag makes parseInt throw NumberFormatException.
			// Empty is not replaced here.
			if (getTag() != null && Integer.parseInt(getTag().toString()) != 0) {
				mode		= appSettings.getBudgetTransactionsPanel1Mode();
			} else {
				mode		= appSettings.getBudgetTransactionsPanel2Mode();
			}


			updateBalanceLabel();
		}
	}

	/**
	 * Every balance-affecting event funnels here; the notification object is ignored and the whole
	 * panel is recomputed.
	 */
	private void noBudgetBallanceChange(Object notifObject) {
		updateBalanceLabel();
	}

	private void noBudgetDeleted (Object notifObject) {
		Budget budget = (Budget) notifObject;

		// With no budget displayed, a deletion has nothing to compare against and is ignored.
		if (budgetToDisplay == null) {
			return;
		}

		// Ids are compared as primitive long values, so equal ids match even when the Long objects
		// differ.
		if (budget.getId().longValue() == budgetToDisplay.getId().longValue()) 	{
			// The displayed budget is gone, so the pointer is dropped without a refresh. Later
			// updates then leave the labels as they are.
			budgetToDisplay = null;
		} else {
			updateBalanceLabel();
		}
	}

	private void updateBalanceLabel() {
		if (budgetToDisplay == null) {
			return;
		}
		// The budget is fetched again by id, so the figures reflect the latest stored state rather
		// than the cached object.
		budgetToDisplay  = ObdeTraManager.sharedManager().getBudgetById(budgetToDisplay.getId());

		double number = 0;
		int days = 0;
		switch (mode) {
		case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeEmpty: /* Tap to change */
			textLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_TAP_TO_SET_BUDGET_PANEL_MODE);
			amountLabel.setText ("");
			break;
		case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed: /* Budget used */
			/* Used, show as used */
			textLabel.setText(R.string.LBL_USED);
			number	= budgetExpensesAmount  ();
			// Anything below 0.00001, negatives included, is clamped to zero; for example, -2.5
			// used displays as 0.
			if (number < 0.00001) {
				number = 0;
			}
			amountLabel.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(NumberFormatHelper.formatSideBarBalance(number,
					budgetToDisplay.getCurrencyName()), budgetToDisplay.getCurrencyName()));
			break;
		case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeRemaining: /* budget left */
			textLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_REMAINING);
			number		= budgetRemainingAmount ();
			amountLabel.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(NumberFormatHelper.formatSideBarBalance(number,
					budgetToDisplay.getCurrencyName()), budgetToDisplay.getCurrencyName()));
			break;
		case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDaysLeft:	/* Budget left days ballance */
			textLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL3);
			days		= budgetToDisplay.budgetDaysLeft();
			// The count is followed by the same caption text that is shown in textLabel.
			amountLabel.setText(days + " " + getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL3));
			break;
		case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDailyAllowance:	/* Budget per day ballance*/
			textLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL4);
			days		= budgetToDisplay.budgetDaysLeft();
			number		= budgetRemainingAmount();
			// Example: 90 remaining over 30 days gives 3 per day; an overspent budget shows 0, and
			// zero days also gives 0 instead of dividing by zero.
			if (number <= 0) {
				number = 0;
			}
			if (days == 0) {
				number = 0;
			} else {
				number		= number /days;
			}
			amountLabel.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(NumberFormatHelper.formatSideBarBalance(number,
					budgetToDisplay.getCurrencyName()), budgetToDisplay.getCurrencyName()));
			break;
		default:
			break;
		}

		// In every mode the external amount label mirrors the panel's amount text; the default
		// branch leaves that text as it was.
		lblUsedAmount.setText(amountLabel.getText());

		if (mode == AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed) {

			double income = budgetToDisplay.activePeriodExpenses();
			if (income < 0) {
				income = 0.0;
			}

			// Adding income to both sides reduces this test to remainingAmount() < 0. For example,
			// income 120 with remaining -20 gives 120 > 100 and turns red, while remaining 20
			// stays green.
			if (income > budgetToDisplay.remainingAmount() + income) {
				lblUsedAmount.setTextColor(getResources().getColor(R.color.red_negative_value));
			} else {
				lblUsedAmount.setTextColor(getResources().getColor(R.color.green_positive_value));
			}

		} else {
			// Other modes show the mirrored amount in neutral white.
			lblUsedAmount.setTextColor(getResources().getColor(R.color.white));
		}

	}

	public int getMode() {
		return mode;
	}
	/**
	 * Stores the new panel-1 mode; if panel 2 already uses the same mode, panel 2 is reset to
	 * Empty. The mode is then saved through the manager and the labels refresh.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (this.mode == ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel2Mode().intValue()) {
			ObdeTraManager.sharedManager().getUser().getAppSettings().setBudgetTransactionsPanel2Mode(AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeEmpty);
		}

		ObdeTraManager.sharedManager().setBudgetTransactionPanel1Mode (this.mode);

		updateBalanceLabel();
	}
	/**
	 * Replaces the inflated caption label, so later refreshes write their caption into the given
	 * view instead.
	 */
	public void setDescriptionLabel(TextView textLabel) {
		this.textLabel = textLabel;
	}
	public void tapModeSelect() {
		if (isPerformingTask) {
			return;
		}
		isPerformingTask	= true;
		ActionSheetLikeViewButtons action = new ActionSheetLikeViewButtons(getContext());
		// titleIds and ballanceTypes are parallel: position i pairs a caption with its mode, and
		// onActionSheetClickedButtonAtIndex relies on the same order.
		int[] titleIds = new int[] {R.string.LBL_USED, 
				com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_REMAINING, 
				com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL3,
				com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL4};

		int[] ballanceTypes = new int[] {AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed,AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeRemaining,AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDaysLeft,AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDailyAllowance};
		int selectedIndex = 0;

		// If the current mode is not in the list, as with Empty, the first entry stays
		// preselected.
		for (int i = 0; i< ballanceTypes.length; i++) {
			if (ballanceTypes[i] == mode) {
				selectedIndex = i;				
			}
		}

		action.setButtonTitles(titleIds);
		action.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
		action.setSelectedIndex(selectedIndex);
		action.setOnActionSheetListener(this);
		action.setTag("CUSTOM");

		dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
				.setTitle(com.obdetra.libmoneywiz.R.string.LBL_BUDGET_PANEL_MODES)
				.setView(action).show();
		// Clears the busy flag however the dialog closes, including back press or an outside tap,
		// so the next tap can open it again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				isPerformingTask	= false;
				BudgetBallancePanelView.this.dialog.dismiss();
			}
		});

	}

	@Override
	public void onActionSheetClickedButtonAtIndex (ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
		// Same order as in tapModeSelect, so buttonIndex 2 maps to DaysLeft.
		int[] ballanceTypes = new int[] {AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed,AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeRemaining,AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDaysLeft,AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDailyAllowance};
		didPressButtonWithValue (ballanceTypes[buttonIndex]);
		isPerformingTask	= false;
		dialog.dismiss();
	}

	@Override
	public void onActionSheetClickedCancelButton (ActionSheetLikeViewButtons actionSheet) {
		isPerformingTask	= false;
		dialog.dismiss();
	}
	@Override
	public void onClick(View v) {
		if (v ==  btnChangeBalance){
			tapModeSelect();
		} else if (v == btnChangeClearedPendingBalanceDisplayMode) {
			ribbonTapChangeBalanceField ();
		}
	}
	/**
	 * Must be called before any refresh that has a budget, since updateBalanceLabel writes to
	 * lblUsedAmount without a null check.
	 */
	public void setAmountLabels(TextView lblUsedAmount,
			TextView lblBudgetAmount) {
		this.lblUsedAmount = lblUsedAmount;
		this.lblBudgetAmount = lblBudgetAmount;
	}
}
