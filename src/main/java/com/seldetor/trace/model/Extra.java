package com.seldetor.trace.model;

import java.util.HashMap;

/**
 * Display hints and a link target for a block or a tile. Other values (such as an ad placement
 * id) go into the map itself.
 */
public class Extra extends HashMap<String, Object> {

    public String type;

    public int orientation;

    public float columns;

    /**
     * An intent uri (Intent.parseUri) to open instead of the default action.
     */
    public String uri;

    public String type() {
        return type == null ? "" : type;
    }

    /**
     * 0 lays a list out horizontally.
     */
    public int getOrientation() {
        return orientation;
    }

    public float columns() {
        return columns;
    }

    public String uri() {
        return uri;
    }
}
