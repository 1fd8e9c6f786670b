/*
 * Scans configured image cache directories on a background task and publishes the images it finds
 * as blocks to a BlockAdapter, refreshing an on-disk item cache. doInBackground first loads the
 * small and full caches and publishes them, then decides from scanType and the last scan time
 * whether to rescan. A rescan calls scanImages, which walks several fixed path lists through the
 * base scanner; onSafFile and onFile filter each visited file into foundItems. Large cached-image
 * directories are split into chunks of 30 folders: the first chunk is scanned and published right
 * away, and the remaining chunks run on the shared 15-thread executor and are collected through
 * the completion service. loadFilters must run before scanning, because it sets the size bounds
 * and flags that every filter check reads.
 */
package com.seldetor.trace.scan

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.seldetor.core.utils.LogUtils
import com.seldetor.trace.ads.AdManager
import com.seldetor.trace.adapter.BlockAdapter
import com.seldetor.trace.config.FileConfig
import com.seldetor.trace.filter.FilterManager
import com.seldetor.trace.filter.IdPredicate
import com.seldetor.trace.model.Blocks
import com.seldetor.trace.model.Filters
import com.seldetor.trace.model.Item
import com.seldetor.trace.model.Items
import com.seldetor.trace.model.Range
import com.seldetor.trace.saf.SafDocument
import com.seldetor.trace.utils.ArrayUtils
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.Preferences
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.Tools
import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CompletionService
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class ImageScanTask(context: Context, adapter: BlockAdapter, listener: BaseScanTask.ScanListener?, type: Int) : BaseScanTask() {
    /**
     * Flags read from filter group 2 in loadFilters; they turn on thumbnail-only names, the
     * cached-image pass, the OA path pass and social media collection.
     */
    private var filterWechatThumb = false
    private var filterWechatCached = false
    private var filterOaCache = false
    private var updateThumbnails = false
    /**
     * A single pool shared by every chunked directory scan in this task, and shut down at the end
     * of scanImages.
     */
    private val executor = Executors.newFixedThreadPool(15)
    /**
     * Wraps the executor so that take() returns chunk results in the order they finish, not the
     * order they were submitted.
     */
    private val completionService: CompletionService<List<Item>> = ExecutorCompletionService(executor)
    /**
     * Lower size bound in bytes, exclusive; it defaults to 32 KiB (32768) until a filter replaces
     * it.
     */
    private var minLength = (1024 * 32).toLong()
    /**
     * Upper size bound in bytes, inclusive; -1 means no upper bound.
     */
    private var maxLength: Long = -1
    /**
     * Lets the moments media collector apply the same size bounds as the scan itself.
     */
    private val sizeChecker = IdPredicate { isSizeAccepted(it) }

    init {
        scanType = type
        this.context = context
        blockStore = adapter
        this.listener = listener
    }

    /**
     * Size 32768 with the default min is rejected, 32769 passes; with min 51200 and max 204800,
     * size 204800 passes and 204801 fails.
     */
    private fun isSizeAccepted(size: Long): Boolean {
        return if (maxLength == -1L) size > minLength else size > minLength && size <= maxLength
    }

    /**
     * Forwards the current size bounds to the document walker and uses isDocumentAccepted as its
     * per-file filter.
     */
    private fun scanDocumentPaths(paths: List<String>): List<Item> {
        return Tools.findDocumentItems(context, paths, minLength, maxLength, 100, 105) { file ->
            isDocumentAccepted(file)
        }
    }

    /**
     * The suffix checks are case-sensitive because the raw name is used, unlike the lowercased
     * checks in onSafFile.
     */
    private fun isDocumentAccepted(file: SafDocument): Boolean {
        return file.getName().let { name ->
            if (name.endsWith(".temp") || name.endsWith("jpg_hevc")) {
                false
            } else if (filterWechatThumb) {
                name.startsWith("th_")
            } else {
                true
            }
        }
    }

    /**
     * The plain-file counterpart of scanDocumentPaths, with the same bounds and the same name
     * rules through isFileAccepted.
     */
    private fun scanFilePaths(paths: List<String>): List<Item> {
        return Tools.findItems(paths, minLength, maxLength, 100, 105) {
            isFileAccepted(it)
        }
    }

    private fun isFileAccepted(file: File): Boolean {
        return file.name.let{
            if (it.endsWith(".temp") || it.endsWith("jpg_hevc")) {
                false
            } else if (filterWechatThumb) {
                it.startsWith("th_")
            } else {
                true
            }
        }
    }

    /**
     * Clears the results from any earlier run and returns to non-incremental mode before the
     * filters are reloaded; doInBackground calls this first so that the size bounds are current.
     */
    private fun resetState() {
        foundItems.items.clear()
        resultBlocks.clear()
        reset = false
        loadFilters()
    }

    private fun loadFilters() {
        val filters = getFilters()
        if (filters != null) {
            // Only the first checked entry of filter group 0 sets the size bounds; if nothing is
            // checked, the defaults or previous bounds stay.
            val item = filters.getCheckedItem(0)
            item?.let { filter ->
                when (val id = filter.id) {
                    // The range is in KiB: start 50 and end 200 give min 51200 and max 204800
                    // bytes.
                    1 -> {
                        val range = filter.value as Range
                        minLength = (range.start * 1024).toLong()
                        maxLength = (range.end * 1024).toLong()
                    }
                    // Upper bound only: a value of 500 gives min 0 and max 512000, so any
                    // non-empty file up to that size passes.
                    2 -> {
                        minLength = 0L
                        val value = filter.value as Int
                        maxLength = (value * 1024).toLong()
                    }
                    else -> {
                        // Lower bound only; maxLength keeps whatever value it already had.
                        val value = filter.value as Int
                        minLength = (value * 1024).toLong()
                    }
                }
            }

            filterWechatThumb = filters.getChecked(2, 0)
            filterWechatCached = filters.getChecked(2, 3)
            filterOaCache = filters.getChecked(2, 2)
            updateThumbnails = filters.getChecked(2, 4)

            LogUtils.d("#filter load#picture update, min: " + minLength + ", max: " + maxLength
                + ", sc1(th_): " + filterWechatThumb + ", sc2(oa_cache):" + filterOaCache)
        }
    }

    /**
     * The scan order is the fixed path lists first, then one publish of everything found so far,
     * and then the large chunked cached-image directories, whose results only reach foundItems.
     */
    private fun scanImages(exist: HashSet<String>) {
        if (this.isCancelled) return

        // Clears the ad slots before new blocks are built, so ads are placed again against the
        // fresh block layout.
        blockStore.mixAdPositions.clear()

        val t = System.nanoTime()

        LogUtils.profiler("#picture scan images begin, $t")

        scanQqAndTimImages()

        // scan wechat work image directory
        for (path in FileConfig.WXWORK_IMAGE_CACHE_PATH) {
            scanDocumentTree(path, 350, 351)
        }

        val thumbnailStart = System.nanoTime()
        for (path in FileConfig.WECHAT_VIDEO_THUMBNAIL_PATH) {
            scanDocumentTree(path, 100, 105)
        }

        LogUtils.profiler("#picture scan WECHAT_VIDEO_THUMBNAIL finish, duration: " +
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - thumbnailStart) / 1000.0f + " s , " +
                "find image count = " + foundItems.items.size + " finally")

        // The OA path list is scanned only when its filter flag is set.
        if (filterOaCache) {
            for (path in FileConfig.WECHAT_OA_IMAGE_PATH) {
                scanDocumentTree(path, 100, 119)
            }
        }

        if (this.isCancelled) return

        // Nothing is published when no item was found, so the adapter keeps showing the cached
        // blocks.
        if (foundItems.items.size > 0) {
            // In incremental mode only paths not yet in exist are appended. For example, exist {a,
            // b} and found [a, b, c] appends [c] and adds c to exist.
            if (reset) {
                val items = ArrayList<Item>()
                for (item in foundItems.items) {
                    if (!exist.contains(item.path)) {
                        items.add(item)
                        exist.add(item.path)
                    }
                }
                // If every found path was already known, the blocks are rebuilt from all found
                // items and not appended.
                if (items.size > 0) {
                    appendItems(resultBlocks, items)
                } else {
                    // all duplicate
                    buildBlocksAuto(resultBlocks, foundItems.items)
                }
            } else {
                buildBlocksAuto(resultBlocks, foundItems.items)
            }

            publishProgress(resultBlocks)
        }

        if (filterWechatCached) {
            val paths = FileConfig.WECHAT_CACHED_IMAGE_PATH
            if (paths.isNotEmpty()) {
                for (path in paths) {
                    // Each configured entry may be a SAF tree URI or a filesystem path, and the
                    // two go to separate walkers.
                    if (SafHelper.getInstance().isSafUri(path)) {
                        scanSafTree(exist, path)
                    } else {
                        scanFileDirectory(exist, path)
                    }
                }
            }
        }
        if (updateThumbnails) {
            FriendCircleScanTask.Companion.collectSnsMedia(context, foundItems, sizeChecker)
        }

        // Shutting down here lets tasks already submitted finish, but later submissions to this
        // executor are rejected.
        if (!executor.isShutdown) {
            executor.shutdown()
        }

        LogUtils.profiler("#picture scan images finish, duration: " +
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t) / 1000.0f + " s , " +
                "find image count = " + foundItems.items.size + " finally")

        // The timestamp is written only after a scan that was not cancelled, since cancellation
        // returns earlier.
        Preferences.getInstance().putLong("pic_last_sync_time", System.currentTimeMillis())
    }

    private fun scanQqAndTimImages() {
        for (path in FileConfig.QQ_CACHED_IMAGE_PATH) {
            scanDocumentTree(path, 200, 204)
        }
        for (path in FileConfig.TIM_CACHED_IMAGE_PATH) {
            scanDocumentTree(path, 300, 302)
        }
    }

    /**
     * future.get() blocks the calling thread, so the first 30 folders finish and are published
     * before any other chunk is submitted. Any failure is printed and swallowed, and the caller
     * goes on with the remaining chunks.
     */
    private fun collectDocumentTop(documents: Array<SafDocument>, existPaths: HashSet<String>, t: Long) {
        val future = executor.submit<List<Item>> {
            scanDocumentBatch(documents)
        }
        try {
            val pathList = future.get()
            if (pathList.isNotEmpty()) {
                LogUtils.d("#picture scan top finish, duration: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t) / 1000.0f + " s , " +
                    "find image count = " + pathList.size)

                // Every item goes into foundItems, but in incremental mode only those with unknown
                // paths go into the visible blocks.
                foundItems.items.addAll(pathList)
                if (reset) {
                    val items = ArrayList<Item>()
                    for (item in pathList) {
                        if (!existPaths.contains(item.path)) {
                            items.add(item)
                        }
                    }
                    if (items.size > 0) {
                        appendItems(resultBlocks, items)
                        publishProgress(resultBlocks)
                    }
                } else {
                    // In a non-incremental run the blocks are rebuilt from all of foundItems,
                    // which includes items from the earlier passes in scanImages.
                    buildBlocksAuto(resultBlocks, foundItems.items)
                    publishProgress(resultBlocks)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Covers chunk 0, the folders at index 0 to 29; documents without a URI are skipped, so fewer
     * than 30 paths can be scanned.
     */
    private fun scanDocumentBatch(folders: Array<SafDocument>): List<Item> {
        LogUtils.d("#picture begin to work, " + Thread.currentThread().name + ", [0, 30)")

        val paths = ArrayList<String>(30)
        for (i in 0 until minOf(30, folders.size)) {
            val path = folders[i].getUri()
            path?.let { paths.add(it.toString()) }
        }
        return scanDocumentPaths(paths)
    }

    // scan the first 30 folders with priority
    private fun collectFileTop(files: Array<File>, existPaths: HashSet<String>, t: Long) {
        val future = executor.submit<List<Item>> {
            scanFileBatch(files)
        }
        try {
            val pathList = future.get()
            if (pathList.isNotEmpty()) {
                LogUtils.d("#picture scan top finish, duration: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t) / 1000.0f + " s , " +
                    "find image count = " + pathList.size)

                foundItems.items.addAll(pathList)
                if (reset) {
                    val items = ArrayList<Item>()
                    for (item in pathList) {
                        if (!existPaths.contains(item.path)) {
                            items.add(item)
                        }
                    }
                    if (items.size > 0) {
                        appendItems(resultBlocks, items)
                        publishProgress(resultBlocks)
                    }
                } else {
                    buildBlocksAuto(resultBlocks, foundItems.items)
                    publishProgress(resultBlocks)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Takes chunk 0 by file path; unlike the SAF version, no entry can be skipped.
     */
    private fun scanFileBatch(folders: Array<File>): List<Item> {
        LogUtils.d("#picture begin to work, " + Thread.currentThread().name + ", [0, 30)")

        val paths = ArrayList<String>(30)
        for (i in 0 until minOf(30, folders.size)) {
            paths.add(folders[i].path)
        }

        return scanFilePaths(paths)
    }

    /**
     * Lists the top-level folders of a SAF tree and scans them in chunks of CHUNK_SIZE: chunk 0
     * synchronously and the rest in parallel. The items it finds go to foundItems; it returns
     * early on an empty tree string, a missing or non-directory root, or cancellation.
     */
    private fun scanSafTree(existPaths: HashSet<String>, tree: String) {
        // Installs CallerRunsPolicy instead of the default abort handler for submissions the pool
        // rejects.
        if (executor is ThreadPoolExecutor) {
            executor.rejectedExecutionHandler = ThreadPoolExecutor.CallerRunsPolicy()
        }
        val startTime = System.nanoTime()
        if (TextUtils.isEmpty(tree)) return
        val root = SafDocument.fromUri(context, Uri.parse(tree))
        if (!root.exists() || !root.isDirectory()) return
        val documents = root.listFiles()
        documents?.let { folders ->
            if (folders.isNotEmpty()) {
                if (this.isCancelled) return
                // For example, 75 folders give ceil(75 / 30) = 3 chunks: [0, 30) by
                // collectDocumentTop, and [30, 60) and [60, 75) on the pool.
                val threadCount = ceil(folders.size * 1.0 / CHUNK_SIZE).toInt()
                LogUtils.d("#picture start $threadCount thread to scan, folders.length: ${folders.size}")

                // The sort puts folders in blockTimeComparator order so that the synchronous first
                // chunk covers the folders that order ranks first.
                folders.sortWith(blockTimeComparator)

                // scan the first 30 folders first to show images asap
                collectDocumentTop(folders, existPaths, startTime)

                if (this.isCancelled) return

                // Chunk indices start at 1 because chunk 0 was already handled by
                // collectDocumentTop.
                var j = 1
                while (j < threadCount) {
                    val i = j
                    completionService.submit {
                        scanDocumentChunk(i, folders)
                    }
                    j++
                }

                // Exactly threadCount - 1 results are taken, one for each submitted chunk, so
                // take() never waits for a task that was not submitted.
                var count = 0
                for (i in 1 until threadCount) {
                    try {
                        val future = completionService.take()
                        val pathList = future.get()
                        if (pathList.isNotEmpty()) {
                            count += pathList.size
                            foundItems.items.addAll(pathList)
                            LogUtils.d("#picture scan finish, duration: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) / 1000.0f + " s , " +
                                "find image count = " + pathList.size)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtils.d("#picture meet error when take data")
                        // After the first failed chunk the loop stops, so the results of the
                        // chunks not yet taken are never added.
                        break
                    }
                }

                LogUtils.d("#picture scan wechat chat images finish, duration: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) / 1000.0f + " s , " +
                    "find image count = " + count)
            }
        }
    }

    /**
     * start is chunk * 30 and end is clamped to the array size: chunk 2 of 75 folders covers [60,
     * 75). Chunks are only built for indices below ceil(size / 30), so start is below size
     * whenever this is called from the loops above.
     */
    private fun scanDocumentChunk(chunk: Int, folders: Array<SafDocument>): List<Item> {
        val paths = ArrayList<String>(CHUNK_SIZE)
        val start = chunk * CHUNK_SIZE
        var end = start + CHUNK_SIZE
        end = if (end >= folders.size) folders.size else end
        LogUtils.d("#picture begin to scan, " + Thread.currentThread().name + ", [$start, $end)")
        if (start < end) {
            for (i in start until end) {
                val path = folders[i].getUri()
                path?.let { paths.add(it.toString()) }
            }
        }
        // On cancellation, shutdownNow interrupts the other workers and drops queued chunks, but
        // this chunk still scans its own paths.
        if (this.isCancelled) executor.shutdownNow()
        return scanDocumentPaths(paths)
    }

    // scan a plain file directory in batches of folders
    private fun scanFileDirectory(existPaths: HashSet<String>, tree: String) {
        if (executor is ThreadPoolExecutor) {
            executor.rejectedExecutionHandler = ThreadPoolExecutor.CallerRunsPolicy()
        }
        val startTime = System.nanoTime()
        if (TextUtils.isEmpty(tree)) return
        val root = File(tree)
        if (!root.exists() || !root.isDirectory) return
        val files = root.listFiles()
        files?.let { folders ->
            if (folders.isNotEmpty()) {
                if (isCancelled) return
                // The chunk count is the same ceiling division as in scanSafTree.
                val threadCount = ceil(folders.size * 1.0 / CHUNK_SIZE).toInt()
                LogUtils.d("#picture should start $threadCount thread to scan, folders.length: ${folders.size}")

                // Sorted with fileModifiedComparator so that the first chunk, shown right away,
                // follows that order.
                folders.sortWith(fileModifiedComparator)

                collectFileTop(folders, existPaths, startTime)

                if (isCancelled) return

                var j = 1
                while (j < threadCount) {
                    val i = j
                    completionService.submit {
                        scanFileChunk(i, folders)
                    }
                    j++
                }

                var count = 0
                for (i in 1 until threadCount) {
                    try {
                        val future = completionService.take()
                        val pathList = future.get()
                        if (pathList.isNotEmpty()) {
                            count += pathList.size
                            foundItems.items.addAll(pathList)
                            LogUtils.d("#picture scan finish, duration: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) / 1000.0f + " s , " +
                                "find image count = " + pathList.size)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtils.d("#picture meet error when take data")
                        break
                    }
                }
                LogUtils.d("#picture scan wechat chat images finish, duration: " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime) / 1000.0f + " s , " +
                    "find image count = " + count)
            }
        }
    }

    /**
     * Builds the path list for one chunk from the File array, with the same bounds arithmetic as
     * scanDocumentChunk.
     */
    private fun scanFileChunk(chunk: Int, folders: Array<File>): List<Item> {
        val paths = ArrayList<String>(CHUNK_SIZE)
        val start = chunk * CHUNK_SIZE
        var end = start + CHUNK_SIZE
        end = if (end >= folders.size) folders.size else end
        LogUtils.d("#picture begin to scan, " + Thread.currentThread().name + ", [$start, $end)")

        if (start < end) {
            for (i in start until end) {
                paths.add(folders[i].path)
            }
        }
        if (this.isCancelled) executor.shutdownNow()

        return scanFilePaths(paths)
    }

    /**
     * Returns the blocks to show: the cached blocks if no rescan is due, the rescanned blocks
     * otherwise, or null if cancelled. On any error the cache files are deleted, so the next run
     * falls into the full-scan branch.
     */
    override fun doInBackground(vararg params: Int?): Blocks? {
        resetState()

        try {
            var items = Items()
            // With scanType 1000 the current adapter blocks act as the baseline and no cache is
            // read.
            var fullScan = scanType == 1000

            if (fullScan) {
                resultBlocks = blockStore.getBlocks()
                items.items.addAll(resultBlocks.items)
            } else {
                // if there is no image cache, start a full scan
                try {
                    val smallFile = File(FileConfig.IMAGE_CACHE_SMALL)
                    // The small cache is optional and is published first; the full cache read
                    // below must succeed, or the whole try falls through to a full scan.
                    if (smallFile.exists() && smallFile.canRead()) {
                        val smallItems = FileUtils.readObject(FileConfig.IMAGE_CACHE_SMALL) as Items
                        buildBlocksAuto(resultBlocks, smallItems.items)
                        publishProgress(resultBlocks)
                    }
                    items = FileUtils.readObject(FileConfig.IMAGE_CACHE) as Items
                    buildBlocksAuto(resultBlocks, items.items)
                    publishProgress(resultBlocks)

                    fullScan = false
                    LogUtils.d("#picture load image cache")
                } catch (e: Exception) {
                    // Any read or cast failure of the full cache switches to a full scan from an
                    // empty baseline.
                    fullScan = true
                }
                if (fullScan) {
                    items = Items()
                    LogUtils.d("#picture since there is no image cache, scan full disk")
                }
            }

            if (this.isCancelled) return null

            // check update frequency
            if (fullScan || scanType == 1001) {

            } else {
                val currentTimeMillis = System.currentTimeMillis()
                val lastModifyTime = Preferences.getInstance().getLastImageScanTime()
                // A rescan is due only if more than 14400000 ms (four hours) have passed since the
                // stored scan time; otherwise the cached blocks are returned without scanning.
                val isNeedUpdate = currentTimeMillis - lastModifyTime > 14400000L

                if (!isNeedUpdate) {
                    return resultBlocks
                }
            }

            // From here on, scanImages and the top-chunk collectors publish only items whose paths
            // are not in existPaths.
            reset = true

            // The paths of the baseline items, used to tell newly found images from cached ones.
            val existPaths = HashSet<String>()

            for (item in items.items) {
                existPaths.add(item.path)
            }
            scanImages(existPaths)

            // Unless sameSizes reports that the found and cached lists match, the new list is
            // saved and the blocks are rebuilt from all found items.
            if (!sameSizes(foundItems.items, items.items)) {
                if (this.isCancelled) return null

                saveItems(foundItems.items)
                buildBlocksAuto(resultBlocks, foundItems.items)
            }
        } catch (e: Exception) {
            // meet error, clear image cache
            e.printStackTrace()
            LogUtils.d("#picture meet error, delete image cache")
            // The cache files are deleted only when the IMAGE_CACHE path is configured.
            if (!TextUtils.isEmpty(FileConfig.IMAGE_CACHE)) {
                val file = File(FileConfig.IMAGE_CACHE)
                if (file.exists()) {
                    file.delete()
                }
                val smallFile = File(FileConfig.IMAGE_CACHE_SMALL)
                if (smallFile.exists()) {
                    smallFile.delete()
                }
            }
        }
        return resultBlocks
    }

    override fun onPostExecute(result: Blocks) {
        LogUtils.d("#picture onPostExecute")

        // If the result carries no item list, the count falls back to the adapter's current items.
        val count = result.items?.size ?:  blockStore.getBlocks().items.size

        listener?.onProgress(count)

        // The adapter update and ad loading are skipped for an empty result, so the adapter keeps
        // its previous blocks.
        if (result.blocks.size > 0) {
            blockStore.update(result)
            AdManager.getInstance().loadNativeAds("YOUR_NATIVE_AD_ID", context, blockStore)
        }
    }

    override fun onProgressUpdate(vararg progress: Blocks?) {
        if (!ArrayUtils.isEmpty(progress)) {
            LogUtils.d("#picture onProgressUpdate, update image adapter")

            // Only the first published Blocks is applied; any further varargs are ignored.
            blockStore.update(progress[0])
        }
    }

    /**
     * Filter set 0 is the one loadFilters reads the size bounds and flags from.
     */
    override fun getFilters(): Filters {
        return FilterManager.getInstance().getFilters(0)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        listener?.onLoading()
    }

    /**
     * Called by the base walker for each visited document. Each type code selects one of two rule
     * sets, and codes outside both lists produce no item.
     */
    override fun onSafFile(file: SafDocument, category: Int, type: Int) {
        var item: Item? = null
        val name = file.getName()
        val lower = name.lowercase(Locale.ROOT)
        when (type) {
            104,
            105, // TYPE_WECHAT_CHAT_IMAGE
            119,
            206,
            208,
            301,
            352
            -> {
                // These types need the size bounds and an image extension on the lowercased name:
                // "IMG.JPG" passes, while "a.webp" or a file that is too small is dropped.
                item = if (isSizeAccepted(file.length())
                    && (lower.endsWith(".jpg") || lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpeg"))) {
                    Item()
                } else {
                    null
                }
            }
            207,
            209,
            204,
            302,
            351
            -> {
                // These types accept any extension but require a regular file within the bounds
                // and reject names ending in ".tmp" or starting with "blobcache", compared
                // case-insensitively.
                if (file.isFile() && isSizeAccepted(file.length())
                    && !lower.endsWith(".tmp") && !lower.startsWith("blobcache")) {
                    item = Item()
                }
            }
        }
        // The item keys on the document URI string, the same form that existPaths holds for SAF
        // items.
        item?.let {
            it.path = file.getUri()?.toString()
            it.time = file.lastModified()
            it.size = file.length()
            it.type = type
            it.category = category
            foundItems.items.add(it)
        }
    }

    /**
     * Applies the same two type groups and rules as onSafFile, but to java.io.File, with the file
     * path as the item key.
     */
    override fun onFile(file: File, category: Int, type: Int) {
        var item: Item? = null
        val name = file.name
        val lower = name.lowercase(Locale.ROOT)
        when (type) {
            104,
            105, // TYPE_WECHAT_CHAT_IMAGE
            119,
            206,
            208,
            301,
            352
                -> {
                item = if (isSizeAccepted(file.length())
                    && (lower.endsWith(".jpg") || lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpeg"))) {
                    Item()
                } else {
                    null
                }
            }
            207,
            209,
            204,
            302,
            351
                -> {
                if (file.isFile && isSizeAccepted(file.length())
                    && !lower.endsWith(".tmp") && !lower.startsWith("blobcache")) {
                    item = Item()
                }
            }
        }
        item?.let {
            it.path = file.path
            it.time = file.lastModified()
            it.size = file.length()
            it.type = type
            it.category = category
            foundItems.items.add(it)
        }
    }

    /**
     * Persists the found items under cache slot 0.
     */
    override fun saveItems(items: List<Item>) {
        Tools.saveItems(items, 0)
    }

    companion object {
        /**
         * The number of folders per chunk; scanDocumentBatch and scanFileBatch hard-code the same
         * 30.
         */
        private const val CHUNK_SIZE = 30
    }

}
