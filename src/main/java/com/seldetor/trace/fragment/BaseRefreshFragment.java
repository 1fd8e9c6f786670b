/*
 * Base for list pages with pull-to-refresh. initView registers on the EventBus, reads the "type"
 * argument and wires a RecyclerView with a FileListAdapter, whose selection and scroll callbacks
 * are turned into bus events. It also sets up the swipe layout and fast scroller, then starts the
 * first load if storage read permission is granted or the device is below API 23. Subclasses fill
 * in loadPage and onRefresh and set loadTask. The task reports back through startRefreshing and
 * onLoadFinished, and the result decides whether the content or the status view is visible.
 */
package com.seldetor.trace.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.seldetor.trace.adapter.FileListAdapter;
import com.seldetor.trace.analytics.Analytics;
import com.seldetor.trace.core.ItemListProcessor;
import com.seldetor.trace.core.Reloadable;
import com.seldetor.trace.core.SelectionListener;
import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.event.EventType;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.task.ItemLoadTask;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.ToastUtils;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager;
import com.seldetor.trace.widget.recyclerview.ScrollVisibilityListener;
import com.seldetor.trace.widget.touch.GridTouchListener;
import com.ixvomex.fastscroller.RecyclerViewFastScroller;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseRefreshFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, Reloadable, ItemListProcessor, ItemLoadTask.LoadCallback {

    /**
     * Created by subclasses in loadPage or onRefresh; null before the first load and after
     * onDestroy cancels it.
     */
    protected ItemLoadTask loadTask;
    protected FileListAdapter adapter;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    protected GridTouchListener touchListener;
    /**
     * Stays -1 without arguments; with arguments but no "type" key, Bundle.getInt gives 0.
     */
    protected int fragmentType = -1;

    @Override
    protected void initView(View rootView) {
        // Registered on each view creation and unregistered in onDestroyView, so the two calls
        // stay paired.
        EventBus.getDefault().register(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentType = bundle.getInt("type");
        }

        NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(getContext());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileListAdapter(getContext(), layoutManager, fragmentType);
        // Starting or clearing a selection posts UPDATE_TOOLBARS; selecting an item or block posts
        // UPDATE_SELECT_BAR; each event carries the adapter.
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelectionStarted() {
                EventBus.getDefault().post(new BusEvent(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void onSelectionCleared() {
                EventBus.getDefault().post(new BusEvent(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void onItemSelected(Item item) {
                EventBus.getDefault().post(new BusEvent(EventType.UPDATE_SELECT_BAR, adapter));
            }

            @Override
            public void onBlockSelected(Block block) {
                EventBus.getDefault().post(new BusEvent(EventType.UPDATE_SELECT_BAR, adapter));
            }
        });

        // The float-button preference is read once here; the listener's show and hide calls become
        // menu show and hide events.
        recyclerView.addOnScrollListener(new ScrollVisibilityListener(Preferences.getInstance().openFloatButtons()) {
            @Override
            public void onShow() {
                EventBus.getDefault().post(new BusEvent(EventType.SHOW_FLOATING_ACTION_MENU));
            }

            @Override
            public void onHide() {
                EventBus.getDefault().post(new BusEvent(EventType.HIDE_FLOATING_ACTION_MENU));
            }
        });
        // The callback overrides nothing and uses the defaults of GridTouchListener.TouchCallback.
        touchListener  = new GridTouchListener(new GridTouchListener.TouchCallback() {
        });
        recyclerView.addOnItemTouchListener(touchListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.pa_color_1, R.color.pa_color_2, R.color.pa_color_3, R.color.pa_color_4);

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.
                findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        // statusView is set by createStatusView in onCreateView; tapping it shows a toast, logs
        // the tap and refreshes.
        if (statusView != null) {
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showShortToast(getActivity(), R.string.retry);
                    Analytics.getInstance().logEvent("click_to_refresh");
                    onRefresh();
                }
            });
        }

        // From API 23 read access is a runtime permission, and without it no first load starts;
        // older versions load directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                loadFirstPage();
            }
        } else {
            loadFirstPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a permission granted later turns the swipe on the next time
        // the fragment resumes.
        if (refreshLayout != null) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

        if (recyclerView != null) {
            // Drops the scroll listeners added in initView.
            recyclerView.clearOnScrollListeners();
        }
    }

    public void notifyAdapterChanged () {
        if (recyclerView != null) {
            // The notify is posted to the view's queue, and the adapter is checked again inside
            // because onDestroy may set it to null in between.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    protected void loadFirstPage () {
        // -1 marks the first page for the subclass's loadPage.
        loadPage(-1);
    }

    /**
     * Empty in the base, so a page with no override loads nothing.
     */
    protected void loadPage (int pageIndex) {

    }

    @Override
    public void onRefresh () {

    }

    @Override
    public void reload() {
        loadFirstPage();
    }

    /**
     * Builds a set of the given paths and keeps, in adapter order, every item whose path is not in
     * it. Example: items with paths a, b, c and list [b] leave [a, c]. The kept items go through
     * loadTask.process before being set on the adapter, but the unprocessed list is returned.
     * Needs both adapter and loadTask to be non-null.
     */
    public List<Item> removeItemsByPath (List<String> list, EventType eventType) {
        List<Item> items = adapter.getData().items;
        Set<String> ts = new HashSet<>(list);
        List<Item> remains = new ArrayList<>();
        for (Item item : items) {
            if (!ts.contains(item.path)) {
                remains.add(item);
            }
        }
        List<Item> frozenList = loadTask.process(remains);
        adapter.setItems(frozenList);
        return remains;
    }

    @Override
    public void startRefreshing () {
        if (refreshLayout != null) {
            // Posted to the layout's queue rather than set at once.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }
    }

    @Override
    public void onLoadFinished (int result) {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            // stop the refresh animation
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }
        // 0 hides the content behind the status view, a positive result shows it, and a negative
        // result such as -1 leaves it unchanged.
        if (result == 0) {
            setContentHidden(true);
        } else if (result > 0) {
            setContentHidden(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When Tools.notCancel reports the task, it is cancelled with interruption and dropped;
        // the adapter is dropped after that, which is why callbacks check it for null.
        if (Tools.notCancel(loadTask)) {
            loadTask.cancel(true);
            loadTask = null;
        }
        this.adapter = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Logs a page view, tagged from fragmentType, each time the page becomes visible to
            // the user.
            Analytics.getInstance().logEvent("page_expose", Tools.getTag(fragmentType));
        }
    }

    @Override
    public void scrollToTop() {
        // Jumps to the first row without animation; needs initView to have set recyclerView.
        recyclerView.scrollToPosition(0);
    }

}
