/*
 * Shows an in-app banner that asks whether the user likes the app and then sends them either to a
 * store review page or to an e-mail composer, saving the outcome in private shared preferences.
 * Whether it appears depends on stored flags, a launch counter, a 20-day gap since the last rating
 * action and two static activity flags, all checked by shouldShowReminder. The host bumps the
 * counter, sets the activity flags and calls showIfNecessary, and showReminder builds the layout
 * once and routes every button to onClick. Closing actions post a removal notification, animate
 * the view out and detach it before any follow-up runs. The counter and remind-flag keys include
 * the app version name, so a new version name reads fresh values.
 */
package com.obdetra.androidphone.services;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.balysv.materialripple.MaterialRippleLayout;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.brivivik.androidphone_free.R;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MWRatingsReminderVC extends RelativeLayout implements View.OnClickListener {
	
	/**
	 * Callback run after the dispose animation has ended and the view has been removed from its
	 * parent, so follow-up work starts only once the banner is gone.
	 */
	private interface OnViewStateListener {

		void onViewDisposed(MWRatingsReminderVC reminderVC);
	}

	// preference keys
	private static String APP_VERSION;
	/**
	 * Built in commonInit from the package version name, so each app version gets its own counter
	 * and remind flag; these are static, so every instance shares the values the last constructor
	 * wrote.
	 */
	private static String KEY_COUNTER;
	private static String KEY_APP_LIKED 						= "KEY_APP_LIKED";
	private static String KEY_RATINGS_REMINDER_LAST_RATE_DATE 	= "RATINGS_REMINDER_LAST_RATE_DATE";
	private static String KEY_SHOULD_REMIND;
	
	// store page for reviews
	public static final String URL_APPSTORE_REVIEW 				= "https://play.google.com/store/apps/details?id=com.brivivik.androidphone_free";
	
	// logging
	private static final String TAG = "MWRatingsReminderVC";

	// views
	private View viewMain;
	
	private View btnNotLike;
	private View btnLike;
	
	private View viewNotLike;
	
	private View btnNotLikeDismiss;
	private View btnNotLikeEmail;
	
	private View viewLike;
	
	private View btnNotNow;
	private View btnRateAppstore;

	// view state control
	private View contentView;
	/**
	 * Guards hide so the collapse animation and counter reset run at most once per instance.
	 */
	private boolean isHidden 	= false;

	// reminder triggers
	private static boolean onlineBankWasRefreshed;
	/**
	 * Static, so a flag set through any instance is seen by every reminder view for the rest of
	 * the process; at least one must be true before the reminder can show.
	 */
	private static boolean transactionWasCreated;	
    
    private SharedPreferences prefs;
    
	public MWRatingsReminderVC(Context context) {
		super(context);
		commonInit();
	}

	public MWRatingsReminderVC(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public MWRatingsReminderVC(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	/**
	 * Shared by all three constructors: it fixes the view id, derives the versioned keys, opens
	 * the preferences and collapses the view when it should not be shown.
	 */
	private void commonInit() {
		
		this.setId(R.id.viewRatingsReminder);
		
		// The package manager is not usable in the layout editor, so key derivation is skipped
		// there and the versioned keys keep whatever value they had.
		if (!this.isInEditMode()) {
			
			try {
				
				PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
				APP_VERSION = pInfo.versionName;
				
				KEY_SHOULD_REMIND = String.format(Locale.US, "silverwiz.core.ratings_reminder.should_remind_%s", APP_VERSION);
				KEY_COUNTER = String.format(Locale.US, "silverwiz.core.ratings_reminder.counter_%s", APP_VERSION);
				
			} catch (PackageManager.NameNotFoundException e) {	}
		}	
		
	    // Must be assigned before the check below, because shouldShowReminder reads from prefs.
	    prefs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
	    
	    // A height of 1 pixel keeps the view in the layout but makes it effectively invisible when
	    // either this class or the shared manager rules out a reminder.
	    if (!shouldShowReminder() || !ObdeTraManager.sharedManager().shouldDisplayRatingsReminder()) {
	    	
	    	// force hidden reminder view 
	    	this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
	    }
	}
	
	/**
	 * Fades alpha to 0 and shrinks scaleY to 0.8 over 500 ms while pulling the view upward by its
	 * own measured height, then removes it from its parent and calls the listener, which may be
	 * null.
	 */
	private void disposeRatingsReminder(final OnViewStateListener listener) {
		
		this.setPivotY(1f);
		this.setPivotX(1f);
			
		final RelativeLayout.LayoutParams lpReminder = (RelativeLayout.LayoutParams) this.getLayoutParams();
		final int height = this.getMeasuredHeight();
		
		final MWRatingsReminderVC reminderView = this;
		
		AnimatorSet set = new AnimatorSet();
		set.setDuration(500);
		
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, "scaleY", 0.8f);
		
		anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The top margin tracks the animation progress; with a measured height of 200 and
				// a fraction of 0.5 it becomes -100, reaching -200 at the end so the views below
				// slide up into the freed space.
				lpReminder.topMargin = (int) (-height * animation.getAnimatedFraction());
				
				reminderView.setLayoutParams(lpReminder);
			}
		
		});
		
		set.play(ObjectAnimator.ofFloat(this, "alpha", 0.0f)).with(anim2);
		
		set.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
				// The parent may already be null if the view was detached during the animation, so
				// removal is skipped in that case.
				ViewGroup superView = (ViewGroup) reminderView.getParent();
				
				if (superView != null) { superView.removeView(reminderView); }
				
				if (listener != null) {
					listener.onViewDisposed(reminderView);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		
		set.start();
	}

	/**
	 * Sets the liked flag, which makes shouldShowReminder return false regardless of version,
	 * counter or date.
	 */
	private void doNotShowReminderPositiveRating() {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_APP_LIKED, true);
		editor.apply();
	}

	/**
	 * The key includes the version name, so this true value blocks the reminder only until the
	 * version name changes.
	 */
	private void doNotShowRemindersUntillNextVersion() {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_SHOULD_REMIND, true);
		editor.apply();
	}
	
	private Date lastRateDate() {

		// A missing key means no rating action has been recorded yet; shouldShowReminder treats
		// null as long enough ago.
		if ( !prefs.contains(KEY_RATINGS_REMINDER_LAST_RATE_DATE) ) { return null; };
		
		return new Date( prefs.getLong(KEY_RATINGS_REMINDER_LAST_RATE_DATE, 0) );
	}

	private int launchTimesCounter() {

		return prefs.getInt(KEY_COUNTER, 0);
	}
	

	private void resetLaunchTimesCounter() {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_COUNTER, 0);
		editor.apply();
	}
	
	private void revealLikeView() {
		
		viewLike.setVisibility(View.VISIBLE);
		viewMain.setVisibility(View.GONE);
		
		setSecondaryViewSize();
	}
	
	private void revealNotLikeView() {
		
		viewNotLike.setVisibility(View.VISIBLE);
		viewMain.setVisibility(View.GONE);
		
		setSecondaryViewSize();
	}
	
	/**
	 * Stores the date as epoch milliseconds; null removes the key so lastRateDate returns null
	 * again.
	 */
	private void setLastRateDate(Date date) {

		SharedPreferences.Editor editor = prefs.edit();
		
		if (date != null) {
			editor.putLong(KEY_RATINGS_REMINDER_LAST_RATE_DATE, date.getTime());
		} else {
			editor.remove(KEY_RATINGS_REMINDER_LAST_RATE_DATE);
		}
		
		editor.apply();
	}
	
	/**
	 * Grows the content view from its current layout height to the rating-reminder height over 100
	 * ms so the like or not-like panel gets room.
	 */
	private void setSecondaryViewSize() {
		
		GraphicsHelper gHelper = new GraphicsHelper();
		GraphicsHelper.ExpandHeightAnimation animation2 = gHelper.new ExpandHeightAnimation(
				contentView,
				contentView.getLayoutParams().height, 
				(int) getResources().getDimension(R.dimen.heightRatingsReminder), 
				100);
		
		contentView.startAnimation(animation2);		
	}
	
	private void trackAction(String action) {
		
		// Track the event
		AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
			.setCategory("Ratings Reminder")
			.setAction(action)
			.build());
	}

	/**
	 * Collapses the content view to 1 pixel over 150 ms and restarts the launch count, so the
	 * counter must climb back to 5 before shouldShowReminder can pass again.
	 */
	public void hide() {
	
		// A null content view means showReminder never inflated the layout, so there is nothing to
		// collapse.
		if (isHidden || contentView == null) { return; }

		GraphicsHelper gHelper = new GraphicsHelper();
		GraphicsHelper.ExpandHeightAnimation animation2 = gHelper.new ExpandHeightAnimation(contentView, contentView
				.getLayoutParams().height, 1, 150);
		contentView.startAnimation(animation2);

		isHidden = true;
		
		resetLaunchTimesCounter();
	}
	
	@Override
	public void onClick(View view) {
		
		// The first two buttons only switch panels; the later branches end the reminder and save
		// state.
		if (view == btnLike) {
			
			revealLikeView();
			
			trackAction("Net Promoter - POSITIVE");
			
		} else if (view == btnNotLike) {
			
			revealNotLikeView();
			
			trackAction("Net Promoter - NEGATIVE");
		
		} else if (view == btnNotNow) {
			
			// Tells other listeners to drop the reminder before this view animates itself away.
			ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_REMOVE_RATINGS_REMINDER", null);
			
			trackAction("Not now");

			resetLaunchTimesCounter();
			setLastRateDate(new Date());
			doNotShowReminderPositiveRating();	
			
			disposeRatingsReminder(null);			
			
		} else if (view == btnRateAppstore) {
			
			ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_REMOVE_RATINGS_REMINDER", null);
			
			trackAction("Review Now");

			// Persisting state and opening the review page wait until the view is removed, so the
			// banner is gone before the browser or store opens.
			disposeRatingsReminder(new OnViewStateListener() {
				
				@Override
				public void onViewDisposed(MWRatingsReminderVC reminderVC) {
					
					// Blocks the reminder for this version and also sets the liked flag below,
					// which blocks it for all versions.
					doNotShowRemindersUntillNextVersion();

					setLastRateDate(new Date());
					
					doNotShowReminderPositiveRating();
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(URL_APPSTORE_REVIEW));
					getContext().startActivity(i);					
				}
			});			
			
		} else if (view == btnNotLikeDismiss) {
			
			// The remind flag is written right away, while the fade-out runs in the background.
			ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_REMOVE_RATINGS_REMINDER", null);
			
			disposeRatingsReminder(null);
			doNotShowRemindersUntillNextVersion();

			trackAction("Dismiss");
			
		} else if (view == btnNotLikeEmail) {
			
			// No removal notification is posted here, unlike the other closing branches; only the
			// view's own animation and detachment happen.
			disposeRatingsReminder(new OnViewStateListener() {
				
				@Override
				public void onViewDisposed(MWRatingsReminderVC reminderVC) {
					
					setLastRateDate(new Date());
					
					trackAction("E-mail Us");
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);

					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ ObdeTraManager.sharedManager().supportEmailAddress() });
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(com.obdetra.libmoneywiz.R.string.HELLO_SILVERWIZ));
					sendIntent.putExtra(Intent.EXTRA_TEXT, ObdeTraManager.sharedManager().systemInformationString(getContext()));
					sendIntent.setType("message/rfc822");
					
					// A chooser is opened only when some installed app can handle the message; an
					// empty or null result shows an error dialog instead, so startActivity never
					// receives an intent that nothing can handle.
					List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(sendIntent, 0);
					if (activities == null || activities.size() <= 0) { 

						new AlertDialog.Builder(getContext())
						.setMessage(com.obdetra.libmoneywiz.R.string.MSG_ERROR_NO_APP_FOUND)
						.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
						.show();

					} else {

                        getContext().startActivity(Intent.createChooser(sendIntent, getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_SHARE_WITH)));
					}
				}
			});
		}
	}

	public void setOnlineBankWasRefreshed(boolean onlineBankWasRefreshed) {
		MWRatingsReminderVC.onlineBankWasRefreshed = onlineBankWasRefreshed;
	}

	public void setTransactionWasCreated(boolean transactionWasCreated) {
		MWRatingsReminderVC.transactionWasCreated = transactionWasCreated;
	}

	/**
	 * Returns false if the remind flag or liked flag is set, or if neither activity flag is true;
	 * otherwise it needs at least 5 counted launches and either no recorded rating date or one
	 * more than 20 days ago.
	 */
	public boolean shouldShowReminder() {

		if ( prefs.getBoolean(KEY_SHOULD_REMIND, false) || prefs.getBoolean(KEY_APP_LIKED, false)) {
			
			return false;
		}

		if (!onlineBankWasRefreshed && !transactionWasCreated) { return false; }
		
		if (launchTimesCounter() >= 5) {
			
			// The offset 1728000000 ms is 20 × 86400000, i.e. 20 days; a last rate date at day 0
			// passes only when the current date is later than day 20.
			Date currentDate 		= new Date();

			Date lastRateDate = lastRateDate();
			
			// 20 days in milliseconds
			if (lastRateDate == null || DateHelper.isDateLaterThanDate( currentDate, new Date( lastRateDate.getTime() + 1728000000L ) )) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Needs both this class's own conditions and the shared manager's approval before the layout
	 * is built.
	 */
	public void showIfNecessary() {
		
		if ( !shouldShowReminder() ) { return; };
		
		if ( ObdeTraManager.sharedManager().shouldDisplayRatingsReminder() ) {
			
			showReminder();
		} 
	}

	/**
	 * Inflates and wires the layout only on the first call, tested through viewMain; later calls
	 * only reapply the custom font.
	 */
	public void showReminder() {

		if (viewMain == null) {

			final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflating with attachToRoot false and then adding the view gives the child layout
			// parameters resolved against this RelativeLayout.
			contentView = layoutInflater.inflate(R.layout.component_ratings_reminder, this, false);
			addView(contentView);
			
			// main view
			viewMain = contentView.findViewById(R.id.viewMain);
			
			// not like view
			btnNotLike = contentView.findViewById(R.id.btnNotLike);
			btnNotLike.setOnClickListener(this);
			
			// like view
			btnLike = contentView.findViewById(R.id.btnLike);
			btnLike.setOnClickListener(this);
			
			// view with Not Like options
			viewNotLike = contentView.findViewById(R.id.viewNotLike);
			// The secondary panels start hidden; revealLikeView and revealNotLikeView later show
			// one of them and hide the main panel.
			viewNotLike.setVisibility(View.GONE);
			
			btnNotLikeDismiss = contentView.findViewById(R.id.btnNotLikeDismiss);
			btnNotLikeDismiss.setOnClickListener(this);
			
			btnNotLikeEmail = contentView.findViewById(R.id.btnNotLikeEmail);
			btnNotLikeEmail.setOnClickListener(this);
			
			// view with Like options
			viewLike = contentView.findViewById(R.id.viewLike);
			viewLike.setVisibility(View.GONE);
			
			btnNotNow = contentView.findViewById(R.id.btnNotNow);
			btnNotNow.setOnClickListener(this);
			
			btnRateAppstore = contentView.findViewById(R.id.btnRateAppstore);
			btnRateAppstore.setOnClickListener(this);
			
			// ripples
			MaterialRippleLayout.on(btnNotLike)
			.rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
			.rippleAlpha(0.9f)
			.rippleHover(true)
			.rippleOverlay(true)
			.rippleDuration(getResources().getInteger(R.integer.durationRippleEffect))
			.rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter) / 2)
			.create();
			
			MaterialRippleLayout.on(btnLike)
			.rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
			.rippleAlpha(0.9f)
			.rippleHover(true)
			.rippleOverlay(true)
			.rippleDuration(getResources().getInteger(R.integer.durationRippleEffect))
			.rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter) / 2)
			.create();
			
			MaterialRippleLayout.on(btnNotLikeDismiss)
			.rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
			.rippleAlpha(0.9f)
			.rippleHover(true)
			.rippleOverlay(true)
			.rippleDuration(getResources().getInteger(R.integer.durationRippleEffect))
			.rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter) / 2)
			.create();
			
			MaterialRippleLayout.on(btnNotLikeEmail)
			.rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
			.rippleAlpha(0.9f)
			.rippleHover(true)
			.rippleOverlay(true)
			.rippleDuration(getResources().getInteger(R.integer.durationRippleEffect))
			.rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter) / 2)
			.create();
			
			MaterialRippleLayout.on(btnRateAppstore)
			.rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
			.rippleAlpha(0.9f)
			.rippleHover(true)
			.rippleOverlay(true)
			.rippleDuration(getResources().getInteger(R.integer.durationRippleEffect))
			.rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter) / 2)
			.create();
			
			MaterialRippleLayout.on(btnNotNow)
			.rippleColor(getResources().getColor(R.color.APP_COLOR_MW3_BG_DARK_BLUE))
			.rippleAlpha(0.9f)
			.rippleHover(true)
			.rippleOverlay(true)
			.rippleDuration(getResources().getInteger(R.integer.durationRippleEffect))
			.rippleDiameterDp(getResources().getInteger(R.integer.heightBigActionButton_rippleDiameter) / 2)
			.create();
		}
		
		// Runs on every call, including repeat calls after the layout already exists.
		GraphicsHelper.applyCustomFont(getContext(), this);
	}
	
	/**
	 * Reads and writes in two steps without locking; with apply the new value is in memory at
	 * once, so calls made one after another each add 1.
	 */
	public void updateLaunchTimesCounter() {
		
		int launchTimesCounter = launchTimesCounter();
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_COUNTER, launchTimesCounter+1);
		editor.apply();
		
	}

}
