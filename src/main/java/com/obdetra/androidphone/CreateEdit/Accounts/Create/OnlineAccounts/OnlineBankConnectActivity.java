/*
 * Base class for the online-bank connection screens: subclasses supply the layout, UI setup,
 * bundle parsing, how to hide the background button, and the connection itself. onCreate calls
 * these in a fixed order: screen name, content view, button wiring, setupUI, setupDataFromBundle,
 * button visibility, then startConnectionProcess. The "continue in background" button is shown
 * only when a refresh account or a bank user to reconnect is set, and tapping it just leaves the
 * screen. getProperClassForService maps a service id to the concrete screen to launch.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.brivivik.androidphone_free.R;

public abstract class OnlineBankConnectActivity extends ProtectedActivity implements View.OnClickListener {
	/**
	 * Intent extra keys shared with callers and subclasses; this class reads none of them itself.
	 */
	public static final String EXTRA_ONLINE_BANK_SERVICE = "EXTRA_ONLINE_BANK_SERVICE";
	public static final String EXTRA_ONLINE_BANK_INFO = "EXTRA_ONLINE_BANK_INFO";
	public static final String EXTRA_ACCOUNT_TO_CONNECT = "EXTRA_ACCOUNT_TO_CONNECT";
	public static final String EXTRA_CREATE_TO_REFRESH_ACCOUNT = "EXTRA_CREATE_TO_REFRESH_ACCOUNT";
    public static final String EXTRA_CREATE_TO_RECONNECT_BANK_USER = "EXTRA_CREATE_TO_RECONNECT_BANK_USER";
	/**
	 * Result codes for this screen; of these, the code here only sets ACTIVITY_RESULT_FAILED, in
	 * didFailedWithError.
	 */
	public static final int ACTIVITY_RESULT_CONNECT = 1000;
	public static final int ACTIVITY_RESULT_REFRESH = 1001;
    public static final int ACTIVITY_RESULT_RECONNECT = 1002;
	public static final int ACTIVITY_RESULT_FAILED = 2000;

	protected OnlineBankService onlineBankService;
	protected OnlineBankInfo onlineBankInfo;
	protected Account accountToConnect;
	protected Account accountToRefresh;
	protected ProgressDialog progressDialog;
	protected WebView webView;
	protected View continueInBackgroundButton;
	/**
	 * Null means no reconnect; together with accountToRefresh it decides whether the background
	 * button appears.
	 */
	protected OnlineBankUser onlineBankUserToReconnect = null;

	/**
	 * Picks the connect screen for a service id. Both GalleTia services share one screen. A null
	 * or unknown id returns null.
	 */
	public static Class getProperClassForService(String serviceId) {
		if (serviceId != null && serviceId.equals(YodleeBankService.serviceId())) {
			return YodleeConnectVC.class;
		}
		else if (serviceId != null && serviceId.equals(GalleTiaBankService.serviceId())) {
			return GalleTiaConnectWebVCActivity.class;
		}
		else if (serviceId != null && serviceId.equals(GalleTiaPartnerBankService.serviceId())) {
			return GalleTiaConnectWebVCActivity.class;
		}
		else return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already in place while the base class's
		// onCreate runs.
		screenName = "New Account / Online Banking / Enter Bank Credentials";
		super.onCreate(savedInstanceState);

		setContentView(getContentViewId());

		continueInBackgroundButton = findViewById(R.id.continueInBackgroundButton);
		// This activity is the listener, and onClick compares the view by identity to pick this
		// button.
		continueInBackgroundButton.setOnClickListener(this);

		setupUI();

		setupDataFromBundle();
        // Runs after setupDataFromBundle, so values a subclass assigns there decide it; for
        // example, a reconnect user with a null accountToRefresh shows the button.
        if (onlineBankUserToReconnect == null && accountToRefresh == null)
            hideContinueRefreshInBackgroundButton();
        else
            showContinueRefreshInBackgroundButton();

		// Starts last, once the UI, the data and the button state are all set up.
		startConnectionProcess();
	}

	protected abstract void setupDataFromBundle();

	protected abstract void setupUI();

	protected void showContinueRefreshInBackgroundButton() {
		continueInBackgroundButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Only hiding is abstract, so each subclass chooses how the button disappears, while showing
	 * always sets it VISIBLE.
	 */
	protected abstract void hideContinueRefreshInBackgroundButton();

	@Override
	public void onClick(View view) {
		if (view == continueInBackgroundButton)
			tapContinueRefreshOnBackground();
	}

	/**
	 * Repeats the visibility condition, so the tap closes the screen only in refresh or reconnect
	 * mode.
	 */
	private void tapContinueRefreshOnBackground() {
		if (accountToRefresh != null || onlineBankUserToReconnect != null)
			onBackPressed();
	}

	protected abstract int getContentViewId();

	protected abstract void startConnectionProcess();

	/**
	 * Only records ACTIVITY_RESULT_FAILED; neither flag is read in this base version, so overrides
	 * decide what they mean.
	 */
	protected void didFailedWithError(NSError error, boolean shouldCreateAccountFlag, boolean showAddedLocallyDialog) {
		setResult(ACTIVITY_RESULT_FAILED);
	}
}
