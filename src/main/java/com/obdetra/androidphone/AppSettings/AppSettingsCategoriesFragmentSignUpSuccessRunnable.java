package com.obdetra.androidphone.AppSettings;

/**
 * Runnable that shows the sign-up success alert on the captured fragment when it is run.
 */
public final class AppSettingsCategoriesFragmentSignUpSuccessRunnable implements Runnable {
    private final AppSettingsCategoriesFragment f$0;

    public AppSettingsCategoriesFragmentSignUpSuccessRunnable(AppSettingsCategoriesFragment appSettingsCategoriesFragment) {
        this.f$0 = appSettingsCategoriesFragment;
    }

    @Override
    public final void run() {
        AppSettingsCategoriesFragment.showSignUpCompleteDialog(this.f$0);
    }
}
