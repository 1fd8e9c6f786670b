/*
 * Adds a multi-select mode to the channel file list on top of SimpleChannelFragment. Adapter
 * callbacks go through companion helpers into updateSelectMode, which shows or hides the action
 * toolbar and header select bar, and updateSelectBar, which refreshes the count, the total size
 * and the select-all toggle. Toolbar clicks go to handleMenuItem, which hands the adapter's
 * selected paths to FileActions along with operationCallback, and that callback turns finished
 * operations into snackbars. The select bar views exist only after createHeaderView has run, so
 * the update methods depend on it having run first.
 */
package com.seldetor.trace.channel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.seldetor.core.analytics.Analytics
import com.seldetor.core.ui.BaseFragment
import com.seldetor.core.utils.LogUtils
import com.seldetor.trace.action.ActionListener
import com.seldetor.trace.action.FileActions
import com.seldetor.trace.cleanup.ProgressCallback
import com.seldetor.trace.cleanup.SimpleProgressListener
import com.seldetor.trace.dialog.DialogHelper
import com.seldetor.trace.model.Block
import com.seldetor.trace.model.Item
import com.seldetor.trace.scan.BaseScanTask
import com.seldetor.trace.scan.BlockScanner
import com.seldetor.trace.utils.FileHelper
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.Preferences
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.ShareUtils
import com.seldetor.trace.utils.SnackBarUtils
import com.seldetor.trace.utils.ToastUtils
import com.seldetor.trace.utils.Tools
import com.seldetor.trace.widget.MenuToolbar
import com.ixvomex.trace_wechat.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Reads the adapter, type, loadTask, mRecyclerView and the loading and progress helpers from
 * SimpleChannelFragment, and receives clicks on the select-all button.
 */
class ChannelFragment : SimpleChannelFragment(), View.OnClickListener {

    private var toolbar: MenuToolbar? = null
    /**
     * Assigned only in createHeaderView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectBar: View
    private var selectText: TextView? = null
    private var selectButton: View? = null

    companion object {

        @JvmStatic
        fun newInstance(args: Bundle?): BaseFragment = ChannelFragment().apply {
            arguments = args
        }

        private fun onItemSelectionChanged(fragment: ChannelFragment) {
            fragment.updateSelectBar()
        }

        private fun onSelectionModeChanged(fragment: ChannelFragment) {
            fragment.updateSelectMode()
        }

        /**
         * Always returns false, whichever action runs. The selected paths are read once before the
         * when, so every branch works on the same list. The adapter!! throws if no adapter is set.
         */
        private fun handleMenuItem(fragment: ChannelFragment, item: MenuItem): Boolean {
            val context = fragment.activity
            val adapter = fragment.adapter
            val chosenFiles = adapter!!.selectedPaths
            when (item.itemId) {
                // Sending needs 1 to 8 selected files. For example, 9 selected shows
                // select_too_much and shares nothing. After sharing, select mode is left unless
                // the keep-multi-select preference is set.
                R.id.action_send -> {
                    if (chosenFiles == null || chosenFiles.size == 0) {
                        ToastUtils.showShortToast(
                            context,
                            R.string.to_select
                        )
                        return false
                    }
                    if (chosenFiles.size > 8) {
                        ToastUtils.showShortToast(
                            context,
                            R.string.select_too_much
                        )
                        return false
                    }
                    ShareUtils.shareFiles(fragment.activity, chosenFiles)
                    if (!Preferences.getInstance().keepMultiSelect()) {
                        fragment.adapter!!.onActionDone()
                    }
                    Analytics.getInstance().onEvent("shareFiles")
                }

                R.id.action_delete ->
                    FileActions.getInstance()
                        .delete(context, chosenFiles, fragment.adapter, fragment.operationCallback, fragment.type, false, object : FileActions.FinishListener() {
                            // Deleted paths can no longer stay selected. So the listener either
                            // leaves select mode, or keeps the mode, clears the selection and
                            // redraws the bar.
                            override fun onFinish() {
                                if (!Preferences.getInstance().keepMultiSelect()) {
                                    fragment.adapter!!.onActionDone()
                                } else {
                                    fragment.adapter!!.resetSelection()
                                    onItemSelectionChanged(fragment)
                                }
                            }
                        })

                R.id.action_merge ->
                    FileActions.getInstance()
                        .merge(context, chosenFiles, fragment.adapter, fragment.operationCallback, fragment.type)

                R.id.action_export -> {
                    // Without storage access granted through SafHelper, a grant dialog opens with
                    // argument 1 and nothing is exported.
                    if (!SafHelper.getInstance().isExportExtStorageFileEnable) {
                        DialogHelper.shared!!.showGrantAccessDialog(
                            fragment.requireActivity(),
                            1
                        )
                        return false
                    }
                    FileActions.getInstance()
                        .export(context, chosenFiles, fragment.adapter, fragment.operationCallback, fragment.type)
                }

                R.id.action_info -> FileActions.getInstance()
                    .showDetails(context, chosenFiles, fragment.adapter, fragment.type)

                R.id.action_remarks -> FileActions.getInstance()
                    .remark(context, chosenFiles, fragment.adapter, fragment.operationCallback, fragment.type)
            }
            return false
        }

