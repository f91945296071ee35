/*
 * Callback invoked with the notification name, sender object and user info.
 */
package com.obdetra.libmoneywiz.Core.Notifications;

public interface NotificationObserver {

    void notifDetected(String notifName,Object _sender,Object _userInfo);
}
