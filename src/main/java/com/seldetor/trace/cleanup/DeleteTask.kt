/*
 * Deletes a list of paths off the main thread, either plain filesystem paths or SAF document URIs,
 * then rebuilds what the given adapter shows from the items that were not deleted. onPreExecute
 * may open a timer-driven progress dialog. doInBackground removes the paths in up to five chunks,
 * one after another, and records which ones are gone. onPostExecute closes the dialog, passes the
 * new Blocks or item list to the adapter, and can post a page-update event chosen by type. If a
 * direct delete fails and the file still exists, both delete helpers retry through the external
 * storage's document tree.
 */
package com.seldetor.trace.cleanup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.DocumentsContract
import android.text.TextUtils
import android.view.View

import androidx.documentfile.provider.DocumentFile

import com.afollestad.materialdialogs.MaterialDialog

import com.seldetor.core.analytics.Analytics
import com.seldetor.core.utils.LogUtils
import com.seldetor.trace.adapter.BlockAdapter
import com.seldetor.trace.dialog.DialogHelper
import com.seldetor.trace.event.ActionType
import com.seldetor.trace.event.EventMessage
import com.seldetor.trace.fragment.ItemAdapter
import com.seldetor.trace.model.Blocks
import com.seldetor.trace.model.ExportManager
import com.seldetor.trace.model.Item
import com.seldetor.trace.model.MixNativeADBlock
import com.seldetor.trace.model.NativeADBlock
import com.seldetor.trace.scan.BaseScanTask
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.ListUtils
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.Tools
import com.seldetor.trace.widget.progressbar.NumberProgressBar
import com.ixvomex.trace_wechat.R

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentSkipListSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The result type is Any? because doInBackground returns a Blocks when the adapter is a
 * BlockAdapter and an item list otherwise. onPostExecute branches on that runtime type.
 */
