/*
 * Shows scan results as a list of blocks in a swipe-to-refresh recycler view, and picks the scan
 * to run from the integer "type" argument. initViews builds the views and a BlockAdapter, routes
 * the adapter's selection and action events to EventBus messages, and then calls loadData, which
 * gives that adapter and one of two listener objects to the chosen scan task. Both listeners turn
 * the refresh spinner on when a scan starts and off when it reports a count, and they call
 * setContentHidden(true) when that count is 0. Some tasks are AsyncTask instances kept in loadTask
 * so a reload or onDestroy can cancel them, and the rest are launched in lifecycleScope.
 */
package com.seldetor.trace.channel

import android.Manifest
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.seldetor.core.analytics.Analytics
import com.seldetor.core.ui.BaseFragment
import com.seldetor.core.utils.LogUtils
import com.seldetor.fastscroller.RecyclerViewFastScroller
import com.seldetor.trace.action.ActionListener
import com.seldetor.trace.action.CancelListener
import com.seldetor.trace.action.DoubleClickListener
import com.seldetor.trace.action.FileActions
import com.seldetor.trace.action.RefreshListener
import com.seldetor.trace.adapter.BlockAdapter
import com.seldetor.trace.cleanup.ProgressCallback
import com.seldetor.trace.cleanup.SimpleProgressListener
import com.seldetor.trace.event.ActionType
import com.seldetor.trace.event.EventMessage
import com.seldetor.trace.fragment.ThemedFragment
import com.seldetor.trace.model.Block
import com.seldetor.trace.model.Blocks
import com.seldetor.trace.model.Item
import com.seldetor.trace.scan.ApkScanTask
import com.seldetor.trace.scan.AudioScanner
import com.seldetor.trace.scan.BaseScanTask
import com.seldetor.trace.scan.BlockScanner
import com.seldetor.trace.scan.BrandVideoScanTask
import com.seldetor.trace.scan.CacheScanTask
import com.seldetor.trace.scan.DingScanner
import com.seldetor.trace.scan.DirectoryScanTask
import com.seldetor.trace.scan.DownloadScanner
import com.seldetor.trace.scan.FriendCircleScanTask
import com.seldetor.trace.scan.KdVideoScanTask
import com.seldetor.trace.scan.MomoCacheTask
import com.seldetor.trace.scan.MomentsFinderScanTask
import com.seldetor.trace.scan.OaImageScanTask
import com.seldetor.trace.scan.QzoneScanTask
import com.seldetor.trace.scan.ScreenshotScanTask
import com.seldetor.trace.scan.TantanCacheTask
import com.seldetor.trace.scan.VoiceSearchTask
import com.seldetor.trace.scan.WxWorkFileScanTask
import com.seldetor.trace.theme.ThemeManager
import com.seldetor.trace.utils.SnackBarUtils
import com.seldetor.trace.utils.ToastUtils
import com.seldetor.trace.utils.Tools
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager
import com.seldetor.trace.widget.recyclerview.UltraRecyclerView
import com.seldetor.trace.widget.recyclerview.decoration.GridSpaceDecoration
import com.ixvomex.trace_wechat.R
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Channel Fragment
 * This fragment is used for basic scan scenes (such as cache, audio, etc.)
 */

