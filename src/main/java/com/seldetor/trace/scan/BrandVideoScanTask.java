/*
 * Runs as a background scan. doInBackground resets the shared foundItems and resultBlocks, walks
 * the roots through the base scanDocumentTree, and builds blocks from what onFile and onSafFile
 * appended. The pre, progress and post callbacks keep the listener and blockStore in step with
 * that work. onPostExecute reports a count, stores the blocks and then requests native ads for the
 * same store.
 */
package com.seldetor.trace.scan;

import android.content.Context;

import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.ArrayUtils;

import java.io.File;

/**
 * Walks the configured brand-video roots into foundItems, tagging every file with category 100
 * and type 126. It then groups the items into blocks.
 */
public final class BrandVideoScanTask extends BaseScanTask {

    public BrandVideoScanTask(Context context, BlockAdapter blockStore, BaseScanTask.ScanListener listener) {
        this.context = context;
        this.blockStore = blockStore;
        this.listener = listener;
    }

    /**
     * Roots are scanned in configuration order, so items from earlier roots sit first in
     * foundItems.
     */
    private void scanBrandVideoPaths() {
        for (String path : FileConfig.WECHAT_APP_BRAND_VIDEO_PATH) {
            scanDocumentTree(path, 100, 126);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) {
            listener.onLoading();
        }
    }

    @Override
    protected void onProgressUpdate(Blocks... values) {
        // Updates that arrive after cancellation are dropped, so a stale partial result never
        // reaches the adapter.
        if (isCancelled()) {
            return;
        }

        // A publish with no Blocks acts as a heartbeat and only re-signals loading.
        if (ArrayUtils.isEmpty(values)) {
            if (listener != null) {
                listener.onLoading();
            }
            return;
        }

        blockStore.update(values[0]);
    }

    @Override
    protected void onPostExecute(Blocks blocks) {
        if (isCancelled()) {
            return;
        }

        if (listener != null) {
            // When the result has a null item list, the count falls back to what blockStore
            // already holds; for example, a null list with 12 stored items reports 12.
            Integer size = blocks.items == null ? null : blocks.items.size();
            listener.onProgress(size == null ? blockStore.getBlocks().items.size() : size);
        }

        blockStore.update(blocks);

        AdManager.getInstance().loadNativeAds("YOUR_AD_PLACEMENT_ID", context, blockStore);
    }

    @Override
    protected Blocks doInBackground(Integer... strings) {
        // Clearing first keeps leftovers in the shared collections out of this run's blocks.
        foundItems.items.clear();
        resultBlocks.clear();

        scanBrandVideoPaths();

        buildBlocksAuto(resultBlocks, foundItems.items);

        return resultBlocks;
    }

    @Override
    protected void onSafFile(SafDocument f, int category, int type) {
        Item item = null;
        // Directories and zero-length files yield no item.
        if (f.isFile() && hasSize(f.length())) {
            item = new Item();
        }

        if (item != null) {
            // A document without a URI still becomes an item, with a null path.
            item.path = f.getUri() != null ? f.getUri().toString() : null;
            item.time = f.lastModified();
            item.size = f.length();
            item.type = type;
            item.category = category;

            foundItems.items.add(item);
        }
    }

    @Override
    protected void onFile(File f, int category, int type) {
        Item item = null;
        if (f.isFile() && hasSize(f.length())) {
            item = new Item();
        }

        if (item != null) {
            item.path = f.getPath();
            item.time = f.lastModified();
            item.size = f.length();
            item.type = type;
            item.category = category;

            foundItems.items.add(item);
        }
    }

    private boolean hasSize(long size) {
        return size > 0;
    }
}
