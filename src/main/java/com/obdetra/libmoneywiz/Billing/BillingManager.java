package com.obdetra.libmoneywiz.Billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;

import java.util.Date;

/**
 * The subscriptions of the user: bought in the store (Play Store client, IabHelper) or granted
 * by the billing server (MWBillingProducsStorage). Premium is the monthly or yearly product,
 * standard the one-off standard product. Store answers arrive on the main thread.
 */
public class BillingManager {

    private static final String TAG = "BillingManager";

    /**
     * Inventory checks use these ids, so they must match the ids the purchases were made under.
     */
    public static final String PRODUCT_STANDARD = "com.obdetra.standard3";
    public static final String PRODUCT_PREMIUM_MONTHLY = "com.obdetra.android.free.premium_new.1month";
    public static final String PRODUCT_PREMIUM_YEARLY = "com.obdetra.android.free.premium_new.1year";

    /** Product ids of the billing server. */
    public static final String MW_PRODUCT_PREMIUM = "mw-premium";
    public static final String MW_PRODUCT_STANDARD = "mw3-android-standard";

    private static final int PURCHASE_REQUEST_CODE = 10001;
    private static final String PREFS_NAME = "MW_PREFFS";
    /**
     * Holds the sync login the store purchases were last reported for.
     */
    private static final String PRODUCTS_ACTIVATED_KEY = "BillingManagerProductsActivatedFor";

    /**
     * Answer of a subscription check: which kinds are active now.
     */
    public interface ActiveSubscriptionsListener {
        void onActiveSubscriptionsLoaded(boolean standardActive, boolean premiumActive);
    }

    /**
     * The store's offer of the three products; a product the store does not offer is null.
     */
    public interface SubscriptionsDataListener {
        void onSubscriptionDataLoaded(PurchaseProductDetails monthlyDetails, PurchaseProductDetails yearlyDetails, PurchaseProductDetails standardDetails);
    }

    /**
     * Whether the store could be read.
     */
    public interface StoreLoadedListener {
        void onStoreLoaded(boolean success);
    }

    private static BillingManager sharedInstance;

    private IabHelper playStoreClient;
    private boolean isSetupDone = false;
    private Inventory inventory;
    private IabResult lastStoreResult;

