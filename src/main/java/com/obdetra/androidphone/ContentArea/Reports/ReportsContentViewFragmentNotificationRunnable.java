/*
 * A runnable that captures a notification name and its data at construction. When run, it passes
 * both, with the fragment, to ReportsContentViewFragment.updateAvatarAnimOnNotification. All three
 * fields are final, so each instance always delivers the same notification.
 */
package com.obdetra.androidphone.ContentArea.Reports;

public final class ReportsContentViewFragmentNotificationRunnable implements Runnable {
    private final ReportsContentViewFragment fragment;
    private final String notificationName;
    private final Object data;

    public ReportsContentViewFragmentNotificationRunnable(ReportsContentViewFragment fragment, String notificationName, Object data) {
        this.fragment = fragment;
        this.notificationName = notificationName;
        this.data = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ReportsContentViewFragment.updateAvatarAnimOnNotification(this.fragment, this.notificationName, this.data);
    }
}
