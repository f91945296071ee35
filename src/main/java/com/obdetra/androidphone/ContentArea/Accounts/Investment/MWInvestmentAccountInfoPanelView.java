/*
 * Shows a balance figure for an investment or forex account, or for an account group, and lets the
 * user pick which figure appears. For a group, the panel shows the net worth of all its accounts
 * in a common currency. For a single account, panelMode chooses between total value, cash,
 * portfolio cost and today's percent change. Observed events are moved onto the UI thread and
 * redraw the labels after a 100 ms delay. Tapping the panel opens an action-sheet dialog of modes;
 * a choice calls setPanelMode and saves the mode in the shared manager, while isPerformingTask
 * blocks further taps until the dialog closes.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomUi.BallancePanelView;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.Locale;

public class MWInvestmentAccountInfoPanelView extends BallancePanelView implements ActionSheetLikeViewButtons.OnActionSheetListener {
	/**
	 * Set true when the mode sheet opens and cleared on a choice, on cancel or on any dismissal;
	 * while true, onClick ignores every tap, so a second sheet cannot open over the first.
	 */
	private boolean isPerformingTask = false;
	
	public MWInvestmentAccountInfoPanelView(Context context) {
		super(context);
	}
	
	public MWInvestmentAccountInfoPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MWInvestmentAccountInfoPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void commonInit() {
		super.commonInit();
		
		// The flags start out GONE; updateBalanceLabel later sets them VISIBLE or INVISIBLE, but
		// only in the default total-value branch.
		this.btnFlagRed.setVisibility(GONE);
		this.btnFlagGreen.setVisibility(GONE);
	}
	
	@Override
	protected void addNotifications()
	{
		// Each event name here is matched again in reloadBalanceOnEvent; a name registered here
		// but absent from that switch would be received and then ignored.
		ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_DELETED");
		
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_BULK_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DISPLAY_MODE_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");
	}
	
	/**
	 * Holds a value of AppSettings.InvestmentAccountPanelModeEnum; any value matching none of
	 * Cash, Portfolio or PercentsChangeToday is shown as total value by updateBalanceLabel's
	 * default branch.
	 */
	public int panelMode;

	@Override
	public void notifDetected(String eventName, Object obj, Object param)
	{
		((Activity)getContext()).runOnUiThread(() -> reloadBalanceOnEvent(eventName, obj));
	}
	
	/**
	 * Every listed event except ACCOUNT_CHANGED schedules a full redraw. ACCOUNT_CHANGED swaps in
	 * the new account object, which redraws at once through setAccountToDisplay.
	 */
	void reloadBalanceOnEvent(String eventName, Object obj) {
		switch (eventName)
		{
			case "MWM_EVENT_INVESTMENT_HOLDING_CREATED":
			case "MWM_EVENT_INVESTMENT_HOLDING_CHANGED":
			case "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED":
			case "MWM_EVENT_USER_SETTINGS_CHANGED":
			case "MWM_EVENT_TRANSACTION_CREATED":
			case "MWM_EVENT_TRANSACTION_CHANGED":
			case "MWM_EVENT_TRANSACTION_DELETED":
			case "MWM_EVENT_TRANSACTION_BULK_DELETED":
			case "MWM_EVENT_BUDGET_CHANGED":
			case "MWM_EVENT_IMPORT_ENDED":
			case "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED":
			case "MWM_EVENT_BUDGET_DISPLAY_MODE_CHANGED":
			case "MWM_EVENT_INVESTMENT_HOLDING_DELETED":
			case "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED": {
				(new Handler()).postDelayed(() -> updateBalanceLabelOnUiThread(this), 100);
				break;
			}
			case "MWM_EVENT_ACCOUNT_CHANGED": {
				// Ids are compared rather than references, so a fresh instance of the displayed
				// account replaces the old one; obj is cast to Account without a type check.
				if (accountToDisplay != null && accountToDisplay.getId() == ((Account)obj).getId()){
					setAccountToDisplay((Account) obj);
				}
			}
		}
	}

	/**
	 * Static bridge that lets the posted lambda reach the private updateBalanceLabel of the given
	 * view.
	 */
	public static void updateBalanceLabelOnUiThread(MWInvestmentAccountInfoPanelView view) {
		view.updateBalanceLabel();
	}

	private void updateBalanceLabel() {
		// A group takes precedence over a single account: its accounts' net worth is labelled
		// Balance, and the early return skips copying into the used labels.
		if (accountGroupToDisplay != null) {
			this.ballanceTextLabel.setText(R.string.LBL_BALANCE);
			String commonCurrency = Account.accountsCommonCurrency(accountGroupToDisplay.getAccounts(), true);
			double amount = ObdeTraManager.sharedManager().calculateNetWorthWithAccounts(accountGroupToDisplay.getAccounts(), commonCurrency);
			String sAmount = NumberFormatHelper.formatSideBarBalance(Double.valueOf(amount), commonCurrency);
			String string = NumberFormatHelper.formatAmountWithCurrency(sAmount, commonCurrency);
			this.ballanceLabel.setText(string);
			return;
		} else {
			// With neither a group nor an account there is nothing to show, so the labels keep
			// their previous text.
			if (accountToDisplay == null) {
				return;
			}
			switch (this.panelMode) {
				default: {
					this.ballanceTextLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_TOTAL_VALUE);
					String sAmount = NumberFormatHelper.formatSideBarBalance(Double.valueOf(this.accountToDisplay.totalAmount()), this.accountToDisplay.getCurrencyName());
					String string = NumberFormatHelper.formatAmountWithCurrency(sAmount, this.accountToDisplay.getCurrencyName());

					this.ballanceLabel.setText(string);

					// The red flag appears only for a forex account whose display mode has both
					// the Cleared and Pending bits set; with only Cleared set, it becomes
					// INVISIBLE, which keeps its layout space, unlike GONE.
					boolean enableBaseFlag = (this.accountToDisplay != null && this.accountToDisplay.isForexAccount() && (this.accountToDisplay.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0 && (this.accountToDisplay.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) != 0);
					if (enableBaseFlag) btnFlagRed.setVisibility(VISIBLE);
					else btnFlagRed.setVisibility(INVISIBLE);
					
					if (this.accountToDisplay != null && this.accountToDisplay.isForexAccount()) btnFlagGreen.setVisibility(VISIBLE);
					else btnFlagGreen.setVisibility(INVISIBLE);
					
					break;
				}
				// Cash mode shows getBallance, not totalAmount, in the account's own currency.
				case AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModeCash: {
					this.ballanceTextLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_CASH);
					String sAmount = NumberFormatHelper.formatSideBarBalance(Double.valueOf(this.accountToDisplay.getBallance()), this.accountToDisplay.getCurrencyName());
					String string = NumberFormatHelper.formatAmountWithCurrency(sAmount, this.accountToDisplay.getCurrencyName());

					this.ballanceLabel.setText(string);
					break;
				}
				// Portfolio mode shows the holdings' total cost from investmentHoldingsTotalCost.
				case AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModePortfolio: {
					this.ballanceTextLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_PORTFOLIO_VALUE);
					String sAmount = NumberFormatHelper.formatSideBarBalance(Double.valueOf(this.accountToDisplay.investmentHoldingsTotalCost()), this.accountToDisplay.getCurrencyName());
					String string = NumberFormatHelper.formatAmountWithCurrency(sAmount, this.accountToDisplay.getCurrencyName());

					this.ballanceLabel.setText(string);
					break;
				}
				case AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModePercentsChangeToday: {
					this.ballanceTextLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_CHANGE);
					// Two decimals in the default locale: 1.234 becomes "1.23%", or "1,23%" where
					// a comma is the decimal separator. The flags are left untouched here, so they
					// keep whatever visibility the last total-value draw set.
					this.ballanceLabel.setText(String.format(Locale.getDefault(), "%.2f%%", accountToDisplay.totalChangeTodayPercents()));
					break;
				}
			}
		}
		
		// Mirrors the balance into the used labels so both panels show the same figure; only the
		// single-account path reaches this point.
		usedTextLabel.setText(ballanceTextLabel.getText());
		usedLabel.setText(ballanceLabel.getText());
	}

	@Override
	public void setAccountToDisplay(Account account) {
		// Redraws immediately, but if a group is also set, updateBalanceLabel still shows the
		// group figure instead.
		this.accountToDisplay = account;
		updateBalanceLabel();
	}

	@Override
	public void updateBalanceLabel(Object extra) {
		if(accountGroupToDisplay != null)
		{
			this.ballanceTextLabel.setText(R.string.LBL_BALANCE);

			String commonCurrency = Account.accountsCommonCurrency(accountGroupToDisplay.getAccounts(), true);
			double amount = ObdeTraManager.sharedManager().calculateNetWorthWithAccounts(accountGroupToDisplay.getAccounts(), commonCurrency);
			String sAmount = NumberFormatHelper.formatSideBarBalance(Double.valueOf(amount), commonCurrency);
			String string = NumberFormatHelper.formatAmountWithCurrency(sAmount, commonCurrency);

			this.ballanceLabel.setText(string);
			this.balancePanelView.setVisibility(View.VISIBLE);
			this.usedPanelView.setVisibility(View.GONE);
		}
	}

	public void setPanelMode(int panelMode)
	{
		// Only redraws; the choice is saved to the manager by onActionSheetClickedButtonAtIndex.
		this.panelMode = panelMode;
		updateBalanceLabel();
	}
	
	@Override
	public void onClick(View v) {
		if (isPerformingTask)
			return;
		
		Account account = this.accountToDisplay;
		
		// For a group, its first account decides which menu appears and which taps are dropped; a
		// null or empty account list falls back to accountToDisplay.
		if ((this.accountGroupToDisplay != null) && (this.accountGroupToDisplay.getAccounts() != null) && (this.accountGroupToDisplay.getAccounts().size() > 0))
			account = this.accountGroupToDisplay.getAccounts().get(0);

		if(account != null) {
			if(account.isInvestmentAccount()) {
				if((v == btnFlagRed) || (v == btnFlagRed)) return; // Does nothing
			}
			if(account.isForexAccount()) {
				// On tablets, tapping a forex account's panel opens no menu.
				if(v == this && getContext().getResources().getBoolean(R.bool.isTablet) == true) return; // Does nothing
			}
		}

		if (v == this) {
			// The flag is set before the dialog is built, so taps arriving while it opens are
			// dropped.
			isPerformingTask = true;
		
			ActionSheetLikeViewButtons actionSheetLikeViewButtons = new ActionSheetLikeViewButtons(getContext());
			
			if (account != null) {
				// An account that is neither investment nor forex keeps these empty arrays, so its
				// sheet shows only the cancel button.
				int[] buttonTitles = new int[0];
				int[] buttonTags = new int[0];
				
				if (account.isInvestmentAccount()) {
					// Titles and tags align by index, and onActionSheetClickedButtonAtIndex
					// rebuilds the tags in this same order to map the chosen index back to a mode.
					buttonTitles = new int[] { com.obdetra.libmoneywiz.R.string.LBL_TOTAL_VALUE, com.obdetra.libmoneywiz.R.string.LBL_CASH, com.obdetra.libmoneywiz.R.string.LBL_PORTFOLIO_VALUE, com.obdetra.libmoneywiz.R.string.LBL_CHANGE };
					buttonTags = new int[] { AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModeTotal, AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModeCash, AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModePortfolio, AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModePercentsChangeToday };
				} else if (account.isForexAccount()) {
					buttonTitles = new int[] { com.obdetra.libmoneywiz.R.string.LBL_TOTAL_VALUE, com.obdetra.libmoneywiz.R.string.LBL_CHANGE };
					buttonTags = new int[] { AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModeTotal, AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModePercentsChangeToday };
				}
				
				int selectedIndex = 0;
				
				// Finds the current mode's position to preselect it; for example, a forex account
				// in PercentsChangeToday mode gives index 1. A mode that is not listed leaves
				// index 0.
				for (int i = 0; i < buttonTags.length; i++) {
					if (buttonTags[i] == panelMode) {
						selectedIndex = i;
					}
				}

				actionSheetLikeViewButtons.setButtonTitles(buttonTitles);
				actionSheetLikeViewButtons.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
				actionSheetLikeViewButtons.setSelectedIndex(selectedIndex);
				actionSheetLikeViewButtons.setOnActionSheetListener(this);
				actionSheetLikeViewButtons.setTag("CUSTOM");

				// The dialog is kept in a field so the sheet callbacks and the dismiss listener
				// can close it later.
				dialog =  new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(com.obdetra.libmoneywiz.R.string.LBL_FILTER_SCHEDULED_TITLE).setView((View)actionSheetLikeViewButtons).show();
				
				// Back presses and outside touches bypass the sheet callbacks, so the flag is
				// cleared here for every kind of dismissal.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            @Override
		            public void onDismiss(DialogInterface dialog) {
		        		isPerformingTask = false;
		        		MWInvestmentAccountInfoPanelView.this.dialog.dismiss();
		            }
		        });
			}
		}
		else if ((v == this.btnFlagRed) || (v == this.btnFlagGreen)) {
			// Taps on either flag button go to the base class's tapChangeBalanceField.
			this.tapChangeBalanceField();
		}
	}

	@Override
	public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons sender, int index) {
		int[] buttonTags = new int[0];
		
		// These tag arrays must match the ones built in onClick, since index is a position in that
		// menu. The account is chosen the same way as in onClick, so a group uses its first account.
		Account account = this.accountToDisplay;
		if ((this.accountGroupToDisplay != null) && (this.accountGroupToDisplay.getAccounts() != null) && (this.accountGroupToDisplay.getAccounts().size() > 0))
			account = this.accountGroupToDisplay.getAccounts().get(0);
		if (account.isInvestmentAccount()) {
			buttonTags = new int[] { AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModeTotal, AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModeCash, AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModePortfolio, AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModePercentsChangeToday };
			setPanelMode(buttonTags[index]);
			// Investment and forex modes are saved under separate manager settings, so each kind
			// of account keeps its own choice.
			ObdeTraManager.sharedManager().setInvestmentAccountPanel1Mode(panelMode);
		} else if (account.isForexAccount()) {
			buttonTags = new int[] { AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModeTotal, AppSettings.InvestmentAccountPanelModeEnum.InvestmentAccountPanelModePercentsChangeToday };
			setPanelMode(buttonTags[index]);
			ObdeTraManager.sharedManager().setForexAccountPanel1Mode(panelMode);
		}
		
		// dismiss() also fires the listener set in onClick, which clears the same flag again.
		isPerformingTask = false;
		
		dialog.dismiss();
	}
	
	@Override
	public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons sender) {
		isPerformingTask = false;
		
		dialog.dismiss();
	}

	/**
	 * Null until onClick opens the first mode sheet.
	 */
	private AlertDialog dialog;
}
