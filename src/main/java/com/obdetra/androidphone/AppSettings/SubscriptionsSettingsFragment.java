/*
 * Shows three purchasable subscription products and the user's current subscription state, and
 * starts purchases and restores through the shared BillingManager. Each resume calls
 * refreshPurchasesData, which shows the spinner and asks for the store's products. The static
 * _lambda$refreshPurchasesData$2 then stores them on the UI thread, labels the buttons and asks
 * for active subscriptions, and _lambda$null$1 writes the status, hides the spinner and sets which
 * buttons are enabled. The product fields must therefore be filled before the button states are
 * set. Purchases and restores end by calling refreshPurchasesData again, and the static _lambda
 * methods record outcomes to analytics or the log.
 */
package com.obdetra.androidphone.AppSettings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Billing.PurchaseProductDetails;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;

import java.util.Date;

/**
 * Subscriptions screen: the three products the billing manager offers (in the order it delivers
 * them: monthly, yearly, standard) with their prices, the state of the active subscription, and
 * restoring earlier purchases. Opened as a fragment, or through startFragment with the extra
 * EXTRA_OPEN_AS_MODAL. The product and state are reloaded on every resume, so coming back from
 * the store's purchase screen shows the new state.
 */
public class SubscriptionsSettingsFragment extends MainScreenFragment {

    private static final String TAG = "SubscriptionsSettings";
    private static final String ANALYTICS_CATEGORY = "Subscriptions";
    /**
     * Passed to the store client as the request code of the purchase flow.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    private View btnBack;
    private Button btnMonthly;
    private Button btnYearly;
    private Button btnStandard;
    private Button btnRestorePurchases;
    private TextView lblSubscriptionStatus;
    private ProgressBar activityIndicator;

    /**
     * Null until products load, or when the store returned no such product; a null product keeps
     * its button disabled and makes a tap on it do nothing.
     */
    private PurchaseProductDetails monthlyDetails;
    private PurchaseProductDetails yearlyDetails;
    private PurchaseProductDetails standardDetails;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_subscriptions_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenName = "Settings / Subscriptions";

        // One listener serves all five buttons; it is handed the fragment so that clicks can be
        // matched against the fields assigned below.
        SubscriptionsSettingsFragmentViewClickListener clickListener = new SubscriptionsSettingsFragmentViewClickListener(this);

