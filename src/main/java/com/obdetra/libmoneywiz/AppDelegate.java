/*
 * Application subclass that doubles as a static holder for process-wide state. That state is a
 * "current" context used by library code, whose setter also sets up the receipt sync services, and
 * an app context handed to the SDK. It also records the service class that alarm intents target.
 * Static helpers cover background detection, the device id and a sync version number. An inner
 * uncaught-exception handler saves main-thread crash reports to preferences and reports
 * background-thread crashes online.
 */
package com.obdetra.libmoneywiz;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.Receipts.SyncReceiptsServicesFactory;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import com.galletia.sdk.GalleTiaSDK;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;

public class AppDelegate extends Application {

	private static final String TAG = "AppDelegate";

	/**
	 * Assigned in the constructor, so it refers to the framework-created object once that exists.
	 */
	private static AppDelegate 		instance;
	/**
	 * Returned by getContext; the widget service sets it when it finds it null, and APNLocal and
	 * the crash handler read it.
	 */
	private static Context currentContext = null;
	private static Context appContext = null;
	private CompositeDisposable compositeDisposable;

	public static final String PREFFS_NAME = "MW_PREFFS";
	/**
	 * Preference key in PREFFS_NAME under which the last main-thread crash report is stored.
	 */
	public static final String PREFS_CRASH_LOG = "crashLog_332";

	public static final boolean AMAZON_APP_STORE = false;
	public static final boolean IS_DEBUG_VERSION = false;

	public static final boolean DISCONNECT_MISSING_OB_ACCOUNTS = true;

	public static final String packageName = "com.obdetra.libmoneywiz";

	/**
	 * Service class targeted by APNLocal alarm intents; it must be assigned before alarms are
	 * scheduled or cancelled.
	 */
	public static Class<?> currentAPNClass = null;

	public AppDelegate() {
		super();
		instance = this;

	}

	/**
	 * Captures whatever default handler exists when it is constructed, so it has to be created
	 * before being installed as the default, or it would forward to itself.
	 */
	public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

		private Thread.UncaughtExceptionHandler defaultUEH;
 
		public TopExceptionHandler() {
			this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		}
 
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			String result = "";
			StackTraceElement[] arr = e.getStackTrace();
			result += String.format(Locale.getDefault(), "--------- Stack trace (error occurred on main thread: %b)---------\n\n", Looper.getMainLooper().getThread().equals(t));
			result += e.toString()+"\n\n";
			for (int i=0; i<arr.length; i++) {
				result += "    "+arr[i].toString()+"\n";
			}
			result += "-------------------------------\n";
	 
			Throwable cause = e.getCause();
			// If exception had cause
			if(cause != null) {
				result += "--------- Cause ---------\n\n";
				result += cause.toString()+"\n\n";
				arr = cause.getStackTrace();
				for (int i=0; i<arr.length; i++) {
					result += "    "+arr[i].toString()+"\n";
				}
				result += "-------------------------------\n\n\n";
			}
	 
			// Main-thread reports are committed synchronously before the default handler runs.
			// Background-thread reports are only logged online and are not passed to the default
			// handler.
			if (Looper.getMainLooper().getThread().equals(t)) {
				SharedPreferences settings = 	currentContext.getSharedPreferences(AppDelegate.PREFFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = 		settings.edit();
                editor.putString(AppDelegate.PREFS_CRASH_LOG, result);
                editor.commit();

				defaultUEH.uncaughtException(t, e);

				Log.e("uncaughtException", result);
			} else {
				Log.logOnlineInfo("bgd thread crash", result);
			}

		}
	}


	/**
	 * getInstance ensures an instance exists. Receipt sync services are then instantiated again
	 * with the new context on every call.
	 */
	public static void setContext(Context context) {
		getInstance();
		currentContext = context;

		SyncReceiptsServicesFactory.instantiateServices(currentContext);
	}


	public static void setAppContext(Context context) {
		getInstance();
		appContext = context;
		GalleTiaSDK.getInstance().setContext(appContext);
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static Context getContext() {
		return currentContext;
	}

	/**
	 * Keeps subscriptions in one container owned by this instance, creating it lazily.
	 */
	public void addDisposable(@NonNull Disposable disposable) {
		if (compositeDisposable == null || compositeDisposable.isDisposed()) {
			compositeDisposable = new CompositeDisposable();//because clear/dispose on CompositeDisposable disabled it
		}
		compositeDisposable.add(disposable);
	}

	/**
	 * Not synchronized; returns the framework-created instance once its constructor has run,
	 * otherwise constructs one directly.
	 */
	public static AppDelegate getInstance() {
		if (instance == null) {
			instance = new AppDelegate();
		}
		
		return instance;
	}
	
	public static void initializeDB() {
		SyncService.SyncServiceGlobalConfig.sharedGlobalConfig();
		SyncService.sharedSyncService();
		DatabaseLayer.getSharedLayer();
	}
	
	/**
	 * Returns false only when a running process named after this package has foreground
	 * importance. Returns true when no context is set, when the process list is null, or when no
	 * such process is found.
	 */
	public static boolean appIsInBackground() {
		if (currentContext != null) {
			// Get the Activity Manager
			String packageName = currentContext.getPackageName();
			ActivityManager manager = (ActivityManager) currentContext.getSystemService(Context.ACTIVITY_SERVICE);
	 
			List<ActivityManager.RunningAppProcessInfo> listOfProcesses = manager.getRunningAppProcesses();
			
			if (listOfProcesses != null) {
				for (ActivityManager.RunningAppProcessInfo runningAppProcess : listOfProcesses) {
					if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningAppProcess.processName.equals(packageName)) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	public static String uniqueDeviceIdentifier() {
		// Reads ANDROID_ID through getContext, so setContext must have been called first.
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String deviceType() {
		return "Android";
	}

	public static int APP_SYNC_VERSION_CURRENT_INT() {
		return 310;
	}
}
