/*
 * Holds one default Gson, built once when the class loads, for callers to share.
 */
package com.seldetor.trace.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SingleGson {

    private static final Gson gson;

    static {
        gson = new GsonBuilder().create();
    }

    public static Gson get() {
        return gson;
    }
}
