/*
 * Base activity that adds an app lock, ad placement and app-wide dialogs on top of swipe-back
 * navigation. onPause schedules a delayed check on a shared single-thread worker. Once the app is
 * off screen or the display is off, that check records a static deactivation time and marks the
 * next resume as a return from background. onResume then asks checkIfPasswordScreenNeedsEnabled
 * whether the stored timeout has passed, and if so overlays a password view on the content root.
 * The lock flag, the last resumed activity, the deactivation time and the list of pending on-top
 * dialogs are all static, so every subclass instance shares them.
 */
package com.obdetra.androidphone.CustomObjects.CustomActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.PinkiePie;
import com.google.android.gms.ads.AdView;
import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection.PinPasswordFragment;
import com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection.ViewPasswordProtection;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CustomActivity.SwipeToBack.App.SwipeBackActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.Helpers.ImageListViewControllerHelper;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses inherit the lock, ad and dialog behaviour. Any subclass whose screens can reach the
 * free-version limits alert must override presentSubscriptionsSettings, because the base version
 * throws.
 */
@SuppressLint({ "Registered", "NewApi" })
public class ProtectedActivity extends SwipeBackActivity implements
		NotificationObserver, ViewPasswordProtection.OnProtectionPasswordListener,
		PinPasswordFragment.OnPinPasswordScreenListener {
	/**
	 * Log tag for this class.
	 */
	private static final String TAG = "ProtectedActivity";

	/**
	 * With this extra key will be set whether activity is a modal.
	 */
	public static final String EXTRA_OPEN_AS_MODAL = "EXTRA_OPEN_AS_MODAL";

	/**
	 * Request code for activities that can select currency.
	 */
	protected static final int ACTIVITY_RESULT_SELECT_CURRENCY = 574;

	/**
	 * Request code for disabling the password.
	 */
	protected static final int ACTIVITY_RESULT_DISABLE_PASSWORD = 575;

	/**
	 * {@link DialogOnTopListener}.
	 */
	private DialogOnTopListener mDialogOnTopListener;

	/**
	 * {@link ConfigurationChangedListener}.
	 */
	private ConfigurationChangedListener mConfigurationChangedListener;

	// Static, so it reads true in every activity while any one of them shows the password overlay.
	// showPasswordScreen sets it. hidePasswordScreen and dismissViewProtection clear it, and
	// showPasswordScreen also clears it when it replaces this activity's own overlay.
	protected static boolean passwordScreenVisible;

	public static boolean isPasswordScreenVisible() {
		return passwordScreenVisible;
	}

	// Overlay that showPasswordScreen adds to the content root, kept so hidePasswordScreen and
	// dismissViewProtection can remove that same view later.
	private ViewPasswordProtection viewProtection;

	// Starts true, so the first activity after process start goes through the lock check.
	// checkIfPasswordScreenNeedsEnabled resets it to false on entry, and the delayed background
	// check in onPause sets it back.
	private static boolean comesFromBackground = true;
	// Time the app was judged to have left the foreground. It stays null until the first
	// background check, and a null value makes the lock show at once.
	private static Date deactivationDate;

	// Last activity to resume, set in onResume. Delayed dialogs are built on it rather than on the
	// activity that queued them, so they appear on whatever screen is current.
	static Activity topMostActivity;

	// A single shared thread runs every delayed background check, so checks from several
	// activities pausing in a row run one after another, never at the same time.
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	// Static list of dialogs that are queued or on screen, identified by their message and button
	// labels. It is created lazily on the first add.
	private static List<DisplayOnTopDataHolder> listHolders = null;

	// Wraps the incoming context so that resources resolve in the language chosen in the app
	// rather than the device locale; this has to happen here, before any resource lookup.
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageSwitcherManager.sharedManager()
				.contextWithCurrentLocale(newBase));
	}

	protected PinPasswordFragment pinScreen;
	private AlertDialog dialogMultiplePlatforms;
	// One listener instance serves the three buttons of the multiple-platforms sheet, and it
	// dismisses the dialog stored in dialogMultiplePlatforms.
	private MwAvailableOnMultiplePlatformsActionSheetListener mwAvailableOnMultiplePlatformsActionSheetListener = new MwAvailableOnMultiplePlatformsActionSheetListener();
	// Keeps a second multiple-platforms alert from stacking on an open one. The alert's dismiss
	// listener resets it.
	protected boolean isAlertTellUserAboutSyncDialogDisplayed = false;
	// Subclasses set this on the root screen. It decides whether pop-to-root and data-deleted
	// events finish the activity or keep it.
	protected boolean isMainWindow = false;
	protected boolean isPerformingTask = false;
	protected boolean focusCameFromDefaultKeyboard;

	public boolean getFocusCameFromDefaultKeyboard() {
		return focusCameFromDefaultKeyboard;
	}

	public void setFocusCameFromDefaultKeyboard(
			boolean focusCameFromDefaultKeyboard) {
		this.focusCameFromDefaultKeyboard = focusCameFromDefaultKeyboard;
	}

	// Used only as an entry point to the shared static list; the four fields of this instance
	// itself stay null.
	protected DisplayOnTopDataHolder displayOnTopDataHolder = new DisplayOnTopDataHolder();

	// Record of one on-top dialog's message and its positive, neutral and negative button labels.
	// Two records match only when all four strings compare equal through safeEquals.
	private class DisplayOnTopDataHolder {
		private String message;
		private String possitiveButton;
		private String neutralButton;
		private String negativeButton;

		/**
		 * Returns false without adding when a matching entry already exists. A second request for
		 * the same dialog, while the first is still pending or on screen, is therefore dropped.
		 * Example: two calls with message "X" and cancel label "OK" store one entry, and the
		 * second call returns false.
		 */
		public boolean addDisplayOnTopDataHolder(String message,
				String possitiveButton, String neutralButton,
				String negativeButton) {
			if (listHolders == null)
				listHolders = new ArrayList<ProtectedActivity.DisplayOnTopDataHolder>();

			for (DisplayOnTopDataHolder holder : listHolders) {
				if (ObdeTraManager.safeEquals(holder.message, message)
						&& ObdeTraManager.safeEquals(holder.possitiveButton,
								possitiveButton)
						&& ObdeTraManager.safeEquals(holder.neutralButton,
								neutralButton)
						&& ObdeTraManager.safeEquals(holder.negativeButton,
								negativeButton))
					return false;
			}

			DisplayOnTopDataHolder holder = new DisplayOnTopDataHolder();
			holder.message = message;
			holder.possitiveButton = possitiveButton;
			holder.neutralButton = neutralButton;
			holder.negativeButton = negativeButton;

			listHolders.add(holder);
			return true;
		}

		/**
		 * Removes the first matching entry by its position and returns true, or returns false when
		 * nothing matches. The listener argument plays no part in the match. The list must already
		 * exist, which an earlier add ensures.
		 */
		public boolean removeDisplayOnTopDataHolder(String message,
				String possitiveButton, String neutralButton,
				String negativeButton,
				DialogInterface.OnClickListener dialogOptionListener) {
			int index = 0;
			for (DisplayOnTopDataHolder holder : listHolders) {
				if (ObdeTraManager.safeEquals(holder.message, message)
						&& ObdeTraManager.safeEquals(holder.possitiveButton,
								possitiveButton)
						&& ObdeTraManager.safeEquals(holder.neutralButton,
								neutralButton)
						&& ObdeTraManager.safeEquals(holder.negativeButton,
								negativeButton)) {
					// The method returns right after the removal, so the loop never advances over
					// the changed list.
					listHolders.remove(index);
					return true;
				}
				index++;
			}
			return false;
		}
	}

	private class MwAvailableOnMultiplePlatformsActionSheetListener
			implements ActionSheetLikeViewButtons.OnActionSheetListener {

		/**
		 * The index follows the order of the titles set in
		 * showObdeTraIsAvailableOnManyPlatformsAlertIfNeeded: 0 for remind later, 1 for open
		 * website, 2 for dismiss.
		 */
		@Override
		public void onActionSheetClickedButtonAtIndex(
				ActionSheetLikeViewButtons actionSheetLikeViewButtons, int index) {
			if (index == 0) {
				// Remind later passes 10 to the manager's threshold increase. The alert is
				// postponed by that count of transactions instead of being turned off.
				ObdeTraManager.sharedManager()
						.increaseTransactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlertByNextCountOfTransactions(10);
			} else if (index == 1) {
				// Open website and Dismiss both record the dismissal flag.
				// checkShowObdeTraIsAvailableOnManyPlatformsAlertIfNeeded reads this flag and
				// stops offering the alert.
				ObdeTraManager.sharedManager()
						.setDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert(
								true);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://app-website.example"));
				startActivity(browserIntent);
			} else if (index == 2) {
				ObdeTraManager.sharedManager()
						.setDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert(
								true);
			}

			// Every button path closes the dialog. Its dismiss listener then clears
			// isAlertTellUserAboutSyncDialogDisplayed.
			dialogMultiplePlatforms.dismiss();
		}

		@Override
		public void onActionSheetClickedCancelButton(
				ActionSheetLikeViewButtons actionSheetLikeViewButtons) {
			dialogMultiplePlatforms.dismiss();
		}

	}

	// Reported to the analytics tracker only at the end of this class's onCreate. It must be set
	// before then, for example in a field initializer, or no screen name is sent.
	protected String screenName = null;

	/**
	 * Hook for subclasses to adjust their layout after the ad banner was
	 * placed.
	 */
	protected void adjustViewForBanner() {

	}

	// The check runs 700 ms after the pause. When the pause only comes from moving to another of
	// the app's activities, that activity is in the foreground by then and the lock timer is not
	// started.
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();

		Runnable checkBackgroundTask = new Runnable() {
			@Override
			public void run() {
				boolean isScreenOn;
				// isScreenOn is used below API 20, and isInteractive from API 20 on.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
					isScreenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE))
							.isScreenOn();
				} else {
					isScreenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE))
							.isInteractive();
				}

				if (appIsInBackground() || !isScreenOn) {

					// The stored time is taken when the check runs, about 700 ms after the pause,
					// and then moved back by 3 ms.
					Calendar c = Calendar.getInstance();
					Date currentDate = new Date();
					c.setTime(currentDate);
					c.add(Calendar.MILLISECOND, -3);
					deactivationDate = c.getTime();
					// Marks the next resume, in whichever activity it happens, as a return from
					// background.
					comesFromBackground = true;
				}
			}
		};

		worker.schedule(checkBackgroundTask, 700, TimeUnit.MILLISECONDS);
	};

	// Scans the running processes. It reports the app as in the foreground only when a process
	// with this package's name has foreground importance; any other importance, or no match at
	// all, counts as background.
	private boolean appIsInBackground() {
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getPackageName();
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				if (processInfo.processName.equals(packageName)) {
					isInBackground = false;
				}
			}
		}

		return isInBackground;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the password overlay is shown, so the lock cannot be closed by
		// going back.
		if (passwordScreenVisible) {
			return;
		}
		super.onBackPressed();

		final Bundle bundle = getIntent().getExtras();
		// An activity opened with EXTRA_OPEN_AS_MODAL set to true closes with a slide-up pair that
		// mirrors the opening animation set in onCreate.
		if (bundle != null && bundle.getBoolean(EXTRA_OPEN_AS_MODAL, false) == true) {
			this.overridePendingTransition(R.anim.slide_out_up,
					R.anim.slide_in_up2);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mConfigurationChangedListener != null) {
			mConfigurationChangedListener.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Whether the ad banner should be visible.
	 */
	public boolean isAdBannedShouldBeVisible() {
		// Ads show only in non-modal activities, and only when neither the premium tier nor the
		// standard tier is active.
		return (isModalActivity == false)
				&& (!BillingManager.sharedInstance().isPremiumActive())
				&& !(BillingManager.sharedInstance().isStandardActive());
	}
	
	// Waits 5000 ms, refreshes the subscription state, then places the banner in the view last
	// given to setContentView. The callback's two flags are ignored, because loadAdInView reads
	// the billing state again. contentView must be a ViewGroup by the time the delay ends.
	protected void loadAd() {
		final int millisecondsSlept = 5000;
		new Handler().postDelayed(() -> BillingManager.sharedInstance()
				.checkActiveSubscriptions((premiumActive, standardActive) -> loadAdInView((ViewGroup) contentView)),
				millisecondsSlept);
	}
	
	// When ads apply, the work is posted to the parent so it runs on the UI thread after pending
	// layout. The shared banner from the application is first detached from any previous parent,
	// since a view can have only one parent. It is then added at the bottom of a RelativeLayout
	// parent. When ads do not apply, the shared banner is only hidden.
	protected void loadAdInView(final ViewGroup viewParent) {
		final ViewGroup currentViewParent = viewParent;
		if (isAdBannedShouldBeVisible()) {
			viewParent.post(new Runnable() {
				@Override
				public void run() {
					AdView currentAdView = ((AppDelegate) getApplication()).getAdView();

					if (currentAdView != null) {
						if (currentAdView.getParent() != null) {
							((ViewGroup) currentAdView.getParent()).removeView(currentAdView);
						}
					}

					
					RelativeLayout.LayoutParams params = null;
					if (currentViewParent instanceof RelativeLayout) {
						params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						
						// the last full-height child is placed above the banner
						int i = currentViewParent.getChildCount() - 1;
						do
						{
							View view = currentViewParent.getChildAt(i);
							if(view != null)
							{
								android.view.ViewGroup.LayoutParams paramsChild = view.getLayoutParams();							
								if (paramsChild.height == RelativeLayout.LayoutParams.MATCH_PARENT
										&& paramsChild instanceof RelativeLayout.LayoutParams) 
								{
									RelativeLayout.LayoutParams paramFillParent = (RelativeLayout.LayoutParams) paramsChild;
									// The rule refers to R.id.adView, so it only takes effect when
									// the shared banner carries that id.
									paramFillParent.addRule(RelativeLayout.ABOVE, R.id.adView);
									view.setLayoutParams(paramFillParent);
									
									break;
								}							
							}		
						} while (--i > 0);
						
						// Called only for RelativeLayout parents, after the anchoring and before
						// the banner is added.
						adjustViewForBanner();
					}					
					else {
						// Any other parent type leaves params null, so the banner is not added
						// below.
						Log.e(TAG, "loadAdInView, other type of viewParent");
					}
					
					if (currentViewParent != null && currentAdView != null && params != null) {
						// Any exception from adding the banner is caught here, so it does not
						// propagate out of the posted runnable.
						try {	
							currentViewParent.addView(currentAdView, params);
						} catch (Exception e) {

						}
					}
				}
			});
		}
		else {
			AdView currentAdView = AppDelegate.getContext().getAdView();
			if (currentAdView != null) {
	  	  		currentAdView.setVisibility(View.GONE);
	  	  	}		
		}
	}

	// Returns true at most once per return from background. The flag is cleared on entry, so other
	// activities resuming in the same session get false. The lock is needed when a password is set
	// and either no deactivation time exists or the whole seconds elapsed reach the timeout.
	// Example: with a timeout of 60 s, 59.9 s away gives 59 and no lock, while 60.2 s away gives
	// 60 and the lock.
	protected boolean checkIfPasswordScreenNeedsEnabled() {
		if (comesFromBackground == true) // if this is first activity after
											// resume
		{
			comesFromBackground = false;
			// if there is a password check if we exceeded the interval

			if (ObdeTraManager.sharedManager().getUser()
					.getProtectionPassword() != null
					&& ObdeTraManager.sharedManager().getUser()
							.getProtectionPassword().length() > 0) {
				boolean displayPSSreen = false;

				// With no recorded time, as on a cold start, the lock shows at once and the
				// current time is stored.
				if (deactivationDate == null) {
					deactivationDate = new Date();
					displayPSSreen = true;

				} else {

					Date currentDate = new Date();
					long diff = currentDate.getTime()
							- deactivationDate.getTime();

					// Integer division drops partial seconds. abs makes a clock set backwards
					// count as elapsed time too.
					if (Math.abs(diff / 1000) >= ObdeTraManager.sharedManager()
							.getUser().getAppSettings()
							.getProtectionTimeout().intValue()) {
						displayPSSreen = true;
					}
				}

				// A return from the camera, gallery or crop screen that this activity started is
				// not treated as leaving the app. The saved request code is reset so that only
				// that one return is excused.
				if (displayPSSreen) {					
					// request codes used when picking an image
					if (activityStartedForResultCode == ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO
							|| activityStartedForResultCode == ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE
							|| activityStartedForResultCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE) {

						activityStartedForResultCode = -1;

						Log.e(TAG, "Activity started for image pick, not showing password screen");
						return false;
					} else {
						return true;
					}					
				} else {
					if (isPasswordScreenVisible()) {
						Log.e(TAG, "password screen already visible");
					} else {
						Log.e(TAG, "the timeout for password hasn't expired yet");
					}
				}
			}

		}

		return false;
	}

	// topMostActivity is updated first so that delayed dialogs target this activity. FLAG_SECURE
	// is set whenever a protection password exists, which keeps the window out of screenshots and
	// the recent-apps thumbnail.
	@Override
	public void onResume() {
		super.onResume();
		
		PinkiePie.DianePie();
		
		topMostActivity = this;

		// The resubmission runs only on a return from background, and before the lock check clears
		// that flag.
		if (comesFromBackground == true) {
			ObdeTraManager.sharedManager().reSubmitSubscriptionInfoToSilverWizIfNeeded();
		}

		// Skipped until the library context is set, which onCreate does, because the user lookups
		// below depend on it.
		if (com.obdetra.libmoneywiz.AppDelegate.getContext() != null) {
			if (ObdeTraManager.sharedManager().getUser()
					.getProtectionPassword() != null
					&& ObdeTraManager.sharedManager().getUser()
							.getProtectionPassword().length() > 0) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}

			// When the lock flag is already set, showPasswordScreen replaces this activity's own
			// overlay if it has one. It adds no overlay here when the flag was set by another
			// activity.
			if (checkIfPasswordScreenNeedsEnabled() || isPasswordScreenVisible()) {
				showPasswordScreen(false);
			}
		}

		GraphicsHelper
				.applyCustomGraphicsOnActivity(this, findViewById(R.id.viewParent));
	}

	public interface ConfigurationChangedListener {
		public void onConfigurationChanged(Configuration configuration);
	}

	public void setConfigurationChangedListener(
			ConfigurationChangedListener configurationChangedListener) {
		mConfigurationChangedListener = configurationChangedListener;
	}

	// Last request code passed to startActivityForResult, or -1 for none. The lock check reads it
	// to excuse returns from image picking.
	private int activityStartedForResultCode = -1;

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		activityStartedForResultCode = requestCode;
		super.startActivityForResult(intent, requestCode);
	}

	public interface DialogOnTopListener {
		public void dialogDismissed();
	}

	// Queues a one-button dialog. A duplicate of a pending dialog is dropped. Otherwise a new
	// thread sleeps for the delay and hands the dialog to the UI thread, where it is built on
	// topMostActivity. Pressing the button removes the entry, so the same dialog can be queued
	// again later. An interrupted sleep makes the dialog show early.
	public void displayDialogOnTop(int displayAfterMilisecondsDelay,
			final String message, final int cancelButton) {
		if (!displayOnTopDataHolder.addDisplayOnTopDataHolder(message, null,
				null, getResources().getString(cancelButton)))
			return;

		Thread thread = new Thread() {
			public void run() {
				try {
					Thread.sleep(displayAfterMilisecondsDelay);
				} catch (InterruptedException e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// When topMostActivity is finishing, no dialog is built and its entry
							// stays in the list.
							if (!topMostActivity.isFinishing()) {
								new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(topMostActivity)
										.setMessage(message.trim())
										.setPositiveButton(
												cancelButton,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														ProtectedActivity.this.displayOnTopDataHolder
																.removeDisplayOnTopDataHolder(
																		message,
																		null,
																		null,
																		getResources()
																				.getString(
																						cancelButton),
																		null);
													}
												}).show();
							}
						} catch (Exception e) {
							Log.e(TAG,
									"displayDialogOnTop, Error occured while trying to display an AlertDialog on top most");
						}
					}
				});
			}
		};
		thread.start();
	}

	// Two-button variant. The cancel label goes on the negative button, and both labels form part
	// of the duplicate key. Either button removes the entry and then forwards the click to
	// dialogOptionListener, which must not be null.
	public void displayDialogOnTop(int displayAfterMilisecondsDelay,
			final String message, final int cancelButton,
			final int positiveButton,
			final DialogInterface.OnClickListener dialogOptionListener) {
		if (!displayOnTopDataHolder.addDisplayOnTopDataHolder(message,
				getResources().getString(positiveButton), null,
				getResources().getString(cancelButton)))
			return;
		Thread thread = new Thread() {
			public void run() {
				try {
					Thread.sleep(displayAfterMilisecondsDelay);
				} catch (InterruptedException e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (!topMostActivity.isFinishing()) {
								new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(topMostActivity)
										.setMessage(message.trim())
										.setNegativeButton(
												cancelButton,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														ProtectedActivity.this.displayOnTopDataHolder
																.removeDisplayOnTopDataHolder(
																		message,
																		getResources()
																				.getString(
																						positiveButton),
																		null,
																		getResources()
																				.getString(
																						cancelButton),
																		dialogOptionListener);
														dialogOptionListener
																.onClick(
																		dialog,
																		which);
													}
												})
										.setPositiveButton(
												positiveButton,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														ProtectedActivity.this.displayOnTopDataHolder
																.removeDisplayOnTopDataHolder(
																		message,
																		getResources()
																				.getString(
																						positiveButton),
																		null,
																		getResources()
																				.getString(
																						cancelButton),
																		dialogOptionListener);
														dialogOptionListener
																.onClick(
																		dialog,
																		which);
													}
												}).show();
							}
						} catch (Exception e) {
							Log.e(TAG,
									"displayDialogOnTop, Error occured while trying to display an AlertDialog on top most");
						}
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Displays on top most activity an alert dialog with the supplied message
	 * and title, while the top level activity is the one calling. Similar to
	 * AlertDialog.Builder
	 * 
	 * @param displayAfterMilisecondsDelay
	 *            - while the app at top level, after the delay perform the view
	 *            operation on top most activity
	 * @param message
	 *            - Message to be displayed
	 * @param cancelButton
	 *            - String resource for dismiss dialog button
	 */
	
	public void displayDialogOnTop(int displayAfterMilisecondsDelay,
			final String message, final int cancelButton,
			final DialogOnTopListener dialogOnTopListener) {
		// The listener is kept in a field and read only when the dialog is built after the delay.
		// A later call of this overload before then replaces it.
		if (!displayOnTopDataHolder.addDisplayOnTopDataHolder(message, null,
				null, getResources().getString(cancelButton)))
			return;
		mDialogOnTopListener = dialogOnTopListener;
		Thread thread = new Thread() {
			public void run() {
				try {
					Thread.sleep(displayAfterMilisecondsDelay);
				} catch (InterruptedException e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (!topMostActivity.isFinishing()) {
								new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(topMostActivity)
										.setMessage(message.trim())
										.setPositiveButton(
												cancelButton,
												mDialogOnTopListener != null ? new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														ProtectedActivity.this.displayOnTopDataHolder
																.removeDisplayOnTopDataHolder(
																		message,
																		null,
																		null,
																		getResources()
																				.getString(
																						cancelButton),
																		null);
														mDialogOnTopListener
																.dialogDismissed();
													}
												}
												:
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														ProtectedActivity.this.displayOnTopDataHolder
																.removeDisplayOnTopDataHolder(
																		message,
																		null,
																		null,
																		getResources()
																				.getString(
																						cancelButton),
																		null);
													}
												}).show();
							}
						} catch (Exception e) {
							Log.e(TAG,
									"displayDialogOnTop, Error occured while trying to display an AlertDialog on top most");
						}
					}
				});
			}
		};
		thread.start();
	}

	// Inflates the layout and passes the resulting view on. Every content path therefore ends in
	// setContentView(View), where contentView is recorded for ad placement.
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = getWindow().getLayoutInflater();
		setContentView(inflater.inflate(layoutResID, null));
	}

	// Held while the limits alert is open, so repeated calls do not stack another alert. It is
	// cleared on dismiss.
	private AlertDialog alertDialogFreeVersion = null;

	/*
	 * Checks if there are premiumFeturesLimitsReached for accounts/budgets etc.
	 * Usually this method needs to be called and returning true when trying to
	 * add accounts/budgets or any other arbitrary item that is subject of
	 * limits
	 * 
	 * @param forTransactions
	 * 
	 * @param forScheduledTransaction
	 * 
	 * @param forBudget
	 * 
	 * @return true if there are :(
	 */
	public boolean showFreeVersionLimitsAlertIfNeededForAccounts(
			boolean forTransactions, boolean forScheduledTransaction,
			boolean forBudget) {
		// Each flag turns on one of three limit checks in the manager, and with all flags false
		// the result is false. The result is returned even when the alert is not shown because one
		// is already open, so callers still block the add.
		boolean limitsReached = false;
		ObdeTraManager manager = ObdeTraManager.sharedManager();

		limitsReached = (forTransactions ? manager
				.isAccountsLimitReached() : false)
				|| (forScheduledTransaction ? manager
						.isBudgetsLimitReached() : false)
				|| (forBudget ? manager.isScheduledTransactionsLimitReached()
						: false);
		if (limitsReached) {
			if (alertDialogFreeVersion == null) {
				alertDialogFreeVersion = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
						.setMessage(com.obdetra.libmoneywiz.R.string.ALERT_UNLOCK_PREMIUM_TO_REMOVE_LIMITS)
						.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
						.setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_SUBSCRIBE,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Subscribe goes to the subclass override.
										presentSubscriptionsSettings();

									}
								}).show();

				alertDialogFreeVersion
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								alertDialogFreeVersion.dismiss();
								alertDialogFreeVersion = null;
							}
						});
			}
		}

		return limitsReached;
	}

	// The default throws, so any subclass whose screens can show the limits alert must override
	// this.
	protected void presentSubscriptionsSettings() {
		throw new RuntimeException(
				"Subclass of ProtectedActivity should implement this method: presentSubscriptionsSettings().");
	}

	// Returns whether the conditions hold, even when no alert is shown because one is already
	// open.
	protected boolean checkShowObdeTraIsAvailableOnManyPlatformsAlertIfNeeded() {
		boolean shouldShow = ObdeTraManager.sharedManager()
				.currentUserHasAtLeast50TransactionsAndAtLeastOneOfThemIs14DaysOldAndUserIsNotLoggedWithSyncAccount()
				&& !ObdeTraManager
						.sharedManager()
						.isDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert();
		if (shouldShow && !isAlertTellUserAboutSyncDialogDisplayed) {
			showObdeTraIsAvailableOnManyPlatformsAlertIfNeeded();
		}
		return shouldShow;
	}

	// Builds the sheet with three titles. Their order matches the indexes that the sheet listener
	// handles.
	protected void showObdeTraIsAvailableOnManyPlatformsAlertIfNeeded() {
		String message = getResources().getString(
				com.obdetra.libmoneywiz.R.string.ALERT_MW_WITH_SYNC);

		ActionSheetLikeViewButtons view = new ActionSheetLikeViewButtons(this);
		int[] actionsArray = new int[] { com.obdetra.libmoneywiz.R.string.BTN_REMIND_ME_LATER,
				com.obdetra.libmoneywiz.R.string.BTN_OPEN_WEBSITE, com.obdetra.libmoneywiz.R.string.BTN_DISMISS };
		view.setButtonTitles(actionsArray);
		view.setOnActionSheetListener(mwAvailableOnMultiplePlatformsActionSheetListener);
		view.setTag("CUSTOM");

		// Set before show, so a check arriving while the alert is being shown does not open a
		// second one.
		isAlertTellUserAboutSyncDialogDisplayed = true;

		dialogMultiplePlatforms = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setTitle(
				message).setView(view).show();

		dialogMultiplePlatforms
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						isAlertTellUserAboutSyncDialogDisplayed = false;
						dialogMultiplePlatforms.dismiss();
					}
				});
	}

	// Expects the first child of the content root to be a RelativeLayout, and removes the overlay
	// without animation.
	protected void hidePasswordScreen() {
		ViewGroup rootView = (ViewGroup) getWindow().
				getDecorView().findViewById(android.R.id.content);
		RelativeLayout contentView = (RelativeLayout) rootView.getChildAt(0);
		
		contentView.removeView(viewProtection);
		passwordScreenVisible = false;
	}

	// Shows the PIN screen as a fragment added to R.id.viewParent, after hiding the shared banner.
	// View mode 3 is added without the slide-in animation, and every other mode animates. The
	// fragment reports back through onDismissCalled, which removes it.
	public void showPassword(int viewMode) {
		AppDelegate currentApp = (AppDelegate) getApplication();
		if (isAdBannedShouldBeVisible()) {
			AdView currentAdView = currentApp.getAdView();
			if (currentAdView != null)
				currentAdView.setVisibility(View.GONE);
		}

		pinScreen = new PinPasswordFragment();
		pinScreen.setOnPinPasswordScreenListener(this);
		Bundle arguments = new Bundle();
		arguments.putInt("EXTRA_VIEW_MODE", viewMode);
		pinScreen.setArguments(arguments);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		if (viewMode != 3) {
			fragmentTransaction.setCustomAnimations(R.animator.slinde_in_object_animator,
					R.animator.slinde_in_object_animator);
		}
		fragmentTransaction.add(R.id.viewParent, pinScreen);
		fragmentTransaction.commit();
	}

	// Hides the banner and flattens the top bar, then adds a ViewPasswordProtection overlay to the
	// root RelativeLayout. The overlay's elevation is one above the default, so it draws over the
	// top bar. If this activity's own overlay is already attached, it is removed and replaced with
	// a fresh one. Swipe-back is disabled while the lock shows.
	protected void showPasswordScreen(boolean ignoreExistentPasswordScreenVisible) {
		AppDelegate currentApp = (AppDelegate) getApplication();
		if (isAdBannedShouldBeVisible()) {
			AdView currentAdView = currentApp.getAdView();
			if (currentAdView != null)
				currentAdView.setVisibility(View.GONE);
		}
		ViewGroup rootView = (ViewGroup) getWindow().getDecorView()
				.findViewById(android.R.id.content);
		final RelativeLayout contentView = (RelativeLayout) rootView
				.getChildAt(0);
		if (contentView != null) {
			View topBar = contentView.findViewById(R.id.viewTopBar);
			if (topBar != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					topBar.setElevation(0);
				}
			}
		}
		if (passwordScreenVisible) {
			if (this.viewProtection != null
					&& contentView != null
					&& contentView.indexOfChild(this.viewProtection) >= 0) {
				passwordScreenVisible = false;
				contentView.removeView(this.viewProtection);
			}
		}

		if (passwordScreenVisible == false || ignoreExistentPasswordScreenVisible) {
			viewProtection = new ViewPasswordProtection(this);
			viewProtection.setOnProtectionPasswordListener(this);
			// Tells the overlay whether ten failed attempts erase the data, based on the user's
			// setting. That outcome comes back through protectionViewDidFailPassword10Times.
			viewProtection.setIsDeleteAppDataMode(ObdeTraManager.sharedManager().getUser().getAppSettings().getIsDeleteDataOn10PasswordRetries());

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				viewProtection.setElevation(this.getResources().getDimension(R.dimen.elevationDefault) + 1);
			}

			if (contentView != null) {
				contentView.addView(viewProtection);
			}
			
			setSwipeBackEnable(false);
			passwordScreenVisible = true;
		}
	}

	// Clears the flag at once, then slides the content root out. When the animation ends, it
	// removes the overlay, restores swipe-back as allowed for this activity (off for modal ones),
	// brings back the top bar elevation, and shows the banner again if ads apply.
	private void dismissViewProtection() {
		ProtectedActivity.passwordScreenVisible = false;

		Animation slideOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_up2);
		ViewGroup rootView = (ViewGroup) getWindow().getDecorView()
				.findViewById(android.R.id.content);
		final RelativeLayout contentView = (RelativeLayout) rootView
				.getChildAt(0);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setSwipeBackEnable(isActivityAllowedToSwipeBack);
				
				contentView.removeView(viewProtection);
				
				View topBar = contentView.findViewById(R.id.viewTopBar);
				if(topBar != null)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						final float elevation = getResources().getDimension(R.dimen.elevationDefault);
						topBar.setElevation(elevation);
					}
				}
				
				AppDelegate currentApp = (AppDelegate) getApplication();
				if (isAdBannedShouldBeVisible()) {
					AdView currentAdView = currentApp.getAdView();
					if (currentAdView != null)
						currentAdView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		contentView.startAnimation(slideOut);
	}

	@Override
	public void protectionViewDidAcceptPassword(String passwordvalue) {
		dismissViewProtection();
	}

	@Override
	public void protectionViewDidFailPassword10Times(String passwordvalue) {
		// Erases the user data before unlocking, then unlocks through the same path as a correct
		// password.
		ObdeTraManager.sharedManager().deleteData();

		dismissViewProtection();
	}

	// Handles the two events registered in onCreate. Data deletion is handed to the UI thread.
	// Pop-to-root finishes every activity except the main window, without switching threads.
	@Override
	public void notifDetected(String notification, Object object,
			final Object data) {
		if (notification.equals("MWM_EVENT_ALL_DATA_DELETED")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (notification
							.equals("MWM_EVENT_TRANSACTION_CREATED")
							|| notification
									.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")) {
						checkShowObdeTraIsAvailableOnManyPlatformsAlertIfNeeded();
					}

					if (notification.equals("MWM_EVENT_ALL_DATA_DELETED")) {
						onAllDataDeleted(object);
					}
				}
			});
		} else if (notification.equals("MWM_EVENT_POP_TO_ROOT")) {
			if (!isMainWindow) {
				finish();
			}
		}
	}

	// The main window stays open and turns off the protection password. Every other window closes.
	private void onAllDataDeleted(Object data) {
		if (isMainWindow) {
			ObdeTraManager.sharedManager().disableUserProtectionPassword();
		} else {
			finish();
		}
	}

	// Registers for events here and unregisters in onDestroy, so each activity receives them only
	// while alive. Modal activities get the slide-up entry animation and have swipe-back turned
	// off.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow();
		}

		super.onCreate(savedInstanceState);

		final Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getBoolean(EXTRA_OPEN_AS_MODAL, false) == true) {
			this.overridePendingTransition(R.anim.slide_in_up,
					R.anim.slide_out_up);
			isActivityAllowedToSwipeBack = false;
		}

		// The first activity created seeds the library context and loads the user. After that, a
		// context that is not an activity is replaced by this activity.
		if (com.obdetra.libmoneywiz.AppDelegate.getContext() == null) {
			com.obdetra.libmoneywiz.AppDelegate.setContext(this);
			ObdeTraManager.sharedManager().getUser();
		}

		if (com.obdetra.libmoneywiz.AppDelegate.getContext() == null
				|| (!(com.obdetra.libmoneywiz.AppDelegate.getContext() instanceof Activity))) {
			com.obdetra.libmoneywiz.AppDelegate.setContext(this);
		}

		ObdeTraManager.addObserver(this,
				"MWM_EVENT_ALL_DATA_DELETED");
		ObdeTraManager.addObserver(this,
				"MWM_EVENT_POP_TO_ROOT");
		if (screenName != null) {
			AppDelegate.getAnalyticsTracker().setScreenName(this.screenName);

		}
	}

	@Override
	public void onDestroy() {
		ObdeTraManager.removeObserver(this);
		super.onDestroy();
	}

	protected boolean signUpProcess = false;

	// Callback from the PIN fragment. It restores the top bar elevation and removes the fragment,
	// with animation except in ModalActivity subclasses, then drops the reference so the next
	// showPassword starts fresh. The layout must contain R.id.viewParent.
	@Override
	public void onDismissCalled() {
		View viewParent = findViewById(R.id.viewParent);
		View topBar = viewParent.findViewById(R.id.viewTopBar);
		if (topBar != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final float elevation = getResources().getDimension(R.dimen.elevationDefault);
				topBar.setElevation(elevation);
			}
		}

		if (pinScreen != null) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			if (!(this instanceof ModalActivity)) {
				fragmentTransaction.setCustomAnimations(R.animator.slide_out_object_animator,
						R.animator.slide_out_object_animator);
			}
			fragmentTransaction.remove(pinScreen);
			fragmentTransaction.commit();
			pinScreen = null;
		}
	}

	// shows the sync account created alert once after a sign up
	protected void showSignUpSuccessAlert() {

		// The flag is cleared right after scheduling, so the alert appears once, 2000 ms later.
		if (signUpProcess == true) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(ProtectedActivity.this).setMessage(
							com.obdetra.libmoneywiz.R.string.ALERT_SYNC_ACCOUNT_CREATED)
							.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CONTINUE,
									null).show();
				}
			}, 2000);
			signUpProcess = false;
		}
	}

	// Requests the permission only when it is not yet granted. The result arrives in
	// onRequestPermissionsResult with requestID. These runtime permission calls need API 23.
	public void requestUserPermision(String requestedPermission,
			int requestID) {
        if (checkSelfPermission(requestedPermission) != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(requestedPermission);
            requestPermissions(new String[] { requestedPermission }, requestID);
        }
	}

	// Builds a support email that lists the service IDs, the error code, the error type and system
	// information. A chooser opens only if some app handles message/rfc822; otherwise an alert
	// says no app was found.
	public void reportYIErrorWithCode(int errorCode, String ycno, String YCNO,
			String YACID, String contentServiceId, String errorType) {
		final String customerID = ycno;
		final String memItemID = YCNO;
		final String accountItemID = YACID;
		final String contentService = contentServiceId;
		final String errorCodeString = errorType;

		final String emailSubject = "Yodlee Error";

		// Null IDs are written as empty strings. Example: errorCode 401 with all IDs null gives
		// four labelled lines with empty values, then "Error code: 401".
		final String emailBody = String
				.format(Locale.getDefault(),
						"Yodlee customer ID: %s\nYodlee memItemID: %s\nYodlee accountItemID: %s\nContent Service ID: %s\nError code: %d\nError on: %s\n%s",
						customerID == null ? "" : customerID,
                        memItemID == null ? "" : memItemID,
                        accountItemID == null ? "" : accountItemID,
                        contentService == null ? "" : contentService,
						errorCode,
						errorCodeString,
						ObdeTraManager.sharedManager().systemInformationString(
								this));

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { ObdeTraManager.supportEmailAddress() });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

		emailIntent.setType("message/rfc822");

		PackageManager pm = this.getPackageManager();
		List<ResolveInfo> activities = pm
				.queryIntentActivities(emailIntent, 0);
		if (activities != null && activities.size() > 0) // intent for mail is
															// present
		{
			startActivity(Intent.createChooser(
					emailIntent,
					getResources().getString(
							com.obdetra.libmoneywiz.R.string.BTN_SHARE_WITH)));
		} else {

			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(
					com.obdetra.libmoneywiz.R.string.MSG_ERROR_NO_APP_FOUND)
					.setNegativeButton(
							com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).show();
		}
	}

	// Root view last passed to setContentView. loadAd casts it to ViewGroup when placing the
	// banner.
	protected View contentView = null;

	@Override
	public void setContentView(View view) {
		// Both View overloads record the view after the framework has set it as content.
		super.setContentView(view);
		contentView = view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		contentView = view;
	}

}
