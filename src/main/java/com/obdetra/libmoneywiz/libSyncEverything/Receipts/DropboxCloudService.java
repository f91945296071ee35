/*
 * Connects receipt images to a Dropbox account through the Dropbox SDK's DbxClientV2. The OAuth
 * token lives in the "MW_PREFFS" shared preferences: loginService starts the Dropbox sign-in,
 * storeAuth saves the token it yields, initService builds the static client from the stored token,
 * and logoutService revokes the token and clears it. Uploads, downloads, deletes and existence
 * checks all address files inside the remote folder from getServicePhotosFolder. Each of them
 * catches the SDK errors it expects and logs them instead of passing them to the caller.
 */
package com.obdetra.libmoneywiz.libSyncEverything.Receipts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.WriteMode;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.SearchHandlers.Adination;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DropboxCloudService extends SyncReceiptsService {

    /**
     * The service built most recently, set in the constructor and returned by getInstance.
     */
    private static DropboxCloudService instance;
    private static final String TAG = "DropboxCloudService";

    public static final String PREFS_AUTHENTICATION_DROPBOX_ACCESS_TOKEN = "DROPBOX_AUTHENTICATION_ACCESS_TOKEN";
    public static final String PREFS_AUTHENTICATION_DROPBOX_ACCESS_TOKEN_REVOKED = "PREFS_AUTHENTICATION_DROPBOX_ACCESS_TOKEN_REVOKED";

    /**
     * Shared by all instances and set only by initService when a token is stored; the file methods
     * call it directly, so they expect initService to have run with a token.
     */
    public static DbxClientV2 mDbxClient;

    /**
     * Publishes this object as the singleton before initService, so getInstance answers even when
     * no client can be built.
     */
    protected DropboxCloudService()
    {
        instance = this;
        initService();
    }

    /**
     * Removing the stored token makes isAuthenticated return false. If the Dropbox SDK still holds
     * a token from the last sign-in, that value is kept under the revoked key. apply writes in the
     * background.
     */
    private void clearKeys() {

        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFS_AUTHENTICATION_DROPBOX_ACCESS_TOKEN);

        if (Auth.getOAuth2Token() != null) {
            edit.putString(PREFS_AUTHENTICATION_DROPBOX_ACCESS_TOKEN_REVOKED, Auth.getOAuth2Token());
        }

        edit.apply();
    }

    /**
     * Sends one delete request per path, for that path's basename inside the photos folder. A
     * DbxException on one file is logged and the loop goes on with the next. A null list does
     * nothing.
     */
    @Override
    public void deleteFiles(List<String> filePaths) {

        if (filePaths != null) {

            for (String filePath: filePaths) {
                try {
                    String basename =  Image.getBasename(filePath);
                    Metadata meta = mDbxClient.files().delete(getServicePhotosFolder() + basename);
                    Log.e(TAG, "deleteFiles, file: " + basename + "; meta: " + meta);

                } catch (DbxException e) {
                    Log.e(TAG, "deleteFiles, DbxException: " + e.getMessage());
                }
            }
        }

    }

    /**
     * Streams the remote copy of the file's basename into the local path, creating or truncating
     * it. Returns true when the SDK returns metadata. On any exception the local file is deleted
     * and false is returned. The finally block closes the output stream before the downloader, and
     * it runs before either return value reaches the caller.
     */
    @Override
    public boolean downloadFile(String uriString) {
        File outputFile = null;
        boolean success = false;
        BufferedOutputStream outstream = null;
        DbxDownloader downloader = null;
        try {
            outputFile = new File(uriString);
            outstream = new BufferedOutputStream(new FileOutputStream(outputFile));
            downloader = mDbxClient.files().download(getServicePhotosFolder() +  Image.getBasename(uriString), null);
            Metadata meta = (Metadata) downloader.download(outstream);
            success  = meta != null;
            // Reached only when download did not throw, and before the stream is closed in
            // finally.
            notifyImageDownloaded(uriString);
            return success;

        } catch (Exception e) {
            Log.e(TAG, "downloadFile, Exception: " + uriString + "; message: " + e.getMessage());

            // Removes a partial or empty file, so a failed download leaves nothing at the local
            // path.
            if (outputFile != null) { outputFile.delete(); }

            return success;

        } finally {
            try {
                if (outstream != null) {
                    outstream.close();
                }
                if (downloader != null) {
                    downloader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "downloadFile, IOException, could not close stream: " + e.getMessage());
            }
        }
    }

    @Override
    public SyncReceiptsService getInstance() {
        return instance;
    }

    @Override
    public String getProviderName() {
        return "Dropbox";
    }

    @Override
    public int getProviderType() {
        return ProvidersEnum.PROVIDER_DROPBOX;
    }

    /**
     * Does nothing when no token is stored, and mDbxClient then keeps whatever value it had. The
     * request config carries the app key passed through Adination.show, the device locale and an
     * OkHttp requestor.
     */
    public void initService() {
        // Create a DbxRequestConfig instance. This initializes the basic
        // configuration for your API requests.
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        String accessToken = prefs.getString(DropboxCloudService.PREFS_AUTHENTICATION_DROPBOX_ACCESS_TOKEN, null);
        if (accessToken != null) {
            String locale = Locale.getDefault().toString();
            // The "DropboxBaseURL" setting, when set, takes the place of Dropbox's hosts: the SDK's
            // https URLs are sent to that http server.
            String baseURL = prefs.getString("DropboxBaseURL", null);
            okhttp3.OkHttpClient httpClient = OkHttp3Requestor.defaultOkHttpClient();
            if (baseURL != null) {
                final okhttp3.HttpUrl base = okhttp3.HttpUrl.get(baseURL);
                httpClient = httpClient.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()).build())).build();
            }
            DbxRequestConfig config = new DbxRequestConfig(Adination.show(AppDelegate.getContext().getResources().getString(R.string.DROPBOX_APP_KEY)), locale, new OkHttp3Requestor(httpClient));

            mDbxClient = new DbxClientV2(config, accessToken);
            Log.e(TAG, "mDbxClient: " + mDbxClient);
        }

    }

    @Override
    public boolean isAuthenticated() {

        // Checks only that a token is stored, not that Dropbox still accepts it.
        return (AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).getString(DropboxCloudService.PREFS_AUTHENTICATION_DROPBOX_ACCESS_TOKEN, null) != null);
    }

    /**
     * True when at least one installed activity resolves a view intent for the "db-" scheme built
     * from the app key.
     */
    @Override
    public boolean isAvailable() {
        // first, build an intent for the Dropbox app's URL scheme
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String uri = "db-" + Adination.show(AppDelegate.getContext().getString(R.string.DROPBOX_APP_KEY));
        intent.setData(Uri.parse(uri + "://1"));

        // second, let's check for availability
        PackageManager manager = AppDelegate.getContext().getPackageManager();
        return !manager.queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Searches from the account root for the basename. Returns true only when a match's display
     * path equals the photos folder plus the basename exactly, so a file with the same name
     * elsewhere does not count. The string comparison is case-sensitive. Any exception, such as a
     * network failure, gives false.
     */
    @Override
    public boolean isFileUploaded(String fileName) {

        try {

            String basename = Image.getBasename(fileName);
            String dropboxFullPath = getServicePhotosFolder() + basename;

            SearchResult searchResult = mDbxClient.files().search("", basename);
            if (searchResult != null) {

                List<SearchMatch> matches = searchResult.getMatches();
                if (matches != null) {

                    for (SearchMatch match :matches) {

                        String pathLower = match.getMetadata().getPathDisplay();
                        if (pathLower.equals(dropboxFullPath)) { return true; }
                    }
                }
            }

            return false;


        } catch (Exception e) {

            Log.e(TAG, "isFileUploaded Exception: " + e.getMessage(), e);
        }


        return false;

    }

    /**
     * Launches the Dropbox OAuth activity and calls onSuccess at once, before the user has
     * finished signing in. The token is saved later by storeAuth.
     */
    @Override
    public void loginService(final Context ctx, OnSyncReceiptsLoginListener loginListener) {

        Auth.startOAuth2Authentication(ctx, Adination.show(AppDelegate.getContext().getString(R.string.DROPBOX_APP_KEY)));

        if (loginListener != null) { loginListener.onSuccess(this); }
    }

    /**
     * If the listener or clearKeys throws, the outer catch logs it and finishLogout is skipped.
     */
    @Override
    public void logoutService(OnSyncReceiptsLoginListener loginListener) {
        try {

            // If revocation throws, the error is logged and local keys are still cleared.
            try {
                mDbxClient.auth().tokenRevoke();
            } catch (Exception revokeException) {
                Log.e(TAG, "logout revoke Exception : " + revokeException);
            }
            clearKeys();

            if (loginListener != null) { loginListener.onSuccess(this); }

            // Clears the initial-sync flag only after the listener has been told.
            finishLogout();
        } catch (Exception exception) {

            Log.e(TAG, "logout Exception : " + exception);
        }
    }

    /**
     * Copies the token the Dropbox SDK holds into preferences. A null token leaves the stored
     * value untouched. This method does not rebuild mDbxClient, which initService creates.
     */
    @Override
    public void storeAuth() {

        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        String oauth2AccessToken = Auth.getOAuth2Token();
        if (oauth2AccessToken != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(PREFS_AUTHENTICATION_DROPBOX_ACCESS_TOKEN, oauth2AccessToken);
            edit.apply();
        }

    }

    /**
     * Returns false both when a copy is already found and when the upload fails, so the result
     * alone does not tell these apart. The remote name is the local file name, and OVERWRITE mode
     * replaces a remote file of the same name.
     */
    @Override
    public boolean uploadFile(String uriString) {

        // Adds one search request before every upload.
        if (isFileUploaded(uriString)) { // not uploading twice
            return false;
        }

        FileInputStream inputStream = null;
        try {
            File file = new File(uriString);
            inputStream = new FileInputStream(file);

            mDbxClient.files().uploadBuilder(getServicePhotosFolder() + "/" + file.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);

            return true;

        } catch (Exception e) {
            Log.e(TAG, "uploadFile, Exception: " + e.getMessage());


            return false;

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();

                } catch (Exception ex) {
                    Log.e(TAG, "uploadFile, Exception: " + ex.getMessage());
                }
            }


        }
    }


}
