/*
 * Runs background loads that turn found items into a day-grouped RecentDataSet for the recent
 * list, with RecentDataSet as both the progress and the result type. Subclasses supply the
 * category filter through getContentFilter and may override processFile, which processDir calls
 * once for each directory entry. buildDataSet replaces a data set's contents from a full item
 * list. appendDataSet adds new items to the existing set and regroups all of them. Both paths drop
 * items whose category is not checked, sort newest first, and bucket items by age against
 * Tools.getOffsetMillisToday().
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixvomex.trace_wechat.model.CheckItem;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.model.ItemList;
import com.ixvomex.trace_wechat.model.RecentData;
import com.ixvomex.trace_wechat.model.RecentDataSet;
import com.ixvomex.trace_wechat.utils.ArrayUtils;
import com.ixvomex.trace_wechat.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Load data, file detect etc.
 * 加载数据、文件检测等
 */
public abstract class LoadTask extends AsyncTask<Integer, RecentDataSet, RecentDataSet> {
    public static final int FORCE_LOAD        = 1000;
    public static final int FILTER            = 1001;
    protected       ItemList                  mItems = new ItemList();
    protected       RecentAdapter             mAdapter;
    protected       Context                   mContext;
    protected       RecentDataSet mDataSet = new RecentDataSet();
    protected       OnRefreshListener         mListener;

    /**
     * Orders files newest first by lastModified: a later timestamp on lhs gives -1, so that file
     * sorts before rhs, and equal times give 0.
     */
    protected static Comparator fileComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            long a = lhs.lastModified();
            long b = rhs.lastModified();

            long r = a - b;
            if (r == 0)
                return 0;
            else if (r < 0)
                return 1;
            else
                return -1;
        }
    };
    /**
     * Orders items newest first by their time field; buildDataSet, appendDataSet and equals all
     * sort with it, so every list they touch ends up in descending time order.
     */
    public static Comparator<? super Item> comparator = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            return lhs.time < rhs.time ? 1 : lhs.time == rhs.time ? 0 : -1;
        }
    };

    public interface OnRefreshListener {
        void onLoadStart();
        void onLoadFinished(int result);
    }

    /**
     * 构建 DataSet
     * 先按内容过滤，再按天数分组（今天为 0）
     * @param dataSet
     * @param items
     */
    public void buildDataSet(RecentDataSet dataSet, ArrayList<Item> items) {
        // Sorts the caller's list in place before grouping, so items reach RecentData.addItem
        // newest first.
        Collections.sort(items, comparator);

        long millisToday = Tools.getOffsetMillisToday();
        long now = System.currentTimeMillis();
        // Both lists are cleared first, so the data set holds only the items passed in this call.
        dataSet.recentDataList.clear();
        dataSet.currentItems.clear();

        SparseArray<CheckItem> sparseArray = getContentFilter();
        for (Item item : items) {
            if (!check(sparseArray, item))
                continue;

            long time = now - item.time;
            // An age below millisToday goes to bucket 0; an older age counts the whole 86400000 ms
            // days past that mark, plus one. With millisToday 36,000,000 and age 40,000,000,
            // (4,000,000 / 86,400,000) + 1 = 1; an age of exactly 36,000,000 also lands in bucket
            // 1.
            if (time < millisToday) {
                RecentData.addItem(dataSet.recentDataList, 0, item.type, item.category, item);
            } else {
                int d = (int) ((now - item.time - millisToday) / 86400000L) + 1;
                RecentData.addItem(dataSet.recentDataList, d, item.type, item.category, item);
            }

            dataSet.currentItems.add(item);
        }
    }

    // filter
    private boolean check(SparseArray<CheckItem> sparseArray, Item item) {
        // With no filter every item is rejected, so a null getContentFilter() leaves the data set
        // empty.
        if (sparseArray == null)
            return false;

        // Only categories 100, 200 and 300 can pass, each when its own filter entry is checked;
        // any other category is dropped.
        switch (item.category) {
            case 100:
                if (sparseArray.get(100).check) return true;
                break;
            case 200:
                if (sparseArray.get(200).check) return true;
                break;
            case 300:
                if (sparseArray.get(300).check) return true;
                break;
            default:
        }
        return false;
    }

    /**
     * 内容过滤，按分类选择
     */
    public abstract SparseArray<CheckItem> getContentFilter();

    /**
     * Does nothing in this class; any behaviour on cancel comes from an override.
     */
    public void trySaveOnCancel() {
    }

    /**
     * list directory, then hand each file to processFile
     */
    protected void processDir(String dirString, int category, int type) {
        // Returns without calling processFile when the path is empty, does not exist, is not a
        // directory or lists no entries.
        if (TextUtils.isEmpty(dirString))
            return;

        File dir = new File(dirString);
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;

        File[] fs = dir.listFiles();
        if (ArrayUtils.isEmpty(fs))
            return;

        // Each entry, file or subdirectory alike, goes to processFile with the same category and
        // type; nothing recurses here.
        for (File _f : fs) {
            processFile(_f, category, type);
        }
    }

    /**
     * Empty here, so processDir has no effect unless a subclass overrides this per-entry hook.
     */
    protected void processFile(File f, int category, int type) {
    }

    /**
     * Unlike buildDataSet, this keeps the existing currentItems and adds the new items that pass
     * the filter, with no duplicate check. It then re-sorts the whole list and rebuilds
     * recentDataList from all of it using the same day rule.
     */
    protected void appendDataSet(RecentDataSet dataSet, ArrayList<Item> items) {
        SparseArray<CheckItem> sparseArray = getContentFilter();
        for (Item item : items) {
            if (!check(sparseArray, item))
                continue;

            dataSet.currentItems.add(item);
        }

        Collections.sort(dataSet.currentItems, comparator);

        long millisToday = Tools.getOffsetMillisToday();
        long now = System.currentTimeMillis();
        dataSet.recentDataList.clear();

        // rebuild
        for (Item item : dataSet.currentItems) {
            long time = now - item.time;
            if (time < millisToday) {
                RecentData.addItem(dataSet.recentDataList, 0, item.type, item.category, item);
            } else {
                int d = (int) ((now - item.time - millisToday) / 86400000L) + 1;
                RecentData.addItem(dataSet.recentDataList, d, item.type, item.category, item);
            }
        }
    }

    /**
     * Treats the lists as equal when they have the same length and each pair at the same index has
     * the same size field, after both are sorted newest first in place; paths and times are not
     * compared.
     */
    protected boolean equals(List<Item> items, List<Item> itemsNew) {
        int oldSize = items.size();
        int newSize = itemsNew.size();
        if (oldSize - newSize != 0) {
            return false;
        } else {
            Collections.sort(items, comparator);
            Collections.sort(itemsNew, comparator);

            for (int i = 0; i < oldSize; i++) {
                if (items.get(i).size - itemsNew.get(i).size != 0)
                    return false;
            }
            return true;
        }
    }
}