    /**
     * Synchronized so two threads cannot create two instances.
     */
    public static synchronized BillingManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new BillingManager();
        }
        return sharedInstance;
    }

    public synchronized IabHelper getPlayStoreClient() {
        if (playStoreClient == null) {
            playStoreClient = new IabHelper(AppDelegate.getContext(), "");
        }
        return playStoreClient;
    }

    //region State

    private boolean isStoreProductActive(String productId) {
        // With no inventory loaded, store products count as inactive; products granted by the
        // server still count.
        if (inventory == null || !inventory.hasPurchase(productId)) {
            return false;
        }
        Date expireDate = getPlayStoreClient().expiryDateForProduct(productId);
        // A purchase without an expiry date counts as active with no end.
        return expireDate == null || expireDate.after(new Date());
    }

    public boolean isPremiumActive() {
        return isStoreProductActive(PRODUCT_PREMIUM_MONTHLY)
                || isStoreProductActive(PRODUCT_PREMIUM_YEARLY)
                || MWBillingProducsStorage.defaultStorage().isProductActive(MW_PRODUCT_PREMIUM);
    }

    public boolean isStandardActive() {
        return isStoreProductActive(PRODUCT_STANDARD)
                || MWBillingProducsStorage.defaultStorage().isProductActive(MW_PRODUCT_STANDARD);
    }

    /**
     * The latest expiry date of the premium products held, null when none is held.
     */
    public Date premiumSubscriptionExpireDate() {
        Date latest = null;
        // Example: a monthly purchase ending sooner and a yearly one ending later give the yearly
        // date.
        for (String productId : new String[]{PRODUCT_PREMIUM_MONTHLY, PRODUCT_PREMIUM_YEARLY}) {
            if (inventory != null && inventory.hasPurchase(productId)) {
                Date date = getPlayStoreClient().expiryDateForProduct(productId);
                if (date != null && (latest == null || date.after(latest))) {
                    latest = date;
                }
            }
        }
        // The server's date counts even when no store inventory is loaded.
        Date storedDate = MWBillingProducsStorage.defaultStorage().expireDateForProduct(MW_PRODUCT_PREMIUM);
        if (storedDate != null && (latest == null || storedDate.after(latest))) {
            latest = storedDate;
        }
        return latest;
    }

    private PurchaseProductDetails productDetails(String productId) {
        // Null when no inventory is loaded or the store does not offer the product.
        SkuDetails skuDetails = inventory != null ? inventory.getSkuDetails(productId) : null;
        if (skuDetails == null) {
            return null;
        }
        return new PurchaseProductDetails(skuDetails.getSku(), skuDetails.getPrice());
    }

    //endregion

    //region Loading the store state

    /**
     * Sets the store client up once, then queries its products and purchases; the listener gets
     * the state afterwards.
     */
    private void loadStoreState(ActiveSubscriptionsListener onActiveSubscriptionsLoaded) {
        IabHelper client = getPlayStoreClient();
        // Setup is repeated on every load until it succeeds once; each path calls the listener
        // once at the end.
        if (!isSetupDone) {
            client.startSetup(new BillingManagerSetupListener(this, onActiveSubscriptionsLoaded));
        } else {
            client.queryInventoryAsync(new BillingManagerQueryInventoryListener(onActiveSubscriptionsLoaded));
        }
    }

    /**
     * Without a store the state rests on the products the billing server granted.
     */
    static void handleSetupFinished(BillingManager manager, ActiveSubscriptionsListener onActiveSubscriptionsLoaded, IabResult result) {
        // Only a successful setup is remembered, so a failed one is tried again on the next load.
        manager.isSetupDone = result != null && result.isSuccess();
        manager.lastStoreResult = result;
        if (manager.isSetupDone) {
            manager.getPlayStoreClient().queryInventoryAsync(new BillingManagerQueryInventoryListener(onActiveSubscriptionsLoaded));
        } else {
            Log.e(TAG, "store setup failed: " + result);
            // Without a store the listener still gets an answer, from the inventory kept so far
            // and the server's products.
            onActiveSubscriptionsLoaded.onActiveSubscriptionsLoaded(manager.isStandardActive(), manager.isPremiumActive());
        }
    }

    /**
     * A failed query keeps the inventory of the last successful one.
     */
    static void handleQueryStorePurchases(ActiveSubscriptionsListener onActiveSubscriptionsLoaded, IabResult result, Inventory inv) {
        BillingManager manager = sharedInstance();
        manager.lastStoreResult = result;
        // The inventory is replaced only by a successful query with a non-null result.
        if (result != null && result.isSuccess() && inv != null) {
            manager.inventory = inv;
        } else {
            Log.e(TAG, "store query failed: " + result);
        }
        // The listener is called whether or not the query succeeded.
        onActiveSubscriptionsLoaded.onActiveSubscriptionsLoaded(manager.isStandardActive(), manager.isPremiumActive());
    }

    //endregion

    //region Public operations

    /**
     * Refreshes the store state and tells the listener (may be null) which kinds are active.
     */
    public void checkActiveSubscriptions(ActiveSubscriptionsListener onActiveSubscriptionsLoaded) {
        loadStoreState(new BillingManagerCheckSubscriptionsListener(this, onActiveSubscriptionsLoaded));
    }

    static void handleCheckSubscriptions(BillingManager manager, ActiveSubscriptionsListener onActiveSubscriptionsLoaded, boolean hasNewSubscriptions, boolean hasLegacySubscriptions) {
        // The caller's listener may be null.
        if (onActiveSubscriptionsLoaded != null) {
            onActiveSubscriptionsLoaded.onActiveSubscriptionsLoaded(hasNewSubscriptions, hasLegacySubscriptions);
        }
    }

    /**
     * Refreshes the store state and hands the store's offer of the monthly, yearly and standard
     * products to the listener.
     */
    public void loadSubscriptionsFromPlayStore(final SubscriptionsDataListener subscriptionsDataListener) {
        // The active flags are ignored. The offer comes from the kept inventory, which after a
        // failed load may be an older one or null.
        loadStoreState(new BillingManagerLoadSubscriptionsListener(this, (standardActive, premiumActive) -> {
            if (subscriptionsDataListener != null) {
                subscriptionsDataListener.onSubscriptionDataLoaded(productDetails(PRODUCT_PREMIUM_MONTHLY), productDetails(PRODUCT_PREMIUM_YEARLY), productDetails(PRODUCT_STANDARD));
            }
        }));
    }

    /**
     * Refreshes the store state and hands the store's answer (result and inventory, the inventory
     * null when the store could not be read) to the listener.
     */
    public void loadSubscriptionsFromPlayStore(final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
        loadStoreState(new BillingManagerLoadSubscriptionsListener(this, (standardActive, premiumActive) -> {
            if (queryInventoryFinishedListener != null) {
                // The inventory is handed out only when the latest store call succeeded, never an
                // older one after a failure.
                boolean success = lastStoreResult != null && lastStoreResult.isSuccess();
                queryInventoryFinishedListener.onQueryInventoryFinished(lastStoreResult, success ? inventory : null);
            }
        }));
    }

    /**
     * Refreshes the store state and tells the listener whether the store could be read.
     */
    public void loadSubscriptionsFromPlayStore(final StoreLoadedListener storeLoadedListener) {
        loadStoreState(new BillingManagerLoadSubscriptionsListener(this, (standardActive, premiumActive) -> {
            if (storeLoadedListener != null) {
                storeLoadedListener.onStoreLoaded(lastStoreResult != null && lastStoreResult.isSuccess());
            }
        }));
    }

    static void handleLoadSubscriptions(BillingManager manager, ActiveSubscriptionsListener onActiveSubscriptionsLoaded, boolean hasNewSubscriptions, boolean hasLegacySubscriptions) {
        if (onActiveSubscriptionsLoaded != null) {
            onActiveSubscriptionsLoaded.onActiveSubscriptionsLoaded(hasNewSubscriptions, hasLegacySubscriptions);
        }
    }

    /**
     * Starts the store's purchase screen for the product. successBlock runs when the store
     * reports the purchase, failureBlock when it fails or the user cancels.
     */
    public void purchaseSubscription(Activity activity, final String productId, final MWBillingSuccessDelegate successBlock, final MWBillingFailuerDelegate failureBlock) {
        // A missing result is reported with response -1 and no message.
        getPlayStoreClient().launchSubscriptionPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, (result, purchase) -> {
            if (result != null && result.isSuccess() && purchase != null) {
                // The new purchase is loaded into the state and reported to the billing server.
                checkActiveSubscriptions((standardActive, premiumActive) -> {
                    // The purchase from the flow is reported, not a copy from the reloaded
                    // inventory.
                    activateProduct(purchase);
                    if (successBlock != null) {
                        successBlock.MWBillingSuccessBlock();
                    }
                });
            } else if (failureBlock != null) {
                failureBlock.MWBillingFailuerBlock(new NSError(TAG, result != null ? result.getResponse() : -1, result != null ? result.getMessage() : null));
            }
        });
    }

    /**
     * Reloads the store's purchases and activates them with the billing server. Success when a
     * subscription is active afterwards.
     */
    public void restorePurchases(final MWBillingSuccessDelegate successBlock, final MWBillingFailuerDelegate failureBlock) {
        loadStoreState(new BillingManagerSubscriptionsLoadedListener(this, (standardActive, premiumActive) -> {
            // Success rests on the combined state, so a product granted only by the billing server
            // also counts.
            if (standardActive || premiumActive) {
                if (successBlock != null) {
                    successBlock.MWBillingSuccessBlock();
                }
            } else if (failureBlock != null) {
                failureBlock.MWBillingFailuerBlock(new NSError(TAG, -1, "no purchases to restore"));
            }
        }));
    }

    /**
     * Reports the store purchases to the billing server, once per sync login unless force is set.
     */
    public static void activateProductsViaMWBilling(boolean force) {
        User user = ObdeTraManager.sharedManager().getUser();
        String login = user != null ? user.getSyncLogin() : null;
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Skips only when the stored login equals the current one. Without a sync login, every
        // call reloads and reports again.
        if (!force && login != null && login.equals(prefs.getString(PRODUCTS_ACTIVATED_KEY, null))) {
            return;
        }
        BillingManager manager = sharedInstance();
        // No caller listener; handleSubscriptionsLoaded only reports to the server.
        manager.loadStoreState(new BillingManagerSubscriptionsLoadedListener(manager, null));
    }

    static void handleSubscriptionsLoaded(BillingManager manager, ActiveSubscriptionsListener onActiveSubscriptionsLoaded, boolean hasNewSubscriptions, boolean hasLegacySubscriptions) {
        // If the store was never read, nothing is reported and the login is not stored, so the
        // next call tries again.
        if (manager.inventory != null) {
            // Every owned product is reported each time, including ones reported before.
            for (String productId : manager.inventory.getAllOwnedSkus()) {
                manager.activateProduct(manager.inventory.getPurchase(productId));
            }
            User user = ObdeTraManager.sharedManager().getUser();
            if (user != null && user.getSyncLogin() != null) {
                // The login is stored whatever the server answers later; a failed activation is
                // only logged, so reporting again for this login needs force.
                AppDelegate.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString(PRODUCTS_ACTIVATED_KEY, user.getSyncLogin()).apply();
            }
        }
        if (onActiveSubscriptionsLoaded != null) {
            onActiveSubscriptionsLoaded.onActiveSubscriptionsLoaded(hasNewSubscriptions, hasLegacySubscriptions);
        }
    }

    private static String mwProductIdForStoreProduct(String productId) {
        // Every store product other than standard maps to premium, monthly and yearly alike.
        return PRODUCT_STANDARD.equals(productId) ? MW_PRODUCT_STANDARD : MW_PRODUCT_PREMIUM;
    }

    /**
     * Validates the store purchase with the billing server, which then grants the product.
     */
    private void activateProduct(Purchase purchase) {
        if (purchase == null) {
            return;
        }
        User user = ObdeTraManager.sharedManager().getUser();
        String login = user != null ? user.getSyncLogin() : null;
        String productId = purchase.getSku();
        // The purchase token serves as the purchase id on the server.
        String purchaseId = purchase.getToken();
        MWBilling.sharedBilling().validatePurchaseId(purchaseId, mwProductIdForStoreProduct(productId), purchaseId, login,
                new BillingManagerActivateProductsSuccessBlock(productId, purchaseId),
                new BillingManagerActivateProductsFailureBlock(productId));
    }

    /**
     * Validated: the purchase is pinged so the server records it as in use.
     */
    static void handleActivateProductsSuccess(String productId, String purchaseId) {
        User user = ObdeTraManager.sharedManager().getUser();
        // Runs only after validation succeeded; a failure in either step goes to the same handler
        // with the store product id.
        MWBilling.sharedBilling().pingPurchaseId(purchaseId, mwProductIdForStoreProduct(productId), user != null ? user.getSyncLogin() : null,
                new BillingManagerActivateProductsNestedSuccessBlock(productId, purchaseId),
                new BillingManagerActivateProductsFailureBlock(productId));
    }

    static void handleActivateProductsNestedSuccess(String productId, String purchaseId) {
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        // Posted with the user's app settings once the ping succeeded.
        manager.postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", manager.getUser().getAppSettings());
    }

    static void handleActivateProductsFailure(String productId, NSError error) {
        // Failures are only logged; nothing retries and no caller is told.
        Log.e(TAG, "activation of " + productId + " failed: " + error);
    }

    //endregion
}
