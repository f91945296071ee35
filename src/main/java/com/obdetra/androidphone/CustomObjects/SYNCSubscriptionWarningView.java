/*
 * Shows a tappable warning that syncing requires a subscription. Tapping it logs an analytics
 * event and then opens the subscription settings screen through the hosting activity.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.SubscriptionsSettingsFragment;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.brivivik.androidphone_free.R;

public class SYNCSubscriptionWarningView extends RelativeLayout implements android.view.View.OnClickListener {

    public SYNCSubscriptionWarningView(Context context) {
        super(context);

        commonInit();
    }

    private void commonInit() {
        LayoutInflater vi = LayoutInflater.from(getContext());

        // Inflated with attachToRoot false and added by hand, so the click listener can be set on
        // the inflated root itself.
        View vSyncWarning = vi.inflate(R.layout.component_sync_subscriptions_warning, this, false);

        this.addView(vSyncWarning);
        vSyncWarning.setOnClickListener(this);

        // Gives this container a fixed resource id so a parent can find it with findViewById. Two
        // instances in one hierarchy would share the id.
        setId(R.id.warningView);
    }

    @Override
    public void onClick(View v) {
        //Analytics
        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Subscriptions")
                .setAction("SYNCBits requires subscription Alert / Subscribe")
                .build());
        // The context must be a ObdeTraActivity, otherwise this cast throws ClassCastException.
        Intent intent = new Intent(getContext(), SubscriptionsSettingsFragment.class);
        ((ObdeTraActivity)getContext()).startFragment(intent);
    }
}
