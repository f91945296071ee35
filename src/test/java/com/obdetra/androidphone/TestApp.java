package com.obdetra.androidphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the app as Android does: the Application, the launcher activity, then what it opens. */
public final class TestApp {

    private TestApp() {
    }

    public static ObdeTraActivity start() {
        // Storage is mounted and write permission granted before the splash starts, so the app
        // finds storage writable from its first screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Up to 100 rounds of 50 ms, about 5 seconds, for the splash to start the next activity;
        // next stays null if it never does.
        for (int i = 0; i < 100 && next == null; i++) {
            idle(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        ObdeTraActivity main = Robolectric.buildActivity(ObdeTraActivity.class, next).setup().get();
        // Lets the main screen finish the work it posts on start before the test uses it.
        idle(500);
        return main;
    }

    /** Opens, as Android would, the activity that {@code from} (or one of its fragments) started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        // The class comes from the intent's component, so the activity built here is the one that
        // was actually started.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(200);
        return activity;
    }

    /** Hands the result that a finished activity set back to the activity that started it for a result. */
    public static void returnResult(Activity finished, Activity caller) {
        // The finished activity's own intent identifies the request the caller made, so the result
        // reaches the caller's matching request.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle(200);
    }

    /** Lets the main looper run what background threads post to it for about the given time. */
    public static void idle(long millis) {
        // Uses wall-clock time, not looper time: background threads run in real time, so the loop
        // sleeps between idles. The body runs at least once, even for 0.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // Runs what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last (the app's AlertDialog or a platform one), or null. */
    public static String latestDialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return null;
        }
        TextView message = dialog.findViewById(com.brivivik.androidphone_free.R.id.txtMessage);
        // The app's dialog shows its message in txtMessage; a missing or empty one falls back to
        // the platform message view.
        if (message == null || message.getText().length() == 0) {
            message = dialog.findViewById(android.R.id.message);
        }
        return message == null ? null : message.getText().toString();
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped along with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Writes a PNG screenshot and the visible texts of the activity's window into dir. */
    public static void writeScreen(Activity activity, File dir, String name) throws IOException {
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, because createBitmap rejects a zero size, which a window not yet laid
        // out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter writer = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            for (String text : visibleTexts(root)) {
                writer.println(text);
            }
        }
    }

    /**
     * The text of a page the app loads from its assets (a file:///android_asset/ URL), followed by the
     * scripts it includes; fails where the page or one of its scripts is not in the packaged assets.
     */
    public static String assetPage(String url) throws IOException {
        if (url == null || !url.startsWith("file:///android_asset/")) {
            throw new AssertionError("not an asset page: " + url);
        }
        StringBuilder text = new StringBuilder(readAsset(URI.create(url)));
        // Only double-quoted src attributes directly after "<script " are found.
        Matcher script = Pattern.compile("<script src=\"([^\"]+)\"").matcher(text.toString());
        while (script.find()) {
            text.append(readAsset(URI.create(url).resolve(script.group(1))));
        }
        return text.toString();
    }

    private static String readAsset(URI uri) throws IOException {
        // Drops the "/android_asset/" prefix to get the path the asset manager expects; a missing
        // asset throws IOException.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(uri.getPath().substring("/android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
