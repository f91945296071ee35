/*
 * Lazily builds a shared static list of receipt-sync services, one per class in
 * sAvailableServicesClasses. Services are then looked up in that list by authentication state or
 * by provider type. Both lookups call instantiateServices when the list is missing or empty. The
 * list is only built when it is still null and the context is an Activity, so a lookup made before
 * that returns null. Building the list also starts the receipt sync handler for each service that
 * is already authenticated.
 */
package com.obdetra.libmoneywiz.libSyncEverything.Receipts;

import android.app.Activity;
import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SyncReceiptsServicesFactory {
    private static List<SyncReceiptsService> availableServicesInstance = null;
    /**
     * Each class needs an accessible no-argument constructor, because instances are created
     * reflectively with newInstance.
     */
    private static final Class<SyncReceiptsService>[] sAvailableServicesClasses = new Class[]{DropboxCloudService.class};
    private static final String TAG = "SyncReceiptsServicesFactory";

    public static SyncReceiptsService getLoggedInService() {
        SyncReceiptsService result = null;
        if (availableServicesInstance == null || availableServicesInstance.isEmpty()) {
            // This uses the app-wide context from AppDelegate. If that context is not an Activity,
            // nothing is built and the method returns null.
            instantiateServices(AppDelegate.getContext());
        }
        if (availableServicesInstance != null) {
            // Returns the first authenticated service in list order. With only Dropbox registered,
            // that is either the Dropbox service or null.
            for (SyncReceiptsService service : availableServicesInstance) {
                if (service != null && service.isAuthenticated()) {
                    result = service;
                    break;
                }
            }
        }
        return result;
    }

    public static int getLoggedInServiceType() {
        SyncReceiptsService service = getLoggedInService();
        if (service == null) {
            return SyncReceiptsService.ProvidersEnum.PROVIDER_NONE;
        }
        if (service instanceof DropboxCloudService) {
            return SyncReceiptsService.ProvidersEnum.PROVIDER_DROPBOX;
        }
        // Any other service type maps to PROVIDER_NONE, the same value returned when no service is
        // logged in.
        return SyncReceiptsService.ProvidersEnum.PROVIDER_NONE;
    }

    public static SyncReceiptsService getService(int providerType, Context context) {
        SyncReceiptsService result = null;
        if (availableServicesInstance == null || availableServicesInstance.isEmpty()) {
            instantiateServices(context);
        }
        if (availableServicesInstance != null) {
            for (SyncReceiptsService service : availableServicesInstance) {
                if (service != null && service.getProviderType() == providerType) {
                    result = service;
                    break;
                }
            }
        }
        return result;
    }

    public static void instantiateServices(Context context) {
        // An existing list, even an empty one, is never rebuilt, so repeated calls create no
        // duplicate instances.
        if (availableServicesInstance == null && context != null && (context instanceof Activity)) {
            availableServicesInstance = null;
            availableServicesInstance = new ArrayList();
            for (int i = 0; i < sAvailableServicesClasses.length; i++) {
                try {
                    // A class that fails to instantiate is logged and skipped, so the list can end
                    // up with fewer entries than the class array.
                    SyncReceiptsService instance = sAvailableServicesClasses[i].newInstance();
                    availableServicesInstance.add(instance);
                    if (instance.isAuthenticated()) {
                        ObdeTraManager.sharedManager().startSyncReceiptsHandler(false);
                    }
                } catch (InstantiationException e) {
                    Log.e(TAG, "InstantiationException error: " + e.getMessage(), e);
                } catch (IllegalAccessException e2) {
                    Log.e(TAG, "IllegalAccessException error: " + e2.getMessage(), e2);
                }
            }
        }
    }
}
