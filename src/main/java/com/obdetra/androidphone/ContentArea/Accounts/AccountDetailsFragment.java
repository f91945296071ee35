/*
 * Shows one account, or one account group, with a header of title, balance and icon above a
 * ViewPager whose pages depend on shouldDisplayChart: chart, portfolio and transactions for forex
 * or investment selections, otherwise the transactions page alone. onViewCreated builds the three
 * page views once. setSelectedAccount or setSelectedAccountGroup then fills the header and
 * installs a fresh AccountDetailsPagerAdapter that re-attaches those same views. Which of
 * mCurrentAccount and mCurrentAccountGroup is set decides how nearly every method behaves. Manager
 * notifications reaching notifDetected recompute the balance, switch reconcile mode and drive sync
 * animations, while action sheets and bank refresh errors start activities whose results return
 * through onActivityResult.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.ContentArea.Accounts.Investment.InvestmentAccountChartVC;
import com.obdetra.androidphone.ContentArea.Accounts.Investment.MWInvestmentAccountsList;
import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionReconcileCell;
import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionsTableViewController;
import com.obdetra.androidphone.ContentArea.Transactions.MWContentBaseViewController;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.CreateAccountWizardPageViewActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts.OnlineBankConnectActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CircularImageView;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.FilterButtonsController;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YIBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Plays four listener roles. onClick serves the header buttons wired in onViewCreated, and
 * notifDetected receives the manager events registered in addNotifications. The tab callbacks keep
 * the pager, the search box and the collapsing header in step. The action sheet callbacks answer
 * only the reconcile sheet built by reconcileTapped, because the sheet in tapEditAccount carries
 * its own anonymous listener.
 */
