package com.obdetra.libmoneywiz.Utils.PlistParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A property list dictionary with string keys.
 */
public class PListDict extends PListObject {

    /**
     * Insertion order is lost in toJavaObject, which copies into a HashMap before writing.
     */
    final Map<String, PListObject> map = new LinkedHashMap<>();

    public boolean has(String key) {
        return map.containsKey(key);
    }

    /**
     * @throws PListException when the key is missing
     */
    public int getInt(String key) throws PListException {
        PListObject value = get(key);
        if (value instanceof IntegerObject) {
            return ((IntegerObject) value).getValue();
        }
        try {
            // Text such as " 42 " reads as 42. Non-numeric text, an array or a dictionary raises a
            // runtime error that becomes a PListException.
            return Integer.parseInt(((StringObject) value).getValue().trim());
        } catch (RuntimeException e) {
            throw new PListException("value of key " + key + " is not an integer");
        }
    }

    /**
     * @throws PListException when the key is missing
     */
    public String getString(String key) throws PListException {
        PListObject value = get(key);
        if (value instanceof StringObject) {
            return ((StringObject) value).getValue();
        }
        // An integer comes back as its decimal text. An array or dictionary throws
        // ClassCastException.
        return String.valueOf(((IntegerObject) value).getValue());
    }

    /**
     * @throws PListException when the key or the value (or the text/number it holds) is null, as
     *                        a plist can hold no empty value
     */
    public void put(String key, PListObject value) throws PListException {
        // toJavaObject catches a string or integer that wraps null. For an array or dictionary it
        // builds a full copy just for this check.
        if (key == null || value == null || value.toJavaObject() == null) {
            throw new PListException("no value for key " + key);
        }
        map.put(key, value);
    }

    private PListObject get(String key) throws PListException {
        PListObject value = map.get(key);
        if (value == null) {
            throw new PListException("key not found: " + key);
        }
        return value;
    }

    @Override
    Object toJavaObject() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, PListObject> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toJavaObject());
        }
        return result;
    }

    @Override
    public String toString() {
        return xmlwise.Plist.toPlist(toJavaObject());
    }
}
