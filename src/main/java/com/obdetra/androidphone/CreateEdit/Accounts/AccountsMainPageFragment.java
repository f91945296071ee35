/*
 * Drives the accounts home screen, a three-page pager with an accounts list, an all-accounts
 * transaction list with search and status filters, and a statistics cell, each page paired with a
 * tab. onCreateView builds every view and controller, registers for manager events and loads the
 * avatar; the tab listener and the pager listener keep tab and page in step through the shared
 * isInternalChange flag. Data events from ObdeTraManager are handled on the main looper to refresh
 * the statistics, the net worth, the edit state and the help view, while sync events spin the
 * avatar border. Taps open the account, group and transaction screens, guarded by the inherited
 * isPerformingTask flag so a double tap opens only one.
 */
package com.obdetra.androidphone.CreateEdit.Accounts;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.AccountsBudgets.CreateAccountsGroupViewActivity;
import com.obdetra.androidphone.ContentArea.Accounts.AccountDetailsFragment;
import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionsTableViewController;
import com.obdetra.androidphone.ContentArea.Dashboard.Cells.MWDashboardStatisticsCell;
import com.obdetra.androidphone.ContentArea.OnSidePanelListener;
import com.obdetra.androidphone.ContentArea.Transactions.MWContentBaseViewController;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.SelectAccountTypeActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.CreateAccountWizardPageViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CircularImageView;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.FilterButtonsController;
import com.obdetra.androidphone.CustomUi.TabLayoutUtils;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewController;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.UserGravatar;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Is its own click, action-sheet, list-controller, notification and page-change listener, so every
 * callback lands in this one fragment and reads the fields below.
 */
