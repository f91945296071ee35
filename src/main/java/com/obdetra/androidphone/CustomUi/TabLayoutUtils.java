/*
 * Enables, disables and looks up single tabs of a TabLayout by reaching into its first child,
 * taken to be the ViewGroup holding one view per tab. Both public helpers go through
 * getTabViewGroup and do nothing or return null when the layout is null or empty, or when that
 * first child is not a ViewGroup.
 */
package com.obdetra.androidphone.CustomUi;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

/*  Apply extra behavior to TabLayout */
public final class TabLayoutUtils {

    /* Enable disable tabs */
    public static void enableTabs(TabLayout tabLayout, Boolean enabled) {
        if (tabLayout != null) {
            ViewGroup primaryViewGroup = getTabViewGroup(tabLayout);
            if (primaryViewGroup != null) {
                for (int i = 0; i < primaryViewGroup.getChildCount(); i++) {
                    View childView = primaryViewGroup.getChildAt(i);
                    if (childView != null) {
                        childView.setEnabled(enabled);
                    }
                }
            }
        }
    }

    public static View getTabView(TabLayout tabLayout, int index) {
        ViewGroup primaryViewGroup = getTabViewGroup(tabLayout);
        // An index at or past the tab count yields null rather than an exception.
        if (primaryViewGroup != null && primaryViewGroup.getChildCount() > index) {
            return primaryViewGroup.getChildAt(index);
        }
        return null;
    }

    private static ViewGroup getTabViewGroup(TabLayout tabLayout) {
        if (tabLayout != null && tabLayout.getChildCount() > 0) {
            View primaryViewIfTabLayout = tabLayout.getChildAt(0);
            if (primaryViewIfTabLayout != null && primaryViewIfTabLayout instanceof ViewGroup) {
                return (ViewGroup) primaryViewIfTabLayout;
            }
        }
        return null;
    }
}
