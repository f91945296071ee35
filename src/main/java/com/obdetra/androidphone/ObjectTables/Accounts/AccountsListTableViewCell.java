/*
 * Binds one Account to an inflated list-row layout and keeps that row current. setAccount fills in
 * the name, balance, sync spinner and group-indicator lines. notifDetected moves each
 * ObdeTraManager notification onto the UI thread and routes it to a handler that acts only when
 * the event concerns the bound account. updateBalanceLabel and stopAccountUpdateAnimation both end
 * in updateOBRefreshErrorButton, so the warning button is re-evaluated whenever the balance or
 * sync state changes. Tapping that button opens a refresh dialog that either refreshes in the
 * background through ObdeTraManager or opens the bank-connect activity chosen by
 * OnlineBankConnectActivity.getProperClassForService.
 */
package com.obdetra.androidphone.ObjectTables.Accounts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts.OnlineBankConnectActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnEditActionListener;
import com.obdetra.androidphone.CustomObjects.TextViewAutoShrinkable;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YIBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * List cell for one account that shows its name, balance, sync spinner and an online-banking
 * warning button. It registers itself with ObdeTraManager when constructed and unregisters only
 * in finalize, so until then it keeps receiving every account event and filters them by its
 * current account.
 */
public class AccountsListTableViewCell extends RelativeLayout  implements NotificationObserver, View.OnClickListener
{
    /**
     * Account currently shown; it is null after construction, after setAccount(null, ...) and
     * after a deletion event for the bound account, and every notification handler compares
     * against it.
     */
    private Account mAccount;
    /**
     * Receives delete commits from click_remove; while it is null, taps on the remove button do
     * nothing.
     */
    private OnEditActionListener mOnEditActionListener;

    /**
     * Mirrors whether the edit controls are visible; setIsEditState uses it to skip toggles that
     * would change nothing.
     */
    private boolean isEditState = false;
    /**
     * Row position handed back unchanged to the edit listener; it is only as current as the last
     * setIndexPath call, so a reused cell must be given its new index.
     */
    private int indexPath;

    private View parentView;
    private View viewContainer;
    private View click_remove;
    private View drag_handle;
    private View arrowImage;
    private View checkMarkImage;

    private View viewIcon;
    private ImageView groupIndicatorLine;
    private ImageView groupIndicatorDot;
    private ImageView groupIndicatorLineBottom;
    private ImageView imgIcon;
    private ImageView categoryFrame;
    private CardView contentCard;
    private ProgressBar activityIndicator;

    private TextViewAutoShrinkable txtName;

    private TextView accountBalanceLabel;

    /**
     * Warning button that updateOBRefreshErrorButton shows for online-bank accounts with a stale
     * or failed fetch; a tap runs tapOBRefreshErrorButton.
     */
    private View obRefreshErrorButton;

