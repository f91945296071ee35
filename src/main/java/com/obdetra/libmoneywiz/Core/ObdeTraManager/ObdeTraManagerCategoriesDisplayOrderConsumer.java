package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

/**
 * Success handler for the one-time categories display order pass; it keeps the manager that
 * started the work.
 */
public final class ObdeTraManagerCategoriesDisplayOrderConsumer implements Consumer {
    private final ObdeTraManager manager;

    public ObdeTraManagerCategoriesDisplayOrderConsumer(ObdeTraManager obdeTraManager) {
        this.manager = obdeTraManager;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The emitted item is cast to ObdeTraManager and passed along with the captured manager.
        ObdeTraManager.fixCategoriesDisplayOrder(this.manager, (ObdeTraManager) obj);
    }
}
