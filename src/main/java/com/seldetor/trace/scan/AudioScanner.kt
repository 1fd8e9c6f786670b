/*
 * Finds audio files in several fixed storage roots and groups them into display blocks, as a
 * background scan task that first shows any cached results and then rescans. doInBackground reads
 * the small and full caches from storage, publishes blocks built from them, and then, when no
 * cache exists, the first param is 1000 or 1001, or the last scan is over an hour old, calls
 * buildBlocks. buildBlocks runs each source scanner in a fixed order, and each one appends Item
 * records to the shared foundItems list. refreshFilter must run first, because it clears
 * foundItems and resultBlocks and sets filterTimeRange, which the chunked scanners read. Worker
 * threads and coroutines each fill their own result lists, and only the calling thread merges them
 * into foundItems.
 */
package com.seldetor.trace.scan

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.seldetor.core.utils.LogUtils
import com.seldetor.trace.action.AliasManager
import com.seldetor.trace.ads.AdManager
import com.seldetor.trace.adapter.BlockAdapter
import com.seldetor.trace.config.FileConfig
import com.seldetor.trace.event.ActionType
import com.seldetor.trace.filter.FilterManager
import com.seldetor.trace.model.Blocks
import com.seldetor.trace.model.Filters
import com.seldetor.trace.model.Item
import com.seldetor.trace.model.Items
import com.seldetor.trace.player.PlayEvent
import com.seldetor.trace.saf.SafDocument
import com.seldetor.trace.utils.ArrayUtils
import com.seldetor.trace.utils.FileHelper
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.Preferences
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.Tools
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.Locale
import java.util.Stack
import java.util.concurrent.CompletionService
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * audio scanner
 */
