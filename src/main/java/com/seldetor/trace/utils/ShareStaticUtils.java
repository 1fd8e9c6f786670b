/*
 * Mutable static fields that any code in the process can read and overwrite: a path list, a
 * position and an item list.
 */
package com.seldetor.trace.utils;

import com.seldetor.trace.model.Item;

import java.util.ArrayList;
import java.util.List;

public class ShareStaticUtils {
    public static ArrayList<String> PATHS = new ArrayList<String>();
    public static int POSITION;
    public static List<Item> ITEMS = new ArrayList<>();
}
