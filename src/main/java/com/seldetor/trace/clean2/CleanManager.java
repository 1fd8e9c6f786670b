/*
 * Builds a fixed list of seven clean-up categories and starts one CleanScanner per category on
 * AsyncTask's thread pool, so the scans run side by side. Call loadItems first and setListener
 * before startClean. startClean only walks the list built by the last loadItems and hands every
 * scanner the same listener.
 */
package com.seldetor.trace.clean2;

import android.content.Context;
import android.os.AsyncTask;

import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.CleanItem;
import com.ixvomex.trace_wechat.R;

import java.util.ArrayList;

/**
 * 清理管理器
 */
public final class CleanManager {

    private CleanListener listener;
    private final ArrayList<CleanItem> items = new ArrayList<>();

    public final int loadItems(Context context) {
        // The list is rebuilt on every call. When FileConfig.WECHAT_PATH is null or empty, the
        // list stays empty and 0 is returned, so startClean then starts nothing.
        items.clear();
        ArrayList<String> arrayList = FileConfig.WECHAT_PATH;
        if (arrayList != null && arrayList.size() != 0) {
            CleanItem cleanItem = new CleanItem();
            // Each category gets the next type value, 0 through 6, in the order shown, and the
            // return value is then 7.
            cleanItem.type = 0;
            cleanItem.title = context.getString(R.string.wechat_qq_log);
            cleanItem.subTitle = context.getString(R.string.clean_tips);
            items.add(cleanItem);

            CleanItem wechat = new CleanItem();
            wechat.type = 1;
            wechat.title = context.getString(R.string.wechat_qq_cache);
            wechat.subTitle = context.getString(R.string.clean_tips);
            items.add(wechat);

            CleanItem moment = new CleanItem();
            moment.type = 2;
            moment.title = context.getString(R.string.friend_circle_cache);
            moment.subTitle = context.getString(R.string.clean_tips2);
            items.add(moment);

            CleanItem open = new CleanItem();
            open.type = 3;
            open.title = context.getString(R.string.open_cache);
            open.subTitle = context.getString(R.string.clean_tips);
            items.add(open);

            CleanItem fav = new CleanItem();
            fav.type = 4;
            fav.title = context.getString(R.string.fav_cache);
            fav.subTitle = context.getString(R.string.clean_tips2);
            items.add(fav);

            CleanItem qqZone = new CleanItem();
            qqZone.type = 5;
            qqZone.title = context.getString(R.string.qq_space_cache);
            qqZone.subTitle = context.getString(R.string.clean_tips);
            items.add(qqZone);

            CleanItem self = new CleanItem();
            self.type = 6;
            self.title = context.getString(R.string.trace_cache);
            self.subTitle = context.getString(R.string.clean_tips);
            items.add(self);
            return items.size();
        }
        return 0;
    }

    public final void setListener(CleanListener cleanListener) {
        listener = cleanListener;
    }

    public final void startClean(Context context) {
        for (CleanItem item : items) {
            CleanListener cleanListener = listener;
            // Every scanner shares one listener, so it receives progress from all seven
            // categories.
            CleanScanner cleanScanner = new CleanScanner(context, item, cleanListener);
            // THREAD_POOL_EXECUTOR lets the scans run in parallel instead of one after another on
            // AsyncTask's serial default executor.
            cleanScanner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Holds no members; companion is its only instance.
     */
    public static final class Companion {
        private Companion() {
        }

    }

    public static final Companion companion = new Companion();
}
