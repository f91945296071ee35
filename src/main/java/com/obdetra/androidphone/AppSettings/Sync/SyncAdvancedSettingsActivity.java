/*
 * Lets the user toggle two sync options, each stored as a boolean in the "LibraryPreferences"
 * shared preferences. onCreate reads both values, which default to false when absent, into the
 * checkboxes, and every toggle writes the new value back at once. The back key is ignored while
 * the password screen inherited from ProtectedActivity is showing.
 */
package com.obdetra.androidphone.AppSettings.Sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.libmoneywiz.AppDelegate;
import com.brivivik.androidphone_free.R;

public class SyncAdvancedSettingsActivity extends ProtectedActivity implements CheckBoxButton.OnCheckedChangeListener
{

	// --- Constants -------------------------------------------------------

	private static final String	PREFFS_SYNC_SETTINGS_DONT_SYNC_UNSECURED_WIFI	= "Don't sync when using unsecured WiFi";
	/**
	 * The keys are stored as-is in preferences, so changing either string leaves earlier saved
	 * values behind under the old key.
	 */
	private static final String	PREFFS_SYNC_SETTINGS_SYNC_RECEIPTS_ON_WIFI		= "Sync receipts & attachments on WiFi only";

	private CheckBoxButton			btnDontSyncUnsecuredWiFi, btnSyncReceipts;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.screenName = "Settings / SYNCbits / Advanced";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sync_advanced_settings_activity);

		btnDontSyncUnsecuredWiFi = (CheckBoxButton) findViewById(R.id.btnDontSyncUnsecuredWiFi);
		btnDontSyncUnsecuredWiFi.setOnCheckedChangeListener(this);
		btnSyncReceipts = (CheckBoxButton) findViewById(R.id.btnSyncReceipts);
		btnSyncReceipts.setOnCheckedChangeListener(this);

		// Any code that reads these options must use the same preferences name and keys.
		SharedPreferences s = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		boolean preffDontSyncUnsecuredWiFi = s.getBoolean(PREFFS_SYNC_SETTINGS_DONT_SYNC_UNSECURED_WIFI, false);
		boolean preffSyncReceipts = s.getBoolean(PREFFS_SYNC_SETTINGS_SYNC_RECEIPTS_ON_WIFI, false);
		btnDontSyncUnsecuredWiFi.setChecked(preffDontSyncUnsecuredWiFi);
		btnSyncReceipts.setChecked(preffSyncReceipts);
	}

	@Override
	public void onCheckedChanged(CheckBoxButton checkBox, boolean isChecked)
	{
		String pref = "";
		if(checkBox == btnDontSyncUnsecuredWiFi)
		{
			pref = PREFFS_SYNC_SETTINGS_DONT_SYNC_UNSECURED_WIFI;
		}
		else if(checkBox == btnSyncReceipts)
		{
			pref = PREFFS_SYNC_SETTINGS_SYNC_RECEIPTS_ON_WIFI;
		}
		
		SharedPreferences s = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = s.edit();
		editor.putBoolean(pref, isChecked);
		// commit writes synchronously and blocks until the value is stored, so the change is on
		// disk before the handler returns.
		editor.commit();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is swallowed while the password screen is up, so it cannot be used to skip the
		// lock.
		if (passwordScreenVisible == true)
			return;
		super.onBackPressed();
	}
}
