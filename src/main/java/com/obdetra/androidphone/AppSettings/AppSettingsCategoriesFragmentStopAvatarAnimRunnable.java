/*
 * A Runnable whose run calls the static stopAvatarAnim with the fragment given at construction.
 */
package com.obdetra.androidphone.AppSettings;

public final class AppSettingsCategoriesFragmentStopAvatarAnimRunnable implements Runnable {
    private final AppSettingsCategoriesFragment fragment;

    public AppSettingsCategoriesFragmentStopAvatarAnimRunnable(AppSettingsCategoriesFragment appSettingsCategoriesFragment) {
        this.fragment = appSettingsCategoriesFragment;
    }

    @Override
    public final void run() {
        // Each run repeats the call, because nothing here stops the Runnable from running twice.
        AppSettingsCategoriesFragment.stopAvatarAnim(this.fragment);
    }
}
