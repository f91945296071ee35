/*
 * Serves as the base for receipt cloud providers. Each method has a default that does nothing or
 * returns false, null or an empty string, and a provider subclass such as DropboxCloudService
 * overrides the ones it supports. It also holds what providers share: the preference key names,
 * the remote photos folder, the clean-up of the initial-sync flag at logout, and the event posted
 * after an image download. ProvidersEnum numbers the provider types that getProviderType returns.
 */
package com.obdetra.libmoneywiz.libSyncEverything.Receipts;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NSError;

import java.util.Collections;
import java.util.List;

/**
 * Wrapper class for various providers.
 */
public class SyncReceiptsService {

    public static final String PREFS_NAME_SYNC_OVER_WIFI_ONLY = "PREFS_NAME_SYNC_OVER_WIFI_ONLY";

    public static final String PREFS_NAME_IMAGES_CREATED = "PREFS_NAME_IMAGES_CREATED";
    public static final String PREFS_NAME_IMAGES_DELETED = "PREFS_NAME_IMAGES_DELETED";

    public static final String PREFS_NAME_SYNC_INITIAL_SYNC_DONE = "PREFS_NAME_SYNC_INITIAL_SYNC_DONE";

    public interface OnSyncReceiptsQueryListener {

        void onQuerySuccessful(SyncReceiptsService service, Object result);
        void onQueryError(SyncReceiptsService service, NSError error);
    }

    public interface OnSyncReceiptsLoginListener {

        void onSuccess(SyncReceiptsService service);
        void onError(SyncReceiptsService service);
        void onCancel(SyncReceiptsService service);
    }



    /**
     * Wraps one path in a single-element list and goes through the list overload, so a subclass
     * needs to override only that overload.
     */
    public void deleteFiles(String filePath) {

        deleteFiles(Collections.singletonList(filePath));
    }

    public void deleteFiles(List<String> filePaths) {

        /* subclasses override */
    }

    public boolean downloadFile(String filePath) {
        /* subclasses override */

        return false;
    }

    /**
     * Called by a provider at the end of logout. It removes the initial-sync flag from "MW_PREFFS"
     * so a later sign-in starts without it, and apply writes in the background.
     */
    protected void finishLogout() {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(PREFS_NAME_SYNC_INITIAL_SYNC_DONE);

        edit.apply();
    }

    /**
     * Default has no instance; DropboxCloudService returns its own singleton.
     */
    public SyncReceiptsService getInstance() {
        /* subclasses override */

        return null;
    }

    public String getProviderName() {
        /* subclasses override */

        return "";
    }

    public int getProviderType() {
        return ProvidersEnum.PROVIDER_NONE;
    }


    /**
     * Final, so every provider uses the same remote folder; callers append a file name to it.
     */
    protected final String getServicePhotosFolder() {

        return "/ObdeTra";
    }


    public boolean isAuthenticated() {
        /* subclasses override */

        return false;
    }

    public boolean isAvailable() {
        /* subclasses override */

        return false;
    }

    public void isFileUploaded(final String filePath, final OnSyncReceiptsQueryListener listener) {
        /* subclasses override */
    }

    public boolean isFileUploaded(String filePath) {
        /* subclasses override */

        return false;
    }



    public void storeAuth() {
        /* subclasses override */
    }

    public void loginService(Context ctx, OnSyncReceiptsLoginListener loginListener) {
        /* subclasses override */
    }

    public void logoutService(OnSyncReceiptsLoginListener loginListener) {
        /* subclasses override */
    }

    public void uploadFile(String filePath, OnSyncReceiptsQueryListener listener) {
        /* subclasses override */
    }

    public boolean uploadFile(String filePath) {
        /* subclasses override */

        return false;
    }


    /**
     * Only an image linked to a transaction produces the "MWM_EVENT_IMAGE_DOWNLOADED"
     * notification, with that transaction as its object. Other downloads post nothing.
     */
    protected void notifyImageDownloaded(String uriString) {

        Transaction transaction = DatabaseLayer.getSharedLayer().getTransactionForImageUrl(uriString);
        if (transaction != null) {
            ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_IMAGE_DOWNLOADED", transaction);
        }
    }


    /**
     * Integer codes returned by getProviderType; 0 means no provider.
     */
    public static final class ProvidersEnum {
        public static final int PROVIDER_NONE = 0;

        public static final int PROVIDER_AMAZON = 1;
        public static final int PROVIDER_DROPBOX = 2;
    }
}
