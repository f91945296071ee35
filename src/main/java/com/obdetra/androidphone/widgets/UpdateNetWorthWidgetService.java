/*
 * Refreshes the net worth home-screen widgets in the background. Each work intent carries the
 * widget ids to update. The net worth is computed and formatted once, in the user's default
 * currency, and the same label and tap action are then pushed to every id. If the process started
 * without the shared library context, it sets that context and initializes the manager before
 * reading any data. Tapping a widget broadcasts ACTION_APPWIDGET_UPDATE with the same ids to
 * NetWorthWidgetProvider.
 */
package com.obdetra.androidphone.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.widget.RemoteViews;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

public class UpdateNetWorthWidgetService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // A null context means nothing has initialized the library in this process yet, so the
        // manager and user are loaded here before any data is read.
        if (AppDelegate.getContext() == null) {
            AppDelegate.setContext(getApplicationContext());
            ObdeTraManager.sharedManager().complexInit();
            ObdeTraManager.sharedManager().getUser();
        }

        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            String currency = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
            // Passing null for both arguments asks for net worth across all accounts. The result
            // is formatted as a forecast balance first and then has the currency applied to that
            // string.
            String netWorth = NumberFormatHelper.formatForecastBalance(ObdeTraManager.sharedManager().calculateNetWorthWithAccounts(null, null), currency);
            netWorth = NumberFormatHelper.formatAmountWithCurrency(netWorth, currency);

            int[] widgetIds = intent.getIntArrayExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS);

            // If the intent has no EXTRA_APPWIDGET_IDS, widgetIds is null, and iterating it throws
            // a NullPointerException that the catch below logs.
            for (int widgetId : widgetIds) {
                RemoteViews remoteViews = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.widget_networth);

                // The format's third %s receives an empty string, so the label ends with "netWorth
                // " and a trailing space.
                remoteViews.setTextViewText(R.id.lblNetWorth, String.format("%s:\n%s %s", getResources().getString(R.string.LBL_NETWORTH_REPORT_TITLE), netWorth, ""));
                remoteViews.setImageViewResource(R.id.widgetIcon, R.drawable.ic_launcher_demo);

                Intent clickIntent = new Intent(this.getApplicationContext(), NetWorthWidgetProvider.class);
                clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);

                // Request code 0 and FLAG_UPDATE_CURRENT give every widget the same PendingIntent,
                // with its extras replaced by the full id array each time.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                        clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(R.id.viewParent, pendingIntent);

                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }

        } catch (NullPointerException nullPointerException) {
            // Only NullPointerException is caught, so any other exception from the manager or the
            // widget calls propagates out of onHandleWork.
            Log.e("UpdateNetWorthWidgetService", "NullPointerException error: " + nullPointerException, nullPointerException);
        }

    }
}
