/*
 * Shows the image list and keeps it current by running ImageScanTask on AsyncTask's thread pool,
 * storing each new scan in the shared presenter field. loadPage, confirm and onRefresh start these
 * scans, while UPDATE_IMAGE_PAGE events merge delivered items. Paths from RECORD_DELETE_IMAGE
 * events wait in pendingDeletes until the next onResume, which deletes them in one DeleteTask
 * batch.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.listener.IntCallback;
import com.seldetor.trace.cleanup.DeleteTask;
import com.seldetor.trace.scan.ImageScanTask;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;

public class ImageFragment extends BaseListFragment implements IntCallback
{
    /**
     * Paths are kept in arrival order, duplicates included, and are only acted on in onResume.
     */
    private final ArrayList<String> pendingDeletes = new ArrayList<>();

    public ImageFragment(RecyclerView.RecycledViewPool viewPool) {
        super(viewPool);
    }

    @Override
    protected void loadPage(int source) {
        // A live scan is cancelled before it is replaced so the old one stops feeding the adapter;
        // cancel(true) also interrupts its thread.
        if (presenter != null && !presenter.isCancelled()) {
            presenter.cancel(true);
        }

        presenter = new ImageScanTask(getContext(), adapter, this, source);
        // The source goes to the constructor, so doInBackground gets an empty array; the thread
        // pool avoids queueing behind other AsyncTasks.
        presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
    }

    @Override
    public void confirm() {
        LogUtils.d("filter# refresh image data when image-filter changed.");
        // Filter changes reload with source 1001, whereas a refresh scans with 1000 and its
        // delayed fallback uses -1.
        loadPage(1001);
    }

    @Override
    public void onResult(int index) {
        // The callback's index is not used; every result reloads from the first page.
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
            case UPDATE_IMAGE_PAGE:
                List list = (List) eventMessage.payload;
                // update merges the untyped payload list for this event type, and its return value
                // is handed to the running presenter through saveItems.
                presenter.saveItems(update(list, eventMessage.type));
                break;
            case RECORD_DELETE_IMAGE:
                pendingDeletes.add((String) eventMessage.payload);
                break;
            case REFRESH:
                onRefresh();
                break;
            case UPDATE:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        if (Tools.isTaskRunning(presenter)) {
            // a scan is already running.
        } else {
            // A scan starts only if the last image scan is over 5000 ms old; with one stamped 3000
            // ms ago, the else branch reloads with source -1 after 1000 ms instead.
            if (System.currentTimeMillis() - Preferences.getInstance().getLastImageScanTime() > 5000) {
                presenter = new ImageScanTask(getContext(), adapter, this, 1000);
                presenter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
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
            // The task gets its own copy, so clearing pendingDeletes right after execute leaves
            // its list intact.
            CopyOnWriteArrayList<String> found = new CopyOnWriteArrayList<>(pendingDeletes);
            //clean up recorded files.
            DeleteTask deleteTask = new DeleteTask(getActivity(), found, adapter, null, 0, false);
            deleteTask.execute();

            pendingDeletes.clear();
        }
        AdManager.getInstance().resumeNativeAd(pageType);
    }
}
