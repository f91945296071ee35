/*
 * Runs the receipt-image sync end to end against a local receipts cloud server and the sync server
 * that SyncTestBase supplies as server. Helpers from SyncAccountTest sign up, log in, log out,
 * make a fresh install and open the sync page. cloudOnWifi points the app's receipts client at the
 * local cloud, signs it in and puts the device on Wi-Fi. Each test calls it before TestApp.start.
 * connectReceipts then drives the settings screens so the app takes the cloud's token. The tests
 * cover an upload that a second install downloads, uploads that go on after signing out and in,
 * and disconnecting while the cloud is down. Each test ends with a fresh install or a stopped
 * cloud, so the next one starts clean.
 */
package com.obdetra.androidphone.Sync;

import static com.obdetra.androidphone.Sync.SyncAccountTest.EMAIL;
import static com.obdetra.androidphone.Sync.SyncAccountTest.PASSWORD;
import static com.obdetra.androidphone.Sync.SyncAccountTest.account;
import static com.obdetra.androidphone.Sync.SyncAccountTest.logIn;
import static com.obdetra.androidphone.Sync.SyncAccountTest.logOut;
import static com.obdetra.androidphone.Sync.SyncAccountTest.newInstall;
import static com.obdetra.androidphone.Sync.SyncAccountTest.openSync;
import static com.obdetra.androidphone.Sync.SyncAccountTest.page;
import static com.obdetra.androidphone.Sync.SyncAccountTest.signUp;
import static com.obdetra.androidphone.Sync.SyncAccountTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.TransactionImages.ImagesViewerActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import localserver.ReceiptsCloudServer;

/** Settings → sync → Sync receipts: a transaction's image goes to the receipts cloud and comes back on another install. */
@RunWith(RobolectricTestRunner.class)
public class SyncReceiptsTest extends SyncTestBase {

    /**
     * The token the local cloud accepts; cloud.files(TOKEN) gives the files stored under that
     * sign-in.
     */
    static final String TOKEN = "dropbox-token-ann";

    /**
     * The app's private preferences, where the receipts base URL is set and the stored access
     * token is read or removed.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
    }

    /** Settings → sync → Sync receipts → Dropbox: the screen picks up the sign-in's token when it is back in front. */
    static void connectReceipts(ObdeTraActivity main) {
        // Opens the sync page first; the receipts button lives on it.
        openSync(main);
        page(main).getView().findViewById(R.id.btnSyncReceipts).performClick();
        TestApp.idle(300);
        page(main).getView().findViewById(R.id.btnDropbox).performClick();
        // the sign-in over, the screen comes back to the front
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // Lets the token pickup and the work it posts finish before the caller checks the screen.
        TestApp.idle(300);
    }

    /** The receipts cloud, signed in; receipts sync over Wi-Fi only by default: the device is on Wi-Fi. */
    static ReceiptsCloudServer cloudOnWifi() throws Exception {
        ReceiptsCloudServer cloud = new ReceiptsCloudServer();
        // commit() writes the URL at once, so it is in place when the app starts right after.
        prefs().edit().putString("DropboxBaseURL", cloud.url()).commit();
        // Registers the token with the local cloud, so uploads made with it are accepted and
        // stored under it.
        cloud.signIn(TOKEN);
        // Marks a connected Wi-Fi network on the shadow connectivity service, which satisfies the
        // receipts' Wi-Fi-only default.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return cloud;
    }

    /** A Wallet account with a taxi ride whose receipt photo is attached; returns the photo's path. */
    static String taxiWithReceipt() {
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        Account wallet = manager.createCashAccountWithName("Wallet", null, 40.0, "USD", true, null, null, true);
        // The file name comes from the app's own generator, so the transaction refers to a path
        // the app manages.
        String path = Image.generateUniqueImageFileName();
        // A 6 × 4 red bitmap; the viewer check later recognises the download by its width of 6.
        Bitmap photo = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Image.saveImage(photo, path);
        // The Image entity only points at the saved file, and the withdrawal of 20.0 takes it as
        // its single receipt.
        Image receipt = new Image();
        receipt.setImageUrlStr(path);
        manager.createWithdrawTransactionForAccount(wallet, "Taxi", "Cab", "USD", null, 20.0, 0.0, 0.0, 0.0, new Date(),
                new ArrayList<>(), new ArrayList<>(), null, new ArrayList<>(Collections.singletonList(receipt)), null, null, null);
        return path;
    }

    static String cloudPath(String path) {
        // Maps a local file to its expected cloud key: the fixed folder plus the lower-cased file
        // name. For example, a file named IMG_A.png in any directory becomes that folder plus
        // img_a.png.
        return "/obdetra/" + new File(path).getName().toLowerCase();
    }

