package com.obdetra.libmoneywiz.Utils;

// Interface for implementing callbacks
public interface CompleteBlock<T> {

    /**
     * Receives the result of the finished work.
     */
    void complete(T finished);

}
