/*
 * Shows a balance panel for one account, an account group, or the overall net worth, and keeps it
 * current by listening for core events. commonInit inflates the layout, wires the two flag buttons
 * and the root to onClick, and registers for ten event names. notifDetected moves each event onto
 * the UI thread and routes it to the refresh helpers, and each of them ends in updateBalanceLabel.
 * setAccountToDisplay and setAccountGroupToDisplay set the state that updateBalanceLabel and the
 * tap handler read, and a non-null group takes precedence over the account in both. A tap swaps
 * between the balance and used panels and stores a new display mode through ObdeTraManager.
 */
package com.obdetra.androidphone.CustomUi;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Utils.MWAccountBallance;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Custom view that hold the ballance panel view widgets.
 */
public class BallancePanelView extends RelativeLayout implements NotificationObserver, View.OnClickListener {
	
    /**
     * The balance and used panels hold the same kind of title and amount; the tap handler shows
     * one and hides the other.
     */
    protected RelativeLayout balancePanelView = null;
    protected TextView ballanceTextLabel = null;
    protected TextView ballanceLabel = null;

    protected RelativeLayout usedPanelView = null;
    protected TextView usedTextLabel = null;
    protected TextView usedLabel = null;
    /**
     * The red flag reflects the account's balance display mode; the green flag is only wired as a
     * click target here and hidden with GONE in group mode.
     */
    protected View btnFlagRed = null;
    protected View btnFlagGreen = null;

