/*
 * Application subclass that holds process-wide state for the phone app and runs its startup.
 * onCreate stores this instance in a static field, creates the analytics tracker, creates
 * notification channels on Android 8 or later, and hands the application context to the library's
 * AppDelegate. It then passes the rest of startup to AppDelegateOnCreateConsumer on an
 * io-scheduler thread, so onCreate returns early; initializeAsync holds that deferred work.
 * Screens read and write shared UI state here: expanded rows per object type, reconcile flags, the
 * current importer and report, login and signup flags, fonts, the category icon table and the
 * lazily built ad view.
 */
package com.obdetra.androidphone;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.view.LayoutInflater;

import com.PinkiePie;
import com.evernote.android.job.JobManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.obdetra.androidphone.BackgroundSync.BackgroundSyncJobCreator;
import com.obdetra.androidphone.analytics.AnalyticsProvider;
import com.obdetra.androidphone.analytics.Tracker;
import com.obdetra.androidphone.services.AppNotifications;
import com.obdetra.androidphone.services.MWRatingsReminderVC;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA crash reporting: logcat output is limited to this process's pid, the user sees a toast
 * while the report is built, and only the listed fields go into the report, which is delivered by
 * mail.
 */
@ReportsCrashes(
        logcatArguments = { "-t", "100", "-e", "time"},
        logcatFilterByPid = true,
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.GENERATING_REPORT_FILE,
        customReportContent = {
                ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION, ReportField.USER_CRASH_DATE,
                ReportField.USER_EMAIL, ReportField.USER_COMMENT,
                ReportField.BRAND, ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA, ReportField.STACK_TRACE,
        },
        mailTo = "support@app.example"
)
public class AppDelegate extends MultiDexApplication {

	// %03d zero-pads the index to three digits, so index 7 gives category_icon_007 and
	// mw2_category_icon_007; these strings must equal drawable field names, because
	// prepareCategoriesImagesMap looks them up by reflection.
	public static final String CATEGORY_ICON_FILE_NAME_MW1 = "category_icon_%03d";
	public static final String CATEGORY_ICON_FILE_NAME_MW2 = "mw2_category_icon_%03d";
	// The MW1 prefix is a substring of the MW2 prefix, which is why getImgCategoryResourceID
	// strips the MW2 prefix before it tests for the MW1 one.
	public static final String CATEGORY_ICON_FILE_NAME_PREFIX_MW1 = "category_icon_";
	public static final String CATEGORY_ICON_FILE_NAME_PREFIX_MW2 = "mw2_category_icon_";

	// MW2 icons take slots 0..282 of imgCategoryResourceID and MW1 icons take slots 283..474,
	// giving 475 slots in all.
	public static final int ICONS_COUNT_MW2 = 283;
	private static final int ICONS_COUNT_MW1 = 192;

	// Set in onCreate and null before it; getAnalyticsTracker and getContext both depend on
	// onCreate having run.
	private static AppDelegate context;
	private static Tracker tracker = null;
	// Static and shared. initializeAsync fills it with drawable ids keyed by field name, plus the
	// keys image_width and image_height for one sample icon.
	public static Map<String, Integer> categoriesMapResources = new TreeMap<String, Integer>();

	private AdView adView;
	// Both PendingIntents in createWeekAppUnuseNotif use this code; with equal intents, the cancel
	// there matches an alarm set on an earlier launch.
	private static final int requestCode = 1357;

	// Picks which of the five expanded-state maps getExpandedObject and putExpandedObject read or
	// write.
	public enum ExpandedObjectType {
		Account, Budget, Report, StExecutesCount, StExecutesCountInBudget
	}

	private FinanceDataImporter importer;
	private CustomReport report;
	private boolean shouldShowSplash = true;
	private boolean shouldShowLogin;
	private boolean shouldShowSignup;

	public MWRatingsReminderVC getRatingsReminder() {
		return ratingsReminder;
	}

