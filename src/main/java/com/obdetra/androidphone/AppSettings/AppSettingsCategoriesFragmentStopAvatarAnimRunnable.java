package com.obdetra.androidphone.AppSettings;

/**
 * Runnable posted to stop the avatar animation once a sync update ends, run against the captured
 * fragment.
 */
public final class AppSettingsCategoriesFragmentStopAvatarAnimRunnable implements Runnable {
    private final AppSettingsCategoriesFragment f$0;

    public AppSettingsCategoriesFragmentStopAvatarAnimRunnable(AppSettingsCategoriesFragment appSettingsCategoriesFragment) {
        this.f$0 = appSettingsCategoriesFragment;
    }

    @Override
    public final void run() {
        AppSettingsCategoriesFragment._lambda$stopAvatarAnimOnSyncUpdateEnded$9(this.f$0);
    }
}