        btnBack = view.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        btnBack.setOnClickListener(clickListener);
        btnMonthly = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.btnMonthly);
        btnMonthly.setOnClickListener(clickListener);
        btnYearly = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.btnYearly);
        btnYearly.setOnClickListener(clickListener);
        btnStandard = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.btnStandard);
        btnStandard.setOnClickListener(clickListener);
        btnRestorePurchases = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.btnRestorePurchases);
        btnRestorePurchases.setOnClickListener(clickListener);
        lblSubscriptionStatus = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.lblSubscriptionStatus);
        activityIndicator = (ProgressBar) view.findViewById(com.brivivik.androidphone_free.R.id.activityIndicator);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs the views from onViewCreated, because refreshing touches the spinner at once.
        refreshPurchasesData();
    }

    /**
     * Dispatches a click by comparing the clicked view with each button field by identity; any
     * other view is ignored. Each purchase passes the product held at tap time plus an analytics
     * suffix, for example the yearly button sends "annual".
     */
    public static void _lambda$onViewCreated$0(SubscriptionsSettingsFragment fragment, View view) {
        if (view == fragment.btnBack) {
            fragment.getActivity().onBackPressed();
        } else if (view == fragment.btnMonthly) {
            fragment.tapPurchase(fragment.monthlyDetails, "monthly");
        } else if (view == fragment.btnYearly) {
            fragment.tapPurchase(fragment.yearlyDetails, "annual");
        } else if (view == fragment.btnStandard) {
            fragment.tapPurchase(fragment.standardDetails, "standard");
        } else if (view == fragment.btnRestorePurchases) {
            fragment.tapRestorePurchases();
        }
    }

    private void refreshPurchasesData() {
        // The spinner stays visible until the active-subscription check in _lambda$null$1 hides
        // it.
        activityIndicator.setVisibility(View.VISIBLE);
        BillingManager.sharedInstance().loadSubscriptionsFromPlayStore(new SubscriptionsSettingsFragmentDataLoadedListener(this));
    }

    /**
     * Runs when the products arrive; a fragment already detached from its activity drops the
     * result, since getActivity() is needed for runOnUiThread.
     */
    public static void _lambda$refreshPurchasesData$2(SubscriptionsSettingsFragment fragment, PurchaseProductDetails monthly, PurchaseProductDetails yearly, PurchaseProductDetails standard) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().runOnUiThread(() -> {
            // The fields are stored before checkActiveSubscriptions is called, because its handler
            // enables buttons from them.
            fragment.monthlyDetails = monthly;
            fragment.yearlyDetails = yearly;
            fragment.standardDetails = standard;
            // showProduct enables every button whose product exists; the subscription check that
            // follows narrows that.
            fragment.showProduct(fragment.btnMonthly, monthly);
            fragment.showProduct(fragment.btnYearly, yearly);
            fragment.showProduct(fragment.btnStandard, standard);
            BillingManager.sharedInstance().checkActiveSubscriptions(new SubscriptionsSettingsFragmentActiveSubscriptionsListener(fragment));
        });
    }

    /**
     * Turns the two subscription flags into the status text and the button states; premium takes
     * precedence when both flags are true.
     */
    public static void _lambda$null$1(SubscriptionsSettingsFragment fragment, boolean hasStandardSubscription, boolean hasPremiumSubscription) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().runOnUiThread(() -> {
            fragment.activityIndicator.setVisibility(View.GONE);

            String status;
            if (hasPremiumSubscription) {
                status = fragment.getResources().getString(R.string.LBL_PREMIUM);
                // With an expiry date the label reads as the premium label, a colon and the date
                // as DateHelper formats it; without one only the label shows.
                Date expireDate = BillingManager.sharedInstance().premiumSubscriptionExpireDate();
                if (expireDate != null) {
                    status = String.format("%s: %s", status, DateHelper.stringValue(expireDate));
                }
            } else if (hasStandardSubscription) {
                status = fragment.getResources().getString(R.string.LBL_STANDARD);
            } else {
                status = fragment.getResources().getString(R.string.LBL_SYNCBITS_REQUIRES_PURCHASE);
            }
            fragment.lblSubscriptionStatus.setText(status);

            // An active premium subscription covers everything; standard can still be upgraded.
            fragment.btnMonthly.setEnabled(!hasPremiumSubscription && fragment.monthlyDetails != null);
            // Standard owners can still buy monthly or yearly but not standard again: with
            // standard true and premium false, only btnStandard is disabled.
            fragment.btnYearly.setEnabled(!hasPremiumSubscription && fragment.yearlyDetails != null);
            fragment.btnStandard.setEnabled(!hasPremiumSubscription && !hasStandardSubscription && fragment.standardDetails != null);
        });
    }

    /**
     * Enables the button exactly when there is a product; the text becomes the subscribe label
     * followed by the price only when a price is known, otherwise the layout's text stays.
     */
    private void showProduct(Button button, PurchaseProductDetails details) {
        button.setEnabled(details != null);
        if (details != null && details.getPrice() != null) {
            button.setText(String.format("%s %s", getResources().getString(R.string.BTN_SUBSCRIBE), details.getPrice()));
        }
    }

    private void tapPurchase(PurchaseProductDetails details, String subscriptionType) {
        // isPerformingTask blocks a second purchase flow while one is open; only the flow's
        // callback clears it.
        if (details == null || isPerformingTask) {
            return;
        }
        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory(ANALYTICS_CATEGORY)
                .setAction("Subscribe / " + subscriptionType)
                .build());
        isPerformingTask = true;
        IabHelper playStoreClient = BillingManager.sharedInstance().getPlayStoreClient();
        // The callback runs when the store flow ends, successful or not, and must reset the busy
        // flag first so that later taps work.
        playStoreClient.launchSubscriptionPurchaseFlow(getActivity(), details.getProductId(), REQUEST_CODE_PURCHASE, (result, purchase) -> {
            isPerformingTask = false;
            if (result.isSuccess()) {
                // The new purchase is made known to the billing service as after a first sync.
                BillingManager.activateProductsViaMWBilling(false);
                new SubscriptionsSettingsFragmentPurchaseSuccessDelegate(ANALYTICS_CATEGORY, "Purchased / " + subscriptionType).MWBillingSuccessBlock();
                // The fragment may have been detached while the store screen was open; refreshing
                // is skipped in that case.
                if (getActivity() != null) {
                    refreshPurchasesData();
                }
            } else {
                // A failure is wrapped as an NSError built from the store's message and response
                // code and handed to the shared failure handler.
                SubscriptionsSettingsFragmentBillingFailureDelegate.INSTANCE.MWBillingFailuerBlock(new NSError(result.getMessage(), result.getResponse()));
            }
        });
    }

    /** Purchase went through: recorded for analytics. */
    public static void _lambda$null$4(String category, String action) {
        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    /**
     * Logs only the error domain, or null for a null error.
     */
    public static void _lambda$null$5(NSError error) {
        Log.e(TAG, "purchase failed: " + (error != null ? error.domain : null));
    }

    private void tapRestorePurchases() {
        // Restoring needs the network; without it the user gets an alert with a single cancel
        // button and nothing is loaded.
        if (!com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout()) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .show();
            return;
        }
        activityIndicator.setVisibility(View.VISIBLE);
        // The store's purchases are read again and made known to the billing service.
        BillingManager.sharedInstance().loadSubscriptionsFromPlayStore((result, inventory) -> {
            // Whether the restore succeeds or fails, the screen is refreshed afterwards if still
            // attached, and that refresh ends with the spinner hidden again.
            if (result.isSuccess()) {
                BillingManager.activateProductsViaMWBilling(false);
                new SubscriptionsSettingsFragmentRestoreSuccessDelegate(ANALYTICS_CATEGORY, "Restore purchases / Success").MWBillingSuccessBlock();
            } else {
                new SubscriptionsSettingsFragmentRestoreFailureDelegate(ANALYTICS_CATEGORY).MWBillingFailuerBlock(new NSError(result.getMessage(), result.getResponse()));
            }
            if (getActivity() != null) {
                refreshPurchasesData();
            }
        });
    }

    /**
     * Records a successful restore with the category and action it is given.
     */
    public static void _lambda$tapRestorePurchases$3(String category, String action) {
        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    /**
     * Records a failed restore, labelled with the error's domain, or null for a null error.
     */
    public static void _lambda$tapRestorePurchases$6(String category, NSError error) {
        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction("Restore purchases / Failure")
                .setLabel(error != null ? error.domain : null)
                .build());
    }
}
