/*
 * Finds non-empty .mp4 files under each directory in FileConfig.QQ_KD_VIDEO_PATH and hands them to
 * a BlockAdapter, grouped into blocks. A configured entry is walked as a plain filesystem path, or
 * as a document tree when SafHelper recognises it as a SAF URI. Both walks push directories onto a
 * stack and append matches to the inherited foundItems list. doInBackground resets foundItems and
 * resultBlocks, runs the walk and builds resultBlocks from the items. onPostExecute then reports
 * the count to the listener, pushes the blocks into the adapter and requests native ads for it.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.ArrayUtils;
import com.seldetor.trace.utils.SafHelper;

import java.io.File;
import java.util.Stack;

public final class KdVideoScanTask extends BaseScanTask {

    public KdVideoScanTask(Context context, BlockAdapter blockStore, BaseScanTask.ScanListener listener) {
        this.context = context;
        this.blockStore = blockStore;
        this.listener = listener;
    }

    /**
     * Empty entries are skipped, and SAF entries go to scanSafVideoTree, so only existing plain
     * directories reach the stack walk below. An explicit stack replaces recursion, so nesting
     * depth does not grow the call stack. Directories come off the stack last-in first-out, so
     * items are appended in traversal order, not sorted.
     */
    private void scanKdVideoDirs() {
        for (String dir : FileConfig.QQ_KD_VIDEO_PATH) {
            if (TextUtils.isEmpty(dir)) continue;
            if (SafHelper.getInstance().isSafUri(dir)) {
                scanSafVideoTree(dir);
                continue;
            }
            File d = new File(dir);
            if (d.exists() && d.isDirectory()) {
                Stack<String> stack = new Stack<>();
                stack.push(dir);
                while (!stack.empty()) {
                    String top = stack.pop();
                    File[] files = null;
                    if (top != null) {
                        File f = new File(top);
                        // A popped path that is no longer a directory is skipped without listing
                        // it.
                        if (!f.isDirectory()) continue;
                        files = f.listFiles();
                    }
                    if (files != null && files.length != 0) {
                        for (int i = 0, len = files.length; i < len; i++) {
                            String name = files[i].getName();
                            // Entries named '.' or '..' are never pushed, so the walk cannot go
                            // back into the current or parent directory through them.
                            if (files[i].isDirectory() && !".".equals(name) && !"..".equals(name)) {
                                stack.push(files[i].getPath());
                            } else if (files[i].isFile()) {
                                // The suffix test is case-sensitive, so 'clip.MP4' is not
                                // collected, and zero-byte files are left out. Each match becomes
                                // an item with category 200, type 202 and its full file path.
                                if (name.endsWith(".mp4") && files[i].length() > 0) {
                                    Item item = new Item();
                                    item.category = 200;
                                    item.path = files[i].getPath();
                                    item.time = files[i].lastModified();
                                    item.type = 202;
                                    item.size = files[i].length();
                                    foundItems.items.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same depth-first walk as the filesystem branch, but over SafDocument entries. The stack
     * holds URI strings, and each popped string is resolved again through SafDocument.fromUri. A
     * root that resolves to null, does not exist or is not a directory ends the scan with no items
     * added.
     */
    private void scanSafVideoTree(String root) {
        SafDocument r = SafDocument.fromUri(context, Uri.parse(root));
        if (null == r || !r.exists()) return;
        if (!r.isDirectory()) return;
        Stack<String> stack = new Stack<>();
        stack.push(root);
        while (!stack.empty()) {
            String top = stack.pop();
            SafDocument[] files = null;
            if (top != null) {
                SafDocument f = SafDocument.fromUri(context, Uri.parse(top));
                if (!f.isDirectory()) continue;
                files = f.listFiles();
            }
            if (null == files || 0 == files.length) continue;
            for (int i = 0, len = files.length; i < len; i++) {
                String name = files[i].getName();
                if (files[i].isDirectory() && !".".equals(name) && !"..".equals(name)) {
                    stack.push(files[i].getUri().toString());
                } else if (files[i].isFile()) {
                    if (name.endsWith(".mp4") && files[i].length() > 0) {
                        Item item = new Item();
                        item.category = 200;
                        // Items from this branch keep the document URI string as their path, not a
                        // filesystem path.
                        item.path = files[i].getUri().toString();
                        item.time = files[i].lastModified();
                        item.type = 202;
                        item.size = files[i].length();
                        foundItems.items.add(item);
                    }
                }
            }
        }
    }

    @Override
    protected Blocks doInBackground(Integer... params) {
        foundItems.items.clear();
        resultBlocks.clear();
        scanKdVideoDirs();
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
}
