/*
 * Collects moments media from the configured friend-circle roots in the background and groups it
 * into blocks for the adapter. doInBackground clears the shared foundItems and resultBlocks, then
 * runs two passes through the static Companion helpers. The first pass takes files named snsb_ or
 * snsu_ or ending in bg_ (type 106); the second takes sight_ files (type 107); both use category
 * 100. For each root, a pass picks a SAF walk or a java.io.File walk, each depth-first with an
 * explicit stack, and appends to the same Items. onPostExecute then reports a count, updates
 * blockStore and requests native ads.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.filter.IdPredicate;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.model.Items;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.ArrayUtils;
import com.seldetor.trace.utils.SafHelper;

import java.io.File;
import java.util.Stack;

public final class FriendCircleScanTask extends BaseScanTask {

    public FriendCircleScanTask(Context context, BlockAdapter blockStore, BaseScanTask.ScanListener listener) {
        this.context = context;
        this.blockStore = blockStore;
        this.listener = listener;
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
    protected Blocks doInBackground(Integer... integers) {
        // Clearing first keeps leftovers in the shared collections out of this run's blocks.
        foundItems.items.clear();
        resultBlocks.clear();

        // Both passes append to the same foundItems, so blocks are built from images and videos
        // together.
        Companion.collectSnsMedia(context, foundItems, sizeFilter);
        // Because images are collected first, they precede videos in foundItems before blocks are
        // built.
        Companion.collectSightVideos(context, foundItems, sizeFilter);

        buildBlocksAuto(resultBlocks, foundItems.items);

        return resultBlocks;
    }

    /**
     * Only strictly positive sizes pass; a 0-byte file is rejected.
     */
    private static boolean hasSize(long size) {
        return size > 0;
    }

    /**
     * Wraps hasSize as an IdPredicate so the static Companion helpers, which have no task
     * instance, can apply the same size rule.
     */
    private final IdPredicate sizeFilter = new IdPredicate() {
        @Override
        public boolean accept(long value) {
            return hasSize(value);
        }
    };

    @Override
    protected void onPostExecute(Blocks blocks) {
        if (isCancelled()) {
            return;
        }

        if (listener != null) {
            // A result with a null item list reports the adapter's current count instead; for
            // example, a null list with 8 stored items reports 8.
            Integer size = blocks.items == null ? null : blocks.items.size();
            listener.onProgress(size == null ? blockStore.getBlocks().items.size() : size);
        }

        blockStore.update(blocks);

        // Ads are requested only after the store holds the new blocks, with blockStore passed as
        // the target.
        AdManager.getInstance().loadNativeAds("YOUR_AD_PLACEMENT_ID", context, blockStore);
    }

    /**
     * Stateless static helpers: each call only appends to the Items passed in, so the caller
     * decides where results go and must clear that collection itself.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Treats path as a URI string and returns at once when the root cannot be resolved, does
         * not exist or is not a directory.
         */
        private static void scanSafSnsDir(Context context, String path, Items items,
                                          IdPredicate sizeFilter) {
            SafDocument root = SafDocument.fromUri(context, Uri.parse(path));
            if (root == null || !root.exists() || !root.isDirectory()) {
                return;
            }

            // Walks depth-first with an explicit stack of URI strings rather than recursion,
            // resolving each popped entry again from its URI.
            Stack<String> stack = new Stack<>();
            stack.push(path);
            String popPath;
            while (!stack.empty()) {
                popPath = stack.pop();
                SafDocument[] files = null;
                // A null entry, pushed when a child directory has no URI, is skipped here instead
                // of being parsed.
                if (popPath != null) {
                    SafDocument document = SafDocument.fromUri(context, Uri.parse(popPath));
                    if (document.isDirectory()) {
                        files = document.listFiles();
                    }
                }

                if (files != null && files.length != 0) {
                    for (int i = 0; i < files.length; i++) {
                        String name = files[i].getName();
                        // Entries named . or .. are never pushed, so the walk only descends into
                        // real children.
                        if (files[i].isDirectory() && !".".equals(name) && !"..".equals(name)) {
                            stack.push(files[i].getUri() == null ? null : files[i].getUri().toString());
                        } else if (files[i].isFile()) {
                            // A file qualifies by name and size: snsb_abc with 2048 bytes is
                            // added, while snsb_abc with 0 bytes, or photo.jpg of any size, is
                            // skipped. A null sizeFilter accepts every size.
                            if ((name.startsWith("snsb_") || name.startsWith("snsu_") ||
                                    name.endsWith("bg_")) && (sizeFilter == null ||
                                    sizeFilter.accept(files[i].length()))) {
                                Item item = new Item();
                                item.category = 100;
                                item.path = files[i].getUri().toString();
                                item.time = files[i].lastModified();
                                item.type = 106;
                                item.size = files[i].length();
                                items.items.add(item);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Uses the same traversal and name rule as scanSafSnsDir, over java.io.File paths; when
         * listFiles returns null, as for an unreadable directory, that entry adds nothing.
         */
        private static void scanSnsDir(String path, Items items, IdPredicate sizeFilter) {
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }

            Stack<String> stack = new Stack<>();
            stack.push(path);
            String popPath;
            File[] files;
            while (!stack.empty()) {
                popPath = stack.pop();
                files = null;
                if (popPath != null) {
                    dir = new File(popPath);
                    if (dir.isDirectory()) {
                        files = dir.listFiles();
                    }
                }

                if (files != null && files.length != 0) {
                    for (int i = 0; i < files.length; i++) {
                        String name = files[i].getName();
                        if (files[i].isDirectory() && !".".equals(name) && !"..".equals(name)) {
                            stack.push(files[i].getPath());
                        } else if (files[i].isFile()) {
                            if ((name.startsWith("snsb_") || name.startsWith("snsu_") ||
                                    name.endsWith("bg_")) && (sizeFilter == null ||
                                    sizeFilter.accept(files[i].length()))) {
                                Item item = new Item();
                                item.category = 100;
                                item.path = files[i].getPath();
                                item.time = files[i].lastModified();
                                item.type = 106;
                                item.size = files[i].length();
                                items.items.add(item);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Finds sight_ files under a SAF root and tags them category 100, type 107; size is
         * checked inline as length greater than zero, with no predicate.
         */
        private static void scanSafSightDir(Context context, String path, Items items) {
            SafDocument root = SafDocument.fromUri(context, Uri.parse(path));
            if (root == null || !root.exists() || !root.isDirectory()) {
                return;
            }

            Stack<String> stack = new Stack<>();
            stack.push(path);
            String popPath;
            while (!stack.empty()) {
                popPath = stack.pop();
                SafDocument[] files = null;
                if (popPath != null) {
                    SafDocument document = SafDocument.fromUri(context, Uri.parse(popPath));
                    if (document.isDirectory()) {
                        files = document.listFiles();
                    }
                }

                // Empty or unreadable directories move straight on to the next stack entry.
                if (files == null || files.length == 0) {
                    continue;
                }

                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName();
                    if (files[i].isDirectory() && !".".equals(name) && !"..".equals(name)) {
                        stack.push(files[i].getUri().toString());
                    } else if (files[i].isFile()) {
                        if (name.startsWith("sight_") && files[i].length() > 0) {
                            Item item = new Item();
                            item.category = 100;
                            item.path = files[i].getUri().toString();
                            item.time = files[i].lastModified();
                            item.type = 107;
                            item.size = files[i].length();

                            items.items.add(item);
                        }
                    }
                }
            }
        }

        /**
         * File-path counterpart of scanSafSightDir, with the same sight_ rule.
         */
        private static void scanSightDir(String path, Items items) {
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }

            Stack<String> stack = new Stack<>();
            stack.push(path);
            String popPath;
            File[] files;
            while (!stack.empty()) {
                popPath = stack.pop();
                files = null;
                if (popPath != null) {
                    dir = new File(popPath);
                    if (dir.isDirectory()) {
                        files = dir.listFiles();
                    }
                }

                if (files == null || files.length == 0) {
                    continue;
                }

                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName();
                    if (files[i].isDirectory() && !".".equals(name) && !"..".equals(name)) {
                        stack.push(files[i].getPath());
                    } else if (files[i].isFile()) {
                        if (name.startsWith("sight_") && files[i].length() > 0) {
                            Item item = new Item();
                            item.category = 100;
                            item.path = files[i].getPath();
                            item.time = files[i].lastModified();
                            item.type = 107;
                            item.size = files[i].length();

                            items.items.add(item);
                        }
                    }
                }
            }
        }

        /**
         * Runs the snsb_, snsu_ and bg_ walk over every friend-circle root, skipping empty entries
         * and choosing the SAF or File walker by how SafHelper classifies the path.
         */
        public static void collectSnsMedia(Context context, Items items, IdPredicate sizeFilter) {
            for (String path : FileConfig.WECHAT_FRIEND_CIRCLE_PATH) {
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                if (SafHelper.getInstance().isSafUri(path)) {
                    scanSafSnsDir(context, path, items, sizeFilter);
                } else {
                    scanSnsDir(path, items, sizeFilter);
                }
            }
        }

        /**
         * Second pass over the same roots that looks only for sight_ files; sizeFilter is accepted
         * here but not passed on to either walker.
         */
        public static void collectSightVideos(Context context, Items items, IdPredicate sizeFilter) {
            for (String path : FileConfig.WECHAT_FRIEND_CIRCLE_PATH) {
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                if (SafHelper.getInstance().isSafUri(path)) {
                    scanSafSightDir(context, path, items);
                } else {
                    scanSightDir(path, items);
                }
            }
        }
    }
}
