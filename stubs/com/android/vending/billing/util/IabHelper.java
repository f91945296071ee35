// Stand-in for the Google Play in-app billing helper (com.android.vending.billing.util.IabHelper),
// which no registry serves. There is no store here: the helper holds a catalogue of products with
// the prices given to it (setStoreProduct) and the purchases a test sets (setPurchaseForTesting).
// By default nothing is purchased, so every check answers unpaid, and the purchase flow always
// ends as cancelled by the user.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Map<String, SkuDetails> storeProducts = new LinkedHashMap<>();
    private static final Map<String, Purchase> storePurchases = new LinkedHashMap<>();
    private static final Map<String, Date> storeExpiryDates = new LinkedHashMap<>();

    /**
     * Puts a product with its price into the store catalogue.
     */
    public static synchronized void setStoreProduct(String sku, String price) {
        storeProducts.put(sku, new SkuDetails(sku, price));
    }

    /**
     * For tests only: records a purchase of the product, valid until expiryDate.
     */
    public static synchronized void setPurchaseForTesting(String sku, String token, long purchaseTime, Date expiryDate) {
        storePurchases.put(sku, new Purchase(sku, token, purchaseTime));
        storeExpiryDates.put(sku, expiryDate);
    }

    /**
     * For tests only: forgets every purchase and product.
     */
    public static synchronized void resetForTesting() {
        storeProducts.clear();
        storePurchases.clear();
        storeExpiryDates.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;
    private boolean disposed = false;
    private Inventory inventory = new Inventory();

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * This stub always reports success and may be called twice. The Google Play sample helper
     * throws IllegalStateException when already set up and can report billing unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        handler.post(() -> {
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Answers on the main thread with the catalogue and the purchases set so far.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            inv.skuMap.putAll(storeProducts);
            inv.purchaseMap.putAll(storePurchases);
        }
        // When not set up or disposed, this stub hands the listener a failed result. The sample
        // helper throws IllegalStateException instead.
        final IabResult result = (setupDone && !disposed)
                ? new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                : new IabResult(6, "IAB helper is not set up.");
        if (result.isSuccess()) {
            inventory = inv;
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        });
    }

    /**
     * No store screen exists here: the flow ends at once as cancelled by the user.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        handler.post(() -> {
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            }
        });
    }

    /**
     * The products purchased in the last inventory query.
     */
    public ArrayList<String> getAllPurchases() {
        return new ArrayList<>(inventory.purchaseMap.keySet());
    }

    public Purchase getPurchase(String sku) {
        return inventory.getPurchase(sku);
    }

    /**
     * Expiry date of a purchased product, null when it is not purchased.
     */
    public Date expiryDateForProduct(String sku) {
        if (!inventory.hasPurchase(sku)) {
            return null;
        }
        synchronized (IabHelper.class) {
            return storeExpiryDates.get(sku);
        }
    }

    /**
     * The purchased products with their expiry dates, for support mails.
     */
    public String activeSubscriptionsInfoString() {
        StringBuilder sb = new StringBuilder();
        for (String sku : getAllPurchases()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            Date expiry = expiryDateForProduct(sku);
            sb.append(String.format(Locale.US, "%s (expires: %s)", sku, expiry));
        }
        return sb.toString();
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
    }
}
