/*
 * Drives the reports screen, a two-page pager that shows a grid of report buttons and a table of
 * saved reports, with a tab bar kept in step with the pager. A tap on a report button checks that
 * any budgets or tags the report needs exist, then pushes a CreateCustomReportFragment with a type
 * code and a secondary code. Opening a saved report refreshes its dates and stores it. It then
 * starts an async calculation with this fragment as the state delegate, and once the report
 * reaches the ready state it pushes a ReportViewFragment, handing the report over through the
 * AppDelegate application object. The fields report, isPerformingTask and isReportOpeningFromSaved
 * carry state between these steps, and sync notifications start and stop an avatar-border
 * animation.
 */
package com.obdetra.androidphone.ContentArea.Reports;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesFragment;
import com.obdetra.androidphone.ContentArea.OnSidePanelListener;
import com.obdetra.androidphone.ContentArea.Reports.SavedReports.MWSavedReportsTableViewController;
import com.obdetra.androidphone.CreateEdit.Reports.CustomReport.CreateCustomReportFragment;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.UserGravatar;
import com.brivivik.androidphone_free.R;

import java.util.List;

/**
 * Acts as its own click listener for every report button, delegate for the saved-reports table,
 * state delegate for report calculation, observer for sync notifications and tab listener.
 * onCreateView must run first, because every view field and the progress dialog are created there.
 */
public class ReportsContentViewFragment extends MainScreenFragment implements View.OnClickListener, MWSavedReportsTableViewController.OnReportsTableViewControllerDelegateListener, CustomReport.MWReportStateDelegate, NotificationObserver, TabLayout.OnTabSelectedListener {
    private MWSavedReportsTableViewController reportsTableViewController;
    private ScrollView selectReportViewController;
    private View viewSavedReports;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    
    private Context context;
    /**
     * Holds the report picked last: one opened from the saved table, one being calculated, or one
     * about to be deleted.
     */
    private CustomReport report;
    
    /**
     * Re-entry guard between the tab bar and the pager. Each side sets it before moving the other
     * side, so the echo callback sees true and does not bounce the change back.
     */
    private boolean isInternalChange = false;

    private ImageView btnSettings;
    private View topSheet;
    private ImageView avatarBorder;
    
    private OnSidePanelListener mSidePanelListener;

    /**
     * Chooses the title format in showReport. Set only by wantOpenReport, which makes the title
     * show the report's name plus the saved-tab label.
     */
    private boolean isReportOpeningFromSaved = false;

    /**
     * Subscribes to the two online-account sync events that notifDetected turns into the avatar
     * animation. Called from onCreateView, and onDestroy removes this observer again.
     */
    private void addNotifications() {
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED");
    }

    private TextView accountsHeaderLabel;
    private TextView netWorhButton;
    private TextView accountsBalanceOverTimeButton;
    private TextView cashFlowButton;
    
    private TextView budgetsHeaderLabel;
    private TextView compareBudgetsButton;
    private TextView budgetsBalanceOverTimeButton;
    
    private TextView categoriesHeaderLabel;
    private TextView compareExpenseCategoriesButton;
    private TextView compareIncomeCategoriesButton;
    private TextView expenseCategoriesOverTime;
    private TextView incomeCategoriesOverTime;
    private TextView breakdownExpenseCategoriesOverTime;
    private TextView breakdownIncomeCategoriesOverTime;

    private TextView payeesHeaderLabel;
    private TextView compareExpensePayeesButton;
    private TextView compareIncomePayeesButton;
    private TextView expensePayeesOverTime;
    private TextView incomePayeesOverTime;
    private TextView breakdownExpensePayeesOverTime;
    private TextView breakdownIncomePayeesOverTime;
    
    private TextView tagsHeaderLabel;
    private TextView compareExpenseTagsButton;
    private TextView compareIncomeTagsButton;
    private TextView expenseTagsOverTime;
    private TextView incomeTagsOverTime;
    private TextView breakdownExpenseTagsOverTime;
    private TextView breakdownIncomeTagsOverTime;
    
