/*
 * Scans storage for video files and returns them grouped into blocks for an adapter, running as a
 * background scan task with progress callbacks. doInBackground first applies the size filter, then
 * shows cached results, then rescans when asked to or when the last scan is stale. The scan walks
 * several cached-video folders and then two lists of video folders, appending every match to the
 * shared foundItems list. Results that differ from the cache are saved and rebuilt into
 * resultBlocks. onProgressUpdate and onPostExecute push those blocks into the adapter.
 */
package com.seldetor.trace.scan

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.seldetor.core.utils.LogUtils
import com.seldetor.trace.adapter.BlockAdapter
import com.seldetor.trace.ads.AdManager
import com.seldetor.trace.config.FileConfig
import com.seldetor.trace.filter.FilterManager
import com.seldetor.trace.model.Blocks
import com.seldetor.trace.model.Filters
import com.seldetor.trace.model.Item
import com.seldetor.trace.model.Items
import com.seldetor.trace.saf.SafDocument
import com.seldetor.trace.utils.ArrayUtils
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.Preferences
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.Tools
import java.io.File
import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * The constructor only copies its arguments into fields inherited from BaseScanTask, which the
 * scan methods and callbacks read later; type selects the mode in doInBackground, where 1000
 * forces a full scan seeded from the adapter and 1001 forces a rescan after the cache is shown.
 */
class VideoScanTask(context: Context?, blockStore: BlockAdapter?, listener: BaseScanTask.ScanListener?, type: Int) : BaseScanTask() {

    /**
     * Lower size bound in bytes, 32768 by default; loadFilterConfig overwrites it from the checked
     * filter.
     */
    private var minSize = 32 * 1024L

    /**
     * Stays -1 unless the checked filter has id 2, which sets an upper bound instead of a lower
     * one.
     */
    private var maxSize = -1L

    init {
        scanType = type
        this.context = context
        this.blockStore = blockStore
        this.listener = listener
    }

    override fun getFilters(): Filters {
        return FilterManager.getInstance().getFilters(1)
    }

    /**
     * Must run before any scan, because it empties foundItems and resultBlocks that earlier runs
     * may have filled. It also clears the reset flag, which doInBackground sets again only when a
     * rescan happens.
     */
    private fun loadFilterConfig() {
        foundItems.items.clear()
        resultBlocks.clear()
        reset = false
        val filters = getFilters()
        filters?.let {
            val triFilter = filters.getCheckedItem(0)
            triFilter?.let {
                // The filter value is in kilobytes: a value of 500 gives 500 * 1024 = 512000
                // bytes, used as the maximum when id is 2 and as the minimum for any other id.
                if (it.id == 2) {
                    minSize = 0
                    maxSize = ((it.value as Int) * 1024).toLong()
                } else {
                    minSize = ((it.value as Int) * 1024).toLong()
                }
            }
            LogUtils.d("#filter for #video, min: $minSize, max: $maxSize")
        }
    }

    /**
     * Order matters for duplicate handling: the cached folders are scanned first, into an empty
     * foundItems, and the later folder lists add items without any size check.
     */
    private fun scanVideos() {
        if (isCancelled) {
            return
        }
        val start = System.nanoTime()
        LogUtils.profiler("#video scan images begin, $start")

        scanWechatCache()

        scanVideoPaths(FileConfig.QQ_VIDEO_PATH, 200, 202)
        scanVideoPaths(FileConfig.TIM_VIDEO_PATH, 300, 303)

        var end = System.nanoTime()
        val duration = TimeUnit.NANOSECONDS.toMillis(end - start)
        LogUtils.profiler("#video scan video finish, duration: ${duration * 1.0f / 1000} s , find count = ${foundItems.items.size} finally")

        // The finish time is stored so that later runs can decide whether a rescan is due.
        Preferences.getInstance().putLong("video_last_sync_time", System.currentTimeMillis())
    }

