/*
 * Wraps one property list string; toJavaObject hands back that same string as the plain Java
 * value, with nothing converted.
 */
package com.obdetra.libmoneywiz.Utils.PlistParser;

/**
 * A property list string.
 */
public class StringObject extends PListObject {

    private final String value;

    public StringObject(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    Object toJavaObject() {
        return value;
    }
}
