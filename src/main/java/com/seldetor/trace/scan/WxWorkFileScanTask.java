/*
 * Scans enterprise-messaging folders for one file kind chosen by typeFilter and adds matching
 * files as category 350 items through the BlockScanner base. prepareSource maps the filter to a
 * set of roots and a starting type. The base walk then calls scanFile or scanDocumentFile, which
 * check the size and type-specific rules and may rewrite the type before storing the item. A
 * filter of null, or any value other than 351, 353, 355 or 356, scans nothing.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.text.TextUtils;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.FileHelper;
import com.seldetor.trace.utils.FileUtils;

import java.io.File;
import java.util.Objects;

public final class WxWorkFileScanTask extends BlockScanner<Blocks> {
    private Integer typeFilter = -1;

    public WxWorkFileScanTask(Context context, final BlockAdapter blockStore, BlockScanner.ScanListener listener, Integer typeFilter) {
        super(Objects.requireNonNull(context), Objects.requireNonNull(blockStore), listener);
        this.typeFilter = typeFilter;
    }

    @Override
    public void scanDirectory(String path, final int category, int type) {
        // hidden directories are skipped
        if (!TextUtils.isEmpty(path) && !path.startsWith(".")) {
            super.scanDirectory(path, category, type);
        }
    }

    @Override
    public void scanDocumentFile(SafDocument f, final int category, int type) {
        Item item = null;
        if (f.isFile() && hasSize(f.length())) {
            // For type 356, only files whose header FileHelper accepts are kept, and they are
            // stored as type 113; all others are dropped.
            if (type == 356) {
                if (FileHelper.readSilkDocumentFileHeader(getContext(), f)) {
                    type = 113;
                } else {
                    return;
                }
            } else if (type == 353) {
                if (f.getName().endsWith(".0")) {
                    return;
                } else {
                    String suffix = FileUtils.getDocumentFileSuffix(f);
                    if (suffix == null) {
                        return;
                    }
                }
            } else if (type == 355) {
                if (f.getName().endsWith(".mp4")) {
                    type = 354;
                } else {
                    return;
                }
            }
            // Other types, such as 351 or 354, need only the size check.
            item = new Item();
        }
        if (item != null) {
            item.path = f.getUri() != null ? f.getUri().toString() : null;
            item.time = f.lastModified();
            item.size = f.length();
            item.type = type;
            item.category = category;
            getItems().items.add(item);
        }
    }

    /**
     * Applies the same rules as scanDocumentFile, reading the header and suffix from the
     * java.io.File instead.
     */
    @Override
    public void scanFile(File f, final int category, int type) {
        Item item = null;
        if (f.isFile() && hasSize(f.length())) {
            if (type == 356) {
                if (FileHelper.readSilkFileHeader(f)) {
                    type = 113;
                } else {
                    return;
                }
            } else if (type == 353) {
                if (f.getName().endsWith(".0")) {
                    return;
                } else {
                    String suffix = FileUtils.getSuffix(f);
                    if (suffix == null) {
                        return;
                    }
                }
            } else if (type == 355) {
                if (f.getName().endsWith(".mp4")) {
                    type = 354;
                } else {
                    return;
                }
            }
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
    public void prepareSource() {
        // For 351, the saved and image-cache folders are walked with the filter itself as the
        // type, so the items are tagged 351.
        if (typeFilter != null && typeFilter == 351) {
            for (String path : FileConfig.WXWORK_SAVED_PATH) {
                scanDirectory(path, 350, typeFilter);
            }
            for (String path : FileConfig.WXWORK_IMAGE_CACHE_PATH) {
                scanDirectory(path, 350, typeFilter);
            }
        } else if (typeFilter != null && typeFilter == 355) {
            for (String path : FileConfig.WXWORK_SAVED_PATH) {
                scanDirectory(path, 350, 354);
            }
            for (String path : FileConfig.WXWORK_FILE_RECEIVED_PATH) {
                scanDirectory(path, 350, 355);
            }
        } else if (typeFilter != null && typeFilter == 356) {
            for (String path : FileConfig.WXWORK_FILE_RECEIVED_PATH) {
                scanDirectory(path, 350, 356);
            }
        } else if (typeFilter != null && typeFilter == 353) {
            for (String path : FileConfig.WXWORK_FILE_RECEIVED_PATH) {
                scanDirectory(path, 350, typeFilter);
            }
        }
    }

    private boolean hasSize(long size) {
        return size > 0;
    }
}
