/*
 * prepareSource picks the folder lists for the file type and scans each non-empty path under
 * category 450. An unknown type scans nothing. Entries come back either as plain Files or as SAF
 * documents, and both kinds go through the same filter into addItem. addItem appends to the
 * scanner's shared item list.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.saf.SafDocument;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * Lark (category 450) folders for one file type: 451 images, 453 videos, 455 received files. Every
 * non-empty, non-hidden file is kept under that type.
 */
public final class DirectoryScanTask extends BlockScanner<Blocks> {
    private final int fileType;

    /**
     * A null context or adapter fails here, at construction. The listener is not checked.
     */
    public DirectoryScanTask(Context context, BlockAdapter adapter, BlockScanner.ScanListener listener, int fileType) {
        super(Objects.requireNonNull(context), Objects.requireNonNull(adapter), listener);
        this.fileType = fileType;
    }

    @Override
    public void prepareSource() {
        // The saved folders are scanned before the cache folders, so their items come first in the
        // list.
        switch (fileType) {
            case 451:
                scanDirectories(FileConfig.LARK_SAVED_IMAGE_PATH);
                scanDirectories(FileConfig.LARK_IMAGE_CACHE_PATH);
                break;
            case 453:
                scanDirectories(FileConfig.LARK_SAVED_VIDEO_PATH);
                scanDirectories(FileConfig.LARK_VIDEO_CACHE_PATH);
                break;
            case 455:
                scanDirectories(FileConfig.LARK_FILE_RECEIVED_PATH);
                break;
        }
    }

    private void scanDirectories(List<String> paths) {
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                // Every item gets category 450, with fileType as its type.
                scanDirectory(path, 450, fileType);
            }
        }
    }

    @Override
    public void scanFile(File f, int category, int type) {
        // File.length() is 0 for missing files as well as empty ones, so both are skipped, along
        // with dot-files.
        if (!f.getName().startsWith(".") && f.length() > 0) {
            addItem(f.getPath(), f.lastModified(), f.length(), category, type);
        }
    }

    @Override
    public void scanDocumentFile(SafDocument f, int category, int type) {
        // A SAF item's path holds the document's content uri as a string, not a file path.
        Uri uri = f.getUri();
        if (uri != null && !f.getName().startsWith(".") && f.length() > 0) {
            addItem(uri.toString(), f.lastModified(), f.length(), category, type);
        }
    }

    private void addItem(String path, long time, long size, int category, int type) {
        Item item = new Item();
        item.path = path;
        item.time = time;
        item.size = size;
        item.category = category;
        item.type = type;
        getItems().items.add(item);
    }
}
