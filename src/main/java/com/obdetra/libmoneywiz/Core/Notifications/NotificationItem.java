/*
 * Pairs a notification name with an observer held by a weak reference, so being registered does
 * not keep the observer reachable.
 */
package com.obdetra.libmoneywiz.Core.Notifications;

import java.lang.ref.WeakReference;

public class NotificationItem {
    private WeakReference<NotificationObserver> observer;
    private String notificationName;
    public NotificationItem(NotificationObserver _o,String _name){
        observer = new WeakReference<>(_o);
        notificationName=_name;
    }
    public String getNotificationName(){
        return notificationName;
    }

    /**
     * Returns null once the observer has been collected.
     */
    public NotificationObserver getObserver(){
        return observer.get();
    }
}
