/*
 * Scans for junk files, lists each result with its size and deletes the selected ones when the
 * clean button is pressed. afterViewInit starts the scan. Its listener adds each result with a
 * positive size to the adapter, marks it selected and adds its size to counterView, and the
 * counter's total decides whether the button is enabled. Pressing the button hands a copy of
 * cleanItems to a background task. The task deletes files from the last item to the first, drops
 * group rows as each item finishes, and finally zeroes the counter, hides the button and shows a
 * done message.
 */
package com.seldetor.trace.clean;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldetor.trace.analytics.Analytics;
import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.event.EventType;
import com.seldetor.trace.fragment.BaseFragment;
import com.seldetor.trace.listener.ActionListenerAdapter;
import com.seldetor.trace.model.CleanItem;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.ListUtils;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.utils.ViewHelper;
import com.seldetor.trace.widget.CounterView;
import com.seldetor.trace.widget.WaveView;
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager;
import com.seldetor.trace.widget.recyclerview.adapter.itemanimator.ListItemAnimator;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CleanFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView itemList;
    private CleanItemAdapter adapter;
    private TextView tipsView;
    private WaveView waveView;
    private View cleanButton;
    private CounterView counterView;
    private JunkScanner junkScanner;

    /**
     * The list is created here, before initView, so it already exists when the adapter is built
     * around it.
     */
    public CleanFragment() {
        cleanItems = new ArrayList<>();
        junkScanner = new JunkScanner();
    }

    @Override
    protected void initView(View view) {
        waveView = (WaveView) view.findViewById(R.id.wave_view);
        ThemeManager.getInstance().applyTheme(waveView);
        counterView = (CounterView) view.findViewById(R.id.counter_view);

        itemList = (RecyclerView) view.findViewById(R.id.clean_item_list);
        adapter = new CleanItemAdapter(getContext(), cleanItems);
        adapter.setSizeChangeListener(sizeListener);
        itemList.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        itemList.setItemAnimator(new ListItemAnimator());
        itemList.setAdapter(adapter);

        tipsView = (TextView) view.findViewById(R.id.clean_tips);
        cleanButton = view.findViewById(R.id.clean_btn);
        cleanButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup parent) {
        Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.title_bar, parent, false);
        // The back arrow goes through the activity's back handling, so leaving this page follows
        // the same path as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.setTitle(R.string.clean);
        return toolbar;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clean, parent, false);
    }

    @Override
    protected void afterViewInit() {
        // prepare scanner and data
        scanFiles();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clean_btn) {
            startClean();
        }
    }

    /**
     * Called after the last scan callback. With nothing counted it disables the button and shows
     * the clean_status tip; otherwise it only enables the button and leaves the tip untouched.
     */
    private void updateButtonState() {
        if (counterView.getCount() > 0) {
            cleanButton.setEnabled(true);
        } else {
            cleanButton.setEnabled(false);
            tipsView.setText(R.string.clean_status);
            tipsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows handed to the adapter; startClean checks its size and CleanTask works on a copy of it.
     */
    private List<CleanItem> cleanItems;

    /**
     * Adds or subtracts a row's size as the user checks or unchecks it, and enables the button
     * only while the total is above zero. For example, rows of size 10 and 5 give 15; unchecking
     * the first leaves 5, so the button stays enabled.
     */
    private CleanItemAdapter.SizeChangeListener sizeListener = new CleanItemAdapter.SizeChangeListener() {
        @Override
        public void onSizeChanged(long size, boolean checked) {
            if (checked) {
                counterView.add(size);
            } else {
                counterView.subtract(size);
            }
            if (counterView.getCount() > 0) {
                cleanButton.setEnabled(true);
            } else {
                cleanButton.setEnabled(false);
            }
        }
    };

    private void scanFiles() {
        // prepare returns how many scan callbacks to expect. With zero, no listener is set, no
        // dialog is shown and updateButtonState is never called.
        final int total = junkScanner.prepare(getContext().getApplicationContext());
        if (total > 0) {

            showLoadingDialog();

            junkScanner.setListener(new ActionListenerAdapter<CleanItem>() {

                // Counts down once per callback, including results of size zero, so the end of the
                // scan is detected even when every result is empty.
                private int remainingCount = total;

                @Override
                public void onItemScanned(int type, int items, CleanItem data) {
                    hideLoadingDialog();

                    if (data.size > 0) {
                        adapter.addItem(data);
                        // Results start selected, and their size goes straight into the counter
                        // rather than through sizeListener.
                        data.selected = true;
                        counterView.add(data.size);

                        // show selection
                        View view = itemList.getLayoutManager().findViewByPosition(data.pos);
                        // Only a row already laid out at data.pos is patched here: its loading
                        // indicator is hidden, its check is shown and its size text is filled in.
                        if (view != null) {
                            CleanItemAdapter.CleanItemHolder holder = (CleanItemAdapter.CleanItemHolder) view.getTag(R.id.item_tag_holder);
                            ViewHelper.setVisibility(holder.loadingView, false);
                            holder.checkView.setSelected(true);

                            holder.sizeView.setText(Tools.getFileSize(data.size));
                        }
                    }

                    --remainingCount;
                    if (remainingCount == 0) {
                        // all items scanned
                        updateButtonState();
                    }
                }
            });
            junkScanner.startScan(getContext());
        }
    }

    private void startClean() {
        // An empty list does nothing; otherwise the progress dialog stays up until CleanTask
        // finishes.
        if (cleanItems.size() > 0) {
            showProgressDialog(getString(R.string.cleaning));
            Analytics.getInstance().onEvent("clean");
            new CleanTask(this, cleanItems).execute();
        }
    }

    /**
     * Deletion runs in doInBackground. Progress and completion run on the main thread and reach
     * the fragment's views through the fragment field.
     */
    private static class CleanTask extends AsyncTask<Void, CleanItem, Void> {

        private List<CleanItem> items;
        private CleanFragment fragment;

        public CleanTask(CleanFragment fragment, List<CleanItem> items) {
            this.fragment = fragment;
            // Copied so the task walks a fixed snapshot, and the positions found by indexOf in
            // updateItemProgress come from this copy.
            this.items = new ArrayList<>(items);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return deleteSelected(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCleanFinished(result);
        }

        @Override
        protected void onProgressUpdate(CleanItem... values) {
            updateItemProgress(values);
        }

        protected void onCleanFinished(Void result) {
            fragment.counterView.setCount(0);

            fragment.cleanButton.setVisibility(View.GONE);
            fragment.tipsView.setText(R.string.clean_done);
            fragment.tipsView.setVisibility(View.VISIBLE);

            // notify other pages to refresh
            EventBus.a().d(new BusEvent(EventType.REFRESH));

            fragment.hideLoadingDialog();
        }

        /**
         * Only group items are removed from the adapter. An expanded group takes its header row
         * plus one row per path, so three paths remove four rows starting at the item's position;
         * a collapsed group removes its single row. Adapter exceptions are printed and ignored.
         */
        protected void updateItemProgress(CleanItem... values) {
            CleanItem item = values[0];
            int position = items.indexOf(item);
            if (item.group) {
                try {
                    if (item.expand) {
                        fragment.adapter.removeItems(position, ListUtils.size(item.paths) + 1);
                    } else {
                        fragment.adapter.removeItem(item, position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each selected item has every path deleted before publishProgress reports it; unselected
         * items are neither touched nor reported.
         */
        protected Void deleteSelected(Void... params) {
            // Walking from the end means rows removed for later items sit after those still to
            // come, so earlier positions are not shifted.
            for (int i = items.size() - 1; i >= 0; i--) {
                CleanItem item = items.get(i);
                if (item.selected) {
                    // delete every file of the item
                    for (String path : item.paths) {
                        File file = new File(path);
                        file.delete();
                    }
                    publishProgress(item);
                }
            }
            return null;
        }
    }
}
