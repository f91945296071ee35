package com.obdetra.androidphone.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import localserver.SyncServer;

/** Settings → sync: sign up, sign in, change password, sign out, against the local sync server. */
@RunWith(RobolectricTestRunner.class)
public class SyncAccountTest {

    private SyncServer server;

    @Before
    public void pointAtServer() throws Exception {
        ShadowLog.stream = System.out;
        server = new SyncServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE)
                .edit().putString("SyncBaseURL", server.url()).commit();
        // every device has its own id; the emulated one has none
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-a");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Fragment page(ObdeTraActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    static ObdeTraActivity openSync() {
        ObdeTraActivity main = TestApp.start();
        main.findViewById(R.id.btnSettings).performClick();
        TestApp.idle(200);
        page(main).getView().findViewById(R.id.btnSYNCBitsSettings).performClick();
        TestApp.idle(300);
        return main;
    }

    @Test
    public void signsUp() throws Exception {
        ObdeTraActivity main = openSync();
        page(main).getView().findViewById(R.id.btnCreateAccount).performClick();
        TestApp.idle(300);
        System.out.println("PAGE " + page(main) + " dlg=" + TestApp.latestDialogMessage());
        ((EditText) page(main).getView().findViewById(R.id.emailTextField)).setText("ann@example.com");
        ((EditText) page(main).getView().findViewById(R.id.passwordTextField)).setText("Secret#123");
        ((EditText) page(main).getView().findViewById(R.id.confirmPasswordTextField)).setText("Secret#123");
        page(main).getView().findViewById(R.id.doneButton).performClick();
        TestApp.idle(500);
        System.out.println("PAGE " + page(main) + " dlg=" + TestApp.latestDialogMessage() + " texts=" + TestApp.visibleTexts(page(main).getView()));
        page(main).getView().findViewById(R.id.doneButton).performClick();
        for (int i = 0; i < 40 && !ObdeTraManager.sharedManager().isSyncEnabled(); i++) TestApp.idle(250);
        System.out.println("PAGE " + page(main) + " dlg=" + TestApp.latestDialogMessage() + " texts=" + TestApp.visibleTexts(page(main).getView()));
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String st = java.util.Arrays.toString(e.getValue());
            if (st.contains("obdetra")) System.out.println("THREAD " + e.getKey() + " " + st.substring(0, Math.min(3000, st.length())));
        }
        System.out.println("SERVED " + server.served + " err=" + ((android.widget.TextView) page(main).getView().findViewById(R.id.errorLabel)).getText() + ((android.widget.TextView) page(main).getView().findViewById(R.id.errorLabel)).getVisibility());
        System.out.println("SERVER rev=" + server.user("ann@example.com").revision + " cmds=" + server.user("ann@example.com").commands.size());
        assertNotNull(server.user("ann@example.com"));
        assertTrue(ObdeTraManager.sharedManager().isSyncEnabled());
    }
}
