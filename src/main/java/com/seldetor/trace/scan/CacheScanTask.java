/*
 * Finds non-empty files in two cache folders under BAIDU_DATA_PATH and publishes them to a
 * BlockAdapter as grouped blocks. onPreExecute signals loading, and doInBackground clears the
 * shared collections, scans, and groups foundItems into resultBlocks. onFile and onSafFile are
 * where accepted entries are added to foundItems. onPostExecute reports the count, pushes the
 * result into the store and starts a native ad load against it.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.net.Uri;

import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.ArrayUtils;
import com.seldetor.trace.utils.SafHelper;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;

/**
 * scan baidu yun cache.
 */
public final class CacheScanTask extends BaseScanTask {

    public CacheScanTask(Context context, BlockAdapter store, BaseScanTask.ScanListener listener) {
        this.context = context;
        blockStore = store;
        this.listener = listener;
    }

    /**
     * Both folders go through scanDocumentTree; each suffix is passed through FileConfig.format
     * with the SAF flag before being appended. The folders share category 445 but differ in type,
     * 436 and 437, and onFile and onSafFile use the type for the config rule.
     */
    private final void scanBaiduCache() {
        String baiduData = FileConfig.BAIDU_DATA_PATH;
        boolean isSafUri = SafHelper.getInstance().isSafUri(baiduData);

        // second and third arguments: category, type
        scanDocumentTree(baiduData + FileConfig.format("/image_cache", isSafUri), 445, 436);
        scanDocumentTree(baiduData + FileConfig.format("/baidu/flyflow/.video_cache", isSafUri), 445, 437);
    }

    @Override
    protected Blocks doInBackground(Integer... params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // Both collections are fields, so clearing them first drops anything left from before and
        // keeps it out of the new blocks.
        foundItems.items.clear();
        resultBlocks.clear();
        scanBaiduCache();
        buildBlocksAuto(resultBlocks, foundItems.items);
        Blocks blocks = resultBlocks;
        Intrinsics.checkNotNullExpressionValue(blocks, "blocks");
        return blocks;
    }

    @Override
    protected void onPostExecute(Blocks dataSet) {
        // A cancelled task leaves the listener and store untouched. The reported count is the
        // result's item count, falling back to the store's current count only when the result
        // items are null.
        Intrinsics.checkNotNullParameter(dataSet, "dataSet");
        if (isCancelled()) {
            return;
        }
        if (listener != null) {
            ArrayList<Item> arrayList = dataSet.items;
            Integer count = arrayList == null ? null : Integer.valueOf(arrayList.size());
            listener.onProgress(count == null ? blockStore.getBlocks().items.size() : count.intValue());
        }
        blockStore.update(dataSet);
        AdManager.getInstance().loadNativeAds("YOUR_AD_UNIT_ID", context, blockStore);
    }

    @Override
    protected void onProgressUpdate(Blocks... values) {
        Intrinsics.checkNotNullParameter(values, "values");
        if (isCancelled()) {
            return;
        }
        // An empty array is treated as a loading signal; otherwise the first Blocks is passed to
        // the store's update.
        if (ArrayUtils.isEmpty(values)) {
            if (listener != null) {
                listener.onLoading();
            }
        } else {
            blockStore.update(values[0]);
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
    protected void onSafFile(SafDocument typeReceivedFile, int category, int type) {
        Intrinsics.checkNotNullParameter(typeReceivedFile, "f");
        Item baiduCache = null;
        // Keeps only regular files with a length above zero. Under type 437 a file named exactly
        // "config" is also skipped, while a "config" file under type 436 is kept. The path is the
        // URI string, or null when there is no URI.
        if (typeReceivedFile.isFile() && hasContent(typeReceivedFile.getLength())) {
            if (437 == type && Intrinsics.areEqual("config", typeReceivedFile.getName())) {
                return;
            }
            baiduCache = new Item();
        }
        if (baiduCache != null) {
            Uri uri = typeReceivedFile.getUri();
            baiduCache.path = uri != null ? uri.toString() : null;
            baiduCache.time = typeReceivedFile.getLastModified();
            baiduCache.size = typeReceivedFile.getLength();
            baiduCache.type = type;
            baiduCache.category = category;
            foundItems.items.add(baiduCache);
        }
    }

    @Override
    protected void onFile(File typeReceivedFile, int category, int type) {
        Intrinsics.checkNotNullParameter(typeReceivedFile, "f");
        Item baiduCache = null;
        if (typeReceivedFile.isFile() && hasContent(typeReceivedFile.length())) {
            if (437 == type && Intrinsics.areEqual("config", typeReceivedFile.getName())) {
                return;
            }
            baiduCache = new Item();
        }
        if (baiduCache != null) {
            baiduCache.path = typeReceivedFile.getPath();
            baiduCache.time = typeReceivedFile.lastModified();
            baiduCache.size = typeReceivedFile.length();
            baiduCache.type = type;
            baiduCache.category = category;
            foundItems.items.add(baiduCache);
        }
    }

    /**
     * Strictly positive, so a zero length counts as empty.
     */
    private final boolean hasContent(long size) {
        return size > 0;
    }
}
