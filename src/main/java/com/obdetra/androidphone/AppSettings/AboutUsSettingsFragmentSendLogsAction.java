package com.obdetra.androidphone.AppSettings;

import io.reactivex.functions.Action;

/**
 * Forwards an RxJava completion callback to the fragment's static handler so the fragment itself
 * need not implement Action.
 */
public final class AboutUsSettingsFragmentSendLogsAction implements Action {
    private final AboutUsSettingsFragment f$0;

    public AboutUsSettingsFragmentSendLogsAction(AboutUsSettingsFragment aboutUsSettingsFragment) {
        this.f$0 = aboutUsSettingsFragment;
    }

    @Override
    public final void run() throws Exception {
        // The fragment is captured at construction, so the handler runs against it even if its
        // view is gone.
        AboutUsSettingsFragment._lambda$startTaskToSendEmailWithLogs$2(this.f$0);
    }
}
