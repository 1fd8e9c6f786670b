/*
 * Fills the base list with results from a FileScanTask filtered by the "ext" and "show_latest"
 * arguments. Each load cancels any running scan and starts a new one on the thread-pool executor
 * with a page code: -1 for the first page, 1001 on confirm and 1002 on refresh. A swipe refresh
 * uses 1000, and only when no scan is running. EventBus messages either remove deleted paths or
 * redraw the list.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.listener.IntCallback;
import com.seldetor.trace.scan.FileScanTask;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class FilteredListFragment extends BaseListFragment implements IntCallback {
    private String extKey;
    private boolean showLatest;

    public FilteredListFragment() {
        super(null);
    }

    public FilteredListFragment(RecyclerView.RecycledViewPool pool) {
        super(pool);
    }

    @Override
    protected void loadPage(int page) {
        // Read on every load, so getArguments must be non-null here. A missing key falls back to
        // an empty extension, and a missing "show_latest" to true.
        extKey = getArguments().getString("ext", "");
        showLatest = getArguments().getBoolean("show_latest", true);
        if (presenter != null && !presenter.isCancelled()) {
            presenter.cancel(true);
        }
        presenter = new FileScanTask(getContext(), adapter, extKey, showLatest, this);
        presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page);
    }

    @Override
    public void confirm() {
        loadPage(1001);
    }

    @Override
    public void onResult(int page) {
        loadFirstPage();
    }

    @Subscribe
    public void onEvent(EventMessage message) {
        switch (message.type) {
            case UPDATE_FILE_PAGE: {
                // The payload must be the List<String> of deleted paths that update expects.
                update((List<String>) message.payload, message.type);
                break;
            }
            case UPDATE: {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Unlike loadPage, this leaves a running scan alone instead of cancelling it.
        if (!Tools.isTaskRunning(presenter)) {
            presenter = new FileScanTask(getContext(), adapter, extKey, showLatest, this);
            presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1000);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page, container, false);
    }

    @Override
    protected View createFooterView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }
}