    @Test
    public void aReceiptGoesToTheCloudAndComesBackOnTheOtherInstall() throws Exception {
        ReceiptsCloudServer cloud = cloudOnWifi();
        ObdeTraActivity main = TestApp.start();
        String path = taxiWithReceipt();
        // The original bytes are kept, to compare with the cloud copy and with the file downloaded
        // on the second install.
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // The sync account must exist before the receipts cloud is connected.
        signUp(main, server);

        // install A connects the receipts cloud: its receipts go up
        String cloudPath = cloudPath(path);
        connectReceipts(main);
        // The upload runs in the background, so the test polls until the cloud has the key.
        waitFor(() -> cloud.files(TOKEN).containsKey(cloudPath));
        assertArrayEquals(bytes, cloud.files(TOKEN).get(cloudPath).data);
        // The authenticated view shows that the screen took the token.
        assertEquals(View.VISIBLE, page(main).getView().findViewById(R.id.viewAuthenticated).getVisibility());

        // install B: new device, no local receipts, not connected yet; sync brings the transaction
        newInstall(main, "device-b");
        // Deleting the local file ensures that only a download can bring it back. assertTrue also
        // proves the file existed.
        assertTrue(new File(path).delete());
        // Without the stored token, install B starts with receipts disconnected.
        prefs().edit().remove("DROPBOX_AUTHENTICATION_ACCESS_TOKEN").commit();
        logIn(main, PASSWORD);
        // Waits for the pulled account, its transaction and the transaction's image reference;
        // these arrive over sync in the background.
        waitFor(() -> account("Wallet") != null && account("Wallet").transactionsHistory().size() > 0
                && !account("Wallet").transactionsHistory().get(0).imageURLsArray().isEmpty());
        Transaction taxi = account("Wallet").transactionsHistory().get(0);
        // The pulled transaction refers to the same local path install A used.
        assertEquals(Collections.singletonList(path), taxi.imageURLsArray());
        // Syncing the data alone does not fetch the image while receipts are disconnected.
        assertFalse(new File(path).exists());

        // connecting the same cloud account brings the image back, and the transaction shows it
        connectReceipts(main);
        // Connecting the same cloud account starts the download; the test polls until the file
        // reappears.
        waitFor(() -> new File(path).exists());
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        // The viewer gets the transaction as the intent extra named transaction and is set up
        // fully.
        ImagesViewerActivity viewer = Robolectric.buildActivity(ImagesViewerActivity.class,
                new Intent(main, ImagesViewerActivity.class).putExtra("transaction", taxi)).setup().get();
        TestApp.idle(200);
        // The image view is the first child of the scroll view's first child.
        ImageView shown = (ImageView) ((ViewGroup) ((ViewGroup) viewer.findViewById(R.id.scrollView)).getChildAt(0)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertNotNull(bitmap);
        // A width of 6 shows that the downloaded photo, not a placeholder, is displayed.
        assertEquals(6, bitmap.getWidth());
        // Stops the local cloud server so the next test can start its own.
        cloud.stop();
    }

    @Test
    public void receiptsStillGoUpAfterSigningOutAndInAgain() throws Exception {
        ReceiptsCloudServer cloud = cloudOnWifi();
        ObdeTraActivity main = TestApp.start();
        signUp(main, server);
        // Receipts are connected before the sign-out, so the token is stored when the user comes
        // back.
        connectReceipts(main);
        logOut(main);
        logIn(main, PASSWORD);
        // The logged-in text shows the login has finished before the new receipt is made.
        waitFor(() -> String.join(" ", TestApp.visibleTexts(page(main).getView())).contains("Logged in as " + EMAIL));

        // a receipt added after signing in again goes up without the app being restarted
        String path = taxiWithReceipt();
        // The receipt is created only after the second login, so this upload proves that syncing
        // resumed.
        waitFor(() -> cloud.files(TOKEN).containsKey(cloudPath(path)));
        assertTrue(cloud.files(TOKEN).containsKey(cloudPath(path)));
        // signed out and the account's data gone, as the other test starts
        newInstall(main, "device-a");
        cloud.stop();
    }

    @Test
    public void disconnectingWhileTheCloudCannotBeReachedStillSignsOut() throws Exception {
        ReceiptsCloudServer cloud = cloudOnWifi();
        ObdeTraActivity main = TestApp.start();
        signUp(main, server);
        connectReceipts(main);
        // Confirms the connection first, so the later provider view comes from the disconnect.
        assertEquals(View.VISIBLE, page(main).getView().findViewById(R.id.viewAuthenticated).getVisibility());

        // offline: the token cannot be revoked, Disconnect → Keep receipts signs out all the same
        cloud.stop();
        page(main).getView().findViewById(R.id.btnDisconnect).performClick();
        TestApp.idle(300);
        // The dialog's button tagged 0 is the one the comment above calls Keep receipts.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0).performClick();
        TestApp.idle(300);
        // The token is removed locally even though revoking it failed.
        assertFalse(prefs().contains("DROPBOX_AUTHENTICATION_ACCESS_TOKEN"));
        // The provider-choice view shows the screen is back in its disconnected state.
        assertEquals(View.VISIBLE, page(main).getView().findViewById(R.id.viewChooseProvider).getVisibility());
        // The cloud was already stopped above, so only the install is reset here.
        newInstall(main, "device-a");
    }
}
