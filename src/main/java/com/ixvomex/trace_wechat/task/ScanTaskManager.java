/*
 * Builds a fixed set of six cleaning items and starts one ScanTask for each on the AsyncTask
 * thread pool. Call prepare before startScan, because startScan only walks the list that prepare
 * fills. prepare returns 0 and leaves the list empty when FileConfig.WECHAT_PATH is null or empty;
 * otherwise it adds the six items with localized titles and returns 6. Call setListener before
 * startScan, because each task receives the listener when it is created.
 */
package com.ixvomex.trace_wechat.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.config.FileConfig;
import com.seldetor.trace.model.CleanItem;

import java.util.ArrayList;

public class ScanTaskManager {

    /**
     * Codes stored in CleanItem.type; prepare builds exactly one item for each code.
     */
    public static final int TYPE_WEIXIN_CLEAN_LOG = 0;
    public static final int TYPE_WEIXIN_CLEAN_CACHE = 1;
    public static final int TYPE_WEIXIN_CLEAN_CACHE_IN_FRIEND_CIRCLE = 2;
    public static final int TYPE_WEIXIN_CLEAN_CACHE_OPEN = 3;
    public static final int TYPE_WEIXIN_CLEAN_CACHE_FAVORITE = 4;
    public static final int TYPE_QQ_SPACE_CACHE = 5;


    /**
     * prepare fills this list and startScan reads it. It is cleared on every prepare call, so
     * calling prepare twice does not double the items.
     */
    private ArrayList<CleanItem> mTasks = new ArrayList<>();
    private CleanItemListener<CleanItem> mListener;

    public void setListener(CleanItemListener listener) {
        mListener = listener;
    }

    public int prepare(Context context) {
        mTasks.clear();
        int taskNum = 0;
        // 清理日志
        if (FileConfig.WECHAT_PATH == null || FileConfig.WECHAT_PATH.size() == 0) {
            // The list has just been cleared, so a later startScan starts no tasks.
            return taskNum;
        }
        {

            CleanItem task1 = new CleanItem();
            task1.type = TYPE_WEIXIN_CLEAN_LOG;
            task1.title = context.getString(R.string.wechat_qq_log);
            task1.subTitle = context.getString(R.string.clean_tips);
            mTasks.add(task1);

            //清理缓存图片
            CleanItem task2 = new CleanItem();
            task2.type = TYPE_WEIXIN_CLEAN_CACHE;
            task2.title = context.getString(R.string.wechat_qq_cache);
            task2.subTitle = context.getString(R.string.clean_tips);
            mTasks.add(task2);

            CleanItem task3 = new CleanItem();
            task3.type = TYPE_WEIXIN_CLEAN_CACHE_IN_FRIEND_CIRCLE;
            task3.title = context.getString(R.string.friend_circle_cache);
            task3.subTitle = context.getString(R.string.clean_tips2);
            mTasks.add(task3);

            CleanItem task4 = new CleanItem();
            task4.type = TYPE_WEIXIN_CLEAN_CACHE_OPEN;
            task4.title = context.getString(R.string.open_cache);
            task4.subTitle = context.getString(R.string.clean_tips);
            mTasks.add(task4);

            CleanItem task5 = new CleanItem();
            task5.type = TYPE_WEIXIN_CLEAN_CACHE_FAVORITE;
            task5.title = context.getString(R.string.fav_cache);
            task5.subTitle = context.getString(R.string.clean_tips2);
            mTasks.add(task5);

            CleanItem task6 = new CleanItem();
            task6.type = TYPE_QQ_SPACE_CACHE;
            task6.title = context.getString(R.string.qq_space_cache);
            task6.subTitle = context.getString(R.string.clean_tips);
            mTasks.add(task6);
            // This is always 6 here, one for each item added above.
            taskNum = mTasks.size();
        }
        return taskNum;
    }

    public void startScan(Context context) {
        for (CleanItem item : mTasks) {
            // Each task keeps the listener set at this moment, so a later setListener call does
            // not reach tasks already started.
            ScanTask t = new ScanTask(item, mListener);
            // THREAD_POOL_EXECUTOR lets the six scans run in parallel instead of one after another
            // on the default serial executor.
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
