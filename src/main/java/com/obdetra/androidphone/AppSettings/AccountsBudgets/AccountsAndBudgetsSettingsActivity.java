/*
 * Builds a two-page settings screen, with accounts on one page and budgets on the other, shown in
 * a ViewPager under a tab strip. onCreate takes each page's bottom bar out of the inflated layout
 * and puts it in a RelativeLayout built in code, with the matching list controller placed above
 * it. The pager adapter hands back those two prebuilt containers instead of inflating new views.
 * Button taps open the create screens, and selections in the lists open edit screens behind the
 * isPerformingTask guard. onDestroy removes both list controllers from ObdeTraManager's observers.
 */
package com.obdetra.androidphone.AppSettings.AccountsBudgets;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.SelectAccountTypeActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.CreateAccountWizardPageViewActivity;
import com.obdetra.androidphone.CreateEdit.Budgets.Create.CreateBudgetActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.PagerSlidingTabStrip;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewController;
import com.obdetra.androidphone.ObjectTables.Budgets.SideBarBudgetsTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

/**
 * Acts as the click listener for the three buttons and as the listener for both list controllers,
 * so every navigation from this screen starts here.
 */
public class AccountsAndBudgetsSettingsActivity extends ProtectedActivity
        implements View.OnClickListener, AccountsListTableViewController.OnAccountsListTableViewControllerListener, SideBarBudgetsTableViewController.SideBarBudgetsTableViewControllerListener {

    /**
     * Pager with exactly two pages; tabsIndicator is bound to it at the end of onCreate.
     */
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabsIndicator;

    private TextView btnNewAccount;
    private TextView btnNewBudget;

    private TextView newGroup;
    /**
     * Page containers built once in onCreate and kept in fields, so the adapter can add the same
     * instance again after the pager has removed it.
     */
    private RelativeLayout viewAccounts;
    private RelativeLayout viewBudgets;

    private AccountsListTableViewController accountsOrderTableViewController;
    private SideBarBudgetsTableViewController budgetsOrderTableViewController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so the field already holds this value while the
        // superclass's onCreate runs.
        screenName = "Settings / Accounts & Budgets";
        super.onCreate(savedInstanceState);

        setContentView(com.brivivik.androidphone_free.R.layout.layout_accounts_and_budgets_settings_activity);

        newGroup = (TextView)findViewById(com.brivivik.androidphone_free.R.id.newGroup);
        newGroup.setOnClickListener(this);

        btnNewAccount = (TextView)findViewById(com.brivivik.androidphone_free.R.id.btnNewAccount);
        btnNewAccount.setOnClickListener(this);

        viewAccounts = new RelativeLayout(this);

        // A view can have only one parent, so the bar is removed from the inflated layout first;
        // adding it to viewAccounts while still attached would throw IllegalStateException.
        View bottomAccountsBar = findViewById(com.brivivik.androidphone_free.R.id.viewBottomAccounts);
        ((ViewGroup)bottomAccountsBar.getParent()).removeView(bottomAccountsBar);
        RelativeLayout.LayoutParams bottomAccounBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the bar to the bottom of the page container; the list below is laid out relative to
        // it.
        bottomAccounBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewAccounts.addView(bottomAccountsBar, bottomAccounBarParams);

        accountsOrderTableViewController = new AccountsListTableViewController(this);
        accountsOrderTableViewController.setOnAccountsListTableViewControllerListener(this);
        // The accounts list is set to edit state, with groups shown, always expanded, single
        // selection and no net worth row, before reloadData fills it.
        accountsOrderTableViewController.setInEditState(true);
        accountsOrderTableViewController.setShowNetworth(false);
        accountsOrderTableViewController.setShowGroups(true);
        accountsOrderTableViewController.setIsAlwaysExpanded(true);
        accountsOrderTableViewController.setAccountsMultiselectAllowed(false);
        accountsOrderTableViewController.updateNetWorthLabel("");
        accountsOrderTableViewController.reloadData();
        RelativeLayout.LayoutParams accountsOrderTableViewControllerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // ABOVE refers to the bottom bar's id, which works because the bar keeps its id and is now
        // a sibling in the same RelativeLayout.
        accountsOrderTableViewControllerParams.addRule(RelativeLayout.ABOVE, com.brivivik.androidphone_free.R.id.viewBottomAccounts);
        viewAccounts.addView(accountsOrderTableViewController, accountsOrderTableViewControllerParams);

        btnNewBudget = (TextView)findViewById(com.brivivik.androidphone_free.R.id.btnNewBudget);
        btnNewBudget.setOnClickListener(this);

        viewBudgets = new RelativeLayout(this);

        // Same move as for the accounts bar, this time into viewBudgets.
        View bottomBudgetsBar = findViewById(com.brivivik.androidphone_free.R.id.viewBottomBudgets);
        ((ViewGroup)bottomBudgetsBar.getParent()).removeView(bottomBudgetsBar);
        RelativeLayout.LayoutParams bottomBudgetsBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomBudgetsBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewBudgets.addView(bottomBudgetsBar, bottomBudgetsBarParams);

        budgetsOrderTableViewController = new SideBarBudgetsTableViewController(this);
        // Budgets list in edit state with the minified UI; taps come back through
        // budgetDidSelectedFromSideBar.
        budgetsOrderTableViewController.setInEditState(true);
        budgetsOrderTableViewController.setOnSideBarBudgetsTableViewControllerListener(this);
        budgetsOrderTableViewController.setPresentMinifiedUI(true);
        RelativeLayout.LayoutParams budgetsTableViewControllerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        budgetsTableViewControllerParams.addRule(RelativeLayout.ABOVE, com.brivivik.androidphone_free.R.id.viewBottomBudgets);
        viewBudgets.addView(budgetsOrderTableViewController, budgetsTableViewControllerParams);

        viewPager = (ViewPager) findViewById(com.brivivik.androidphone_free.R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Parcelable saveState() {
                return null;
            }

            // Only detaches the view from the pager; the container object stays in its field for
            // later reuse.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public int getCount() {
                // Position 0 is accounts and position 1 is budgets, matching getPageTitle and
                // instantiateItem.
                return 2;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager treat every page as changed when
                // notifyDataSetChanged is called, so pages are destroyed and instantiated again.
                return POSITION_NONE;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Any position other than 0 gets the budgets title, so with a count of 2 only the
                // two labels ever appear.
                if (position == 0) {
                    return getResources().getString(R.string.LBL_ACCOUNTS);
                }

                return getResources().getString(R.string.LBL_BUDGETS);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Any position other than 1 falls back to the accounts container; the chosen view
                // is inserted at index 0 of the pager.
                RelativeLayout contentView = viewAccounts;

                if (position == 1) {
                    contentView = viewBudgets;
                }

                ((ViewPager) container).addView(contentView, 0);

                // The container itself serves as the page key, which isViewFromObject compares by
                // identity.
                return contentView;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity comparison: a page matches only the exact container returned by
                // instantiateItem.
                return view == ((View) object);
            }
        });

        tabsIndicator = (PagerSlidingTabStrip) findViewById(com.brivivik.androidphone_free.R.id.tabsIndicator);
        tabsIndicator.setViewPager(viewPager);
        // Tabs stretch to share the strip's width evenly instead of sizing to their titles.
        tabsIndicator.setShouldExpand(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both list controllers are unregistered from ObdeTraManager when the screen goes away,
        // so they stop receiving data change notifications after the activity is destroyed.
        ObdeTraManager.removeObserver(accountsOrderTableViewController);
        ObdeTraManager.removeObserver(budgetsOrderTableViewController);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by reference against the stored button fields.
        if (v == btnNewAccount) {
            // When the limits check returns true, the method stops and no account-type screen
            // opens; the budget path passes different flags to the same check.
            if(showFreeVersionLimitsAlertIfNeededForAccounts(true, false, false)) {
                return;
            }

            startActivity(new Intent(this, SelectAccountTypeActivity.class));
        } else if (v == newGroup) {
            doActionCreateGroup();
        } else if (v == btnNewBudget) {
            tapNewBudget();
        }
    }

    /**
     * The intent carries no extras, so the group screen finds null extras and opens in create
     * mode.
     */
    private void doActionCreateGroup() {
        startActivity(new Intent(this, CreateAccountsGroupViewActivity.class));
    }

    private void tapNewBudget() {
        // Same early return as for accounts when the limits check reports true.
        if (showFreeVersionLimitsAlertIfNeededForAccounts(false, true, false)) return;

        // With zero accounts for the current user, only a warning with a cancel button is shown
        // and the budget screen is not opened.
        if (ObdeTraManager.sharedManager().getAccounts(ObdeTraManager.sharedManager().getUser()).size() == 0) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.WRN_NEED_ACCOUNT_TO_CREATE_BUDGET)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .show();
        } else {
            startActivity(new Intent(this, CreateBudgetActivity.class));
        }
    }

    /**
     * Left empty; an option value choice has no effect on this screen.
     */
    @Override
    public void didSelectOptionValue(AccountsListTableViewController viewController, Integer value) {

    }

    @Override
    public void groupDidSelected(AccountsListTableViewController viewController, AccountGroup group) {
        // The flag is raised before startActivity and lowered once it returns, within this same
        // callback; while it is set, the other selection callbacks return early.
        if (isPerformingTask)
            return;

        isPerformingTask = true;

        // Opens the group screen in edit mode with the selected group attached as an extra.
        startActivity(CreateAccountsGroupViewActivity.newIntent(this, true, group));
        isPerformingTask = false;
    }

    @Override
    public void accountDidSelected(AccountsListTableViewController viewController, Account account) {
        if (isPerformingTask)
            return;

        isPerformingTask = true;

        Intent createActivityIntent = new Intent(this, CreateAccountWizardPageViewActivity.class);
        // The wizard receives the edit flag, the account itself and its account type under these
        // keys.
        createActivityIntent.putExtra("isEditMode", true);
        createActivityIntent.putExtra("accountToEdit", account);
        createActivityIntent.putExtra("EXTRA_ACCOUNT_CLASS", account.getAccountType());
        startActivity(createActivityIntent);

        isPerformingTask = false;
    }

    /**
     * Left empty along with the next two callbacks; these list events need no handling here.
     */
    @Override
    public void notifyDataSetChanged() {

    }

    @Override
    public void showAccountGroupTransactions(AccountsListTableViewController viewController, AccountGroup accGroup) {

    }

    @Override
    public void accountGotDeletedFromSidebar(AccountsListTableViewController accountsListTableViewController) {

    }

    @Override
    public void budgetDidSelectedFromSideBar(Budget budget, boolean isEditMode) {
        if (isPerformingTask)
            return;

        isPerformingTask = true;

        Intent createBudgetActivityIntent = new Intent(this, CreateBudgetActivity.class);
        // The budget screen receives the edit flag and the selected budget under these keys.
        createBudgetActivityIntent.putExtra("isEditMode", true);
        createBudgetActivityIntent.putExtra("budgetToEdit", budget);
        startActivity(createBudgetActivityIntent);

        isPerformingTask = false;
    }

    /**
     * Left empty; deletions from the budgets list need no handling here.
     */
    @Override
    public void budgetGotDeletedFromSidebar() {

    }
}
