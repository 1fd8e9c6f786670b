/*
 * Deletes the selected files in the background for a GridFragment grid and computes the grid's
 * remaining items at the same time. Once all deletes are done, onPostExecute reports completion to
 * the TaskListener. It then posts an EventBus Event carrying the selected paths, with an EventType
 * chosen by the type, and swaps the filtered list into the adapter and refreshes it. The adapter
 * may be null; then only the files, the CollectsSet total and the event are affected.
 */
package com.ixvomex.trace_wechat.task;

import android.os.AsyncTask;

import com.ixvomex.trace_wechat.control.event.Event;
import com.ixvomex.trace_wechat.control.event.EventType;
import com.ixvomex.trace_wechat.fragment.GridFragment;
import com.ixvomex.trace_wechat.model.CollectsSet;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class DeleteTask2 extends AsyncTask<Void, String, Void> {
    private final List<String> mSelect;
    private TaskListener mListener;
    private GridFragment.GridAdapter mAdapter;

    /**
     * Built in the background but applied to the adapter only in onPostExecute, on the UI thread.
     */
    private List<Item> updatedItems = new ArrayList<Item>();
    private int mType = -1;

    public DeleteTask2(List<String> select, TaskListener listener, GridFragment.GridAdapter recentAdapter, int type) {
        mSelect = select;
        mListener = listener;
        mAdapter = recentAdapter;
        mType = type;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // delete all selected files
        for (String path : mSelect) {
            publishProgress(path);
            deleteUtils(path);
        }

        // rebuild data set
        Set<String> set = new HashSet<String>(mSelect);
        // With no adapter this list stays empty, and nothing is applied later.
        if (mAdapter != null) {
            List<Item> items = mAdapter.getData();
            updatedItems.clear();

            for (Item item : items) {
                if (!set.contains(item.path)) {
                    updatedItems.add(item);
                }
            }
        }

        return null;
    }

    private void deleteUtils(final String path) {
        final File f = new File(path);
        long size = f.length();
        boolean success = f.delete();
        if (success) {
            if (mType == 10000) {
                CollectsSet.getInstance().removeItem(size);
            }

            // Type 10001 stops after the delete and the CollectsSet check, so its .mp4 cover
            // images and image2 folders are left in place.
            if (mType == 10001) return;
            // deleting a video also removes its cover image; an image2 picture clears its folder
            if (path.endsWith(".mp4")) {
                File jpg = new File(path.substring(0, path.length() - 4) + ".jpg");
                if (jpg.exists()) {
                    jpg.delete();
                }
            } else if (path.endsWith(".jpg") && path.indexOf("image2") != -1) {
                String parent = f.getParent();
                FileUtils.deleteContents(new File(parent));
            }
        }
    }

    protected void onProgressUpdate(String... values) {
        if (mListener != null) {
            mListener.updateMessage(values[0], 1);
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        if (mListener != null) {
            mListener.onFinished(0, 1);
        }
        // Subscribers receive the same list that was given to the constructor; types not listed
        // here, such as 10001, post no event.
        switch (mType) {
            case 0:
                EventBus.getDefault().post(new Event(EventType.UPDATE_PICTURE_DATA, mSelect));
                break;
            case 1:
                EventBus.getDefault().post(new Event(EventType.UPDATE_VIDEO_DATA, mSelect));
                break;
            case 2:
                EventBus.getDefault().post(new Event(EventType.UPDATE_FILE_DATA, mSelect));
                break;
            case 3:
                EventBus.getDefault().post(new Event(EventType.UPDATE_PICTURE_DATA_3, mSelect));
                break;
            case 10000:
                EventBus.getDefault().post(new Event(EventType.UPDATE_EXPORT_DATA, mSelect));
                break;
        }
        // The grid is refreshed only after the listener and the event subscribers have been told.
        if (mAdapter != null) {
            mAdapter.setData(updatedItems);
            mAdapter.notifyDataSetChanged();
        }
    }

}
