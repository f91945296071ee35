/*
 * A Runnable whose run calls the static showSignUpCompleteDialog with the stored fragment.
 */
package com.obdetra.androidphone.AppSettings;

public final class AppSettingsCategoriesFragmentSignUpSuccessRunnable implements Runnable {
    private final AppSettingsCategoriesFragment fragment;

    public AppSettingsCategoriesFragmentSignUpSuccessRunnable(AppSettingsCategoriesFragment appSettingsCategoriesFragment) {
        // The fragment is stored at construction, so the call can happen later from whatever
        // executes this Runnable.
        this.fragment = appSettingsCategoriesFragment;
    }

    @Override
    public final void run() {
        AppSettingsCategoriesFragment.showSignUpCompleteDialog(this.fragment);
    }
}
