/*
 * Shows one filtered list of installed apps in a pull-to-refresh list or grid, and routes taps to
 * detail, launch, settings and share actions. fillData is the single loading path. It waits until
 * the "app_updated" preference is true and skips repeats within a second. It then picks a database
 * query by page type, runs it on an IO thread and hands the result to the shared AppAdapter on the
 * main thread. initViews must create the refresh layout and adapter and read the type before the
 * first fillData, because every callback uses them. Snackbars report empty results or a missing
 * usage-access permission and offer a retry or a grant action.
 */
package com.seldetor.trace.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.app.model.AppEntity;
import com.seldetor.trace.app.ui.adapter.AppAdapter;
import com.seldetor.trace.app.ui.adapter.GridAppAdapter;
import com.seldetor.trace.app.ui.adapter.ListAppAdapter;
import com.seldetor.trace.app.i.AppUtils;
import com.seldetor.trace.fragment.ThemedFragment;
import com.seldetor.trace.listener.ActivateException;
import com.seldetor.trace.network.LogSubscriber;
import com.seldetor.trace.utils.DataManager;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SnackBarUtils;
import com.google.android.material.snackbar.Snackbar;
import com.ixvomex.trace_wechat.R;

import com.rxjava.rxlife.RxLife;

import data.store.db.Database;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 应用列表界面
 */
public class AppListFragment extends ThemedFragment implements SwipeRefreshLayout.OnRefreshListener, ListAppAdapter.OnMenuActionListener {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private AppAdapter adapter;
    /**
     * Wall-clock millis of the last query that was actually started; fillData skips a new one that
     * comes within 1000 ms of it.
     */
    private long lastFillTime;      //上次填充时间
    //默认的加载模式，如果非法，不加载任何内容
    private int type = 1;

    /**
     * 打开应用详情
     *
     * @param itemView 要被共享的view
     * @param entity   所点击项的entity
     */
    private void openDetails(View itemView, AppEntity entity) {
        // For entities with isFmEnable() an extra activity in the given package is started first,
        // and the details screen below still opens afterwards.
        if (entity.isFmEnable()) {
            Intent intent = new Intent("android.intent.action.CN_HOME");
            intent.setPackage("com.ixvomex.trace_wechat");
            startActivity(intent);
        }

        //点击事件打开详情的视图查看
        Intent intent = new Intent(getActivity(), AppDetailsActivity.class);
        intent.putExtra("entity", entity);
        // Shares the item's app_icon view under the name "app:details:icon"; the details screen
        // needs the same transition name for the icon to animate across.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                itemView.findViewById(R.id.app_icon), "app:details:icon");
        ContextCompat.startActivity(getActivity(), intent, options.toBundle());
    }

    /**
     * 填充数据到列表中
     */
    private void fillData() {
        LogUtils.d("#app try fill app data, type = " + type);

        // Until the flag is set, the method re-schedules itself every second on the main thread,
        // and RxLife ties each timer to this fragment. The retry does not touch lastFillTime, so
        // the throttle below cannot block it.
        if (!Preferences.getInstance().getBoolean("app_updated", false)) {
            //应用数据尚未就绪，1秒后重试
            showLoading();
            Observable.timer(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(RxLife.as(this))
                    .subscribe(new LogSubscriber<Long>() {
                        @Override
                        public void onComplete() {
                            fillData();
                        }
                    });
            return;
        }

        long now = System.currentTimeMillis();
        // Example: a pull 500 ms after a load started gives 500 < 1000, so no query runs and the
        // spinner is cleared after the usual delay.
        if (now - lastFillTime < 1000L) {
            LogUtils.d("#app don't fill data so frequently, type = " + type);
            stopRefreshDelayed();
            return;
        }

        Database database = DataManager.getInstance().getDatabase();
        Observable<List<AppEntity>> source = null;
        FragmentActivity activity = getActivity();
        switch (type) {
            case 0: //最近打开
                // On API 24 and later an empty usage-stats result is taken as missing usage-access
                // permission and becomes an ActivateException, which onError turns into the grant
                // prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (AppUtils.getRecentUsageStats(activity).isEmpty()) {
                        //无权限时，给出提示
                        source = Observable.error(new ActivateException());
                    } else {
                        source = AppQuery.queryRecentUsage(activity, database);
                    }
                } else {
                    source = AppQuery.queryRecentLegacy(activity, database);
                }
                break;

            case 1: //全部
                source = AppQuery.queryApps(database, 0);
                break;

            case 2: //下载
                source = AppQuery.queryApps(database, 1);
                break;

            case 3: //系统应用
                source = AppQuery.queryApps(database, 2);
                break;

            case 4:
                source = AppQuery.queryHistory(database);
                break;

            default:
                break;
        }

        // A type outside 0..4 leaves source null, so nothing is queried and lastFillTime stays
        // unchanged.
        if (source == null)
            return;

