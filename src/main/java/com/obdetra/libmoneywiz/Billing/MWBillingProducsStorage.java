package com.obdetra.libmoneywiz.Billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdetra.libmoneywiz.AppDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Products granted by the billing server (not by the store), e.g. a premium period given to a
 * user of the sync service. Each product id keeps its purchase id, expiry date and token; a
 * product counts as active until its expiry date. Kept in the app's preferences.
 */
public class MWBillingProducsStorage {

    /**
     * A separate preferences file keyed by product id, so adding a product replaces any earlier
     * entry for the same id.
     */
    private static final String PREFS_NAME = "MWBillingProducsStorage";

    private static MWBillingProducsStorage defaultStorage;

    public static synchronized MWBillingProducsStorage defaultStorage() {
        if (defaultStorage == null) {
            defaultStorage = new MWBillingProducsStorage();
        }
        return defaultStorage;
    }

    private SharedPreferences preferences() {
        return AppDelegate.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores (or replaces) the product.
     */
    public synchronized void addProduct(String productId, String purchaseId, Date expireDate, String token) {
        try {
            JSONObject product = new JSONObject();
            product.put("purchaseId", purchaseId);
            // Stored in milliseconds, unlike the server's seconds. A null date is stored as 0,
            // which reads back as no expiry.
            product.put("expireDate", expireDate != null ? expireDate.getTime() : 0L);
            product.put("token", token);
            preferences().edit().putString(productId, product.toString()).apply();
        } catch (JSONException e) {
            // put throws only for values JSON cannot hold; wrapping it means callers need not
            // handle it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the product was never stored.
     */
    public synchronized Date expireDateForProduct(String productId) {
        String stored = preferences().getString(productId, null);
        if (stored == null) {
            return null;
        }
        try {
            long time = new JSONObject(stored).optLong("expireDate", 0L);
            // A stored 0 (no expiry) and an unreadable entry both give null.
            return time > 0 ? new Date(time) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isProductActive(String productId) {
        Date expireDate = expireDateForProduct(productId);
        // A product without an expiry is never active, and one that expires exactly now is already
        // inactive.
        return expireDate != null && expireDate.after(new Date());
    }
}
