/*
 * The constructor normalises ext and decides whether the cache is used. doInBackground starts from
 * an empty result, may publish the cached list as an early progress update, and scans four apps'
 * folders. The files found there come back through onFile or onSafFile, are filtered by accept and
 * collected into foundItems. The final blocks reach the adapter in onPostExecute, and in cache
 * mode the list is also saved for the next run.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.net.Uri;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.filter.FilterManager;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Filters;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.model.Items;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.ArrayUtils;
import com.seldetor.trace.utils.FileUtils;
import com.seldetor.trace.utils.Tools;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Files received through WeChat, QQ, TIM and WeWork (the file tab), kept when their suffix starts
 * with ext ("doc" keeps .doc and .docx; an empty ext keeps every file). With showLatest and no ext
 * the last result is shown from the file cache while the folders are scanned again.
 */
public class FileScanTask extends BaseScanTask {
    private final String ext;
    private final boolean useCache;

    public FileScanTask(Context context, BlockAdapter blockStore, String ext, boolean showLatest, ScanListener listener) {
        this.context = context;
        this.blockStore = blockStore;
        this.listener = listener;
        // Lowercasing with Locale.ROOT here and in accept makes the suffix match case-insensitive
        // whatever the device language. A null ext behaves like "".
        this.ext = ext == null ? "" : ext.toLowerCase(Locale.ROOT);
        // Only the unfiltered list is cached. Saving a filtered subset would replace the full list
        // in the cache.
        this.useCache = showLatest && this.ext.isEmpty();
    }

    @Override
    public Filters getFilters() {
        return FilterManager.getInstance().getFilters(2);
    }

    @Override
    protected Blocks doInBackground(Integer... params) {
        foundItems.items.clear();
        if (useCache) {
            Items cached = (Items) FileUtils.readObjectIgnoreException(FileConfig.FILE_CACHE);
            if (cached != null) {
                // The cached items are built into a fresh Blocks, so resultBlocks stays free for
                // the final result.
                publishProgress(buildBlocksAuto(new Blocks(), cached.items));
            }
        }

        // Each app has its own category and type pair, and the scan order decides the order of the
        // items before they are grouped.
        scanPaths(FileConfig.WECHAT_SAVED_FILES_PATH, 100, 108);
        scanPaths(FileConfig.QQ_FILE_RECEIVED_PATH, 200, 201);
        scanPaths(FileConfig.TIM_FILE_RECEIVED_PATH, 300, 304);
        scanPaths(FileConfig.WXWORK_FILE_RECEIVED_PATH, 350, 353);
        // Cancellation is checked only after all four scans. A cancelled AsyncTask does not call
        // onPostExecute, so the null never reaches blocks.items.
        if (isCancelled()) {
            return null;
        }

        buildBlocksAuto(resultBlocks, foundItems.items);
        if (useCache) {
            // The cache is written only after a complete, uncancelled scan.
            saveItems(foundItems.items);
        }
        return resultBlocks;
    }

    private void scanPaths(List<String> paths, int category, int type) {
        for (String path : paths) {
            scanDocumentTree(path, category, type);
        }
    }

    /**
     * Hidden, empty and nameless files are rejected first. With ext "doc", "Report.DOCX" gives
     * "docx", which starts with "doc" and is kept. "a.pdf" and a name with no dot are dropped,
     * unless ext is empty.
     */
    private boolean accept(String name, long size) {
        if (name == null || name.startsWith(".") || size <= 0) {
            return false;
        }
        int dot = name.lastIndexOf('.');
        return ext.isEmpty() || (dot >= 0 && name.substring(dot + 1).toLowerCase(Locale.ROOT).startsWith(ext));
    }

    @Override
    protected void onFile(File file, int category, int type) {
        if (accept(file.getName(), file.length())) {
            addItem(file.getPath(), file.lastModified(), file.length(), category, type);
        }
    }

    @Override
    protected void onSafFile(SafDocument file, int category, int type) {
        // SAF files are stored by their uri string.
        Uri uri = file.getUri();
        if (uri != null && accept(file.getName(), file.length())) {
            addItem(uri.toString(), file.lastModified(), file.length(), category, type);
        }
    }

    private void addItem(String path, long time, long size, int category, int type) {
        Item item = new Item();
        item.path = path;
        item.time = time;
        item.size = size;
        item.category = category;
        item.type = type;
        foundItems.items.add(item);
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
        // Guards against a progress call with no blocks.
        if (!ArrayUtils.isEmpty(values)) {
            blockStore.update(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Blocks blocks) {
        if (listener != null) {
            // The listener gets the item count of the final blocks.
            listener.onProgress(blocks.items.size());
        }
        blockStore.update(blocks);
    }

    @Override
    public void saveItems(List<Item> items) {
        // The items are saved under file-cache group 2.
        Tools.saveItems(items, 2);
    }
}
