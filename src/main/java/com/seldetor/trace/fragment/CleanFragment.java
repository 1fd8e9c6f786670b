/*
 * Runs a junk scan, lists the results and deletes the files of the items the user leaves selected.
 * When the lazy-load hook fires, it asks JunkScanner how many items there are, registers a
 * listener and starts the scan. Each scanned item with a positive size is added to the adapter
 * pre-selected, and its size is added to the counter. The counter total enables the clean button,
 * whether it changes through scan results or through user selection. Cleaning copies the list into
 * an AsyncTask that deletes files in the background, removes rows on the UI thread, then resets
 * the counter and posts a picture-refresh event.
 */
package com.seldetor.trace.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldetor.trace.event.model.EventMessage;
import com.seldetor.trace.event.model.EventType;
import com.seldetor.trace.home.CleanItemAdapter;
import com.seldetor.trace.model.CleanItem;
import com.seldetor.trace.scan.JunkScanner;
import com.seldetor.trace.scan.ScanListener;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.ListUtils;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.CounterView;
import com.seldetor.trace.widget.WaveView;
import com.seldetor.trace.widget.recyclerview.WrapLinearLayoutManager;
import com.seldetor.trace.widget.recyclerview.adapter.itemanimator.ListItemAnimator;
import com.ixvomex.trace_wechat.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CleanFragment extends BaseFragment implements View.OnClickListener {

    private WaveView waveView;
    private CounterView counterView;
    private TextView tipsView;
    private View cleanButton;
    private RecyclerView itemList;

    /**
     * The list handed to the adapter in initViews; startClean checks its size and CleanFilesTask
     * takes a snapshot of it.
     */
    private List<CleanItem> items = new ArrayList<>();
    private CleanItemAdapter adapter;

    private JunkScanner scanner = new JunkScanner();

    /**
     * Keeps the counter in step with user toggles, e.g. a total of 300 with a 100-byte item
     * deselected becomes 200, and the button stays enabled.
     */
    private CleanItemAdapter.SelectionListener selectionListener = new CleanItemAdapter.SelectionListener() {
        @Override
        public void onSelectionChanged(long size, boolean selected) {
            if (selected) {
                counterView.increase(size);
            } else {
                counterView.decrease(size);
            }

            // Unlike updateCleanButton, this never shows the tips text when the total drops to
            // zero.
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
    protected View createToolbar(LayoutInflater inflater, ViewGroup parent) {
        Toolbar toolbar = ((Toolbar) inflater.inflate(R.layout.title_bar, parent, false));
        // The navigation arrow hands off to the activity's back handling, so leaving this screen
        // follows normal back navigation.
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
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clean, container, false);

        return view;
    }

    @Override
    protected void initViews(View view) {
        waveView = ((WaveView) view.findViewById(R.id.wave_view));
        ThemeManager.getInstance().applyTheme(waveView);
        counterView = (CounterView) view.findViewById(R.id.counter_view);

        itemList = ((RecyclerView) view.findViewById(R.id.clean_item_list));
        // The adapter is built over the fragment's own items list rather than a copy created here.
        adapter = new CleanItemAdapter(getContext(), items);
        adapter.setSelectionListener(selectionListener);
        itemList.setLayoutManager(new WrapLinearLayoutManager(getContext()));
        itemList.setItemAnimator(new ListItemAnimator());
        itemList.setAdapter(adapter);

        tipsView = (TextView) view.findViewById(R.id.clean_tips);

        cleanButton = view.findViewById(R.id.clean_btn);
        cleanButton.setOnClickListener(this);
    }

    @Override
    protected void onLazyLoad() {
        // The scan listener touches counterView, adapter and itemList, so initViews must have run
        // before this hook.
        scanJunk();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clean_btn:
                startClean();
                break;
        }
    }

    /**
     * Called once, after the last scan result; if nothing was counted, the tips show clean_status
     * instead.
     */
    private void updateCleanButton() {
        if (counterView.getCount() > 0) {
            cleanButton.setEnabled(true);
        } else {
            cleanButton.setEnabled(false);
            tipsView.setText(R.string.clean_status);
            tipsView.setVisibility(View.VISIBLE);
        }
    }

    private void scanJunk() {
        // When the count is zero, nothing is prepared and no scan runs, so the button keeps its
        // initial state.
        final int count = scanner.getScanCount(getContext());

        if (count > 0) {
            prepareScan();

            scanner.setScanListener(new ScanListener<CleanItem>() {
                // Counts down once per result, including zero-size ones, e.g. with count 3 the
                // third onScanResult triggers updateCleanButton.
                private int remaining = count;

                @Override
                public void onScanResult(CleanItem body) {
                    onItemScanned(body);
                }

                @Override
                public void onScanStart(CleanItem body) {
                    onItemAdded(body);
                }

                public void onItemAdded(CleanItem item) {
                }

                public void onItemScanned(CleanItem item) {
                    refreshCounter();

                    // Zero-size items are neither listed nor counted.
                    if (item.size > 0) {
                        adapter.addItem(item);
                        // Marked selected so deleteSelectedFiles includes it unless the user
                        // deselects it.
                        item.selected = true;
                        counterView.increase(item.size);

                        // The row may not be laid out yet, so only update it when visible
                        View view = itemList.getLayoutManager().findViewByPosition(item.pos);
                        if (view != null) {
                            // The cast assumes the adapter stored an ItemViewHolder in the view's
                            // tag under item_tag_holder.
                            CleanItemAdapter.ItemViewHolder holder = ((CleanItemAdapter.ItemViewHolder) view.getTag(R.id.item_tag_holder));
                            holder.progressView.setVisibility(View.GONE);
                            holder.selectView.setSelected(true);
                            holder.sizeView.setText(Tools.getFileSize(item.size));
                        }
                    }

                    if (--remaining == 0) {
                        updateCleanButton();
                    }
                }
            });

            scanner.startScan(getContext());
        }
    }

    private void startClean() {
        // With an empty list, no progress is shown and no task starts.
        if (items.size() > 0) {
            showProgress(getString(R.string.cleaning));
            // Reports an analytics event named "clean" before deleting.
            MobclickAgent.onEvent(getContext(), "clean");
            new CleanFilesTask(items).execute();
        }
    }

    class CleanFilesTask extends AsyncTask<Void, CleanItem, Void> {
        private List<CleanItem> items;

        public CleanFilesTask(List<CleanItem> items) {
            // A separate list, so the background loop is not affected by later changes to the
            // fragment's list.
            this.items = new ArrayList<>(items);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, so file deletion does not block the screen.
            return deleteSelectedFiles();
        }

        protected void onCleanFinished(Void result) {
            // Reached through onPostExecute on the UI thread: the counter is zeroed, the button is
            // hidden and the done text shown.
            counterView.setCount(0);
            cleanButton.setVisibility(View.GONE);

            tipsView.setText(R.string.clean_done);
            tipsView.setVisibility(View.VISIBLE);

            // Tells EventBus subscribers that pictures on disk may have changed.
            EventBus.getDefault().post(new EventMessage(EventType.REFRESH_PICTURE));

            refreshCounter();
        }

        protected void updateGroupItem(CleanItem... items) {
            // Only the first value is read; deleteSelectedFiles publishes one item per call.
            CleanItem group = items[0];
            // The position comes from the task's snapshot, not from the adapter.
            int position = this.items.indexOf(group);
            // Non-group items are published, but no row is removed for them.
            if (group.group) {
                try {
                    if (group.expand) {
                        // An expanded group occupies its own row plus one row per path
                        adapter.removeRange(position, ListUtils.size(group.paths) + 1);
                    } else {
                        adapter.removeItem(group, position);
                    }
                } catch (Exception e) {
                    // Removal errors are printed and swallowed, so the remaining items still get
                    // cleaned.
                    e.printStackTrace();
                }
            }
        }

        protected Void deleteSelectedFiles(Void... params) {
            // Iterate backwards so removed rows do not shift the remaining positions
            for (int i = this.items.size() - 1; i >= 0; i--) {
                CleanItem item = this.items.get(i);
                if (item.selected) {
                    for (String path : item.paths) {
                        // File.delete reports failure by returning false rather than throwing; the
                        // result is not checked, so the item is published either way.
                        new File(path).delete();
                    }

                    // Passes the item to onProgressUpdate, which runs on the UI thread, where the
                    // adapter can be changed.
                    publishProgress(item);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCleanFinished(result);
        }

        @Override
        protected void onProgressUpdate(CleanItem... values) {
            updateGroupItem(values);
        }
    }
}
