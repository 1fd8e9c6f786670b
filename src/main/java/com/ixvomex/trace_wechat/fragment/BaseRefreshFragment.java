/*
 * Turns a content view holding a RecyclerView, a SwipeRefreshLayout and a fast scroller into a
 * refreshable list backed by a RecentAdapter, and leaves the actual loading to subclasses through
 * onLoad. onContentViewCreated wires up the list, the selection callbacks, scroll-based menu
 * toggling and the refresh colours, then loads data only if external storage may be read.
 * Subclasses report progress back through startRefreshing and onStateChanged, which stop the
 * spinner and show or hide the content. removeItems rebuilds the adapter's data set without the
 * given paths. Selection and scroll changes leave this class as BusEvent objects.
 */
package com.ixvomex.trace_wechat.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixvomex.fastscroller.BaseRecyclerViewFastScroller;
import com.ixvomex.fastscroller.RecyclerViewFastScroller;
import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.common.AdapterCallback;
import com.ixvomex.trace_wechat.common.ContentFragment;
import com.ixvomex.trace_wechat.common.event.BusEvent;
import com.ixvomex.trace_wechat.common.event.EventType;
import com.ixvomex.trace_wechat.home.PictureDataStore;
import com.ixvomex.trace_wechat.home.RecentAdapter;
import com.ixvomex.trace_wechat.home.RecentDataManager;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.model.ItemList;
import com.ixvomex.trace_wechat.model.RecentDataSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.c;

public class BaseRefreshFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        ContentFragment, RecentDataManager.DataChangeListener {
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecentDataManager dataManager;
    protected RecentAdapter adapter;
    /**
     * Stays -1 until the arguments are read. Bundle.getInt returns 0 when "type" is absent, so a
     * bundle that lacks the key yields 0, not -1.
     */
    protected int contentType = -1;

    @Override
    protected void onContentViewCreated(View contentView) {
        c.a().a(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            contentType = bundle.getInt("type");
        }

        RecentAdapter.NpaLinearLayoutManager mLayoutManager =
                new RecentAdapter.NpaLinearLayoutManager(this.getContext());
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(mLayoutManager);

        // The adapter is given the same layout manager instance set on the RecyclerView, along
        // with contentType.
        adapter = new RecentAdapter(getContext(), mLayoutManager, contentType);
        adapter.setSelectionListener(new AdapterCallback() {
            @Override
            public void onSelectStart() {
                // The start and end of a selection both send UPDATE_TOOLBARS with the adapter
                // attached; a count change sends UPDATE_SELECT_BAR instead.
                c.a().c(new BusEvent(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void onSelectEnd() {
                c.a().c(new BusEvent(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void onSelectCountChanged(int counter) {
                c.a().c(new BusEvent(EventType.UPDATE_SELECT_BAR, adapter));
            }
        });
        // Hides the floating menu once the list has scrolled down far enough, shows it again on a fast upward scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // count is a running sum of dy in both directions and is never reset, so it tracks net
            // downward travel since the listener was created.
            int count = 0;
            boolean visible = true;

            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                count += dy;
                // Example: scrolls of dy 40, 40 and 30 bring count to 110 on the third, so the
                // menu hides. A later dy of -20 drops count to 90 and shows it. A following dy of
                // 15 gives 105, which hides it again at once.
                if (visible && dy > 0 && count > 100) {
                    c.a().c(new BusEvent(EventType.HIDE_FLOATING_ACTION_MENU));
                    visible = false;
                } else if (!visible && dy < -10){
                    c.a().c(new BusEvent(EventType.SHOW_FLOATING_ACTION_MENU));
                    visible = true;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.pa_color_1,
                R.color.pa_color_2,
                R.color.pa_color_3,
                R.color.pa_color_4
        );

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) contentView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The fast scroller needs both the RecyclerView reference and its own scroll listener on
        // the list to keep its handle in step with scrolling.
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        fastScroller.setOnFastScrollListener(new BaseRecyclerViewFastScroller.OnFastScrollListener() {
            @Override
            public void onFastScroll(RecyclerView rv) {
                if (adapter != null) {
                    // Each fast-scroll jump rebinds every row.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // From API 23, storage access is granted at runtime, so loading waits until
        // READ_EXTERNAL_STORAGE is granted. On older versions it loads at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                loadData();
            }
        } else {
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The layout is null until onContentViewCreated has run. Pull-to-refresh is enabled only
        // while storage may be read, and this is rechecked on every resume because the grant can
        // change while the fragment is paused.
        if (swipeRefreshLayout != null) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                swipeRefreshLayout.setEnabled(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        c.a().b(this);
        if (recyclerView != null) {
            recyclerView.b();
        }
    }

    public void refreshAdapter() {
        if (recyclerView != null) {
            // Posted to the RecyclerView's queue so the notify runs on the UI thread. The adapter
            // is null-checked when the runnable runs, not when it is posted.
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

    protected void loadData() {
        // -1 marks a load started from here; subclasses do the real work in onLoad.
        onLoad(-1);
    }

    protected void onLoad(int action) {

    }

    @Override
    public void onRefreshAction() {
        loadData();
    }

    /**
     * The swipe gesture's own callback does nothing here; subclasses override it or reload through
     * onRefreshAction.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * dataManager is not assigned in this class, so a subclass must set it before this runs.
     * Example: current items at paths a, b and c with paths [b] leave a and c, which build a fresh
     * RecentDataSet for the adapter. Only for UPDATE_PICTURE_DATA is that remaining list also
     * saved through PictureDataStore.
     */
    protected void removeItems(List<String> paths, EventType type) {
        List<Item> itemList = adapter.getDataSet().currentItems;
        // A HashSet makes each membership test constant time instead of a scan of paths.
        Set<String> pathSet = new HashSet<>(paths);
        ArrayList<Item> modified = new ArrayList<>();
        for (Item item : itemList) {
            if (!pathSet.contains(item.path)) {
                modified.add(item);
            }
        }
        RecentDataSet newSet = new RecentDataSet();
        dataManager.buildDataSet(newSet, modified);
        adapter.setDataSet(newSet);

        if (type == EventType.UPDATE_PICTURE_DATA) {
            ItemList dataList = new ItemList();
            dataList.itemList.addAll(modified);
            PictureDataStore.save(dataList);
        }
    }

    @Override
    public void startRefreshing() {
        if (swipeRefreshLayout != null) {
            // Posted to the layout's queue, so setRefreshing runs on the UI thread whichever
            // thread calls this.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    @Override
    public void onStateChanged(int action) {
        // The spinner is stopped only if it is running. Separately, action 0 hides the content and
        // any other action shows it.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        if (action == 0) {
            setContentHidden(true);
        } else {
            setContentHidden(false);
        }
    }
}
