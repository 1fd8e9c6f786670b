/*
 * Builds the home screen's list of saved images and videos as a scan task with an AsyncTask-style
 * lifecycle from BaseScanTask. doInBackground first publishes blocks built from cached item lists.
 * When a rescan is due, it walks configured directories in parallel, and onFile collects each
 * match into foundItems. onProgressUpdate pushes intermediate blocks to the adapter held in
 * blockStore. onPostExecute prepends a shortcut channel block through onBlocksBuilt2, updates the
 * adapter and asks for native ads. foundItems and resultBlocks are shared state emptied at the
 * start of every run, and the first parameter's scan code chooses between cache reuse, forced
 * rescans and adapter-based rescans.
 */
package com.seldetor.trace.scan

import android.content.Context
import android.text.TextUtils
import com.seldetor.core.utils.LogUtils
import com.seldetor.trace.ads.AdManager
import com.seldetor.trace.adapter.BlockAdapter
import com.seldetor.trace.app.i.AppUtils
import com.seldetor.trace.config.FileConfig
import com.seldetor.trace.filter.FilterManager
import com.seldetor.trace.model.Block
import com.seldetor.trace.model.Blocks
import com.seldetor.trace.model.Extra
import com.seldetor.trace.model.Filters
import com.seldetor.trace.model.Item
import com.seldetor.trace.model.Items
import com.seldetor.trace.utils.ArrayUtils
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.LaunchUtils
import com.seldetor.trace.utils.Preferences
import com.seldetor.trace.utils.Tools
import com.ixvomex.trace_wechat.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit

class HomeScanner(context: Context?, adapter: BlockAdapter?, listener: BaseScanTask.ScanListener?)
    : BaseScanTask() {

    /**
     * Copies the constructor arguments into fields inherited from BaseScanTask, which the rest of
     * the class reads instead of the parameters.
     */
    init {
        this.context = context
        blockStore = adapter
        this.listener = listener
    }

    /**
     * Called first in doInBackground so items found or built by an earlier run never mix into this
     * one.
     */
    private fun clearCaches() {
        foundItems.items.clear()
        resultBlocks.clear()
    }

    /**
     * Both this and saveItems pass the same code 4 to the shared helpers, so filters and saved
     * items for this scanner stay together.
     */
    override fun getFilters(): Filters {
        return FilterManager.getInstance().getFilters(4)
    }

    override fun saveItems(items: List<Item>) =
        Tools.saveItems(items, 4)

    /**
     * The base setup runs before the listener hears onLoading, so the loading state is reported
     * only after the task is prepared.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        listener?.onLoading()
    }

    override fun useSaf(): Boolean = false

    override fun shouldClear() = false

    /**
     * The check on the first block's type makes this idempotent: a Blocks that already starts with
     * a 1100 block gets no second channel. An empty Blocks gets no channel at all. Five items
     * (document, download, apk, app manage, screenshot) are always added. The rest depend on which
     * packages are installed, so with none of them installed the channel holds exactly five
     * entries.
     */
    override fun onBlocksBuilt2(blocks: Blocks) {
        // Prepend the shortcut channel block once
        if (blocks.blocks.size > 0 && blocks.blocks[0].type != 1100) {
            val channel = Block()
            channel.type = 1100
            channel.extra = Extra()
            channel.extra.type = "channel"
            channel.extra.orientation = 1
            channel.extra.columns = 5f

            // Items are appended in this fixed order, so the channel's layout shifts depending on
            // which of the checked packages are present.
            if (AppUtils.isPackageInstalled(context, "com.tencent.mm")) {
                var item = Item()
                item.category = 100
                item.type = 3
                item.title = context.getString(R.string.voice)
                channel.items.add(item)

                item = Item()
                item.type = 121
                item.title = context.getString(R.string.wechat_friend_circle)
                channel.items.add(item)

                item = Item()
                item.type = 124
                item.title = context.getString(R.string.wechat_finder)
                channel.items.add(item)

                item = Item()
                item.type = 118
                item.title = context.getString(R.string.wechat_open_account)
                channel.items.add(item)
            }
            var item = Item()
            item.category = 420
            item.type = 420
            item.title = context.getString(R.string.document)
            // The file-manager entries differ only in the integer passed with the title: 0 here, 5
            // for download, 6, 7 and 3 further down.
            item.target().uri = LaunchUtils.getFileManagePageUri(item.title, 0)
            channel.items.add(item)

            if (AppUtils.isPackageInstalled(context, "com.tencent.mobileqq")) {
                item = Item()
                item.category = 200
                item.type = 3
                item.title = context.getString(R.string.voice)
                channel.items.add(item)

                item = Item()
                item.category = 200
                item.type = 10
                item.title = context.getString(R.string.qzone)
                channel.items.add(item)

                item = Item()
                item.category = 200
                item.type = 9
                item.title = context.getString(R.string.qq_kd)
                channel.items.add(item)
            }

            item = Item()
            item.title = context.getString(R.string.download)
            item.category = 400
            item.target().uri = LaunchUtils.getFileManagePageUri(item.title, 5)
            channel.items.add(item)

            item = Item()
            item.type = 404
            item.title = context.getString(R.string.apk)
            channel.items.add(item)

            item = Item()
            item.type = 11
            item.title = context.getString(R.string.app_manage)
            item.target().uri = LaunchUtils.getAppManagePageUri(context)
            channel.items.add(item)

            item = Item()
            item.type = 391
            item.title = context.getString(R.string.screenshot)
            channel.items.add(item)

            if (AppUtils.isPackageInstalled(context, "com.tencent.wework")) {
                item = Item()
                item.category = 350
                item.type = 350
                item.title = context.getString(R.string.wework)
                item.target().uri = LaunchUtils.getFileManagePageUri(item.title, 6)
                channel.items.add(item)
            }

            if (AppUtils.isPackageInstalled(context, "com.alibaba.android.rimet")) {
                item = Item()
                item.category = 456
                item.type = 456
                item.title = context.getString(R.string.ding)
                item.target().uri = LaunchUtils.getFileManagePageUri(item.title, 7)
                channel.items.add(item)
            }

            if (AppUtils.isPackageInstalled(context, "com.baidu.searchbox")) {
                item = Item()
                item.category = 445
                item.type = 445
                item.title = context.getString(R.string.baidu)
                channel.items.add(item)
            }

            if (AppUtils.isPackageInstalled(context, "com.ss.android.lark")
                || AppUtils.isPackageInstalled(context, "com.ss.android.lark.kami")) {
                item = Item()
                item.category = 450
                item.type = 450
                item.title = context.getString(R.string.lark)
                item.target().uri = LaunchUtils.getFileManagePageUri(item.title, 3)
                channel.items.add(item)
            }

            // Inserted at index 0 so the channel leads the list, which is also what the type check
            // above relies on.
            blocks.blocks.add(0, channel)
        }
    }

    /**
     * Returns resultBlocks in every path except cancellation, which returns null. Any exception,
     * including a null first parameter tripping the !! below, lands in the outer catch, deletes
     * both cache files and still returns whatever blocks were built so far.
     */
    override fun doInBackground(vararg params: Int?): Blocks? {

        clearCaches()

        try {
            scanType = params[0]!!

            var cache = Items()
            // 1000 rescans using the adapter's current blocks as the baseline
            var isFullScan = scanType == 1000

            // With code 1000, the adapter's current blocks become the result and the cache list is
            // seeded from their items. No cache file is read.
            if (isFullScan) {
                resultBlocks = blockStore.blocks
                cache.items.addAll(resultBlocks.items)
            } else {
                var hasCache = false
                try {
                    // A readable small cache is built and published before the full cache, giving
                    // the adapter an earlier partial update. If the small file is missing, that
                    // step is skipped. A failure reading either file, however, ends the block
                    // before hasCache is set.
                    val cacheFile = File(FileConfig.MINE_CACHE_SMALL)
                    if (cacheFile.exists() && cacheFile.canRead()) {
                        val smallCache = FileUtils.readObject(FileConfig.MINE_CACHE_SMALL) as Items
                        buildBlocksAndNotify(resultBlocks, smallCache.items, false)
                        publishProgress(resultBlocks)
                    }

                    cache = FileUtils.readObject(FileConfig.MINE_CACHE) as Items
                    buildBlocksAndNotify(resultBlocks, cache.items, false)
                    publishProgress(resultBlocks)
                    LogUtils.d("#me load video cache")

                    // Set only after the full cache has been read, built and published. Any
                    // failure above leaves it false and turns this run into a full scan.
                    hasCache = true
                } catch (ignore: Exception) {
                }

                if (!hasCache) {
                    LogUtils.d("#me since there is no video cache, scanner full disk")
                    isFullScan = true
                    cache = Items()
                }
            }

            if (isCancelled) {
                return null
            }

            // Skip rescanning within four hours of the last scan unless forced (1001)
            if (!isFullScan && scanType != 1001 &&
                (System.currentTimeMillis() - Preferences.getInstance().getLastMeScanTime() <= TimeUnit.HOURS.toMillis(4))) {
                return resultBlocks
            }

            reset = true
            val set = HashSet<String>()
            for (item in cache.items) {
                set.add(item.path)
            }

            scanHomeData()

            // Found items are saved and the blocks rebuilt only when sameSizes reports a
            // difference from the displayed items. Otherwise the cache-built resultBlocks stands.
            // A cancel during the scan returns null before anything is saved.
            if (!sameSizes(foundItems.items, resultBlocks.items)) {
                if (isCancelled) {
                    return null
                }

                saveItems(foundItems.items)
                buildBlocksAndNotify(resultBlocks, foundItems.items, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("#me meet error( ${e.message} ), delete mine cache.")
            // Deleting both cache files means the next run finds no cache and falls back to a full
            // scan, instead of rereading data that just failed.
            if (!TextUtils.isEmpty(FileConfig.MINE_CACHE)) {
                var cacheFile = File(FileConfig.MINE_CACHE)
                if (cacheFile.exists()) {
                    cacheFile.delete()
                }

                cacheFile = File(FileConfig.MINE_CACHE_SMALL)
                if (cacheFile.exists()) {
                    cacheFile.delete()
                }
            }
        }

        return resultBlocks
    }

    override fun onPostExecute(dataSet: Blocks) {
        // Falls back to the adapter's item count when the result has no item list. That count is
        // reported before the channel block is added, so the shortcuts never affect it.
        val size = dataSet.items?.size ?: blockStore.blocks.items.size
        listener?.onProgress(size)
        // Runs before blockStore.update so the adapter receives blocks that already lead with the
        // channel.
        onBlocksBuilt2(dataSet)
        if (size == 0) {
            listener?.onProgress(3)
        }
        blockStore.update(dataSet)
        AdManager.getInstance().loadNativeAds("YOUR_AD_SLOT_ID", context, blockStore)
    }

    private fun scanHomeData() {
        if (isCancelled) {
            return
        }

        val beginTime = System.nanoTime()
        LogUtils.profiler("#me scanner home data begin, $beginTime")

        // runBlocking returns only when both async children have finished, so the duration logged
        // below and the sync time stored after it cover the whole image and video scan.
        runBlocking {
            async(Dispatchers.IO) {
                scanSavedImage()
            }
            async(Dispatchers.IO) {
                scanSavedVideo()
            }
        }

        val finishTime = System.nanoTime()
        LogUtils.profiler("#me scanner home data finish, duration: " +
            "${(TimeUnit.NANOSECONDS.toMillis(finishTime - beginTime) / 1000f)} s , find count = ${foundItems.items.size} finally")

        Preferences.getInstance().putLong("me_last_sync_time", System.currentTimeMillis())
    }

    // 扫描所有app图片
    private fun scanSavedImage() {
        val beginTime = System.nanoTime()
        LogUtils.profiler("#me scanner image begin, $beginTime")
        // Each path group runs in its own IO coroutine, and runBlocking waits for all of them.
        // Every call passes a category and type pair that onFile later matches on.
        runBlocking {
            async(Dispatchers.IO) {
                for (path in FileConfig.QQ_INT_SAVED_IMAGE_PATH) {
                    scanDocumentTree(path, 200, 208)
                }
            }
            async(Dispatchers.IO) {
                for (path in FileConfig.QQ_SAVED_IMAGE_PATH) {
                    scanDocumentTree(path, 200, 203)
                }
            }
            async(Dispatchers.IO) {
                for (path in FileConfig.QQ_LITE_SAVED_IMAGE_PATH) {
                    scanDocumentTree(path, 200, 206)
                }
            }
            async(Dispatchers.IO) {
                for (path in FileConfig.TIM_SAVED_IMAGE_PATH) {
                    scanDocumentTree(path, 300, 301)
                }
            }
            async(Dispatchers.IO) {
                for (path in FileConfig.WECHAT_SAVED_PATH) {
                    scanDocumentTree(path, 100, 104)
                }
            }
            async(Dispatchers.IO) {
                for (path in FileConfig.WXWORK_SAVED_PATH) {
                    scanDocumentTree(path, 350, 352)
                }
            }
            async(Dispatchers.IO) {
                for (path in FileConfig.LARK_SAVED_IMAGE_PATH) {
                    scanDocumentTree(path, 450, 452)
                }
            }
        }
        val finishTime = System.nanoTime()
        LogUtils.profiler("#me scanner image finish, duration: " +
                "${(TimeUnit.NANOSECONDS.toMillis(finishTime - beginTime) / 1000f)} s , find count = ${foundItems.items.size} finally")
    }
    // 扫描所有app视频
    private fun scanSavedVideo() {
        val beginTime = System.nanoTime()
        LogUtils.profiler("#me scanner video begin, $beginTime")

        // 微信
        for (path in FileConfig.WECHAT_SAVED_PATH) {
            // Null entries and paths that are missing or are not directories are skipped without
            // error.
            if (path != null) {
                val directory = File(path)
                if (!directory.exists() || !directory.isDirectory) {
                    continue
                }

                val files = directory.listFiles()
                if (ArrayUtils.isEmpty(files)) {
                    continue
                }

                // Only direct children are checked, not subfolders. Unlike onFile, this match is
                // case-sensitive on ".mp4" and keeps zero-length files.
                for (file in files) {
                    if (file.isFile && file.name.endsWith(".mp4")) {
                        val item = Item()
                        item.category = 100
                        item.path = file.path
                        item.time = file.lastModified()
                        item.type = 101
                        item.size = file.length()
                        foundItems.items.add(item)
                    }
                }
            }
        }
        // 飞书
        for (path in FileConfig.LARK_SAVED_VIDEO_PATH) {
            scanDocumentTree(path, 450, 454)
        }

        val finishTime = System.nanoTime()
        LogUtils.profiler("#me scanner video finish, duration: " +
                "${(TimeUnit.NANOSECONDS.toMillis(finishTime - beginTime) / 1000f)} s , find count = ${foundItems.items.size} finally")
    }

    /**
     * Only the first published Blocks is used. An empty varargs array leaves the adapter
     * untouched.
     */
    override fun onProgressUpdate(vararg values: Blocks?) {
        if (!ArrayUtils.isEmpty(values)) {
            LogUtils.d("#me update adapter")
            blockStore.update(values[0])
        }
    }

    /**
     * Receives a file together with the category and type codes it was scanned under, and turns
     * matching files into items in foundItems.
     */
    override fun onFile(file: File, category: Int, fileType: Int) {
        var mineItem: Item? = null
        // The name is lowercased so extension checks match any letter case. For example, "IMG.JPG"
        // scanned with type 203 becomes "img.jpg", passes the image check, and is stored with
        // category 200 and type 203.
        val name = file.name.lowercase(Locale.getDefault())

        // The image type codes here are exactly the ones scanSavedImage passes, and 454 is the one
        // scanSavedVideo passes. Any other code produces no item. In both branches, zero-length
        // files are dropped.
        when (fileType) {
            104, 203, 208, 301, 352, 452 -> {
                if (file.length() > 0 && (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".jpeg"))) {
                    mineItem = Item()
                }
            }
            454 -> {
                if (file.length() > 0 && name.endsWith(".mp4")) {
                    mineItem = Item()
                }
            }
        }

        // Path, time and size come straight from the file. Type and category are the codes the
        // scan was started with, so one file found under two path groups becomes two items.
        if (mineItem != null) {
            mineItem.path = file.path
            mineItem.time = file.lastModified()
            mineItem.size = file.length()
            mineItem.type = fileType
            mineItem.category = category
            foundItems.items.add(mineItem)
        }
    }

}