	// The channel is built with default importance and then set to the caller's importance before
	// registration, with green lights and vibration on; below Android 8 nothing happens.
	private void createNotificationChannel(NotificationManager notificationManager, String id, CharSequence name, String descStr, int importance) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(descStr);
			channel.enableLights(true);
			channel.setLightColor(Color.GREEN);
			channel.enableVibration(true);
			channel.setImportance(importance);
			notificationManager.createNotificationChannel(channel);
		}
	}

	// Registers a "default" channel at default importance and a "services" channel at low
	// importance; registering an existing id again is allowed, so this can run on every launch.
	private void createNotificationChannels() {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			createNotificationChannel(notificationManager, "default", getString(R.string.DEFAULT), getString(R.string.DEFAULT_NOTIFICATION_CHANNEL), NotificationManager.IMPORTANCE_DEFAULT);
			createNotificationChannel(notificationManager, "services", getString(R.string.SERVICES), getString(R.string.SERVICES_NOTIFICATION_CHANNEL), NotificationManager.IMPORTANCE_LOW);
		}
	}

	// Each launch cancels the pending reminder and sets a new one-shot alarm seven days ahead that
	// starts the AppNotifications service, so the reminder moves a full week forward instead of
	// stacking.
	private void createWeekAppUnuseNotif()
	{
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent(this, AppNotifications.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// This data URI and requestCode equal the ones used for the alarm below, which is what
		// lets am.cancel find the earlier alarm.
		i.setData(Uri.fromParts("com.obdetra.androidphone", "notifications_id", Integer.toString(0)));
		PendingIntent pi = PendingIntent.getService(this, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			am.cancel(pi);
		} catch (final Exception e) {
			Log.e("Notification", "Error cancelling notification: " + e, e);
		}

		// Example: a launch on the 3rd at 10:00 gives an alarm time of the 10th at 10:00 local
		// time.
		Calendar myAlarmDate = Calendar.getInstance();
		myAlarmDate.add(Calendar.DATE, 7);

		Intent myIntent = new Intent(this, AppNotifications.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.setData(Uri.fromParts("com.obdetra.androidphone", "notifications_id", Integer.toString(0)));

		PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, myIntent, PendingIntent.FLAG_ONE_SHOT);

		// RTC uses wall-clock time and does not wake the device; the alarm is delivered once the
		// device is awake after that time.
		am.set(AlarmManager.RTC, myAlarmDate.getTimeInMillis(), pendingIntent);
	}

	private boolean isInReconcileMode = false;
	// initializeAsync overwrites this from the "ReconcileHelpScreenFirstTime" preference, which
	// defaults to true.
	private boolean reconcileFirstTime = true;

	public boolean isInReconcileMode() {
		return isInReconcileMode;
	}

	public void setInReconcileMode(boolean isInReconcileMode) {
		this.isInReconcileMode = isInReconcileMode;
	}

	public boolean isReconcileFirstTime() {
		return reconcileFirstTime;
	}

	public void setReconcileFirstTime(boolean reconcileFirstTime) {
		this.reconcileFirstTime = reconcileFirstTime;
	}

	// Creates the tracker on first use only; onCreate makes that first call on the main thread, so
	// later callers get the same instance.
	public static Tracker getAnalyticsTracker() {
		if (tracker == null) {
			AnalyticsProvider analyticsProvider = AnalyticsProvider.getInstance(context);
			tracker = analyticsProvider.newTracker("UA-00000000-0");
		}
		
		return tracker;
	}

	private boolean isFirstTimeLoad = true;
	// Each map is keyed by object id; a missing key reads as 0 through getExpandedObject.
	private HashMap<Long, Long> expandedAccounts = new HashMap<Long, Long>();
	private HashMap<Long, Long> expandedBudgets = new HashMap<Long, Long>();
	private HashMap<Long, Long> expandedReports = new HashMap<Long, Long>();
	private HashMap<Long, Long> expandedSt = new HashMap<Long, Long>();
	private HashMap<Long, Long> expandedStBudget = new HashMap<Long, Long>();
	private MWRatingsReminderVC ratingsReminder;

	public boolean isShouldShowSplash() {
		return shouldShowSplash;
	}
	
	// A disposed CompositeDisposable disposes anything added to it at once, so addDisposable
	// replaces it with a fresh one when it is null or disposed.
	private CompositeDisposable compositeDisposable;
	
	public void addDisposable(@NonNull Disposable disposable) {
		if (compositeDisposable == null || compositeDisposable.isDisposed()) {
			compositeDisposable = new CompositeDisposable();
		}
		compositeDisposable.add(disposable);
	}

	@Override
	protected void attachBaseContext(Context context)
	{
		super.attachBaseContext(context);
		// MultiDex.install must run here, before onCreate, so that classes in secondary dex files
		// can be loaded by any later code.
		MultiDex.install(context);
	}

	// If a Standard or Premium subscription is active and no view exists yet, this returns null.
	// Otherwise the ad layout is inflated once and cached, so later calls return the same view
	// even if a subscription becomes active afterwards.
	public AdView getAdView() {
		if (adView == null) {
			if (BillingManager.sharedInstance().isStandardActive() || BillingManager.sharedInstance().isPremiumActive()) {
				return null;
			}

			MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated with no parent, so the caller has to attach the view to its own layout.
			adView = (AdView) inflater.inflate(com.brivivik.androidphone_free.R.layout.component_ads_view, null, false);

			new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("9784C8B91600116820D2997A2771029A").build();

			PinkiePie.DianePie();

			adView.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
				}

				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}
			});
     	}
		
		return adView;
	}

	// The object is built with plain new and gets no base context from the framework; it is not
	// the running application that getContext returns.
	public static AppDelegate newInstance() {
		return new AppDelegate();
	}


	// Runs the startup work deferred from onCreate. ctx must be the running application because it
	// receives all the state; context is passed to JobManager and MWRatingsReminderVC. Any
	// exception propagates to the caller, and the steps after the failing one do not run.
	public static void initializeAsync(AppDelegate ctx, AppDelegate context) throws Exception {

			JobManager.create(context).addJobCreator(new BackgroundSyncJobCreator());

			ctx.prepareCategoriesImagesMap();

			// The parent of the files directory is the app's private data directory; the trailing
			// slash lets the importer append file names directly.
			FinanceDataImporterFactory.FOLDER_APP_DATA = ctx.getFilesDir().getParent() + "/";
			ctx.setReconcileFirstTime(ctx.getSharedPreferences("MW_PREFFS", MODE_PRIVATE).getBoolean("ReconcileHelpScreenFirstTime", true));

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the width and height are decoded and no bitmap is
            // allocated; this one icon's size is stored under image_width and image_height.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(ctx.getResources(), com.brivivik.androidphone_free.R.drawable.category_icon_010, options);
            categoriesMapResources.put("image_width", options.outWidth);
            categoriesMapResources.put("image_height", options.outHeight);

            ctx.createWeekAppUnuseNotif();

			ctx.ratingsReminder = new MWRatingsReminderVC(context);
			ctx.ratingsReminder.updateLaunchTimesCounter();
				
			// FONT_MAIN and FONT_BOLD stay null until this line, so getFontMain and getFontBold
			// return null if they are called before background startup gets here.
			ctx.FONT_MAIN = Typeface.SANS_SERIF;
			ctx.FONT_BOLD = Typeface.create(ctx.FONT_MAIN, Typeface.BOLD);
				
			com.obdetra.libmoneywiz.AppDelegate lib = com.obdetra.libmoneywiz.AppDelegate.getInstance();
			// Replaces the process-wide default handler with the library's TopExceptionHandler;
			// because this is the last step, an exception earlier in this method leaves the
			// previous handler in place.
			Thread.setDefaultUncaughtExceptionHandler(lib.new TopExceptionHandler());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before getAnalyticsTracker, which passes this static field to
		// AnalyticsProvider.
		context = this;

		getAnalyticsTracker();

		/**
		 * Notification channels for Android 8+
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannels();
		}

		com.obdetra.libmoneywiz.AppDelegate.setContext(getApplicationContext());
		com.obdetra.libmoneywiz.AppDelegate.setAppContext(getApplicationContext());

		AppDelegate ctx = this;
        
		// Observable.just emits this instance once, and subscribeOn(io) runs the consumer off the
		// main thread. Errors are only logged, and the subscription is kept in
		// compositeDisposable.
		addDisposable(Observable.just(ctx)
				.subscribeOn(Schedulers.io())
				.subscribe(
						new AppDelegateOnCreateConsumer(ctx),
						error -> android.util.Log.e("Stacktrace: ", error + "")));
	}

	// Package-private entry point that forwards both arguments unchanged to initializeAsync.
	static void initializeAsyncFromOnCreate(AppDelegate ctx, AppDelegate context) throws Exception {
		initializeAsync(ctx, context);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-applies the app's chosen locale through LanguageSwitcherManager after every
		// configuration change.
		LanguageSwitcherManager.sharedManager().contextWithCurrentLocale(this);
	}

	public CustomReport getReport() {
		return report;
	}

	public void setReport(CustomReport report) {
		this.report = report;
	}

	public FinanceDataImporter getImporter() {
		return importer;
	}

	public void setImporter(FinanceDataImporter importer) {
		this.importer = importer;
	}

	// Looks up identifier in the map chosen by objType and turns an absent entry into 0; for
	// example, (Budget, 12) with nothing stored returns 0L, never null.
	public Long getExpandedObject(ExpandedObjectType objType, Long identifier) {
		Long ret = null;
		switch (objType) {
            case Account: {
				ret = expandedAccounts.get(identifier);
				break;
            }
			case Budget: {
				ret = expandedBudgets.get(identifier);
				break;
			}
			case Report: {
				ret = expandedReports.get(identifier);
				break;
			}
			case StExecutesCount: {
				ret = expandedSt.get(identifier);
				break;
			}
			case StExecutesCountInBudget: {
				ret = expandedStBudget.get(identifier);
				break;
			}
		}
		return ret != null ? ret : 0L;
	}

	// With isRemove true the key is deleted and value is ignored; otherwise value replaces any
	// earlier entry for the same identifier.
	public void putExpandedObject(ExpandedObjectType objType, Long identifier, Long value, boolean isRemove) {
		switch (objType) {
            case Account: {
				if (isRemove) {
					expandedAccounts.remove(identifier);
				}
				else {
					expandedAccounts.put(identifier, value);
				}
				break;
            }
			case Budget: {
				if (isRemove) {
					expandedBudgets.remove(identifier);
				}
				else {
					expandedBudgets.put(identifier, value);
				}
				break;
			}
			case Report: {
				if (isRemove) {
					expandedReports.remove(identifier);
				}
				else {
					expandedReports.put(identifier, value);
				}
				break;
			}
			case StExecutesCount: {
				if (isRemove) {
					expandedSt.remove(identifier);
				}
				else {
					expandedSt.put(identifier, value);
				}
				break;
			}
			case StExecutesCountInBudget: {
				if (isRemove) {
					expandedStBudget.remove(identifier);
				}
				else {
					expandedStBudget.put(identifier, value);
				}
				break;
			}
		}
	}
	
	private Typeface FONT_MAIN = null;
	private Typeface FONT_BOLD = null;
	
	public Typeface getFontMain() {
		return FONT_MAIN;
	}
	
	public Typeface getFontBold() {
		return FONT_BOLD;
	}
	
	public static AppDelegate getContext() {
		return context;
	}


	// Slots whose drawable lookup fails keep the default 0.
	public final int[] imgCategoryResourceID = new int[ICONS_COUNT_MW2 + ICONS_COUNT_MW1];

	// No bounds check: index must lie in 0..474, or ArrayIndexOutOfBoundsException is thrown.
	public int getImgCategoryResourceID(int index) {
		return imgCategoryResourceID[index];
	}

	// MW2 icons fill the first slots, MW1 icons follow after them
	private void prepareCategoriesImagesMap() {
		// Each name is resolved as a static field of the generated R.drawable class. A missing
		// field is logged and its slot stays 0, and the loop moves on to the next index.
		for( int i = 0; i < ICONS_COUNT_MW2; i++ ) {
			try {
				final Class<?> res = com.brivivik.androidphone_free.R.drawable.class;
				final String fieldName = String.format(Locale.US, CATEGORY_ICON_FILE_NAME_MW2, i);
				final Field field = res.getField(fieldName);
				final int id = field.getInt(null);
				imgCategoryResourceID[i] = id;
				categoriesMapResources.put(fieldName, id);
			}
			catch (final Exception e) {
				Log.e("error", "Failure to get drawable id.", e);
			}
		}
		for( int i = ICONS_COUNT_MW2; i < ICONS_COUNT_MW2 + ICONS_COUNT_MW1; i++ ) {
			try {
				final Class<?> res = com.brivivik.androidphone_free.R.drawable.class;
				// MW1 names restart at 000: slot 283 maps to category_icon_000 and slot 474 maps
				// to category_icon_191.
				final String fieldName = String.format(Locale.US, CATEGORY_ICON_FILE_NAME_MW1, i - ICONS_COUNT_MW2);
				final Field field = res.getField(fieldName);
				final int id = field.getInt(null);
				imgCategoryResourceID[i] = id;
				categoriesMapResources.put(fieldName, id);
			}
			catch (final Exception e) {
				Log.e("error", "Failure to get drawable id.", e);
			}
		}
	}

	// Turns an icon file name into a drawable id by deriving a slot index. For example,
	// mw2_category_icon_010.png gives slot 10, and category_icon_005.png gives 5 + 283 = slot 288.
	// A null name returns 0, while a name that does not parse falls back to slot 0, the first MW2
	// icon.
	public int getImgCategoryResourceID(String catImgName) {
		if (catImgName == null) {
			return 0;
		}
		
		String modifiedCatImgName = catImgName;
		modifiedCatImgName = modifiedCatImgName.replace(".png", "");
		// The MW2 prefix has to be stripped first: it contains the MW1 prefix, so testing MW1
		// first would read an MW2 name as an MW1 one.
		modifiedCatImgName = modifiedCatImgName.replace(CATEGORY_ICON_FILE_NAME_PREFIX_MW2, "");
		int id = 0;
	    try {
			if( modifiedCatImgName.contains(CATEGORY_ICON_FILE_NAME_PREFIX_MW1)) {
				modifiedCatImgName = modifiedCatImgName.replace(CATEGORY_ICON_FILE_NAME_PREFIX_MW1, "");
				id = Integer.parseInt(modifiedCatImgName) + ICONS_COUNT_MW2;
			}
			else {
				id = Integer.parseInt(modifiedCatImgName);
			}
	    }
	    catch (Exception e) {
	    	id = 0;
	    }
	    
		return imgCategoryResourceID[id];
	}

	public boolean getShouldShowLogin() {
		return shouldShowLogin;
	}

	public void setShouldShowLogin(boolean shouldShowLogin) {
		this.shouldShowLogin = shouldShowLogin;
	}

	public boolean getShouldShowSignup() {
		return shouldShowSignup;
	}
	
	public void setShouldShowSignup(boolean shouldShowSignup) {
		this.shouldShowSignup = shouldShowSignup;
	}
}