        // Stored only once a query is certain to run, so unknown types never start the throttle
        // window.
        lastFillTime = now;
        source
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(RxLife.as(this))
                .subscribe(new LogSubscriber<List<AppEntity>>() {
                    @Override
                    public void onNext(List<AppEntity> list) {
                        dismissProgress();
                        stopRefreshDelayed();

                        // An empty list still reaches adapter.update so previous rows are
                        // replaced, after the empty-state snackbar is shown.
                        if (list != null) {
                            if (list.isEmpty()) {
                                showSnackBar(getEmptyText(type));
                            }

                            adapter.update(list);
                        }
                    }

                    @Override
                    public void onComplete() {
                        stopRefreshDelayed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        stopRefreshDelayed();

                        // The permission snackbar stays until dismissed; its action opens the
                        // system usage-access screen with request code 100, guarded by
                        // isFragmentAlive because the tap may come after the fragment is gone.
                        if (e instanceof ActivateException) {
                            SnackBarUtils.show(recyclerView, R.string.permission_usage, R.string.action_grant, Snackbar.LENGTH_INDEFINITE, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //打开usageStatus授权界面
                                    if (isFragmentAlive()) {
                                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                        startActivityForResult(intent, 100);
                                    }
                                }
                            });

                            return;
                        }
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Types 0 and 1 have their own empty messages; every other type falls back to the generic one.
     */
    private String getEmptyText(int type) {
        if (type == 0) {
            return getString(R.string.app_list_empty_recent);
        } else if (type == 1) {
            return getString(R.string.app_list_empty_all);
        }

        return getString(R.string.app_list_empty);
    }

    /**
     * This is how the type reaches initViews; a fragment created without these arguments gets null
     * from getArguments() there.
     */
    public static AppListFragment newInstance(int type) {
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 重试填充数据
     *
     * @param snackbar snackbar对象
     * @param view     被点击的view
     */
    private void retryFill(Snackbar snackbar, View view) {
        snackbar.dismiss();
        fillData();
    }

    /**
     * 显示Snack Bar通知
     *
     * @param titleText 显示的文本
     */
    private void showSnackBar(String titleText) {
        // Type 5 suppresses every snackbar; update() passes pageType only for the text, while this
        // check still uses the fragment's own type.
        if (type == 5) {
            return;
        }

        final Snackbar snackbar = Snackbar.make(recyclerView, titleText, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.retry, view -> retryFill(snackbar, view)).show();
    }

    /**
     * 延迟1秒取消下拉刷新进度
     */
    private void stopRefreshDelayed() {
        // Keeps the spinner visible for a second after a load ends; the runnable rechecks the
        // field when it runs.
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(false);
            }
        }, 1000L);
    }

    /**
     * 切换应用启动状态
     *
     * @param entity entity
     */
    private void toggleAppLaunch(AppEntity entity) {
        // Taps on this app's own icon are ignored; other packages are launched.
        if (AppUtils.isSelfPackage(getActivity(), entity.getPackageName())) {
            return;
        }

        AppUtils.launchApp(getActivity(), entity.getPackageName());
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);

        // Both flags are read only here, so a change takes effect when the view is created again.
        boolean listMode = Preferences.getInstance().getBoolean("list_mode", true);
        boolean briefMode = Preferences.getInstance().getBoolean("brief_mode", false);

        // List mode uses one column with ListAppAdapter, otherwise four columns with
        // GridAppAdapter; only the list adapter offers the icon tap and the overflow menu.
        int spanCount = listMode ? 1 : 4;
        //列表模式为单列，否则为4列的格子
        GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);// 是否为固定大小
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (listMode) {
            adapter = new ListAppAdapter(getActivity(), briefMode);
            ((ListAppAdapter) adapter).setMenuListener(this);
            ((ListAppAdapter) adapter).setOnItemClickListener(new ListAppAdapter.OnListItemClickListener() {
                @Override
                public void onItemClick(View itemView, AppEntity entity) {
                    openDetails(itemView, entity);
                }

                @Override
                public void onIconClick(View itemView, AppEntity entity) {
                    toggleAppLaunch(entity);
                }
            });
        } else {
            adapter = new GridAppAdapter(getActivity());
            ((GridAppAdapter) adapter).setOnItemClickListener(new GridAppAdapter.OnGridItemClickListener() {
                @Override
                public void onItemClick(View itemView, AppEntity entity) {
                    openDetails(itemView, entity);
                }
            });
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onMenuAction(int action, AppEntity entity) {
        // Ids other than pop_detail and pop_share are ignored.
        switch (action) {
            case R.id.pop_detail:
                //查看应用详情
                AppUtils.openAppSettings(getActivity(), entity.getPackageName());
                break;

            case R.id.pop_share:
                //分享应用
                AppUtils.shareApk(getActivity(), entity);
                break;
        }
    }

    @Override
    protected void initViews(View view) {
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.color_primary); //下拉刷新的颜色
        swipeRefresh.setOnRefreshListener(this);

        initRecyclerView(view);

        // Read after the adapter exists and before the first fillData, which needs both.
        type = getArguments().getInt("type");
        fillData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_list, parent, false);
    }

    @Override
    public void onRefresh() {
        swipeRefresh.measure(0x00FFFFFF, 0x00000010);
        // The spinner is shown before loading; when fillData throttles or its query ends,
        // stopRefreshDelayed hides it a second later.
        swipeRefresh.setRefreshing(true);
        fillData();
    }

    /**
     * 更新List列表
     *
     * @param allLaunchs allLaunchs
     * @param pageType   pageType
     */
    public void update(List<AppEntity> allLaunchs, int pageType) {
        // For callers that already hold a list; unlike fillData it bypasses the database, the
        // readiness wait and the throttle.
        if (allLaunchs.isEmpty()) {
            showSnackBar(getEmptyText(pageType));
        }

        adapter.update(allLaunchs);
        stopRefreshDelayed();
    }
}
