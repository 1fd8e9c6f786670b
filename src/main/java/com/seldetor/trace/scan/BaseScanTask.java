/*
 * Runs file scans in the background, walking directories as plain file paths or as SAF document
 * URIs and handing each file to the subclass hooks onFile or onSafFile. Found items are sorted
 * with the comparator chosen by the "sort_type" preference and filtered by entry 1 of Filters,
 * keyed by category. They are then grouped into Block entries of a Blocks object, either all at
 * offset 0 or by the day offset of each item's time. The grouping methods clear and refill the
 * Blocks passed in, so that object is the shared output.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Filters;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.model.Items;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.ArrayUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The AsyncTask parameters are Integer arguments to the task, Blocks as the progress type and
 * Blocks as the result type.
 */
public abstract class BaseScanTask extends AsyncTask<Integer, Blocks, Blocks> {
    protected boolean reset;
    /**
     * Target that buildResult fills. It is kept across calls, so each build replaces its earlier
     * contents.
     */
    protected Blocks resultBlocks = new Blocks();
    /**
     * Holds the items a subclass collects during the scan. ExportScanner fills it in
     * doInBackground and then groups it.
     */
    protected Items foundItems = new Items();
    protected int scanType;
    protected Context context;
    protected BlockAdapter blockStore;
    protected ScanListener listener;

    /**
     * Leaves context, blockStore and listener null. Subclasses using it, such as ExportScanner,
     * must assign them before the task runs.
     */
    protected BaseScanTask() {
    }

