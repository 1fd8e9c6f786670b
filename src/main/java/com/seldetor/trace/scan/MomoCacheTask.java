/*
 * Collects cached files from two subfolders of FileConfig.MOMO_DATA_PATH, imgcache and microVideo,
 * and publishes them as blocks in a BlockAdapter. The inherited scanDocumentTree is called once
 * per subfolder with a category and a type. The overridden onSafFile and onFile turn each accepted
 * entry into an Item in foundItems. doInBackground clears state, scans and builds resultBlocks,
 * and onPostExecute reports the count, updates the adapter and requests ads.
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
import java.util.Objects;

public final class MomoCacheTask extends BaseScanTask {

    public MomoCacheTask(Context context, BlockAdapter blockStore, BaseScanTask.ScanListener listener) {
        this.context = context;
        this.blockStore = blockStore;
        this.listener = listener;
    }

    /**
     * isSafRoot tells FileConfig.format whether the root is a SAF URI. Both folders share category
     * 435. Type 436 marks imgcache and 437 marks microVideo, and 437 is the value the file hooks
     * test to drop .json entries.
     */
    private void scanMomoCache() {
        String root = FileConfig.MOMO_DATA_PATH;
        boolean isSafRoot = SafHelper.getInstance().isSafUri(root);

        scanDocumentTree(root + FileConfig.format("/imgcache", isSafRoot),
                435, 436);

        scanDocumentTree(root + FileConfig.format("/microVideo", isSafRoot),
                435, 437);
    }

    @Override
    protected Blocks doInBackground(Integer... params) {
        foundItems.items.clear();
        resultBlocks.clear();
        scanMomoCache();
        buildBlocksAuto(resultBlocks, foundItems.items);
        return resultBlocks;
    }

    @Override
    protected void onPostExecute(Blocks dataSet) {
        if (isCancelled()) {
            return;
        }
        if (listener != null) {
            listener.onProgress(dataSet.items != null ? dataSet.items.size() : blockStore.getBlocks().items.size());
        }
        blockStore.update(dataSet);
        AdManager.getInstance().loadNativeAds("YOUR_AD_PLACEMENT_ID", context, blockStore);
    }

    @Override
    protected void onProgressUpdate(Blocks... values) {
        if (isCancelled()) {
            return;
        }
        if (ArrayUtils.isEmpty(values)) {
            if (listener != null)
                listener.onLoading();
        } else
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
        Item item = !f.isFile() || !isValidSize(f.length()) ? null : new Item();
        if (item != null) {
            // Skip the metadata files stored next to the cached videos
            if (type == 437 && f.getName().endsWith(".json")) {
                return;
            }
            item.path = Objects.toString(f.getUri(), null);
            item.time = f.lastModified();
            item.size = f.length();
            item.type = type;
            item.category = category;
            foundItems.items.add(item);
        }
    }

    @Override
    protected void onFile(File f, int category, int type) {
        Item item = !f.isFile() || !isValidSize(f.length()) ? null : new Item();
        if (item != null) {
            if (type == 437 && f.getName().endsWith(".json")) {
                return;
            }
            item.path = f.getPath();
            item.time = f.lastModified();
            item.size = f.length();
            item.type = type;
            item.category = category;
            foundItems.items.add(item);
        }
    }

    /**
     * Only strictly positive lengths pass, so empty files are never listed.
     */
    private boolean isValidSize(long length) {
        return length > 0;
    }
}
