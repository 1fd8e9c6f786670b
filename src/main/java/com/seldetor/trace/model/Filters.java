package com.seldetor.trace.model;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * The filter groups of one tab, keyed by group category. Saved per tab by FilterManager.
 */
public class Filters implements Serializable {

    /**
     * Sets saved with a lower version are rebuilt from the defaults.
     */
    public int version = 22;

    public IntMap<Filter> data = new IntMap<>();

    public void add(Filter filter) {
        data.put(filter.category, filter);
    }

    public Filter get(int category) {
        return data.get(category);
    }

    /**
     * The first checked item of the group, or null.
     */
    public FilterItem getCheckedItem(int category) {
        Filter filter = get(category);
        if (filter == null) return null;
        for (FilterItem item : filter.data.values()) {
            if (item.check) return item;
        }
        return null;
    }

    /**
     * Whether the item with this id in the group is checked; false when either is missing.
     */
    public boolean getChecked(int category, int id) {
        Filter filter = get(category);
        if (filter == null) return false;
        FilterItem item = filter.data.get(id);
        return item != null && item.check;
    }

    /**
     * Entries ordered by key, also reachable by their index in that order.
     */
    public static class IntMap<V> extends TreeMap<Integer, V> {

        public V valueAt(int index) {
            int i = 0;
            for (V value : values()) {
                if (i++ == index) return value;
            }
            throw new IndexOutOfBoundsException("index " + index + ", size " + size());
        }
    }

    /**
     * One group of choices. Mode 0 allows a single checked item, any other mode several.
     */
    public static class Filter implements Serializable {

        public int mode;

        public int category;

        public String text;

        /**
         * Whether the checks survive a reload; otherwise they go back to their defaults.
         */
        public boolean serializable;

        public IntMap<FilterItem> data = new IntMap<>();

        public Filter(int mode, int category, String text) {
            this(mode, category, text, true);
        }

        public Filter(int mode, int category, String text, boolean serializable) {
            this.mode = mode;
            this.category = category;
            this.text = text;
            this.serializable = serializable;
        }

        public void add(int id, String text, boolean check) {
            add(id, text, null, check);
        }

        /**
         * The check given here is also the item's default check.
         */
        public void add(int id, String text, Object value, boolean check) {
            FilterItem item = new FilterItem();
            item.id = id;
            item.text = text;
            item.value = value;
            item.check = check;
            item.check_def = check;
            data.put(id, item);
        }

        public void clearSelected() {
            for (FilterItem item : data.values()) {
                item.check = false;
            }
        }
    }

    public static class FilterItem implements Serializable {

        public int id;

        public String text;

        /**
         * What the choice stands for, such as a size in KB or a Range; saved with the filters.
         */
        public Object value;

        public boolean check;

        public boolean check_def;

        public boolean toggle() {
            check = !check;
            return check;
        }
    }
}
