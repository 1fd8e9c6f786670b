/*
 * Lists voice items through AudioLoadTask on top of BaseRefreshFragment. loadPage cancels any
 * running task first, while onRefresh does nothing while one is pending or running. An
 * UPDATE_VOICE_PAGE event removes items and hands the list it gets back to the current load task.
 * An UPDATE event redraws the adapter. Destroying the view clears the MPHelper stack.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.listener.EventSubscriber;
import com.seldetor.trace.loader.AudioLoadTask;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.utils.MPHelper;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * A simple {@link Fragment} subclass.
 */
public class VoiceFragment extends BaseRefreshFragment implements EventSubscriber {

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
        // Cancelling first keeps a single task filling the adapter.
        if (Tools.notCancel(loadTask)) {
            loadTask.cancel(true);
        }
        loadTask = new AudioLoadTask(adapter, this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startPage);
    }

    @Override
    public void reload() {
        // 1001 is passed through unchanged as the start page, while onRefresh passes 1000.
        loadPage(1001);
    }

    @Override
    public void onRefresh() {
        // A refresh that arrives during a load is ignored instead of restarting it.
        if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.PENDING || loadTask.getStatus() == AsyncTask.Status.RUNNING))
            return;
        loadTask = new AudioLoadTask(adapter, this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1000);
    }

    @Override
    public void onPageSelected(int position) {
        loadFirstPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tied to the view's lifetime, so the stack is cleared each time the view is torn down,
        // not only when the fragment is destroyed.
        MPHelper.getInstance().clearStack();
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        switch (event.type) {
            case UPDATE_VOICE_PAGE:
                List<Item> list = removeItemsInMyPage((List<String>) event.data, event.type);
                // Needs a load to have started so that loadTask is non-null; the list that
                // removeItemsInMyPage returns is passed on to the task.
                loadTask.updateItems(list);
                break;
            case UPDATE:
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
}
