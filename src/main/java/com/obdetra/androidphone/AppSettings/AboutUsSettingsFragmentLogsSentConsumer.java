/*
 * Adapts an RxJava Consumer so that each emitted value goes, with the stored fragment, to the
 * fragment's static onLogsCompressed method.
 */
package com.obdetra.androidphone.AppSettings;

import io.reactivex.functions.Consumer;

public final class AboutUsSettingsFragmentLogsSentConsumer implements Consumer {
    private final AboutUsSettingsFragment fragment;

    public AboutUsSettingsFragmentLogsSentConsumer(AboutUsSettingsFragment aboutUsSettingsFragment) {
        this.fragment = aboutUsSettingsFragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The cast throws ClassCastException if a value that is not an Integer arrives.
        AboutUsSettingsFragment.onLogsCompressed(this.fragment, (Integer) obj);
    }
}
