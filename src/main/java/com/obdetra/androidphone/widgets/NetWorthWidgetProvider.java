package com.obdetra.androidphone.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.obdetra.androidphone.Constants;

/**
 * Net worth home screen widget. Every update request, including the bare update broadcast the
 * manager sends after data changes, is handed to UpdateNetWorthWidgetService with the ids of all
 * placed widgets of this provider.
 */
public class NetWorthWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The manager's broadcast carries no widget ids; the ids of all placed widgets are used.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                && intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) == null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Calls onUpdate directly and returns, so the default handler does not run as well.
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, NetWorthWidgetProvider.class)));
            return;
        }
        // Other actions and updates that carry ids go through the default handling, which calls
        // onUpdate for updates.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // With no placed widgets, no work is queued.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        Intent intent = new Intent(context, UpdateNetWorthWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The same job id is used every time, because JobIntentService needs one fixed id per
        // service class.
        JobIntentService.enqueueWork(context, UpdateNetWorthWidgetService.class, Constants.JOB_ID_UPDATE_NET_WORTH_WIDGET, intent);
    }
}
