/*
 * Once an inventory query finishes, reports each purchase known to the billing helper to the
 * billing service, then records in shared preferences that this initial report was handled. The
 * callback ignores its result and inventory arguments and reads purchases from the helper instead.
 * Each purchase is sent with its token, purchase time and expiry date, the current user's sync
 * login, and an "active" status.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.obdetra.libmoneywiz.Billing.MWBilling;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.ArrayList;
import java.util.Date;

class InventoryListener implements IabHelper.QueryInventoryFinishedListener {

		final ObdeTraManager manager;
		final IabHelper iabHelper;
		final SharedPreferences prefs;
		final String initialInformedHandledKey;

	InventoryListener(ObdeTraManager manager, IabHelper iabHelper, SharedPreferences prefs, String initialInformedHandledKey) {
			this.manager = manager;
			this.iabHelper = iabHelper;
			this.prefs = prefs;
			this.initialInformedHandledKey = initialInformedHandledKey;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			ArrayList<String> productIdentifiers = iabHelper.getAllPurchases();

			if (productIdentifiers != null) {
				for (String productIdentifier : productIdentifiers) {
					User user = ObdeTraManager.sharedManager().getUser();

					Purchase purchase = iabHelper.getPurchase(productIdentifier);

					Date expiryDate = iabHelper.expiryDateForProduct(productIdentifier);

					// The standard SKU maps to "mw3-android-standard"/"standard" and the monthly
					// premium SKU to "mw-premium"/"monthly"; any other SKU falls to
					// "mw-premium"/"annual".
					String platform = purchase.getSku().equals("com.obdetra.standard3") ? "mw3-android-standard" : "mw-premium";

					String subscriptionType = null;

					if (purchase.getSku().equals("com.obdetra.standard3"))
						subscriptionType = "standard";
					else if (purchase.getSku().equals("com.obdetra.android.free.premium_new.1month"))
						subscriptionType = "monthly";
					else
						subscriptionType = "annual";

					MWBilling.sharedBilling().informPurchaseId(purchase.getToken(),
							platform, user.getSyncLogin(), new Date(purchase.getPurchaseTime()), expiryDate, "active",
							subscriptionType);
				}
			}

			// The flag is set even when the helper returns no purchase list; commit writes it
			// synchronously.
			prefs.edit().putBoolean(initialInformedHandledKey, true).commit();

		}
	}
