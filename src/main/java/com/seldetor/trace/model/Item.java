package com.seldetor.trace.model;

import java.io.Serializable;

/**
 * One scanned file, or one shortcut tile of a channel block. Lists of items are cached on disk
 * through Items, so the selection state and pick order are left out of the cache.
 */
public class Item implements Serializable {

    public String path;

    public int type;

    /**
     * -1 on a tile that names no app: its icon is then picked by type (Tools.setAppIcon).
     */
    public int category = -1;

    public long size;

    public long time;

    public String title;

    public String thumb;

    public transient boolean selected;

    /**
     * Pick order while selecting; 0 means none.
     */
    public transient int id;

    private Extra target;

    /**
     * Where a tile leads. Created on first use, so setting target().uri attaches it to the item.
     */
    public Extra target() {
        if (target == null) {
            target = new Extra();
        }
        return target;
    }
}