    /**
     * Each path is either a storage-access URI string or a plain file path, and the two branches
     * do the same walk. Entries named "thumbs" are skipped. Subfolders are searched one level deep
     * only, and top-level files are checked directly. Only names ending in ".mp4" are kept, and
     * the match is case-sensitive. Every match gets the given category and type. An empty or null
     * list adds nothing.
     */
    private fun scanVideoPaths(paths: List<String>?, category: Int, type: Int) {
        if (!paths.isNullOrEmpty()) {
            for (path in paths) {
                if (SafHelper.getInstance().isSafUri(path)) {
                    val safDocument = SafDocument.fromUri(context, Uri.parse(path))
                    if (safDocument != null && safDocument.exists() && safDocument.isDirectory()) {
                        val safFiles = safDocument.listFiles()
                        if (!safFiles.isNullOrEmpty()) {
                            safFiles.forEach {
                                if (it.getName() != "thumbs") {
                                    if (it.isDirectory()) {
                                        val items = it.listFiles()
                                        if (!ArrayUtils.isEmpty(items)) {
                                            items!!.forEach {
                                                val name = it.getName()
                                                if (name.endsWith(".mp4")) {
                                                    val item = Item()
                                                    item.category = category
                                                    // For storage-access entries the stored path is the
                                                    // document URI as a string, not a file path.
                                                    item.path = it.getUri()?.toString()
                                                    item.time = it.lastModified()
                                                    item.type = type
                                                    item.size = it.length()
                                                    foundItems.items.add(item)
                                                }
                                            }
                                        }
                                    } else if (it.isFile()) {
                                        val name = it.getName()
                                        if (name.endsWith(".mp4")) {
                                            val item = Item()
                                            item.category = category
                                            item.path = it.getUri()?.toString()
                                            item.time = it.lastModified()
                                            item.type = type
                                            item.size = it.length()
                                            foundItems.items.add(item)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    val fileVideos = File(path)
                    if (fileVideos.exists() && fileVideos.isDirectory) {
                        val fileEntries = fileVideos.listFiles()
                        if (!fileEntries.isNullOrEmpty()) {
                            fileEntries.forEach { f ->
                                if (f.name != "thumbs") {
                                    if (f.isDirectory) {
                                        val videos = f.listFiles()
                                        if (!ArrayUtils.isEmpty(videos)) {
                                            videos!!.forEach {
                                                val name = it.name
                                                if (name.endsWith(".mp4")) {
                                                    val item = Item()
                                                    item.category = category
                                                    item.path = it.path
                                                    item.time = it.lastModified()
                                                    item.type = type
                                                    item.size = it.length()
                                                    foundItems.items.add(item)
                                                }
                                            }
                                        }
                                    } else if (f.isFile) {
                                        val name = f.name
                                        if (name.endsWith(".mp4")) {
                                            val item = Item()
                                            item.category = category
                                            item.path = f.path
                                            item.time = f.lastModified()
                                            item.type = type
                                            item.size = f.length()
                                            foundItems.items.add(item)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps files ending in ".mp4", ".txmv" or ".exo" whose byte length is not already in
     * videoSizes. It returns true only when the folder exists but lists no entries. A missing
     * folder or a finished walk returns false.
     */
    private fun scanSafCache(context: Context, videoSizes: HashSet<Long>, path: String): Boolean {
        val safPath = SafDocument.fromUri(context, Uri.parse(path))
        if (safPath.exists() && safPath.isDirectory()) {
            val safVideos = safPath.listFiles()
            if (ArrayUtils.isEmpty(safVideos)) {
                return true
            }
            for (video in safVideos!!) {
                if (video.isFile()) {
                    val name = video.getName()
                    if ((name.endsWith(".mp4") || name.endsWith(".txmv") || name.endsWith(".exo")) && !videoSizes.contains(video.length())) {
                        val item = Item()
                        item.category = 100
                        item.path = video.getUri()?.toString()
                        item.time = video.lastModified()
                        item.type = 103
                        item.size = video.length()
                        if (name.endsWith(".mp4")) {
                            // The thumbnail is found by replacing the last three characters with
                            // "jpg", so ".../a.mp4" becomes ".../a.jpg". For a URI string this
                            // changes the end of the URI.
                            item.thumb = item.path!!.substring(0, item.path!!.length - 3) + "jpg"
                        }
                        foundItems.items.add(item)
                    }
                }
            }
        }
        return false
    }

    /**
     * This is the file-path version of scanSafCache. It differs only in that ".exo" files are not
     * accepted.
     */
    private fun scanFileCache(videoSizes: HashSet<Long>, path: String): Boolean {
        val dir = File(path)
        if (dir.exists() && dir.isDirectory) {
            val videos = dir.listFiles()
            if (ArrayUtils.isEmpty(videos)) {
                return true
            }

            videos!!.forEach {
                if (it.isFile) {
                    val name = it.name
                    if ((name.endsWith(".mp4") || name.endsWith(".txmv")) && !videoSizes.contains(it.length())) {
                        val item = Item()
                        item.category = 100
                        item.path = it.path
                        item.time = it.lastModified()
                        item.type = 103
                        item.size = it.length()
                        if (name.endsWith(".mp4")) {
                            item.thumb = item.path!!.substring(0, item.path!!.length - 3) + "jpg"
                        }
                        foundItems.items.add(item)
                    }
                }
            }
        }
        return false
    }

    private fun scanWechatCache() {
        val start = System.nanoTime()
        LogUtils.profiler("#video scan video begin, $start")
        // videoSizes is filled only after each folder finishes, so two equal-sized files in the
        // same folder are both kept. A file in a later folder whose size matches any earlier
        // result is dropped.
        val videoSizes = HashSet<Long>()
        for (path in FileConfig.WECHAT_CACHED_VIDEO_PATH) {
            // Blank entries in the configured path list are skipped rather than parsed.
            if (TextUtils.isEmpty(path)) {
                continue
            }
            if (SafHelper.getInstance().isSafUri(path)) {
                scanSafCache(context, videoSizes, path)
            } else {
                scanFileCache(videoSizes, path)
            }
            // Sizes found so far are skipped in the folders that follow, so a video cached in two
            // folders is listed once.
            foundItems.items.mapTo(videoSizes) { it.size }
        } // end for

        var end = System.nanoTime()
        var duration = TimeUnit.NANOSECONDS.toMillis(end - start)
        LogUtils.profiler("#video scan WECHAT_CACHED_VIDEO finish, duration: ${duration * 1.0f / 1000} s , find count = ${foundItems.items.size} finally")

        end = System.nanoTime()
        duration = TimeUnit.NANOSECONDS.toMillis(end - start)
        LogUtils.profiler("#video scan WECHAT_CACHED_VIDEO finish, duration: ${duration * 1.0f / 1000} s , find count = ${foundItems.items.size} finally")
    }

    /**
     * Returns resultBlocks, or null when cancelled. The cached results are shown first through
     * publishProgress, so the adapter updates before the slower disk scan starts.
     */
    override fun doInBackground(vararg params: Int?): Blocks? {
        loadFilterConfig()

        try {
            // cachedItems holds the baseline that the fresh scan is compared against. If it ends
            // up empty, any scan that finds items will count as a change.
            var cachedItems = Items()
            var needFullScan = false

            if (scanType == 1000) {
                needFullScan = true
            }

            if (needFullScan) {
                // The adapter's items seed cachedItems and a separate set of blocks, so the scan
                // is compared with what is on screen.
                cachedItems.items.addAll(blockStore.blocks.items)
                buildBlocksAuto(resultBlocks, cachedItems.items)
            } else {
                // The small cache is optional and is published first. The main cache must load, or
                // the exception switches to a full scan with an empty baseline.
                try {
                    val smallCacheFile = File(FileConfig.VIDEO_CACHE_SMALL)
                    if (smallCacheFile.exists() && smallCacheFile.canRead()) {
                        val smallItems = FileUtils.readObject(FileConfig.VIDEO_CACHE_SMALL) as Items
                        buildBlocksAuto(resultBlocks, smallItems.items)
                        publishProgress(resultBlocks)
                    }

                    // A failed read or a failed cast to Items both land in the catch below.
                    cachedItems = FileUtils.readObject(FileConfig.VIDEO_CACHE) as Items
                    buildBlocksAuto(resultBlocks, cachedItems.items)
                    publishProgress(resultBlocks)
                    LogUtils.d("#video load video cache")
                } catch (e: Exception) {
                    LogUtils.d("#video since there is no video cache, scanner full disk")
                    cachedItems = Items()
                    needFullScan = true
                }
            }

            if (isCancelled) {
                return null
            }

            // rescan when forced or when the last scan is older than four hours
            if (needFullScan || (scanType == 1001) || (System.currentTimeMillis() - Preferences.getInstance().getLastVideoScanTime() > 14400000L)) {
                // reset marks that this run rescanned disk rather than only loading cached
                // results.
                reset = true
                scanVideos()

                // When the sizes match the cache, nothing is saved, and resultBlocks keeps the
                // blocks built from the cache.
                if (!sameSizes(foundItems.items, cachedItems.items)) {
                    if (isCancelled) {
                        return null
                    }

                    // The results are saved before the blocks are rebuilt, so the next run's cache
                    // matches what the adapter will show.
                    saveItems(foundItems.items)
                    buildBlocksAuto(resultBlocks, foundItems.items)
                }
            }

        } catch (e: Exception) {
            // Any failure in the scan or the cache handling deletes both cache files, so the next
            // run cannot load data that may be bad. Whatever blocks were built before the failure
            // are still returned.
            e.printStackTrace()
            LogUtils.d("#video meet error, delete video cache")

            if (!TextUtils.isEmpty(FileConfig.VIDEO_CACHE)) {
                File(FileConfig.VIDEO_CACHE).let {
                    if (it.exists()) {
                        it.delete()
                    }
                }
                // The small cache is deleted only inside the check on the main cache path.
                File(FileConfig.VIDEO_CACHE_SMALL).let {
                    if (it.exists()) {
                        it.delete()
                    }
                }
            }
        }
        return resultBlocks
    }

    override fun onPreExecute() {
        super.onPreExecute()
        listener?.onLoading()
    }

    override fun onPostExecute(result: Blocks) {
        // The count reported to the listener comes from the result's items, or from the adapter's
        // current items when the result has none.
        listener?.onProgress(result.items?.size ?: blockStore.blocks.items.size)
        // An empty result leaves the adapter showing what it already has, and no ads are
        // requested.
        if (result.blocks.size > 0) {
            blockStore.update(result)
            AdManager.getInstance().loadNativeAds("0568912c0e5ad3951d", context, blockStore)
        }
    }

    override fun onProgressUpdate(vararg values: Blocks?) {
        // Only the first Blocks in each progress call is applied. doInBackground always publishes
        // the same resultBlocks object.
        if (!ArrayUtils.isEmpty(values)) {
            LogUtils.d("#video update adapter")
            blockStore.update(values[0])
        }
    }

    override fun saveItems(items: List<Item>) {
        // Items are saved through the shared helper with the same numeric kind, 1, that getFilters
        // uses.
        Tools.saveItems(items, 1)
    }

    fun needsExtraScan(): Boolean {
        return false
    }
}