    /**
     * Inflates R.layout.cell_account_list with attachToRoot false, so parent is used only to
     * resolve layout params and the row is added to this RelativeLayout by addView. The edit
     * controls, spinner, checkmark and warning button all start GONE, so a fresh cell shows only
     * the name, balance and arrow until setAccount or setIsEditState changes them.
     */
    public AccountsListTableViewCell(Context context, ViewGroup parent) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_account_list, parent, false);
        addView(view);

        this.parentView = view.findViewById(R.id.parentView);
        this.viewContainer = view.findViewById(R.id.viewContainer);
        this.click_remove = view.findViewById(R.id.click_remove);
        this.click_remove.setVisibility(GONE);
        this.click_remove.setOnClickListener(this);


        this.drag_handle = view.findViewById(R.id.drag_handle);
        this.drag_handle.setVisibility(GONE);

        this.viewIcon = view.findViewById(R.id.viewIcon);
        this.groupIndicatorLine = view.findViewById(R.id.group_indicator_line);
        this.groupIndicatorDot = view.findViewById(R.id.group_indicator_dot);
        this.groupIndicatorLineBottom = view.findViewById(R.id.group_indicator_line_bottom);
        this.imgIcon = view.findViewById(R.id.imgIcon);
        this.categoryFrame = view.findViewById(R.id.categoryFrame);
        this.contentCard = view.findViewById(R.id.contentCard);
        this.activityIndicator = view.findViewById(R.id.activityIndicator);
        activityIndicator.setVisibility(GONE);

        txtName = view.findViewById(R.id.txtName);
        accountBalanceLabel = view.findViewById(R.id.accountBalanceLabel);

        arrowImage = view.findViewById(R.id.arrowImage);
        checkMarkImage = view.findViewById(R.id.checkMarkImage);
        checkMarkImage.setVisibility(GONE);

        obRefreshErrorButton = view.findViewById(R.id.obRefreshErrorButton);
        obRefreshErrorButton.setOnClickListener(this);
        obRefreshErrorButton.setVisibility(GONE);


        // Subscribes to six event names; notifDetected dispatches on exactly these strings, so any
        // new subscription needs a matching branch there.
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED");


        // The custom font is skipped in the layout editor, where isInEditMode() returns true.
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }


    }

    public void setIndexPath(int indexPath) {
        this.indexPath = indexPath;
    }

    public void setOnEditActionListener(OnEditActionListener listener) {
        mOnEditActionListener = listener;
    }

    /**
     * Matches by numeric id through getId().longValue() rather than equals, so a different Account
     * instance for the same record still refreshes the label. Events for other accounts, and any
     * event while no account is bound, are ignored.
     */
    private void onAccountBallanceChange(Object notifObject) {
        Account acc = (Account) notifObject;
        if (mAccount != null && mAccount.getId().longValue() == acc.getId().longValue()) {
            updateBalanceLabel();
        }
    }

    /**
     * Clears the binding when the deleted account equals the bound one. setAccount with null only
     * resets mAccount; the views keep their last name, balance and indicators.
     */
    private void onAccountDeleted(Object notifObject) {
        Account account = (Account) notifObject;
        if (account != null) {
            if (account.equals(mAccount)) {
                setAccount(null, false, false);
            }
        }
    }

    /**
     * Hides the spinner for the bound account; through stopAccountUpdateAnimation it also
     * re-checks the warning button, so the button reflects the fetch state as read after the sync.
     */
    private void onOnlineAccountSyncEnded(Object notifObject) {
        final Account account = (Account) notifObject;
        if (account != null) {
            if (account.equals(mAccount)) {
                stopAccountUpdateAnimation();
            }
        }
    }

    /**
     * Uses Account.equals, unlike the balance handler's id comparison; a null payload is ignored.
     */
    private void onOnlineAccountSyncStarted(Object notifObject) {
        final Account account = (Account) notifObject;
        if (account != null) {
            if (account.equals(mAccount)) {
                startAccountUpdateAnimation();
            }
        }
    }

    private void startAccountUpdateAnimation() {
        activityIndicator.setVisibility(VISIBLE);
    }

    /**
     * Always re-evaluates the warning button after hiding the spinner. setAccount also reaches
     * this for any account that is not syncing, so the button state is set on every bind.
     */
    private void stopAccountUpdateAnimation() {
        activityIndicator.setVisibility(GONE);

        updateOBRefreshErrorButton();
    }

    /**
     * Sends the analytics event first, then shows a dialog whose Cancel does nothing. Its Refresh
     * button picks one of three paths. An online user with status 0 and no required interaction is
     * refreshed in the background. Any other status opens the reconnect flow. Status 0 with
     * required interaction opens the refresh flow. With no online account or user,
     * canBeFetchedWithCredentials is false and the reconnect branch finds nothing to open, so the
     * tap has no effect.
     */
    private void tapOBRefreshErrorButton() {

        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Sections")
                .setAction("Error: Last refresh more than 24hrs ago")
                .build());

        new AlertDialog.Builder(getContext())
                .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_OB_ACCOUNT_NOT_REFRESHED_FOR_MORE_THAN_24HRS)
                .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_REFRESH, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read when Refresh is tapped, not when the dialog opened, so it reflects
                        // mAccount at that moment; the final locals are what the nested callbacks
                        // capture.
                        final Account selectedAccount = mAccount;
                        final OnlineBankAccount obAccount = selectedAccount.getOnlineBankAccount();
                        final OnlineBankUser bankUser = (obAccount != null ? obAccount.getOnlineUser() : null);
                        // Only a user status of 0 counts as refreshable with stored credentials; a
                        // missing user counts as not refreshable.
                        final boolean canBeFetchedWithCredentials = (bankUser != null ? (bankUser.getStatus() == 0) : false);
                        final boolean needUserInteractionVerify = (bankUser != null ? bankUser.getFetchRequareUserInteraction() : false); // if yes - process via webclient only!


                        if(canBeFetchedWithCredentials && !needUserInteractionVerify) // can be fetched without webclient
                        {
                            // The result comes back through the delegate. completeBlock returns
                            // false for every block, and only completeBlockError acts, branching
                            // on error.code.
                            ObdeTraManager.sharedManager().refreshOnlineBankAccount(selectedAccount, new OnlineBankService.OnlineBankServiceDelegate() {

                                @Override
                                public boolean completeBlock(int block, Object payload) {
                                    return false;
                                }

                                @Override
                                public void completeBlockError(int block, NSError error) {
                                    // Interactive input wanted: opens the bank's connect activity
                                    // in refresh mode. It passes the account and the service from
                                    // OnlineBankServicesFactory.serviceByBankUser, and it uses the
                                    // obAccount captured before the refresh started.
                                    if(error!=null && error.code!=null && error.code == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorWantInteractiveInput){

                                        OnlineBankUser bankUser = obAccount.getOnlineUser();
                                        if(bankUser!=null)
                                        {
                                            OnlineBank onlineBank = bankUser.getOnlineBank();
                                            if(onlineBank!=null)
                                            {
                                                Class bankActivity = OnlineBankConnectActivity.getProperClassForService(onlineBank.getServiceId());
                                                User currentUser = ObdeTraManager.sharedManager().getUser();

                                                if(bankActivity!=null)
                                                {
                                                    Intent manageOnlineAccountsIntent = new Intent(getContext(), bankActivity);
                                                    manageOnlineAccountsIntent.putExtra("EXTRA_CREATE_TO_REFRESH_ACCOUNT", selectedAccount);
                                                    manageOnlineAccountsIntent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceByBankUser(currentUser, bankUser));

                                                    getContext().startActivity(manageOnlineAccountsIntent);
                                                }
                                            }
                                        }

                                    }else if(error!=null && error.code!=null && error.code == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorLoginFailed){


                                        // Login failed: re-reads the online account from
                                        // selectedAccount and opens the connect activity in
                                        // reconnect mode. Here the bank user is sent under
                                        // EXTRA_CREATE_TO_RECONNECT_BANK_USER instead of the
                                        // account.
                                        OnlineBankAccount obAccount = selectedAccount.getOnlineBankAccount();
                                        if(obAccount != null)
                                        {
                                            OnlineBankUser bankUser = obAccount.getOnlineUser();
                                            if(bankUser!=null)
                                            {
                                                OnlineBank onlineBank = bankUser.getOnlineBank();
                                                if(onlineBank!=null)
                                                {
                                                    Class bankActivity = OnlineBankConnectActivity.getProperClassForService(onlineBank.getServiceId());
                                                    User currentUser = ObdeTraManager.sharedManager().getUser();

                                                    if(bankActivity!=null)
                                                    {
                                                        Intent manageOnlineAccountsIntent = new Intent(getContext(), bankActivity);
                                                        manageOnlineAccountsIntent.putExtra("EXTRA_CREATE_TO_RECONNECT_BANK_USER", bankUser);
                                                        manageOnlineAccountsIntent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceByBankUser(currentUser, bankUser));

                                                        getContext().startActivity(manageOnlineAccountsIntent);
                                                    }
                                                }
                                            }
                                        }

                                    }else if(error!=null && error.code!=null && error.code == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorWaitRefreshTimeout)
                                    {
                                        // Wait timeout: the next allowed time is shown only when
                                        // error.dict holds a Date under next_refresh_date;
                                        // otherwise nothing is shown.
                                        if(error.dict != null && error.dict.containsKey("next_refresh_date"))
                                        {
                                            Date refreshTime = (Date) error.dict.get("next_refresh_date");
                                            String refreshTimeString = DateHelper.stringTimeValue(refreshTime);

                                            new AlertDialog.Builder(getContext())
                                                    .setMessage(getResources().getString(com.obdetra.libmoneywiz.R.string.ALERT_NEXT_ONLINE_ACCOUNT_REFRESH_POSSIBLE_AT, refreshTimeString))
                                                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
                                                    .show();
                                        }

                                    }else if(error!=null && error.code!=null && error.code == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorAlreadyRefreshing)
                                    {
                                    }else if(error!=null && error.code!=null && error.code == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorNoActiveSubscription)
                                    {
                                    }else
                                    {
                                        // Every other code, including a null error or a null code,
                                        // lands here. The already-refreshing and no-subscription
                                        // codes above end without any message.
                                        User currentUser = ObdeTraManager.sharedManager().getUser();
                                        OnlineBankUser bankUser = selectedAccount.getOnlineBankAccount().getOnlineUser();
                                        OnlineBankService storedService = OnlineBankServicesFactory.serviceByBankUser(currentUser, bankUser);

                                        // The underlying service error, if there is one, travels
                                        // in error.dict under
                                        // OnlineBankRefreshErrorOtherOriginalErrorKey; without it
                                        // the generic alert below is used.
                                        NSError originalError = null;
                                        if(error!=null && error.dict != null && error.dict.containsKey("OnlineBankRefreshErrorOtherOriginalErrorKey"))
                                        {
                                            originalError = (NSError) error.dict.get("OnlineBankRefreshErrorOtherOriginalErrorKey");
                                        }

                                        // for YI service we have integrated error reporting:
                                        if(originalError!=null && originalError.domain.equals("YIServerErrorDomain") && storedService.getServiceId().equals(YodleeBankService.serviceId()) && storedService.isErrorCodeCanBeReported(originalError.code))
                                        {
                                            // Reached only when three conditions hold: the
                                            // original error is in YIServerErrorDomain, the stored
                                            // service's id equals YodleeBankService.serviceId(),
                                            // and the service reports that the code is reportable.
                                            // The connection info is cast to YIBankConnectionInfo
                                            // to get the item id for the report.
                                            String itemId = ((YIBankConnectionInfo) storedService.getConnectionInfo()).getItemId();

                                            // The message is formatted with the outer error's
                                            // code, while the report below uses
                                            // finalOriginalError.code.
                                            String refreshMessage = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CANT_PROCESS_YOUR_ACCOUNT_DUE_TO_ERROR, error.code);
                                            final NSError finalOriginalError = originalError; // store copy for anonymous use


                                            new AlertDialog.Builder(getContext())
                                                    .setMessage(refreshMessage)
                                                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
                                                    .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_REPORT_A_PROBLEM, new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            // Builds the report arguments, using empty strings
                                                            // when the consumer login or the online bank is
                                                            // missing. It then passes them to the hosting
                                                            // ProtectedActivity with the context "refresh". Any
                                                            // exception, including a context that is not a
                                                            // ProtectedActivity, is logged and the report is
                                                            // dropped.
                                                            try{
                                                                String accountsString = "";
                                                                String bankId = "";


                                                                if(selectedAccount.getUser() != null && ObdeTraManager.sharedManager().getYodleeServiceConsumerLogin(selectedAccount.getUser()) != null)
                                                                {
                                                                    accountsString = ObdeTraManager.sharedManager().getYodleeServiceConsumerLogin(selectedAccount.getUser());
                                                                }else
                                                                {
                                                                    accountsString = "";
                                                                }
                                                                if(bankUser.getOnlineBank() != null)
                                                                {
                                                                    bankId = bankUser.getOnlineBank().getBankId();
                                                                }else
                                                                {
                                                                    bankId = "";
                                                                }

                                                                storedService.getFetchedBankDataProviderWithId(bankId);

                                                                ProtectedActivity activity = (ProtectedActivity) getContext();
                                                                activity.reportYIErrorWithCode(finalOriginalError.code, accountsString, itemId, selectedAccount.getOnlineBankAccount().getAccountId_onlineBank(), bankId, "refresh");

                                                            }catch (Exception e)
                                                            {
                                                                Log.e("AccountsListTableViewCell", "doRefreshOnlineBankTransactions, refreshOnlineBankAccount, completeBlockError, Report an error: " + e.getMessage());
                                                            }
                                                        }
                                                    })
                                                    .show();

                                        }else{
                                            // Generic refresh-failed alert for every error that no
                                            // branch above handles.
                                            new AlertDialog.Builder(AccountsListTableViewCell.this.getContext())
                                                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_ONLINE_ACCOUNT_REFRESH_ERROR)
                                                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
                                                    .show();
                                        }
                                    }
                                }
                            });


                        }else if(!canBeFetchedWithCredentials) // need reconnect
                        {

                            // Reconnect path: it needs the full chain of online account, user,
                            // bank and activity class, and any null link ends the tap silently.
                            // The user, not the account, is sent under
                            // EXTRA_CREATE_TO_RECONNECT_BANK_USER.
                            if(obAccount != null)
                            {
                                OnlineBankUser ouser = obAccount.getOnlineUser();
                                if(ouser !=null)
                                {
                                    OnlineBank oBank = ouser.getOnlineBank();
                                    if(oBank!=null)
                                    {
                                        Class connectOnlineBankActivityClass = OnlineBankConnectActivity.getProperClassForService(oBank.getServiceId());
                                        if(connectOnlineBankActivityClass!=null)
                                        {

                                            final User mUser = ObdeTraManager.sharedManager().getUser();

                                            Intent manageOnlineAccountsIntent = new Intent(getContext(), connectOnlineBankActivityClass);
                                            manageOnlineAccountsIntent.putExtra("EXTRA_CREATE_TO_RECONNECT_BANK_USER", ouser);
                                            manageOnlineAccountsIntent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceByBankUser(mUser, ouser));
                                            getContext().startActivity(manageOnlineAccountsIntent);
                                        }
                                    }
                                }
                            }
                        }else if(needUserInteractionVerify) // need interaction
                        {
                            // Interaction path for status-0 users whose fetch needs user
                            // interaction. It uses the same lookup chain, but the account is sent
                            // under EXTRA_CREATE_TO_REFRESH_ACCOUNT, so the connect activity
                            // refreshes rather than reconnects.
                            if(obAccount != null)
                            {
                                OnlineBankUser ouser = obAccount.getOnlineUser();
                                if(ouser !=null)
                                {
                                    OnlineBank oBank = ouser.getOnlineBank();
                                    if(oBank!=null)
                                    {
                                        Class connectOnlineBankActivityClass = OnlineBankConnectActivity.getProperClassForService(oBank.getServiceId());
                                        if(connectOnlineBankActivityClass!=null)
                                        {

                                            final User mUser = ObdeTraManager.sharedManager().getUser();

                                            Intent manageOnlineAccountsIntent = new Intent(getContext(), connectOnlineBankActivityClass);
                                            manageOnlineAccountsIntent.putExtra("EXTRA_CREATE_TO_REFRESH_ACCOUNT", selectedAccount);
                                            manageOnlineAccountsIntent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceByBankUser(mUser, ouser));

                                            getContext().startActivity(manageOnlineAccountsIntent);
                                        }
                                    }
                                }
                            }
                        }

                    }
                })
                .show();
    }

    /**
     * With no account, the label is emptied and the warning button is left as it was. Otherwise
     * the amount is formatted twice by NumberFormatHelper, first to a currency string and then to
     * a SpannableString. Negativity comes from isCurrencyNumberNegative for the account's currency
     * rather than from amount < 0, so the red or green choice follows that helper's per-currency
     * test.
     */
    private void updateBalanceLabel() {
        if(mAccount == null )
        {
            accountBalanceLabel.setText("");
            setAccountIconStatus(false);
            return;
        }

        double amount = mAccount.balanceDisplayNumber();

        String amountString = NumberFormatHelper.formatBottomPanelBalance(amount, mAccount.getCurrencyName());
        SpannableString colorranizedNumber = NumberFormatHelper.formatAmountWithCurrencyFixForAED(amountString, mAccount.getCurrencyName());

        boolean isNegative = NumberFormatHelper.isCurrencyNumberNegative(amount, mAccount.getCurrencyName());

        if (isNegative) {
            accountBalanceLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.red_negative_value));

            // The group dot is tinted the same colour as the balance text.
            GraphicsHelper.filledImageFrom(groupIndicatorDot, getResources().getColor(R.color.red_negative_value));
        } else {
            accountBalanceLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_positive_value));
            GraphicsHelper.filledImageFrom(groupIndicatorDot, getResources().getColor(R.color.green_positive_value));
        }

        accountBalanceLabel.setText(colorranizedNumber);
        setAccountIconStatus(isNegative);
        // Balance updates also refresh the warning button, so events such as
        // MWM_EVENT_TRANSACTION_DELETED re-evaluate it too.
        updateOBRefreshErrorButton();

    }

    /**
     * Applies to accounts that have an online bank account and user. If fetching needs user
     * interaction, the button shows only when the last successful fetch lies more than
     * TimeUnit.HOURS.toMillis(24) = 86,400,000 from now. Otherwise it shows when there is a last
     * refresh or fetch error. An online account without a user hides the button.
     */
    private void updateOBRefreshErrorButton()
    {
        // show button if: 1) is ob account
        // 2) no refresh for last 24 hours or a refresh/fetch error

        if(mAccount.getOnlineBankAccount()==null)
        {
            obRefreshErrorButton.setVisibility(GONE);
            return;
        }

        boolean showErrorButton = false;
        OnlineBankAccount obAccount = mAccount.getOnlineBankAccount();
        if(obAccount.getOnlineUser() != null)
        {
            if(obAccount.getOnlineUser().getFetchRequareUserInteraction())
            {
                // Math.abs treats past and future dates alike. An interval of 90,000,000 exceeds
                // 86,400,000 and shows the button; 3,600,000 does not.
                if(Math.abs(DateHelper.timeIntervalSinceNow(obAccount.getLastSuccessFetchDate())) > TimeUnit.HOURS.toMillis(24))
                {
                    showErrorButton = true;
                }
            }else
            {
                // The user's refresh error takes precedence, and the account's fetch error is
                // consulted only when the user has none; either one is enough to show the button.
                NSError mainError = obAccount.getOnlineUser().getLastRefreshError();
                if(mainError == null)
                    mainError = obAccount.getLastFetchError();

                if(mainError != null)
                    showErrorButton = true;
            }
        }
        if(showErrorButton)
        {
            obRefreshErrorButton.setVisibility(VISIBLE);

        }else
        {
            obRefreshErrorButton.setVisibility(GONE);

        }

    }

    /**
     * Removal from ObdeTraManager happens only when the garbage collector finalizes the cell. A
     * throw from super.finalize is ignored so that the removal still runs.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
        }
        catch (Throwable t) {}

        ObdeTraManager.removeObserver(this);
    }

    /**
     * Posts every notification through runOnUiThread, which requires the cell's context to be an
     * Activity for the cast to succeed; unknown names are ignored.
     */
    @Override
    public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED")) {
                    onAccountBallanceChange(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_DELETED")) {
                    onAccountDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")) {
                    // Currency-symbol changes and transaction deletions carry no account filter,
                    // so every live cell redraws its balance.
                    updateBalanceLabel();
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")){
                    updateBalanceLabel();
                }else if (notificationName.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED")){
                    onOnlineAccountSyncStarted(notifObject);
                }else if (notificationName.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED")){
                    onOnlineAccountSyncEnded(notifObject);
                }
            }
        });
    }

    public View getViewIcon() {
        return viewIcon;
    }

    public View getBtnEditRemove() {
        return click_remove;
    }

    public View getArrowImage() {
        return arrowImage;
    }

    public CardView getContentCard()
    {
        return contentCard;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccountIconStatus(boolean isNegative) {
        //stub
    }

    /**
     * Shows the icon tinted white inside a circular frame whose style argument is 0 in the
     * editable state and 3 otherwise, and hides all three group-indicator views. A later
     * setAccount turns the top and bottom lines back on, but not the dot.
     */
    public void showIcon(int imgId, boolean isEditableState) {
        imgIcon.setImageResource(imgId);
        imgIcon.setVisibility(VISIBLE);
        GraphicsHelper.filledImageFrom(imgIcon, getResources().getColor(R.color.white));
        categoryFrame.setVisibility(VISIBLE);
        int frameIconId = 3;
        if (isEditableState) {
            frameIconId = 0;
        }


        GraphicsHelper.filledIconBackgroundCircle(categoryFrame, frameIconId);
        groupIndicatorLine.setVisibility(GONE);
        groupIndicatorLineBottom.setVisibility(GONE);
        groupIndicatorDot.setVisibility(GONE);
    }

    /**
     * Returns early when the state is unchanged. Entering edit mode shows the drag handle and
     * delete button and hides the arrow; leaving restores the arrow. The checkmark and warning
     * button are not affected.
     */
    public void setIsEditState(boolean isEditState) {

        if (this.isEditState == isEditState) {
            return;
        }
        this.isEditState = isEditState;

        // The arrow's room goes to the name while Delete and Move are shown.
        if (this.isEditState) {
            drag_handle.setVisibility(VISIBLE);
            click_remove.setVisibility(VISIBLE);
            arrowImage.setVisibility(GONE);
        } else {
            drag_handle.setVisibility(GONE);
            click_remove.setVisibility(GONE);
            arrowImage.setVisibility(VISIBLE);
        }
    }

    public void presentMinifiedUI() {

    }

    /**
     * Delete taps need a listener; taps on the warning button open the refresh dialog whatever the
     * edit state.
     */
    @Override
    public void onClick(View view) {

        if (view == click_remove && mOnEditActionListener != null) {
            mOnEditActionListener.commitEdit(OnEditActionListener.TableViewCellEditStyle.TableViewCellEditingStyleDelete, indexPath);
        } else if(view == obRefreshErrorButton)
        {
            tapOBRefreshErrorButton();
        }

    }

    /**
     * Trims the name and replaces each line break with a space, so " Main\r\nCard" becomes "Main
     * Card" with two spaces. The balance and warning button are then refreshed and the spinner
     * follows isSyncing. Both group lines are shown unless needHideGroupIndication hides the
     * bottom one or showGroupIndicationTopLine is false. A null account only clears mAccount.
     */
    public void setAccount(Account acc, boolean needHideGroupIndication, boolean showGroupIndicationTopLine) {
        mAccount = acc;
        if (mAccount != null) {
            String name = mAccount.getName().trim();
            name = name.replace("\n", " ").replace("\r", " ");
            txtName.setText(name);
            txtName.resizeText();

            updateBalanceLabel();

            if(mAccount.isSyncing())
            {
                startAccountUpdateAnimation();
            }else
            {
                stopAccountUpdateAnimation();
            }

            groupIndicatorLine.setVisibility(VISIBLE);
            groupIndicatorLineBottom.setVisibility(VISIBLE);
            if (needHideGroupIndication) {
                groupIndicatorLineBottom.setVisibility(GONE);
            }
            if (!showGroupIndicationTopLine) {
                groupIndicatorLine.setVisibility(GONE);
            }
        }
    }

    public void showCheckmark(boolean isChecked) {
        if(isChecked)
            checkMarkImage.setVisibility(VISIBLE);
        else
            checkMarkImage.setVisibility(GONE);
    }

}
