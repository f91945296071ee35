/*
 * Sync adapter whose sync pass moves no data: it only sets up the shared application state when
 * the system starts a sync in a process where AppDelegate has no context yet. Once a context is
 * set, later syncs return without doing anything, and cancelling has nothing to stop.
 */
package com.obdetra.androidphone.AppSettings.Sync.AuthenticatorService;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.obdetra.androidphone.services.APNSchedTransAlarmReceiver;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }
    
    /**
     * allowParallelSyncs goes straight to the framework, which may then run syncs for several
     * accounts at once.
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

      @Override
      public void onPerformSync(Account account, Bundle extras,
           String authority, ContentProviderClient provider,
           SyncResult syncResult) {
          Log.e("mw sync adapter","onPerformSync");
          // Initialize the app state when the sync runs without the app having been started
          if (AppDelegate.getContext() == null) {
              AppDelegate.setContext(getContext());
              AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;
              AppDelegate.initializeDB();
              
              // Looks up the stored language index in the list of language codes and writes that
              // code back to the preferences.
              String currentLanguageCode = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
              LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(currentLanguageCode);
              ObdeTraManager.sharedManager().complexInit();
              ObdeTraManager.sharedManager().getUser();
          }
      }

      @Override
      public void onSyncCanceled() {
      }
     }
