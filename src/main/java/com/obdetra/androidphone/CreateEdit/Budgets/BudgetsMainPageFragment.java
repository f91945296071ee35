/*
 * Shows the budgets home screen. It has a header with the total budgeted and used amounts, an
 * avatar button that opens settings and spins while an online sync runs, and a two-page pager of
 * budget tables: page 0 holds critical budgets only and page 1 holds all budgets. onCreateView
 * builds both tables, the tabs and the pager, restores the last chosen tab from the "MW_PREFFS"
 * preferences and registers for budget and sync notifications, which onDestroy removes again.
 * Totals are computed on a background thread and posted back to the main looper. The
 * isPerformingTask flag stops the options sheet and budget selection from starting twice at once.
 */
package com.obdetra.androidphone.CreateEdit.Budgets;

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
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.ContentArea.Budgets.BudgetTransactionsFragment;
import com.obdetra.androidphone.ContentArea.OnSidePanelListener;
import com.obdetra.androidphone.CreateEdit.Budgets.Create.CreateBudgetActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomUi.Helpers.ComponentHelper;
import com.obdetra.androidphone.CustomUi.TabLayoutUtils;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.Budgets.SideBarBudgetsTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.UserGravatar;
import com.brivivik.androidphone_free.R;

public class BudgetsMainPageFragment
    extends MainScreenFragment
    implements View.OnClickListener, SideBarBudgetsTableViewController.SideBarBudgetsTableViewControllerListener,
               ActionSheetLikeViewButtons.OnActionSheetListener, NotificationObserver
{
    /**
     * Request code for starting CreateBudgetActivity in both its create and edit modes.
     */
    public static final int ACTIVITY_RESULT_CREATE_EDIT_BUDGET = 430;
    private Context context;
    private OnSidePanelListener mSidePanelListener;
    private RelativeLayout viewTemplate;
    private View helpView;
    private ImageView btnSettings;
    private ImageView avatarBorder;
    private TextView lblBudgetedAmount;
    private TextView lblUsedAmount;
    private TextView lblUsed;
    private TextView lblBudgeted;
    private View btnAdd;
    private View btnHelpAction;
    /**
     * Table shown on pager page 0; it is limited to critical budgets by
     * setShowCriticalBudgetsOnly(true).
     */
    private SideBarBudgetsTableViewController sideBarBudgetsTableViewControllerCritical;
    /**
     * Table shown on pager page 1, listing every budget.
     */
    private SideBarBudgetsTableViewController sideBarBudgetsTableViewController;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ObjectAnimator animSync;
    /**
     * Holds the options dialog so the action sheet callbacks and the dismiss listener can close
     * it.
     */
    private AlertDialog dialog;

    private View topSheet;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.layout_budgets_main_activity, container, false);
        topSheet = v.findViewById(R.id.viewTopBar);
        btnSettings = (ImageView) v.findViewById(R.id.btnSettings);
        avatarBorder = (ImageView) v.findViewById(R.id.avatarBorder);
        lblBudgetedAmount = (TextView) v.findViewById(R.id.lblBudgetedAmount);
        lblUsedAmount = (TextView) v.findViewById(R.id.lblUsedAmount);
        lblBudgeted = (TextView) v.findViewById(R.id.lblBudgeted);
        lblUsed = (TextView) v.findViewById(R.id.lblUsed);

        btnAdd = v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);

        btnHelpAction = v.findViewById(R.id.btnHelpAction);
        btnHelpAction.setOnClickListener(this);

        helpView = v.findViewById(R.id.helpView);

        viewTemplate = (RelativeLayout) v.findViewById(R.id.viewTemplate);

        // Both tables get a 10dp top padding converted to pixels, with clipToPadding off so rows
        // scroll through the padding; at density 2.0 this is 20px.
        sideBarBudgetsTableViewControllerCritical = new SideBarBudgetsTableViewController(context);
        sideBarBudgetsTableViewControllerCritical.setOnSideBarBudgetsTableViewControllerListener(this);
        sideBarBudgetsTableViewControllerCritical.setShowTotalsCell(false);
        sideBarBudgetsTableViewControllerCritical.setClipToPadding(false);
        sideBarBudgetsTableViewControllerCritical.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics()), 0, 0);
        sideBarBudgetsTableViewControllerCritical.setShowCriticalBudgetsOnly(true);

        sideBarBudgetsTableViewController = new SideBarBudgetsTableViewController(context);
        sideBarBudgetsTableViewController.setOnSideBarBudgetsTableViewControllerListener(this);
        sideBarBudgetsTableViewController.setShowTotalsCell(false);
        sideBarBudgetsTableViewController.setClipToPadding(false);
        sideBarBudgetsTableViewController.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics()), 0, 0);
        sideBarBudgetsTableViewController.setShowCriticalBudgetsOnly(false);

        // createTablayout must run first, because createViewPager hands tabLayout to
        // TabLayoutOnPageChangeListener. The tab listener in turn uses viewPager, so no tab may be
        // selected before both exist.
        createTablayout(v);
        createViewPager(v);

        // Re-applies the stored choice by selecting the matching tab. The stored value defaults to
        // false, so on first use the all-budgets tab is chosen.
        setShowCriticalBudgetsOnly(showCriticalBudgetsOnly());

        // These observers stay registered until onDestroy, not onDestroyView, so notifications
        // keep arriving while only the view is gone.
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED");

        // With no budgets this forces tab 1 and disables the tabs, overriding the tab restored
        // just above.
        toggleHelpView();

        setupGravatar();
        updateBudgetValues();

        return v;
    }

    private void createTablayout(View v) {
        tabLayout = v.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager to the chosen tab and persists which tab it is, so the next
                // onCreateView reopens it.
                viewPager.setCurrentItem(tabLayout.getSelectedTabPosition(), true);
                savePrefs();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void createViewPager(View v) {
        viewPager = v.findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                // Always two pages: index 0 for critical budgets, index 1 for all budgets.
                return 2;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged tear down and rebuild every page. That
                // lets instantiateItem decide again whether page 0 shows the critical table or the
                // tick-mark view.
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int pos) {
                // Page 0 shows the critical table, or a tick-mark view when that table is empty.
                // Page 1 always shows the full table; for pos 1 the tick-mark view may be built
                // and then replaced.
                View currentCtrl = sideBarBudgetsTableViewControllerCritical;
                if (sideBarBudgetsTableViewControllerCritical.isEmpty()) {
                    currentCtrl = ComponentHelper.createTickMarkView(getContext());
                }
                if (pos == 1) currentCtrl = sideBarBudgetsTableViewController;
                ((ViewPager) container).addView(currentCtrl, 0);
                return currentCtrl;
            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Pager index 0 maps to the critical table; any other index maps to the full table.
     */
    private SideBarBudgetsTableViewController getCurrentTable() {
        return viewPager.getCurrentItem() == 0 ? sideBarBudgetsTableViewControllerCritical : sideBarBudgetsTableViewController;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both table controllers are released here alongside the observer removal.
        sideBarBudgetsTableViewControllerCritical.onDestroy();
        sideBarBudgetsTableViewController.onDestroy();

        ObdeTraManager.removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates the help view on every resume so it matches the current budget count.
        toggleHelpView();
    }

    private void initAnimSync() {
        // Lazily built animator that rotates the avatar border from 45 to 360 degrees over 3000 ms
        // and repeats until cancelled.
        animSync = ObjectAnimator.ofFloat(avatarBorder, "rotation", new float[]{45.0f, 360.0f});
        animSync.setRepeatCount(ObjectAnimator.INFINITE);
        animSync.setDuration(3000);
    }

    private void savePrefs() {
        // Stores true when tab 0 (critical only) is selected, false for tab 1.
        SharedPreferences prefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("showCriticalBudgetsOnly", tabLayout.getSelectedTabPosition() == 0).apply();
    }

    /**
     * Writes the preference, then selects the tab. If this changes the selection, onTabSelected
     * fires and savePrefs writes the same value again.
     */
    private void setShowCriticalBudgetsOnly(boolean showOnly) {
        SharedPreferences prefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("showCriticalBudgetsOnly", showOnly).apply();
        tabLayout.getTabAt(showOnly ? 0 : 1).select();
    }

    private boolean showCriticalBudgetsOnly() {
        SharedPreferences prefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        return prefs.getBoolean("showCriticalBudgetsOnly", false);
    }

    /**
     * Shows the locally available avatar at once. Only when it is outdated does it fetch a fresh
     * one asynchronously, replacing the image only if the load returns a non-null bitmap.
     */
    private void setupGravatar() {


        UserGravatar gravatar = new UserGravatar();
        Bitmap bitmap = gravatar.avatarImage(getContext(), R.drawable.icon_large_transparent, R.drawable.avatar_anonymous);
        btnSettings.setImageBitmap(bitmap);
        btnSettings.setBackgroundResource(R.drawable.avatar_round_outline);

        if (gravatar.isAvatarImageOutdated()) {
            gravatar.loadGravatarIcon(new CompleteBlock() {
                @Override
                public void complete(Object object) {
                    if (object != null) {
                        btnSettings.setImageBitmap((Bitmap) object);
                    }
                }
            });
        }

        btnSettings.setOnClickListener(v -> showSyncbitsSettings());
    }

    /**
     * Static, so it is shared by every instance of this fragment. updateBudgetValues resets it to
     * 0 before each setupUsedLabel.
     */
    private static int updateUsedLabelCount = 0;

    private void setupUsedLabel() {
        // On each layout pass, sets lblUsed to the measured width of lblUsedAmount so the two line
        // up. The counter goes 1, 2, 3 over successive passes, and on the third pass (count > 2)
        // the listener removes itself.
        this.lblUsedAmount.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams layoutParams = lblUsed.getLayoutParams();
                layoutParams.width = lblUsedAmount.getWidth();
                lblUsed.setLayoutParams(layoutParams);
                updateUsedLabelCount++;
                if (updateUsedLabelCount > 2) {
                    // Below Jelly Bean the older removeGlobalOnLayoutListener name is used, since
                    // removeOnGlobalLayoutListener only exists from API 16.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        lblUsedAmount.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        lblUsedAmount.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    /**
     * The object argument is not used. Work is posted to avatarBorder so the animator and
     * background change on the main thread, whatever thread delivered the sync notification.
     */
    void startAvatarAnimOnSyncUpdateStarted(Object object) {
        avatarBorder.post(() -> {
            if (animSync == null) {
                initAnimSync();
            }
            avatarBorder.setBackgroundResource(R.drawable.avatar_border_sync);
            animSync.start();
        });
    }

    /**
     * Cancelling leaves the rotation at its current angle. The sync border drawable is then
     * swapped back to the normal one.
     */
    void stopAvatarAnimOnSyncUpdateEnded() {
        avatarBorder.post(() -> {
            if (animSync != null) {
                animSync.cancel();
            }
            avatarBorder.setBackgroundResource(R.drawable.avatar_border);
        });
    }

    /**
     * Checks run in order: the free-version limit alert (stop if shown), then "no accounts", then
     * the 999-budget cap, and only then is CreateBudgetActivity opened.
     */
    private void tapNewBudget() {
        if (getActivity() instanceof ProtectedActivity) {
            if (((ProtectedActivity) getActivity()).showFreeVersionLimitsAlertIfNeededForAccounts(false, true, false)) {
                return;
            }
        }


        // A budget needs at least one account, so an empty account list only shows a warning.
        if (ObdeTraManager.sharedManager().getAccounts(ObdeTraManager.sharedManager().getUser()).size() == 0) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(context)
                    .setMessage(com.obdetra.libmoneywiz.R.string.WRN_NEED_ACCOUNT_TO_CREATE_BUDGET)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null).show();
        } else if (ObdeTraManager.sharedManager().getUser().getBudgetsCount() >= 999) {
            // With 999 or more budgets already, creation is refused with an alert.
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(context).setMessage(com.obdetra.libmoneywiz.R.string.ALERT_BUDGETS_LIMIT).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_OK, null).show();
        } else {
            Intent intent = new Intent(context, CreateBudgetActivity.class);
            // Started from the host activity, so the result is delivered to the activity's
            // onActivityResult rather than this fragment's.
            getActivity().startActivityForResult(intent, ACTIVITY_RESULT_CREATE_EDIT_BUDGET);
        }
    }

    /**
     * Ignores taps while a previous sheet or selection is still in progress. The flag stays set
     * until a sheet button, cancel or dismissal clears it.
     */
    private void tapNewButton() {
        if (isPerformingTask) return;
        isPerformingTask = true;

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getActivity());
        // Button index 0 creates a budget and index 1 toggles edit mode; its label reflects
        // whether the visible table is already editing.
        actionSheet.setButtonTitles(new int[]{
                com.obdetra.libmoneywiz.R.string.MENU_TITLE_NEW_BUDGET,
                getCurrentTable().isInEditState() ? com.obdetra.libmoneywiz.R.string.LBL_DONE_EDITING : com.obdetra.libmoneywiz.R.string.LBL_EDIT_LIST
        });

        actionSheet.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setTag("CUSTOM");

        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getActivity()).setTitle(com.obdetra.libmoneywiz.R.string.BTN_OPTIONS).setView(actionSheet).show();
        // Clears the busy flag on any dismissal, including back or outside taps that never reach
        // the action sheet callbacks.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The add button opens the options sheet, while the help view's button goes straight to
        // budget creation.
        if (v == btnAdd) {
            tapNewButton();
        } else if (v == btnHelpAction) {
            tapNewBudget();
        }
    }

    public void setOnSidePanelListener(OnSidePanelListener listener) {
        mSidePanelListener = listener;
    }

    /**
     * Both tables are set to the opposite of the visible table's edit state so they stay in step.
     * Their data is reloaded 200 ms later through the visible table's message queue.
     */
    public void tapEdit() {
        SideBarBudgetsTableViewController table = getCurrentTable();
        boolean inEditState = table.isInEditState();
        sideBarBudgetsTableViewControllerCritical.setInEditState(!inEditState);
        sideBarBudgetsTableViewController.setInEditState(!inEditState);
        table.postDelayed(new Runnable() {
            public void run() {
                sideBarBudgetsTableViewControllerCritical.reloadTableData();
                sideBarBudgetsTableViewController.reloadTableData();
            }
        }, 200);
    }

    /**
     * Loading placeholders are shown immediately. The totals are read and formatted on a new
     * thread, then posted to the main looper. Overlapping calls each start a thread, and whichever
     * posts last sets the labels.
     */
    public void updateBudgetValues() {
        lblBudgeted.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BUDGETED);
        lblUsed.setText(R.string.LBL_USED);
        lblBudgetedAmount.setText(String.format("%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
        lblUsedAmount.setText(String.format("%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
        new Thread(() -> {
            String currency = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
            // The manager returns these totals as objects that are cast to Double and unboxed.
            double totalBudgeted = (Double) ObdeTraManager.sharedManager().totalBudgeted();
            double totalUsed = (Double) ObdeTraManager.sharedManager().totalBudgetsSpent();

            String totalBudgetedTitle = NumberFormatHelper.formatSideBarBalance(totalBudgeted, currency);
            String totalUsedTitle = NumberFormatHelper.formatSideBarBalance(totalUsed, currency);

            SpannableString totalBudgetedSpannable = NumberFormatHelper.formatAmountWithCurrencyFixForAED(totalBudgetedTitle, currency);
            SpannableString totalUsedSpannable = NumberFormatHelper.formatAmountWithCurrencyFixForAED(totalUsedTitle, currency);

            new Handler(Looper.getMainLooper()).post(() -> {
                // Resetting the shared counter lets the newly registered layout listener run its
                // three width-matching passes for the new text.
                updateUsedLabelCount = 0;
                setupUsedLabel();
                lblBudgetedAmount.setText(totalBudgetedSpannable);
                lblUsedAmount.setText(totalUsedSpannable);
            });
        }).start();
    }

    //Activity Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent items) {
    }

    //SideBarBudgetsTableViewControllerListeners
    @Override
    public void budgetDidSelectedFromSideBar(Budget budget, boolean isEdit) {
        // Ignores selection while another task holds the busy flag.
        if (isPerformingTask) return;
        isPerformingTask = true;

        // Edit mode opens CreateBudgetActivity with the budget and an isEditMode flag, using the
        // same request code as creation.
        if (isEdit) {
            Intent intent = new Intent(context, CreateBudgetActivity.class);
            intent.putExtra("isEditMode", true);
            intent.putExtra("budgetToEdit", budget);
            getActivity().startActivityForResult(intent, ACTIVITY_RESULT_CREATE_EDIT_BUDGET);

        } else {
            // A plain tap stores the budget as the selected one in the user's app settings and
            // saves it before any navigation.
            AppSettings appSetting = ObdeTraManager.sharedManager().getUser().getAppSettings();
            appSetting.setSelectBudget(budget);
            ObdeTraManager.sharedManager().updateEntity(appSetting);
            ObdeTraManager.sharedManager().saveData();
            // The transactions screen is only pushed when hosted in ObdeTraActivity; in any other
            // host only the selection is saved.
            if (getActivity() instanceof ObdeTraActivity) {
                ((ObdeTraActivity) getActivity()).pushFragment(BudgetTransactionsFragment.newInstance(budget), true);
            }
        }

        // Cleared straight away, since both branches only start their work and do not wait for it.
        isPerformingTask = false;
    }

    @Override
    public void budgetGotDeletedFromSidebar() {
    }

    /**
     * With at least one budget the tables are shown and the tabs enabled. Otherwise the help view
     * is shown, tab 1 is forced and the tabs are disabled. INVISIBLE keeps each view's layout
     * space.
     */
    private void toggleHelpView() {
        if (ObdeTraManager.sharedManager().getUser().getBudgetsCount() > 0) {
            helpView.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            TabLayoutUtils.enableTabs(tabLayout, true);
        } else {
            helpView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
            tabLayout.getTabAt(1).select();
            TabLayoutUtils.enableTabs(tabLayout, false);
        }
    }

    //NotificationObserver
    @Override
    public void notifDetected(String notifName, Object from, Object object) {
        // Creation and deletion both refresh the help view and the header totals.
        if (notifName.equals("MWM_EVENT_BUDGET_CREATED") || notifName.equals("MWM_EVENT_BUDGET_DELETED")) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleHelpView();
                }
            });

            // When the last budget is deleted, both tables leave edit mode so a later budget
            // doesn't appear in an editing list. This runs on the notifying thread.
            if (notifName.equals("MWM_EVENT_BUDGET_DELETED")) {
                if (ObdeTraManager.sharedManager().getUser().getBudgets().size() == 0) {
                    sideBarBudgetsTableViewControllerCritical.setInEditState(false);
                    sideBarBudgetsTableViewController.setInEditState(false);
                }
            }
            // updateBudgetValues touches views before starting its thread, so it is called on the
            // UI thread.
            getActivity().runOnUiThread(this::updateBudgetValues);
        } else if (notifName.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED")) {
            startAvatarAnimOnSyncUpdateStarted(object);
        } else if (notifName.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED")) {
            stopAvatarAnimOnSyncUpdateEnded();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // viewPager is null until onCreateView has run, so the call is skipped before then.
        // Otherwise every page is rebuilt because of POSITION_NONE.
        if (viewPager != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons ctrl, int buttonIndex) {
        // Indices follow the titles set in tapNewButton. Any other index does nothing, but the
        // flag is still cleared and the dialog closed.
        switch (buttonIndex) {
            case 0: {
                tapNewBudget();
                break;
            }
            case 1: {
                tapEdit();
                break;
            }
        }
        // Dismissing also fires the dismiss listener, which clears the flag and calls dismiss once
        // more.
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons ctrl) {
        // Cancel clears the busy flag and closes the dialog, just as a button press does.
        isPerformingTask = false;
        dialog.dismiss();
    }
}