    private TextView spreadsheetsHeaderLabel;
    private TextView breakdownPayeesOverCategoriesSpreadsheet;
    private TextView breakdownCategoriesOverTagsSpreadsheet;
    private TextView breakdownPayeesOverTagsSpreadsheet;
    
    private TextView otherHeaderLabel;
    private TextView statisticsButton;
    private TextView profitAndLossButton;
    private TextView spreadSheetButton;
    private TextView customReportButton;
    private View noReportsLabel;

    /**
     * Non-cancelable "Loading..." dialog built in onCreateView. It is shown while a report is
     * calculated and dismissed when the report opens or fails.
     */
    private ProgressDialog activityIndicator;
    
    /**
     * Turns a tap into a CreateCustomReportFragment push, except for the settings avatar, which
     * pushes the settings categories screen instead. Pushing only happens when the host activity
     * is an ObdeTraActivity.
     */
    @Override
    public void onClick(View view) {

        // Handled before the busy check, so settings can still be opened while a report task is
        // running.
        if (view == btnSettings ) {
            if (getActivity() instanceof ObdeTraActivity) {
                AppSettingsCategoriesFragment fragment = new AppSettingsCategoriesFragment();

                ((ObdeTraActivity) getActivity()).pushFragment(fragment, true);
            }

            return;
        }

        // Ignores report taps while a report task is flagged as running. showReport clears the
        // flag 2 seconds after opening a report, and onReportStateChanged clears it at once on
        // error.
        if (this.isPerformingTask) {
            return;
        }

        // secondaryType: 1 = expense, 2 = income, 256 = spreadsheet style
        int reportType = 0;
        int secondaryType = 0;
        
        // Maps each button to a predefined type, plus expense or income where the report has both.
        // For example, incomePayeesOverTime gives PayeesOverTime with secondaryType 2. A view that
        // matches no branch leaves both codes at 0.
        if (view == netWorhButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth;
        } else if (view == accountsBalanceOverTimeButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime;
        } else if (view == cashFlowButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow;
        } else if (view == compareBudgetsButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets;
            
            // Comparing budgets needs at least two, so a user with 0 or 1 budget gets an alert and
            // nothing is pushed.
            if (ObdeTraManager.sharedManager().getUser().getBudgetsCount() < 2) {
                new AlertDialog.Builder(context)
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_NO_BUDGETS_FOR_BUDGETS_MONEY_REPORT)
                    .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                    .show();
                return;
            }
        } else if (view == budgetsBalanceOverTimeButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance;
            
            // A budget balance report needs at least one budget, so a count of 0 or less stops
            // here with an alert.
            if (ObdeTraManager.sharedManager().getUser().getBudgetsCount() <= 0) {
                new AlertDialog.Builder(context)
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_NO_BUDGETS_FOR_BUDGET_REPORT)
                    .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                    .show();
                return;
            }
        } else if (view == compareExpenseCategoriesButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories;
            secondaryType = 1;
        } else if (view == compareIncomeCategoriesButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories;
            secondaryType = 2;
        } else if (view == expenseCategoriesOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime;
            secondaryType = 1;
        } else if (view == incomeCategoriesOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime;
            secondaryType = 2;
        } else if (view == breakdownExpenseCategoriesOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet;
            secondaryType = 1;
        } else if (view == breakdownIncomeCategoriesOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet;
            secondaryType = 2;
        } else if (view == compareExpensePayeesButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees;
            secondaryType = 1;
        } else if (view == compareIncomePayeesButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees;
            secondaryType = 2;
        } else if (view == expensePayeesOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime;
            secondaryType = 1;
        } else if (view == incomePayeesOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime;
            secondaryType = 2;
        } else if (view == breakdownExpensePayeesOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet;
            secondaryType = 1;
        } else if (view == breakdownIncomePayeesOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet;
            secondaryType = 2;
        } else if (view == compareExpenseTagsButton) {
            // The tags checks come before the type is set, so a user with no tags gets only the
            // alert.
            if (ObdeTraManager.sharedManager().getUser().getTags().size() == 0) {
                new AlertDialog.Builder(getActivity())
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_NO_TAGS_FOR_TAGS_MONEY_REPORT)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                    .show();
                return;
            }
            
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags;
            secondaryType = 1;
        } else if (view == compareIncomeTagsButton) {
            if (ObdeTraManager.sharedManager().getUser().getTags().size() == 0) {
                new AlertDialog.Builder(getActivity())
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_NO_TAGS_FOR_TAGS_MONEY_REPORT)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                    .show();
                return;
            }
            
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags;
            secondaryType = 2;
        } else if (view == expenseTagsOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime;
            secondaryType = 1;
        } else if (view == incomeTagsOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime;
            secondaryType = 2;
        } else if (view == breakdownExpenseTagsOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet;
            secondaryType = 1;
        } else if (view == breakdownIncomeTagsOverTime) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet;
            secondaryType = 2;
        } else if (view == breakdownPayeesOverCategoriesSpreadsheet) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet;
        } else if (view == breakdownCategoriesOverTagsSpreadsheet) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet;
        } else if (view == breakdownPayeesOverTagsSpreadsheet) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet;
        } else if (view == statisticsButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics;
        } else if (view == profitAndLossButton) {
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss;
        } else if (view == spreadSheetButton) {
            // Free-form spreadsheet: no predefined type, with secondary code 256 selecting the
            // spreadsheet style.
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone;
            secondaryType = 256;
        } else if (view == customReportButton) {
            // Fully custom report: no predefined type, and secondaryType stays 0.
            reportType = CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone;
        }

        // Both codes go to CreateCustomReportFragment.newInstance; the fragment pushed there
        // builds the report, not this one.
        if (getActivity() instanceof ObdeTraActivity) {
            CreateCustomReportFragment fragment = CreateCustomReportFragment.newInstance(reportType, secondaryType);

            ((ObdeTraActivity) getActivity()).pushFragment(fragment, true);
        }
    }

    /**
     * Sets the busy flag and then starts the async calculation of the current report, with this
     * fragment as the delegate that receives state changes in onReportStateChanged.
     */
    private Runnable calculateDataForReportAsync = new Runnable() {

        @Override
        public void run() {
            isPerformingTask = true;
            ObdeTraManager.sharedManager().calculateDataForReportAsync(report, ReportsContentViewFragment.this);         	
        }
    };
    
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        
    }

    /**
     * Moves the pager to the tapped tab's index. The flag stops onPageSelected from selecting the
     * tab again while setCurrentItem runs.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        
        if (!isInternalChange) {
            isInternalChange = true;
            
            viewPager.setCurrentItem(tab.getPosition());
            
            isInternalChange = false;
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        
    }

    /**
     * Inflates the layout, wires every report button to onClick, and moves the button grid and the
     * saved-reports view out of the layout into a two-page pager. It also sets up the avatar and
     * sync observers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for building dialogs and reaching the application object later; it holds the host
        // activity.
        context = getActivity();
        
        View rootView = inflater.inflate(R.layout.layout_reports_content_view_activity, container, false);

        topSheet = rootView.findViewById(R.id.viewTopBar);

        // Made once per view creation and reused by every showReport and error path.
        activityIndicator = new ProgressDialog(context);
        activityIndicator.setCancelable(false);
        activityIndicator.setMessage(String.format("%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
     
        selectReportViewController = (ScrollView) rootView.findViewById(R.id.selectReportViewController);

        noReportsLabel = rootView.findViewById(R.id.noReportsLabel);
        reportsTableViewController = (MWSavedReportsTableViewController) rootView.findViewById(R.id.reportsTableViewController);
        // The table reports open and delete requests back through wantOpenReport and
        // wantDeleteReport.
        reportsTableViewController.setOnReportsTableViewControllerDelegateListener(this);
        // noReportsLabel is shown in place of the table whenever it has no saved reports.
        reportsTableViewController.setEmptyView(noReportsLabel);

        selectReportViewController = (ScrollView) rootView.findViewById(R.id.selectReportViewController);
        
        viewSavedReports = rootView.findViewById(R.id.viewSavedReports);
        
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);


        btnSettings = (ImageView) rootView.findViewById(R.id.btnSettings);
        avatarBorder = (ImageView) rootView.findViewById(R.id.avatarBorder);
        
        // Tabs are not bound to the pager automatically; onTabSelected and the page listener below
        // keep them in step by hand.
        tabLayout.addOnTabSelectedListener(this);

        btnSettings.setOnClickListener(this);

        // Buttons are looked up inside the scroll view before it is detached from its parent
        // below, so the references stay valid after it moves into the pager.
        accountsHeaderLabel = (TextView) selectReportViewController.findViewById(R.id.accountsHeaderLabel);
        netWorhButton = (TextView) selectReportViewController.findViewById(R.id.netWorhButton);
        netWorhButton.setOnClickListener(this);
        accountsBalanceOverTimeButton = (TextView) selectReportViewController.findViewById(R.id.accountsBalanceOverTimeButton);
        accountsBalanceOverTimeButton.setOnClickListener(this);
        cashFlowButton = (TextView) selectReportViewController.findViewById(R.id.cashFlowButton);
        cashFlowButton.setOnClickListener(this);
        
        budgetsHeaderLabel = (TextView) selectReportViewController.findViewById(R.id.budgetsHeaderLabel);
        compareBudgetsButton = (TextView) selectReportViewController.findViewById(R.id.compareBudgetsButton);
        compareBudgetsButton.setOnClickListener(this);
        budgetsBalanceOverTimeButton = (TextView) selectReportViewController.findViewById(R.id.budgetsBalanceOverTimeButton);
        budgetsBalanceOverTimeButton.setOnClickListener(this);
        
        categoriesHeaderLabel = (TextView) selectReportViewController.findViewById(R.id.categoriesHeaderLabel);
        compareExpenseCategoriesButton = (TextView) selectReportViewController.findViewById(R.id.compareExpenseCategoriesButton);
        compareExpenseCategoriesButton.setOnClickListener(this);
        compareIncomeCategoriesButton = (TextView) selectReportViewController.findViewById(R.id.compareIncomeCategoriesButton);
        compareIncomeCategoriesButton.setOnClickListener(this);
        expenseCategoriesOverTime = (TextView) selectReportViewController.findViewById(R.id.expenseCategoriesOverTime);
        expenseCategoriesOverTime.setOnClickListener(this);
        incomeCategoriesOverTime = (TextView) selectReportViewController.findViewById(R.id.incomeCategoriesOverTime);
        incomeCategoriesOverTime.setOnClickListener(this);
        breakdownExpenseCategoriesOverTime = (TextView) selectReportViewController.findViewById(R.id.breakdownExpenseCategoriesOverTime);
        breakdownExpenseCategoriesOverTime.setOnClickListener(this);
        breakdownIncomeCategoriesOverTime = (TextView) selectReportViewController.findViewById(R.id.breakdownIncomeCategoriesOverTime);
        breakdownIncomeCategoriesOverTime.setOnClickListener(this);

        payeesHeaderLabel = (TextView) selectReportViewController.findViewById(R.id.payeesHeaderLabel);
        compareExpensePayeesButton = (TextView) selectReportViewController.findViewById(R.id.compareExpensePayeesButton);
        compareExpensePayeesButton.setOnClickListener(this);
        compareIncomePayeesButton = (TextView) selectReportViewController.findViewById(R.id.compareIncomePayeesButton);
        compareIncomePayeesButton.setOnClickListener(this);
        expensePayeesOverTime = (TextView) selectReportViewController.findViewById(R.id.expensePayeesOverTime);
        expensePayeesOverTime.setOnClickListener(this);
        incomePayeesOverTime = (TextView) selectReportViewController.findViewById(R.id.incomePayeesOverTime);
        incomePayeesOverTime.setOnClickListener(this);
        breakdownExpensePayeesOverTime = (TextView) selectReportViewController.findViewById(R.id.breakdownExpensePayeesOverTime);
        breakdownExpensePayeesOverTime.setOnClickListener(this);
        breakdownIncomePayeesOverTime = (TextView) selectReportViewController.findViewById(R.id.breakdownIncomePayeesOverTime);
        breakdownIncomePayeesOverTime.setOnClickListener(this);

        tagsHeaderLabel = (TextView) selectReportViewController.findViewById(R.id.tagsHeaderLabel);
        compareExpenseTagsButton = (TextView) selectReportViewController.findViewById(R.id.compareExpenseTagsButton);
        compareExpenseTagsButton.setOnClickListener(this);
        compareIncomeTagsButton = (TextView) selectReportViewController.findViewById(R.id.compareIncomeTagsButton);
        compareIncomeTagsButton.setOnClickListener(this);
        expenseTagsOverTime = (TextView) selectReportViewController.findViewById(R.id.expenseTagsOverTime);
        expenseTagsOverTime.setOnClickListener(this);
        incomeTagsOverTime = (TextView) selectReportViewController.findViewById(R.id.incomeTagsOverTime);
        incomeTagsOverTime.setOnClickListener(this);
        breakdownExpenseTagsOverTime = (TextView) selectReportViewController.findViewById(R.id.breakdownExpenseTagsOverTime);
        breakdownExpenseTagsOverTime.setOnClickListener(this);
        breakdownIncomeTagsOverTime = (TextView) selectReportViewController.findViewById(R.id.breakdownIncomeTagsOverTime);
        breakdownIncomeTagsOverTime.setOnClickListener(this);

        spreadsheetsHeaderLabel = (TextView) selectReportViewController.findViewById(R.id.spreadsheetsHeaderLabel);
        breakdownPayeesOverCategoriesSpreadsheet = (TextView) selectReportViewController.findViewById(R.id.breakdownPayeesOverCategoriesSpreadsheet);
        breakdownPayeesOverCategoriesSpreadsheet.setOnClickListener(this);
        breakdownCategoriesOverTagsSpreadsheet = (TextView) selectReportViewController.findViewById(R.id.breakdownCategoriesOverTagsSpreadsheet);
        breakdownCategoriesOverTagsSpreadsheet.setOnClickListener(this);
        breakdownPayeesOverTagsSpreadsheet = (TextView) selectReportViewController.findViewById(R.id.breakdownPayeesOverTagsSpreadsheet);
        breakdownPayeesOverTagsSpreadsheet.setOnClickListener(this);
        
        otherHeaderLabel = (TextView) selectReportViewController.findViewById(R.id.otherHeaderLabel);
        statisticsButton = (TextView) selectReportViewController.findViewById(R.id.statisticsButton);
        statisticsButton.setOnClickListener(this);
        profitAndLossButton = (TextView) selectReportViewController.findViewById(R.id.profitAndLossButton);
        profitAndLossButton.setOnClickListener(this);
        spreadSheetButton = (TextView) selectReportViewController.findViewById(R.id.spreadSheetButton);
        spreadSheetButton.setOnClickListener(this);
        customReportButton = (TextView) selectReportViewController.findViewById(R.id.customReportButton);
        customReportButton.setOnClickListener(this);
        
        ViewGroup parent;
        
        // A View may have only one parent, and ViewGroup.addView throws if the child is still
        // attached. Both page views are therefore removed from the inflated layout before
        // instantiateItem adds them to the pager.
        parent = (ViewGroup) selectReportViewController.getParent();
        parent.removeView(selectReportViewController);
        
        parent = (ViewGroup) viewSavedReports.getParent();
        parent.removeView(viewSavedReports);
        
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        // Serves the two pre-built views instead of inflating pages: index 0 is the report button
        // grid and index 1 is the saved-reports view.
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public int getCount() {
                // Fixed at two pages, which matches the two views and titles below.
                return 2;
            }

            @Override
            public int getItemPosition(Object object) {
                // Marks every page as changed on a data-set change, so the pager removes and
                // re-adds both views rather than keeping stale positions.
                return POSITION_NONE;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_REPORT_GENERATE);
                }
                
                return getResources().getString(R.string.LBL_REPORT_SAVED2);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Any position other than 1 falls back to the button grid, so position 0 always
                // shows it.
                View view = selectReportViewController;
                
                if (position == 1) {
                    view = viewSavedReports;
                }
                
                ((ViewPager) container).addView(view, 0);
                
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The adapter returns the view itself as the page key, so page identity is plain
                // reference equality.
                return (view == (View)object);
            }

            @Override
            public Parcelable saveState() {
                // The pager saves no adapter state, because both pages are fixed views rebuilt
                // with the fragment.
                return null;
            }
        };
        
        viewPager.setAdapter(pagerAdapter);
        
        // Swiping the pager selects the matching tab; only onPageSelected does any work here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

   
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }

            @Override
            public void onPageSelected(int position) {
                if (!isInternalChange) {
                    isInternalChange = true;
                    
                    // Needs a tab at every page index (0 and 1), because getTabAt's result is used
                    // without a check.
                    tabLayout.getTabAt(position).select();
                    
                    isInternalChange = false;
                }
            }
        });
        
        // The avatar and observers are set up last, once btnSettings and avatarBorder exist, since
        // both methods use these views.
        setupGravatar();
        addNotifications();

        return rootView;
    }

    /**
     * Spins the avatar border while a sync runs. It is created lazily on the first sync start and
     * then reused.
     */
    private ObjectAnimator animSync;

    private void initAnimSync() {
        // Rotates from 45 to 360 degrees every 3000 ms with no repeat limit, so it runs until
        // stopAvatarAnimOnSyncUpdateEnded cancels it.
        animSync = ObjectAnimator.ofFloat(avatarBorder, "rotation", 45f, 360f);
        animSync.setRepeatCount(ObjectAnimator.INFINITE);

        animSync.setDuration(3000);
    }

    /**
     * Posts to the avatar border's message queue, so the animator is created and started on the UI
     * thread whatever thread calls this.
     */
    private void startAvatarAnimOnSyncUpdateStarted(final Object account) {
        avatarBorder.post(new Runnable() {
            @Override
            public void run() {
                // Builds the animator once; later syncs restart the same instance.
                if (animSync == null) {
                    initAnimSync();
                }

                avatarBorder.setBackgroundResource(R.drawable.avatar_border_sync);
                animSync.start();
            }
        });
    }

    /**
     * Cancels the spin, if it was ever created, and puts back the normal border drawable, also
     * through a post on the border view.
     */
    private void stopAvatarAnimOnSyncUpdateEnded() {
        avatarBorder.post(new Runnable() {
            @Override
            public void run() {
                if (animSync != null)
                    animSync.cancel();

                avatarBorder.setBackgroundResource(R.drawable.avatar_border);
            }
        });
    }
    
    /** SYNCBITS GRAVATAR */
    private void setupGravatar() {
        // Shows the stored or default avatar at once. If UserGravatar reports it outdated, it
        // starts a reload whose callback swaps the image only when a non-null bitmap arrives.
        UserGravatar gravatar = new UserGravatar();
        Bitmap avatar = gravatar.avatarImage(getContext(), R.drawable.icon_large_transparent, R.drawable.avatar_anonymous);

        btnSettings.setImageBitmap(avatar);

        btnSettings.setBackgroundResource( R.drawable.avatar_round_outline);
        
        if (gravatar.isAvatarImageOutdated()) {
            gravatar.loadGravatarIcon(loaded -> {
                if (loaded != null) {
                    btnSettings.setImageBitmap(loaded);
                }
            });
        }
        
        // Avatar taps call showSyncbitsSettings.
        btnSettings.setOnClickListener(v -> showSyncbitsSettings());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Works in two passes. For a report in state 0 it shows the dialog and starts the calculation.
     * When onReportStateChanged calls back with state 3, the state is no longer 0, so the second
     * pass opens the viewer.
     */
    private void showReport(CustomReport newReport) {

        // state 0: data not calculated yet
        if (newReport.getState() == 0) {
            // The dialog is not cancelable, so it stays until the report opens or
            // onReportStateChanged reports an error.
            activityIndicator.show();

            report = newReport;

            // Passes this fragment as the delegate, so the result comes back through
            // onReportStateChanged and not as a return value.
            ObdeTraManager.sharedManager().calculateDataForReportAsync(newReport, ReportsContentViewFragment.this);

        } else {
            activityIndicator.dismiss();
            // The Intent is used only as a bundle of extras: its getExtras() is handed to
            // ReportViewFragment.newInstance and it is never started.
            Intent intent = new Intent(context, ReportViewFragment.class);

            // The report object travels through the application object rather than the bundle; the
            // "reportAddedInAppDelegate" extra tells the viewer to fetch it from there.
            AppDelegate appDelegate = (AppDelegate) context.getApplicationContext();
            appDelegate.setReport(newReport);

            intent.putExtra("reportAddedInAppDelegate", true);

            // A saved report named "Groceries" gets the title "Groceries (X)", where X is the
            // saved-tab label; other reports use getTitleName().
            if (isReportOpeningFromSaved) {
                intent.putExtra("reportTitle", String.format("%s (%s)", newReport.getName(), getResources().getString(R.string.LBL_REPORT_SAVED2)));
            } else {
                intent.putExtra("reportTitle", newReport.getTitleName());
            }

            ((ObdeTraActivity)getActivity()).pushFragment(ReportViewFragment.newInstance(intent.getExtras()), true);

            // Clears the busy flag 2000 ms later on the main thread, so onClick keeps ignoring
            // report taps while the viewer is being pushed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    isPerformingTask = false;
                }
            }, 2000);
        }
    }
    
    @Override
    public void reportsTableViewControllerDidStartSearch(MWSavedReportsTableViewController reportsTableViewController) {

    }

    @Override
    public void reportsTableViewControllerSearchResultChanged(MWSavedReportsTableViewController reportsTableViewController, List<CustomReport> searchResults, boolean endAnimated) {

    }

    @Override
    public void reportDidSelected(MWSavedReportsTableViewController reportsTableViewController, CustomReport selectedReport) {

    }

    /**
     * Resets the chosen saved report so it is recalculated, moves its date range to the current
     * span of its predefined period, saves it and then opens it through showReport.
     */
    @Override
    public void wantOpenReport(MWSavedReportsTableViewController reportsTableViewController, CustomReport selectedReport) {

        isReportOpeningFromSaved = true;

        report = selectedReport;

        // Setting state 0 makes showReport take its calculating path even if the report was
        // calculated before.
        selectedReport.setState(0);

        // period 6 keeps the report's own custom dates
        if (selectedReport.getPredefinedDatesPeriod().intValue() != 6) {
            
            selectedReport.setFromDate(DateHelper.startDateForPeriod(selectedReport.getPredefinedDatesPeriod()));
            selectedReport.setToDate(DateHelper.endDateForPeriod(selectedReport.getPredefinedDatesPeriod()));
        }
        
        // The refreshed dates and the reset state are written to the database before the
        // calculation starts.
        DatabaseLayer.getSharedLayer().updateEntity(selectedReport);

        showReport(report);
    }

    /**
     * Asks for confirmation first. Cancel does nothing, and only the Delete button removes the
     * report through the shared manager.
     */
    @Override
    public void wantDeleteReport(MWSavedReportsTableViewController reportsTableViewController, final CustomReport selectedReport) {

        this.report = selectedReport;

        new AlertDialog.Builder(context)
            .setMessage(com.obdetra.libmoneywiz.R.string.WRN_DELETE_REPORT)
                .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DELETE, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes through ObdeTraManager and not this fragment, so removing the
                        // row is left to the table and the manager.
                        ObdeTraManager.sharedManager().deleteCustomReport(selectedReport);
                    }
                })
                .show();
    }

    /**
     * State callback from the async calculation. Only states 3 and 4 are handled; any other state
     * is ignored.
     */
    @Override
    public void onReportStateChanged(final CustomReport customReport) {
        // state 3: ready, state 4: error
        if (customReport.getState() == 3) {
            // Re-enters showReport, which now takes its viewer branch because the state is no
            // longer 0.
            showReport(customReport);

        } else if (customReport.getState() == 4) {

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isPerformingTask = false;

                    // The error path clears the busy flag, hides the dialog and shows a
                    // missing-data alert, all on the UI thread.
                    if (activityIndicator != null) {
                        activityIndicator.dismiss();
                    }

                    new AlertDialog.Builder(context)
                            .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_CREATE_LIVING_REPORT_MISSING_DATA)
                            .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
                            .show();
                }
            });
        }
    }

    /**
     * Sync events are moved to the UI thread and mapped to starting or stopping the avatar
     * animation. Any other event name does nothing.
     */
    @Override
    public void notifDetected(String event, Object sender, Object additional) {

        // The start and stop helpers post to the avatar view again, so the animator is touched on
        // the UI thread either way.
        getActivity().runOnUiThread(() -> {
            if (event.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED")) {
                startAvatarAnimOnSyncUpdateStarted(sender);
            } else if (event.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED")) {
                stopAvatarAnimOnSyncUpdateEnded();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unregisters every table row, the table itself and this fragment from ObdeTraManager, so the
     * manager stops notifying them after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Walks the table's current child views, so it reaches only rows that are attached when
        // onDestroy runs.
        for (int i = 0; i < reportsTableViewController.getChildCount(); i++) {
            View child = reportsTableViewController.getChildAt(i);

            ObdeTraManager.removeObserver(child);
        }

        ObdeTraManager.removeObserver(reportsTableViewController);

        ObdeTraManager.removeObserver(this);
    }

    /**
     * Replaces any listener set earlier; null clears it.
     */
    public void setOnSidePanelListener(OnSidePanelListener listener) {
        this.mSidePanelListener = listener;
    }

    // Bodies of this class's lambdas, as called by its ReportsContentViewFragment* helper classes.

    static void onGravatarLoaded(ReportsContentViewFragment fragment, Object loaded) {
        // Casts the loaded object to Bitmap; a null result keeps the current avatar image.
        if (loaded != null) {
            fragment.btnSettings.setImageBitmap((Bitmap) loaded);
        }
    }

    /**
     * Opens the Syncbits settings for the given fragment, the same as a direct avatar tap.
     */
    static void onGravatarClicked(ReportsContentViewFragment fragment, View v) {
        fragment.showSyncbitsSettings();
    }

    /**
     * Same steps as stopAvatarAnimOnSyncUpdateEnded, but run directly on the caller's thread with
     * no post, so the caller must already be on the UI thread.
     */
    static void runAvatarAnimStop(ReportsContentViewFragment fragment) {
        if (fragment.animSync != null)
            fragment.animSync.cancel();

        fragment.avatarBorder.setBackgroundResource(R.drawable.avatar_border);
    }

    /**
     * Same event mapping as notifDetected but with no thread hop; unknown event names are ignored.
     */
    static void updateAvatarAnimOnNotification(ReportsContentViewFragment fragment, String event, Object sender) {
        if (event.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED")) {
            fragment.startAvatarAnimOnSyncUpdateStarted(sender);
        } else if (event.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED")) {
            fragment.stopAvatarAnimOnSyncUpdateEnded();
        }
    }
}
