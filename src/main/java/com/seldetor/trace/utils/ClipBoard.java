/*
 * Process-wide static holders for a list of Item objects and a list of path strings. The update
 * methods clear and refill the existing lists in place, so any reference already held to
 * ClipBoard.items or ClipBoard.paths sees the new contents.
 */
package com.seldetor.trace.utils;

import com.seldetor.trace.model.Item;

import java.util.ArrayList;
import java.util.List;

public class ClipBoard {
    public static ArrayList<String> paths = new ArrayList<>();
    public static List<Item> items = new ArrayList<>();

    public static void updateItems(List<Item> items) {
        ClipBoard.items.clear();
        ClipBoard.items.addAll(items);
    }

    public static void updatePaths(ArrayList<String> paths) {
        ClipBoard.paths.clear();
        ClipBoard.paths.addAll(paths);
    }
}
