/*
 * Stateless Runnable, shared through INSTANCE, that calls ObdeTraManager.checkSubscriptionsStatus,
 * with no arguments, each time it runs.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

public final class ObdeTraManagerSharedManagerObserverRunnable implements Runnable {
    public static final ObdeTraManagerSharedManagerObserverRunnable INSTANCE = new ObdeTraManagerSharedManagerObserverRunnable();

    private ObdeTraManagerSharedManagerObserverRunnable() {
    }

    @Override
    public final void run() {
        ObdeTraManager.checkSubscriptionsStatus();
    }
}