public class AccountsMainPageFragment extends MainScreenFragment implements View.OnClickListener,
                                                                            ActionSheetLikeViewButtons.OnActionSheetListener,
                                                                            AccountsListTableViewController.OnAccountsListTableViewControllerListener,
                                                                            NotificationObserver,
                                                                            ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageButton btnEditList;
    private ImageButton btnAdd;
    private ImageButton btnAddFloating;
    private RelativeLayout topSheet;
    private RelativeLayout containerSearch;
    /**
     * Page 0 of the pager, created in onCreateView; the pager adapter reads this field when it
     * builds its pages, so it must be set before the pager lays out.
     */
    private AccountsListTableViewController tableViewController_AccountsList;
    protected AccountTransactionsTableViewController transactionsTableViewController;
    private TransactionsSearchViewCell searchCell;
    /**
     * Page 1 of the pager; it wraps the transactions table with the search cell as its header and
     * is built by createContentView.
     */
    private MWContentBaseViewController containerTransactions;
    private RelativeLayout viewTemplate;
    private FilterButtonsController filterButtonsController;
    private View statusPlaceHolder;
    private CircularImageView btnSettings;
    private TextView lblTitle;
    private TextView lblNetWorth;
    /**
     * Holds the "new" options dialog so the action-sheet callbacks and its own dismiss listener
     * can close it.
     */
    private AlertDialog dialog;
    private ImageView avatarBorder;
    /**
     * Created lazily by startSyncAnimation on the first sync start, so stopSyncAnimation must
     * allow it to be null.
     */
    private ObjectAnimator animSync;
    /**
     * Set while one of the tab or pager listeners moves the other, so the change that results does
     * not echo back and start another round.
     */
    private boolean isInternalChange;
    /**
     * Page 2 of the pager; it is also the source of the net-worth text, so it must be set up
     * before updateNetWorthLabel runs.
     */
    private MWDashboardStatisticsCell statisticsCell;
    /**
     * Only stored by setOnSidePanelListener.
     */
    private OnSidePanelListener mSidePanelListener;
    private View containerRegularAccountOptions;


    /**
     * Registers for all eleven events handled in notifDetected; onDestroy removes this observer
     * again.
     */
    private void addNotifications() {
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNTGROUP_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNTGROUP_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
    }

    @Override
    public void notifDetected(String eventName, Object obj, Object obj1) {
        // Account, group, transaction, data-wipe and user-switch events all change balances, so
        // each of them refreshes the statistics and the net worth.
        if (eventName.equals("MWM_EVENT_ACCOUNTGROUP_CREATED")
                || eventName.equals("MWM_EVENT_ACCOUNTGROUP_DELETED")
                || eventName.equals("MWM_EVENT_ACCOUNT_CREATED")
                || eventName.equals("MWM_EVENT_ACCOUNT_DELETED")
                || eventName.equals("MWM_EVENT_ALL_DATA_DELETED")
                || eventName.equals("MWM_EVENT_USER_SWITCHED")
                || eventName.equals("MWM_EVENT_TRANSACTION_CREATED")
                || eventName.equals("MWM_EVENT_TRANSACTION_CHANGED")
                || eventName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The events may arrive on any thread, so the statistics cell, the net-worth and the
            // edit-state update are all posted to the main looper.
            handler.post(() -> {
                // setupCell runs before handleNotification because updateNetWorthLabel copies its
                // text from the statistics cell, and the label would otherwise show the old total.
                statisticsCell.setupCell();
                handleNotification(this, eventName);
            });
        }
        else if (eventName.equals("MWM_EVENT_SYNC_UPDATE_STARTED")) {
            // The sync handlers post to the avatar view themselves, so they are not wrapped in the
            // main-looper handler used above.
            onSyncUpdateStarted(obj);
        }
        else if (eventName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")){
            onSyncUpdateEnded();
        }
        // Every event, sync ones included, then updates the help view on the main looper too.
        new Handler(Looper.getMainLooper()).post(this::updateHelpView);
    }

    /**
     * Static so the posted lambda can pass the fragment in; it refreshes the net worth on every
     * data event and also turns edit mode off if an account deletion leaves the user with no
     * accounts. Example: deleting the only account gives getAccounts().size() == 0, so the list
     * leaves its edit state.
     */
    public static void handleNotification(AccountsMainPageFragment control, String eventName) {
            control.updateNetWorthLabel();

        // leave edit mode once the last account is gone
        if (eventName.equals("MWM_EVENT_ACCOUNT_DELETED")) {
            if (ObdeTraManager.sharedManager().getUser().getAccounts().size() == 0) {
                control.tableViewController_AccountsList.setInEditState(false);
            }
        }
    }

    /**
     * Cancels the rotation if it has ever been started and switches the border back to the plain
     * drawable; calling it with no running sync only resets the drawable.
     */
    public static void stopSyncAnimation(AccountsMainPageFragment control) {
        if (control.animSync != null) {
            control.animSync.cancel();
        }
        control.avatarBorder.setBackgroundResource(R.drawable.avatar_border);
    }

    /**
     * Switches the border to the sync drawable, then starts the rotation, creating the animator
     * first if this is the first sync.
     */
    public static void startSyncAnimation(AccountsMainPageFragment control) {
        if (control.animSync == null) {
            control.initAnimSync();
        }
        control.avatarBorder.setBackgroundResource(R.drawable.avatar_border_sync);
        control.animSync.start();
    }

    public static void openSyncbitsSettings(AccountsMainPageFragment control, View btn) {
        control.showSyncbitsSettings();
    }

    /**
     * Posting to the avatar view runs the stop on the UI thread whatever thread sent the event.
     */
    private void onSyncUpdateEnded() {

        this.avatarBorder.post(() -> stopSyncAnimation(this));
    }

    /**
     * The payload of the start event is not used; only the animation state changes.
     */
    private void onSyncUpdateStarted(Object obj) {

        this.avatarBorder.post(() -> startSyncAnimation(this));
    }

    private void initAnimSync() {
        // Rotates the border from 45 to 360 degrees, repeats without end, and takes 3000 ms per
        // turn; only stopSyncAnimation ends it.
        this.animSync = ObjectAnimator.ofFloat(this.avatarBorder, "rotation", 45,
                360);
        this.animSync.setRepeatCount(ObjectAnimator.INFINITE);
        this.animSync.setDuration(3000);
    }


    /**
     * Shows the avatar at once from UserGravatar, using the two drawables as the fallback images,
     * then refreshes it in the background when the stored copy is outdated.
     */
    private void setupGravatar() {

        UserGravatar userGravatar = new UserGravatar();
        Bitmap bitmap = userGravatar.avatarImage(getContext(), R.drawable.icon_large_transparent, R.drawable.avatar_anonymous);

        this.btnSettings.setImageBitmap(bitmap);
        this.btnSettings.setBackgroundResource(R.drawable.avatar_round_outline);

        if (userGravatar.isAvatarImageOutdated()) {

            userGravatar.loadGravatarIcon(new CompleteBlock() {

                @Override
                public void complete(Object obj) {

                    // A null result leaves the avatar shown above in place.
                    if (obj != null) {
                        btnSettings.setImageBitmap((Bitmap)obj);
                    }
                }
            });
        }

        // Replaces the click listener set in onCreateView, so avatar taps open the sync settings
        // and never reach onClick.
        this.btnSettings.setOnClickListener(v -> openSyncbitsSettings(this, v));
    }


    @Override
    public void onClick(View v) {

        // The three top-bar buttons are matched by identity; any other view sent here, such as the
        // help action button, is matched by its tag, and "new-account" starts account creation.
        if(v == this.btnEditList){
        tapEdit();
        } else if(v == this.btnAdd){
            tapNewButton();
        }else if(v == this.btnAddFloating){
            tapNewTransaction();
        }else if(v.getTag().equals("new-account")){
            tapAddNewAccount();
        }

    }

    private void tapAddNewAccount() {
        // The activity's free-version check runs first, and when it reports true the account-type
        // screen is not opened.
        if (this.getActivity() instanceof ProtectedActivity &&
                ((ProtectedActivity)this.getActivity()).showFreeVersionLimitsAlertIfNeededForAccounts(true, false, false)) {
            return;
        }

        Intent intent = new Intent(this.getActivity(), SelectAccountTypeActivity.class);
        startActivity(intent);
    }

    private void tapAddNewGroup() {
        Intent intent = new Intent(this.getActivity(), CreateAccountsGroupViewActivity.class);
        startActivity(intent);
    }

    /**
     * Toggles the list's edit state and reloads it so the rows redraw for the new mode; onResume
     * also calls this to leave edit mode.
     */
    private void tapEdit() {

        boolean edit = this.tableViewController_AccountsList.isInEditState();
        this.tableViewController_AccountsList.setInEditState(!edit);
        this.tableViewController_AccountsList.reloadTableData();

    }

    private void tapNewButton() {

        // Stops a second tap from opening another dialog while one is open; each path that closes
        // the dialog clears the flag.
        if (isPerformingTask) {
            return;
        }
        isPerformingTask = true;

        ActionSheetLikeViewButtons buttons = new ActionSheetLikeViewButtons(getActivity());
        // Title order fixes the indexes used in onActionSheetClickedButtonAtIndex: 0 is a new
        // account and 1 is a new group.
        int[] butonsText =  new int[]{com.obdetra.libmoneywiz.R.string.MENU_TITLE_NEW_ACCOUNT, com.obdetra.libmoneywiz.R.string.BTN_ACCOUNT_GROUP_NAME_NEW};
        buttons.setButtonTitles(butonsText);
        int cancel = com.obdetra.libmoneywiz.R.string.BTN_CANCEL;
        buttons.setCancelButtonTitle(cancel);

        buttons.setOnActionSheetListener(this);
        buttons.setTag("CUSTOM");
        this.dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getActivity())
                .setTitle(com.obdetra.libmoneywiz.R.string.BTN_OPTIONS)
                .setView(buttons)
                .show();

        // Covers closing the dialog without a button, such as a back press or an outside tap, so
        // the flag is still cleared.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isPerformingTask = false;
                AccountsMainPageFragment.this.dialog.dismiss();
            }
        });
    }

    private void tapNewTransaction() {

        // CAN'T CREATE TRANSACTIONS WITHOUT ACCOUNT
        List<Account> accounts = ObdeTraManager.sharedManager().getUser().getAccounts();
        if (accounts == null || accounts.size() == 0)
        {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.LBL_MAIN_HELP_1)
                    .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                    .show();
        }
        else {
            Intent newTransaction = new Intent(getContext(), TransactionVCActivity.class);
            newTransaction.putExtra("EXTRA_IS_SCHEDULED", false);

            // PICK TRANSACTION TYPE
            Account account = ObdeTraManager.sharedManager().getUser().getAppSettings().selectedAccount();

            // A lone account is used when none is selected. Example: accounts = [A] and no
            // selection gives A; with two accounts and no selection the account stays null.
            if (accounts.size() == 1) {
                if (account == null)
                    account = accounts.get(0);
            }

            // Investment accounts open on a buy and forex accounts on an exchange; any other
            // account opens on an expense.
            if (account!= null && account.getAccountType().equals("InvestmentAccount") )
            {
                newTransaction.putExtra("EXTRA_ACCOUNT", account);
                newTransaction.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBuy);
            }
            else if (account!= null && account.getAccountType().equals("ForexAccount"))
            {
                newTransaction.putExtra("EXTRA_ACCOUNT", account);
                newTransaction.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExchange);
            }
            else if(account!= null){
                newTransaction.putExtra("EXTRA_ACCOUNT", account);
                newTransaction.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
            }
            // Started for a result; onActivityResult passes the result on to the transactions
            // container.
            startActivityForResult(newTransaction, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
        }
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheetLikeViewButtons, int buttonIndex) {

        // Indexes follow the title order set in tapNewButton; any other index only closes the
        // dialog.
        if(buttonIndex==0){
            tapAddNewAccount();
        }
        else if(buttonIndex==1){
            tapAddNewGroup();
        }
        isPerformingTask = false;
        this.dialog.dismiss();

    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheetLikeViewButtons) {
        isPerformingTask = false;
        this.dialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppDelegate.getAnalyticsTracker().setScreenName("Accounts Section");
        // Order in this method matters: the search cell must exist before createContentView uses
        // it as a header, the transactions controller before the filter buttons read its mask, and
        // the statistics cell before updateNetWorthLabel.
        final View view = inflater.inflate(R.layout.layout_accounts_main_page_activity, container, false);
        this.topSheet = view.findViewById(R.id.viewTopBar);
        this.btnEditList = view.findViewById(R.id.btnEditList);
        this.btnEditList.setOnClickListener(this);

        this.btnAdd = view.findViewById(R.id.btnAdd);
        this.btnAdd.setOnClickListener(this);

        this.btnAddFloating = view.findViewById(R.id.btnAddFloating);
        this.btnAddFloating.setOnClickListener(this);
        // The floating add button shows only on the transactions tab; the tab listener switches it
        // on and off.
        this.btnAddFloating.setVisibility(View.GONE);

        this.btnSettings = view.findViewById(R.id.btnSettings);
        // setupGravatar later replaces this listener.
        this.btnSettings.setOnClickListener(this);

        this.avatarBorder = view.findViewById(R.id.avatarBorder);

        this.containerSearch = view.findViewById(R.id.containerSearch);

        List<View> listHeaders = new ArrayList<>();
        this.searchCell = new TransactionsSearchViewCell(getContext(), this.containerSearch);
        // Filtering is shown but sorting is hidden in the search header.
        this.searchCell.setFilterShow(true);
        this.searchCell.setSortShow(false);
        this.searchCell.setupView();
        listHeaders.add(this.searchCell);

        this.lblTitle = view.findViewById(R.id.lblTitle);
        this.lblNetWorth = view.findViewById(R.id.lblNetWorth);

        this.containerRegularAccountOptions = view.findViewById(R.id.containerRegularAccountOptions);
        // These options start hidden; nothing else in this fragment shows them.
        this.containerRegularAccountOptions.setVisibility(View.GONE);

        this.statusPlaceHolder = view.findViewById(R.id.statusPlaceHolder);
        this.tabLayout = view.findViewById(R.id.tabLayout);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab tap moves the pager; when the pager itself caused the change,
                // isInternalChange is already set and the pager is left alone.
                if (!isInternalChange) {
                    isInternalChange = true;
                    viewPager.setCurrentItem(tabLayout.getSelectedTabPosition(), true);
                    isInternalChange = false;
                }

                // Tab 0 shows the edit button, tab 1 the search bar and floating add button, and
                // tab 2 none of the three.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    containerSearch.setVisibility(View.GONE);
                    btnEditList.setVisibility(View.VISIBLE);
                    btnAddFloating.setVisibility(View.GONE);
                } else {
                    if (tabLayout.getSelectedTabPosition() == 1) {
                        containerSearch.setVisibility(View.VISIBLE);
                        btnEditList.setVisibility(View.GONE);
                        btnAddFloating.setVisibility(View.VISIBLE);
                    }else if(tabLayout.getSelectedTabPosition() == 2){
                        containerSearch.setVisibility(View.GONE);
                        btnEditList.setVisibility(View.GONE);
                        btnAddFloating.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tabLayout.getSelectedTabPosition() == 0) {
                } else if (tabLayout.getSelectedTabPosition() == 1) {
                    // When the reported position is the transactions tab, the search is cancelled
                    // and the keyboard closed.
                    searchCell.txtSearchCancelSearchAndCloseKeyboard(true);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        this.viewPager = view.findViewById(R.id.viewPager);
        this.viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page object is the view itself, as instantiateItem returns, so the identity
                // check is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                // Fixed at three pages to match the three tabs.
                return 3;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager rebuild every page whenever its data set is
                // reported changed.
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Any position other than 1 or 2 gets the accounts list, so position 0 and unknown
                // positions show the list.
                View addedView = tableViewController_AccountsList;
                if (position == 1) {
                    addedView = containerTransactions;
                }else if(position == 2){
                    addedView = statisticsCell;
                }
                ((ViewPager) container).addView(addedView, 0);
                return addedView;
            }
        });
        this.viewPager.addOnPageChangeListener(this);

        View btnCleared = view.findViewById(R.id.btnCleared);
        View btnPending = view.findViewById(R.id.btnPending);
        View btnScheduled = view.findViewById(R.id.btnScheduled);
        // The three status buttons are passed in cleared, pending, scheduled order.
        this.filterButtonsController = new FilterButtonsController(getContext(), new View[]{btnCleared, btnPending, btnScheduled});
        this.filterButtonsController.setTransactionFilterStatusListener(new FilterButtonsController.TransactionFilterStatusListener() {
            @Override
            public void onFilterStatusChanged(int statusMask) {
                // Each change of the buttons becomes a status mask applied to the transactions
                // table.
                transactionsTableViewController.setTransactionFilterStatusMask(statusMask);
            }
        });

        this.viewTemplate = view.findViewById(R.id.viewTemplate);

        // Prevent repeated clicks on the help action button
        View btnHelpAction = view.findViewById(R.id.btnHelpAction);
        UiHelper.preventRepeatedClick(btnHelpAction, this);

        // Net worth starts as an empty string and reloadData fills the list before the view is
        // returned.
        this.tableViewController_AccountsList = new AccountsListTableViewController(getActivity());
        this.tableViewController_AccountsList.setOnAccountsListTableViewControllerListener(this);
        this.tableViewController_AccountsList.setPresentMinifiedUI(false);
        this.tableViewController_AccountsList.setShowNetworth(true);
        this.tableViewController_AccountsList.updateNetWorthLabel("");
        this.tableViewController_AccountsList.reloadData();

        View contentView = new View(getContext());
        // The placeholder view is passed both to the controller and, below, to createContentView
        // as the cell appended to the table.
        this.transactionsTableViewController = new AccountTransactionsTableViewController(getContext(), contentView);

        this.transactionsTableViewController.setGroupPendingForecasted(true);
        // This table shows transactions from all accounts and skips running balances, unlike a
        // single-account view.
        this.transactionsTableViewController.setTransactionSearchInAllAccounts(true);
        this.transactionsTableViewController.setIgnoreRunningBalance(true);
        this.transactionsTableViewController.updateTransactionsArray();
        this.createContentView(listHeaders, contentView, null);
        // Initialised from the controller's current mask so the buttons start in step with the
        // table.
        this.filterButtonsController.initialize(this.transactionsTableViewController.getTransactionFilterStatusMask());

        this.statisticsCell = new MWDashboardStatisticsCell(getContext());

        // Run after the help template and pager are found, since it shows one and hides the other.
        this.updateHelpView();
        GraphicsHelper.applyCustomFont(getActivity(), view);
        this.addNotifications();
        this.setupGravatar();

        this.statisticsCell.setupCell();
        this.updateNetWorthLabel();
        return view;
    }

    private void createContentView(List<View> listHeaders, View appendCell, ViewGroup listContainer) {
        // Header height 66 is passed with the search header; the bottom bar is off.
        this.containerTransactions = new MWContentBaseViewController(getContext()).setShowBottomBar(false)
                .setTable(transactionsTableViewController, appendCell).setListHeaders(listHeaders, 66).setupView();
        this.containerTransactions.setOnMWContentBaseViewListener(new MWContentBaseViewController.AbstractContentBaseViewListener() {
            @Override
            public Intent getTopBarFilterBundle(MWContentBaseViewController controller) {
                return transactionsTableViewController.getTopBarFilterBundle();
            }

            @Override
            public void onActivityResult(MWContentBaseViewController controller, int requestCode, int resultCode, Intent data) {
                // Results the container receives are handed to the fragment's own
                // onActivityResult.
                AccountsMainPageFragment.this.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The container handles the result first, then the base fragment.
        this.containerTransactions.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateHelpView() {
        // With no accounts the help template replaces the pager and the tabs are disabled; any
        // account brings the pager and tabs back.
        if (ObdeTraManager.sharedManager().getUser().getAccounts().size() == 0) {
            this.viewTemplate.setVisibility(View.VISIBLE);
            this.viewPager.setVisibility(View.GONE);
            TabLayoutUtils.enableTabs(tabLayout, false);
        } else {
            this.viewTemplate.setVisibility(View.GONE);
            this.viewPager.setVisibility(View.VISIBLE);
            TabLayoutUtils.enableTabs(tabLayout, true);
        }
    }

    @Override
    public void didSelectOptionValue(AccountsListTableViewController accountsListTableViewController, Integer optionId) {
    }

    @Override
    public void accountDidSelected(AccountsListTableViewController accountsListTableViewController, Account account) {
        // Guards against a second tap opening the screen twice; the flag is cleared at the end of
        // this same call.
        if (this.isPerformingTask) {
            return;
        }

        this.isPerformingTask = true;
        // In edit mode a tap opens the account wizard in edit mode with the account and its type;
        // otherwise the account becomes the selected one and its details open.
        if (this.tableViewController_AccountsList.isInEditState()) {
            Intent openIntent = new Intent(this.getActivity(), CreateAccountWizardPageViewActivity.class);
            openIntent.putExtra("isEditMode", true);
            openIntent.putExtra("accountToEdit", account);
            openIntent.putExtra("EXTRA_ACCOUNT_CLASS", account.getAccountType());

            startActivity(openIntent);
        } else {
            AppSettings settings = ObdeTraManager.sharedManager().getUser().getAppSettings();
            settings.setSelectAccount(account);
            // The selection is saved before the details open, so tapNewTransaction later picks up
            // this account.
            ObdeTraManager.sharedManager().updateEntity(settings);

            ObdeTraManager.sharedManager().saveData();

            // load transactions...
            if (this.getActivity() instanceof ObdeTraActivity) {
                ((ObdeTraActivity) this.getActivity()).pushFragment(AccountDetailsFragment.newInstance(account), true);
            }
        }

        this.isPerformingTask = false;
    }

    @Override
    public void accountGotDeletedFromSidebar(AccountsListTableViewController accountsListTableViewController) {
    }

    @Override
    public void groupDidSelected(AccountsListTableViewController accountsListTableViewController, AccountGroup accountGroup) {
        // Groups with a null or empty account list ignore taps in any mode.
        if (accountGroup.getAccounts() == null || accountGroup.getAccounts().size() == 0) {
            return;
        }

        if (this.isPerformingTask) {
            return;
        }

        // Outside edit mode a group tap does nothing here; showAccountGroupTransactions handles
        // opening the group.
        if (accountsListTableViewController.isInEditState()) {
            this.isPerformingTask = true;
            Intent i = CreateAccountsGroupViewActivity.newIntent(this.getContext(), true, accountGroup);
            getActivity().startActivity(i);
            this.isPerformingTask = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list controller's observer is removed here along with this fragment's own.
        ObdeTraManager.removeObserver(this.tableViewController_AccountsList);
        ObdeTraManager.removeObserver(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The guarded mirror of the tab listener: a swipe selects the matching tab without that
        // selection moving the pager back.
        if (!isInternalChange) {
            isInternalChange = true;
            tabLayout.getTabAt(position).select();
            isInternalChange = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // If the accounts were all removed while the fragment was away, edit mode is turned off,
        // and tapEdit reloads the list.
        if (this.tableViewController_AccountsList.getNumberOfAccounts() == 0 && this.tableViewController_AccountsList.isInEditState()) {
            this.tapEdit();
        }
    }

    public void setOnSidePanelListener(OnSidePanelListener listener) {
        this.mSidePanelListener = listener;
    }

    @Override
    public void showAccountGroupTransactions(AccountsListTableViewController accountsListTableViewController, AccountGroup accountGroup) {
        // An empty group opens no details, and the details are pushed only when the host is
        // ObdeTraActivity.
        if (accountGroup.getAccounts().size() == 0) {
            return;
        }

        if (this.getActivity() instanceof ObdeTraActivity) {
            ((ObdeTraActivity) this.getActivity()).pushFragment(AccountDetailsFragment.newInstance(accountGroup), true);
        }
    }

    // NETWORTH label
    public void updateNetWorthLabel() {
        // Copies the statistics cell's net worth, so setupCell must run first for the text to be
        // current.
        this.lblNetWorth.setText(this.statisticsCell.getNetworth());
    }

    @Override
    public void gotoMainScreen() {
        // tabLayout is null until onCreateView has run, and then the call does nothing; otherwise
        // it selects tab 0, and the tab listener moves the pager to the accounts list.
        if (this.tabLayout != null) {
            this.tabLayout.getTabAt(0).select();
        }
    }
}
