/*
 * Lists screenshots and screen recordings. Each FileConfig.SCREENSHOT_PATH and
 * SCREEN_RECORDER_PATH entry is passed to the inherited scanDirectory, and every file handed to
 * scanFile is recorded as an Item in getItems().
 */
package com.seldetor.trace.scan;

import android.content.Context;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;

import java.io.File;

public final class ScreenshotScanTask extends BlockScanner<Blocks> {

    public ScreenshotScanTask(Context context, BlockAdapter blockStore, BlockScanner.ScanListener listener) {
        super(context, blockStore, listener);
    }

    @Override
    public void scanFile(File f, int category, int type) {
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
        for (String dir : FileConfig.SCREENSHOT_PATH) {
            scanDirectory(dir, 390, 391);
        }
        for (String dir : FileConfig.SCREEN_RECORDER_PATH) {
            scanDirectory(dir, 390, 392);
        }
    }
}
