/*
 * Lists files under every official-account image root and hands them to the BlockScanner base as
 * items of category 100, type 119. prepareSource drives the walk through scanDirectory, whose
 * callbacks scanFile and scanDocumentFile each add one item. No size or type check is applied, so
 * zero-byte files and directories reaching the callbacks are kept.
 */
package com.seldetor.trace.scan;

import android.content.Context;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.saf.SafDocument;

import java.io.File;
import java.util.Objects;

public class OaImageScanTask extends BlockScanner<Blocks> {
    public OaImageScanTask(Context context, final BlockAdapter blockStore, BlockScanner.ScanListener listener) {
        // Context and store must be non-null; the listener is passed on unchecked.
        super(Objects.requireNonNull(context), Objects.requireNonNull(blockStore), listener);
    }

    @Override
    public void scanDocumentFile(SafDocument f, final int category, int type) {
        Item item = new Item();
        item.path = f.getUri() != null ? f.getUri().toString() : null;
        item.time = f.lastModified();
        item.size = f.length();
        item.type = type;
        item.category = category;
        getItems().items.add(item);
    }

    @Override
    public void scanFile(File f, final int category, int type) {
        Item item = new Item();
        item.path = f.getPath();
        item.time = f.lastModified();
        item.size = f.length();
        item.type = type;
        item.category = category;
        getItems().items.add(item);
    }

    @Override
    public void prepareSource() {
        for (String path : FileConfig.WECHAT_OA_IMAGE_PATH) {
            scanDirectory(path, 100, 119);
        }
    }
}
