/*
 * An about-and-help settings screen that shows the app version, opens support links or a support
 * email, and hides a log toggle behind rapid taps on the app name label. onViewCreated looks up
 * the views and routes their clicks to onClick, which picks an action by comparing view
 * references. Sending logs is a two-step chain: compressLogs rebuilds log.zip in the application
 * data directory on an io thread, then sendEmailWithLogs attaches that same file on the main
 * thread, so the zip must be written before the email step reads it. setEnableLogs needs the log
 * buttons already found, so it runs only at the end of onViewCreated or later.
 */
package com.obdetra.androidphone.AppSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomUi.Helpers.ZipHelper;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIRequestHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.galletia.sdk.network.SERequestManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AboutUsSettingsFragment extends MainScreenFragment implements View.OnClickListener {

    private TextView txtAppVersion;

    // view ObdeTra
    private TextView txtAppName;

    /**
     * Time of the previous tap on the app name label, null until the first tap.
     */
    private Date prevTapDate = null;

    private View btnEmailUs;
    private View btnSilverwizCom;
    private View btnTwitter;
    private View btnOnlineHelp;
    private View btnPDFManual;
    private View btnSendLogs;
    private View btnDisableLogs;

    /**
     * Length of the current burst of label taps whose consecutive gaps are each at most 1000 ms;
     * set back to 0 once it reaches 10.
     */
    private int tapsCount = 0;

    /**
     * Deletes any old log.zip, creates an empty one, gathers whichever log files exist and zips
     * them into it. Any exception is only logged, so the email step that follows still runs with
     * whatever the archive holds.
     */
    private void compressLogs() {
        try {
            File zip = new File(String.format("%s/%s", FSHelper.applicationDataDirectory(), "log.zip"));

            List<File> files = new ArrayList<>();

            if (zip.exists()) {
                zip.delete();
            }

            zip.createNewFile();

            File f = null;
            // Two rotated log files are checked, named log.txt.0 and log.txt.1; a missing one is
            // simply skipped.
            for (int i = 0; i < 2; i++) {
                f = new File(String.format("%s/%s.%s", FSHelper.applicationDataDirectory(), "log.txt", i));
                if (f.exists()) {
                    files.add(f);
                }
            }

            // Guarded on its own so that a failure resolving this path still lets the rotated logs
            // be zipped.
            try {
                f = new File(Log.logOnlineInfoFilePath());
                if (f.exists()) {
                    files.add(f);
                }
            } catch (Exception e) {
                Log.e(AboutUsSettingsFragment.class.getSimpleName(), "error sending OB log file by email.", e);
            }

            ZipHelper.zipFiles(files.toArray(new File[files.size()]), zip.getAbsolutePath());
        } catch (Exception e) {
            Log.e(AboutUsSettingsFragment.class.getSimpleName(), "error sending log file by email.", e);
        }
    }

    /**
     * The body is the system information text followed by a crash text kept in shared preferences,
     * which is an empty string when none is stored. The zip is shared through a FileProvider URI;
     * if building that URI throws, the list stays empty and the method ends without a chooser or
     * an alert.
     */
    private void sendEmailWithLogs() {
        SharedPreferences preferences = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

        String crashEmailBodyString = String.format(Locale.getDefault(), "%s\n%s", ObdeTraManager.sharedManager().systemInformationString(getContext()), preferences.getString("crashLog_332", ""));

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ObdeTraManager.sharedManager().supportEmailAddress()});
        intent.putExtra(Intent.EXTRA_SUBJECT, "ObdeTra Crash");
        intent.putExtra(Intent.EXTRA_TEXT, crashEmailBodyString);


        ArrayList uris = new ArrayList();
        try {
            File zip = new File(FSHelper.applicationDataDirectory()+"/log.zip");
            String authority = String.format("%s.fileprovider", "com.brivivik.androidphone_free");

            uris.add(FileProvider.getUriForFile(getActivity(), authority, zip));

        } catch (Exception e) {
            Log.e(AboutUsSettingsFragment.class.getSimpleName(), "failed to open logs archive.", e);
        }

        if (uris.size() > 0) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType("application/zip");
            intent.setType("text/plain");
            intent.setType("message/rfc822");

            // Checking for a matching app first avoids starting an intent nobody can handle; with
            // no match, an alert is shown instead.
            List<ResolveInfo> appsInfo = getContext().getPackageManager().queryIntentActivities(intent, 0);
            if (appsInfo != null && appsInfo.size() > 0) {
                this.startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.BTN_SHARE_WITH)));
            } else {
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                        .setMessage(R.string.MSG_ERROR_NO_APP_FOUND)
                        .setNegativeButton(R.string.BTN_DISMISS, null).show();
            }
        }
    }

    /**
     * Switches logging in the two request layers and the app logger together, and keeps the send
     * and disable buttons visible only while logging is on, so both buttons always share one
     * visibility.
     */
    private void setEnableLogs(boolean enableLogs) {
        YIRequestHandler.enableLogs(enableLogs);
        SERequestManager.enableLogs(enableLogs);
        Log.setEnableLogs(enableLogs);

        if (!enableLogs) {
            btnDisableLogs.setVisibility(View.GONE);
            btnSendLogs.setVisibility(View.GONE);
        } else {
            btnDisableLogs.setVisibility(View.VISIBLE);
            btnSendLogs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Observable.just(1) emits a single item: compression runs in doOnNext on an io thread, then
     * the consumer receives the item on the main thread, where starting activities and showing
     * dialogs is allowed. Errors are only printed. The subscription is registered with AppDelegate
     * through addDisposable.
     */
    private void startTaskToSendEmailWithLogs() {
        AppDelegate.newInstance().addDisposable(Observable.just(1)
                .subscribeOn(Schedulers.io())
                .doOnNext(integer -> compressLogsInBackground(this))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AboutUsSettingsFragmentLogsSentConsumer(this), Throwable::printStackTrace));
    }

    /**
     * Static entry point for the background step of the log chain.
     */
    static void compressLogsInBackground(AboutUsSettingsFragment fragment) {
        fragment.compressLogs();
    }

    /**
     * Static entry point for the main-thread step, reached once compression has finished.
     */
    static void onLogsCompressed(AboutUsSettingsFragment fragment, Integer integer) {
                    fragment.sendEmailWithLogs();
    }

    /**
     * Plain support email carrying only the system information text, with no attachment.
     */
    private void tapEmailUs() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ObdeTraManager.sharedManager().supportEmailAddress()});
        intent.putExtra(Intent.EXTRA_SUBJECT, "ObdeTra Android");
        intent.putExtra(Intent.EXTRA_TEXT, ObdeTraManager.sharedManager().systemInformationString(getContext()));
        intent.setType("message/rfc822");

        List<ResolveInfo> appsInfo = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        if (appsInfo != null && appsInfo.size() > 0) {
            this.startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.BTN_SHARE_WITH)));
        } else {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(R.string.MSG_ERROR_NO_APP_FOUND)
                    .setNegativeButton(R.string.BTN_DISMISS, null).show();
        }
    }

    /**
     * Counts label taps where each tap comes within 1000 ms of the one before. Example: taps at 0,
     * 600 and 1100 ms give counts 1, 2 and 3; a next tap at 2500 ms is 1400 ms after the last and
     * resets the count to 1. The tenth tap in a burst opens the enable/disable dialog.
     */
    private void tapObdeTraLabel() {
        // On the very first tap the gap below is 0, so the count goes from 0 to 1.
        if (prevTapDate == null) {
            prevTapDate = new Date();
        }

        Date timeStamp = new Date();

        if (timeStamp.getTime() - prevTapDate.getTime() <= 1000) {
            tapsCount++;
        } else {
            tapsCount = 1;
        }
        System.out.println("" + tapsCount);

        prevTapDate = timeStamp;

        // Resetting here means a further tap starts a fresh burst and does not reopen the dialog.
        if (tapsCount >= 10) {
            tapsCount = 0;

            // The current state is read once when the dialog opens; the positive button is
            // labelled for the opposite state and applies it.
            boolean yiLogsEnabled = YIRequestHandler.isLogsEnabled();

            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(R.string.ALERT_ENABLED_DISABLE_LOGS)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .setPositiveButton(yiLogsEnabled ? R.string.LBL_DISABLE_LOGS : R.string.LBL_ENABLE_LOGS, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setEnableLogs(!yiLogsEnabled);
                        }
                    }).show();
        }
    }


    /**
     * Log buttons and the app name label are handled first. For the link buttons a VIEW intent
     * gets a web address; the email button returns early because tapEmailUs builds and starts its
     * own intent.
     */
    @Override
    public void onClick(View v) {
        if (v == txtAppName) {
            tapObdeTraLabel();
        } else if (v == btnDisableLogs) {
            setEnableLogs(false);
        } else if (v == btnSendLogs) {
            startTaskToSendEmailWithLogs();
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            if (v == btnEmailUs) {
                tapEmailUs();
                return;
            } else if (v == btnSilverwizCom) {
                i.setData(Uri.parse("https://www.budgetapp.example"));
            } else if (v == btnTwitter) {
                i.setData(Uri.parse("http://twitter.com/BudgetAppHQ/"));
            } else if (v == btnOnlineHelp) {
                i.setData(Uri.parse("https://support.budgetapp.example/"));
            } else if (v == btnPDFManual) {
                i.setData(Uri.parse("https://www.budgetapp.example/pdf"));
            }

            startActivity(i);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_about_us_settings_activity, container, false);
    }

    /**
     * Static back handler that leaves this screen through the host activity's back handling.
     */
    static void onBackClicked(AboutUsSettingsFragment fragment, View v) {
        fragment.getActivity().onBackPressed();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screenName = "Settings / About & Help";
        view.findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(new AboutUsSettingsFragmentViewClickListener(this));

        this.txtAppVersion = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.txtAppVersion);

        // Tapping the version label only writes a log line.
        this.txtAppVersion.setOnClickListener((v) -> {
            Log.e("about", "click");
        });

        //deal with app version stuff
        try {
            //get the version name, and set it to a label.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // INVISIBLE in the catch branch keeps the label's space in the layout, so the
            // surrounding views do not shift.
            txtAppVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            //in case we can't get an app version name, just set it to invisible and log the error
            txtAppVersion.setVisibility(View.INVISIBLE);
            Log.e("error", "NameNotFoundException: (could not get app version)" + e.getMessage());
        }

        // set icon
        ImageView imageView = (ImageView) view.findViewById(com.brivivik.androidphone_free.R.id.imageView1);
        imageView.setImageResource(com.brivivik.androidphone_free.R.drawable.ic_launcher_demo);

        // set references to buttons
        this.btnEmailUs = view.findViewById(com.brivivik.androidphone_free.R.id.btnEmailUs);
        UiHelper.preventRepeatedClick(btnEmailUs, this);
        this.btnSilverwizCom = view.findViewById(com.brivivik.androidphone_free.R.id.btnSilverwizCom);
        UiHelper.preventRepeatedClick(btnSilverwizCom, this);
        this.btnPDFManual = view.findViewById(com.brivivik.androidphone_free.R.id.btnPDFManual);
        UiHelper.preventRepeatedClick(btnPDFManual, this);
        this.btnTwitter = view.findViewById(com.brivivik.androidphone_free.R.id.btnTwitter);
        UiHelper.preventRepeatedClick(btnTwitter, this);
        this.btnOnlineHelp = view.findViewById(com.brivivik.androidphone_free.R.id.btnOnlineHelp);
        UiHelper.preventRepeatedClick(btnOnlineHelp, this);
        this.btnDisableLogs = view.findViewById(com.brivivik.androidphone_free.R.id.disableLogs);
        UiHelper.preventRepeatedClick(btnDisableLogs, this);
        this.btnSendLogs = view.findViewById(com.brivivik.androidphone_free.R.id.sendLogs);
        UiHelper.preventRepeatedClick(btnSendLogs, this);

        // ObdeTra
        this.txtAppName = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.txtAppName);
        txtAppName.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "GillSansLight.ttf"));
        // The fragment itself handles this label, so onClick routes it to the tap counter.
        txtAppName.setOnClickListener((View.OnClickListener) this);

        // show/hide log functionality
        setEnableLogs(YIRequestHandler.isLogsEnabled());
    }
}
