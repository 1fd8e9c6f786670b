/*
 * Shows a four-column grid of files and lets the user open or play them, or act on several at once
 * in a multi-select mode; the integer type argument picks the cell layout and the click behaviour.
 * Items come either from ClipBoard.items, taken once in initViews, or, for types 10001 to 10003,
 * from a folder scan on the IO dispatcher whose results are appended on the main thread.
 * GridAdapter holds the selection state, the item.selected flags mirrored in selectedPaths, and
 * reports changes through the ActionListener the fragment installs: onRefresh and onActionDone
 * redraw the toolbar, and onItemChosen redraws the select bar. Delete, export, merge and remark go
 * through FileActions, which reports back via selectionListener. EventBus messages, received
 * between the register in initViews and the unregister in onDestroyView, remove deleted paths and
 * start exports from the mini player.
 */
package com.seldetor.trace.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.seldetor.core.analytics.Analytics
import com.seldetor.core.utils.ViewHelper
import com.seldetor.fastscroller.BaseRecyclerViewFastScroller
import com.seldetor.fastscroller.RecyclerViewFastScroller
import com.seldetor.trace.action.ActionListener
import com.seldetor.trace.action.CancelListener
import com.seldetor.trace.action.FileActions
import com.seldetor.trace.cleanup.ProgressCallback
import com.seldetor.trace.cleanup.SimpleProgressListener
import com.seldetor.trace.config.FileConfig
import com.seldetor.trace.dialog.DialogHelper
import com.seldetor.trace.event.ActionType
import com.seldetor.trace.event.EventMessage
import com.seldetor.trace.model.Block
import com.seldetor.trace.model.ExportManager
import com.seldetor.trace.model.Item
import com.seldetor.trace.model.Voice
import com.seldetor.trace.player.MiniPlayerFragment
import com.seldetor.trace.player.PlayEvent
import com.seldetor.trace.saf.SafDocument
import com.seldetor.trace.theme.ThemeManager
import com.seldetor.trace.utils.ClipBoard
import com.seldetor.trace.utils.FileHelper
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.LaunchUtils
import com.seldetor.trace.utils.Preferences
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.ShareUtils
import com.seldetor.trace.utils.SnackBarUtils
import com.seldetor.trace.utils.ToastUtils
import com.seldetor.trace.utils.Tools
import com.seldetor.trace.widget.CheckableItemView
import com.seldetor.trace.widget.MenuToolbar
import com.seldetor.trace.widget.recyclerview.NpaGridLayoutManager
import com.seldetor.trace.widget.recyclerview.decoration.GridSpaceDecoration
import com.ixvomex.trace_wechat.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.LinkedList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class GridFragment : ThemedFragment(), View.OnClickListener, CancelListener {
    /**
     * Read from the "type" argument, default 0. It selects the layout (1 video, 3 audio, otherwise
     * image), the click action, the audio-only menu items and mini player, and, for 10001 to
     * 10003, a folder scan.
     */
    private var type = 0

    private lateinit var toolbar: MenuToolbar
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var selectBar: View
    private lateinit var selectTitleView: TextView
    private lateinit var selectAllButton: View
    /**
     * This same list instance is handed to GridAdapter, so removeItem and the scan results change
     * the adapter's data directly and only need a notify call afterwards.
     */
    private val items: MutableList<Item> = ArrayList()
    private lateinit var adapter: GridAdapter
    /**
     * Assigned only in initViews when type is 3; the EXPORT event branch reads its current item.
     */
    private lateinit var miniPlayerFragment: MiniPlayerFragment
    /**
     * The latest background size computation started by updateSelectBar, kept so the next call can
     * cancel it before starting another.
     */
    private var sizeJob: Job? = null

    /**
     * Passed to every FileActions call. Only progress == 0 is acted on, with total used as a
     * result code: 0 shows the export snackbar whose action opens the export page, 1 shows the
     * delete snackbar, and any other value is ignored. It returns early once the fragment is not
     * alive, because getString and recyclerView need an attached fragment.
     */
    private val selectionListener: ProgressCallback<*> = object : SimpleProgressListener<Any?>() {
        override fun onProgress(progress: Int, total: Int) {
            if (!isFragmentAlive) {
                return
            }
            if (progress == 0) {
                when (total) {
                    0 -> {
                        SnackBarUtils.show(recyclerView, getString(R.string.export_success), getString(R.string.watch)) {
                            Analytics.getInstance().onEventWithParam("show_export", "grid_snack")
                            FileActions.getInstance().openExport(activity)
                        }
                    }
                    1 -> {
                        SnackBarUtils.show(recyclerView, getString(R.string.delete_success))
                    }
                }
            }
        }
    }

    /**
     * Receives EventMessage posts while registered. Both delete types must carry the deleted
     * file's path as a String payload. EXPORT exports the mini player's current item, and does
     * nothing if no item is playing.
     */
    @Subscribe
    fun onEvent(message: EventMessage) {
        when (message.type) {
            ActionType.RECORD_DELETE_IMAGE, ActionType.DELETE_ITEMS_GRID -> {
                val path = message.payload as String
                removeItem(path)
            }
            ActionType.EXPORT -> {
                val item = miniPlayerFragment.currentItem
                if (item != null) {
                    // A single-path list is exported with type 3. The adapter and
                    // selectionListener are passed as in the toolbar actions, so the same success
                    // snackbar appears.
                    FileActions.getInstance().export(activity, Arrays.asList(item.path), adapter, selectionListener, 3)
                    Analytics.getInstance().onEvent("export_in_player")
                }
            }
            else -> {}
        }
    }

    /**
     * Deletes the file from disk if it still exists, then searches the list from the end and
     * removes only the first match found there. For example, with paths [a, b, a], removing "a"
     * drops index 2 and leaves [a, b]. selectedPaths is not touched here.
     */
    private fun removeItem(path: String) {
        val file = File(path)
        if (file.exists()) {
            file.delete()
        }
        var i = items.size - 1
        while (i >= 0) {
            val item = items[i]
            if (item.path == path) {
                items.removeAt(i)
                // Redraws the whole grid rather than a single position.
                adapter.notifyDataSetChanged()
                break
            }
            i--
        }
    }

    /**
     * Shows the selected count against items.size, fills in the total size of the selection when
     * the background job finishes, sets the select-all button state, and enables Info and Remarks
     * only when exactly one item is selected.
     */
    private fun updateSelectBar() {
        val total = items.size
        val selected = adapter.selectedPaths.size
        val titleView = selectBar.findViewById<TextView>(R.id.select_title_tv)
        // With more than 100 selected paths the title first shows the count with placeholder text,
        // because summing that many sizes may take a while.
        if (adapter.selectedPaths.size > 100) {
            titleView.text = String.format(getString(R.string.select_x), selected, "计算中...")
        }
        // The total size of the selected files is computed off the main thread
        val paths = ArrayList(adapter.selectedPaths)
        // paths is a snapshot, so the background work does not read selectedPaths while clicks
        // change it. A new standalone scope is created on each call. The main-thread step checks
        // Tools.isActiveActivity before writing the title, and it writes the count captured at
        // call time.
        sizeJob?.cancel()
        sizeJob = CoroutineScope(Dispatchers.Default).launch {
            val fileSize = FileUtils.getFilesSize(context, paths)
            launch(Dispatchers.Main) {
                if (Tools.isActiveActivity(context)) {
                    titleView.text = String.format(getString(R.string.select_x), selected, fileSize)
                }
            }
        }
        // Example: 3 of 10 selected shows "select all" with the button off, and 10 of 10 shows
        // "select none" with it on. If selected exceeds total, which can happen when selectedPaths
        // still holds removed paths, neither branch runs and the button keeps its state.
        if (selected < total) {
            selectTitleView.setText(R.string.select_all)
            selectAllButton.isSelected = false
        } else if (selected == total) {
            selectTitleView.setText(R.string.select_none)
            selectAllButton.isSelected = true
        }
        val menu = toolbar.menu
        if (menu != null) {
            // Example: with 2 selected both items are disabled, and with 1 selected both are
            // enabled.
            Tools.setMenuItemEnabled(menu.findItem(R.id.action_info), selected == 1)
            Tools.setMenuItemEnabled(menu.findItem(R.id.action_remarks), selected == 1)
        }
    }

    /**
     * In multi-select mode this shows the option toolbar and select bar and hooks the select-all
     * button to onClick; otherwise it hides both and detaches the click. It always finishes with
     * updateSelectBar so the counts match the new mode.
     */
    private fun updateToolbar() {
        if (adapter.isMultiSelect) {
            val menu = toolbar.menu
            // The menu is inflated and its click listener set only while the menu is empty, so
            // entering multi-select again does not add duplicate items or listeners.
            if (menu.size() == 0) {
                toolbar.inflateMenu(R.menu.menu_file_option)
                toolbar.setOnMenuItemClickListener { item: MenuItem ->
                    val context = activity
                    val selectedPaths = adapter.selectedPaths
                    val hashMap: MutableMap<String, Any> = HashMap()
                    val tab = Tools.getTab(type)
                    hashMap["type"] = tab
                    when (item.itemId) {
                        R.id.action_delete -> {
                            // Without delete access a grant dialog is shown, and the delete call
                            // below still runs right after it.
                            if (!SafHelper.getInstance().isDeleteExtStorageEnable()) {
                                DialogHelper.shared!!.showGrantAccessDialog(requireActivity(), 0)
                                Analytics.getInstance().onEvent("grant_storage_access")
                            }
                            // When FileActions finishes, the screen either leaves multi-select
                            // (adapter.onActionDone, which leads to updateToolbar hiding the bars)
                            // or, if the keepMultiSelect preference is set, stays in the mode and
                            // only clears the selection and recounts.
                            FileActions.getInstance().delete(context, selectedPaths, adapter, selectionListener, type, true, object : FileActions.FinishListener() {
                                override fun onFinish() {
                                    if (!Preferences.getInstance().keepMultiSelect()) {
                                        adapter.onActionDone()
                                    } else {
                                        adapter.clearAllSelections()
                                        updateSelectBar()
                                    }
                                }
                            })
                        }
                        R.id.action_export -> {
                            if (!SafHelper.getInstance().isExportExtStorageFileEnable()) {
                                DialogHelper.shared!!.showGrantAccessDialog(requireActivity(), 1)
                            }
                            FileActions.getInstance().export(context, selectedPaths, adapter, selectionListener, type)
                        }
                        // Merge and remarks are offered only for type 3, as set by setItemVisible
                        // below.
                        R.id.action_merge -> FileActions.getInstance().merge(context, selectedPaths, adapter, selectionListener, type)
                        R.id.action_remarks -> FileActions.getInstance().remark(context, selectedPaths, adapter, selectionListener, type)
                        R.id.action_send -> {
                            val uris = ArrayList(selectedPaths)
                            if (uris.isEmpty()) {
                                ToastUtils.showShortToast(context, R.string.to_select)
                                return@setOnMenuItemClickListener false
                            }
                            // Sharing is capped at 8 files. For example, 9 selected shows a toast
                            // and nothing is shared. An empty selection also only shows a toast.
                            if (selectedPaths.size > 8) {
                                ToastUtils.showShortToast(context, R.string.select_too_much)
                                return@setOnMenuItemClickListener false
                            }
                            // The send action always leaves the keepMultiSelect choice to the
                            // preference and is counted in analytics with the tab name under
                            // "type".
                            ShareUtils.shareFiles(context, type, uris)
                            if (!Preferences.getInstance().keepMultiSelect()) {
                                adapter.onActionDone()
                            }
                            Analytics.getInstance().onEventWithMap("shareFiles", hashMap)
                        }
                        R.id.action_info -> FileActions.getInstance().showDetails(context, selectedPaths, adapter, type)
                    }
                    // Each click handler returns false, including the handled ones.
                    false
                }
            }
            // These are recomputed every time multi-select is entered. Only type 3 shows merge and
            // remarks.
            toolbar.setItemVisible(R.id.action_merge, type == 3)
            toolbar.setItemVisible(R.id.action_remarks, type == 3)
            toolbar.update()
            toolbar.visibility = View.VISIBLE
            selectBar.visibility = View.VISIBLE
            selectAllButton.setOnClickListener(this)
        } else {
            toolbar.visibility = View.GONE
            selectBar.visibility = View.GONE
            selectAllButton.setOnClickListener(null)
        }
        updateSelectBar()
    }

    /**
     * Besides building the themed title bar, whose back arrow calls onBackPressed, this sets the
     * selectBar, selectTitleView and selectAllButton fields that updateToolbar, updateSelectBar
     * and onClick read. initViews may later replace the title for the scanned folder types.
     */
    override fun createHeaderView(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.actionbar_m, parent, false)
        val titleBar = view.findViewById<Toolbar>(R.id.title_bar)
        titleBar.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor())
        titleBar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        titleBar.setTitle(R.string.all)
        selectBar = view.findViewById(R.id.multi_select_bar)
        selectTitleView = selectBar.findViewById(R.id.select_btn_tv)
        selectAllButton = selectBar.findViewById(R.id.select_btn_iv)
        return view
    }

    override fun createFooterView(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.status_view, parent, false)
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_grid, parent, false)
    }

    /**
     * Binds Items into grid cells whose layout depends on type. It owns the multi-select flag and
     * selectedPaths, which mirror the item.selected flags, and forwards selection changes to
     * itemListener. It shares its items list with the fragment.
     */
    class GridAdapter(private val context: Context?, private val items: MutableList<Item>, private val type: Int) : ItemAdapter<GridAdapter.GridViewHolder>(), ActionListener {
        companion object {
            private val timeFormat = SimpleDateFormat("hh:mm")
        }

        private var multiSelect = false
        /**
         * Paths in the order they were chosen. Duplicates are kept out by the contains checks in
         * updateItemSelection and selectAll.
         */
        val selectedPaths: MutableList<String> = LinkedList()
        private var itemListener: ActionListener? = null
        private var exportManager = ExportManager.getInstance()
        /**
         * Only type 10000 gives 1. Mode 0 enables the exported and size label on tipsView in
         * onBindViewHolder.
         */
        private val listMode: Int = if (type == 10000) {
            1
        } else {
            0
        }
        /**
         * A quarter of the screen width, matching the four columns, and used as the Glide decode
         * size. For example, a 1080 px wide screen gives 270 × 270 px thumbnails.
         */
        private var columnWidth = Tools.getScreenWidth() / 4
        private var itemSize = columnWidth
        /**
         * Replaces the contents of the shared list in place rather than swapping the reference, so
         * the fragment sees the same data.
         */
        override fun update(data: List<Item>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        /**
         * Type 1 uses the video layout and 3 the audio layout; every other type uses the image
         * layout. One view type serves the whole adapter.
         */
        val layoutId: Int
            get() {
                var id = R.layout.item_group_image
                when (type) {
                    1 -> id = R.layout.item_group_video
                    3 -> id = R.layout.item_group_audio
                }
                return id
            }
        val isMultiSelect: Boolean
            get() = multiSelect

        /**
         * Returns the live list, not a copy.
         */
        override fun notifyChanged(): List<Item> {
            return items
        }

        override fun onBlockChosen(block: Block) {}
        override fun onItemChosen(item: Item) {}
        /**
         * Enters multi-select only once; calls while it is already on do nothing, so the
         * listener's updateToolbar is not repeated.
         */
        override fun onRefresh() {
            if (!multiSelect) {
                multiSelect = true
                notifyDataSetChanged()
                itemListener?.onRefresh()
            }
        }

        /**
         * Leaves multi-select, clears every flag and path, redraws, and then lets the listener
         * hide the toolbar. It does nothing when multi-select is already off.
         */
        override fun onActionDone() {
            if (multiSelect) {
                multiSelect = false
                deselectAll(true)
                clearItemSelections()
                selectedPaths.clear()
                notifyDataSetChanged()
                itemListener?.onActionDone()
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * With force true every item flag and every path is cleared; with false only a redraw
         * happens.
         */
        fun deselectAll(force: Boolean) {
            if (force) {
                val size = items.size
                for (i in 0 until size) {
                    val item = items[i]
                    item.selected = false
                }
                selectedPaths.clear()
            }
            notifyDataSetChanged()
        }

        /**
         * Clears the selection but stays in multi-select and calls no listener. The caller must
         * refresh the select bar itself, as the delete handler does.
         */
        fun clearAllSelections() {
            deselectAll(true)
            clearItemSelections()
            selectedPaths.clear()
        }

        private fun clearItemSelections() {
            val size = items.size
            for (i in 0 until size) {
                val item = items[i]
                item.selected = false
            }
        }

        /**
         * Adds or removes the path to match item.selected, then calls onItemChosen, which in the
         * fragment runs updateSelectBar.
         */
        private fun updateItemSelection(item: Item) {
            val path = item.path
            if (item.selected) {
                if (!selectedPaths.contains(path)) {
                    selectedPaths.add(path)
                }
            } else {
                selectedPaths.remove(path)
            }
            itemListener?.onItemChosen(item)
        }

        /**
         * Marks every item and adds any missing path. It does not call itemListener, so onClick
         * refreshes the select bar itself.
         */
        fun selectAll() {
            val size = items.size
            for (i in 0 until size) {
                val item = items[i]
                item.selected = true
                if (!selectedPaths.contains(item.path)) {
                    selectedPaths.add(item.path)
                }
            }
            notifyDataSetChanged()
        }

        fun setListener(listener: ActionListener?) {
            itemListener = listener
        }

        /**
         * Views missing from a given layout come back null, which is why the audio-only views such
         * as sender, label, type icon and tips are nullable.
         */
        inner class GridViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var imageView: ImageView = itemView.findViewById(R.id.image)
            var typeIcon: ImageView?
            var checkBox: View
            var imageMask: View
            var senderView: TextView?
            var labelView: TextView?
            var tipsView: TextView?

            init {
                typeIcon = itemView.findViewById(R.id.type_icon)
                checkBox = itemView.findViewById(R.id.checkbox)
                imageMask = itemView.findViewById(R.id.image_mask)
                senderView = itemView.findViewById(R.id.sender_tv)
                labelView = itemView.findViewById(R.id.lb_tv)
                tipsView = itemView.findViewById<TextView>(R.id.tips)
            }
        }

        /**
         * Reads the Item from itemView.tag and the holder from item_tag_holder, both set in
         * onBindViewHolder. In multi-select, a click in zone 1 toggles selection; any other click
         * opens the item.
         */
        private val itemClickListener = CheckableItemView.ClickZoneListener { v: View, zone: Int ->
            val holder = v.getTag(R.id.item_tag_holder) as GridViewHolder
            val item = v.tag as Item
            val path = item.path
            if (multiSelect && zone == 1) {
                // The new state is the opposite of what the checkbox currently shows; the flag,
                // the checkbox, selectedPaths and the mask are then brought in line.
                item.selected = !holder.checkBox.isSelected
                holder.checkBox.isSelected = item.selected
                updateItemSelection(item)
                ViewHelper.setVisibility(holder.imageMask, item.selected)
            } else {
                // SAF paths are typed from the resolved document, and plain paths from the File.
                val guessType = if (SafHelper.getInstance().isSafUri(path)) {
                    val document = SafDocument.fromUri(v.context, Uri.parse(path))
                    Tools.guessDocumentType(v.context, document)
                } else {
                    val file = File(path)
                    Tools.guessType(file)
                }
                if (path.endsWith(".mp4") || type == 1 || guessType == 0) {
                    Tools.openFile(context, path, "video/*")
                } else {
                    // Audio cells post TOGGLE_PLAY with the item for the mini player instead of
                    // opening a page.
                    if (type == 3) {
                        Analytics.getInstance().onEvent("click_voice")
                        EventBus.getDefault().post(PlayEvent(ActionType.TOGGLE_PLAY, 3, item))
                    } else if (path.endsWith(".gif")
                            || path.endsWith(".jpg")
                            || path.endsWith("jpeg")
                            || path.endsWith(".png")
                            || type == 0
                            || type == 10001
                            || type == 4
                            || type == 10002
                            || guessType == 1
                            || guessType == 2) {
                        // Every path in the list goes into ClipBoard.paths, and index is the first
                        // position whose path equals the clicked one. For example, with items [a,
                        // b, c], a click on b starts the gallery at index 1.
                        val startPath = item.path
                        ClipBoard.paths.clear()
                        var index = -1
                        for (item in items) {
                            ClipBoard.paths.add(item.path)
                            if (index == -1 && item.path == startPath) {
                                index = ClipBoard.paths.size - 1
                            }
                        }
                        LaunchUtils.startGalleryPage(context, index, type)
                    }
                }
            }
        }

        /**
         * The item is marked selected before onRefresh, so it is already counted when the toolbar
         * and select bar update. Returning true consumes the long click.
         */
        private val itemLongClickListener = View.OnLongClickListener { v: View ->
            if (!Preferences.getInstance().isPermissionGranted()) {
                // Without the permission preference no selection starts, and returning false
                // leaves the long click unconsumed.
                return@OnLongClickListener false
            }
            val item = v.tag as Item
            item.selected = true
            updateItemSelection(item)
            onRefresh()
            true
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
            val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
            return GridViewHolder(view)
        }

        /**
         * Cancels the SAF thumbnail job stored on the view by onBindViewHolder, so work started
         * for the previous item is not carried on for a recycled cell.
         */
        override fun onViewRecycled(holder: GridViewHolder) {
            super.onViewRecycled(holder)
            try {
                val job = holder.itemView.getTag(R.id.item_tag_job) as Job?
                if (job != null) {
                    job.cancel()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Sets the tags and listeners the click handlers rely on, loads the thumbnail according to
         * the path kind, then fills the export and size label, the audio details and the selection
         * overlay.
         */
        override fun onBindViewHolder(holder: GridViewHolder, i: Int) {
            val item = items[i]
            holder.itemView.tag = item
            holder.itemView.setTag(R.id.item_tag_holder, holder)
            if (holder.itemView is CheckableItemView) {
                (holder.itemView as CheckableItemView).setOnClickListener(itemClickListener)
            }
            holder.itemView.setOnLongClickListener(itemLongClickListener)
            // -1 means the size is unknown. For SAF items the item's own size is used for the
            // export check below.
            var fileSize: Long = -1
            // For SAF items the size comes from item.size. Type 1 loads the uri through Glide
            // straight away. Other types resolve the document on the Default dispatcher: a guess
            // of 0 also loads the uri through Glide, and any other guess decodes a bitmap from the
            // document.
            if (SafHelper.getInstance().isSafUri(item.path)) {
                fileSize = item.size
                val uri = Uri.parse(item.path)
                if (type == 1) {
                    Glide.with(context!!)
                            .load(uri)
                            .apply(RequestOptions().centerCrop())
                            .override(itemSize, columnWidth)
                            .into(holder.imageView)
                } else {
                    // Document type and thumbnail are resolved off the main thread
                    val scope = CoroutineScope(Dispatchers.Default)
                    val job: Job = scope.launch {
                        val document = SafDocument.fromUri(context!!, Uri.parse(item.path))
                        if (Tools.guessDocumentType(context, document) == 0) {
                            launch(Dispatchers.Main) {
                                Glide.with(context)
                                        .load(uri)
                                        .apply(RequestOptions().centerCrop())
                                        .override(itemSize, columnWidth)
                                        .into(holder.imageView)
                            }
                        } else {
                            val bitmap = FileUtils.getBitmapByDocument(context, document)
                            launch(Dispatchers.Main) {
                                // This assignment runs inside a later coroutine, after the export
                                // check below has already used item.size. It only gates the bitmap
                                // load that follows: a length of 0 or less, a null bitmap or an
                                // inactive activity leaves the image unchanged.
                                fileSize = document.length()
                                if (fileSize > 0 && bitmap != null && Tools.isActiveActivity(context)) {
                                    Glide.with(context)
                                            .load(bitmap)
                                            .apply(RequestOptions().centerInside().override(itemSize, columnWidth).dontTransform())
                                            .into(holder.imageView)
                                }
                            }
                        }
                    }
                    // Stored so onViewRecycled can cancel it. Only this SAF branch sets the tag.
                    holder.itemView.setTag(R.id.item_tag_job, job)
                }
            } else {
                val file = File(item.path)
                // File.length() gives 0 for a missing file. That value is then the key for the
                // export check below.
                fileSize = file.length()
                Glide.with(context!!)
                        .load(file)
                        .apply(RequestOptions()
                                .override(itemSize, columnWidth)
                                .centerCrop())
                        .into(holder.imageView)
            }
            // A file counts as exported when exportManager contains its size. With showFileSize
            // on, the label always shows the formatted item.size, plus the exported text when it
            // applies. With it off, the label appears only for exported files.
            if (listMode == 0 && holder.tipsView != null) {
                holder.tipsView!!.visibility = if (exportManager.contains(fileSize)) View.VISIBLE else View.INVISIBLE
                val isExported = exportManager.contains(fileSize)
                if (Preferences.getInstance().showFileSize()) {
                    holder.tipsView!!.visibility = View.VISIBLE
                    var s = Tools.getFileSize(item.size)
                    s += if (isExported) {
                        "  " + context!!.getString(R.string.exported)
                    } else {
                        ""
                    }
                    holder.tipsView!!.text = s
                } else {
                    if (isExported) {
                        holder.tipsView?.setText(R.string.exported)
                        holder.tipsView?.visibility = View.VISIBLE
                    } else {
                        holder.tipsView?.visibility = View.INVISIBLE
                    }
                }
            }
            // Audio cells hide tipsView and take the sender and time from the Voice found for the
            // path; when none is found, they fall back to the formatted item.time and an empty
            // sender. The avatar is circle-cropped. Without an avatar, category 100 gets the voice
            // icon and other categories have their image cleared.
            if (type == 3) {
                holder.tipsView!!.visibility = View.GONE
                val voice: Voice? = FileHelper.getVoice(item.path)
                var sender = ""
                var label: String? = ""
                if (voice != null) {
                    sender = voice.alias
                    label = voice.sendTime
                } else {
                    label = Tools.formatTime(item.time)
                }
                if (!TextUtils.isEmpty(sender)) {
                    holder.senderView?.text = sender
                    holder.senderView?.setBackgroundResource(R.drawable.audio_rb_shape_bg)
                } else {
                    holder.senderView?.text = ""
                    holder.senderView?.setBackground(null)
                }
                holder.labelView?.setText(label)
                if (voice != null && !TextUtils.isEmpty(voice.avatar)) {
                    Glide.with(context!!)
                            .load(voice.avatar)
                            .apply(RequestOptions.bitmapTransform(CircleCrop()))
                            .into(holder.imageView)
                } else {
                    if (item.category == 100) {
                        Glide.with(context!!).load(R.drawable.ic_voice).apply(RequestOptions.bitmapTransform(CircleCrop())).into(holder.imageView)
                    } else {
                        holder.imageView.setImageBitmap(null)
                    }
                }
                // The export badge is used only for types where Tools.isExportType is false and
                // the size is known to exportManager.
                if (!Tools.isExportType(type) && exportManager.contains(item.size)) {
                    holder.typeIcon?.setImageResource(R.drawable.ic_export_theme)
                } else {
                    holder.typeIcon?.setImageResource(R.drawable.ic_audio_small)
                }
            }
            // The checkbox and mask always follow item.selected here, since recycled cells may
            // still show another item's state.
            if (multiSelect) {
                holder.checkBox.isSelected = item.selected
                holder.checkBox.visibility = View.VISIBLE
                ViewHelper.setVisibility(holder.imageMask, item.selected)
            } else {
                holder.imageMask.visibility = View.GONE
                holder.checkBox.visibility = View.GONE
            }
        }
    }

    /**
     * Cancel just scrolls the grid back to the top.
     */
    override fun onCancel() {
        Tools.scrollToTop(recyclerView)
    }

    /**
     * Registers with EventBus before anything else, reads type, and for type 3 adds the mini
     * player. It then takes the items from ClipBoard, sets up the four-column grid and adapter,
     * and, for the scanned folder types only, starts the folder scan.
     */
    override fun initViews(root: View) {
        EventBus.getDefault().register(this)
        if (getArguments() != null) {
            type = requireArguments().getInt("type", 0)
        }
        if (type == 3) {
            val bottomLayout = findView(R.id.bottom_fragment_container)
            bottomLayout.visibility = View.VISIBLE
            miniPlayerFragment = MiniPlayerFragment.newInstance(type)
            val transaction = requireFragmentManager().beginTransaction()
            transaction.add(R.id.bottom_fragment_container, miniPlayerFragment)
                    .commitAllowingStateLoss()
            // The posted runnable runs after initViews returns, so the items added from ClipBoard
            // below are already in the live list it sends as the play list.
            bottomLayout.post { EventBus.getDefault().post(PlayEvent(ActionType.INIT_PLAY_LIST, 3, items)) }
        }
        toolbar = findView(R.id.toolbar) as MenuToolbar
        swipeLayout = root.findViewById(R.id.swipe)
        swipeLayout.setColorSchemeResources(R.color.pa_color_1, R.color.pa_color_2, R.color.pa_color_3, R.color.pa_color_4)
        // Pull-to-refresh is turned off; the layout is only used for its colours here.
        swipeLayout.setEnabled(false)
        recyclerView = root.findViewById(R.id.recycler_view)
        ViewHelper.setPadding(recyclerView, resources.getDimension(R.dimen.page_margin).toInt())
        val fastScroller: BaseRecyclerViewFastScroller = root.findViewById<RecyclerViewFastScroller>(R.id.fast_scroller)
        fastScroller.setRecyclerView(recyclerView)
        // ClipBoard.items is consumed once: copied into items, then cleared, so a later page does
        // not get the same data again.
        items.addAll(ClipBoard.items)
        ClipBoard.items.clear()
        // Four columns, matching the adapter's quarter-screen columnWidth.
        val layoutManager: LinearLayoutManager = NpaGridLayoutManager(context, 4)
        layoutManager.setRecycleChildrenOnDetach(true)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.addItemDecoration(GridSpaceDecoration(4, 4, false))
        adapter = GridAdapter(context, items, type)
        recyclerView.setAdapter(adapter)
        // The fragment's single listener: selection changes only recount, and entering or leaving
        // multi-select rebuilds the toolbar.
        adapter.setListener(object : ActionListener {
            override fun onBlockChosen(block: Block) {
                updateSelectBar()
            }

            override fun onItemChosen(item: Item) {
                updateSelectBar()
            }

            override fun onActionDone() {
                updateToolbar()
            }

            override fun onRefresh() {
                updateToolbar()
            }
        })
        // The advanced page's entries list their folders: folders, item type and title by entry.
        val scan = mapOf(10001 to Triple(FileConfig.WECHAT_CACHED_IMAGE_PATH, 105, R.string.wechat_conv_images),
                10002 to Triple(FileConfig.WECHAT_AVATAR_PATH, 114, R.string.wechat_avatars),
                10003 to Triple(FileConfig.WECHAT_EMOJI_PATH, 116, R.string.wechat_emoji))[type] ?: return
        headerView.findViewById<Toolbar>(R.id.title_bar).setTitle(scan.third)
        CoroutineScope(Dispatchers.IO).launch {
            // Every file but .nomedia, empty ones too; emoji keep only their "_cover" files.
            val found = Tools.findItems(scan.first, -1, -1, 100, scan.second) {
                it.name != ".nomedia" && (type != 10003 || it.name.endsWith("_cover")) }
            launch(Dispatchers.Main) {
                // The scan may finish after the fragment has gone, so its results are dropped
                // then.
                if (!isFragmentAlive) return@launch
                // An empty scan hides the content; otherwise the results are appended to the
                // shared list and the grid is redrawn.
                if (found.isEmpty()) setContentHidden(true) else { items.addAll(found); adapter.notifyDataSetChanged() }
            }
        }
    }

    /**
     * When multi-select is on, the first call leaves it and returns true instead of deferring to
     * the base class. The isInitialized check covers calls made before initViews has created the
     * adapter.
     */
    override fun isLazyLoad(): Boolean {
        if (::adapter.isInitialized) {
            if (adapter.isMultiSelect) {
                adapter.onActionDone()
                return true
            }
        }
        return super.isLazyLoad()
    }

    /**
     * The button's selected state is the current mode: on means everything is selected, so a click
     * clears all; otherwise it selects all. updateSelectBar then recomputes the count and size.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.select_btn_iv) {
            Analytics.getInstance().onEventWithParam("select_all", Tools.getTab(type))
            if (selectAllButton.isSelected) {
                selectTitleView.setText(R.string.select_all)
                selectAllButton.isSelected = false
                adapter.deselectAll(true)
            } else {
                selectTitleView.setText(R.string.select_none)
                selectAllButton.isSelected = true
                adapter.selectAll()
            }
            updateSelectBar()
        }
    }

    /**
     * Pairs with the register in initViews, so onEvent stops receiving messages once the view is
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }
}
