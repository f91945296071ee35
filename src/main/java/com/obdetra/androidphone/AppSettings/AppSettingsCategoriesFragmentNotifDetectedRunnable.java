package com.obdetra.androidphone.AppSettings;

/**
 * Holds the fragment, a string and an object captured at creation, so the handler later sees
 * exactly those values.
 */
public final class AppSettingsCategoriesFragmentNotifDetectedRunnable implements Runnable {
    private final AppSettingsCategoriesFragment f$0;
    private final String f$1;
    private final Object f$2;

    public AppSettingsCategoriesFragmentNotifDetectedRunnable(AppSettingsCategoriesFragment appSettingsCategoriesFragment, String str, Object obj) {
        this.f$0 = appSettingsCategoriesFragment;
        this.f$1 = str;
        this.f$2 = obj;
    }

    @Override
    public final void run() {
        // Arguments are passed in construction order; swapping them would mismatch the handler's
        // parameters.
        AppSettingsCategoriesFragment.handleNotification(this.f$0, this.f$1, this.f$2);
    }
}
