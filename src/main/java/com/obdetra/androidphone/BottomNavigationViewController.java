/*
 * Single shared bottom tab bar for the app's five sections, built as a RelativeLayout around an
 * inflated BottomNavigationView. getInstance creates it once and returns the same view afterwards,
 * and addToContainer moves it from one screen's layout to another. Tab indexes 0 to 4 are
 * converted to and from menu item ids, and titles can be reset from string resources. Badges on
 * the Budgets and Scheduled items show counts and are updated through post, so they are applied on
 * the view's UI thread.
 */
package com.obdetra.androidphone;

import android.content.Context;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.balysv.materialripple.MaterialRippleLayout;
import com.brivivik.androidphone_free.R;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public final class BottomNavigationViewController extends RelativeLayout {
    /**
     * The static singleton keeps the Context from its first creation; getInstance ignores the
     * context argument on every later call.
     */
    private static BottomNavigationViewController instance = null;
    private BottomNavigationView bottomNavigationView = null;
    private Badge scheduledBadge = null;
    private Badge budgetBadge = null;

    public static BottomNavigationViewController getInstance(Context context) {
        if (instance == null) {
            instance = new BottomNavigationViewController(context);
        }

        return instance;
    }

    private BottomNavigationViewController(Context context) {
        super(context);
        commonInit();
    }

    /**
     * Because attachToRoot is true, the inflated layout becomes the children of this view, so the
     * later findViewById calls search it.
     */
    private void commonInit() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bottomNavigationContainer = inflater.inflate(R.layout.component_bottom_navigation, this, true);
        bottomNavigationView = (BottomNavigationView) bottomNavigationContainer.findViewById(R.id.bottom_navigation_view);
        // always show item labels
        bottomNavigationView.setLabelVisibilityMode(1);

        setupRippleStyle();

        // Child 0 of the BottomNavigationView is its menu view, whose children are the item views.
        // Index 2 is the Scheduled item and index 1 is the Budgets item, matching TAB_SCHEDULED
        // and TAB_BUDGETS.
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        View scheduledItemView = bottomNavigationMenuView.getChildAt(2);
        // Each QBadgeView is bound over its item view; both badges use the same red background
        // color.
        scheduledBadge = new QBadgeView(getContext()).bindTarget(scheduledItemView);
        scheduledBadge.setBadgeBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_category_circle));
        View budgetsItemView = bottomNavigationMenuView.getChildAt(1);
        budgetBadge = new QBadgeView(getContext()).bindTarget(budgetsItemView);
        budgetBadge.setBadgeBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_category_circle));
    }

    /**
     * Gives each of the five tab views, found by its tab id, the same ripple: dark blue color, 0.9
     * alpha, hover and overlay on, a 150 ms duration and a diameter read from resources.
     */
    private void setupRippleStyle() {
        MaterialRippleLayout.on(findViewById(R.id.btnAccounts))
                .rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
                .rippleAlpha(0.9f)
                .rippleHover(true)
                .rippleOverlay(true)
                .rippleDuration(150)
                .rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter))
                .create();

        MaterialRippleLayout.on(findViewById(R.id.btnBudgets))
                .rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
                .rippleAlpha(0.9f)
                .rippleHover(true)
                .rippleOverlay(true)
                .rippleDuration(150)
                .rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter))
                .create();

        MaterialRippleLayout.on(findViewById(R.id.btnScheduled))
                .rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
                .rippleAlpha(0.9f)
                .rippleHover(true)
                .rippleOverlay(true)
                .rippleDuration(150)
                .rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter))
                .create();

        MaterialRippleLayout.on(findViewById(R.id.btnReports))
                .rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
                .rippleAlpha(0.9f)
                .rippleHover(true)
                .rippleOverlay(true)
                .rippleDuration(150)
                .rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter))
                .create();

        MaterialRippleLayout.on(findViewById(R.id.btnSettings))
                .rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
                .rippleAlpha(0.9f)
                .rippleHover(true)
                .rippleOverlay(true)
                .rippleDuration(150)
                .rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter))
                .create();
    }

    /**
     * Menu positions 0 to 4 follow the same order as the TAB_ constants.
     */
    public void updateTitles() {
        bottomNavigationView.getMenu().getItem(0).setTitle(com.obdetra.libmoneywiz.R.string.LBL_ACCOUNTS);
        bottomNavigationView.getMenu().getItem(1).setTitle(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS);
        bottomNavigationView.getMenu().getItem(2).setTitle(com.obdetra.libmoneywiz.R.string.LBL_SCHEDULED);
        bottomNavigationView.getMenu().getItem(3).setTitle(com.obdetra.libmoneywiz.R.string.LBL_REPORTS);
        bottomNavigationView.getMenu().getItem(4).setTitle(com.obdetra.libmoneywiz.R.string.LBL_SETTINGS);
    }

    /**
     * Tab positions used by getSelectedTabIndex and setSelectedItem to convert to and from menu
     * item ids.
     */
    public static final int TAB_ACCOUNTS = 0;
    public static final int TAB_BUDGETS = 1;
    public static final int TAB_SCHEDULED = 2;
    public static final int TAB_REPORTS = 3;
    public static final int TAB_SETTINGS = 4;

    /**
     * A null container, or the parent that already holds the bar, is a no-op. Otherwise the bar is
     * removed from its old parent first, because addView throws IllegalStateException for a view
     * that still has a parent.
     */
    public void addToContainer(ViewGroup container) {
        if (container == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) getParent();
        if (container == parent) {
            return;
        }

        if (parent != null) {
            parent.removeView(this);
        }

        container.addView(this);
    }

    /**
     * Any selected id not listed falls back to TAB_ACCOUNTS.
     */
    public int getSelectedTabIndex() {
        switch (bottomNavigationView.getSelectedItemId()) {
            case R.id.btnAccounts:
                return TAB_ACCOUNTS;
            case R.id.btnBudgets:
                return TAB_BUDGETS;
            case R.id.btnScheduled:
                return TAB_SCHEDULED;
            case R.id.btnReports:
                return TAB_REPORTS;
            case R.id.btnSettings:
                return TAB_SETTINGS;
        }

        return TAB_ACCOUNTS;
    }

    /**
     * An index outside 0..4 leaves the selection unchanged; setSelectedItemId behaves like a tap,
     * so the listener set through setListener is notified.
     */
    public void setSelectedItem(int index) {
        switch (index) {
            case TAB_ACCOUNTS:
                bottomNavigationView.setSelectedItemId(R.id.btnAccounts);
                break;
            case TAB_BUDGETS:
                bottomNavigationView.setSelectedItemId(R.id.btnBudgets);
                break;
            case TAB_SCHEDULED:
                bottomNavigationView.setSelectedItemId(R.id.btnScheduled);
                break;
            case TAB_REPORTS:
                bottomNavigationView.setSelectedItemId(R.id.btnReports);
                break;
            case TAB_SETTINGS:
                bottomNavigationView.setSelectedItemId(R.id.btnSettings);
                break;
        }
    }

    public void setListener(BottomNavigationView.OnNavigationItemSelectedListener listener) {
        bottomNavigationView.setOnNavigationItemSelectedListener(listener);
    }

    /**
     * The update is posted to the view's queue, so it runs on the UI thread. 0 hides the badge
     * with animation and any other number is shown; for example, 3 shows "3" and a later 0 hides
     * it.
     */
    public void setScheduledBadge(final int num) {
        post(new Runnable() {
            @Override
            public void run() {
                if (num == 0) {
                    scheduledBadge.hide(true);
                }
                else {
                    scheduledBadge.setBadgeNumber(num);
                }
            }
        });
    }

    /**
     * Same rule as setScheduledBadge, applied to the Budgets item.
     */
    public void setBudgetBadge(final int num) {
        post(new Runnable() {
            @Override
            public void run() {
                if (num == 0) {
                    budgetBadge.hide(true);
                }
                else {
                    budgetBadge.setBadgeNumber(num);
                }
            }
        });
    }

}
