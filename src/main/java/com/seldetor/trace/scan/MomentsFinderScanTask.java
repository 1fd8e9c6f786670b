/*
 * Scans each finder root in five fixed subfolders and groups the non-empty files found into
 * blocks. doInBackground clears the shared foundItems and resultBlocks, then scanFinderPaths hands
 * each subfolder to the base scanDocumentTree, whose callbacks onFile and onSafFile build the
 * items. buildBlocksAuto groups them, and onPostExecute reports a count, updates blockStore and
 * asks for native ads.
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
import com.seldetor.trace.utils.SafHelper;

import java.io.File;

public final class MomentsFinderScanTask extends BaseScanTask {

    public MomentsFinderScanTask(Context context, BlockAdapter blockStore, BaseScanTask.ScanListener listener) {
        this.context = context;
        this.blockStore = blockStore;
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Blocks... values) {
        // Progress after cancellation is dropped, and an empty publish only re-signals loading.
        if (isCancelled()) {
            return;
        }

        if (ArrayUtils.isEmpty(values)) {
            if (listener != null) {
                listener.onLoading();
            }
            return;
        }

        blockStore.update(values[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) {
            listener.onLoading();
        }
    }

    @Override
    protected void onSafFile(SafDocument f, int category, int type) {
        Item item = null;
        // Only non-empty regular files become items; category and type are whatever the
        // scanDocumentTree call supplied.
        if (f.isFile() && hasSize(f.length())) {
            item = new Item();
        }

        if (item != null) {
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
        // File-path twin of onSafFile, which keeps the path string as getPath returns it.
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

    @Override
    protected Blocks doInBackground(Integer... integers) {
        foundItems.items.clear();
        resultBlocks.clear();

        scanFinderPaths();

        buildBlocksAuto(resultBlocks, foundItems.items);

        return resultBlocks;
    }

    /**
     * The image, tmp, cover and avatar folders share type 122 and video gets 123, all under
     * category 100. Each suffix goes through FileConfig.format with the root's SAF flag so it is
     * joined in the form that path style needs.
     */
    private void scanFinderPaths() {
        for (String path : FileConfig.WECHAT_FINDER_PATH) {
            boolean isSafUri = SafHelper.getInstance().isSafUri(path);

            scanDocumentTree(path + FileConfig.format("/image", isSafUri), 100, 122);
            scanDocumentTree(path + FileConfig.format("/tmp", isSafUri), 100, 122);
            scanDocumentTree(path + FileConfig.format("/cover", isSafUri), 100, 122);
            scanDocumentTree(path + FileConfig.format("/avatar", isSafUri), 100, 122);
            scanDocumentTree(path + FileConfig.format("/video", isSafUri), 100, 123);
        }
    }

    @Override
    protected void onPostExecute(Blocks blocks) {
        if (isCancelled()) {
            return;
        }

        if (listener != null) {
            Integer size = blocks.items == null ? null : blocks.items.size();
            // A result with a null item list reports the adapter's current count instead.
            listener.onProgress(size == null ? blockStore.getBlocks().items.size() : size);
        }

        blockStore.update(blocks);

        AdManager.getInstance().loadNativeAds("YOUR_AD_PLACEMENT_ID", context, blockStore);
    }

    private boolean hasSize(long size) {
        return size > 0;
    }
}
