/*
 * Shows a scanned list of items in a swipe-to-refresh RecyclerView and ties a BaseScanTask, the
 * BlockAdapter and an EventBus together. initViews reads the page type from the arguments, builds
 * the adapter and scroll listeners, then starts the first load if storage can be read. loadPage is
 * empty here, so a subclass starts the actual scan. The scan reports back through onLoading and
 * onProgress, which post spinner changes to the UI thread, while adapter callbacks post toolbar
 * and selection-bar events. Deletions go through update, which filters the adapter's items and
 * rebuilds the result through the presenter.
 */
package com.seldetor.trace.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.fastscroller.RecyclerViewFastScroller;
import com.seldetor.trace.action.CancelListener;
import com.seldetor.trace.action.ActionListener;
import com.seldetor.trace.action.ConfirmListener;
import com.seldetor.trace.action.RefreshListener;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.scan.BaseScanTask;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.ToastUtils;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.recyclerview.FloatingScrollListener;
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager;
import com.seldetor.trace.widget.recyclerview.UltraRecyclerView;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseListFragment extends ThemedFragment implements SwipeRefreshLayout.OnRefreshListener,
        ConfirmListener,
        CancelListener,
        RefreshListener,
        BaseScanTask.ScanListener {
    protected BlockAdapter adapter;
    protected UltraRecyclerView recyclerView;
    protected BaseScanTask presenter;
    protected RecyclerView.RecycledViewPool recycledViewPool;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * Stays -1 until readArguments finds a bundle. For type 4 the adapter is not size-adjusted and
     * the recycler intercept is always set.
     */
    protected int pageType = -1;

    public BaseListFragment(RecyclerView.RecycledViewPool pool) {
        recycledViewPool = pool;
    }

    /**
     * Bound to the footer's click in initViews. It shows a toast, logs the event and reruns this
     * fragment's onRefresh, which a subclass may override to start a scan.
     */
    private void onRetryClick(View view) {
        ToastUtils.showShortToast(getActivity(), R.string.retry);
        Analytics.getInstance().onEvent("click_to_refresh");
        onRefresh();
    }

    private void hideRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    private void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    private void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            pageType = bundle.getInt("type");
        }
    }

    /**
     * Page -1 marks the first load. It goes through loadPage, so a subclass override decides what
     * actually runs.
     */
    protected void loadFirstPage() {
        loadPage(-1);
    }

    /**
     * Empty here, so confirm, refresh and the first load do nothing until a subclass overrides it.
     */
    protected void loadPage(int page) {
    }

    /**
     * Posts to the recycler's message queue so the adapter is notified on the UI thread. It does
     * nothing before initViews has set the recycler, and notifyDataChanged skips the call once
     * onDestroy has cleared the adapter.
     */
    public void postNotifyDataChanged() {
        if (recyclerView != null) {
            recyclerView.post(this::notifyDataChanged);
        }
    }

    /**
     * Any progress report stops the spinner. A value of 0 hides the content, a positive value
     * shows it, and a negative value leaves visibility as it is.
     */
    @Override
    public void onProgress(int progress) {
        // The hide is posted rather than done inline, so the spinner changes on the UI thread
        // whatever thread reports the progress.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.post(this::hideRefreshing);
        }
        if (progress == 0) {
            setContentHidden(true);
        } else if (progress > 0) {
            setContentHidden(false);
        }
    }

    @Override
    public void onLoading() {
        if (refreshLayout != null) {
            refreshLayout.post(this::showRefreshing);
        }
    }

    @Override
    public void confirm() {
        loadFirstPage();
    }

    @Override
    public void refresh() {
        // Recomputes the same intercept rule as initViews, since the size-sort preference may have
        // changed: page type 4 or size sorting turned off sets it. The load then runs with page
        // code 1002.
        recyclerView.setIntercept(pageType == 4 || !Tools.sortBySize());
        loadPage(1002);
    }

    @Override
    public void onCancel() {
        Tools.scrollToTop(recyclerView);
    }

    protected boolean isExposeEnabled() {
        return true;
    }

    @Override
    protected void initViews(View view) {
        // Registered here and unregistered in onDestroyView, so events reach subscriber methods
        // only while the view exists.
        EventBus.getDefault().register(this);
        // Must run before anything below reads pageType.
        readArguments();
        boolean sizeAdjusted = pageType != 4;
        NpaLinearLayoutManager linearLayoutManager = new NpaLinearLayoutManager(getContext());
        recyclerView = view.findViewById(androidx.preference.ktx.R.id.recycler_view);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With sizeAdjusted defined as pageType != 4, this equals pageType == 4 || !sortBySize,
        // the same rule refresh applies.
        recyclerView.setIntercept(!sizeAdjusted || !Tools.sortBySize());
        adapter = new BlockAdapter(getContext(), linearLayoutManager, recycledViewPool, pageType);
        adapter.setSizeAdjusted(sizeAdjusted);
        // Stable ids must be set before setAdapter below, because the adapter cannot change this
        // once observers are attached.
        adapter.setHasStableIds(true);
        adapter.setListener(new ActionListener() {
            @Override
            public void onActionDone() {
                // Finishing an action re-enables swipe refresh, which onRefresh below turns off
                // while the adapter is refreshing.
                EventBus.getDefault().post(new EventMessage(ActionType.UPDATE_TOOLBARS, adapter));
                refreshLayout.setEnabled(true);
            }

            @Override
            public void onItemChosen(Item item) {
                EventBus.getDefault().post(new EventMessage(ActionType.UPDATE_SELECT_BAR, adapter));
            }

            @Override
            public void onBlockChosen(Block block) {
                EventBus.getDefault().post(new EventMessage(ActionType.UPDATE_SELECT_BAR, adapter));
            }

            @Override
            public void onRefresh() {
                EventBus.getDefault().post(new EventMessage(ActionType.UPDATE_TOOLBARS, adapter));
                refreshLayout.setEnabled(false);
            }
        });
        // Read once when the view is built, so a later change to the float-button preference takes
        // effect only after the view is recreated.
        final boolean floatButtons = Preferences.getInstance().openFloatButtons();
        recyclerView.addOnScrollListener(new FloatingScrollListener(true) {
            @Override
            public void onScrollDown() {
                if (floatButtons) {
                    EventBus.getDefault().post(new EventMessage(ActionType.HIDE_FLOATING_ACTION_MENU));
                }
                // The back-to-top tip is shown on at most three scroll-downs: the stored count
                // goes 0, 1, 2, then 3, after which the check fails.
                int index = Preferences.getInstance().getInt("tips_4_quick_back_top", 0);
                if (index < 3) {
                    ToastUtils.showShortToast(getActivity(), R.string.quick_back_to_top_tips);
                    Preferences.getInstance().putInt("tips_4_quick_back_top", ++index);
                }
            }

            @Override
            public void onScrollUp() {
                if (floatButtons) {
                    EventBus.getDefault().post(new EventMessage(ActionType.SHOW_FLOATING_ACTION_MENU));
                }
            }
        });
        recyclerView.setAdapter(adapter);
        refreshLayout = view.findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.pa_color_1, R.color.pa_color_2, R.color.pa_color_3, R.color.pa_color_4);
        RecyclerViewFastScroller fastScroller = view.findViewById(R.id.fast_scroller);
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        fastScroller.setRecyclerView(recyclerView);
        // footerView comes from the base class and may be null, so the retry click is bound only
        // when a footer exists.
        if (footerView != null) {
            footerView.setOnClickListener(this::onRetryClick);
        }
        // From API 23 on, storage access is a runtime permission, so the first load waits until it
        // is granted. Earlier versions grant it at install and load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadFirstPage();
            }
        } else {
            loadFirstPage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the scan task and then drops the adapter, which notifyDataChanged checks for
        // null.
        Tools.cancelTask(presenter);
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
    }

    @Override
    public void onRefresh() {
        // 统计刷新
        Analytics.getInstance().onEventWithParam("refresh", getPageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshLayout != null) {
            // Swipe refresh is enabled only while storage can be read, matching the gate on the
            // first load in initViews.
            refreshLayout.setEnabled(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page, container, false);
    }

    @Override
    protected View createFooterView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Arguments are reread because visibility can be reported before initViews has filled
            // pageType.
            readArguments();
            if (isExposeEnabled()) {
                // 统计页面曝光
                Analytics.getInstance().onEventWithParam("page_expose", Tools.getTab(pageType));
            }
        }
    }

    /**
     * Keeps, in order, every adapter item whose path is not in toBeDeleted, and hands the rebuilt
     * result to the adapter. With items at paths a, b, c and toBeDeleted [b, b], the set holds {b}
     * and left is [a, c]. Both adapter and presenter must be non-null.
     */
    public List<Item> update(List<String> toBeDeleted, ActionType type) {
        List<Item> left = new ArrayList<>();
        List<Item> items = adapter.getBlocks().items;
        Set<String> paths = new HashSet<>(toBeDeleted);
        for (Item item : items) {
            if (!paths.contains(item.path)) {
                left.add(item);
            }
        }
        adapter.update(presenter.buildResult(left));
        return left;
    }
}
