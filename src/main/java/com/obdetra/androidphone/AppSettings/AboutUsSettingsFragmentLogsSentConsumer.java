package com.obdetra.androidphone.AppSettings;

import io.reactivex.functions.Consumer;

/**
 * RxJava consumer that forwards the emitted value to the fragment's handler after sending logs.
 */
public final class AboutUsSettingsFragmentLogsSentConsumer implements Consumer {
    private final AboutUsSettingsFragment f$0;

    public AboutUsSettingsFragmentLogsSentConsumer(AboutUsSettingsFragment aboutUsSettingsFragment) {
        this.f$0 = aboutUsSettingsFragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The cast requires the stream to emit Integer values; any other type throws
        // ClassCastException here.
        AboutUsSettingsFragment._lambda$startTaskToSendEmailWithLogs$3(this.f$0, (Integer) obj);
    }
}
