/*
 * Settings screen for account sync: it loads the preference hierarchy from the prefs XML resource,
 * stores a fixed transaction filter period in the MW_PREFFS preferences each time it is created,
 * and attaches a listener to the syncUnsecuredWifi preference.
 */
package com.obdetra.androidphone.AppSettings.Sync.AuthenticatorService;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

public class AccountSyncSettingsPreferenceActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        Log.e("AccountSyncSettingsPreferenceActivity", "accounts sync preffs");

        // Every creation overwrites tr_tbl_filter_period with the last-90-days value, whatever was
        // stored before; commit writes it synchronously before the listener is attached.
        SharedPreferences.Editor preferencesEditor = getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE)
                .edit();
        preferencesEditor.putInt("tr_tbl_filter_period", Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days);
        preferencesEditor.commit();
        
        Preference sw = findPreference("syncUnsecuredWifi"); 
        sw.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Log.e("zxc", "preference: " + preference.getKey());

                        // Returning true lets the preference framework keep the new value; the
                        // listener itself only logs the key.
                        return true;
                }
        });

    }

}
