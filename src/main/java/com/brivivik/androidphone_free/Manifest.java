/*
 * Exposes one Android permission name as a string constant under permission.
 */
package com.brivivik.androidphone_free;

public final class Manifest {

    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
