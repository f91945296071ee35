package com.obdetra.libmoneywiz.Utils.PlistParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A property list array. toString() gives the whole array as a plist XML document.
 */
public class PListArray extends PListObject {

    /**
     * Keeps the order items were added in, and that order is written out.
     */
    private final List<PListObject> items = new ArrayList<>();

    public boolean add(PListObject item) {
        return items.add(item);
    }

    /**
     * @throws ClassCastException when the item at index is not a dictionary
     */
    public PListDict getPListDict(int index) {
        // Also throws IndexOutOfBoundsException for an index outside 0..size()-1.
        return (PListDict) items.get(index);
    }

    public int size() {
        return items.size();
    }

    @Override
    Object toJavaObject() {
        List<Object> list = new ArrayList<>(items.size());
        for (PListObject item : items) {
            list.add(item.toJavaObject());
        }
        return list;
    }

    @Override
    public String toString() {
        // Converts every item again on each call.
        return xmlwise.Plist.toPlist(toJavaObject());
    }
}
