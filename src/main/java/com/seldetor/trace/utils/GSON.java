/*
 * Creates one default-configured Gson at class load and shares it through get().
 */
package com.seldetor.trace.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GSON {
    private static final Gson gson;
    static {
        gson = new GsonBuilder().create();
    }
    public static Gson get() {
        return gson;
    }
}
