/*
 * Lists videos through VideoScanTask on top of BaseRefreshFragment, and reports resume and destroy
 * to PageStatusManager by fragmentType. loadPage replaces any running scan, while onRefresh is
 * ignored whenever a scan is pending or running. UPDATE_VIDEO_PAGE events remove the given items,
 * and UPDATE events redraw the adapter.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.trace.manager.PageStatusManager;
import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.listener.EventSubscriber;
import com.seldetor.trace.loader.VideoScanTask;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * A simple {@link Fragment} subclass.
 */
public class VideoFragment extends BaseRefreshFragment implements EventSubscriber {

    @Override
    protected View createStatusView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page, container, false);
    }

    @Override
    protected void loadPage(int startPage) {
        // A running scan is cancelled before the new one starts, so two scans never fill the
        // adapter at once.
        if (Tools.notCancel(loadTask)) {
            loadTask.cancel(true);
        }
        // This task takes the context, unlike the my and voice pages' tasks, so getContext() must
        // be non-null here.
        loadTask = new VideoScanTask(getContext(), adapter, this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startPage);
    }

    @Override
    public void reload() {
        // 1001 is passed to the scan task unchanged as its start page, while onRefresh passes
        // 1000.
        loadPage(1001);
    }


    @Override
    public void onPageSelected(int position) {
        loadFirstPage();
    }

    @Override
    public void onRefresh() {
        // A refresh during a pending or running scan is dropped rather than restarting the scan.
        if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.PENDING || loadTask.getStatus() == AsyncTask.Status.RUNNING))
            return;
        loadTask = new VideoScanTask(getContext(), adapter, this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1000);
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        switch (event.type) {
            case UPDATE_VIDEO_PAGE:
                removeItemsInMyPage((List<String>) event.data, event.type);
                break;
            case UPDATE:
                // The adapter may not exist yet when the event arrives, hence the null check.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PageStatusManager.getInstance().onPageResume(this.fragmentType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PageStatusManager.getInstance().onPageDestroy(this.fragmentType);
    }
}
