package com.seldetor.trace.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A flat list of items, the form in which scan results are cached on disk.
 */
public class Items implements Serializable {

    public ArrayList<Item> items = new ArrayList<>();

    public Items() {
    }

    /**
     * Copies the given list, so later changes to it are not seen here.
     */
    public Items(List<Item> items) {
        this.items.addAll(items);
    }

    /**
     * The first count items (all of them when there are fewer), as a new Items.
     */
    public Items top(int count) {
        return new Items(items.subList(0, Math.min(count, items.size())));
    }
}