    protected BaseScanTask(Context context, BlockAdapter blockStore, ScanListener listener) {
        this.context = context;
        this.blockStore = blockStore;
        this.listener = listener;
    }
    /**
     * Orders newest first. When o1 is newer, the difference is positive and the result is -1. For
     * example, o1 at 2000 and o2 at 1000 gives a difference of 1000, so -1 is returned and o1
     * sorts first. Testing the sign of the long difference avoids narrowing it to an int.
     */
    protected static Comparator fileModifiedComparator = (Comparator<File>) (o1, o2) -> o1.lastModified() - o2.lastModified() == 0 ? 0 : (o1.lastModified() - o2.lastModified() < 0 ? 1 : -1);
    /**
     * Same newest-first rule as fileModifiedComparator, applied to SafDocument entries.
     */
    protected static Comparator blockTimeComparator = (Comparator<SafDocument>) (o1, o2) -> o1.lastModified() - o2.lastModified() == 0 ? 0 : (o1.lastModified() - o2.lastModified() < 0 ? 1 : -1);

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground, so the ad position lists are emptied before
        // any scan result arrives, unless a subclass overrides shouldClear.
        if (shouldClear()) {
            blockStore.unifiedAdPositions.clear();
            blockStore.mixAdPositions.clear();
        }
    }

    /**
     * Recursive walk. Every call, including each call for a subdirectory, repeats the empty-path,
     * category-filter and SAF checks.
     */
    protected void scanDocumentTree(String path, int category, int type) {
        if (TextUtils.isEmpty(path)) return;

        Filters filters = getFilters();
        if (!isTypeChecked(filters, category)) return;

        // SAF URIs take the document path, and plain paths fall through to java.io.File.
        boolean initSaf = useSaf() && SafHelper.getInstance().isSafUri(path);
        if (initSaf) {
            scanSafUri(path, category, type);
            return;
        }

        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) return;
        // A directory whose path ends in ".tmp" is skipped together with its whole subtree.
        if (path.endsWith(".tmp")) return;
        if (isExcluded(path)) return;

        File[] files = dir.listFiles();
        if (ArrayUtils.isEmpty(files)) return;
        // Regular files go to onFile; anything else is walked again through scanDocumentTree.
        for (File file : files) {
            if (file.isFile()) {
                onFile(file, category, type);
            } else {
                scanDocumentTree(file.getPath(), category, type);
            }
        }
    }

    protected void onFile(File file, int category, int type) {
    }

    /**
     * Mirrors the plain walk for SAF documents. Subdirectories are passed back to scanDocumentTree
     * as URI strings, which routes them here again through the isSafUri check.
     */
    protected void scanSafUri(String path, int category, int type) {
        if (TextUtils.isEmpty(path)) return;

        SafDocument doc = SafDocument.fromUri(context, Uri.parse(path));
        // A document that does not exist is ignored without an error.
        if (doc.exists()) {
            if (!doc.isDirectory()) return;
            if (path.endsWith(".tmp")) return;
            if (isExcluded(path)) return;

            SafDocument[] files = doc.listFiles();
            if (ArrayUtils.isEmpty(files)) return;
            for (SafDocument file : files) {
                if (file.isFile()) {
                    onSafFile(file, category, type);
                } else {
                    if (file.getUri() != null)
                        scanDocumentTree(file.getUri().toString(), category, type);
                }
            }
        }
    }

    protected void onSafFile(SafDocument file, int category, int type) {
    }

    /**
     * Default hooks exclude no path and clear the ad positions.
     */
    protected boolean isExcluded(String path) {
        return false;
    }

    protected boolean shouldClear() {
        return true;
    }

    protected void onBlocksBuilt2(Blocks blocks) {
    }

    public interface ScanListener {
        void onProgress(int count);

        void onLoading();
    }

    protected boolean useSaf() {
        return true;
    }

    /**
     * Default logs an error saying the subclass has not implemented saving.
     */
    public void saveItems(List<Item> items) {
        LogUtils.e("当你看到我，说明在子Scanner中未实现save动作");
    }

    /**
     * The default null means every category passes isTypeChecked and passesFilter.
     */
    public Filters getFilters() {
        LogUtils.d("filter# without filter! " + toString());
        return null;
    }

    public static Blocks buildBlocks(Blocks blocks, List<Item> items, Filters filters) {
        return groupItems(blocks, items, filters, true);
    }

    /**
     * Sorts the caller's list in place, so its order changes as a side effect. Null items returns
     * null and leaves blocks untouched.
     */
    public static Blocks groupItems(Blocks blocks, List<Item> items, Filters filters, boolean active) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        if (items == null) {
            LogUtils.e("items is null");
            return null;
        }

        Collections.sort(items, getItems());
        // Both lists are cleared so blocks holds only this run's result.
        blocks.blocks.clear();
        blocks.items.clear();

        if (active && Tools.sortBySize()) {
            // all items go into a single block keyed by the first accepted item
            int type = -1;
            int category = -1;
            for (Item item : items) {
                    if (!passesFilter(filters, item)) {
                        continue;
                    }

                    // Type and category are taken once, from the first item that passes the
                    // filter. For example, items of type 401 then 402 are both added under type
                    // 401.
                    if (type == -1) {
                        type = item.type;
                        category = item.category;
                    }

                    Block.addItem(blocks.blocks, 0, type, category, item);
                    blocks.items.add(item);
            }
        } else {
            for (Item item : items) {
                if (!passesFilter(filters, item)) {
                    continue;
                }

                // Each item is bucketed by the day offset of its time, plus its own type and
                // category.
                Block.addItem(blocks.blocks, Tools.getDayOffset(item.time), item.type, item.category, item);
                blocks.items.add(item);
            }
        }

        return blocks;
    }

    /**
     * Like groupItems, but every item goes to offset 0 with its own type and category. items must
     * not be null.
     */
    public static Blocks buildFlatBlocks(Blocks blocks, List<Item> items, Filters filters) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(items, getItems());
        blocks.blocks.clear();
        blocks.items.clear();

        for (Item item : items) {
            if (!passesFilter(filters, item)) {
                continue;
            }

            Block.addItem(blocks.blocks, 0, item.type, item.category, item);
            blocks.items.add(item);
        }

        return blocks;
    }

    /**
     * An item is rejected only when filter entry 1 exists, is non-empty and has an entry for the
     * item's category with check false. Missing or empty entries let everything through.
     */
    private static boolean passesFilter(Filters filters, Item item) {
        if (filters == null) {
            return true;
        }

        Filters.Filter filterType = filters.get(1);
        if (filterType == null || filterType.data.size() == 0) {
            return true;
        }

        Filters.FilterItem f = filterType.data.get(item.category);
        if (f != null) {
            return f.check;
        }

        return true;
    }

    /**
     * Applies the same rule as passesFilter to a whole category, so scanDocumentTree skips
     * unchecked categories before listing any files.
     */
    protected boolean isTypeChecked(Filters filters, int category) {
        if (filters == null) {
            return true;
        }

        Filters.Filter types = filters.get(1);
        if (types == null || types.data.size() == 0) {
            return true;
        }

        Filters.FilterItem f = types.data.get(category);
        if (f != null) {
            return f.check;
        }

        return true;
    }

    // adds the filtered items, then re-sorts and regroups all of them
    protected void appendItems(Blocks blocks, ArrayList<Item> items) {
        // Only the new items are filtered; items already in blocks.items stay.
        Filters filters = getFilters();
        for (Item item : items) {
            if (!passesFilter(filters, item)) {
                continue;
            }

            blocks.items.add(item);
        }

        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(blocks.items, getItems());
        // Only the groups are rebuilt; blocks.items keeps every item and is now sorted.
        blocks.blocks.clear();

        // Unlike groupItems, size mode here keeps each item's own type and category at offset 0.
        if (Tools.sortBySize()) {
            for (Item item : blocks.items) {
                Block.addItem(blocks.blocks, 0, item.type, item.category, item);
            }
        } else {
            for (Item item : blocks.items) {
                Block.addItem(blocks.blocks, Tools.getDayOffset(item.time), item.type, item.category, item);
            }
        }
    }

    public Blocks buildBlocksAuto(Blocks blocks, List<Item> items) {
        return buildBlocksAndNotify(blocks, items, true);
    }

    // grouping
    public Blocks buildBlocksAndNotify(Blocks blocks, List<Item> items, boolean active) {
        // onBlocksBuilt2 receives null when items is null, because groupItems returns null in that
        // case.
        blocks = groupItems(blocks, items, getFilters(), active);
        onBlocksBuilt2(blocks);
        return blocks;
    }

    public Blocks buildResult(List<Item> items) {
        // Writes into resultBlocks and does not call onBlocksBuilt2.
        return buildBlocks(resultBlocks, items, getFilters());
    }

    /**
     * Maps sort_type 1 to time ascending, 2 to size descending and 3 to size ascending. 0 or any
     * other value keeps newest first, so a stored 7 sorts by time descending.
     */
    public static Comparator getItems() {
        Comparator ret = timeDescComparator;
        Preferences p = Preferences.getInstance();
        int type = p.getInt("sort_type", 0);
        switch (type) {
            case 1:// 时间由小到大
                ret = timeAscComparator;
                break;
            case 2:
                ret = sizeDescComparator;
                break;
            case 3:
                ret = sizeAscComparator;
        }

        return ret;
    }

    /**
     * Compares the longs directly instead of subtracting them, returning -1, 0 or 1. The
     * descending comparators invert the ascending rule.
     */
    public static Comparator<? super Item> timeDescComparator = (o1, o2) -> {
        long t1 = o1.time;
        long t2 = o2.time;
        if (t1 < t2) {
            return 1;
        } else if (t1 == t2) {
            return 0;
        } else {
            return -1;
        }
    };

    public static Comparator<? super Item> timeAscComparator = (o1, o2) -> {
        long t1 = o1.time;
        long t2 = o2.time;
        if (t1 > t2) {
            return 1;
        } else if (t1 == t2) {
            return 0;
        } else {
            return -1;
        }
    };

    public static Comparator<? super Item> sizeDescComparator = (o1, o2) -> {
        long t1 = o1.size;
        long t2 = o2.size;
        if (t1 < t2) {
            return 1;
        } else if (t1 == t2) {
            return 0;
        } else {
            return -1;
        }
    };

    public static Comparator<? super Item> sizeAscComparator = (o1, o2) -> {
        long t1 = o1.size;
        long t2 = o2.size;
        if (t1 > t2) {
            return 1;
        } else if (t1 == t2) {
            return 0;
        } else {
            return -1;
        }
    };

    /**
     * Returns true when both lists are null, or when they have equal length and every position
     * holds the same size after both are sorted newest first. Paths are ignored. For example,
     * times 2 and 1 with sizes 10 and 20 in both lists gives true. Both lists are reordered in
     * place.
     */
    protected boolean sameSizes(List<Item> before, List<Item> after) {
        if (before == null && after == null) return true;
        if (before == null || after == null) return false;

        int beforeSize = before.size();
        int afterSize = after.size();
        if (beforeSize - afterSize != 0) return false;

        Collections.sort(before, timeDescComparator);
        Collections.sort(after, timeDescComparator);
        for (int i = 0; i < beforeSize; i ++) {
            Item b = before.get(i);
            Item a = after.get(i);
            if ((b.size - a.size) != 0) return false;
        }

        return true;
    }
}