class AudioScanner @JvmOverloads constructor(
    context: Context,
    blockStore: BlockAdapter,
    listener: BaseScanTask.ScanListener,
    private var category: Int = -1
) :
    BaseScanTask(context, blockStore, listener) {

    companion object {
        /**
         * Number of top-level folders each worker handles; a root holding 12 folders is split into
         * ceil(12 / 5) = 3 chunks covering [0,5), [5,10) and [10,12).
         */
        private const val SCAN_ITEM_COUNT = 5
    }

    /**
     * these tread pool for subfolder
     */
    private val executor: ExecutorService =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2 + 1)

    /**
     * The fixed pool has twice the core count plus one threads, so 4 cores give 9. Wrapping it in
     * a completion service lets the plain-file branch of scanWechatVoice take chunk results in the
     * order they finish rather than the order they were submitted.
     */
    private val completionService: CompletionService<List<Item>> = ExecutorCompletionService(executor)


    /**
     * Rejects names that start with a dot or end in ".mp4" (the suffix test is case-sensitive),
     * then keeps the file only when Tools.guessType returns 3 or 0; onFile uses this for type 117
     * entries.
     */
    private fun isAudioFile(file: File): Boolean {
        return !file.name.startsWith(".") && !file.name.endsWith(".mp4") &&
                Tools.guessType(file).let { it == 3 || it == 0 }
    }

    /**
     * Applies the same rules as isAudioFile to a document: no leading dot, no ".mp4" suffix, and
     * Tools.guessDocumentType must return 3 or 0.
     */
    private fun isAudioDocument(b: SafDocument): Boolean {
        return !b.name().startsWith(".") && !b.name().endsWith(".mp4") &&
                Tools.guessDocumentType(
                    context,
                    b
                ).let { it == 3 || it == 0 }
    }

    /**
     * Day limit passed to scanWechatVoice. refreshFilter overwrites it before any scan, and
     * Int.MAX_VALUE selects the full recursive scan in place of the date-limited one.
     */
    private var filterTimeRange = 1

    private fun refreshFilter() {
        // Clearing both collections makes every run start empty, so results from an earlier run
        // are not merged in twice.
        foundItems.items.clear()
        resultBlocks.clear()
        val fileFilter = filters.getCheckedItem(3)
        // The id of the checked entry in filter group 3 becomes the day limit. When no entry is
        // checked, it falls back to 7.
        filterTimeRange = fileFilter?.id ?: 7
        LogUtils.d("#filter for #audio, filterTimeRange: $filterTimeRange")
    }

    /**
     * Sends the current block items on the default EventBus as an INIT_PLAY_LIST event, so
     * subscribers can rebuild their play list from what is on screen.
     */
    private fun postPlayList() {
        EventBus.getDefault().post(
            PlayEvent(
                ActionType.INIT_PLAY_LIST,
                3,
                resultBlocks.items
            )
        )
    }

    /**
     * Walks every folder in chunk i of children depth-first and returns the voice documents whose
     * sender id has an alias. It is run inside async when filterTimeRange is Int.MAX_VALUE, and it
     * touches no shared state.
     */
    private fun scanVoiceChunk(
        i: Int,
        children: Array<SafDocument>,
        startTime: Long
    ): List<Item> {
        val begin = i * SCAN_ITEM_COUNT
        val end = minOf(begin + SCAN_ITEM_COUNT, children.size)
        LogUtils.d("#audio [${Thread.currentThread().name}] begin to scan, i = $i, [ $begin , $end )")
        // The stack holds URI strings, so every pop rebuilds a SafDocument through
        // SafDocument.fromUri; entries that turn out not to be directories are skipped.
        val stack = Stack<String>()
        // initial stack
        for (k in begin until end) {
            stack.push(children[k].uri().toString())
        }
        val result = mutableListOf<Item>()
        var arr: Array<SafDocument>? = null
        while (!stack.isEmpty()) {
            val path = stack.pop()
            if (path != null) {
                val f = SafDocument.fromUri(context, Uri.parse(path))
                if (!f.isDirectory()) {
                    continue
                }
                arr = f.listFiles()
            }
            // arr keeps the listing of the folder just popped; an empty or null listing adds
            // nothing and leaves the stack as it is.
            if (arr != null && arr.isNotEmpty()) {
                for (sub in arr) {
                    val name = sub.name()
                    // Subfolders other than "." and ".." are pushed for a later pass, so the walk
                    // goes into every nested level.
                    if (sub.isDirectory() &&
                        name != "." &&
                        name != ".."
                    ) {
                        stack.add(sub.uri().toString())
                    } else {
                        if (sub.isFile()) {
                            // A file becomes an item only when it passes isVoiceDocumentFile and
                            // AliasManager holds an alias for the sender id taken from its path;
                            // every match gets category 100 and type 113.
                            if (FileHelper.isVoiceDocumentFile(sub)) {
                                val voicePath = sub.uri().toString()
                                val voiceId = FileHelper.getVoiceSenderId(voicePath)
                                if (AliasManager.getInstance().hasAlias(voiceId)) {
                                    val item = Item()
                                    item.category = 100
                                    item.path = voicePath
                                    item.time = sub.lastModified()
                                    item.type = 113
                                    item.size = sub.length()
                                    result.add(item)
                                } else {
                                    continue
                                }
                            } else {
                                continue
                            }
                        }
                    }
                }
            }
        }
        // The duration is measured from the shared start time of the whole scan, not from the
        // start of this chunk, so later chunks log longer times.
        val duration = System.nanoTime() - startTime
        LogUtils.d("#audio [${Thread.currentThread().name}] scan finish, duration: " + TimeUnit.NANOSECONDS.toMillis(duration) / 1000f + " s , count = ${result.size}")
        return result
    }

    /**
     * Date-limited form of scanVoiceChunk. It searches only two levels below each top-level folder
     * in the chunk and only the four newest second-level folders, using filterTimeRange in days as
     * the cutoff.
     */
    private fun scanVoiceChunkByDays(
        i: Int,
        children: Array<SafDocument>,
        startTime: Long,
        filterTimeRange: Int
    ): List<Item> {
        val begin = i * SCAN_ITEM_COUNT
        val end = minOf(begin + SCAN_ITEM_COUNT, children.size)
        LogUtils.d("#audio [${Thread.currentThread().name}] begin to scan, i = $i, [ $begin , $end )")
        val result = mutableListOf<Item>()
        // Each top-level folder is reopened from its URI string, so lastModified and listFiles are
        // read fresh for this thread.
        for (k in begin until end) {
            val subFolder = SafDocument.fromUri(context, Uri.parse(children[k].uri().toString()))
            // [[第一级别]]订条件
            val isOffsetInboundRange =
                Tools.getDayOffset(subFolder.lastModified()) <= filterTimeRange
            // 如果满足第一级别的鉴别条件
            if (isOffsetInboundRange) {
                // This branch handles a recent top-level folder: its four newest children are all
                // searched, with no date check of their own.
                val subs = subFolder.listFiles()
                if (subs != null && subs.isNotEmpty()) {
                    // 按照修改时间降序
                    if (subs.size > 1) {
                        // Sorting newest first means that taking indexes 0..3 picks the four most
                        // recently changed subfolders.
                        subs.sortWith(ModifiedTimeDescComparator())
                    }
                    // 只索引前4个目录内的语音资源
                    for (index in 0..3) {
                        // The break stops early when fewer than four subfolders exist; with two
                        // subfolders, only indexes 0 and 1 are read.
                        if (index >= subs.size) break
                        // Only the direct children of each chosen folder are tested, with no
                        // deeper recursion, unlike scanVoiceChunk.
                        val subFolderLevelC = subs[index].listFiles()
                        if (subFolderLevelC != null && subFolderLevelC.isNotEmpty()) {
                            for (sub in subFolderLevelC) {
                                if (FileHelper.isVoiceDocumentFile(sub)) {
                                    val voicePath = sub.uri().toString()
                                    val voiceId = FileHelper.getVoiceSenderId(voicePath)
                                    if (AliasManager.getInstance().hasAlias(voiceId)) {
                                        val item = Item()
                                        item.category = 100
                                        item.path = voicePath
                                        item.time = sub.lastModified()
                                        item.type = 113
                                        item.size = sub.length()
                                        result.add(item)
                                    } else {
                                        continue
                                    }
                                } else {
                                    continue
                                }
                            }
                        }
                    }
                }
            } else {
                // This branch handles an older top-level folder. Its four newest children are
                // still considered, but each must pass the day check on its own.
                val subs = subFolder.listFiles()
                // 按照修改时间降序
                if (subs != null && subs.isNotEmpty()) {
                    if (subs.size > 1) {
                        subs.sortWith(ModifiedTimeDescComparatorB())
                    }
                    // 只索引前4个目录内符合要求的语音资源 _level 2
                    for (index in 0..3) {
                        if (index >= subs.size) break
                        val subFolderLevelP =
                            subs[index]
                        // With a limit of 7, a child whose Tools.getDayOffset value is 3 passes
                        // and one whose value is 10 is skipped.
                        val isEligible2 =
                            Tools.getDayOffset(subFolderLevelP.lastModified()) <= filterTimeRange
                        if (!isEligible2) continue
                        val subFolderLevelC =
                            subFolderLevelP.listFiles()
                        if (subFolderLevelC != null && subFolderLevelC.isNotEmpty()) {
                            for (sub in subFolderLevelC) {
                                if (FileHelper.isVoiceDocumentFile(sub)) {
                                    val voicePath = sub.uri().toString()
                                    val voiceId = FileHelper.getVoiceSenderId(voicePath)
                                    if (AliasManager.getInstance().hasAlias(voiceId)) {
                                        val item = Item()
                                        item.category = 100
                                        item.path = voicePath
                                        item.time = sub.lastModified()
                                        item.type = 113
                                        item.size = sub.length()
                                        result.add(item)
                                    } else {
                                        continue
                                    }
                                } else {
                                    continue
                                }
                            }
                        }
                    }
                }
            }
        }
        val duration = System.nanoTime() - startTime
        LogUtils.d("#audio [${Thread.currentThread().name}] scan finish, duration: " + TimeUnit.NANOSECONDS.toMillis(duration) / 1000f + " s , count = ${result.size}")
        return result
    }

    /**
     * Plain java.io.File version of scanVoiceChunk, used when a voice root is not a SAF URI. It
     * walks the folders in chunk i depth-first and returns only the voice files whose sender id
     * has an alias.
     */
    private fun runVoiceFilesChunk(i: Int, files: Array<File>, startTime: Long): List<Item> {
        val begin = i * SCAN_ITEM_COUNT
        val end = minOf(begin + SCAN_ITEM_COUNT, files.size)
        LogUtils.d("#audio [${Thread.currentThread().name}] begin to scan, i = $i, [$begin, $end)")
        // Paths are stored as strings and turned back into File objects on each pop; popped paths
        // that are not directories are skipped.
        val stack = Stack<String>()
        for (k in begin until end) {
            stack.push(files[k].path)
        }
        val result = mutableListOf<Item>()
        var arr: Array<File>? = null
        while (!stack.isEmpty()) {
            val path = stack.pop()
            if (path != null) {
                val f = File(path)
                if (!f.isDirectory) {
                    continue
                }
                arr = f.listFiles()
            }
            if (arr != null && arr.isNotEmpty()) {
                var value: File
                for (sub in arr) {
                    value = sub
                    val name = value.name
                    if (value.isDirectory &&
                        name != "." &&
                        name != ".."
                    ) {
                        stack.add(value.path)
                    } else {
                        if (value.isFile) {
                            // Only regular files that pass isVoiceFile and have an aliased sender
                            // id are kept, as category 100 and type 113 items, the same as in the
                            // SAF walk.
                            if (FileHelper.isVoiceFile(value)) {
                                val voicePath = value.path
                                val voiceId = FileHelper.getVoiceSenderId(voicePath)
                                if (AliasManager.getInstance().hasAlias(voiceId)) {
                                    val item = Item()
                                    item.category = 100
                                    item.path = voicePath
                                    item.time = value.lastModified()
                                    item.type = 113
                                    item.size = value.length()
                                    result.add(item)
                                } else {
                                    continue
                                }
                            } else {
                                continue
                            }
                        }
                    }
                }
            }
        }
        val duration = System.nanoTime() - startTime
        LogUtils.d("#audio [${Thread.currentThread().name}] scan finish, duration: ${TimeUnit.NANOSECONDS.toMillis(duration) / 1000f} s , count = ${result.size}")
        return result
    }

    /**
     * Runs the full rescan and decides whether the on-screen blocks must be rebuilt. cached is the
     * previous item list to compare against, and the return value is always resultBlocks.
     */
    private fun buildBlocks(cached: Items?): Blocks {
        // CallerRunsPolicy makes a rejected submission run on the submitting thread instead of
        // throwing an exception.
        if (executor is ThreadPoolExecutor) {
            executor.rejectedExecutionHandler = ThreadPoolExecutor.CallerRunsPolicy()
        }
        // Without the stored permission flag no source is scanned, so foundItems stays empty and
        // the comparison below works on an empty list.
        if (Preferences.getInstance().isPermissionGranted()) {
            // runBlocking keeps this background thread waiting until every source, including the
            // coroutine chunks in scanWechatVoice, has finished. The order of the calls is the
            // order in which items are appended to foundItems.
            runBlocking {
                scanWechatVoice(filterTimeRange)
                scanQqFolders()
                scanTimFolders()
                scanQqCollection()
                scanWebAudioFolders()
            }
        }
        // All chunk results have already been taken from the completion service by this point, so
        // shutting the pool down only stops it from accepting new work.
        executor.shutdown()
        // This timestamp is what isScanStale compares against, so a scan that has just finished
        // keeps the next run on cached data for an hour.
        Preferences.getInstance().putLong("last_time_voice", System.currentTimeMillis())
        // When there is no cache or the item counts differ, the fresh results replace the blocks.
        // Only an unrestricted scan, with category -1, is written back as the cache.
        if (cached == null || !sameSizes(foundItems.items, cached.items)) {
            if (category == -1) {
                // no cache for audio folder scan, so cache the result on storage
                saveItems(foundItems.items)
            }
            buildBlocksAuto(resultBlocks, foundItems.items)
        } else {
            // When the counts match the cache and the cache matches what the store already shows,
            // the blocks are marked as not changing, and onPostExecute then reports the store's
            // own count.
            if (sameSizes(cached.items, blockStore.blocks.items)) {
                resultBlocks.changing = false
            } else {
                // The cache matches the scan but the store is showing something else, so the
                // blocks are rebuilt from the fresh items.
                buildBlocksAuto(resultBlocks, foundItems.items)
            }
        }
        return resultBlocks
    }

    /**
     * for QQ_Collection
     */
    private fun scanQqCollection() {
        // Looks only at the direct children of "<root>/QQ_Collection/audio" under each configured
        // root, with no recursion; each voice file becomes a category 200, type 212 item.
        for (path in FileConfig.TENCENT_PATH) {
            if (TextUtils.isEmpty(path)) continue
            val p = "$path/QQ_Collection/audio"
            val f = File(p)
            if (f.exists() && f.isDirectory) {
                val subMembers: Array<File>? = f.listFiles()
                if (subMembers != null && subMembers.isNotEmpty()) {
                    for (file in subMembers) {
                        if (FileHelper.isVoiceFile(file)) {
                            val item = Item()
                            item.category = 200
                            item.path = file.path
                            item.time = file.lastModified()
                            item.type = 212
                            item.size = file.length()
                            foundItems.items.add(item)
                        }
                    }
                }
            }
        }
    }

    /**
     * scans MobileQQ under every Tencent root, then under the QQ data path
     */
    private fun scanQqFolders() {
        // Leaves early when category 200 is filtered out, before any folder is listed.
        if (!isTypeChecked(filters, 200)) return
        for (p in FileConfig.TENCENT_PATH) {
            scanNumericSubfolders(p, "/MobileQQ", 200, 211)
        }
        // After the shared roots, one more root is scanned, built from FileConfig.QQ_DATA_PATH
        // plus the formatted "/Tencent" segment.
        var path = FileConfig.QQ_DATA_PATH
        path += FileConfig.format("/Tencent")
        scanNumericSubfolders(path, FileConfig.format("/MobileQQ"), 200, 211)
    }

    /**
     * SAF form of the numeric-folder scan. path is a document URI string, and every voice document
     * found at any depth below a numeric child is added to foundItems with the given category and
     * type.
     */
    private fun scanSafFolder(path: String, category: Int, type: Int) {
        val folder = SafDocument.fromUri(context, Uri.parse(path))
        if (!folder.exists() || !folder.isDirectory()) {
            return
        }
        val subs = folder.listFiles()
        if (subs == null || subs.isEmpty()) {
            return
        }
        for (sub in subs) {
            // only numeric subfolders are scanned
            try {
                // Long.valueOf acts as the numeric test: a child named "12345" is scanned, while
                // "abc" or a number too large for a Long is skipped.
                java.lang.Long.valueOf(sub.name())
            } catch (e: Exception) {
                continue
            }
            // The child URI is built by appending the formatted name to the parent string rather
            // than by using sub.uri().
            val qvUri = path + FileConfig.format("/" + sub.name())
            val file2 = SafDocument.fromUri(context, Uri.parse(qvUri))
            if (file2 != null && file2.exists() && file2.isDirectory()) {
                val path2 = Stack<String>()
                // initial stack
                path2.push(qvUri)
                // Depth-first walk of one numeric folder, with pending folders kept as URI strings
                // on a stack.
                while (!path2.isEmpty()) {
                    val arr: Array<SafDocument>?
                    val p2 = path2.pop()
                    arr = if (p2 != null) {
                        val f = SafDocument.fromUri(context, Uri.parse(p2))
                        if (!f.isDirectory()) {
                            continue
                        }
                        f.listFiles()
                    } else {
                        null
                    }
                    if (arr != null && arr.isNotEmpty()) {
                        for (sub2 in arr) {
                            val name2 = sub2.name()
                            if (sub2.isDirectory() &&
                                name2 != "." &&
                                name2 != ".."
                            ) {
                                path2.add(sub2.uri().toString())
                            } else {
                                // There is no isFile check here, so every entry that is not a
                                // walked directory goes to isVoiceDocumentFile.
                                if (FileHelper.isVoiceDocumentFile(sub2)) {
                                    val item2 = Item()
                                    item2.category = category
                                    item2.path = sub2.uri().toString()
                                    item2.time = sub2.lastModified()
                                    item2.type = type
                                    item2.size = sub2.length()
                                    foundItems.items.add(item2)
                                } else {
                                    continue
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans subPath under path for folders whose names are numbers and collects voice files from
     * any depth below them. The SAF or File form is chosen by whether the base path is a SAF URI.
     */
    private fun scanNumericSubfolders(path: String, subPath: String, category: Int, type: Int) {
        if (TextUtils.isEmpty(path)) {
            return
        }
        // The category must pass isTypeChecked, so a scanner limited to one category skips the
        // other sources here as well.
        if (!isTypeChecked(filters, category)) return
        val p = path + subPath
        if (SafHelper.getInstance().isSafUri(path)) {
            scanSafFolder(p, category, type)
        } else {
            val file = File(p)
            if (!file.exists() || !file.isDirectory) {
                return
            }
            // Names are listed first and converted to paths later, so non-numeric entries cost no
            // File object.
            val subs: Array<String>? = file.list()
            if (subs == null || subs.isEmpty()) {
                return
            }
            for (sub in subs) {
                // only numeric subfolders are scanned
                try {
                    java.lang.Long.valueOf(sub)
                } catch (e: Exception) {
                    continue
                }
                // With path "/root" and subPath "/MobileQQ", a child "12345" gives
                // "/root/MobileQQ/12345" as the first folder to walk.
                val qvPath = "$p/$sub"
                val file2 = File(qvPath)
                if (file2.exists() && file2.isDirectory) {
                    val path2 = Stack<String>()
                    // initial stack
                    path2.push(qvPath)
                    while (!path2.isEmpty()) {
                        val arr: Array<File>?
                        val p2 = path2.pop()
                        arr =
                            if (p2 != null) {
                                val f = File(p2)
                                if (!f.isDirectory) {
                                    continue
                                }
                                f.listFiles()
                            } else {
                                null
                            }
                        if (arr != null && arr.isNotEmpty()) {
                            var value2: File
                            for (sub2 in arr) {
                                value2 = sub2
                                val name2 = value2.name
                                if (value2.isDirectory &&
                                    name2 != "." &&
                                    name2 != ".."
                                ) {
                                    path2.add(value2.path)
                                } else {
                                    // Any entry that is not a walked directory is tested with
                                    // isVoiceFile; matches are stored with the caller's category
                                    // and type.
                                    if (FileHelper.isVoiceFile(value2)) {
                                        val item2 = Item()
                                        item2.category = category
                                        item2.path = value2.path
                                        item2.time = value2.lastModified()
                                        item2.type = type
                                        item2.size = value2.length()
                                        foundItems.items.add(item2)
                                    } else {
                                        continue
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
     * Scans the "/Tim" folder under each root as category 300 with type 211.
     */
    private fun scanTimFolders() {
        // Returns only when type 300 is filtered out and the scanner is not limited to category
        // 200; scanNumericSubfolders still repeats the type 300 check on each call.
        if (!isTypeChecked(filters, 300) && category != 200) return
        for (p in FileConfig.TENCENT_PATH) {
            scanNumericSubfolders(p, "/Tim", 300, 211)
        }
    }

    /**
     * Scans each configured voice root, splitting its top-level folders into chunks of
     * SCAN_ITEM_COUNT that run in parallel, and merges each chunk's items into foundItems. SAF
     * roots use coroutines on Dispatchers.IO, and plain folders use the thread pool.
     * scanWechatFavorites always runs at the end.
     */
    private suspend fun scanWechatVoice(filterTimeRange: Int) {
        // When category 100 is filtered out, this returns before scanWechatFavorites, so favorites
        // are skipped too.
        if (!isTypeChecked(filters, 100)) return
        val s = System.nanoTime()
        LogUtils.profiler("#audio begin scan audio, $s")
        // The starting size lets the final log report only the items this method added.
        val count = foundItems.items.size
        var directScan = false
        // Roots are tried in list order, and directScan, set only in the SAF branch, stops the
        // loop before the next root.
        for (str in FileConfig.WECHAT_VOICE_PATH) {
            // 满足这样的条件之后也就没必要再查看聊天目录了
            if (directScan) break
            if (str == null) continue
            if (SafHelper.getInstance().isSafUri(str)) {
                val folder = SafDocument.fromUri(context, Uri.parse(str))
                if (!folder.exists() || !folder.isDirectory()) {
                    continue
                }
                val children = folder.listFiles()

                if (children != null && children.isNotEmpty()) {
                    // level 1
                    if (children.size > 1) {
                        // Newest-first order puts the recently changed folders in the lowest
                        // chunks, and those are awaited first.
                        children.sortWith(ModifiedTimeDescComparatorC())
                    }
                    // For example, 23 folders give ceil(23 / 5.0) = 5 chunks, the last covering
                    // indexes 20 to 22.
                    val threadCount =
                        ceil(children.size * 1.0 / SCAN_ITEM_COUNT).toInt()
                    val stateOfJobs = mutableListOf<Deferred<List<Item>>>()
                    withContext(Dispatchers.IO) {
                        LogUtils.d("#audio [${Thread.currentThread().name}] start " + threadCount + " coroutine to scan wechat-audio, folders.length: " + children.size)
                        for (i in 0 until threadCount) {
                            // Each async block returns its own list and touches nothing shared, so
                            // the merge in the loop below needs no locking.
                            stateOfJobs += async {
                                // Int.MAX_VALUE means no date limit, so the full recursive walk is
                                // used; any other value uses the two-level, date-limited walk.
                                if (Int.MAX_VALUE == filterTimeRange) {
                                    scanVoiceChunk(i, children, s)
                                } else {
                                    scanVoiceChunkByDays(i, children, s, filterTimeRange)
                                }
                            }
                        }
                        // Results are awaited in submission order, so a slow first chunk delays
                        // merging even when later chunks are already done.
                        for (job in stateOfJobs) {
                            val result = job.await()

                            // 当索引的时间范围在合法内时，当任务二结果集中没有匹配到数据时，递归查询才没必要继续并立即打断
                            val shouldBeInterrupted =
                                filterTimeRange < Int.MAX_VALUE && result.isEmpty()
                            // Each await overwrites directScan, so the value left after the loop
                            // comes only from the last chunk: with a date limit, an empty last
                            // result skips the remaining roots.
                            directScan = shouldBeInterrupted
                            foundItems.items.addAll(result)

                            LogUtils.d("#audio [${Thread.currentThread().name}] find result by await")
                        }
                    }
                }
            } else {
                // Plain folder path: here every chunk is submitted to completionService, and
                // exactly as many results are taken as there are chunks.
                val folder = File(str)
                if (folder.exists() && folder.isDirectory) {
                    val folders = folder.listFiles()
                    if (folders != null && folders.isNotEmpty()) {
                        val threadCount: Int =
                            ceil(folders.size * 1.0 / SCAN_ITEM_COUNT).toInt()
                        LogUtils.d("#audio start $threadCount thread to scan wechat-audio, folders.length: " + folders.size)

                        if (threadCount > 0) {
                            for (i in 0 until threadCount) {
                                val tempI = i
                                // tempI copies the loop index so that each submitted task scans
                                // its own chunk.
                                completionService.submit {
                                    runVoiceFilesChunk(tempI, folders, s)
                                }
                            }
                        }
                        if (threadCount > 0) {
                            for (i in 1..threadCount) {
                                try {
                                    // take() blocks until any chunk finishes, so results are
                                    // merged in completion order, not in folder order.
                                    val result: List<Item> =
                                        completionService.take().get()
                                    if (result.isNotEmpty()) {
                                        foundItems.items.addAll(result)
                                        val duration = System.nanoTime() - s
                                        LogUtils.d("#audio scan finish, duration: ${TimeUnit.NANOSECONDS.toMillis(duration) / 1000f} s , count = ${result.size}")
                                    }
                                } catch (e2: Exception) {
                                    // A failed chunk ends the collection loop, and the results of
                                    // chunks not yet taken are not merged.
                                    e2.printStackTrace()
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        val duration = System.nanoTime() - s
        LogUtils.profiler("#audio scan WECHAT_VOICE finish, duration: " + TimeUnit.NANOSECONDS.toMillis(duration) / 1000f + " s , count = " + (foundItems.items.size - count))
        // Favorites are scanned once, after all voice roots, and ignore filterTimeRange.
        scanWechatFavorites()
    }

    /**
     * wechat 收藏收录的语音
     */
    private fun scanWechatFavorites() {
        // Scans exactly two levels under each favorite root: the folders inside it, then the files
        // directly inside those. Each voice file becomes a category 100, type 115 item, with no
        // alias check.
        val s = System.nanoTime()

        val count = foundItems.items.size

        // Null or empty entries in the configured list are skipped by the isEmpty check.
        val paths: MutableList<String?> = FileConfig.WECHAT_FAVORITE_PATH
        for (dir in paths) {
            if (TextUtils.isEmpty(dir)) continue
            val folder = File(dir)
            if (!folder.exists() || !folder.isDirectory) continue
            val files = folder.listFiles()
            if (ArrayUtils.isEmpty<Any?>(files)) continue


            for (sub in files) {
                if (sub.isDirectory) {
                    val fs = sub.listFiles()
                    if (ArrayUtils.isEmpty<Any?>(fs)) continue


                    // Only regular files are tested; deeper folders inside a favorite folder are
                    // not entered.
                    for (file in fs) {
                        if (file.isFile && FileHelper.isVoiceFile(file)) {
                            val item = Item()
                            item.category = 100
                            item.path = file.path
                            item.time = file.lastModified()
                            item.type = 115
                            item.size = file.length()
                            foundItems.items.add(item)
                        } else {
                            continue
                        }
                    }
                }
            }
        }

        val duration = System.nanoTime() - s
        LogUtils.d("#audio scan favorite wechat-audio finish, duration: " + TimeUnit.NANOSECONDS.toMillis(duration) / 1000f + " s , count = " + (foundItems.items.size - count))
    }


    /**
     * Only type 117 is turned into items by onFile and onSafFile, so this depends on
     * scanDocumentTree handing its entries to those callbacks.
     */
    private fun scanWebAudioFolders() {
        if (!isTypeChecked(filters, 100)) return
        for (p in FileConfig.WECHAT_WEB_AUDIO_PATH) {
            scanDocumentTree(p, 100, 117)
        }
    }

    /**
     * @return true if the last scan is more than one hour old
     */
    private fun isScanStale(): Boolean {
        // 3600000 ms is one hour; a scan stamped 30 minutes ago gives 1800000, which is not
        // greater, so cached blocks are returned.
        return System.currentTimeMillis() - Preferences.getInstance().getLong("last_time_voice", 0L) > 3600000L
    }

    /**
     * The first param picks the flow. 1000 rescans against the blocks the store already shows;
     * 1001 forces a rescan even when a cache exists; any other value or null lets a fresh cache
     * skip the rescan.
     */
    override fun doInBackground(vararg params: Int?): Blocks {
        // Must come first, because it clears state and sets filterTimeRange before any cache is
        // read or any scan runs.
        refreshFilter()
        val type = params[0]
        var cached: Items? = null
        if (type == null || type != 1000) {
            // small cache first
            val cachePreCheck = FileUtils.readObjectIgnoreException(FileConfig.VOICE_CACHE_SMALL) as? Items
            // The small cache is published first and also posts the play list, so something
            // appears and becomes playable before the full cache is read.
            if (cachePreCheck != null) {
                // A scanner limited to one category shows only the cached items of that exact
                // category.
                if (this.category != -1) {
                    val filterResult = mutableListOf<Item>()
                    for (item in cachePreCheck.items) {
                        if (item.category == this.category) {
                            filterResult.add(item)
                        } else {
                            continue
                        }
                    }
                    buildBlocksAuto(this.resultBlocks, filterResult)
                } else {
                    buildBlocksAuto(this.resultBlocks, cachePreCheck.items)
                }
                publishProgress(this.resultBlocks)
                postPlayList()
            }
            // The full cache is loaded next and replaces the small-cache blocks. It is also the
            // baseline that buildBlocks compares the fresh scan against.
            cached = FileUtils.readObjectIgnoreException(FileConfig.VOICE_CACHE) as? Items
            if (cached != null) {
                if (this.category != -1) {
                    val filterResult = mutableListOf<Item>()
                    for (item in cached.items) {
                        if (item.category == this.category) {
                            filterResult.add(item)
                        } else {
                            continue
                        }
                    }
                    buildBlocksAuto(this.resultBlocks, filterResult)
                } else {
                    buildBlocksAuto(this.resultBlocks, cached.items)
                }
                publishProgress(this.resultBlocks)
            }
            // with a cache, rescan only on smart refresh or when the last scan is stale
            if (cached != null && (type == null || type != 1001)) {
                // With a cache and no forced refresh, blocks from the cache are returned as they
                // are, unless the last scan is over an hour old.
                if (!isScanStale()) {
                    return resultBlocks
                } else {
                    return buildBlocks(cached)
                }
            } else {
                // No cache, or param 1001: a full rescan is always done, and a null cache makes
                // buildBlocks rebuild the blocks.
                return buildBlocks(cached)
            }
        } else {
            // The store's current items act as the cache, so a rescan that finds the same number
            // of items leaves the blocks unchanged.
            val cache = Items(blockStore.getBlocks().items)
            return buildBlocks(cache)
        }
    }

    /**
     * Runs with the blocks returned by doInBackground. It reports a count to the listener and,
     * when there is at least one block, updates the store and the play list.
     */
    override fun onPostExecute(blocks: Blocks) {
        LogUtils.d("#audio onPostExecute")
        // Changing blocks report their own item count, or the store's count when their items are
        // null; unchanged blocks report the store's count.
        if (blocks.changing) {
            blocks.items?.let { it ->
                listener.onProgress(it.size)
            } ?: run {
                listener.onProgress(blockStore.getBlocks().items.size)
            }
        } else {
            listener.onProgress(blockStore.getBlocks().items.size)
        }

        // With zero blocks the store keeps what it had and no ads or play list event are
        // requested.
        if (blocks.blocks.size > 0) {
            blockStore.update(blocks)
            AdManager.getInstance().loadNativeAds("YOUR_NATIVE_AUDIO_AD_ID", context, blockStore)
            postPlayList()
        }
    }

    /**
     * Receives the blocks passed to publishProgress from the cache steps in doInBackground and
     * pushes only the first one into the store.
     */
    override fun onProgressUpdate(vararg values: Blocks) {
        if (!ArrayUtils.isEmpty<Any>(values)) {
            blockStore.update(values[0])
        }
    }

    /**
     * Adds the scanner's own category on top of the user filter. -1 accepts every type; 200
     * accepts types 200 and 300; any other category accepts only its own value.
     */
    override fun isTypeChecked(filters: Filters, type: Int): Boolean {
        if (!super.isTypeChecked(filters, type)) return false
        // The super check runs first, so a type the user filtered out is rejected even when it
        // matches the category.
        if (this.category == -1) return true
        else if (this.category == 200) {
            // show in the QQ category
            if (!(type == this.category || type == 300)) return false
        } else {
            if (this.category != type) return false
        }
        return true
    }

    /**
     * Audio filters come from group 3, the same group refreshFilter reads its day limit from.
     */
    override fun getFilters(): Filters {
        return FilterManager.getInstance().getFilters(3)
    }

    /**
     * onLoading is called on the listener after the base class's own preparation.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        listener?.onLoading()
    }

    /**
     * Callback for SAF entries with a category and type. Only type 117 documents that are not
     * empty and pass isAudioDocument become items; every other entry is ignored.
     */
    override fun onSafFile(b: SafDocument, category: Int, type: Int) {
        val name = b.name()
        val nameLowerCase = name.lowercase(Locale.ROOT)
        var item: Item? = null
        if (type == 117 && b.length() > 0 && isAudioDocument(b)) {
            item = Item()
        }
        item?.let {
            it.path = b.uri()?.toString()
            it.time = b.lastModified()
            it.size = b.length()
            it.type = type
            it.category = category
            foundItems.items.add(it)
        }
    }

    /**
     * java.io.File form of onSafFile with the same rule: only non-empty type 117 files that pass
     * isAudioFile become items, and other types fall through the empty else branch.
     */
    override fun onFile(file: File, category: Int, type: Int) {
        val name = file.name
        val nameLowerCase = name.lowercase(Locale.getDefault())
        var item: Item? = null
        when (type) {
            117 -> if (file.length() > 0 && isAudioFile(file)) {
                item = Item()
            }
            else -> {
            }
        }
        if (item != null) {
            item.path = file.path
            item.time = file.lastModified()
            item.size = file.length()
            item.type = type
            item.category = category
            foundItems.items.add(item)
        }
    }

    /**
     * Writes the list through Tools.saveItems under key 3. buildBlocks calls it only for an
     * unrestricted scan.
     */
    override fun saveItems(data: List<Item>) {
        Tools.saveItems(data, 3)
    }

    /**
     * Sorts documents newest first by passing o2 before o1; times 100 and 200 come out as 200 then
     * 100. ModifiedTimeDescComparatorB and ModifiedTimeDescComparatorC compare the same way.
     */
    internal class ModifiedTimeDescComparator : Comparator<SafDocument> {
        override fun compare(o1: SafDocument, o2: SafDocument) = compareValues(o2.lastModified(), o1.lastModified())
    }

    internal class ModifiedTimeDescComparatorB : Comparator<SafDocument> {
        override fun compare(o1: SafDocument, o2: SafDocument) = compareValues(o2.lastModified(), o1.lastModified())
    }

    internal class ModifiedTimeDescComparatorC : Comparator<SafDocument> {
        override fun compare(o1: SafDocument, o2: SafDocument) = compareValues(o2.lastModified(), o1.lastModified())
    }
}
