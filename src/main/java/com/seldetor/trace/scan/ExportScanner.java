/*
 * Lists the files directly inside each export directory without descending into subdirectories. It
 * keeps files whose names match the media kind selected by scanType, recording each as a category
 * 410 Item with scanType as its type. All found items go into a single Block sorted by the
 * preference comparator. onPostExecute reports the count to the listener and passes the blocks to
 * the adapter.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.text.TextUtils;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.utils.FileHelper;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * 导出文件的扫描
 * 来源包括: 照片，视频，语音，其它文件
 */
public class ExportScanner extends BaseScanTask {

    /**
     * Uses the no-argument base constructor and sets the inherited fields directly.
     */
    public ExportScanner(Context ctx, BlockAdapter adapter, ScanListener l, int scanType) {
        this.scanType = scanType;
        context = ctx;
        blockStore = adapter;
        listener = l;
    }

    /**
     * 1000 accepts image suffixes, 1001 ".mp4" and 1002 voice files. 1003 accepts anything not
     * ending in ".jpg", ".png" or ".mp4", so "a.gif" passes. Any other scanType accepts all names.
     */
    private boolean matchesType(File f) {
        String fn = f.getName();

        switch (this.scanType) {
            case 1000:
                boolean r0 = fn.endsWith(".jpg")
                        || fn.endsWith(".jpeg")
                        || fn.endsWith(".gif")
                        || fn.endsWith(".png");
                return r0;

            case 1001:
                return fn.endsWith(".mp4");
            case 1002:
                return FileHelper.isVoiceFile(fn);
            case 1003:
                return !(fn.endsWith(".jpg")|| fn.endsWith(".png") || fn.endsWith(".mp4"));
        }

        return true;
    }


    @Override
    protected Blocks doInBackground(Integer... integers) {
        List<String> sources = FileConfig.EXPORT_PATH;

        for (String path : sources) {
            if (TextUtils.isEmpty(path)) continue;

            File dir = new File(path);
            if (!dir.isDirectory()) continue;
            // The name filter also runs on directories; the isFile check below drops those.
            File[] files = dir.listFiles(file -> matchesType(file));
            if (files == null || files.length == 0) continue;
            for (File f : files) {
                if (f.isFile()) {
                    Item i = new Item();
                    i.category = 410;
                    i.type = scanType;
                    i.path = f.getPath();
                    i.time = f.lastModified();
                    i.size = f.length();
                    foundItems.items.add(i);
                }
            }
        }

        // Calls the override below, which groups without applying getFilters.
        buildBlocksAuto(resultBlocks, foundItems.items);
        return resultBlocks;
    }

    @Override
    protected void onPostExecute(Blocks blocks) {
        // The page stops its refresh spinner and shows the list, or its empty state for 0.
        if (listener != null) {
            listener.onProgress(blocks.items.size());
        }
        // The adapter is updated only when a block exists, so an empty scan leaves its content
        // unchanged.
        if (blocks != null && blocks.blocks.size() != 0) {
            blockStore.update(blocks);
        }
    }

    @Override
    public Blocks buildBlocksAuto(Blocks blocks, List<Item> items) {
        blocks.clear();
        Block block = new Block();
        for (Item i : items) {
            block.items.add(i);
        }

        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // An empty list adds no block. Otherwise the block takes the first item's type before
        // sorting.
        if (block.items.size() > 0) {
            block.type = block.items.get(0).type;
            Collections.sort(block.items, BaseScanTask.getItems());
            blocks.blocks.add(block);
        }

        // blocks.items receives the items in scan order, while block.items is the sorted copy.
        blocks.items.addAll(items);
        return blocks;
    }
}
