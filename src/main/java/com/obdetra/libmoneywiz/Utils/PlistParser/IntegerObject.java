package com.obdetra.libmoneywiz.Utils.PlistParser;

/**
 * A property list integer. It may be built from a null number; such a value cannot be put into
 * a dictionary.
 */
public class IntegerObject extends PListObject {

    /**
     * Null only when built from a null number. PListDict.put refuses such an object.
     */
    private final Integer value;

    public IntegerObject(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    Object toJavaObject() {
        return value;
    }
}
