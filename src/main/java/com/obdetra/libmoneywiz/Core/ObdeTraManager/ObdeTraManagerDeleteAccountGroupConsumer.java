package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;

import io.reactivex.functions.Consumer;

/**
 * Success handler for deleting an account group; the group is captured at creation, so the one
 * deleted is the one passed in, not one looked up later.
 */
public final class ObdeTraManagerDeleteAccountGroupConsumer implements Consumer {
    private final ObdeTraManager manager;
    private final AccountGroup group;

    public ObdeTraManagerDeleteAccountGroupConsumer(ObdeTraManager obdeTraManager, AccountGroup accountGroup) {
        this.manager = obdeTraManager;
        this.group = accountGroup;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The emitted item must be a ObdeTraManager; the stream is expected to emit the manager
        // itself.
        ObdeTraManager.deleteAccountGroupInBackground(this.manager, this.group, (ObdeTraManager) obj);
    }
}
