/*
 * Carries a notification name, its object and a user-info map, which the constructor leaves null.
 */
package com.obdetra.libmoneywiz.Core.Notifications;

import java.util.HashMap;

public class NSNotification {
    public String name;
    public Object object;
    public HashMap<String,Object> userInfo;

    public NSNotification(String n, Object obj) {
        name = n;
        object = obj;
    }
}
