package com.obdetra.androidphone;

import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;

/**
 * Sends bottom navigation selections to ObdeTraActivity. The boolean it returns decides whether
 * the item is shown as selected.
 */
public final class ObdeTraNavigationItemListener implements BottomNavigationView.OnNavigationItemSelectedListener
{
    private final ObdeTraActivity activity;

    public ObdeTraNavigationItemListener(ObdeTraActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item)
    {
        return ObdeTraActivity.onBottomNavigationItemSelected(this.activity, item);
    }
}