open class SimpleChannelFragment : ThemedFragment(), View.OnClickListener, CancelListener, RefreshListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned in initViews; the scan listeners, onResume and the adapter listener all touch it,
     * so none of them may run before initViews or they throw UninitializedPropertyAccessException.
     */
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    /**
     * Assigned in initViews and used as the anchor view for snack bars and as the target of
     * scroll-to-top.
     */
    lateinit var mRecyclerView: UltraRecyclerView
    /**
     * Null until initViews creates it, and every scan task in loadData fills this same instance.
     */
    var adapter: BlockAdapter? = null
    /**
     * Holds only the scans started as AsyncTask with an execute argument, so loadData and
     * onDestroy can cancel the previous one; coroutine-launched scans are not stored here.
     */
    var loadTask: AsyncTask<*, *, *>? = null

    companion object {
        /**
         * Always builds a plain SimpleChannelFragment, not a subclass, and attaches args as-is;
         * initViews later requires those args to hold "type".
         */
        fun newInstance(args: Bundle?): BaseFragment {
            val fragment = SimpleChannelFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onClick(v: View) {

    }

    /**
     * Maps progress reports onto snack bars: it acts only when total is 0, then progress 0 means
     * an export finished and progress 1 means a delete finished.
     */
    private val snackBarCallback: ProgressCallback<*> = object : SimpleProgressListener<Any>() {

        // Returns early once the fragment is no longer alive, because getString and the snack bar
        // need an attached fragment and a live view.
        override fun onProgress(total: Int, progress: Int) {
            if (!isFragmentAlive) {
                return
            }
            // For example, (0, 0) shows the export message with a "watch" action, (0, 1) shows the
            // delete message, and (0, 2) or (3, 0) show nothing.
            if (total == 0) {
                when (progress) {
                    0 -> SnackBarUtils.show(
                        mRecyclerView, getString(R.string.export_success), getString(R.string.watch)
                    ) { showExport(this@SimpleChannelFragment) }

                    1 -> SnackBarUtils.show(mRecyclerView, getString(R.string.delete_success))
                }
            }
        }

        // Logs the tap with the source "channel_snack" before opening the export screen from the
        // host activity.
        private fun showExport(fragment: SimpleChannelFragment) {
            Analytics.getInstance().onEventWithParam("show_export", "channel_snack")
            FileActions.getInstance().openExport(fragment.activity)
        }
    }

    /**
     * Listener for scan tasks that report start and finish, used by most of the coroutine-launched
     * branches in loadData.
     */
    private val channelCallback: BlockScanner.ScanListener =
        object : BlockScanner.ScanListener {

            // Posts to the swipe layout so the spinner change runs on the main thread, whatever
            // thread calls this.
            override fun onScanStarted() {
                mSwipeRefreshLayout.post { startRefreshing(this@SimpleChannelFragment) }
            }

            override fun onScanFinished(count: Int) {
                LogUtils.d("#channel $count")
                // Only a count of 0 calls setContentHidden(true); any count still stops the spinner.
                if (count == 0) {
                    setContentHidden(true)
                }
                mSwipeRefreshLayout.post { stopRefreshing(this@SimpleChannelFragment) }
            }

            private fun startRefreshing(fragment: SimpleChannelFragment) {
                fragment.mSwipeRefreshLayout.isRefreshing = true
            }

            private fun stopRefreshing(fragment: SimpleChannelFragment) {
                fragment.mSwipeRefreshLayout.isRefreshing = false
            }
        }

    /**
     * Listener for the AsyncTask-based scans and a few coroutine-launched ones; onLoading marks
     * the start and onProgress reports the final count.
     */
    private val blockCallback: BaseScanTask.ScanListener =
        object : BaseScanTask.ScanListener {
            // With count 0 it calls setContentHidden(true) and stops the spinner; with count 12 it
            // only stops the spinner, leaving the content as it is.
            override fun onProgress(count: Int) {
                LogUtils.d("#channel $count")
                if (count == 0) {
                    setContentHidden(true)
                }
                mSwipeRefreshLayout.post { stopRefreshing(this@SimpleChannelFragment) }
            }

            // Posted to the swipe layout, like onProgress, so both spinner changes go through the
            // main thread's queue in the order they were made.
            override fun onLoading() {
                mSwipeRefreshLayout.post { startRefreshing(this@SimpleChannelFragment) }
            }

            private fun startRefreshing(fragment: SimpleChannelFragment) {
                fragment.mSwipeRefreshLayout.isRefreshing = true
            }

            private fun stopRefreshing(fragment: SimpleChannelFragment) {
                fragment.mSwipeRefreshLayout.isRefreshing = false
            }
        }

    /**
     * Scan selector read from the "type" argument in initViews before the adapter is built; 0
     * until then.
     */
    var type = 0
    /**
     * Cancels any stored AsyncTask scan first, so a swipe refresh never leaves two of them filling
     * the adapter. Each case then builds the task for the current type, and a type with no case
     * starts nothing, so the spinner stays off.
     */
    private fun loadData() {
        Tools.cancelTask(loadTask)
        loadTask = null
        when (type) {
            391 -> {
                var task = ScreenshotScanTask(context, adapter, channelCallback)
                lifecycleScope.launch { task.execute() }
            }
            404 -> {
                var task = ApkScanTask(context, adapter, channelCallback)
                lifecycleScope.launch { task.execute() }
            }
            9 -> {
                // These AsyncTask branches pass 1000 to execute and keep the task in loadTask so
                // the next loadData or onDestroy can cancel it.
                val task: AsyncTask<Int, Blocks, Blocks> =
                    KdVideoScanTask(context, adapter, blockCallback)
                task.execute(1000)
                loadTask = task
            }
            113 -> {
                // Needs a non-null "title" argument; the !! throws NullPointerException when it is
                // missing.
                val q = requireArguments().getString("title")!!
                var task = VoiceSearchTask(context, adapter, channelCallback, q)
                lifecycleScope.launch { task.execute() }
            }
            350 -> {
                // This local type shadows the field and holds the "file_type" argument, which is 0
                // when the key is absent because Bundle.getInt defaults to 0.
                val type = requireArguments().getInt("file_type")
                var task = WxWorkFileScanTask(context, adapter, channelCallback, type)
                lifecycleScope.launch { task.execute() }
            }
            450 -> {
                val type = requireArguments().getInt("file_type")
                var task = DirectoryScanTask(context, adapter, channelCallback, type)
                lifecycleScope.launch { task.execute() }
            }
            456 -> {
                val type = requireArguments().getInt("file_type")
                var task = DingScanner(context, adapter, channelCallback, type)
                lifecycleScope.launch { task.execute() }
            }
            400 -> {
                // Unlike the other branches, this uses arguments?. so a missing bundle or key
                // passes a null dir to the scanner.
                val dir = arguments?.getString("sub_dir")
                var task = DownloadScanner(context, adapter, channelCallback, dir)
                lifecycleScope.launch { task.execute() }
            }
            125 -> {
                val task: AsyncTask<Int, Blocks, Blocks> =
                    BrandVideoScanTask(context, adapter, blockCallback)
                task.execute(1000)
                loadTask = task
            }
            121 -> {
                val task: AsyncTask<Int, Blocks, Blocks> =
                    FriendCircleScanTask(context, adapter, blockCallback)
                task.execute(1000)
                loadTask = task
            }
            435 -> {
                var task = MomoCacheTask(context, adapter, blockCallback)
                lifecycleScope.launch { task.execute() }
            }
            440 -> {
                var task = TantanCacheTask(context, adapter, blockCallback)
                lifecycleScope.launch { task.execute() }
            }
            124 -> {
                val task: AsyncTask<Int, Blocks, Blocks> =
                    MomentsFinderScanTask(context, adapter, blockCallback)
                task.execute(1000)
                loadTask = task
            }
            10 -> {
                var task = QzoneScanTask(context, adapter, channelCallback)
                lifecycleScope.launch { task.execute() }
            }
            445 -> {
                var task = CacheScanTask(context, adapter, blockCallback)
                lifecycleScope.launch { task.execute() }
            }
            3 -> {
                // Reads "category" (0 if absent), and unlike the other branches it uses
                // requireContext and adapter!!, so it throws instead of passing null; it runs with
                // -1 rather than 1000.
                val category = requireArguments().getInt("category")
                val task: AsyncTask<Int, Blocks, Blocks> =
                    AudioScanner(requireContext(), adapter!!, blockCallback, category)
                task.execute(-1)
                loadTask = task
            }
            118 -> {
                var task = OaImageScanTask(context, adapter, channelCallback)
                lifecycleScope.launch { task.execute() }
            }
            else -> {
            }
        }
    }

    /**
     * Cancels lifecycleScope, which stops the coroutine-launched scans, then cancels the stored
     * AsyncTask scan and clears the reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
        Tools.cancelTask(loadTask)
        loadTask = null
    }

    /**
     * Sets the recycler view's intercept flag to the opposite of Tools.sortBySize().
     */
    override fun refresh() {
        mRecyclerView.intercept = !Tools.sortBySize()
    }

    /**
     * Scrolls the list back to the top; the toolbar double-click also uses this.
     */
    override fun onCancel() {
        Tools.scrollToTop(mRecyclerView)
    }

    /**
     * Order matters: the layout manager is created first so the recycler view and the adapter
     * share it, type is read before the adapter that takes it, and loadData runs last because
     * every scan needs the adapter. requireArguments throws when the fragment has no arguments.
     */
    override fun initViews(root: View) {
        mSwipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.swipe)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setColorSchemeResources(
            R.color.pa_color_1, R.color.pa_color_2, R.color.pa_color_3, R.color.pa_color_4
        )
        val customManager = NpaLinearLayoutManager(context)
        mRecyclerView = root.findViewById<UltraRecyclerView>(R.id.recycler_view).apply {
            layoutManager = customManager
            addItemDecoration(GridSpaceDecoration(4, 4, false))
        }
        root.findViewById<RecyclerViewFastScroller>(R.id.fast_scroller).setRecyclerView(mRecyclerView)
        type = requireArguments().getInt("type")
        adapter = BlockAdapter(context, customManager, Tools.getSharedViewPool(null), type)
        mRecyclerView.adapter = adapter
        // Selection changes post UPDATE_SELECT_BAR, and action start and end post UPDATE_TOOLBARS,
        // each carrying the adapter so receivers can read its state.
        adapter!!.setListener(object : ActionListener {

            override fun onItemChosen(item: Item) {
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_SELECT_BAR, adapter))
            }

            override fun onBlockChosen(block: Block) {
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_SELECT_BAR, adapter))
            }

            // Turns swipe refresh off while an action is in progress, so a swipe cannot start a
            // reload in the middle of it; onActionDone turns it back on.
            override fun onRefresh() {
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_TOOLBARS, adapter))
                mSwipeRefreshLayout.isEnabled = false
            }

            override fun onActionDone() {
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_TOOLBARS, adapter))
                mSwipeRefreshLayout.isEnabled = true
            }
        })

        loadData()
    }

    /**
     * If the adapter is in select mode, it ends that action and returns true without asking the
     * base class; otherwise it uses the base class result.
     */
    override fun isLazyLoad(): Boolean {
        if (adapter != null && adapter!!.isSelectMode) {
            adapter!!.onActionDone()
            return true
        }
        return super.isLazyLoad()
    }

    /**
     * Triggered by the swipe gesture: it logs the page name and reruns loadData, which cancels the
     * previous stored AsyncTask scan first.
     */
    override fun onRefresh() {
        Analytics.getInstance().onEventWithParam("refresh", pageName)
        loadData()
    }

    /**
     * Enables swipe refresh only when READ_EXTERNAL_STORAGE is granted, and this runs on each
     * resume.
     */
    override fun onResume() {
        super.onResume()
        mSwipeRefreshLayout.isEnabled = (PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE
        ))
    }

    /**
     * Inflates without attaching, so the container only supplies layout params and the caller adds
     * the view.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_grid, container, false)
    }

    override fun createHeaderView(inflater: LayoutInflater, container: ViewGroup?): View? {
        // Returns no header when "hide_actionbar" is true; the null check comes first so
        // requireArguments cannot throw here.
        if (arguments != null && requireArguments().getBoolean("hide_actionbar")) {
            return null
        }
        val titleBar = inflater.inflate(R.layout.actionbar_m, container, false)
        val toolbar = titleBar.findViewById<Toolbar>(R.id.title_bar)
        toolbar.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor())
        toolbar.setNavigationOnClickListener { v -> onToolbarNavigationClick(this, v) }
        // Uses the "title" argument, or an empty title when there are no arguments.
        toolbar.title = if (arguments != null) requireArguments().getString("title") else ""
        // On a multi-click of the toolbar it logs the event, shows a toast and scrolls the list to
        // the top through onCancel.
        toolbar.setOnClickListener(object : DoubleClickListener(1) {
            override fun onMultiClick(v: View) {
                Analytics.getInstance().onEvent("quick_back_top")
                ToastUtils.showShortToast(context, getString(R.string.back_to_top))
                onCancel()
            }
        })
        return titleBar
    }

    /**
     * Always supplies the status view as the footer, unlike the header, which can be null.
     */
    override fun createFooterView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.status_view, container, false)
    }

    /**
     * The navigation icon forwards to the host activity's back handling; requireActivity throws if
     * the fragment is detached.
     */
    private fun onToolbarNavigationClick(fragment: SimpleChannelFragment, view: View) {
        fragment.requireActivity().onBackPressed()
    }
}
