/*
 * Scans a source for items and arranges them into blocks for a list adapter. A subclass implements
 * prepareSource to collect items, usually by walking folders with scanDirectory. scanDirectory
 * sends SAF tree URIs to scanDocumentTree and plain paths to File listing, and hands each file to
 * the scanFile or scanDocumentFile hooks. execute runs three steps in order: a start notice on the
 * main thread, the scan on the IO dispatcher, then publishResult back on main. The single Blocks
 * instance is cleared and refilled in place on each build.
 */
package com.seldetor.trace.scan

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.seldetor.core.utils.LogUtils
import com.seldetor.trace.ads.AdManager
import com.seldetor.trace.adapter.BlockAdapter
import com.seldetor.trace.model.Block
import com.seldetor.trace.model.Blocks
import com.seldetor.trace.model.Filters
import com.seldetor.trace.model.Item
import com.seldetor.trace.model.Items
import com.seldetor.trace.saf.SafDocument
import com.seldetor.trace.utils.ArrayUtils
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.Tools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Collections
import java.util.Comparator

abstract class BlockScanner<T>(
    open val context: Context?,
    private val adapter: BlockAdapter,
    private val listener: ScanListener?
) {
    open val type: Int = -1
    /**
     * Returned by getBlocks and rewritten in place by every build, so anyone holding this
     * reference sees later rebuilds.
     */
    private val blocks = Blocks()
    /**
     * Source list for builds; subclasses fill it during prepareSource through getItems.
     */
    private val items: Items = Items()

    interface ScanListener {
        fun onScanStarted()
        fun onScanFinished(count: Int)
    }

    /**
     * Only the grouped path goes through fillBlocks, so onBlocksBuilt runs for any mode except 1.
     */
    fun buildBlocks(mode: Int): Blocks {
        // Mode 1 puts every item into a single block; otherwise items are grouped by day.
        return if (mode == 1) {
            buildUngrouped(getBlocks(), getItems().items, null)
        } else {
            fillBlocks(getBlocks(), getItems().items)
        }
    }

    /**
     * Builds without a filter, then passes the same filled instance to the onBlocksBuilt hook.
     */
    fun fillBlocks(localBlocks: Blocks, localItems: List<Item>): Blocks {
        val result = buildByDay(localBlocks, localItems, noFilters())
        onBlocksBuilt(result)
        return result
    }

    /**
     * Looks up the filter at key 1 and reads its entry at position. A null filter set, a missing
     * filter, empty data or a missing entry all count as checked. For example, if entry 2 has
     * check false, position 2 returns false.
     */
    open fun isItemChecked(filters: Filters?, position: Int): Boolean {
        if (filters == null) return true
        val filter = filters[1]
        if (filter == null || filter.data.size == 0) {
            return true
        }
        return filter.data[position]?.check ?: true
    }

    abstract fun prepareSource()

    /**
     * prepareSource must fill the items before buildBlocks reads them.
     */
    open fun scan(): Blocks {
        prepareSource()
        return buildBlocks(0)
    }

    open fun onBlocksBuilt(result: Blocks) {}

    /**
     * Each withContext finishes before the next starts, so publishResult only runs after scan has
     * returned.
     */
    suspend fun execute() {
        withContext(Dispatchers.Main) {
            notifyStarted()
        }
        withContext(Dispatchers.IO) {
            scan()
        }
        withContext(Dispatchers.Main) {
            publishResult()
        }
    }

    open fun getBlocks(): Blocks {
        return blocks
    }

    /**
     * Always null, so callers that pass it skip all filtering.
     */
    fun noFilters(): Filters? {
        LogUtils.d("filter# without filter! $this")
        return null
    }

    open fun getItems(): Items {
        return items
    }

    /**
     * The count is the number of items that passed the filter, taken from the flat list in blocks.
     */
    open fun publishResult() {
        listener?.onScanFinished(getBlocks().items.size)
        adapter.update(getBlocks())
        reportCompletion()
    }

    open fun notifyStarted() {
        listener?.onScanStarted()
    }

    /**
     * level is used as the filter position. With noFilters the check always passes, so only an
     * empty path stops here. Subfolders recurse with the same level and depth.
     */
    open fun scanDirectory(dirPath: String, level: Int, depth: Int) {
        if (TextUtils.isEmpty(dirPath) || !isItemChecked(noFilters(), level)) {
            return
        }
        if (useSaf() && SafHelper.getInstance().isSafUri(dirPath)) {
            scanDocumentTree(dirPath, level, depth)
            return
        }
        val dir = File(dirPath)
        if (dir.exists() && dir.isDirectory) {
            // A folder whose path ends in .tmp is skipped together with everything under it.
            if (dirPath.endsWith(".tmp") || shouldSkipDir(dirPath)) {
                return
            }
            // children is checked for emptiness before the loop dereferences it.
            val children = dir.listFiles()
            if (ArrayUtils.isEmpty(children)) {
                return
            }
            for (child in children!!) {
                if (child.isFile) {
                    scanFile(child, level, depth)
                } else {
                    scanDirectory(child.path, level, depth)
                }
            }
        }
    }

    open fun shouldSkipDir(dirPath: String?): Boolean {
        return false
    }

    open fun useSaf(): Boolean {
        return true
    }

    /**
     * Child folders go back through scanDirectory, so the SAF check and the .tmp and skip rules
     * apply at every level.
     */
    open fun scanDocumentTree(treeUriString: String, level: Int, depth: Int) {
        if (TextUtils.isEmpty(treeUriString)) {
            return
        }
        val document = SafDocument.fromUri(context!!, Uri.parse(treeUriString))
        if (document.exists() && document.isDirectory) {
            if (treeUriString.endsWith(".tmp") || shouldSkipDir(treeUriString)) {
                return
            }
            val children = document.listFiles()
            if (ArrayUtils.isEmpty(children)) {
                return
            }
            for (child in children!!) {
                if (child.isFile) {
                    scanDocumentFile(child, level, depth)
                } else {
                    // Child folders without a URI are left out of the walk.
                    if (child.getUri() != null) {
                        scanDirectory(child.getUri().toString(), level, depth)
                    }
                }
            }
        }
    }

    open fun scanFile(file: File, level: Int, depth: Int) {}

    open fun scanDocumentFile(file: SafDocument, level: Int, depth: Int) {}

    /**
     * Runs after the adapter has been updated with the new blocks.
     */
    private fun reportCompletion() {
        AdManager.getInstance().loadNativeAds(
            "493fb6ff2738c04817",
            context,
            adapter
        )
    }

    companion object {
        /**
         * Sorts the caller's list in place, then clears both parts of blocks. Each item that
         * passes the filter goes into a block keyed by its day offset, type and category. It is
         * also added to the flat list in newest-first order.
         */
        fun buildByDay(blocks: Blocks, localItems: List<Item>, filters: Filters?): Blocks {
            // Keeps the legacy sort so an inconsistent comparator does not throw.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true")
            Collections.sort(localItems, getTimeComparator())
            blocks.blocks.clear()
            blocks.items.clear()
            for (item in localItems) {
                if (!matchesFilter(filters, item)) continue
                val dayStart = Tools.getDayOffset(item.time)
                Block.addItem(blocks.blocks, dayStart, item.type, item.category, item)
                blocks.items.add(item)
            }
            return blocks
        }

        fun buildUngrouped(blocks: Blocks, localItems: List<Item>, filters: Filters?): Blocks {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true")
            Collections.sort(localItems, getTimeComparator())
            blocks.blocks.clear()
            blocks.items.clear()
            for (item in localItems) {
                if (!matchesFilter(filters, item)) continue
                // A constant key puts every item under the same block key, so only type and
                // category separate them.
                val sortKey = 0
                Block.addItem(blocks.blocks, sortKey, item.type, item.category, item)
                blocks.items.add(item)
            }
            return blocks
        }

        fun getTimeComparator(): Comparator<in Item> {
            return newestFirstComparator
        }

        /**
         * Returns 1 when d1 is older. For times 5 and 9, compare(5, 9) is 1, so 9 sorts first and
         * the newest item leads.
         */
        private fun compareByTime(d1: Item, d2: Item): Int {
            return when {
                d1.time < d2.time -> 1
                d1.time == d2.time -> 0
                else -> -1
            }
        }

        /**
         * Returns 1 when d1 is smaller, which orders the largest items first.
         */
        private fun compareBySize(d1: Item, d2: Item): Int {
            return when {
                d1.size < d2.size -> 1
                d1.size == d2.size -> 0
                else -> -1
            }
        }

        /**
         * Same rule as isItemChecked, but the entry is looked up by the item's category, not by a
         * position.
         */
        private fun matchesFilter(filters: Filters?, item: Item): Boolean {
            if (filters == null) return true
            val filter = filters[1]
            if (filter == null || filter.data.size == 0) {
                return true
            }
            return filter.data[item.category]?.check ?: true
        }

        private val newestFirstComparator = Comparator<Item> { item1, item2 ->
            compareByTime(item1, item2)
        }
        private val docTimeComparator = Comparator<SafDocument> { doc1, doc2 ->
            compareDocByModified(doc1, doc2)
        }
        private val fileTimeComparator = Comparator<File> { f1, f2 ->
            compareFileByModified(f1, f2)
        }
        private val largestFirstComparator = Comparator<Item> { item1, item2 ->
            compareBySize(item1, item2)
        }

        /**
         * A negative diff means doc1 was modified earlier, so it sorts after doc2, putting the
         * newest document first.
         */
        private fun compareDocByModified(doc1: SafDocument, doc2: SafDocument): Int {
            val diff = doc1.lastModified() - doc2.lastModified()
            return when {
                diff == 0L -> 0
                diff < 0L -> 1
                else -> -1
            }
        }

        /**
         * Same newest-first rule as compareDocByModified, applied to plain files.
         */
        private fun compareFileByModified(file1: File, file2: File): Int {
            val diff = file1.lastModified() - file2.lastModified()
            return when {
                diff == 0L -> 0
                diff < 0L -> 1
                else -> -1
            }
        }
    }
}
