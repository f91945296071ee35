/*
 * RxJava consumer that carries the arguments of a reorder: the list to order, the object to
 * insert, a boxed index and a notification string. It hands them, with the captured manager and
 * the emitted item, to ObdeTraManager.reorderObject.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public final class ObdeTraManagerUpdateObjectConsumer implements Consumer {
    private final ObdeTraManager manager;
    private final ArrayList objectsToOrder;
    private final Object objectToInsert;
    /**
     * The index is a boxed Integer, so it may be null; it reaches reorderObject as is, without
     * unboxing here.
     */
    private final Integer index;
    private final String notification;

    public ObdeTraManagerUpdateObjectConsumer(ObdeTraManager obdeTraManager, ArrayList objectsToOrder, Object objectToInsert, Integer index, String notification) {
        this.manager = obdeTraManager;
        this.objectsToOrder = objectsToOrder;
        this.objectToInsert = objectToInsert;
        this.index = index;
        this.notification = notification;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // Captured fields go first and the emitted manager last; the emitted value must be a
        // ObdeTraManager or the cast fails.
        ObdeTraManager.reorderObject(this.manager, this.objectsToOrder, this.objectToInsert, this.index, this.notification, (ObdeTraManager) obj);
    }
}
