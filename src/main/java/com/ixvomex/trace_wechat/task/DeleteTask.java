/*
 * Deletes the selected files off the UI thread, then rebuilds the day-grouped list that the
 * RecentAdapter shows. doInBackground removes each path together with its companion files, reports
 * each one through publishProgress, filters the adapter's current items and fills a private
 * RecentDataSet. onPostExecute then hands that set to the adapter and reports completion to the
 * TaskListener. The constructor's type picks the grouping routine, whether CollectsSet is adjusted
 * and whether the remaining list is saved.
 */
package com.ixvomex.trace_wechat.task;

import android.os.AsyncTask;

import com.ixvomex.trace_wechat.export.ExportFragment;
import com.ixvomex.trace_wechat.home.LoadPicturesTask;
import com.ixvomex.trace_wechat.home.LoadTask;
import com.ixvomex.trace_wechat.home.RecentAdapter;
import com.ixvomex.trace_wechat.model.CollectsSet;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.model.ItemList;
import com.ixvomex.trace_wechat.model.RecentData;
import com.ixvomex.trace_wechat.model.RecentDataSet;
import com.ixvomex.trace_wechat.utils.FileUtils;
import com.ixvomex.trace_wechat.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteTask extends AsyncTask<Void, String, Void> {
    private List<String> mSelect;
    private TaskListener mListener;
    private RecentAdapter mAdapter;

    /**
     * Filled in the background and handed to the adapter only in onPostExecute, so the adapter's
     * own set is not replaced while deletion runs.
     */
    private RecentDataSet mDataSet = new RecentDataSet();
    private int mType = -1;

    public DeleteTask(List<String> select, TaskListener listener, RecentAdapter recentAdapter, int type) {
        mSelect = select;
        mListener = listener;
        mAdapter = recentAdapter;
        mType = type;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // delete all selected files
        for (String path : mSelect) {
            // Progress is published before the delete, so the listener shows the file currently
            // being removed.
            publishProgress(path);
            deleteUtils(path);
        }

        // rebuild data set
        List<Item> items = mAdapter.getDataSet().currentItems;
        // A hash set makes each membership test constant-time, and duplicate selections collapse
        // without effect.
        Set<String> set = new HashSet<String>(mSelect);
        ArrayList<Item> updatedItems = new ArrayList<>();
        for (Item item : items) {
            if (!set.contains(item.path)) {
                updatedItems.add(item);
            }
        }
        // Type 10000 uses ExportFragment's grouping; every other type uses buildDataSet below.
        if (mType == 10000) {
            ExportFragment.buildDataSet(mDataSet, updatedItems);
        } else {
            buildDataSet(mDataSet, updatedItems);
        }

        // Only type 0 saves the surviving items through LoadPicturesTask.saveDataImp.
        if (mType == 0) {
            ItemList itemList = new ItemList();
            itemList.itemList.addAll(updatedItems);
            LoadPicturesTask.saveDataImp(itemList);
        }
        return null;
    }

    /**
     * Sorts the given list in place with LoadTask.comparator, so the caller's list is changed. It
     * then files each item into a RecentData bucket keyed by days ago and rebuilds
     * dataSet.currentItems from the sorted list.
     */
    public void buildDataSet(RecentDataSet dataSet, ArrayList<Item> items) {
        Collections.sort(items, LoadTask.comparator);

        long offsetToday = Tools.getOffsetMillisToday();
        long current = System.currentTimeMillis();
        dataSet.recentDataList.clear();
        dataSet.currentItems.clear();

        for (Item item : items) {
            long delta = current - item.time;
            // An item younger than offsetToday lands in bucket 0. Otherwise the remaining age is
            // divided by a day (86,400,000 ms), truncated, and increased by one. With offsetToday
            // at 10 h, an item 30 h old gives (30-10)/24 = 0, so bucket 1, and one 40 h old gives
            // 30/24 = 1, so bucket 2.
            if (delta < offsetToday) {
                // today goes to day 0
                RecentData.addItem(dataSet.recentDataList, 0, item.type, item.category, item);
            } else {
                // older items are grouped by days ago
                int day = (int) ((current - item.time - offsetToday) / 86400000L) + 1;
                RecentData.addItem(dataSet.recentDataList, day, item.type, item.category, item);
            }
            dataSet.currentItems.add(item);
        }
        dataSet.currentItems.clear();
        dataSet.currentItems.addAll(items);
    }

    private void deleteUtils(final String path) {
        final File f = new File(path);
        // The length is read before deleting because File.length gives 0 once the file is gone;
        // this is the amount passed to CollectsSet.
        long size = f.length();
        boolean success = f.delete();
        // A failed delete leaves the CollectsSet total and the companion files untouched.
        if (success) {
            if (mType == 10000) {
                CollectsSet.getInstance().removeItem(size);
            }
            // deleting a video also removes its cover image; an image2 picture clears its folder
            if (path.endsWith(".mp4")) {
                // Drops the four characters of .mp4 and appends .jpg, so a/v.mp4 looks for
                // a/v.jpg.
                File jpg = new File(path.substring(0, path.length() - 4) + ".jpg");
                if (jpg.exists()) {
                    jpg.delete();
                }
            } else if (path.endsWith(".jpg") && path.indexOf("image2") != -1) {
                String parent = f.getParent();
                FileUtils.deleteContents(new File(parent));
            }
        }
    }

    protected void onProgressUpdate(String... values) {
        if (mListener != null) {
            // The delete tasks pass 1 as the second argument, where ExportTask passes 0.
            mListener.updateMessage(values[0], 1);
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the UI thread after every delete has finished, so the adapter switches to the
        // rebuilt set in one step.
        mAdapter.setDataSet(mDataSet);
        if (mListener != null) {
            mListener.onFinished(0, 1);
        }
    }

}
