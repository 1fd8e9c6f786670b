/*
 * Scans for cleanable items, shows them in a selectable list with a running byte total, and
 * deletes the selected ones. On initData, scanItems asks the scanner for an expected count, then
 * registers a listener that adds each reported item with a positive size, marks it selected and
 * grows the counter. Once every expected detail has arrived, the clean button is enabled or a
 * status tip is shown. Pressing the button hands a copy of the list to an AsyncTask that deletes
 * paths on the IO dispatcher and reports freed bytes and finished items back to the UI thread,
 * where the counter shrinks and rows are removed.
 */
package com.seldetor.trace.clean2

import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.seldetor.core.analytics.Analytics
import com.seldetor.core.ui.BaseFragment
import com.seldetor.core.utils.LogUtils
import com.seldetor.core.utils.ViewHelper
import com.seldetor.trace.config.FileConfig
import com.seldetor.trace.event.ActionType
import com.seldetor.trace.event.EventMessage
import com.seldetor.trace.model.CleanItem
import com.seldetor.trace.theme.ThemeManager
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.ToastUtils
import com.seldetor.trace.utils.Tools
import com.seldetor.trace.widget.CounterView
import com.seldetor.trace.widget.WaveView
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager
import com.seldetor.trace.widget.recyclerview.animation.animator.NoAnimationItemAnimator
import com.ixvomex.trace_wechat.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus

class CleanFragment : BaseFragment(), View.OnClickListener {
    private var waveView: WaveView? = null
    private var counterView: CounterView? = null
    private lateinit var cleanButton: View
    private var tipsView: TextView? = null
    private lateinit var cleanRecyclerView: RecyclerView
    private var adapter: CleanAdapter? = null
    /**
     * The same list instance is given to the adapter in initViews, and startClean checks it to
     * decide whether there is anything to clean.
     */
    private val items: MutableList<CleanItem> = ArrayList()
    private val scanner = CleanManager()

    override fun onClick(v: View) {
        when (v.id) {
            R.id.clean_btn -> startClean()
            R.id.clean_hidden_files -> deleteHiddenFiles()
            else -> {
            }
        }
    }

    /**
     * The qualified call is required because this anonymous object's own method has the same name
     * and signature, so an unqualified call would recurse.
     */
    private val selectionListener: CleanAdapter.SelectionListener = object : CleanAdapter.SelectionListener {
        override fun onSelectionChanged(length: Long, selected: Boolean) {
            this@CleanFragment.onSelectionChanged(length, selected)
        }
    }

    /**
     * Nothing happens on an empty list. The progress shown here is dismissed in onPostExecute, and
     * the task copies the list, so later changes to items do not affect a running deletion.
     */
    private fun startClean() {
        if (!items.isEmpty()) {
            showProgress(getString(R.string.cleaning))
            Analytics.getInstance().onEvent("clean")
            CleanTask(this@CleanFragment, items).execute()
        }
    }

    /**
     * The done toast is shown before any deletion runs. For each configured root that is a
     * readable directory, only direct children that are hidden regular files are deleted;
     * subdirectories are not descended into.
     */
    private fun deleteHiddenFiles() {
        ToastUtils.showShortToast(context, R.string.clean_done)
        val hiddenPaths = FileConfig.SD_ROOT_PATH
        for (hiddenPath in hiddenPaths) {
            val file = File(hiddenPath)
            if (file.canRead() && file.exists() && file.isDirectory) {
                val files = file.listFiles()
                for (f in files) {
                    if (f.isFile && f.isHidden) {
                        FileUtils.deleteAll(f)
                    }
                }
            }
        }
    }

    /**
     * Keeps the counter in step with checkboxes. Selecting a 2048-byte item from 0 gives 2048 and
     * enables the button; deselecting it returns the count to 0 and disables the button.
     */
    private fun onSelectionChanged(length: Long, selected: Boolean) {
        if (selected) {
            counterView!!.addCount(length)
        } else {
            counterView!!.subtractCount(length)
        }
        cleanButton.isEnabled = counterView!!.count > 0
    }

    private fun onNavigationClick(view: View) {
        val activity = requireActivity()
        activity.onBackPressed()
    }

    /**
     * When loadItems reports zero, no listener is set and no scan starts, so the button keeps its
     * layout state.
     */
    private fun scanItems() {
        val context = requireContext()
        val total = scanner.loadItems(context)
        if (total > 0) {
            scanner.setListener(object : CleanListener() {
                // Decremented once per onDetail, including zero-size items, so with total 3 the
                // third detail triggers updateCleanButton.
                private var remaining = total

                override fun onProgress(delta: Long) {
                    updateCount(delta)
                }

                // Items of size 0 are counted but not added. The row is patched directly only when
                // findViewByPosition finds it on screen: its spinner is hidden, its box checked
                // and its size shown.
                override fun onDetail(position: Int, payload: Int, detail: CleanItem) {
                    dismissProgress()
                    if (detail.size > 0) {
                        adapter!!.addItem(detail)
                        detail.selected = true
                        val recyclerView = cleanRecyclerView
                        val layoutManager = recyclerView.layoutManager
                        val itemView = layoutManager!!.findViewByPosition(detail.pos)
                        if (itemView != null) {
                            val holder = itemView.getTag(R.id.item_tag_holder) as CleanAdapter.ItemHolder
                            ViewHelper.setVisibility(holder.progress, false)
                            holder.checkbox.isSelected = true
                            holder.size.text = Tools.getFileSize(detail.size)
                        }
                    }
                    remaining--
                    if (remaining == 0) updateCleanButton()
                }

                private fun updateCount(delta: Long) {
                    counterView!!.addCount(delta)
                }
            })
            scanner.startClean(this.context)
        }
    }

