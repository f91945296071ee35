/*
 * RxJava consumer that, for each emitted item, calls ObdeTraManager.refreshOnlineBankUser with the
 * manager and online bank user captured when it was built.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerNotifyOnlineBankUserRefreshedConsumer implements Consumer {
    private final ObdeTraManager manager;
    /**
     * Both fields are final, so each manager and user pair needs its own consumer instance.
     */
    private final OnlineBankUser user;

    public ObdeTraManagerNotifyOnlineBankUserRefreshedConsumer(ObdeTraManager obdeTraManager, OnlineBankUser onlineBankUser) {
        this.manager = obdeTraManager;
        this.user = onlineBankUser;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The emitted value is cast to ObdeTraManager and passed after the captured manager and
        // user.
        ObdeTraManager.refreshOnlineBankUser(this.manager, this.user, (ObdeTraManager) obj);
    }
}
