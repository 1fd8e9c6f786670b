/*
 * Scans for junk files, lists each non-empty result with a running total of the selected size, and
 * deletes the files of the selected entries when the clean button is pressed. onInit starts the
 * scan. Each result is added to the adapter pre-selected with its size added to the CounterView,
 * and the button state is settled after the last expected result. Selection changes made in the
 * adapter adjust the counter and button through counterListener. DeleteTask removes files on a
 * background thread and drops group rows as each item finishes. When it completes, it zeroes the
 * counter, hides the button and sends REFRESH_PICTURE.
 */
package com.ixvomex.trace_wechat.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.analytics.stats.StatsReporter;
import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.common.event.BusEvent;
import com.ixvomex.trace_wechat.common.event.EventType;
import com.ixvomex.trace_wechat.home.CleanAdapter;
import com.ixvomex.trace_wechat.model.CleanItem;
import com.ixvomex.trace_wechat.scan.JunkScanner;
import com.ixvomex.trace_wechat.scan.ScanListener;
import com.ixvomex.trace_wechat.utils.ListUtils;
import com.ixvomex.trace_wechat.utils.Tools;
import com.ixvomex.trace_wechat.widget.CounterView;
import com.ixvomex.trace_wechat.widget.WaveView;
import com.ixvomex.trace_wechat.widget.colorpicker.ColorPickerManager;
import com.ixvomex.trace_wechat.widget.recyclerview.adapter.itemanimator.ListItemAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.c;

