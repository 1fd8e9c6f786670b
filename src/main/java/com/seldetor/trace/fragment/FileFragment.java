/*
 * A list page filled by FileLoadTask. loadPage cancels any running task and starts a new one with
 * the given index, reload uses 1001, and pull-to-refresh uses 1000 only when no task is pending or
 * running. Bus events remove deleted paths or redraw the list.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.trace.callback.EventSubscriber;
import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.task.FileLoadTask;
import com.ixvomex.trace_wechat.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class FileFragment extends BaseRefreshFragment implements EventSubscriber {

    @Override
    protected View createStatusView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page, container, false);
    }

    @Override
    protected void loadPage(int pageIndex) {
        // A task that is not yet cancelled is cancelled with interruption before the field is
        // replaced.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        loadTask = new FileLoadTask(getContext(), adapter, this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageIndex);
    }

    @Override
    public void reload () {
        // 1001 is passed instead of the -1 that loadFirstPage uses.
        loadPage(1001);
    }

    @Override
    public void onRequestLoad(int action) {
        loadFirstPage();
    }

    @Override
    public void onRefresh() {
        // A refresh is ignored while the task is PENDING or RUNNING; with no task or a finished
        // one, a new task starts.
        if (loadTask == null || (loadTask.getStatus() != AsyncTask.Status.PENDING &&
                loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
            loadTask = new FileLoadTask(getContext(), adapter, this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1000);
        }
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        switch (event.type) {
            case UPDATE_FILE_PAGE:
                // The remaining-items list returned here is not used; the adapter has already been
                // updated inside removeItemsByPath.
                removeItemsByPath((List<String>) event.data, event.type);
                break;
            case UPDATE:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

}