    /**
     * With a zero total, the button stays disabled and the status tip replaces it.
     */
    private fun updateCleanButton() {
        if (counterView!!.count > 0) {
            cleanButton.isEnabled = true
        } else {
            cleanButton.isEnabled = false
            tipsView!!.setText(R.string.clean_status)
            tipsView!!.visibility = View.VISIBLE
        }
    }

    override fun initViews(view: View) {
        waveView = view.findViewById(R.id.wave_view)
        ThemeManager.getInstance().applyBackground(waveView)
        counterView = view.findViewById(R.id.counter_view)
        cleanRecyclerView = view.findViewById(R.id.clean_item_list)
        adapter = CleanAdapter(context, items)
        adapter!!.setSelectionListener(selectionListener)
        cleanRecyclerView.setLayoutManager(NpaLinearLayoutManager(context))
        // Before Android R, a no-animation item animator is installed; from R on, the default
        // animator stays.
        if (!Tools.sinceAndroidR()) {
            cleanRecyclerView.setItemAnimator(NoAnimationItemAnimator())
        }
        cleanRecyclerView.setAdapter(adapter)
        tipsView = view.findViewById(R.id.clean_tips)
        cleanButton = view.findViewById(R.id.clean_btn)
        cleanButton.setOnClickListener(this)
        val experienceButton = view.findViewById<View>(R.id.clean_hidden_files)
        experienceButton.setOnClickListener(this)
    }

    override fun createHeaderView(inflater: LayoutInflater, container: ViewGroup): View {
        val header = inflater.inflate(R.layout.title_bar, container, false) as Toolbar
        header.setNavigationOnClickListener { view -> onNavigationClick(view) }
        header.setTitle(R.string.clean)
        return header
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?,
                                   savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_clean, container, false)
    }

    override fun initData() {
        scanItems()
    }

    /**
     * The fragment reference is held for the whole run; deleteItem stops early once the activity
     * is no longer active.
     */
    private class CleanTask(private val fragment: CleanFragment?, list: List<CleanItem>) : AsyncTask<Void, Any, Void>() {
        private val items: MutableList<CleanItem> = ArrayList(list)
        private var startTime: Long = 0

        override fun onPreExecute() {
            super.onPreExecute()
            startTime = System.currentTimeMillis()
        }

        /**
         * Items are walked from the last index to the first. Each selected item is deleted on IO
         * and awaited before the next, so deletions run one at a time. runBlocking blocks this
         * background thread, not the UI thread.
         */
        override fun doInBackground(vararg params: Void): Void? {
            runBlocking {
                for (i in items.indices.reversed()) {
                    val item = items[i]
                    if (item.selected) {
                        async(Dispatchers.IO) { deleteItem(item) }.await()
                        publishProgress(item)
                    }
                }
            }
            return null
        }

        /**
         * A path is either a SAF tree URI or a plain file path, and empty paths are skipped. Size
         * is read before deleting and published only on success. When the activity stops being
         * active, the remaining paths of this item are left untouched.
         */
        private fun deleteItem(item: CleanItem) {
            for (path in item.paths) {
                val activity = fragment!!.activity
                if (!Tools.isActiveActivity(activity)) return
                if (TextUtils.isEmpty(path)) continue
                if (SafHelper.getInstance().isSafUri(path)) {
                    val docFile = DocumentFile.fromTreeUri(activity!!, Uri.parse(path))
                    val fileSize = docFile!!.length()
                    if (docFile.delete()) {
                        publishProgress(fileSize)
                    }
                } else {
                    val file = File(path)
                    val fileSize = file.length()
                    if (file.delete()) {
                        publishProgress(fileSize)
                    }
                }
            }
        }

        /**
         * A CleanItem value marks a finished item and a Long marks freed bytes. Only group items
         * lose their rows: expanded ones through removeGroup, collapsed ones through removeItem.
         * Adapter exceptions are printed and ignored.
         */
        override fun onProgressUpdate(vararg values: Any?) {
            val o = values[0]!!
            if (o is CleanItem) {
                if (o.group) {
                    try {
                        if (o.expand) {
                            fragment!!.adapter!!.removeGroup(o)
                        } else {
                            LogUtils.d("#clean " + o.title)
                            fragment!!.adapter!!.removeItem(o)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (o is Long) {
                LogUtils.d("#clean subtractCount $o")
                // For example, deleting files of 500 and 1500 bytes from a total of 3000 leaves
                // 1000 until onPostExecute runs.
                fragment!!.counterView!!.subtractCount(o)
            }
        }

        /**
         * When the fragment is still attached, the counter is reset to 0 whatever was freed, the
         * button hidden, the done tip shown, and a REFRESH event posted. Then the progress from
         * startClean is dismissed.
         */
        override fun onPostExecute(aVoid: Void?) {
            LogUtils.profiler("#clean finish", startTime)
            if (fragment != null && fragment.activity != null) {
                fragment.counterView!!.setCount(0)
                ViewHelper.setVisibility(fragment.cleanButton, false)
                fragment.tipsView!!.setText(R.string.clean_done)
                fragment.tipsView!!.visibility = View.VISIBLE
                EventBus.getDefault().post(EventMessage(ActionType.REFRESH))
                fragment.dismissProgress()
            }
        }
    }
}