open class DeleteTask(
    private val context: Context,
    private val paths: List<String>?,
    private val adapter: ItemAdapter<*>?,
    private val callback: ProgressCallback<String>?,
    private val type: Int,
    private val notifyEvents: Boolean
) : AsyncTask<Void, String, Any?>() {
    /**
     * The dialog is shown only for batches of 48 paths or more, so smaller deletes finish without
     * any visible progress UI.
     */
    private val showProgress: Boolean = paths != null && paths.size >= 48
    private var dialog: MaterialDialog? = null
    private var progressBar: NumberProgressBar? = null
    /**
     * The timer is created in onPreExecute and cancelled in onPostExecute. It exists only when
     * showProgress is true.
     */
    private var timer: Timer? = null

    /**
     * Deletes a SAF tree URI. The result is not returned; the caller checks existence afterwards,
     * so a successful fallback delete also counts.
     */
    private fun deleteSafFile(path: String?) {
        if (TextUtils.isEmpty(path)) return
        val file = DocumentFile.fromTreeUri(context, Uri.parse(path))
        // The length is read before deleting because afterwards it cannot be known, and
        // ExportManager needs it to reduce its total.
        val size = file!!.length()
        if (file.delete()) {
            if (Tools.isExportType(adapter!!.type)) {
                ExportManager.getInstance().remove(size)
            }
        } else if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Fall back to deleting through the external storage's document tree
                val storage = SafHelper.getInstance().queryExternalStorage()
                if (storage != null) {
                    // The document id is built from the part of the path after "/tencent/"'s
                    // leading slash. For example, with storage name "sd1",
                    // ".../tencent/MicroMsg/a.jpg" becomes "sd1:tencent/MicroMsg/a.jpg".
                    val index = path!!.indexOf("/tencent/")
                    if (index != -1) {
                        try {
                            val tree_uri = storage.tencent_uri
                            val uri = DocumentsContract.buildDocumentUriUsingTree(tree_uri, storage.name + ':' + path.substring(index + 1))
                            // Persistable read and write permission is taken on the storage's base
                            // URI before deleting through the tree URI.
                            context.contentResolver.takePersistableUriPermission(storage.base_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            if (DocumentsContract.deleteDocument(context.contentResolver, uri)) {
                                LogUtils.d("delete file from external sdcard success")
                            } else {
                                LogUtils.d("delete file from external sdcard failed")
                                Analytics.getInstance().onEventWithParam("delete_error", Tools.getPackageVersion(context) + "," + path.substring(0, 25))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes the path to the UI thread before trying it. Returns whether the target is absent
     * afterwards, and an empty or null path counts as success.
     */
    private fun delete(path: String?): Boolean {
        if (TextUtils.isEmpty(path)) return true
        publishProgress(path)
        if (SafHelper.getInstance().isSafUri(path)) {
            deleteSafFile(path)
            // A null DocumentFile is treated the same as a file that no longer exists.
            return DocumentFile.fromTreeUri(context, Uri.parse(path))?.exists() != true
        } else {
            deleteLocalFile(path)
            return !File(path!!).exists()
        }
    }

    /**
     * Deletes a filesystem path and any files tied to it. A video also loses its thumbnail, and an
     * image under a path containing "image2" also clears its parent folder.
     */
    private fun deleteLocalFile(path: String?) {
        if (TextUtils.isEmpty(path)) return
        val file = File(path!!)
        val size = file.length()
        if (file.delete()) {
            if (Tools.isExportType(adapter!!.type)) {
                ExportManager.getInstance().remove(size)
            }
            // The thumbnail is the sibling file with the same base name, so "dir/v.mp4" pairs with
            // "dir/v.jpg".
            if (path.endsWith(".mp4")) {
                val thumb = File(path.substring(0, path.length - 4) + ".jpg")
                if (thumb.exists()) {
                    thumb.delete()
                }
            } else if (path.endsWith(".jpg") && path.indexOf("image2") != -1) {
                // The parent directory is passed to FileUtils.deleteContents, so other files
                // beside this image are removed too.
                val dir = file.parent
                FileUtils.deleteContents(File(dir))
            }
        } else if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Fall back to deleting through the external storage's document tree
                val storage = SafHelper.getInstance().queryExternalStorage()
                if (storage != null) {
                    val index = path.indexOf("/tencent/")
                    if (index != -1) {
                        try {
                            val tree_uri = storage.tencent_uri
                            val uri = DocumentsContract.buildDocumentUriUsingTree(tree_uri, storage.name + ':' + path.substring(index + 1))
                            context.contentResolver.takePersistableUriPermission(storage.base_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            if (DocumentsContract.deleteDocument(context.contentResolver, uri)) {
                                LogUtils.d("delete file from external sdcard success")
                            } else {
                                LogUtils.d("delete file from external sdcard failed")
                                Analytics.getInstance().onEventWithParam("delete_error", Tools.getPackageVersion(context) + "," + path.substring(0, 25))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread. Returns null for an empty path list, which onPostExecute ignores
     * because null is neither Blocks nor a List.
     */
    override fun doInBackground(vararg params: Void?): Any? {
        if (ListUtils.isEmpty(paths)) return null
        val c = System.currentTimeMillis()
        // The set holds only the paths that delete() confirmed gone, and it drives the filtering
        // of the adapter's items below.
        val deletedPaths = ConcurrentSkipListSet<String>()

        val size = paths!!.size
        // Delete the paths in five chunks, each on the IO dispatcher
        runBlocking {
            // The chunk size is size/5+1. With 10 paths it is 3, giving ranges [0,3) [3,6) [6,9)
            // [9,10), and the fifth chunk starts at 12 and is skipped.
            val total = size / 5 + 1
            var i = 0
            val n = 5
            while (i++ < n) {
                val from = (i - 1) * total
                // When from equals size, subList returns an empty list, so that chunk does
                // nothing.
                if (from > size) continue
                var to = from + total
                to = if (to > size) size else to

                LogUtils.d("#delete [$from - $to], size: $total")
                // withContext returns only after the launched child completes, so the chunks run
                // one after another on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    launch {
                        try {
                            val subPaths = paths.subList(from, to)
                            if (subPaths.isNotEmpty()) {
                                for (path in subPaths) {
                                    // A path that still exists is not added, so its item stays in
                                    // the rebuilt list.
                                    if (!delete(path)) {
                                        continue
                                    }

                                    deletedPaths.add(path)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        LogUtils.d("#delete cost time: " + (System.currentTimeMillis() - c))

        val results = arrayListOf<Item>()
        // The result defaults to the plain list and is replaced by a Blocks only in the
        // BlockAdapter branch.
        var result: Any? = results
        if (adapter is BlockAdapter) {
            if (adapter.blocks.items.isNotEmpty()) {
                for (item in adapter.blocks.items) {
                    if (deletedPaths.contains(item.path)) continue
                    results.add(item)
                }
            }

            var blocks = Blocks()
            var isImageType = false
            // A single-item adapter is rebuilt as flat blocks. Only then is the first survivor's
            // type checked to decide whether saving is skipped.
            if (adapter.itemCount == 1) {
                blocks = BaseScanTask.buildFlatBlocks(blocks, results, null)
                if (results.size > 0) {
                    isImageType = Tools.isExportType(results[0].type)
                }
            } else {
                BaseScanTask.buildBlocks(blocks, results, null)
            }

            val blks = adapter.blocks.blocks
            if (blks.isNotEmpty()) {
                val block = adapter.blocks.blocks[0]
                // A channel block at the head of the old blocks is carried over to the head of the
                // new ones.
                if (Tools.isChannelBlock(block)) {
                    blocks.blocks.add(0, block)
                }
            }

            try {
                // end is measured before any ad is inserted, so each stored position is checked
                // against the block count without ads.
                val end = blocks.blocks.size
                // Mix ad positions take precedence, and unified positions are used only when there
                // are no mix positions.
                if (adapter.mixAdPositions.isNotEmpty()) {
                    for ((key, value) in adapter.mixAdPositions) {
                        if (value < end) {
                            blocks.blocks.add(value, MixNativeADBlock.build(key))
                        }
                    }
                } else if (adapter.unifiedAdPositions.isNotEmpty()) {
                    for ((key, value) in adapter.unifiedAdPositions) {
                        if (value < end) {
                            blocks.blocks.add(value, NativeADBlock.build(key))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            result = blocks

            // Survivors are saved under this task's type unless the flat list turned out to be an
            // export type.
            if (!isImageType) {
                Tools.saveItems(results, type)
            }
        } else {
            // For other adapters, the items come from notifyChanged() and are filtered the same
            // way, and the result stays a List.
            val items = adapter!!.notifyChanged()
            if (items.isNotEmpty()) {
                for (item in items) {
                    if (deletedPaths.contains(item.path)) continue
                    results.add(item)
                }
            }
        }
        return result
    }

    /**
     * Runs on the UI thread once for each path, with code 1 and the path about to be deleted.
     */
    override fun onProgressUpdate(vararg values: String?) {
        if (callback != null) {
            callback.onResult(1, values[0] as String)
        }
    }

    override fun onPostExecute(o: Any?) {
        if (callback != null) {
            // Code 0 with value 1 is sent once all deleting is done.
            callback.onProgress(0, 1)
        }
        // The bar is forced to 100 and the dialog is dismissed 100 ms later, so the full bar is
        // shown briefly.
        if (showProgress) {
            timer?.cancel()
            progressBar!!.progress = 100
            progressBar!!.postDelayed({ dialog!!.dismiss() }, 100)
        }

        if (adapter != null) {
            // Blocks go to the block overload and lists to the item overload. A null result
            // updates nothing.
            if (o is Blocks) {
                adapter.update(o)
            } else if (o is List<*>) {
                @Suppress("UNCHECKED_CAST")
                adapter.update(o as List<Item>)
            }
        }

        // The event carries every requested path, not only the ones that were actually deleted.
        if (!notifyEvents) return
        // Types 0 and 1000 both map to the image page. An unknown type posts nothing.
        when (type) {
            0, 1000 ->
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_IMAGE_PAGE, paths))
            1 ->
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_VIDEO_PAGE, paths))
            2 ->
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_FILE_PAGE, paths))
            3 ->
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_VOICE_PAGE, paths))
            4 ->
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_MY_PAGE, paths))
            121 ->
                EventBus.getDefault().post(EventMessage(ActionType.UPDATE_CHANNEL_PAGE, paths))
            else -> {
            }
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog and timer exist before any path
     * is deleted.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        if (showProgress) {
            dialog = DialogHelper.shared!!.showNpbDialog(context)
            progressBar = dialog!!.findViewById<View>(R.id.npb) as NumberProgressBar
            progressBar!!.max = 100

            // Advance the bar by one step every 100 ms until the task finishes
            timer = Timer()
            // The first step comes after 250 ms and then one every 100 ms, posted to the bar's
            // thread. From 0, the bar reaches 100 after about 10 seconds.
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    progressBar!!.post { progressBar!!.incrementProgressBy(1) }
                }
            }, 250, 100)
        }
    }
}
