/*
 * RxJava consumer that, for each emitted item, calls ObdeTraManager.reconnectOnlineBankUser with
 * the manager and online bank user fixed at construction.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerNotifyOnlineBankUserReconnectedConsumer implements Consumer {
    private final ObdeTraManager manager;
    /**
     * Both fields are final, so each manager and user pair needs its own consumer instance.
     */
    private final OnlineBankUser user;

    public ObdeTraManagerNotifyOnlineBankUserReconnectedConsumer(ObdeTraManager obdeTraManager, OnlineBankUser onlineBankUser) {
        this.manager = obdeTraManager;
        this.user = onlineBankUser;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The emitted value is cast to ObdeTraManager and passed after the captured manager and
        // user.
        ObdeTraManager.reconnectOnlineBankUser(this.manager, this.user, (ObdeTraManager) obj);
    }
}
