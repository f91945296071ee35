/*
 * A Runnable that captures a fragment, a notification name and an accompanying object at
 * construction. When run, it hands all three to the static handleNotification.
 */
package com.obdetra.androidphone.AppSettings;

public final class AppSettingsCategoriesFragmentNotifDetectedRunnable implements Runnable {
    private final AppSettingsCategoriesFragment fragment;
    private final String name;
    private final Object object;

    /**
     * The references are stored here, and run later passes these same references in the order
     * fragment, name, object.
     */
    public AppSettingsCategoriesFragmentNotifDetectedRunnable(AppSettingsCategoriesFragment appSettingsCategoriesFragment, String name, Object object) {
        this.fragment = appSettingsCategoriesFragment;
        this.name = name;
        this.object = object;
    }

    @Override
    public final void run() {
        AppSettingsCategoriesFragment.handleNotification(this.fragment, this.name, this.object);
    }
}
