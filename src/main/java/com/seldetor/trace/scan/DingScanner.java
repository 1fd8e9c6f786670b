/*
 * Collects non-empty files from preset DingTalk image, video or received-file directory lists into
 * Item records. The list is chosen by the scanType given at construction: 456, 458 or 460. Each
 * directory passes through scanDirectory, which drops empty paths and paths starting with "."
 * before the inherited walk. scanFile and scanDocumentFile turn a plain file or SAF document into
 * an Item and add it to the collection returned by getItems().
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
import java.util.Objects;

public final class DingScanner extends BlockScanner<Blocks> {
    /**
     * A null scanType makes prepareSource do nothing, and so does any value outside the three
     * cases.
     */
    private Integer scanType = -1;

    public DingScanner(Context context, BlockAdapter adapter, BlockScanner.ScanListener listener, Integer scanType) {
        super(Objects.requireNonNull(context), Objects.requireNonNull(adapter), listener);
        this.scanType = scanType;
    }

    @Override
    public void prepareSource() {
        Integer scanType = this.scanType;
        if (scanType == null) {
            return;
        }
        // Every case passes 456 as the category and the scanType as the type. For example,
        // scanType 458 yields items with category 456 and type 458.
        switch (scanType) {
            case 456:
                for (String path : FileConfig.DING_IMAGE_CACHE_PATH) {
                    scanDirectory(path, 456, this.scanType);
                }
                break;
            case 458:
                for (String path : FileConfig.DING_VIDEO_CACHE_PATH) {
                    scanDirectory(path, 456, this.scanType);
                }
                break;
            case 460:
                for (String path : FileConfig.DING_FILE_RECEIVED_PATH) {
                    scanDirectory(path, 456, this.scanType);
                }
                break;
        }
    }

    @Override
    public void scanDirectory(String dir, int category, int type) {
        if (!TextUtils.isEmpty(dir) && !dir.startsWith(".")) {
            super.scanDirectory(dir, category, type);
        }
    }

    private boolean hasSize(long size) {
        return size > 0;
    }

    @Override
    public void scanFile(File f, int category, int type) {
        Item item = null;
        // Only regular files with a length above zero produce an item.
        if (f.isFile() && hasSize(f.length())) {
            item = new Item();
        }
        if (item != null) {
            item.path = f.getPath();
            item.time = f.lastModified();
            item.size = f.length();

            item.type = type;
            item.category = category;
            getItems().items.add(item);
        }
    }

    @Override
    public void scanDocumentFile(SafDocument f, int category, int type) {
        Item item = null;
        if (f.isFile() && hasSize(f.length())) {
            item = new Item();
        }
        if (item != null) {
            Uri uri = f.getUri();
            // The path stays null when the document has no URI.
            item.path = uri != null ? uri.toString() : null;
            item.time = f.lastModified();
            item.size = f.length();
            item.type = type;
            item.category = category;
            getItems().items.add(item);
        }
    }
}
