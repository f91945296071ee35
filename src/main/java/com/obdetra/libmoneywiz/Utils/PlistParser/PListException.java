package com.obdetra.libmoneywiz.Utils.PlistParser;

/**
 * A property list that cannot be read, or a value that a plist cannot hold.
 */
public class PListException extends Exception {

    public PListException(String message) {
        super(message);
    }

    /**
     * Keeps the read or XML error as the cause.
     */
    public PListException(String message, Throwable cause) {
        super(message, cause);
    }
}
