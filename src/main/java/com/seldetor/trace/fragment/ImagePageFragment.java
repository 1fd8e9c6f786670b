/*
 * Lists media found by a background VideoScanTask, with a RecycledViewPool handed in by its owner.
 * Each load cancels a running task before starting another in the shared presenter field, and a
 * task's result reloads the first page through onResult. EventBus messages drop deleted paths or
 * refresh the adapter, and pull-to-refresh is throttled by the last video scan time.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.listener.IntCallback;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.scan.VideoScanTask;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ImagePageFragment extends BaseListFragment implements IntCallback {

    /**
     * Bound to the looper of the thread that constructs the fragment; runs the delayed reload
     * posted by onRefresh.
     */
    private final Handler handler = new Handler();

    public ImagePageFragment(RecyclerView.RecycledViewPool pool) {
        super(pool);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page, container, false);
    }

    @Override
    protected void loadPage(int loadMore) {
        // cancel(true) may interrupt the running scan; loadMore goes both to the constructor and
        // to execute.
        if (Tools.isTaskRunning(presenter)) {
            presenter.cancel(true);
        }
        presenter = new VideoScanTask(getContext(), adapter, this, loadMore);
        presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadMore);
    }

    @Override
    public void confirm() {
        loadPage(1001);
    }

    @Override
    public void onResult(int scanResult) {
        loadFirstPage();
    }

    /**
     * The native ad for this page is resumed on resume and destroyed on destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AdManager.getInstance().destroyNativeAd(pageType);
    }

    /**
     * The payload of UPDATE_VIDEO_PAGE must be the List<String> of removed paths. The cast is unchecked.
     */
    @Subscribe
    public void onEvent(EventMessage msg) {
        switch (msg.type) {
            case UPDATE_VIDEO_PAGE: {
                // The list returned by update isn't kept here.
                update((List<String>) msg.payload, msg.type);

            }
            break;
            case UPDATE: {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A full scan starts only when no task is running and more than 5000 ms have passed since
        // the last video scan. Example: a scan 2000 ms ago gives delta 2000, so loadPage(-1) is
        // posted to run after one second.
        if (!Tools.isTaskRunning(presenter)) {
            long this_time = System.currentTimeMillis();
            long last_time = Preferences.getInstance().getLastVideoScanTime();
            long delta = this_time - last_time;
            if (delta > 5000) {
                presenter = new VideoScanTask(getContext(), adapter, this, 1000);
                // In this branch 1000 goes to the constructor and execute gets no parameter.
                presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPage(-1);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdManager.getInstance().resumeNativeAd(pageType);
    }

    @Override
    protected View createFooterView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }

}
