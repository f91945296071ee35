package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * Success handler for updating an object; all five captured values are fixed when the subscription
 * is built and passed through unchanged.
 */
public final class ObdeTraManagerUpdateObjectConsumer implements Consumer {
    private final ObdeTraManager manager;
    private final ArrayList list;
    private final Object object;
    private final Integer number;
    private final String text;

    public ObdeTraManagerUpdateObjectConsumer(ObdeTraManager obdeTraManager, ArrayList arrayList, Object obj, Integer num, String str) {
        this.manager = obdeTraManager;
        this.list = arrayList;
        this.object = obj;
        this.number = num;
        this.text = str;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // Captured fields go first and the emitted manager last; the emitted value must be a
        // ObdeTraManager or the cast fails.
        ObdeTraManager.reorderObject(this.manager, this.list, this.object, this.number, this.text, (ObdeTraManager) obj);
    }
}
