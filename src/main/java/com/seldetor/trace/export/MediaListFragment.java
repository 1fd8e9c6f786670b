/*
 * Shows one export list, filling it through an ExportScanner task started on each page load and
 * kept as the presenter. It listens for event messages: delete records are queued, and page
 * updates are merged through the base class and saved through the presenter. Queued deletions run
 * as one DeleteTask the next time the fragment resumes.
 */
package com.seldetor.trace.export;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.seldetor.trace.cleanup.DeleteTask;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.fragment.BaseListFragment;
import com.seldetor.trace.scan.ExportScanner;
import com.seldetor.trace.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;

public class MediaListFragment extends BaseListFragment {

    /**
     * Payloads of RECORD_DELETE_IMAGE events, kept here until onResume hands them to a DeleteTask.
     */
    private final ArrayList<String> pendingDeletes = new ArrayList<>();

    @Override
    protected boolean isExposeEnabled() {
        return false;
    }

    public MediaListFragment() {
        super(null);
    }

    public static Fragment newInstance(Bundle bundle) {
        MediaListFragment mediaListFragment = new MediaListFragment();
        mediaListFragment.setArguments(bundle);
        return mediaListFragment;
    }

    @Override
    protected void loadPage(int i2) {
        super.loadPage(i2);
        // Each load creates a new scanner for this fragment's pageType and stores it as the
        // presenter, so onRefresh can tell whether a scan is still running.
        ExportScanner exportScanner = new ExportScanner(getActivity(), this.adapter, this, this.pageType);
        this.presenter = exportScanner;
        exportScanner.execute(new Integer[0]);
    }

    @Subscribe
    public void onEvent(EventMessage eventMessage) {
        switch (eventMessage.type) {
            case RECORD_DELETE_IMAGE: {
                // The payload is cast to String, so any other type throws ClassCastException.
                this.pendingDeletes.add((String) eventMessage.payload);
                break;
            }
            case UPDATE_IMAGE_PAGE: {
                List list = (List) eventMessage.payload;
                // The payload is treated as a List, merged by the base update method, and the
                // result is saved through the current presenter.
                this.presenter.saveItems(update(list, eventMessage.type));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A refresh that arrives while the scan task is still running starts no second scan.
        if (Tools.isTaskRunning(this.presenter)) {
            return;
        }
        // Reloads by calling loadPage with -1.
        loadPage(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.pendingDeletes.size() > 0) {
            // The queued paths are copied into a new list, so clearing pendingDeletes afterwards
            // leaves the task's list intact.
            CopyOnWriteArrayList copyOnWriteArrayList = new CopyOnWriteArrayList<>(this.pendingDeletes);
            new DeleteTask(getActivity(), copyOnWriteArrayList, this.adapter, null, 0, false).execute(new Void[0]);
            this.pendingDeletes.clear();
        }
    }
}
