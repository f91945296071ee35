/*
 * Wraps the fragment in an RxJava Action whose run calls the static compressLogsInBackground
 * method with it.
 */
package com.obdetra.androidphone.AppSettings;

import io.reactivex.functions.Action;

public final class AboutUsSettingsFragmentSendLogsAction implements Action {
    private final AboutUsSettingsFragment fragment;

    public AboutUsSettingsFragmentSendLogsAction(AboutUsSettingsFragment aboutUsSettingsFragment) {
        this.fragment = aboutUsSettingsFragment;
    }

    @Override
    public final void run() throws Exception {
        // Any exception from this call leaves run, which is declared to throw Exception.
        AboutUsSettingsFragment.compressLogsInBackground(this.fragment);
    }
}
