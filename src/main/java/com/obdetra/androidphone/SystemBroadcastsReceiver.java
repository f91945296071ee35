/*
 * Responds to the system locale-change broadcast by refreshing locale-dependent state. It sets the
 * app context, rebuilds the localized currency descriptions and drops cached number formatters,
 * then reapplies the language chosen in the app, if any. Any other broadcast action is ignored.
 */
package com.obdetra.androidphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public class SystemBroadcastsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_LOCALE_CHANGED))
        {
            // The context is set first, so the currency and formatter refreshes that follow run
            // with the current application context.
            com.obdetra.libmoneywiz.AppDelegate.setAppContext(context.getApplicationContext());
            CurrenciesHelper.sharedCurrenciesHelper().processCurrenciesLocalizedDescriptions();
            NumberFormatHelper.invalidateLocaleFormatters();

            /*
             *
             *  In App setting to switch language will be cached, updating system language from phone
             *  settings should reapply cached language in App
             *
             */
            int nCurrentLanguageIndex = LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex();
            // An index of 0 is not reapplied; only a positive stored index causes a language to be
            // set again.
            if (nCurrentLanguageIndex > 0)
            {
                String currentLanguageCode = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(nCurrentLanguageIndex);
                // When the stored index has no code, the auto-detected language is applied under
                // its own index, and then the stored index is written back and changeLanguageTo is
                // called with null.
                if (currentLanguageCode == null)
                {
                    currentLanguageCode = LanguageSwitcherManager.sharedManager().autoDetectedLanguageCode();
                    // Stays 0 when the detected code is not found in codesArray; the loop stops at
                    // the first match.
                    int nAutoDetectedLanguageIndex = 0;
                    for (int i=0; i<LanguageSwitcherManager.sharedManager().codesArray.size(); i++)
                    {
                        if (currentLanguageCode.equals(LanguageSwitcherManager.sharedManager().codesArray.get(i)))
                        {
                            nAutoDetectedLanguageIndex = i;
                            break;
                        }
                    }

                    // The order matters: preferences hold the detected index while
                    // changeLanguageTo receives the detected code, and they are restored to the
                    // original index before the final changeLanguageTo(null).
                    LanguageSwitcherManager.sharedManager().setLanguageInPreferences(nAutoDetectedLanguageIndex);
                    ObdeTraManager.sharedManager().changeLanguageTo(currentLanguageCode);
                    LanguageSwitcherManager.sharedManager().setLanguageInPreferences(nCurrentLanguageIndex);
                    ObdeTraManager.sharedManager().changeLanguageTo(null);
                    return;
                }

                // Normal path: the stored index is written back to preferences and its code is
                // applied again, so the in-app choice overrides the new system locale.
                LanguageSwitcherManager.sharedManager().setLanguageInPreferences(nCurrentLanguageIndex);
                ObdeTraManager.sharedManager().changeLanguageTo(currentLanguageCode);
            }
        }
    }
}
