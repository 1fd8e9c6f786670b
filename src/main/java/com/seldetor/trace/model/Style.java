/*
 * Holds style settings in a string-keyed map and reads column count, orientation and ratio from
 * fixed keys.
 */
package com.seldetor.trace.model;

import java.util.HashMap;

public class Style extends HashMap<String, Object> {

    public float columns() {
        // The cast works only if a Float is stored; a missing key or another number type throws.
        return (float) get("cols");
    }

    public int getOrientation() {
        Object o = get("orientation");
        // A missing or non-Integer orientation gives 0.
        if (o instanceof Integer) return (int) o;
        return 0;
    }

    public float getRatio() {
        return (float) get("ratio");
    }
}
