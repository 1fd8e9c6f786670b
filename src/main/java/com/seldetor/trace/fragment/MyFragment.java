/*
 * Lists the "my" page through MyPageLoadTask on top of BaseRefreshFragment, and reports resume and
 * destroy to PageStatusManager by fragmentType. loadPage cancels any running task before starting
 * a new one, while onRefresh leaves a pending or running task alone. Bus events either queue IDs
 * for deletion until the next onResume (DELETE_ITEMS_IN_MY) or remove a list of items at once
 * (UPDATE_MY_PAGE).
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.listener.EventSubscriber;
import com.seldetor.trace.loader.MyPageLoadTask;
import com.seldetor.trace.task.DeleteItemsTask;
import com.seldetor.trace.manager.PageStatusManager;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyFragment extends BaseRefreshFragment implements EventSubscriber {

    @Override
    protected View createStatusView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page, container, false);
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        switch (event.type) {
            case DELETE_ITEMS_IN_MY:
                // Deletion waits until the next onResume; the same ID queued twice is kept twice.
                waitingDeleteList.add((String) event.data);
                break;
            case UPDATE_MY_PAGE:
                removeItemsInMyPage((List<String>) event.data, event.type);
            default:
                break;
        }
    }

    /**
     * Filled by bus events and emptied in onResume.
     */
    private ArrayList<String> waitingDeleteList = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        if (waitingDeleteList.size() > 0) {
            // The task gets a copy, so clearing the queue below does not empty the list the task
            // is working on.
            ArrayList<String> tempList = new ArrayList<>(waitingDeleteList);
            new DeleteItemsTask(getActivity(), tempList, adapter, null, 4, false).execute();
            waitingDeleteList.clear();
        }
        PageStatusManager.getInstance().onPageResume(this.fragmentType);
    }


    @Override
    protected void loadPage(int startPage) {
        // A task still running is cancelled with interruption before its replacement starts, so
        // only one load feeds the adapter.
        if (Tools.notCancel(loadTask)) {
            loadTask.cancel(true);
        }
        loadTask = new MyPageLoadTask(adapter, this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startPage);
    }

    @Override
    public void reload() {
        // Both 1001 here and 1000 in onRefresh go straight to the load task as its start page.
        loadPage(1001);
    }


    @Override
    public void onPageSelected(int position) {
        loadFirstPage();
    }

    @Override
    public void onRefresh() {
        // Unlike loadPage, an in-flight load is kept and this refresh is simply dropped.
        if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.PENDING || loadTask.getStatus() == AsyncTask.Status.RUNNING))
            return;
        loadTask = new MyPageLoadTask(adapter, this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PageStatusManager.getInstance().onPageDestroy(this.fragmentType);
    }
}
