package com.obdetra.androidphone.CustomObjects;

/**
 * Callbacks bracketing a load; the object argument is passed through untyped.
 */
public interface OnDataLoaderListener { // Interface for load data

    void controlFinishedLoading(Object object);

    void controlStartedLoading(Object object);
}