public class AccountDetailsFragment extends MainScreenFragment
                                    implements View.OnClickListener,
                                               NotificationObserver,
                                               TabLayout.OnTabSelectedListener,
                                               ActionSheetLikeViewButtons.OnActionSheetListener {


    public static final String TAG = AccountDetailsFragment.class.getSimpleName();
    /**
     * Argument keys written by the two newInstance factories. onViewCreated checks ACCOUNT before
     * ACCOUNT_GROUP. setSelectedAccount and setSelectedAccountGroup write each new selection back
     * under the same key, so the arguments keep naming what is shown.
     */
    public static final String ACCOUNT = "ACCOUNT";
    public static final String ACCOUNT_GROUP = "ACCOUNT_GROUP";
    public static final String EXTRA_SELECT_TAB_ST = "showScheduledView";
    public static final String EXTRA_SHOW_ALL_ACCOUNTS = "showAllTransactions";
    public static final String EXTRA_SELECTED_ACCOUNT = "selectedAccount";
    public static final String EXTRA_SELECTED_ACCOUNTS_GROUP = "selectedAccountsGroup";
    /**
     * Preference key in the MW_PREFFS file holding the index of the last selected tab.
     * onTabSelected writes it in chart mode, and loadLastUsedDisplayMode reads it back with a
     * default of 0, the chart page.
     */
    public static final String INVESTMENT_ACCOUNT_DISPLAY_MODE = "InvestmentAccountDisplayMode";
    /**
     * Preference key read by getLastSavedTransactionFilterStatusMask when forceReload reloads a
     * selection outside chart mode; a missing value yields TransactionStatusAll.
     */
    public static final String TR_TBL_FILTER_STATUS = "tr_tbl_filter_status";

    private CollapsingToolbarLayout collapsingToolbarLayout;
    private NestedScrollView nestedScrollView;
    private AppBarLayout header;
    private TextView lblTitle;
    private TextView lblNetWorth;
    private CircularImageView btnSettings;
    private ImageButton btnPrevious;
    private ImageButton btnNext;
    private TabLayout tabLayout;
    /**
     * Replaced by a new instance on every selection, so the pager re-reads getCount and
     * instantiates every page again for the new account or group.
     */
    private AccountDetailsPagerAdapter accountDetailsPagerAdapter;
    private RelativeLayout containerTitle;
    /**
     * Spinner image turned by startRefreshAnimation while rates or an online sync refresh; it is
     * INVISIBLE when idle.
     */
    private ImageView refreshAnimation;
    private ImageButton btnEditAccount;
    private ImageView btnRefreshRates;
    /**
     * Ring around the account icon. While an online account syncs, animSync rotates it and its
     * background switches to the sync drawable.
     */
    private ImageView avatarBorder;
    /**
     * Floating add button. It is hidden for online accounts, and syncButtonAnimation spins it
     * during a sync of the shown account.
     */
    private FloatingActionButton btnAdd;
    private View spacerUpperStatus;
    private View spacerUnderStatus;
    private View spacerUpperTabs;
    private LinearLayout containerRegularAccountOptions;

    private RelativeLayout topSheet;
    private RelativeLayout containerSearch;
    private EditText txtSearch;
    private Button btnCancel;

    /**
     * The shown account. onViewCreated sets either this field or mCurrentAccountGroup, and most
     * methods branch on which one is non-null, usually testing mCurrentAccount first.
     */
    private Account mCurrentAccount;
    private AccountGroup mCurrentAccountGroup;

    /**
     * Order used by the Next button. buildAccountsList builds it once, and indexOf finds the shown
     * entry and its successor.
     */
    private List<Account> userAccounts;
    private List<AccountGroup> userAccountGroups;
    private ViewPager viewPager;
    /**
     * These page views are created once in setupAccountDetailsPanels and outlive every pager
     * adapter; an adapter only attaches, detaches and refills them.
     */
    private InvestmentAccountChartVC accountSummaryVC;
    private MWInvestmentAccountsList portfolioVC;
    private AccountTransactionsTableViewController transactionsTableViewController;
    /**
     * Scrolling container that hosts transactionsTableViewController under the search header. It
     * also owns the transaction options button that reconcile mode disables.
     */
    private MWContentBaseViewController containerTransactions;

    /**
     * View used as the transactions page: a RelativeLayout holding containerTransactions, with
     * sectionHeaderView added after it.
     */
    private ViewGroup contentView;

    /**
     * Endless linear 360 degree turn of btnAdd, built in onViewCreated and started or cancelled
     * only by the online sync button pair.
     */
    private ObjectAnimator syncButtonAnimation;
    /**
     * Holds the most recently shown action sheet dialog. Every button, cancel and dismiss callback
     * closes whatever this field points to at that moment.
     */
    private AlertDialog dialog;
    private ActionSheetLikeViewButtons actionSheetReconcileMode;

    private FilterButtonsController filterButtonsController;

    private TextView searchHelpView;

    private TransactionsSearchViewCell searchCell;

    /**
     * Height of the fragment's root view in pixels, refreshed by a global layout listener on every
     * layout pass. getChartHeight subtracts the header from it, and it stays 0 until the first
     * layout.
     */
    private int mContentViewHeight;

    /**
     * Reconcile header on the transactions page. onEnterReconcile and onExitReconcile each toggle
     * its size, and its options tap opens the reconcile action sheet.
     */
    protected AccountTransactionReconcileCell sectionHeaderView;

    /**
     * Rotation of avatarBorder, created lazily by initAnimSync on the first sync start and reused
     * after that.
     */
    private ObjectAnimator animSync;

    /**
     * Registers this fragment with the manager for account, transaction, reconcile and online sync
     * events, which notifDetected dispatches by name. onViewCreated calls it only after the views
     * and the selection exist, because the handlers touch both.
     */
    protected void addNotifications()
    {
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_ENTERED_RECONCILE");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_EXITED_RECONCILE");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_SORTING_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_BANK_ACCOUNT_DELETED");
    }

    /**
     * Builds the fragment for a single account, stored as a serializable argument under ACCOUNT;
     * onViewCreated reads it back and passes it to setSelectedAccount.
     */
    public static AccountDetailsFragment newInstance(Account account)
    {
        Bundle args = new Bundle();
        args.putSerializable(ACCOUNT, account);

        AccountDetailsFragment fragment = new AccountDetailsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the fragment for an account group under ACCOUNT_GROUP. onViewCreated then calls
     * setSelectedAccountGroup and disables the filter buttons.
     */
    public static AccountDetailsFragment newInstance(AccountGroup accountGroup)
    {
        Bundle args = new Bundle();
        args.putSerializable(ACCOUNT_GROUP, accountGroup);

        AccountDetailsFragment fragment = new AccountDetailsFragment();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Maps pager positions to the fragment's long-lived page views. In chart mode position 0 is
     * the chart, 1 the portfolio and 2 the transactions. Otherwise there is one page, and position
     * 0 returns the transactions view, set up much as for position 2.
     */
    private class AccountDetailsPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount() {
            // Read live, so the adapter has to be replaced whenever the selection changes mode,
            // which both selection methods do. Example: an investment account gives 3 pages and a
            // plain account gives 1.
            if (shouldDisplayChart())
            {
                return 3;
            }
            else
            {
                return 1;
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o)
        {
            // Each page object is its own view, since instantiateItem returns the view it added.
            return view == o;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            Log.d("ACCOUNT_DETAILS", "viewPager instantiateItem");

            // Accounts fed to the chart and portfolio: the single account, or every account of the
            // group. The list is empty when neither is set.
            ArrayList<Account> accountsList = new ArrayList<>();

            if (mCurrentAccount != null)
                accountsList.add(mCurrentAccount);
            else if (mCurrentAccountGroup != null)
                accountsList.addAll(mCurrentAccountGroup.getAccounts());

            switch (position)
            {
                case 0:
                    if (shouldDisplayChart())
                    {
                        // The chart view may still be attached to the pager from the previous
                        // adapter, and adding a view that already has a parent throws
                        // IllegalStateException, so it is detached first.
                        if (accountSummaryVC.getParent() != null)
                        {
                            ViewGroup v = (ViewGroup)accountSummaryVC.getParent();
                            v.removeView(accountSummaryVC);
                        }

                        accountSummaryVC.setAccounts(accountsList);

                        container.addView(accountSummaryVC);

                        return accountSummaryVC;
                    }
                    else
                    {
                        // Without a chart this page is the transactions list. A single account
                        // filters by its own stored balance display mode. A group searches across
                        // accounts, ignores the running balance and uses the fixed mask 7.
                        if (mCurrentAccount != null)
                        {
                            transactionsTableViewController.setTransactionSearchInAllAccounts(false);
                            transactionsTableViewController.setAccount(mCurrentAccount);
                            transactionsTableViewController.setTransactionFilterStatusMask(mCurrentAccount.getBalanceDisplayMode());
                        }
                        else
                        {
                            transactionsTableViewController.setTransactionSearchInAllAccounts(true);
                            transactionsTableViewController.setAccountGroup(mCurrentAccountGroup);
                            transactionsTableViewController.setIgnoreRunningBalance(true);
                            transactionsTableViewController.setTransactionFilterStatusMask(7);
                        }

                        // The buttons show the mask the table now holds, so they match whichever
                        // branch set it.
                        initializeFilterButtons(transactionsTableViewController.getTransactionFilterStatusMask());

                        container.addView(contentView);

                        return contentView;
                    }

                case 1:

                    // Same detach-before-add step as the chart page, for the same reason.
                    if (portfolioVC.getParent() != null)
                    {
                        ViewGroup v = (ViewGroup)portfolioVC.getParent();
                        v.removeView(portfolioVC);
                    }

                    portfolioVC.setAccounts(accountsList);

                    container.addView(portfolioVC);

                    return portfolioVC;

                case 2:



                    // Transactions page in chart mode. It is set up like the one-page branch and
                    // also passes false to setIgnoreRunningBalance for a single account.
                    if (mCurrentAccount != null)
                    {
                        transactionsTableViewController.setTransactionSearchInAllAccounts(false);
                        transactionsTableViewController.setIgnoreRunningBalance(false);
                        transactionsTableViewController.setAccount(mCurrentAccount);
                        transactionsTableViewController.setTransactionFilterStatusMask(mCurrentAccount.getBalanceDisplayMode());
                    }
                    else
                    {
                        transactionsTableViewController.setTransactionSearchInAllAccounts(true);
                        transactionsTableViewController.setIgnoreRunningBalance(true);
                        transactionsTableViewController.setAccountGroup(mCurrentAccountGroup);
                        transactionsTableViewController.setTransactionFilterStatusMask(7);
                    }

                    initializeFilterButtons(transactionsTableViewController.getTransactionFilterStatusMask());

                    container.addView(contentView);

                    return contentView;

                default:
                    // Reached only for positions beyond getCount.
                    return null;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only detaches the view. The page objects stay in fields, and the next
            // instantiateItem adds them again.
            container.removeView((View)object);
        }

        /**
         * Refreshes the long-lived pages for a new selection; both selection methods call it only
         * when replacing an earlier one. In chart mode the chart and portfolio get the new
         * accounts and the table mask resets to TransactionStatusAll; otherwise the mask comes
         * from the saved preference. The table then receives the account or, when mCurrentAccount
         * is null, the group.
         */
        public void forceReload()
        {
            ArrayList<Account> accountsList = new ArrayList<>();

            if (mCurrentAccount != null)
                accountsList.add(mCurrentAccount);
            else if (mCurrentAccountGroup != null)
                accountsList.addAll(mCurrentAccountGroup.getAccounts());

            if (shouldDisplayChart())
            {
                accountSummaryVC.setAccounts(accountsList);
                portfolioVC.setAccounts(accountsList);

                transactionsTableViewController.setTransactionFilterStatusMask(Transaction.TransactionStatusEnum.TransactionStatusAll);
            }
            else
            {
                transactionsTableViewController.setTransactionFilterStatusMask(getLastSavedTransactionFilterStatusMask());
            }

            if (mCurrentAccount != null)
                transactionsTableViewController.setAccount(mCurrentAccount);
            else
                transactionsTableViewController.setAccountGroup(mCurrentAccountGroup);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_account_details, container, false);
        // The lambda is kept in no field, so it stays registered and mContentViewHeight follows
        // every layout of the root, including later size changes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> mContentViewHeight = view.getHeight());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters below. The page views must exist before createContentView hands the table
        // to its container, the filter controller before a selection instantiates pages, and the
        // account lists before setSelectedAccount looks up an index.
        collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsingToolbarLayout);
        nestedScrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollView);
        header = (AppBarLayout) view.findViewById(R.id.header);
        lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblNetWorth = (TextView) view.findViewById(R.id.lblNetWorth);
        btnSettings = (CircularImageView) view.findViewById(R.id.btnSettings);
        btnPrevious = (ImageButton) view.findViewById(R.id.btnPrevious);
        btnNext = (ImageButton) view.findViewById(R.id.btnNext);
        btnAdd = (FloatingActionButton) view.findViewById(R.id.btnAdd);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        spacerUpperStatus = view.findViewById(R.id.spacerUpperStatus);
        spacerUnderStatus = view.findViewById(R.id.spacerUnderStatus);
        spacerUpperTabs = view.findViewById(R.id.spacerUpperTabs);
        containerSearch = (RelativeLayout) view.findViewById(R.id.containerSearch);
        txtSearch = (EditText) view.findViewById(R.id.txtSearch);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        containerRegularAccountOptions = (LinearLayout) view.findViewById(R.id.containerRegularAccountOptions);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        avatarBorder = (ImageView) view.findViewById(R.id.avatarBorder);
        containerTitle = (RelativeLayout) view.findViewById(R.id.containerTitle);
        btnRefreshRates = (ImageView) view.findViewById(R.id.btnRefreshRates);
        refreshAnimation = (ImageView) view.findViewById(R.id.refreshAnimation);
        topSheet = (RelativeLayout) view.findViewById(R.id.viewTopBar);
        btnEditAccount = (ImageButton) view.findViewById(R.id.btnEditAccount);

        // Every header button routes to onClick, which switches on the view id.
        btnEditAccount.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnRefreshRates.setOnClickListener(this);
        tabLayout.addOnTabSelectedListener(this);
        // The keyboard shows a Done action instead of Enter.
        txtSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchHelpView = view.findViewById(R.id.searchHelpView);

        searchHelpView.setVisibility(View.GONE);

        // Views placed above the table by containerTransactions: only the search cell, with its
        // filter shown and its sort hidden.
        List<View> listHeaders = new ArrayList<>();

        searchCell = new TransactionsSearchViewCell(getContext(), (ViewGroup)view);
        searchCell.setFilterShow(true);
        searchCell.setSortShow(false);
        searchCell.setupView();

        listHeaders.add(searchCell);

        // Cancel starts fully transparent; tapping it clears the search text in onClick.
        btnCancel.setAlpha(0);
        btnCancel.setOnClickListener(this);

        // With three pages in chart mode, a limit of 2 keeps every page attached whichever tab is
        // current, so switching tabs never destroys the shared views.
        viewPager.setOffscreenPageLimit(2);
        // Swipes move the tab selection, and a tab selection moves the pager back through
        // onTabSelected and updateDisplayMode.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        btnNext.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);

        // 2800 ms per full turn, restarted endlessly, with a linear interpolator so the spin speed
        // stays even.
        syncButtonAnimation = ObjectAnimator.ofFloat(btnAdd, "rotation", 0f, 360f);
        syncButtonAnimation.setDuration(2800);
        syncButtonAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        syncButtonAnimation.setRepeatMode(ObjectAnimator.RESTART);
        syncButtonAnimation.setInterpolator(new LinearInterpolator());

        // headerHolder is an empty placeholder. The same instance is handed to the transaction table
        // and to the content container.
        View headerHolder = new View(getContext());

        // Builds the chart, portfolio and table views. createContentView needs the table, so this
        // step comes first.
        setupAccountDetailsPanels(headerHolder);

        contentView = new RelativeLayout(getContext());

        createContentView(listHeaders, headerHolder, contentView);

        // The filter controller must exist before a selection, because instantiateItem calls
        // initializeFilterButtons and the group branch below disables the controller.
        createFilterButtons(view);

        // Needed before setSelectedAccount, which looks up the account's index in userAccounts.
        buildAccountsList();

        // Arguments from newInstance carry one of the two keys. ACCOUNT wins if both are present.
        if (getArguments().containsKey(ACCOUNT))
        {
            setSelectedAccount((Account) getArguments().getSerializable(ACCOUNT));
        }
        else if (getArguments().containsKey(ACCOUNT_GROUP))
        {
            setSelectedAccountGroup((AccountGroup) getArguments().getSerializable(ACCOUNT_GROUP));
            // Group mode uses a fixed filter mask, so its buttons are disabled.
            filterButtonsController.setEnabled(false);
        }

        addNotifications();

        // Reconcile mode lives in the application object, so a fragment created while it is on
        // must enter it at once. The cell is first set to a known size because onEnterReconcile
        // toggles it.
        boolean isInReconcile = ((AppDelegate)getActivity().getApplication()).isInReconcileMode();

        if (isInReconcile)
        {
            sectionHeaderView.setIsMaximized(false);

            onEnterReconcile();
        }
    }

    /**
     * Wraps the table in an MWContentBaseViewController with the search header, then lays the
     * reconcile cell over it inside contentView. The listener lets the container pull the table's
     * filter bundle and passes activity results back into this fragment's onActivityResult.
     */
    private void createContentView(List<View> listHeaders, View headerHolder, ViewGroup contentView)
    {
        containerTransactions = new MWContentBaseViewController(getContext())
                .setShowBottomBar(false)
                .setTable(transactionsTableViewController, headerHolder)
                .setListHeaders(listHeaders, 66)
                .setupView();

        contentView.addView(containerTransactions);

        sectionHeaderView = new AccountTransactionReconcileCell(getContext());
        // Tapping the reconcile cell's options opens the reconcile action sheet.
        sectionHeaderView.setOnReconcileCelOptionsListener(() -> reconcileTapped());
        sectionHeaderView.setId(R.id.sectionHeaderView);

        contentView.addView(sectionHeaderView);

        containerTransactions.setOnMWContentBaseViewListener(new MWContentBaseViewController.AbstractContentBaseViewListener() {
            @Override
            public Intent getTopBarFilterBundle(MWContentBaseViewController controller) {
                return transactionsTableViewController.getTopBarFilterBundle();
            }

            @Override
            public void onActivityResult(MWContentBaseViewController controller, int requestCode, int resultCode, Intent data) {
                AccountDetailsFragment.this.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Connects the Cleared, Pending and Scheduled buttons, in that order, to one
     * FilterButtonsController that reports a combined mask. Each change filters the table. For a
     * single account the mask is also stored on the account through the manager, and
     * instantiateItem later seeds the table from that account's getBalanceDisplayMode. Groups
     * store nothing.
     */
    private void createFilterButtons(View view)
    {
        View btnCleared = view.findViewById(R.id.btnCleared);
        View btnPending = view.findViewById(R.id.btnPending);
        View btnScheduled = view.findViewById(R.id.btnScheduled);

        filterButtonsController = new FilterButtonsController(getContext(), new View[]{btnCleared, btnPending, btnScheduled});
        filterButtonsController.setTransactionFilterStatusListener(mask -> {

            transactionsTableViewController.setTransactionFilterStatusMask(mask);

            if (mCurrentAccountGroup == null && mCurrentAccount != null)
            {
                ObdeTraManager.sharedManager().setBalanceDisplayModeUsingTransactionsStatus(mask, mCurrentAccount);
            }
        });
    }

    /**
     * Orders accounts for the Next button: ungrouped accounts first in the user's order, then
     * grouped accounts group by group in the manager's group order. Example: A ungrouped, B in G2,
     * C in G1 and D ungrouped, with groups [G1, G2], give [A, D, C, B]. An account whose group is
     * absent from the manager's list is left out.
     */
    private void buildAccountsList()
    {
        ObdeTraManager manager = ObdeTraManager.sharedManager();

        User user = manager.getUser();

        // Copied into a new list, so the group order used by Next stays fixed while the fragment
        // is shown.
        userAccountGroups = new ArrayList<>(manager.getAccountGroups());

        userAccounts = new ArrayList<>();

        for (Account account : user.getAccounts())
        {
            if (account.getAccountGroup() == null)
                userAccounts.add(account);
        }

        for (AccountGroup group : manager.getAccountGroups())
        {
            for (Account account : user.getAccounts())
            {
                if (ObdeTraManager.safeEquals(account.getAccountGroup(), group))
                {
                    userAccounts.add(account);
                }
            }
        }
    }

    /**
     * Makes account the shown one and rebuilds the header and pager around it. Writing it back
     * into the arguments keeps them naming the shown account. update records whether an earlier
     * account was replaced, which decides the forceReload below.
     */
    private void setSelectedAccount(Account account)
    {
        getArguments().putSerializable(ACCOUNT, account);

        boolean update = (mCurrentAccount != null);

        mCurrentAccount = account;

        lblTitle.setText(mCurrentAccount.getName());

        setupGravatar();

        calculateNetWorth();

        // Next is disabled on the last entry. Example: with four accounts, index 3 disables it,
        // while an account absent from the list gives -1 and leaves it enabled. Previous is always
        // enabled, because it goes back.
        int index = userAccounts.indexOf(mCurrentAccount);

        btnPrevious.setEnabled(true);
        btnNext.setEnabled(true);

        if (index == userAccounts.size() - 1)
            btnNext.setEnabled(false);

        // Tabs appear only in chart mode, and the two status spacers take their place when the
        // tabs are hidden. spacerUpperTabs shows only without filter buttons, which cannot happen
        // while shouldDisplayFilterButtons returns true.
        tabLayout.setVisibility(shouldDisplayChart() ? View.VISIBLE : View.GONE);

        containerRegularAccountOptions.setVisibility(shouldDisplayFilterButtons() ? View.VISIBLE : View.GONE);

        spacerUpperStatus.setVisibility(tabLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        spacerUnderStatus.setVisibility(tabLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        spacerUpperTabs.setVisibility(shouldDisplayFilterButtons() ? View.GONE : View.VISIBLE);

        // A fresh adapter makes the pager call getCount and instantiateItem again, so the page
        // count follows the new mode.
        accountDetailsPagerAdapter = new AccountDetailsPagerAdapter();

        viewPager.setAdapter(accountDetailsPagerAdapter);
        // Posted so it runs after the pager has taken the new adapter. It moves the pager to the
        // selected tab's page and refreshes the search box and the add button.
        viewPager.post(() -> updateDisplayMode());

        if (update)
        {
            accountDetailsPagerAdapter.forceReload();
        }

        // The sync icon is set, yet the button is hidden for online accounts, and
        // updateAddButtonVisibility hides it again after each display update.
        if (mCurrentAccount != null && mCurrentAccount.isOnlineAccount())
        {
            btnAdd.setImageResource(R.drawable.ic_sync_white);
            btnAdd.setVisibility(View.GONE);
        }
        else
        {
            btnAdd.setVisibility(View.VISIBLE);
            btnAdd.setImageResource(R.drawable.ic_add_white);
        }

        // Online, investment and forex accounts get the rates button. INVISIBLE rather than GONE
        // keeps its space in the layout.
        if (mCurrentAccount.isOnlineAccount() || mCurrentAccount.isInvestmentAccount() || mCurrentAccount.isForexAccount())
        {
            btnRefreshRates.setVisibility(View.VISIBLE);
        }
        else
        {
            btnRefreshRates.setVisibility(View.INVISIBLE);
        }

        // Restores the tab last used on a chart selection.
        loadLastUsedDisplayMode();
    }

    /**
     * Selects the saved tab, default 0, only in chart mode, where the tabs are shown. Choosing a
     * different tab fires onTabSelected, which moves the pager and saves the index again. Choosing
     * the current tab only calls onTabReselected, and the posted updateDisplayMode still brings
     * the pager to it.
     */
    private void loadLastUsedDisplayMode()
    {
        final String APP_PREFFS = "MW_PREFFS";

        SharedPreferences settings = getContext().getSharedPreferences(APP_PREFFS, Context.MODE_PRIVATE);

        int mode = settings.getInt(INVESTMENT_ACCOUNT_DISPLAY_MODE, 0);

        if (shouldDisplayChart())
        {
            TabLayout.Tab tab = tabLayout.getTabAt(mode);
            tab.select();
        }
    }

    /**
     * Group counterpart of setSelectedAccount. It differs in the loading text, the edit button
     * rule and the add and refresh button rules.
     */
    private void setSelectedAccountGroup(AccountGroup accountGroup)
    {
        getArguments().putSerializable(ACCOUNT_GROUP, accountGroup);

        boolean update = (mCurrentAccountGroup != null);

        mCurrentAccountGroup = accountGroup;

        lblTitle.setText(mCurrentAccountGroup.getName());

        setupGravatar();

        // Shown until calculateNetWorth replaces it with the converted group total.
        lblNetWorth.setText(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT);

        calculateNetWorth();

        // Next steps through groups, not accounts, and is disabled on the last group.
        int index = userAccountGroups.indexOf(mCurrentAccountGroup);

        btnPrevious.setEnabled(true);
        btnNext.setEnabled(true);

        // Editing opens the wizard for a single account, so it is offered only when the group
        // holds exactly one.
        btnEditAccount.setEnabled(mCurrentAccountGroup.getAccounts().size() == 1);

        if (index == userAccountGroups.size() - 1)
            btnNext.setEnabled(false);

        tabLayout.setVisibility(shouldDisplayChart() ? View.VISIBLE : View.GONE);

        containerRegularAccountOptions.setVisibility(shouldDisplayFilterButtons() ? View.VISIBLE : View.GONE);

        spacerUpperStatus.setVisibility(tabLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        spacerUnderStatus.setVisibility(tabLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        spacerUpperTabs.setVisibility(shouldDisplayFilterButtons() ? View.GONE : View.VISIBLE);

        accountDetailsPagerAdapter = new AccountDetailsPagerAdapter();

        viewPager.setAdapter(accountDetailsPagerAdapter);
        viewPager.post(() -> updateDisplayMode());

        if (update)
        {
            accountDetailsPagerAdapter.forceReload();
        }

        // Groups always use the add icon; the button's visibility is left to
        // updateAddButtonVisibility.
        btnAdd.setImageResource(R.drawable.ic_add_white);

        // Rates can be refreshed only when every account in the group is forex or investment.
        if (shouldDisplayChart())
        {
            btnRefreshRates.setVisibility(View.VISIBLE);
        }
        else
        {
            btnRefreshRates.setVisibility(View.INVISIBLE);
        }

        loadLastUsedDisplayMode();
    }

    /**
     * Writes the header balance. A single account shows balanceDisplayNumber in its own currency.
     * A group first picks a currency with accountsCommonCurrency, then has the manager compute the
     * net worth of all its accounts in that currency. In both cases the text from
     * formatBottomPanelBalance goes through formatAmountWithCurrencyFixForAED with the same
     * currency.
     */
    private void calculateNetWorth()
    {
        SpannableString balanceFormattedText;

        if (mCurrentAccount != null)
        {
            balanceFormattedText = NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                                    NumberFormatHelper.formatBottomPanelBalance(mCurrentAccount.balanceDisplayNumber(), mCurrentAccount.getCurrencyName()),
                                    mCurrentAccount.getCurrencyName());

            lblNetWorth.setText(balanceFormattedText);
        }
        else
        {
            String toCur = Account.accountsCommonCurrency(mCurrentAccountGroup.getAccounts(), true);

            balanceFormattedText = NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                                    NumberFormatHelper.formatBottomPanelBalance(ObdeTraManager.sharedManager().calculateNetWorthWithAccounts(mCurrentAccountGroup.getAccounts(), toCur),
                                            toCur),
                                    toCur);

            lblNetWorth.setText(balanceFormattedText);
        }
    }

    private void setupGravatar()
    {
        // Converts 42 dp to pixels for the icon size; the check skips sizing while the fragment
        // has no context.
        if(getContext() != null){
            float sz = GraphicsHelper.pxFromDp(getContext(),42);
            btnSettings.setIconSize((int)sz);
        }

        Account account = mCurrentAccount;

        // A non-empty group shows the icon of its first account.
        if (mCurrentAccountGroup != null && mCurrentAccountGroup.getAccounts().size() > 0)
        {
            account = mCurrentAccountGroup.getAccounts().get(0);
        }

        if (account != null)
        {
            Bitmap b = GraphicsHelper.getBitmapFromFile(getContext(), GraphicsHelper.getAccountIconFileName(account));

            // The icon is tinted white. When no icon file loads, the previous image stays.
            if (b != null)
            {
                int fgColorDark = getContext().getResources().getColor(R.color.white);

                b = GraphicsHelper.bitmapWithColorFilterApplied(b, fgColorDark);

                btnSettings.setImageBitmap(b);
            }
        }

        // The avatar accepts taps but does nothing with them.
        btnSettings.setOnClickListener(v -> {

        });
        btnSettings.setBackgroundResource(R.drawable.avatar_round_outline);
    }

    /**
     * Creates the three page views once per view lifecycle. The chart takes its graph height from
     * getChartHeight in its first global layout callback, after the header has been measured. The
     * one-shot listener then removes itself with the method name the running API level provides.
     * Nested scrolling is off for the chart and on for the portfolio and the table, so only the
     * lists pass their scrolling on to nested parents.
     */
    private void setupAccountDetailsPanels(View headerHolder)
    {
        accountSummaryVC = new InvestmentAccountChartVC(getContext());

        accountSummaryVC.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                accountSummaryVC.setActualGraphHeight(getChartHeight());

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    accountSummaryVC.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                    accountSummaryVC.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        portfolioVC = new MWInvestmentAccountsList(getContext(), (View) null);
        portfolioVC.setClipToPadding(false);

        ViewCompat.setNestedScrollingEnabled(accountSummaryVC, false);
        ViewCompat.setNestedScrollingEnabled(portfolioVC, true);

        transactionsTableViewController = new AccountTransactionsTableViewController(getContext(), headerHolder);
        transactionsTableViewController.setGroupPendingForecasted(true);

        ViewCompat.setNestedScrollingEnabled(transactionsTableViewController, true);

        transactionsTableViewController.setClipToPadding(false);
        // 50 dp of bottom padding with clipToPadding off lets the last rows scroll clear of the
        // bottom edge, while content still draws into the padding.
        transactionsTableViewController.setPadding(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
    }

    /**
     * Chart height is the root height minus 25 dp, the title container and 20 dp. Example at 2
     * pixels per dp: a 1200 px root and a 100 px title give 1200 - (50 + 100 + 40) = 1010.
     */
    private int getChartHeight()
    {
        float delta = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()) +
                containerTitle.getMeasuredHeight() +
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        return (int)(mContentViewHeight - delta);
    }

    /**
     * Chart mode means a forex or investment account, or a group whose accounts are all forex or
     * investment. Example: a group of two investment accounts and one plain account returns false
     * on reaching the plain one, and an empty group returns true. One of the two selection fields
     * must be set.
     */
    private boolean shouldDisplayChart()
    {
        if (mCurrentAccount != null)
        {
            return mCurrentAccount.isForexAccount() || mCurrentAccount.isInvestmentAccount();
        }
        else
        {
            for (Account account : mCurrentAccountGroup.getAccounts())
            {
                if (account.isForexAccount() == false && account.isInvestmentAccount() == false)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Always true, so the filter buttons always show and spacerUpperTabs is always hidden.
     */
    private boolean shouldDisplayFilterButtons()
    {
        return true;
    }

    /**
     * Refreshes the shown online account, or sends the user to the bank connection screen. A user
     * with status 0 and no pending interaction is refreshed in place. Any other status, or no
     * user, leads to the reconnect screen, and a status-0 user who needs interaction leads to the
     * refresh screen. Example: status 0 with interaction required fails the first test, skips the
     * second and reaches the third. Group mode does nothing.
     */
    protected void doRefreshOnlineBankTransactions()
    {
        if (mCurrentAccount != null)
        {
            OnlineBankUser onlineUser = mCurrentAccount.getOnlineBankAccount().getOnlineUser();

            boolean isRefreshableUser = (onlineUser != null) ? onlineUser.getStatus().intValue() == 0 : false;

            boolean onlineUserRequiresInteraction = false;

            if (onlineUser != null)
            {
                onlineUserRequiresInteraction = onlineUser.getFetchRequareUserInteraction();
            }

            if (isRefreshableUser && !onlineUserRequiresInteraction)
            {

                // completeBlock returns false and does nothing else. All handling sits in
                // completeBlockError, which branches on the error code.
                ObdeTraManager.sharedManager().refreshOnlineBankAccount(mCurrentAccount, new OnlineBankService.OnlineBankServiceDelegate()
                {
                    @Override
                    public boolean completeBlock(int progress, Object obj)
                    {
                        return false;
                    }

                    @Override
                    public void completeBlockError(int progress, NSError error)
                    {
                        // The bank wants interactive input: reopen the connection screen for this
                        // account in refresh mode, with the service resolved for the account's
                        // user, under request code REFRESH.
                        if (error != null && error.code != null && error.code.intValue() == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorWantInteractiveInput)
                        {
                            OnlineBankAccount onlineAccount = mCurrentAccount.getOnlineBankAccount();

                            if (onlineAccount != null)
                            {
                                OnlineBankUser onlineBankUser = onlineAccount.getOnlineUser();
                                if (onlineBankUser != null)
                                {
                                    OnlineBank onlineBank = onlineBankUser.getOnlineBank();

                                    if (onlineBank != null)
                                    {
                                        Class viewController_onlineBankConnect = OnlineBankConnectActivity.getProperClassForService(onlineBank.getServiceId());

                                        if (viewController_onlineBankConnect != null && getActivity() != null)
                                        {
                                            Intent intent = new Intent(getActivity(), viewController_onlineBankConnect);
                                            intent.putExtra("EXTRA_CREATE_TO_REFRESH_ACCOUNT", mCurrentAccount);
                                            intent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceByBankUser(mCurrentAccount.getUser(), onlineBankUser));

                                            startActivityForResult(intent, OnlineBankConnectActivity.ACTIVITY_RESULT_REFRESH);
                                        }
                                    }
                                }
                            }
                        }
                        else if (error != null && error.code != null && error.code.intValue() == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorLoginFailed)
                        {
                            // Login failed: open the connection screen to reconnect the bank user,
                            // with the service resolved from the bank's user, under request code
                            // RECONNECT.
                            OnlineBankAccount onlineAccount = mCurrentAccount.getOnlineBankAccount();

                            if (onlineAccount != null)
                            {
                                OnlineBankUser onlineBankUser = onlineAccount.getOnlineUser();
                                if (onlineBankUser != null)
                                {
                                    OnlineBank onlineBank = onlineBankUser.getOnlineBank();

                                    if (onlineBank != null)
                                    {
                                        Class viewController_onlineBankConnect = OnlineBankConnectActivity.getProperClassForService(onlineBank.getServiceId());

                                        if (viewController_onlineBankConnect != null && getActivity() != null)
                                        {
                                            Intent intent = new Intent(getActivity(), viewController_onlineBankConnect);
                                            intent.putExtra("EXTRA_CREATE_TO_RECONNECT_BANK_USER", onlineBankUser);
                                            intent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceByBankUser(onlineBank.getUser(), onlineBankUser));

                                            startActivityForResult(intent, OnlineBankConnectActivity.ACTIVITY_RESULT_RECONNECT);
                                        }
                                    }
                                }
                            }
                        }
                        else if (error != null && error.code != null && error.code.intValue() == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorWaitRefreshTimeout)
                        {
                            // Refreshing too soon: the alert shows the next allowed time taken
                            // from the error dictionary. Without that key nothing is shown.
                            if (error.dict != null && error.dict.containsKey("next_refresh_date"))
                            {
                                Date date = (Date) error.dict.get("next_refresh_date");

                                if (getActivity() != null)
                                {
                                    new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getActivity()).setMessage(getResources().getString(com.obdetra.libmoneywiz.R.string.ALERT_NEXT_ONLINE_ACCOUNT_REFRESH_POSSIBLE_AT, DateHelper.stringTimeValue(date))).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).show();
                                }
                            }
                        }
                        else if (error != null && error.code != null && (error.code.intValue() == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorAlreadyRefreshing || error.code.intValue() == OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankRefreshErrorNoActiveSubscription))
                        {
                            // no alert for these codes
                        }
                        else
                        {
                            // Any other error. If the wrapped original error carries the server
                            // domain checked below, the account's service has the matching id, and
                            // that service reports the code as reportable, the alert offers to
                            // report it. Otherwise a generic refresh error alert is shown.
                            OnlineBankService onlineService = OnlineBankServicesFactory.serviceByBankUser(mCurrentAccount.getUser(), mCurrentAccount.getOnlineBankAccount().getOnlineUser());

                            //  Yodlee specific

                            NSError originalError = null;

                            if (error != null && error.dict != null && error.dict.containsKey("OnlineBankRefreshErrorOtherOriginalErrorKey"))
                                originalError = (NSError) error.dict.get("OnlineBankRefreshErrorOtherOriginalErrorKey");

                            if (originalError != null && originalError.domain.equals("YIServerErrorDomain") && onlineService.getServiceId().equals(YodleeBankService.serviceId())
                                    && onlineService.isErrorCodeCanBeReported(originalError.code))
                            {
                                YIBankConnectionInfo connectionInfo = (YIBankConnectionInfo) onlineService.getConnectionInfo();

                                // The item id taken from the connection info goes into the report.
                                final String itemId = connectionInfo.getItemId();

                                String errorString = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CANT_PROCESS_YOUR_ACCOUNT_DUE_TO_ERROR, error.code);

                                // The message shows the outer error's code, and no dialog is shown
                                // once the fragment is detached.
                                if (!isDetached())
                                {
                                    final NSError finalOriginalError = originalError;

                                    new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setMessage(errorString).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_REPORT_A_PROBLEM, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            try
                                            {
                                                // Report fields fall back to empty strings when the
                                                // login or the bank is unknown. An exception while
                                                // reporting is logged, not thrown.
                                                String consumerLogin = "";

                                                if (mCurrentAccount.getUser() != null)
                                                {
                                                    if (ObdeTraManager.sharedManager().getYodleeServiceConsumerLogin(mCurrentAccount.getUser()) != null)
                                                        consumerLogin = ObdeTraManager.sharedManager().getYodleeServiceConsumerLogin(mCurrentAccount.getUser());
                                                }

                                                String bankId = "";

                                                if (onlineUser.getOnlineBank() != null)
                                                {
                                                    bankId = onlineUser.getOnlineBank().getBankId();
                                                }

                                                onlineService.getFetchedBankDataProviderWithId(bankId);

                                                // Reporting is delegated to the hosting
                                                // ProtectedActivity, with the context string
                                                // refresh.
                                                if (getActivity() != null)
                                                {
                                                    ((ProtectedActivity) getActivity()).reportYIErrorWithCode(finalOriginalError.code, consumerLogin, itemId, mCurrentAccount.getOnlineBankAccount().getAccountId_onlineBank(), bankId, "refresh");
                                                }
                                            }
                                            catch (Exception exc)
                                            {
                                                Log.e(TAG, "doRefreshOnlineBankTransactions, refreshOnlineBankAccount, completeBlockError, Report an error: " + exc.getMessage());
                                            }
                                        }
                                    }).show();
                                }
                            }
                            else
                            {
                                if (!isDetached() && getActivity() != null)
                                {
                                    new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getActivity()).setMessage(com.obdetra.libmoneywiz.R.string.ALERT_ONLINE_ACCOUNT_REFRESH_ERROR).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).show();
                                }
                            }
                        }
                    }
                });
            }
            else if (isRefreshableUser == false)
            {
                // Not refreshable: open the reconnect screen for the bank user.
                OnlineBankAccount onlineAccount = mCurrentAccount.getOnlineBankAccount();

                if (onlineAccount != null)
                {
                    OnlineBankUser onlineBankUser = onlineAccount.getOnlineUser();
                    if (onlineBankUser != null)
                    {
                        OnlineBank onlineBank = onlineBankUser.getOnlineBank();

                        if (onlineBank != null)
                        {
                            Class viewController_onlineBankConnect = OnlineBankConnectActivity.getProperClassForService(onlineBank.getServiceId());

                            if (viewController_onlineBankConnect != null && getActivity() != null)
                            {
                                Intent intent = new Intent(getActivity(), viewController_onlineBankConnect);
                                intent.putExtra("EXTRA_CREATE_TO_RECONNECT_BANK_USER", onlineBankUser);
                                intent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceByBankUser(onlineBank.getUser(), onlineBankUser));

                                startActivityForResult(intent, OnlineBankConnectActivity.ACTIVITY_RESULT_RECONNECT);
                            }
                        }
                    }
                }
            }
            else if (onlineUserRequiresInteraction)
            {
                // Interaction required: open the refresh screen for this account.
                OnlineBankAccount onlineAccount = mCurrentAccount.getOnlineBankAccount();

                if (onlineAccount != null)
                {
                    OnlineBankUser onlineBankUser = onlineAccount.getOnlineUser();
                    if (onlineBankUser != null)
                    {
                        OnlineBank onlineBank = onlineBankUser.getOnlineBank();

                        if (onlineBank != null)
                        {
                            Class viewController_onlineBankConnect = OnlineBankConnectActivity.getProperClassForService(onlineBank.getServiceId());

                            if (viewController_onlineBankConnect != null && getActivity() != null)
                            {
                                Intent intent = new Intent(getActivity(), viewController_onlineBankConnect);
                                intent.putExtra("EXTRA_CREATE_TO_REFRESH_ACCOUNT", mCurrentAccount);
                                intent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceByBankUser(onlineBank.getUser(), onlineBankUser));

                                startActivityForResult(intent, OnlineBankConnectActivity.ACTIVITY_RESULT_REFRESH);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void notifDetected(String name, Object obj, Object userInfo)
    {
        // Without an activity there is no UI thread to run on, so the event is dropped.
        if (getActivity() == null)
            return;

        // All handling runs on the UI thread. runOnUiThread runs the block at once when called
        // from that thread and queues it otherwise.
        getActivity().runOnUiThread(() -> {
            // ACCOUNT_CHANGED recomputes the balance when the changed account is the shown one or
            // belongs to the shown group.
            if (name.equals("MWM_EVENT_ACCOUNT_CHANGED"))
            {
                Account modifiedAccount = (Account) obj;

                if (ObdeTraManager.safeEquals(mCurrentAccount, obj))
                {
                    calculateNetWorth();
                }
                else if (mCurrentAccountGroup != null)
                {
                    if (modifiedAccount.getAccountGroup() != null && modifiedAccount.getAccountGroup().equals(mCurrentAccountGroup))
                    {
                        calculateNetWorth();
                    }
                }
            }
            else if (name.equals("MWM_EVENT_ACCOUNT_DELETED"))
            {
                // Deleting the shown account, or its online bank account, leaves the screen.
                if (ObdeTraManager.safeEquals(mCurrentAccount, obj))
                    getActivity().onBackPressed();
            }
            else if (name.equals("MWM_EVENT_TRANSACTION_CREATED"))
            {
                // Transaction and holding events only recompute the header balance.
                onTransactionCreated(obj);
            }
            else if (name.equals("MWM_EVENT_TRANSACTION_CHANGED"))
            {
                onTransactionChanged(obj);
            }
            else if (name.equals("MWM_EVENT_TRANSACTION_DELETED"))
            {
                onTransactionDeleted(obj);
            }
            else if (name.equals("MWM_EVENT_INVESTMENT_HOLDING_CHANGED"))
            {
                onTransactionChanged(obj);
            }
            else if (name.equals("MWM_EVENT_ACCOUNT_ENTERED_RECONCILE"))
            {
                // Reconcile events posted by toggleReconcileMode, the reconcile sheet and
                // onOptionsClick also reach this fragment here, which is how its own UI follows
                // those toggles.
                onEnterReconcile();
            }
            else if (name.equals("MWM_EVENT_ACCOUNT_EXITED_RECONCILE"))
            {
                onExitReconcile();
            }
            else if (name.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED"))
            {
                // The button spinners start only for the shown account, matching the sync-end
                // handler that stops them. Any account's sync starts the avatar animation.
                if (ObdeTraManager.safeEquals(mCurrentAccount, obj))
                    startOnlineSyncButtonAnimation();
                startAvatarAnimOnSyncUpdateStarted(obj);
            }
            else if (name.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED"))
            {
                onOnlineAccountSyncEnded(obj, userInfo);
            }
            else if (name.equals("MWM_EVENT_ONLINE_BANK_ACCOUNT_DELETED"))
            {
                if (ObdeTraManager.safeEquals(mCurrentAccount, obj))
                    getActivity().onBackPressed();
            }
        });
    }

    protected void startOnlineSyncButtonAnimation()
    {
        // Spins btnAdd and the refresh spinner together.
        syncButtonAnimation.start();

        startRefreshAnimation();
    }

    protected void stopOnlineSyncButtonAnimation()
    {
        // cancel leaves the button at whatever angle it had reached, so the rotation is reset to 0
        // by hand.
        syncButtonAnimation.cancel();

        btnAdd.setRotation(0);

        stopRefreshAnimation();
    }

    private void onOnlineAccountSyncEnded(Object obj, Object userInfo)
    {
        // The avatar ring stops when any account's sync ends, matching the start handler.
        stopAvatarAnimOnSyncUpdateEnded();

        Account account = ((Account) obj);

        // The button spinners stop and the table reloads only for the shown account.
        // enableTransactionArrayUpdate undoes the disable done in onActivityResult after a
        // connect, and updateTransactionsArray then rebuilds the list.
        if (account != null && account.equals(mCurrentAccount))
        {
            stopOnlineSyncButtonAnimation();

            transactionsTableViewController.enableTransactionArrayUpdate();
            transactionsTableViewController.updateTransactionsArray();
            transactionsTableViewController.enableTransactionArrayUpdate();
            transactionsTableViewController.updateTransactionsArray();
        }

        // A non-null message string in the userInfo map is shown in an alert with only a dismiss
        // button.
        if (userInfo != null && userInfo instanceof Map)
        {
            Map dict = (Map) userInfo;

            if (dict.containsKey("message") && dict.get("message") != null)
            {
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setMessage((String) dict.get("message")).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).show();
            }
        }
    }

    private void onTransactionCreated(Object obj)
    {
        // The three transaction handlers only recompute the header balance.
        calculateNetWorth();
    }

    private void onTransactionChanged(Object obj)
    {
        calculateNetWorth();
    }

    private void onTransactionDeleted(Object obj)
    {
        calculateNetWorth();
    }

    /**
     * Reconcile mode hides editing and rates, disables the add button and the transaction options,
     * and toggles the reconcile cell's size. onExitReconcile undoes each step, so the two calls
     * must alternate for the cell to return to its first size.
     */
    private void onEnterReconcile()
    {
        btnEditAccount.setVisibility(View.INVISIBLE);

        btnRefreshRates.setVisibility(View.INVISIBLE);

        btnAdd.setEnabled(false);

        containerTransactions.getBtnShowTransactionOptions().setEnabled(false);

        sectionHeaderView.toggleCellSize();
    }

    private void onExitReconcile()
    {
        btnEditAccount.setVisibility(View.VISIBLE);

        // Same visibility rule as setSelectedAccount for a single account, and as
        // setSelectedAccountGroup for a group.
        if (mCurrentAccount != null ? (mCurrentAccount.isOnlineAccount() || mCurrentAccount.isInvestmentAccount() || mCurrentAccount.isForexAccount()) : shouldDisplayChart())
        {
            btnRefreshRates.setVisibility(View.VISIBLE);
        }
        else
        {
            btnRefreshRates.setVisibility(View.INVISIBLE);
        }

        btnAdd.setEnabled(true);

        // Toggles back the size that onEnterReconcile changed.
        sectionHeaderView.toggleCellSize();

        containerTransactions.getBtnShowTransactionOptions().setEnabled(true);
    }

    /**
     * Opens the account wizard in edit mode for the shown account or the group's first account, so
     * one of them must exist. Request code 668 is matched in onActivityResult.
     */
    private void onEditAccount()
    {
        Account account = mCurrentAccount;

        if (account == null)
        {
            if (mCurrentAccountGroup != null)
            {
                account = mCurrentAccountGroup.getAccounts().get(0);
            }
        }

        Intent intent = new Intent(getActivity(), CreateAccountWizardPageViewActivity.class);
        intent.putExtra("isEditMode", true);
        intent.putExtra("accountToEdit", account);
        intent.putExtra("EXTRA_ACCOUNT_CLASS", account.getAccountType());

        startActivityForResult(intent, 668);
    }

    /**
     * Opens the transaction editor. The account type string picks the form: InvestmentAccount
     * gives Buy, ForexAccount gives Exchange, and any other type gives Expense. With no account,
     * an Expense form opens without one. The result returns under
     * ACTIVITY_RESULT_CREATE_TRANSACTION.
     */
    protected void tapNewTransaction(Account account)
    {
        if (account != null)
        {
            Intent intent = new Intent(getContext(), TransactionVCActivity.class);
            intent.putExtra("EXTRA_IS_SCHEDULED", false);

            if (account != null && account.getAccountType().equals("InvestmentAccount"))
            {
                intent.putExtra("EXTRA_ACCOUNT", account);
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBuy);
            }
            else if (account != null && account.getAccountType().equals("ForexAccount"))
            {
                intent.putExtra("EXTRA_ACCOUNT", account);
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExchange);
            }
            else if (account != null)
            {
                intent.putExtra("EXTRA_ACCOUNT", account);
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
            }

            startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
        }
        else
        {
            Intent intent = new Intent(getContext(), TransactionVCActivity.class);
            intent.putExtra("EXTRA_IS_SCHEDULED", false);
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);

            startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
        }
    }

    /**
     * Refreshes what the selection allows. An online account starts the spinner, checks banking
     * and subscriptions and begins a bank refresh, and stopOnlineSyncButtonAnimation later stops
     * that spinner. Each forex or investment account then refreshes its prices, and the spinner
     * stops a second after the list empties. Example: a group of two investment accounts starts
     * one spinner, each callback removes its account, and the second callback finds size 0 and
     * posts the stop.
     */
    private void tapRefreshRates()
    {
        // animating makes the spinner start only once when several accounts refresh.
        boolean animating = false;

        if (mCurrentAccount != null && mCurrentAccount.isOnlineAccount())
        {
            startRefreshAnimation();
            animating = true;

            ObdeTraActivity.checkOnlineBankingAndSubscriptions(true, getContext());

            doRefreshOnlineBankTransactions();
        }

        List<Account> accounts = new ArrayList<>();

        if (mCurrentAccount != null)
            accounts.add(mCurrentAccount);

        if (mCurrentAccountGroup != null)
            accounts.addAll(mCurrentAccountGroup.getAccounts());

        // With nothing selected there is nothing more to refresh.
        if (accounts.size() == 0)
            return;

        for (Account account : accounts)
        {
            if (account.isInvestmentAccount() || account.isForexAccount())
            {
                if (animating == false)
                {
                    animating = true;
                    startRefreshAnimation();
                }

                account.refreshHoldingsSharesPricesComplete(result ->
                {
                    accounts.remove(account);

                    if (accounts.size() == 0)
                    {
                        btnRefreshRates.postDelayed(() -> stopRefreshAnimation(), 1000);
                    }
                });
            }
        }
    }

    /**
     * Each call builds a new infinite 2000 ms turn about the view's centre, and fillAfter keeps
     * the last frame. The rates button is disabled while it spins, so it cannot start a second
     * refresh; stopRefreshAnimation enables it again.
     */
    private void startRefreshAnimation()
    {
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(2000);
        anim.setFillAfter(true);
        anim.setRepeatCount(Animation.INFINITE);

        refreshAnimation.setVisibility(View.VISIBLE);
        refreshAnimation.startAnimation(anim);

        btnRefreshRates.setEnabled(false);
    }

    private void stopRefreshAnimation()
    {
        refreshAnimation.clearAnimation();
        refreshAnimation.setVisibility(View.INVISIBLE);

        btnRefreshRates.setEnabled(true);
    }

    /**
     * Help alert with only a dismiss button, shown by the reconcile toggles the first time
     * reconcile mode is used.
     */
    private void showReconcileHelp()
    {
        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(com.obdetra.libmoneywiz.R.string.LBL_HELP).setMessage(com.obdetra.libmoneywiz.R.string.LBL_RECONCILE_HELP).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).show();
    }

    /**
     * Opens the account options sheet, and isPerformingTask stops a second tap from opening
     * another before the first closes. Index 0 edits, 1 toggles reconcile, and 2 opens a new
     * transaction; that option is offered only for online accounts, whose add button is hidden.
     * Every button, cancel and dismiss path clears the flag.
     */
    private void tapEditAccount()
    {
        if (isPerformingTask)
            return;

        isPerformingTask = true;

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getActivity());

        int[] ids = new int[]{com.obdetra.libmoneywiz.R.string.LBL_EDIT_ACCOUNT, com.obdetra.libmoneywiz.R.string.LBL_RECONCILE_MODE};

        // For a group, its first account decides whether the new transaction option is added.
        Account account = mCurrentAccount;

        if (account == null)
        {
            if (mCurrentAccountGroup != null && mCurrentAccountGroup.getAccounts().size() > 0)
            {
                account = mCurrentAccountGroup.getAccounts().get(0);
            }
        }

        if (account != null && account.isOnlineAccount())
        {
            int[] ids2 = new int[]{com.obdetra.libmoneywiz.R.string.LBL_EDIT_ACCOUNT, com.obdetra.libmoneywiz.R.string.LBL_RECONCILE_MODE, com.obdetra.libmoneywiz.R.string.LBL_NEW_TRANSACTION};
            ids = ids2;
        }

        actionSheet.setButtonTitles(ids);

        actionSheet.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);

        final Account finalAccount = account;

        actionSheet.setOnActionSheetListener(new ActionSheetLikeViewButtons.OnActionSheetListener()
        {
            @Override
            public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons sender, int index)
            {
                if (index == 0)
                {
                    onEditAccount();
                }
                else if (index == 1)
                {
                    toggleReconcileMode();
                }
                else if (index == 2)
                {
                    tapNewTransaction(finalAccount);
                }

                isPerformingTask = false;
                dialog.dismiss();
            }

            @Override
            public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons sender)
            {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });

        actionSheet.setTag("CUSTOM");

        // The dismiss listener also covers closing with back or a touch outside, which bypass the
        // sheet's own callbacks.
        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getActivity()).setTitle(com.obdetra.libmoneywiz.R.string.BTN_OPTIONS).setView(actionSheet).show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Flips the app-wide reconcile flag and announces the change, so this fragment's own
     * notifDetected then runs onEnterReconcile or onExitReconcile. On first use it also stores
     * ReconcileHelpScreenFirstTime as false in MW_PREFFS and shows the help alert one second
     * later.
     */
    private void toggleReconcileMode()
    {
        AppDelegate application = ((AppDelegate) getActivity().getApplication());

        application.setInReconcileMode(!application.isInReconcileMode());

        if (application.isInReconcileMode())
        {
            ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_ENTERED_RECONCILE", null);
        }
        else
        {
            ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_EXITED_RECONCILE", null);
        }

        if (application.isReconcileFirstTime())
        {
            application.setReconcileFirstTime(false);

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit();

            editor.putBoolean("ReconcileHelpScreenFirstTime", application.isReconcileFirstTime());
            editor.apply();

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showReconcileHelp();
                }
            }, 1000);
        }
    }

    /**
     * Builds the five-option reconcile sheet. Its choices arrive in this fragment's
     * onActionSheetClickedButtonAtIndex, which compares the sender with actionSheetReconcileMode.
     * The isPerformingTask guard works as in tapEditAccount.
     */
    private void reconcileTapped()
    {
        if (isPerformingTask)
            return;

        isPerformingTask = true;

        actionSheetReconcileMode = new ActionSheetLikeViewButtons(getContext());
        int[] buttonTitles = new int[5];
        buttonTitles[0] = com.obdetra.libmoneywiz.R.string.LBL_EXIT_RECONCILE;
        buttonTitles[1] = com.obdetra.libmoneywiz.R.string.LBL_SHOW_RECONCILED;
        buttonTitles[2] = com.obdetra.libmoneywiz.R.string.LBL_UNRECONCILED;
        buttonTitles[3] = com.obdetra.libmoneywiz.R.string.MENU_TITLE_SHOW_ALL;
        buttonTitles[4] = com.obdetra.libmoneywiz.R.string.LBL_ALL_RECONCILED;
        actionSheetReconcileMode.setButtonTitles(buttonTitles);
        actionSheetReconcileMode.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        actionSheetReconcileMode.setOnActionSheetListener(this);
        actionSheetReconcileMode.setTag("CUSTOM");

        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(com.obdetra.libmoneywiz.R.string.LBL_TAP_TO_SET_BUDGET_PANEL_MODE).setView(actionSheetReconcileMode).show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Moves the pager to the selected tab's page and shows search only on the transactions page.
     * Without a chart, ViewPager clamps setCurrentItem(2) to the last page, index 0, which is the
     * transactions page. It then refreshes the filter row and the add button.
     */
    private void updateDisplayMode()
    {
        if (shouldDisplayChart())
        {
            if (tabLayout.getSelectedTabPosition() == 0)
            {
                viewPager.setCurrentItem(0);
                containerSearch.setVisibility(View.GONE);
            }
            else if (tabLayout.getSelectedTabPosition() == 1)
            {
                viewPager.setCurrentItem(1);
                containerSearch.setVisibility(View.GONE);
            }
            else if (tabLayout.getSelectedTabPosition() == 2)
            {
                viewPager.setCurrentItem(2);
                containerSearch.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            viewPager.setCurrentItem(2);

            containerSearch.setVisibility(View.VISIBLE);
        }

        containerRegularAccountOptions.setVisibility(shouldDisplayFilterButtons() ? View.VISIBLE : View.GONE);
        spacerUpperTabs.setVisibility(shouldDisplayFilterButtons() ? View.GONE : View.VISIBLE);

        updateAddButtonVisibility();
    }

    /**
     * Sets the filter buttons to match a table filter mask.
     */
    private void initializeFilterButtons(int filterMask)
    {
        filterButtonsController.initialize(filterMask);
    }

    /**
     * Posted to avatarBorder's queue, so the animator and the background change run on the UI
     * thread. The animator is created on first use.
     */
    private void startAvatarAnimOnSyncUpdateStarted(Object obj)
    {
        avatarBorder.post(() -> {
            if (animSync == null)
                initAnimSync();

            avatarBorder.setBackgroundResource(R.drawable.avatar_border_sync);
            animSync.start();
        });
    }

    /**
     * Cancels the ring rotation, if one was ever created, and restores the normal border.
     */
    private void stopAvatarAnimOnSyncUpdateEnded()
    {
        avatarBorder.post(() -> {
            if (animSync != null)
            {
                animSync.cancel();
            }

            avatarBorder.setBackgroundResource(R.drawable.avatar_border);
        });
    }

    private void initAnimSync()
    {
        // Turns from 45 to 360 degrees over 3000 ms and repeats endlessly. No interpolator is set,
        // so ObjectAnimator's default accelerate-decelerate curve applies.
        animSync = ObjectAnimator.ofFloat(avatarBorder, "rotation", 45f, 360f);
        animSync.setRepeatCount(ObjectAnimator.INFINITE);
        animSync.setDuration(3000);
    }

    /**
     * Hidden for online accounts and on the chart page. Example: an investment account on the
     * portfolio tab, item 1, shows the button.
     */
    private void updateAddButtonVisibility()
    {
        if ((mCurrentAccount != null && mCurrentAccount.isOnlineAccount()) || (shouldDisplayChart() && viewPager.getCurrentItem() == 0))
            btnAdd.setVisibility(View.GONE);
        else
            btnAdd.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the saved table filter mask, or TransactionStatusAll when none is stored.
     */
    private int getLastSavedTransactionFilterStatusMask()
    {
        SharedPreferences preferences = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        return preferences.getInt(TR_TBL_FILTER_STATUS, Transaction.TransactionStatusEnum.TransactionStatusAll);
    }

    /**
     * Opens a Buy form without waiting for a result. The account is added only when a single
     * account is shown.
     */
    protected void doCreateBuyTransaction()
    {
        Intent intent = new Intent(getContext(), TransactionVCActivity.class);

        if (mCurrentAccount != null)
        {
            intent.putExtra("EXTRA_ACCOUNT", mCurrentAccount);
        }

        intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBuy);

        startActivity(intent);
    }

    /**
     * Opens a Sell form for mCurrentAccount, also without waiting for a result.
     */
    protected void doCreateSellTransaction()
    {
        Intent intent = new Intent(getContext(), TransactionVCActivity.class);

        intent.putExtra("EXTRA_ACCOUNT", mCurrentAccount);
        intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerSell);

        startActivity(intent);
    }

    /**
     * updateDisplayMode moves the pager first, so getCurrentItem then saves the new index. The
     * chart tab gets no scroll flags, keeping the header expanded. The other tabs let it collapse
     * with the list and snap.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        updateDisplayMode();

        if (shouldDisplayChart())
        {
            getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE)
                    .edit().putInt(INVESTMENT_ACCOUNT_DISPLAY_MODE, viewPager.getCurrentItem()).apply();

            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            params.setScrollFlags(tab.getPosition() != 0 ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP : 0);
            collapsingToolbarLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {
        // Leaving the transactions tab cancels any search and closes the keyboard.
        if (tab.getPosition() == 2)
        {
            searchCell.txtSearchCancelSearchAndCloseKeyboard(true);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {

    }

    /**
     * Results are ignored while the fragment is not visible, and every other result goes to
     * containerTransactions first. Request 668 comes from the account wizard. A connected account
     * is fetched again by id and reselected, table updates stay off until onOnlineAccountSyncEnded
     * turns them back on, and the sync spin restarts if the account is already syncing. A
     * disconnected or returned account is simply reselected. Bank connection requests stop the
     * sync animation on failure.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (!isVisible())
            return;

        containerTransactions.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 668)
        {
            if (data != null && data.hasExtra("EXTRA_ACCOUNT_TO_CONNECT"))
            {

                if (data.getSerializableExtra("EXTRA_ACCOUNT_TO_CONNECT") instanceof Account)
                {
                    Account account = (Account) data.getSerializableExtra("EXTRA_ACCOUNT_TO_CONNECT");

                    if (account != null && account.equals(mCurrentAccount))
                    {
                        // The returned account is replaced with the manager's instance for the
                        // same id.
                        mCurrentAccount = ObdeTraManager.sharedManager().getAccountById(account.getId());

                        setSelectedAccount(mCurrentAccount);

                        containerTransactions.updateCreateButtonForOnlineAccount();

                        transactionsTableViewController.disableTransactionArrayUpdate();

                        if (mCurrentAccount != null && mCurrentAccount.isSyncing())
                        {
                            this.startOnlineSyncButtonAnimation();
                        }
                    }
                }
            }
            else if (data != null && data.hasExtra("onlineAccount_disconnected"))
            {
                Account account = (Account) data.getSerializableExtra("onlineAccount_disconnected");

                if (account != null && account.equals(mCurrentAccount))
                {
                    setSelectedAccount(mCurrentAccount);
                }
            }
            else if (data != null && data.hasExtra("account"))
            {
                Account account = (Account) data.getSerializableExtra("account");

                if (account != null)
                    setSelectedAccount(account);
            }
        }
        else if (requestCode == OnlineBankConnectActivity.ACTIVITY_RESULT_CONNECT || requestCode == OnlineBankConnectActivity.ACTIVITY_RESULT_REFRESH || requestCode == OnlineBankConnectActivity.ACTIVITY_RESULT_RECONNECT)
        {
            if (resultCode == OnlineBankConnectActivity.ACTIVITY_RESULT_FAILED)
            {
                super.onActivityResult(requestCode, resultCode, data);

                this.stopOnlineSyncButtonAnimation();
            }
            else
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnPrevious:
                // Previous goes back rather than to the preceding account.
                getActivity().onBackPressed();
                break;

            case R.id.btnNext:
                // Next takes the following entry. The button is disabled on the last one, so index
                // + 1 stays in range. Example: index 2 of 5 selects index 3.
                if (mCurrentAccountGroup != null)
                    setSelectedAccountGroup(userAccountGroups.get(userAccountGroups.indexOf(mCurrentAccountGroup) + 1));
                else
                    setSelectedAccount(userAccounts.get(userAccounts.indexOf(mCurrentAccount) + 1));
                break;

            case R.id.btnAdd:

                // Online accounts refresh instead of creating a transaction.
                if (mCurrentAccount != null && mCurrentAccount.isOnlineAccount())
                {
                    ObdeTraActivity.checkOnlineBankingAndSubscriptions(true, getContext());

                    doRefreshOnlineBankTransactions();
                }
                else
                {
                    tapNewTransaction(mCurrentAccount);

                    // Disabled for 300 ms so that a double tap opens only one editor.
                    btnAdd.setEnabled(false);
                    new Handler().postDelayed(() -> btnAdd.setEnabled(true), 300);
                }

                break;

            case R.id.btnRefreshRates:
                tapRefreshRates();
                break;

            case R.id.btnEditAccount:
                tapEditAccount();
                break;

            case R.id.btnCancel:
                // Cancel empties the search field.
                txtSearch.setText("");
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        //  The table is re-used while the viewpager destroys its view, so it is removed from its parent here as well.

        if (transactionsTableViewController.getParent() != null)
        {
            ViewGroup v = (ViewGroup) transactionsTableViewController.getParent();
            v.removeView(transactionsTableViewController);
        }
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons sender, int index)
    {
        // Only the reconcile sheet is handled here. Index 0 exits reconcile, and indices 1 to 3
        // set reconcile filters 2, 3 and 1 and refilter the table. Index 4 marks every transaction
        // in the table's current array reconciled and reloads the table. For any sender the method
        // then clears isPerformingTask and dismisses the dialog.
        if (sender == actionSheetReconcileMode)
        {
            AppDelegate application = ((AppDelegate) getActivity().getApplication());

            switch (index)
            {
                case 0:
                    // Sets the flag off directly instead of toggling it.
                    application.setInReconcileMode(false);
                    ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_EXITED_RECONCILE", null);
                    break;

                case 1:
                    transactionsTableViewController.setCurrentFilterReconcile(2);
                    transactionsTableViewController.updateTransactionsArray();
                    break;

                case 2:
                    transactionsTableViewController.setCurrentFilterReconcile(3);
                    transactionsTableViewController.updateTransactionsArray();
                    break;

                case 3:
                    transactionsTableViewController.setCurrentFilterReconcile(1);
                    transactionsTableViewController.updateTransactionsArray();
                    break;

                case 4:
                    ObdeTraManager.sharedManager().setAllTransactionsReconciled(transactionsTableViewController.getTransactionsArray());

                    transactionsTableViewController.reloadTableData();
                    break;
            }
        }

        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons sender)
    {
        // Cancel changes nothing but closes the sheet.
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * Dispatches on the tapped view's String tag, compared with localized resource strings. The
     * tag must therefore hold exactly the text of the matching resource, and the view needs a
     * non-null tag.
     */
    public void onOptionsClick(View v)
    {
        String value = (String) v.getTag();

        if (value.equals(getResources().getString(R.string.LBL_ACTIONSHEET_TRANS4)))
        {
            Intent intent = new Intent(getContext(), TransactionVCActivity.class);

            if (mCurrentAccount != null)
            {
                intent.putExtra("EXTRA_ACCOUNT", mCurrentAccount);
            }

            intent.putExtra("EXTRA_IS_SCHEDULED", false);
            intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerAdjustBalance);

            startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
        }
        else if (value.equals(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_EXIT_RECONCILE)) || value.equals(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_RECONCILE_MODE)))
        {
            // Reconcile toggle. Besides flipping and announcing the mode as toggleReconcileMode
            // does, it swaps the sibling label's text and both tags between LBL_RECONCILE_MODE and
            // LBL_EXIT_RECONCILE, so the next tap goes the other way. The parent's first child
            // must be the TextView and its second the FloatingActionButton.
            AppDelegate application = ((AppDelegate) getActivity().getApplication());

            application.setInReconcileMode(!application.isInReconcileMode());

            ViewGroup parent = (ViewGroup) v.getParent();

            TextView lblOption = (TextView) parent.getChildAt(0);
            FloatingActionButton btnOption = (FloatingActionButton) parent.getChildAt(1);

            String option1 = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_EXIT_RECONCILE);
            String option2 = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_RECONCILE_MODE);

            if (value.equals(option2))
            {
                lblOption.setText(option1);
                lblOption.setTag(option1);
                btnOption.setTag(option1);
            }
            else
            {
                lblOption.setText(option2);
                lblOption.setTag(option2);
                btnOption.setTag(option2);
            }

            if (application.isInReconcileMode())
            {
                ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_ENTERED_RECONCILE", null);
            }
            else
            {
                ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_EXITED_RECONCILE", null);
            }

            if (application.isReconcileFirstTime())
            {
                application.setReconcileFirstTime(false);

                SharedPreferences.Editor editor = getActivity().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit();

                editor.putBoolean("ReconcileHelpScreenFirstTime", application.isReconcileFirstTime());
                editor.apply();

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showReconcileHelp();
                    }
                }, 1000);
            }
        }
        else if (value.equals(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_EDIT_ACCOUNT)))
        {
            Intent intent = new Intent(getContext(), CreateAccountWizardPageViewActivity.class);
            intent.putExtra("isEditMode", true);

            // A group edits its first account. An empty group opens nothing, because the intent
            // then has no accountToEdit.
            if (mCurrentAccount != null)
            {
                intent.putExtra("accountToEdit", (Serializable) mCurrentAccount);
                intent.putExtra("EXTRA_ACCOUNT_CLASS", mCurrentAccount.getAccountType());
            }
            else if (mCurrentAccountGroup != null)
            {
                if (mCurrentAccountGroup.getAccounts() != null && mCurrentAccountGroup.getAccounts().size() > 0)
                {
                    intent.putExtra("accountToEdit", (Serializable) mCurrentAccountGroup.getAccounts().get(0));
                    intent.putExtra("EXTRA_ACCOUNT_CLASS", mCurrentAccountGroup.getAccounts().get(0).getAccountType());
                }
            }

            if (intent.hasExtra("accountToEdit"))
            {
                startActivityForResult(intent, 668);
            }
        }
        else if (value.equals(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_NEW_TRANSACTION)))
        {
            tapNewTransaction(mCurrentAccount);
        }
        else if (value.equals(getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_BUY)))
        {
            doCreateBuyTransaction();
        }
        else if (value.equals(getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_SELL)))
        {
            doCreateSellTransaction();
        }
    }

    // Bodies of this class's lambdas, as called by its AccountDetailsFragment* helper classes.

    static void storeContentViewHeight(AccountDetailsFragment fragment, View view)
    {
        // Same as the global layout listener in onCreateView: stores the view's current height.
        fragment.mContentViewHeight = view.getHeight();
    }

    static void onReconcileOptionsTapped(AccountDetailsFragment fragment)
    {
        // Same as the reconcile cell's options listener: opens the reconcile sheet.
        fragment.reconcileTapped();
    }

    static void updateDisplayModeForAccount(AccountDetailsFragment fragment)
    {
        // Same as the posted update in setSelectedAccount; the group variant below does the same.
        fragment.updateDisplayMode();
    }

    static void updateDisplayModeForAccountGroup(AccountDetailsFragment fragment)
    {
        fragment.updateDisplayMode();
    }

    static void deliverNotification(AccountDetailsFragment fragment, String name, Object obj, Object userInfo)
    {
        // notifDetected runs its handling at once when called on the UI thread
        fragment.notifDetected(name, obj, userInfo);
    }

    static void onGravatarClicked(View v)
    {
        // taps on the avatar do nothing
    }

    static void enableAddButton(AccountDetailsFragment fragment)
    {
        // Enables the add button again, as the delayed action in onClick does after 300 ms.
        fragment.btnAdd.setEnabled(true);
    }

    static void runRefreshAnimStop(AccountDetailsFragment fragment)
    {
        // Stops the rates spinner, as the delayed action in tapRefreshRates does.
        fragment.stopRefreshAnimation();
    }

    static void onAccountRatesRefreshed(AccountDetailsFragment fragment, ArrayList accounts, Account account, Object result)
    {
        // Same bookkeeping as the price refresh callback in tapRefreshRates. It removes the
        // finished account and, once the list is empty, posts an
        // AccountDetailsFragmentStopRefreshAnimRunnable one second later.
        accounts.remove(account);

        if (accounts.size() == 0)
        {
            fragment.btnRefreshRates.postDelayed(new AccountDetailsFragmentStopRefreshAnimRunnable(fragment), 1000);
        }
    }

    static void runAvatarAnimStart(AccountDetailsFragment fragment)
    {
        // Body of the posted block in startAvatarAnimOnSyncUpdateStarted, run directly here, so
        // the caller must be on the UI thread.
        if (fragment.animSync == null)
            fragment.initAnimSync();

        fragment.avatarBorder.setBackgroundResource(R.drawable.avatar_border_sync);
        fragment.animSync.start();
    }

    static void runAvatarAnimStop(AccountDetailsFragment fragment)
    {
        // Body of the posted block in stopAvatarAnimOnSyncUpdateEnded; the same UI thread rule
        // applies.
        if (fragment.animSync != null)
        {
            fragment.animSync.cancel();
        }

        fragment.avatarBorder.setBackgroundResource(R.drawable.avatar_border);
    }
}
