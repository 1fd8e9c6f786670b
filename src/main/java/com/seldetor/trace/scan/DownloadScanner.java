/*
 * Scans one folder under the download path and records every non-hidden file as a category 400
 * Item. The type comes from the file name suffix. The folder name "Download" maps to the download
 * root itself.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.text.TextUtils;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;

import java.io.File;
import java.util.Objects;

public final class DownloadScanner extends BlockScanner<Blocks> {
    /**
     * Replaced by an empty string when it is "Download", so the scanned path becomes the download
     * path followed by "/".
     */
    private String subDirectory = "";

    public DownloadScanner(Context context, BlockAdapter adapter, BlockScanner.ScanListener listener, String subDirectory) {
        super(Objects.requireNonNull(context), Objects.requireNonNull(adapter), listener);
        this.subDirectory = subDirectory;
    }

    @Override
    public void prepareSource() {
        if ("Download".equals(subDirectory)) {
            subDirectory = "";
        }

        // 403 is the fallback type for files that match no media suffix.
        scanDirectory(FileConfig.DOWNLOAD_PATH + "/" + subDirectory, 400, 403);
    }

    @Override
    public void scanDirectory(String dir, int category, int type) {
        if (!TextUtils.isEmpty(dir) && !dir.startsWith(".")) {
            super.scanDirectory(dir, category, type);
        }
    }

    private Item newItem(File f, int category) {
        Item item = new Item();
        item.path = f.getPath();
        item.category = category;
        item.time = f.lastModified();
        item.size = f.length();
        return item;
    }

    @Override
    public void scanFile(File f, int category, int type) {
        String name = f.getName();
        // hidden
        if (name.startsWith(".")) {
            return;
        }

        // For example, "clip.mp4" gets type 402, "a.png" gets 401, and "notes.txt" keeps the type
        // argument, 403 from prepareSource.
        if (name.endsWith(".mp4")) {
            Item i = newItem(f, category);
            i.type = 402;
            getItems().items.add(i);
        } else if (name.endsWith(".png")
                || name.endsWith(".jpeg")
                || name.endsWith("jpg")) {
            Item i = newItem(f, category);
            i.type = 401;
            getItems().items.add(i);
        } else {
            Item i = newItem(f, category);
            i.type = type;
            getItems().items.add(i);
        }
    }
}
