/*
 * Shows the personal page list and refreshes it by running HomeScanner on AsyncTask's thread pool,
 * keeping the current scan in the presenter field. loadPage, confirm and onRefresh start scans,
 * and UPDATE_MY_PAGE events merge delivered items into the list. Paths from DELETE_ITEMS_IN_MY
 * events are held in pendingDeletes and removed in one DeleteTask batch on the next onResume,
 * which also resumes this page's native ad.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.cleanup.DeleteTask;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.listener.IntCallback;
import com.seldetor.trace.scan.HomeScanner;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;

public class MeFragment extends BaseListFragment implements IntCallback
{
    /**
     * Collects paths between resumes; duplicates are not filtered out.
     */
    private final ArrayList<String> pendingDeletes = new ArrayList<>();

    public MeFragment(RecyclerView.RecycledViewPool viewPool) {
        super(viewPool);
    }

    @Override
    protected void loadPage(int source) {
        // The previous scan is cancelled only while Tools.isTaskRunning reports it active;
        // otherwise the old presenter is simply replaced.
        if (Tools.isTaskRunning(presenter)) {
            presenter.cancel(true);
        }

        presenter = new HomeScanner(getContext(), adapter, this);
        // Unlike the image page, the source travels as the single doInBackground argument rather
        // than through the constructor.
        presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{source});
    }

    @Override
    public void confirm() {
        loadPage(1001);
    }

    @Override
    public void onResult(int index) {
        // The index passed back by the scan is ignored; any result reloads from the first page.
        loadFirstPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdManager.getInstance().destroyNativeAd(pageType);
    }

    @Subscribe
    public void onEvent(EventMessage eventMessage) {
        switch (eventMessage.type) {
            case UPDATE_MY_PAGE:
                List update = (List) eventMessage.payload;
                // update's return value is discarded here, whereas the image page stores it into
                // its presenter.
                update(update, eventMessage.type);
                break;
            case DELETE_ITEMS_IN_MY:
                pendingDeletes.add((String) eventMessage.payload);
                break;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A refresh while a scan runs does nothing, so at most one refresh-started scan overlaps
        // an earlier one.
        if (Tools.isTaskRunning(presenter)) {
            // a scan is already running.
        } else {
            // Scanning with source 1000 needs the last scan to be over 5000 ms old; if it ran 2000
            // ms ago, a loadPage(-1) is posted 1000 ms later instead.
            if (System.currentTimeMillis() - Preferences.getInstance().getLastMeScanTime() > 5000) {
                presenter = new HomeScanner(getContext(), adapter, this);
                presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{1000});
            } else {
                getView().postDelayed(new Runnable() {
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
        if (pendingDeletes.size() > 0) {
            // A copy is handed over so pendingDeletes can be cleared immediately after the task
            // starts.
            CopyOnWriteArrayList<String> found = new CopyOnWriteArrayList<>(pendingDeletes);
            //clean up recorded files.
            DeleteTask deleteTask = new DeleteTask(getActivity(), found, adapter, null, 4, false);
            deleteTask.execute();

            pendingDeletes.clear();
        }
        AdManager.getInstance().resumeNativeAd(pageType);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup body, Bundle savedInstanceState) {
        // Inflated without attaching, so body only supplies layout parameters and the caller adds
        // the view itself.
        return inflater.inflate(R.layout.fragment_page, body, false);
    }

    @Override
    protected View createFooterView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }
}
