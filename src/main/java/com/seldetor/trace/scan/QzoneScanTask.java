/*
 * Gathers Qzone images and videos into Items for a BlockScanner. prepareSource first hands every
 * FileConfig.QQ_ZONE_IMAGE_PATH entry to the inherited scanDirectory with category 200 and type
 * 204. It then runs scanQzoneVideoCaches, which adds video items with category 200 and type 210.
 * The overridden scanFile and scanDocumentFile record whatever they are given without filtering,
 * while the video pass applies its own checks. All items are appended to the list returned by
 * getItems().
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.FileHelper;
import com.seldetor.trace.utils.SafHelper;

import java.io.File;
import java.util.Objects;
import java.util.Stack;

public final class QzoneScanTask extends BlockScanner<Blocks> {

    public QzoneScanTask(Context context, BlockAdapter blockStore, BlockScanner.ScanListener listener) {
        super(context, blockStore, listener);
    }

    /**
     * Runs two passes. The first lists each cache directory one level deep, without entering
     * subfolders, and keeps the entries that FileHelper's Qzone cache checks accept. The second
     * walks each video root fully and keeps non-empty .mp4 files. In both passes, an entry that
     * SafHelper recognises as a SAF URI is handled through SafDocument, and continue then skips
     * the File branch.
     */
    private void scanQzoneVideoCaches() {
        for (String path : FileConfig.QQ_ZONE_VIDEO_CACHE_PATH) {
            if (TextUtils.isEmpty(path)) continue;
            if (SafHelper.getInstance().isSafUri(path)) {
                SafDocument dir = SafDocument.fromUri(getContext(), Uri.parse(path));
                if (dir != null && dir.exists() && dir.isDirectory()) {
                    SafDocument[] files = dir.listFiles();
                    if (files != null && files.length != 0)
                        for (int i = 0, len = files.length; i < len; i++) {
                            // The SAF variant of the cache check takes the context as well as the
                            // document. A kept item's path is the URI string, or null if the
                            // document has no URI.
                            if (FileHelper.isQzoneVideoCacheDocumentFile(getContext(), files[i])) {
                                Item item = new Item();
                                item.category = 200;
                                item.path = Objects.toString(files[i].getUri(), null);
                                item.time = files[i].lastModified();
                                item.type = 210;
                                item.size = files[i].length();
                                getItems().items.add(item);
                            }
                        }
                }
                continue;
            }
            File d = new File(path);
            if (d.exists() && d.isDirectory()) {
                File[] files = d.listFiles();
                // File.listFiles returns null when a directory cannot be read, hence the null
                // check before iterating.
                if (files != null && files.length != 0)
                    for (int i = 0, len = files.length; i < len; i++) {
                        if (FileHelper.isQzoneVideoCacheFile(files[i])) {
                            Item item = new Item();
                            item.category = 200;
                            item.path = files[i].getPath();
                            item.time = files[i].lastModified();
                            item.type = 210;
                            item.size = files[i].length();
                            getItems().items.add(item);
                        }
                    }
            }
        }

        // Depth-first over a stack of URI strings. A root that is null, missing or not a directory
        // is skipped without stopping the remaining roots.
        for (String root : FileConfig.QQ_ZONE_VIDEO_PATH) {
            if (TextUtils.isEmpty(root)) continue;
            if (SafHelper.getInstance().isSafUri(root)) {
                SafDocument rootFile = SafDocument.fromUri(getContext(), Uri.parse(root));
                if (null == rootFile || !rootFile.exists()) continue;
                if (!rootFile.isDirectory()) continue;
                Stack<String> stack = new Stack<>();
                stack.push(root);
                while (!stack.empty()) {
                    String top = stack.pop();
                    SafDocument[] files = null;
                    if (top != null) {
                        SafDocument f = SafDocument.fromUri(getContext(), Uri.parse(top));
                        if (!f.isDirectory()) continue;
                        files = f.listFiles();
                    }
                    if (null == files || 0 == files.length) continue;
                    for (int i = 0, len = files.length; i < len; i++) {
                        String name = files[i].getName();
                        // '.' and '..' are excluded, so they are never pushed back onto the stack.
                        if (files[i].isDirectory() && !".".equals(name) && !"..".equals(name)) {
                            stack.push(Objects.toString(files[i].getUri(), null));
                        } else if (files[i].isFile()) {
                            // The suffix test is case-sensitive, so 'a.MP4' is ignored, and so are
                            // zero-byte files.
                            if (name.endsWith(".mp4") && files[i].length() > 0) {
                                Item item = new Item();
                                item.category = 200;
                                item.path = Objects.toString(files[i].getUri(), null);
                                item.time = files[i].lastModified();
                                item.type = 210;
                                item.size = files[i].length();
                                getItems().items.add(item);
                            }
                        }
                    }
                }
                continue;
            }
            // The same walk for plain paths, pushing File paths instead of URIs.
            File rootFile = new File(root);
            if (rootFile.exists() && rootFile.isDirectory()) {
                Stack<String> stack = new Stack<>();
                stack.push(root);
                while (!stack.empty()) {
                    String top = stack.pop();
                    File[] files = null;
                    if (top != null) {
                        File f = new File(top);
                        if (!f.isDirectory()) continue;
                        files = f.listFiles();
                    }
                    if (files != null && files.length != 0) {
                        for (int i = 0, len = files.length; i < len; i++) {
                            String name = files[i].getName();
                            if (files[i].isDirectory() && !".".equals(name) && !"..".equals(name)) {
                                stack.push(files[i].getPath());
                            } else if (files[i].isFile()) {
                                if (name.endsWith(".mp4") && files[i].length() > 0) {
                                    Item item = new Item();
                                    item.category = 200;
                                    item.path = files[i].getPath();
                                    item.time = files[i].lastModified();
                                    item.type = 210;
                                    item.size = files[i].length();
                                    getItems().items.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void scanDocumentFile(SafDocument f, int category, int type) {
        Item item = new Item();
        item.path = Objects.toString(f.getUri(), null);
        item.time = f.lastModified();
        item.size = f.length();
        item.type = type;
        item.category = category;
        getItems().items.add(item);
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
        for (String dir : FileConfig.QQ_ZONE_IMAGE_PATH) {
            scanDirectory(dir, 200, 204);
        }
        scanQzoneVideoCaches();
    }
}