        private fun exportSnackClick(fragment: ChannelFragment, v: View?) {
            Analytics.getInstance().onEventWithParam("show_export", "channel_snack")
            FileActions.getInstance().openExport(fragment.activity)
        }
    }

    /**
     * Rebuilds the header title, the toggle state and the info item from the adapter's current
     * selection.
     */
    private fun updateSelectBar() {
        val count = adapter!!.selectedPaths.size
        val total = adapter!!.blocks.itemCount
        val bar = selectBar
        val selectTc = bar.findViewById<TextView>(R.id.select_title_tv)

        // Above 100 selected files, a placeholder string stands in for the size until the
        // background sum finishes.
        if (adapter!!.selectedPaths.size > 100) {
            selectTc.text = String.format(getString(R.string.select_x), count, "计算中...")
        }
        // Compute the total size off the main thread, then show it on the main thread
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            val totalSize = FileUtils.getFilesSize(context, adapter!!.selectedPaths)
            launch(Dispatchers.Main) {
                if (Tools.isActiveActivity(context)) {
                    selectTc.text = String.format(getString(R.string.select_x), count, totalSize)
                }
            }
        }
        // With 3 of 10 selected the toggle reads select_all and is unselected, and with 10 of 10
        // it reads select_none and is selected. If count exceeds total, neither branch runs and
        // the toggle keeps its old state.
        if (count < total) {
            selectText!!.setText(R.string.select_all)
            selectButton!!.isSelected = false
        } else if (count == total) {
            selectText!!.setText(R.string.select_none)
            selectButton!!.isSelected = true
        }
        val menu = toolbar!!.menu
        if (menu != null) {
            // Details are offered only for exactly one selected file.
            val enable = count == 1
            val infoAction = menu.findItem(R.id.action_info)
            Tools.setMenuItemEnabled(infoAction, enable)
        }
    }

    /**
     * Called when select mode may have changed. It always ends by refreshing the select bar, even
     * after leaving select mode.
     */
    private fun updateSelectMode() {
        if (adapter!!.isSelectMode) {
            val menu: Menu = toolbar!!.menu
            // Inflating only into an empty menu keeps the items and the click listener from being
            // added again on later entries into select mode.
            if (menu.size() == 0) {
                toolbar!!.inflateMenu(R.menu.menu_file_option)
                toolbar!!.setOnMenuItemClickListener { item: MenuItem -> handleMenuItem(this, item) }
            }
            // Item visibility depends on the current type. Export is hidden for type 10000,
            // remarks show only for type 3, and merge shows only for voice file types.
            toolbar!!.setItemVisible(R.id.action_export, type != 10000)
            toolbar!!.setItemVisible(R.id.action_remarks, type == 3)
            toolbar!!.setItemVisible(
                R.id.action_merge,
                FileHelper.isVoiceFileType(type)
            )
            toolbar!!.update()
            toolbar!!.visibility = View.VISIBLE
            selectBar.visibility = View.VISIBLE
            selectButton!!.setOnClickListener(this)
        } else {
            toolbar!!.visibility = View.GONE
            selectBar.visibility = View.GONE
            // The select-all button is detached outside select mode, so clicks on it do nothing.
            selectButton!!.setOnClickListener(null)
        }
        updateSelectBar()
    }


    override fun initViews(root: View) {
        toolbar = root.findViewById(R.id.toolbar)
        // The toolbar is assigned before super.initViews, and the adapter is used only after it,
        // since the adapter!! below needs super to have set it.
        super.initViews(root)
        // onActionDone and onRefresh redo the whole mode layout. Choosing an item or a block only
        // refreshes the counts.
        adapter!!.setListener(object : ActionListener {
            override fun onActionDone() {
                onSelectionModeChanged(this@ChannelFragment)
            }

            override fun onItemChosen(item: Item) {
                onItemSelectionChanged(
                    this@ChannelFragment
                )
            }

            override fun onBlockChosen(block: Block) {
                onItemSelectionChanged(
                    this@ChannelFragment
                )
            }

            override fun onRefresh() {
                onSelectionModeChanged(this@ChannelFragment)
            }
        })
    }

    /**
     * When select mode is active, this leaves select mode and returns true without consulting the
     * superclass.
     */
    override fun isLazyLoad(): Boolean {
        if (adapter != null && adapter!!.isSelectMode) {
            adapter!!.onActionDone()
            return true
        }
        return super.isLazyLoad()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.select_btn_iv) {
            Analytics.getInstance().onEventWithParam("select_all", "export")
            // The button's selected state decides the direction. Selected means everything is
            // currently chosen, so a click clears the selection, and otherwise it selects all.
            if (selectButton!!.isSelected) {
                selectText!!.setText(R.string.select_all)
                selectButton!!.isSelected = false
                adapter!!.clearSelection(true)
            } else {
                selectText!!.setText(R.string.select_none)
                selectButton!!.isSelected = true
                adapter!!.selectAll()
            }
            updateSelectBar()
        }
    }

    /**
     * Cancels lifecycleScope and the pending load task, then drops the task reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
        Tools.cancelTask(loadTask)
        loadTask = null
    }

    override fun createHeaderView(inflater: LayoutInflater, listView: ViewGroup?): View? {
        val headerView = super.createHeaderView(inflater, listView)
        // Throws if the superclass returns no header or the header has no multi_select_bar.
        selectBar = headerView?.findViewById<View>(R.id.multi_select_bar)!!
        selectText = selectBar.findViewById(R.id.select_btn_tv)
        selectButton = selectBar.findViewById(R.id.select_btn_iv)
        return headerView
    }

    /**
     * Shared by the delete, merge, export and remark actions. Progress reported after the fragment
     * is no longer alive is ignored. Only what == 0 produces a snackbar, and any other code is
     * silently dropped.
     */
    private val operationCallback: ProgressCallback<*> = object : SimpleProgressListener<Any?>() {
        override fun onProgress(what: Int, code: Int) {
            if (!isFragmentAlive) {
                return
            }
            if (what == 0) {
                // 1: delete finished, 0: export finished
                when (code) {
                    1 ->
                        SnackBarUtils.show(
                            mRecyclerView,
                            getString(R.string.delete_success)
                        )

                    0 ->
                        SnackBarUtils.show(
                            mRecyclerView,
                            getString(R.string.export_success), getString(R.string.watch),
                            View.OnClickListener { v -> exportSnackClick(this@ChannelFragment, v) })
                }
            }
        }
    }

    /**
     * Shows the loading state when a block scan starts.
     */
    private val scanListener: BlockScanner.ScanListener = object : BlockScanner.ScanListener {
        override fun onScanStarted() {
            showLoading()
        }

        override fun onScanFinished(size: Int) {
            LogUtils.d("#channel $size")
            // An empty scan hides the content; the progress is dismissed whatever the
            // size.
            if (size == 0) {
                setContentHidden(true)
            }
            dismissProgress()
        }
    }
    /**
     * Behaves like scanListener, except that onProgress plays the finishing role. It hides the
     * content when the size is 0 and dismisses progress on every call.
     */
    private val exportListener: BaseScanTask.ScanListener = object : BaseScanTask.ScanListener {
        override fun onLoading() {
            showLoading()
        }

        override fun onProgress(size: Int) {
            LogUtils.d("#channel $size")
            if (size == 0) {
                setContentHidden(true)
            }
            dismissProgress()
        }
    }
}