    /**
     * When accountGroupToDisplay is non-null it wins over this field in updateBalanceLabel and in
     * the tap handler, while onClick looks only at this field.
     */
    protected Account accountToDisplay = null;
    protected AccountGroup accountGroupToDisplay = null;

    
    public BallancePanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
		
	}

	public BallancePanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public BallancePanelView(Context context) {
		super(context);
		commonInit();
	}

	/**
	 * Shared by all three constructors, so every instance inflates the same layout and registers
	 * the same observers.
	 */
	protected void commonInit() {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated children are added to this RelativeLayout and the
        // returned root is this view itself, so the lookups below search this view.
        View root = mInflater.inflate(R.layout.component_ballance_panel_view, this, true);

        balancePanelView       = (RelativeLayout)root.findViewById(R.id.balancePanelView);
        ballanceTextLabel       = (TextView)root.findViewById(R.id.ballanceTextLabel);
        ballanceLabel       = (TextView)root.findViewById(R.id.ballanceLabel);
        usedPanelView          = (RelativeLayout)root.findViewById(R.id.transactionsInfo1View);
        usedTextLabel           = (TextView)root.findViewById(R.id.usedTextLabel);
        usedLabel           = (TextView)root.findViewById(R.id.usedLabel);        
        btnFlagRed = root.findViewById(R.id.btnFlagRed);
        btnFlagGreen = root.findViewById(R.id.btnFlagGreen);
        
        btnFlagGreen.setOnClickListener(this);      
        btnFlagRed.setOnClickListener(this);
        
        root.setOnClickListener(this);
        
        // isInEditMode is true in the layout editor preview, so custom font loading runs only on a
        // device.
        if(!isInEditMode()){
        	GraphicsHelper.applyCustomFont(getContext(), this);
        }
        
        // Each constructor registers this view with ObdeTraManager; no removal is done in this
        // class.
        addNotifications();
    }

    /**
     * Each name here needs a matching branch in notifDetected; a name added without one is
     * received but has no effect.
     */
    protected void addNotifications() {
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
    }

    public RelativeLayout getBalancePanelView() {
        return balancePanelView;
    }

    public RelativeLayout getUsedPanelView() {
        return usedPanelView;
    }

    /**
     * Receive notifications from the ObdeTraManager
     * @param notificationName - ObdeTra core event notification
     * @param notifObject - payload for the event, could be either an Object, ArrayList,
     * HashMap, etc
     */
    @Override
    public void notifDetected(final String notificationName, final Object notifObject, final Object extra) {
        ((Activity)getContext()).runOnUiThread(new Runnable() { @Override public void run() {

            // The cast of getContext to Activity requires this view to live in an Activity
            // context. Each event name matches at most one branch across the three if chains, so
            // each event runs one handler, and a deleted transaction goes through the
            // account-deleted path.
            if (notificationName.equals("MWM_EVENT_ACCOUNT_CHANGED")) {
                noAccountBallanceChange(notifObject);
            } else if (notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED")) {
                noAccountBallanceChange(notifObject);
            } else if (notificationName.equals("MWM_EVENT_ACCOUNT_DELETED")) {
                noAccountDeleted(notifObject);
            }

            if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
                noAccountBallanceChange(notifObject);
            } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
                noAccountBallanceChange(notifObject);
            } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
                noAccountDeleted(notifObject);
            }

            if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
                noAccountBallanceChange(notifObject);
            } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
                noAccountBallanceChange(notifObject);
            } else if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
                noAccountBallanceChange(notifObject);
            } else if (notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")) {
                updateBalanceLabel(notifObject);
            }
        }});
    }

    /**
     * Called on the UI thread from notifDetected, where runOnUiThread runs the Runnable at once
     * instead of queueing it, so the labels are refreshed before the title and flag updates below
     * run.
     */
    private void noAccountBallanceChange(final Object notifObject) {
        ((Activity)getContext()).runOnUiThread(new Runnable() { @Override public void run() {
            updateBalanceLabel(notifObject);
        }});

        if(notifObject instanceof Account){
            if(notifObject != null){
                Account account = (Account)notifObject;
                if(account != null && account.getAccountType().equals("Account")){

                    if(account.getAccountType().equals("CreditCardAccount")){
                        if(account.getInfoDisplayMode().intValue() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance){
                            ballanceTextLabel.setText(R.string.LBL_AVAILABLE);
                            usedTextLabel.setText(R.string.LBL_AVAILABLE);
                        } else {
                            ballanceTextLabel.setText(R.string.LBL_USED);
                            usedTextLabel.setText(R.string.LBL_USED);
                        }
                    } else {
                        ballanceTextLabel.setText(R.string.LBL_BALANCE);
                        usedTextLabel.setText(R.string.LBL_BALANCE);
                    }
                }
                // Here the display mode is tested as a bit set: the red flag shows whenever the
                // Pending bit is set on the payload account, even if other bits are set too, and
                // only while an account is being displayed.
                if(accountToDisplay != null && (account.getBalanceDisplayMode().intValue() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) != 0){
                    btnFlagRed.setVisibility(VISIBLE);
               }else{
                    btnFlagRed.setVisibility(View.INVISIBLE);
               }
            }
        }
    }

    /**
     * Clears the displayed account only when the deleted one has the same id, then hides the whole
     * view; the refresh that follows then takes the group branch or the net-worth branch, because
     * accountToDisplay is null. Non-Account payloads only trigger the refresh.
     */
    private void noAccountDeleted(Object notifObject) {
        if(notifObject instanceof Account){
            if(accountToDisplay != null && ((Account)notifObject).getId().longValue() == accountToDisplay.getId().longValue()){
                accountToDisplay = null;
                setVisibility(View.INVISIBLE);
            }
        }

        updateBalanceLabel(notifObject);
    }

    /**
     * Set the account group that is being displayed by this component
     * @param accountGroup - account group that will be displayed
     */
    public void setAccountGroupToDisplay(AccountGroup accountGroup) {
        // The refresh passes accountToDisplay so a matching instance can be swapped in, but with a
        // non-null group updateBalanceLabel takes the group branch. Both flags are then removed
        // from the layout with GONE.
        accountGroupToDisplay = accountGroup;

        updateBalanceLabel(accountToDisplay);
        btnFlagGreen.setVisibility(GONE);
        btnFlagRed.setVisibility(GONE);
    }

    public void setAccountToDisplay(Account accountToDisplay) {
        this.accountToDisplay = accountToDisplay;

        // Credit-card accounts title both panels Available or Used according to their info display
        // mode; any other account, and a null one, gets the plain balance title. In both cases the
        // used panel is made visible.
        if(this.accountToDisplay != null && this.accountToDisplay.getAccountType().equals("CreditCardAccount")){
            ballanceTextLabel.setText(R.string.LBL_BALANCE);
            usedPanelView.setVisibility(View.VISIBLE);

            usedTextLabel.setText(R.string.LBL_BALANCE);
            if(accountToDisplay.getInfoDisplayMode().intValue() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance){
                ballanceTextLabel.setText(R.string.LBL_AVAILABLE);
                usedTextLabel.setText(R.string.LBL_AVAILABLE);
            } else {
                ballanceTextLabel.setText(R.string.LBL_USED);
                usedTextLabel.setText(R.string.LBL_USED);
            }
        } else {
            ballanceTextLabel.setText(R.string.LBL_BALANCE);
            usedPanelView.setVisibility(View.VISIBLE);

            usedTextLabel.setText(R.string.LBL_BALANCE);
        }

        updateBalanceLabel(this.accountToDisplay);

        if(accountToDisplay != null){
            // Here the red flag follows equality with Cleared, so any other mode value shows it.
            if(accountToDisplay.getBalanceDisplayMode().intValue() == Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared){
                btnFlagRed.setVisibility(View.INVISIBLE);
            } else {
                btnFlagRed.setVisibility(VISIBLE);
            }
        }
        // When the Pending bit is set, the used panel is shown in place of the balance panel.
        if(this.accountToDisplay != null && (this.accountToDisplay.getBalanceDisplayMode().intValue() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) != 0){
        	// The mode already stored is only reflected in the UI and is not
        	// written back during setup.
        	getUsedPanelView().setVisibility(View.VISIBLE);
        	getBalancePanelView().setVisibility(View.INVISIBLE);
        }    
    }

    @Override
    public void onClick(View v) {
      // Clicks on either flag or the root do nothing until an account is set, even while a group
      // is displayed, because this check reads only accountToDisplay.
      if(accountToDisplay == null){
    	  
          return;
      }
      
      tapChangeBalanceField();
    }
    
    protected void tapChangeBalanceField(){
    	// The view is disabled only for the duration of the synchronous call below and is enabled
    	// again as soon as it returns.
    	setEnabled(false);
    	tapChangeBalanceField(true);
    	setEnabled(true);
    }

    /**
     * if the balance display mode is 2 it makes the used panel visible (and switches the mode to 3),
     * otherwise it makes the balance panel visible (and switches the mode to 2)
     *
     */
    private void tapChangeBalanceField(boolean saveBalanceFlagToDatabase) {

        // With a non-empty group, the group's first account decides which panel shows and receives
        // the new mode; otherwise the displayed account does. With no account at all, the else
        // branch shows the balance panel.
        Account account = accountToDisplay;
        if(accountGroupToDisplay != null && accountGroupToDisplay.getAccounts() != null && accountGroupToDisplay.getAccounts().size() > 0){
            account = accountGroupToDisplay.getAccounts().get(0);
        }

        // Example: a mode equal to Cleared shows the used panel and stores CP; any other mode, CP
        // included, shows the balance panel and stores Cleared. Repeated taps therefore alternate,
        // provided the next tap reads back the stored mode.
        if(account != null && account.getBalanceDisplayMode().intValue() == Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared){
            getUsedPanelView().setVisibility(View.VISIBLE);
            getBalancePanelView().setVisibility(View.INVISIBLE);

            if(saveBalanceFlagToDatabase){
                ObdeTraManager.sharedManager().setBalanceDisplayMode(Account.BalanceDisplayModeEnum.BalanceDisplayModeCP, account);
            }
        } else {
            getUsedPanelView().setVisibility(View.INVISIBLE);
            getBalancePanelView().setVisibility(View.VISIBLE);

            if(saveBalanceFlagToDatabase){
                ObdeTraManager.sharedManager().setBalanceDisplayMode(Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared, account);
            }
        }
    }

    /**
     * Updates the accounts ballance label in accordance with the account
     * currency code and ballance
     */
    public void updateBalanceLabel(Object notifObject) {
        // Adopts the notified Account instance when its id matches the displayed account's id, so
        // later reads use the updated object. Payloads of other types, or ids that are null or
        // differ, leave the field unchanged.
        if(notifObject != null){
            if(notifObject instanceof Account){
                Account accountChanged = (Account)notifObject;
                if(accountToDisplay != null){
                    if(accountChanged != null && accountToDisplay.getId() != null && accountChanged.getId() != null && accountToDisplay.getId().longValue() == accountChanged.getId().longValue()){
                        accountToDisplay = accountChanged;
                    }
                }
            }
        }

        // Group branch: it totals the group's accounts in the common currency returned by
        // accountsCommonCurrency, shows only the balance panel and removes the used panel with
        // GONE.
        if (accountGroupToDisplay != null) {

            ballanceTextLabel.setText(R.string.LBL_BALANCE);

            ArrayList<Account> accounts = accountGroupToDisplay.getAccounts();

            String currencyCode = Account.accountsCommonCurrency(accounts, true);

            Double netWorth = ObdeTraManager.sharedManager().calculateNetWorthWithAccounts(accounts, currencyCode);

            String formatedNetWorth = NumberFormatHelper.formatSideBarBalance(netWorth, currencyCode);

            ballanceLabel.setText(NumberFormatHelper.formatAmountWithCurrency(formatedNetWorth, currencyCode));

            balancePanelView.setVisibility(View.VISIBLE);
            usedPanelView.setVisibility(View.GONE);
        } else if (accountToDisplay != null) {
            // Single-account branch: the titles come from the BalancePanelTitle key and the
            // amounts from the Balance key. When Balance is absent, the titles are still replaced
            // but the previous amounts stay on screen.
            final HashMap<String, Object> result = MWAccountBallance.balanceDictionaryForAccount(accountToDisplay);

            ballanceTextLabel.setText((String) result.get("BalancePanelTitle"));
            if (result.containsKey("Balance")) {
                ballanceLabel.setText((String) result.get("Balance"));
            }

            usedTextLabel.setText((String) result.get("BalancePanelTitle"));
            if (result.containsKey("Balance")) {
                usedLabel.setText((String) result.get("Balance"));
            }
        } else {
            // Fallback when there is neither a group nor an account: it shows the overall net
            // worth in the user's default currency and hides the used title and amount, and no
            // other code in this class makes them visible again.
            ballanceTextLabel.setText(R.string.LBL_NETWORTH_REPORT_TITLE);
            usedTextLabel.setText(R.string.LBL_NETWORTH_REPORT_TITLE);

            final String currencyCode = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();

            Double netWorth;
            if(accountGroupToDisplay != null){
                ArrayList<Object> accountGIDs = new ArrayList<Object>();
                for(Account account : accountGroupToDisplay.getAccounts()){
                    accountGIDs.add(account.getGID());
                }
                netWorth = ObdeTraManager.sharedManager().calculateNetWorthNewForAccounts(accountGIDs);
            } else {
                netWorth = ObdeTraManager.sharedManager().calculateNetWorthNew();
            }

            String formatedNetWorth = NumberFormatHelper.formatForecastBalance(netWorth, currencyCode);

            ballanceLabel.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(formatedNetWorth, currencyCode));

            usedTextLabel.setVisibility(View.INVISIBLE);
            usedLabel.setVisibility(View.INVISIBLE);
        }
    }

}
