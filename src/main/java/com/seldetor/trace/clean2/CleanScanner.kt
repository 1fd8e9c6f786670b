/*
 * Walks groups of folders chosen by the clean item's type on a background thread and adds the
 * length and path of every regular file found to the shared CleanItem, reporting each file's byte
 * count as progress. doInBackground picks the folders, and each one goes through scanPath, which
 * walks local directories with an explicit stack or hands SAF tree URIs to scanSafPath for the
 * same walk over SafDocument. Found files reach addFile or addSafFile, which update cleanItem
 * under its lock because most types scan several folders in parallel IO coroutines. onPreExecute
 * clears the size first when a listener is set, and onPostExecute hands the filled item to the
 * listener.
 */
package com.seldetor.trace.clean2

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import com.seldetor.core.utils.LogUtils
import com.seldetor.trace.config.FileConfig
import com.seldetor.trace.config.FileConfig.ANDROID_DATA_PATH
import com.seldetor.trace.config.FileConfig.CACHE_DIR_PATH
import com.seldetor.trace.config.FileConfig.CRASH_LOG_DIR_PATH
import com.seldetor.trace.config.FileConfig.QQ_CACHE_PATH
import com.seldetor.trace.config.FileConfig.QQ_DATA_PATH
import com.seldetor.trace.config.FileConfig.SD_ROOT_PATH
import com.seldetor.trace.config.FileConfig.TENCENT_PATH
import com.seldetor.trace.config.FileConfig.WECHAT_ACCOUNT_PATH
import com.seldetor.trace.config.FileConfig.WECHAT_DATA_FILE_PATH
import com.seldetor.trace.config.FileConfig.WECHAT_FINDER_PATH
import com.seldetor.trace.config.FileConfig.WECHAT_FRIEND_CIRCLE_PATH
import com.seldetor.trace.config.FileConfig.WECHAT_PATH
import com.seldetor.trace.config.FileConfig.format
import com.seldetor.trace.model.CleanItem
import com.seldetor.trace.saf.SafDocument
import com.seldetor.trace.utils.SafHelper
import java.io.File
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Progress values are single file lengths in bytes. As an AsyncTask, an instance can be executed
 * only once, so scanning again needs a new scanner.
 */
