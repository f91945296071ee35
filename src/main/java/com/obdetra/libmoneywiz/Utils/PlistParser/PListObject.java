package com.obdetra.libmoneywiz.Utils.PlistParser;

/**
 * Base of the property list values (array, dictionary, string, integer). Each value can give
 * itself as the plain Java object that xmlwise reads and writes.
 */
public abstract class PListObject {

    /**
     * Package-private, so only the plist classes convert to and from the xmlwise objects.
     */
    abstract Object toJavaObject();

    /**
     * Wraps a value read by xmlwise: a List becomes a PListArray, a Map a PListDict, an Integer or
     * Long an IntegerObject and anything else a StringObject of its text.
     */
    @SuppressWarnings("unchecked")
    static PListObject fromJavaObject(Object value) {
        if (value instanceof java.util.List) {
            PListArray array = new PListArray();
            for (Object item : (java.util.List<Object>) value) {
                array.add(fromJavaObject(item));
            }
            return array;
        }
        if (value instanceof java.util.Map) {
            PListDict dict = new PListDict();
            for (java.util.Map.Entry<String, Object> entry : ((java.util.Map<String, Object>) value).entrySet()) {
                // Goes straight into the map, past put's null check, so a null read from XML stays
                // in as a StringObject(null).
                dict.map.put(entry.getKey(), fromJavaObject(entry.getValue()));
            }
            return dict;
        }
        if (value instanceof Integer || value instanceof Long) {
            // A Long outside the int range wraps. For example, 4294967297 becomes 1.
            return new IntegerObject(((Number) value).intValue());
        }
        // Any other type (reals, booleans, dates, data) comes back as its toString text. A null
        // value gives a StringObject holding null.
        return new StringObject(value == null ? null : value.toString());
    }
}
