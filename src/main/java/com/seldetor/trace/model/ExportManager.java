package com.seldetor.trace.model;

import android.text.TextUtils;

import com.seldetor.trace.config.FileConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the sizes of the files in the export folders, so lists can mark a file whose size
 * matches one as exported.
 */
public class ExportManager {
    private static final ExportManager INSTANCE = new ExportManager();

    /**
     * Size to the number of exported files of that size.
     */
    private final Map<Long, Integer> sizes = new HashMap<>();

    private ExportManager() {
    }

    public static ExportManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the export folders again; call once storage can be read.
     */
    public synchronized void init() {
        sizes.clear();
        for (String path : FileConfig.EXPORT_PATH) {
            if (TextUtils.isEmpty(path)) continue;
            File[] files = new File(path).listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile()) {
                    add(file.length());
                }
            }
        }
    }

    public synchronized void add(long size) {
        Integer count = sizes.get(size);
        sizes.put(size, count == null ? 1 : count + 1);
    }

    public synchronized void remove(long size) {
        Integer count = sizes.get(size);
        if (count == null) return;
        if (count > 1) {
            sizes.put(size, count - 1);
        } else {
            sizes.remove(size);
        }
    }

    public synchronized boolean contains(long size) {
        return sizes.containsKey(size);
    }
}