class CleanScanner(
        private val context: Context,
        private val cleanItem: CleanItem,
        private val callback: CleanListener?) : AsyncTask<Void, Long?, Void>() {

    private
    /**
     * Queues the directory by absolute path; scanPath pops it later, so subfolders are walked
     * depth-first in last-in, first-out order.
     */
    fun pushDirectory(stack: Stack<String>, file: File, type: Int) {
        stack.push(file.absolutePath)
    }

    private
    /**
     * Returns at once if the root tree URI can't be resolved, doesn't exist or isn't a directory.
     * Directories are kept on the stack as URI strings and turned back into documents with
     * fromTreeUri when popped.
     */
    fun scanSafPath(path: String, type: Int, maxDepth: Int) {
        val root = SafDocument.fromTreeUri(context, Uri.parse(path))
        if (root == null || !root.exists() || !root.isDirectory()) return
        val startTime = System.currentTimeMillis()
        val stack: Stack<String> = Stack()
        stack.push(path)
        while (!stack.empty()) {
            var listFiles: Array<SafDocument>? = null
            val pop = stack.pop()
            if (pop != null) {
                val parent: SafDocument = SafDocument.fromTreeUri(context, Uri.parse(pop))
                if (!parent.isDirectory()) continue
                listFiles = parent.listFiles()
            }
            // A null listing (unreadable folder) or an empty one moves straight on to the next
            // stack entry.
            if (listFiles != null && listFiles.size != 0) {
                var i = 0
                // i2 is the next index, and the loop breaks once it passes the last one. For three
                // entries, size is 2, so indices 0, 1 and 2 are handled and the loop stops when i2
                // becomes 3.
                while (true) {
                    val size = listFiles.size - 1
                    var i2 = i + 1
                    val fileName = listFiles[i]?.name
                    // Skipping "." and ".." keeps the walk from re-entering the same or the parent
                    // folder. Entries that are neither a directory nor a file are ignored.
                    if (listFiles[i].isDirectory() && (fileName != "." && fileName != "..")) {
                        pushSafDirectory(stack, listFiles[i], type)
                    } else if (listFiles[i].isFile()) {
                        addSafFile(listFiles[i], type, maxDepth, startTime)
                    }
                    if (i2 > size) break
                    i = i2
                }
            }
        }
    }

    private
    fun pushSafDirectory(stack: Stack<String>, doc: SafDocument, type: Int) {
        stack.push(doc.uri.toString())
    }

    private
    /**
     * Files named .nomedia are not collected, so the marker stays in place. If reading the length
     * or adding the path throws, the exception is printed and scanning carries on with the next
     * entry. The folders of one type are walked in parallel, so the item is updated under its lock.
     */
    fun addFile(file: File, type: Int, maxDepth: Int, startTime: Long) {
        if (".nomedia" == file.name) return
        try {
            synchronized(cleanItem) {
                cleanItem.size += file.length()
                cleanItem.paths.add(file.absolutePath)
            }
            // publishProgress runs after the lock is released and reads the length again; the
            // value reaches onProgressUpdate on the main thread.
            publishProgress(file.length())
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
    }

    private
    /**
     * Records the document's URI string rather than a file path, and skips entries whose URI
     * string is empty. Exceptions are printed and the scan continues, as in addFile.
     */
    fun addSafFile(doc: SafDocument, type: Int, maxDepth: Int, startTime: Long) {
        if (".nomedia" == doc.name) return
        val path = doc.uri.toString()
        if (TextUtils.isEmpty(path)) return
        try {
            synchronized(cleanItem) {
                cleanItem.size += doc.length()
                cleanItem.paths.add(path)
            }
            publishProgress(doc.length())
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
    }

    /**
     * Types 0 to 6 select fixed folder groups; any other type scans nothing and only logs.
     * runBlocking returns only after all of its async children finish, even though their results
     * are never awaited, so the cost log and onPostExecute follow the complete scan.
     */
    override fun doInBackground(vararg params: Void?): Void? {
        val startTime = System.currentTimeMillis()
        val type = cleanItem.type
        LogUtils.d("#clean, item start scan start, $startTime, type: $type")
        when (type) {
            // Type 0 scans per-root subfolders of every WECHAT_PATH and TENCENT_PATH entry in two
            // parallel coroutines.
            0 -> runBlocking {
                this.async(Dispatchers.IO) {
                   for(it in WECHAT_PATH){
                       // format receives whether the root is a SAF URI, so the suffix can be built
                       // in the form that matches the root.
                       val safUri=SafHelper.getInstance().isSafUri(it)
                       scanPath(it+ format("/xlog/",safUri), type)
                       scanPath(it+format("/Handler/", safUri), type)
                       scanPath(it+format("/CheckResUpdate/",safUri), type)
                       scanPath(it+format("/SQLTrace/", safUri), type)
                       scanPath(it+format("/crash/", safUri), type)
                   }
                }
                async(Dispatchers.IO) {
                 for (it in TENCENT_PATH) {
                    // TENCENT_PATH suffixes are appended as plain text without format, unlike the
                    // WECHAT_PATH ones above.
                    scanPath(it+ "/MobileQQ/log/", type)
                    scanPath(it+"/MobileQQi/log/", type)
                    scanPath(it+"/MobileQQ/qbiz/html5/", type)
                    scanPath(it+"/com/tencent/mobileqqi/", type)
                    scanPath(it+"/com/tencent/qq/kddi/", type)
                    scanPath(it+"/MobileQQ/bless/", type)
                    scanPath(it+"/MobileQQ/.apollo/", type)
                 }
                }
            }
            // Type 1 runs five coroutines at once, so five walks may update cleanItem
            // concurrently.
            1 -> runBlocking {
               async(Dispatchers.IO) {
                   for(it in WECHAT_PATH){
                       val safUri=SafHelper.getInstance().isSafUri(it)
                       scanPath(it+ format("/diskcache", safUri), type)
                   }
               }
               async(Dispatchers.IO) {
                   for (it in TENCENT_PATH) {
                       scanPath(it + "/MobileQQ/diskcache", type)
                       scanPath(it+"/MobileQQi/diskcache", type)
                       scanPath(it+"/MobileQQ/early", type)
                   }

                }
               async(Dispatchers.IO) {
                   for(it in WECHAT_FINDER_PATH){
                       scanPath(it, type)
                   }

               }
               async(Dispatchers.IO) {
                   scanPath(WECHAT_DATA_FILE_PATH, type)
                }
               async(Dispatchers.IO) {
                   scanPath(QQ_DATA_PATH+format("/Tencent/MobileQQ/chatpic/chatthumb"), type)
                   for (x in QQ_CACHE_PATH) {
                       scanPath(x, type)
                   }
               }
            }
            // Type 2 scans two suffixes under each account root plus every
            // WECHAT_FRIEND_CIRCLE_PATH folder, in two coroutines.
            2 ->runBlocking {
                async(Dispatchers.IO) {
                    for(it in WECHAT_ACCOUNT_PATH){
                        val safUri=SafHelper.getInstance().isSafUri(it)
                        scanPath(it + FileConfig.format("/sfs/sns/", safUri), type)
                        scanPath(it + FileConfig.format("/sns/", safUri), type)
                    }
                }
                async(Dispatchers.IO) {
                //指定朋友圈目录下
                   for (it in WECHAT_FRIEND_CIRCLE_PATH) {
                       scanPath(it, type)
                   }
                }
            }
            // Type 3 scans three suffixes under each account root and one under each WECHAT_PATH
            // root, in two coroutines.
            3 -> runBlocking {
                async(Dispatchers.IO) {
                    for(it in WECHAT_ACCOUNT_PATH){
                        val safUri=SafHelper.getInstance().isSafUri(it)
                        scanPath(it + FileConfig.format("/image/", safUri), type)
                        scanPath(it+format("/brandicon/", safUri), type)
                        scanPath(it+format("/openapi/", safUri), type)
                    }
                }
                async(Dispatchers.IO) {
                    for(it in WECHAT_PATH){
                        val safUri=SafHelper.getInstance().isSafUri(it)
                        scanPath(it + FileConfig.format("/vproxy", safUri), type)
                    }
                }
            }
            // Type 4 runs without runBlocking, so its roots are scanned one after another on the
            // AsyncTask thread.
            4 -> for (it in WECHAT_ACCOUNT_PATH) {
                scanPath(it + FileConfig.format("/favorite/",
                        SafHelper.getInstance().isSafUri(it)), type)
            }

            // Type 5 checks ANDROID_DATA_PATH before each scan, because an empty base would turn
            // the suffix alone into a root-level path like "/com.qzone/cache".
            5 ->runBlocking {
               async(Dispatchers.IO) {
                    if (!TextUtils.isEmpty(ANDROID_DATA_PATH)) {
                        scanPath(ANDROID_DATA_PATH + FileConfig.format("/com.tencent.mobileqq/qzone"), type)
                    }
                }
                async(Dispatchers.IO) {
                    if (!TextUtils.isEmpty(ANDROID_DATA_PATH)) {
                        scanPath(ANDROID_DATA_PATH + FileConfig.format("/com.qzone/cache"), type)
                    }
                }
                async(Dispatchers.IO) {
                    if (!TextUtils.isEmpty(ANDROID_DATA_PATH)) {
                        scanPath(ANDROID_DATA_PATH + FileConfig.format("/com.qzone-ext/files/files/cache"), type)
                    }
                }
                async(Dispatchers.IO) {
                    if (!TextUtils.isEmpty(ANDROID_DATA_PATH)) {
                        scanPath(ANDROID_DATA_PATH + FileConfig.format("/com.tencent.mobileqq/qq/video"), type)
                    }
                }
                async(Dispatchers.IO) {
                    for (it in TENCENT_PATH) {
                        scanPath(it + "/wns/logs/com.qzone", type)
                        scanPath(it + "/wtlogin/com.qzone", type)
                    }
                }
                async(Dispatchers.IO) {
                    for (it in SD_ROOT_PATH) {
                        scanPath(it + "/qmt", type)
                    }
                }
            }
                // Type 6 scans the two directories from FileConfig one after the other on the
                // AsyncTask thread.
                6 -> {
                    scanPath(CACHE_DIR_PATH, type)
                    scanPath(CRASH_LOG_DIR_PATH, type)
                }
        }
        // Integer division truncates, so a 2500 ms scan is logged as 2 s.
        LogUtils.d("#clean, item scan cost: " + ((System.currentTimeMillis() - startTime) / 1000) + " s, type: " + type)
        return null
    }

    /**
     * Runs on the main thread after doInBackground returns; the listener receives 0, the step 2
     * and the item holding the totals.
     */
    override fun onPostExecute(aVoid: Void?) {
        if (callback != null) {
            // 2: scan step
            callback.onDetail(0, 2, cleanItem)
        }
    }

    /**
     * Each publishProgress call carries one value, so values[0] is the length of a single file,
     * not the running total; a listener that wants the total must add these up.
     */
    override fun onProgressUpdate(vararg values: Long?) {
        super.onProgressUpdate(*values)
        val size = values[0]
        if (callback != null) {
            callback.onProgress(size)
        }
    }

    /**
     * Runs on the main thread before doInBackground. The size is reset only when a listener
     * exists, so without one the scan adds to any earlier total.
     */
    override fun onPreExecute() {
        if (callback != null) {
            cleanItem.size = 0
            callback.onStep(2)
        }
    }

    /**
     * An empty path returns without scanning, and a SAF URI is handed to scanSafPath. Any other
     * path is walked depth-first on the local file system. maxDepth defaults to -1 and is only
     * passed along to addFile.
     */
    fun scanPath(path: String, type: Int, maxDepth: Int = -1) {
        lateinit var file: File
        if (TextUtils.isEmpty(path)) {
            return
        }

        if (SafHelper.getInstance().isSafUri(path)) {
            //使用 safAPI 进行缓存扫描
            scanSafPath(path, type, maxDepth)
            return
        }
        file = File(path)

        // A missing root or a root that is a plain file leaves cleanItem unchanged.
        if (!file.exists() || !file.isDirectory) {
            return
        }
        val startTime = System.currentTimeMillis()
        val stack: Stack<String> = Stack()
        stack.push(path)
        while (!stack.empty()) {
            var listFiles: Array<File>? = null
            val pop = stack.pop()
            if (pop != null) {
                file = File(pop)
                if (!file.isDirectory) {
                    continue
                }
                // File.listFiles returns null when the folder can't be read, and the null check
                // below skips it.
                listFiles = file.listFiles()
            }
            if (listFiles != null && listFiles.size != 0) {
                var i = 0
                while (true) {
                    val size = listFiles.size - 1
                    var i2 = i + 1
                    val fileName = listFiles[i].name
                    // The same "." and ".." filter as in scanSafPath keeps the walk from looping
                    // back into the same or the parent folder.
                    if (listFiles[i].isDirectory && (fileName != "." && fileName != "..")) {
                        pushDirectory(stack, listFiles[i], type)
                    } else if (listFiles[i].isFile) {
                        addFile(listFiles[i], type, maxDepth, startTime)
                    }
                    if (i2 > size) {
                        break
                    } else {
                        i = i2
                    }
                }
            }

        }
    }

}
