/*
 * Checks size and emptiness of collections while tolerating null; isEmpty builds on size, so a
 * null collection is empty as well.
 */
package com.seldetor.trace.utils;

import java.util.Collection;

public class ListUtils {

    /**
     * A null collection counts as empty.
     */
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return size(collection) == 0;
    }
}