public class CleanFragment extends BaseFragment implements View.OnClickListener {
    private WaveView waveView;
    private CounterView counterView;
    private RecyclerView itemList;
    private TextView tipsView;
    private CleanAdapter adapter;
    private Button cleanButton;
    /**
     * This is the list handed to CleanAdapter; startClean checks its size and DeleteTask copies
     * it.
     */
    private List<CleanItem> items = new ArrayList<>();
    private JunkScanner scanner = new JunkScanner();
    /**
     * Example: ticking a 2048-byte entry raises the count by 2048, and unticking it lowers the
     * count by the same amount. The button is enabled only while the total is above zero.
     */
    private CleanAdapter.CountListener counterListener = new CleanAdapter.CountListener() {
        @Override
        public void onCountChanged(long size, boolean selected) {
            if (selected) {
                counterView.increase(size);
            } else {
                counterView.decrease(size);
            }

            if (counterView.getCount() > 0) {
                cleanButton.setEnabled(true);
            } else {
                cleanButton.setEnabled(false);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false because BaseFragment adds it to its own root view.
        Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.title_bar, container, false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        toolbar.setTitle(R.string.clean);
        return toolbar;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Replaces the default title TextView; the ids inside it are looked up in
        // onContentViewCreated.
        return inflater.inflate(R.layout.fragment_clean, container, false);
    }

    @Override
    protected void onContentViewCreated(View view) {
        waveView = (WaveView) view.findViewById(R.id.wave_view);
        ColorPickerManager.getInstance().applyTheme(waveView);
        counterView = (CounterView) view.findViewById(R.id.counter_view);
        itemList = (RecyclerView) view.findViewById(R.id.clean_item_list);
        adapter = new CleanAdapter(getContext(), items);
        adapter.setCountListener(counterListener);
        itemList.setLayoutManager(new LinearLayoutManager(getContext()));
        itemList.setItemAnimator(new ListItemAnimator());
        itemList.setAdapter(adapter);

        tipsView = (TextView) view.findViewById(R.id.clean_tips);
        cleanButton = (Button) view.findViewById(R.id.clean_btn);
        cleanButton.setOnClickListener(this);
    }

    @Override
    protected void onInit() {
        // onInit runs after onContentViewCreated, so the adapter, counter and button already exist
        // when scan results arrive.
        scanFiles();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clean_btn:
                startClean();
                break;
        }
    }

    /**
     * Unlike counterListener, this also shows the clean_status tip when the total is zero.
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

    private void scanFiles() {
        // prepareScan returns how many results to expect. When that is zero or less, no listener
        // or scan is set up, so updateButtonState is never reached from here.
        final int count = scanner.prepareScan(getContext());
        if (count > 0) {
            scanner.setScanListener(new ScanListener() {
                // Counts down once for every result, whatever its size.
                private int remaining = count;

                @Override
                public void onResult(Object root) {
                    // The untyped callbacks cast to CleanItem and forward to the typed overloads
                    // below.
                    onResult((CleanItem) root);
                }

                @Override
                public void onStart(Object item) {
                    onStart((CleanItem) item);
                }

                public void onStart(CleanItem result) {
                }

                public void onResult(CleanItem result) {
                    // Results of size 0 are neither listed nor counted. Listed entries start
                    // selected, and the counter is raised directly here rather than through
                    // counterListener.
                    if (result.size > 0) {
                        adapter.addItem(result);
                        result.selected = true;
                        counterView.increase(result.size);
                        View itemView = itemList.getLayoutManager().c(result.pos);
                        // The row's holder is updated directly only when the row is already laid
                        // out; otherwise nothing is changed here.
                        if (itemView != null) {
                            CleanAdapter.ItemHolder holder = (CleanAdapter.ItemHolder) itemView.getTag(R.id.item_tag_holder);
                            holder.divider.setVisibility(View.GONE);
                            holder.checkBox.setSelected(true);
                            holder.sizeText.setText(Tools.getFileSize(result.size));
                        }
                    }

                    // Once every scan task has reported, refresh the button state
                    remaining -= 1;
                    // Example: with count 3 and result sizes 0, 10 and 5, the counter ends at 15.
                    // The third result brings remaining to 0, which enables the button.
                    if (remaining == 0) {
                        updateButtonState();
                    }
                }
            });
            scanner.startScan(getContext());
        }
    }

    private void startClean() {
        // Nothing happens on an empty list. The progress dialog is shown before the task starts
        // and hidden in onCleanFinished.
        if (items.size() > 0) {
            showProgress(getString(R.string.cleaning));
            StatsReporter.onEvent(getContext(), "clean");
            new DeleteTask(items).execute();
        }
    }

    class DeleteTask extends AsyncTask<Void, CleanItem, Void> {
        private List<CleanItem> pendingItems;

        public DeleteTask(List<CleanItem> items) {
            // A copy taken at construction, so indexOf in updateItem uses positions as they were
            // when the task began.
            pendingItems = new ArrayList<>(items);
        }

        /**
         * Runs on the UI thread, called from onPostExecute.
         */
        protected void onCleanFinished(Void result) {
            counterView.setCount(0);
            cleanButton.setVisibility(View.GONE);
            tipsView.setText(R.string.clean_done);
            tipsView.setVisibility(View.VISIBLE);
            c.a().c(new BusEvent(EventType.REFRESH_PICTURE));
            hideProgress();
        }

        /**
         * Runs on the UI thread for each published item. Only group items are removed from the
         * adapter: an expanded one together with its path rows (paths size plus one rows), a
         * collapsed one as a single row. Exceptions from the adapter are printed and later items
         * are still processed.
         */
        protected void updateItem(CleanItem... params) {
            CleanItem item = params[0];
            int index = pendingItems.indexOf(item);
            if (item.group) {
                try {
                    if (item.expand) {
                        adapter.removeItems(index, ListUtils.size(item.paths) + 1);
                    } else {
                        adapter.removeItem(item, index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected Void deleteFiles(Void... params) {
            // Runs on the background thread, walking from the last item to the first, so items
            // reach updateItem last-to-first. Unselected items are skipped and never published.
            for (int i = pendingItems.size() - 1; i >= 0; i --) {
                CleanItem item = pendingItems.get(i);
                if (item.selected) {
                    for (String path : item.paths) {
                        File file = new File(path);
                        file.delete();
                    }
                    // Published only after every path of the item has been attempted.
                    publishProgress(item);
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return deleteFiles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCleanFinished(result);
        }

        @Override
        protected void onProgressUpdate(CleanItem... values) {
            updateItem(values);
        }
    };
}
