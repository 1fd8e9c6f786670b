/*
 * Copies a list of media entries, each either a plain file path or a storage-access URI, into
 * FileConfig.EXPORT_DIR_PATH on a background thread. doInBackground reads each entry's name,
 * guessed type and modification time, adjusts the name's suffix and prefixes it with the formatted
 * time. It then hands the entry to the plain or document exporter, or, for export type 3, to the
 * voice exporters, which convert #!SILK_-marked audio to MP3 through JNI. A failed local copy
 * falls back to a Download/trace folder on the external storage tree that SafHelper reports. For
 * lists of 48 or more entries, onPreExecute and onPostExecute show and close a timed progress
 * dialog.
 */
package com.seldetor.trace.cleanup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.JNI;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.model.ExportManager;
import com.seldetor.trace.model.ExStorage;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.FileUtils;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.progressbar.NumberProgressBar;
import com.ixvomex.trace_wechat.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExportTask extends AsyncTask<Integer, String, Void> {
    /**
     * Formats an entry's modification time as eight date digits, an underscore and six time
     * digits. Every exported name starts with this string, so two entries with the same name that
     * were modified in the same second map to one destination.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private final Context context;
    private final List<String> files;
    private final ProgressCallback callback;
    /**
     * Fixed at construction and true only for 48 or more entries; both UI callbacks read it to
     * decide whether the dialog and timer exist.
     */
    private final boolean manyFiles;
    /**
     * These three are set only by onPreExecute when manyFiles is true, and onPostExecute uses them
     * only under the same condition.
     */
    private MaterialDialog progressDialog;
    private NumberProgressBar progressBar;
    private Timer progressTimer;

    public ExportTask(Context context, List<String> files, ProgressCallback callback) {
        this.context = context;
        this.files = files;
        this.callback = callback;
        this.manyFiles = null != files && files.size() >= 48;
    }

    /**
     * Copies a plain file to exportPath/destName and reports the source length to ExportManager
     * after each successful copy, whether direct or through the SAF fallback. A copy that fails
     * both ways is reported as an export_error event carrying the intended local path.
     */
    private void exportPlainFile(File srcFile, String exportPath, String destName) {
        File destFile = new File(exportPath, destName);
        // Length is the only identity check: an existing destination of equal size counts as
        // already exported and is left alone, even if its contents differ.
        if (!destFile.exists() || destFile.length() != srcFile.length()) {
            boolean exportSuccess = FileUtils.copyFile(srcFile, destFile);
            if (exportSuccess) {
                ExportManager.getInstance().add(srcFile.length());
            } else {
                // 当内部存储空间复制文件失败时，尝试使用 SAF 方式将文件导出到外部 sdcard
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ExStorage storageInfo = SafHelper.getInstance().queryExternalStorage();
                    // When SafHelper returns no external storage, the fallback is skipped.
                    if (null != storageInfo) {
                        try {
                            // The read/write grant on the tree URI is persisted first; this throws
                            // SecurityException if that tree was never granted, and the outer
                            // catch logs it as a failed export.
                            context.getContentResolver().takePersistableUriPermission(storageInfo.base_uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                LogUtils.d("name = " + destName + ", storage str : " + storageInfo.toString() + ", mine type = " + Tools.getMimeType(destName));
                                DocumentFile document = DocumentFile.fromTreeUri(context, storageInfo.base_uri);
                                DocumentFile targetDocument = null;
                                if (null != document && document.exists()) {
                                    // Resolves Download/trace below the tree root and creates
                                    // whichever folder is missing; for example, an existing
                                    // Download folder just gets a new trace child.
                                    DocumentFile targetParentDocument = findOrCreateDir(document, "Download", "trace");
                                    if (null != targetParentDocument && targetParentDocument.exists()) {
                                        targetDocument = targetParentDocument.createFile(Tools.getMimeType(destName), destName);
                                    }
                                }
                                // Checks that the target document was created and can be read.
                                boolean targetCreated = null != targetDocument && targetDocument.exists() && targetDocument.canRead();
                                if (targetCreated) {
                                    // The tree exists only as URIs, so this copy writes through a
                                    // content-resolver stream rather than a File. Only this
                                    // fallback path calls publishProgress with the destination
                                    // name.
                                    OutputStream os = context.getContentResolver().openOutputStream(targetDocument.getUri());
                                    FileUtils.copyToFile(srcFile.getPath(), os);
                                    ExportManager.getInstance().add(srcFile.length());
                                    LogUtils.d("export file from external sdcard success");
                                    publishProgress(destName);
                                    exportSuccess = true;
                                } else {
                                    LogUtils.d("export file from external sdcard fail");
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                LogUtils.d("export file from external sdcard fail, FileNotFoundException");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.d("export file from external sdcard fail, " + e.toString());
                        }
                    }
                }
                // Reached with true only when the SAF fallback finished; any other outcome is
                // reported with the local path that was tried first.
                if (!exportSuccess) {
                    Analytics.getInstance().onEventWithParam("export_error", destFile.getPath());
                }
            }
        }
    }

    /**
     * Follows the same two-step flow as exportPlainFile for a source reachable only as a
     * SafDocument. It first makes a local copy through FileUtils.copyFromDocumentFile; if that
     * fails, it copies document to document into Download/trace on the external tree.
     */
    private void exportDocument(SafDocument srcDocument, String exportPath, String destName) {

        File destFile = new File(exportPath, destName);
        if (!destFile.exists() || destFile.length() != srcDocument.length()) {
            boolean exportSuccess = FileUtils.copyFromDocumentFile(context, srcDocument, destFile);
            if (exportSuccess) {
                ExportManager.getInstance().add(srcDocument.length());
            } else {
                // 当内部存储空间复制文件失败时，尝试使用 SAF 方式将文件导出到外部 sdcard
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ExStorage storageInfo = SafHelper.getInstance().queryExternalStorage();
                    if (null != storageInfo) {
                        try {
                            context.getContentResolver().takePersistableUriPermission(storageInfo.base_uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                LogUtils.d("name = " + destName + ", storage str : " + storageInfo.toString() + ", mine type = " + Tools.getMimeType(destName));
                                DocumentFile storageDocument = DocumentFile.fromTreeUri(context, storageInfo.base_uri);
                                DocumentFile targetDocument = null;
                                if (null != storageDocument && storageDocument.exists()) {
                                    DocumentFile targetParentDocument = findOrCreateDir(storageDocument, "Download", "trace");
                                    if (null != targetParentDocument && targetParentDocument.exists()) {
                                        targetDocument = targetParentDocument.createFile(Tools.getMimeType(destName), destName);
                                    }
                                }
                                boolean targetCreated = null != targetDocument && targetDocument.exists() && targetDocument.canRead();
                                if (targetCreated) {
                                    // Both ends are documents here, so the copy goes through
                                    // FileUtils.copyDocumentFile instead of a path-based stream.
                                    FileUtils.copyDocumentFile(context, srcDocument, targetDocument);
                                    ExportManager.getInstance().add(srcDocument.length());
                                    LogUtils.d("export file from external sdcard success");
                                    publishProgress(destName);
                                    exportSuccess = true;
                                } else {
                                    LogUtils.d("export file from external sdcard fail");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.d("export file from external sdcard fail, FileNotFoundException");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.d("export file from external sdcard fail, " + e.toString());
                        }
                    }
                }
                if (!exportSuccess) {
                    Analytics.getInstance().onEventWithParam("export_error", destFile.getPath());
                }
            }
        }
    }

    /**
     * Picks the export form from the text at the head of the document. A #!SILK_ marker converts
     * it to timeStr_srcFilename.mp3, a #!AMR marker copies it as timeStr_voice.amr, and anything
     * else goes through exportDocument as timeStr_music.mp3. A head that can't be read, or is
     * empty, exports nothing.
     */
    private void exportVoiceDocument(String exportPath, SafDocument srcDocument, String timeStr, String srcFilename) {
        String headStr;
        try {
            headStr = FileUtils.readTextDocumentFile(context, srcDocument, 8, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (TextUtils.isEmpty(headStr)) {
            return;
        }
        if (headStr.contains("#!SILK_")) {

            File destFile = new File(exportPath, timeStr + "_" + srcFilename + ".mp3");
            // The native converter takes file paths while a document has only a URI, so the SILK
            // data is first copied to a cache file named after the destination, for example
            // voice_<timeStr>_abc.mp3.src.
            File silkCopyFile = new File(FileConfig.CACHE_DIR_PATH + File.separator + "voice_" + destFile.getName() + ".src");
            boolean copySuccess = false;
            // A cache copy left from an earlier attempt is deleted and copied again.
            if (!silkCopyFile.exists() || silkCopyFile.delete()) {
                copySuccess = FileUtils.copyFromDocumentFile(context, srcDocument, silkCopyFile);
            }
            // Conversion runs only if the cache copy succeeded and no MP3 of that name exists, so
            // a repeated export leaves an earlier MP3 untouched. The cache copy is removed only
            // after a conversion that throws nothing.
            if (copySuccess && !destFile.exists()) {
                try {
                    // The empty target is created before converting; if anything in this block
                    // throws, the catch deletes it so no empty MP3 is left behind.
                    destFile.createNewFile();
                    JNI.silkToMP3(silkCopyFile.getPath(), destFile.getPath());
                    ExportManager.getInstance().add(srcDocument.length());
                    silkCopyFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    destFile.delete();
                }
            }
        } else if (headStr.contains("#!AMR")) {
            // The AMR name holds no source name, so AMR entries with the same modification second
            // share one destination; this copy is also not reported to ExportManager.
            File destFile = new File(exportPath, timeStr + "_voice.amr");
            FileUtils.copyFromDocumentFile(context, srcDocument, destFile);
        } else {
            exportDocument(srcDocument, exportPath, timeStr + "_music.mp3");
        }
    }

    /**
     * Has the same three outcomes as exportVoiceDocument, but the SILK branch converts straight
     * from the source path with no cache copy and doesn't check whether the MP3 already exists. A
     * failed conversion deletes the target and logs export_error.
     */
    private void exportVoiceFile(String exportPath, File srcFile, String timeStr, String srcFilename) {
        String headStr;
        String srcFilepath = srcFile.getPath();
        try {
            headStr = FileUtils.readTextFile(new File(srcFilepath), 8, null);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (TextUtils.isEmpty(headStr)) {
            return;
        }
        if (headStr.contains("#!SILK_")) {
            File destFile = new File(exportPath, timeStr + "_" + srcFilename + ".mp3");
            try {
                JNI.silkToMP3(srcFilepath, destFile.getAbsolutePath());
                ExportManager.getInstance().add(srcFile.length());
            } catch (Exception e) {
                e.printStackTrace();
                destFile.delete();
                Analytics.getInstance().onEventWithParam("export_error", destFile.getPath());
            }
        } else if (headStr.contains("#!AMR")) {
            File destFile = new File(exportPath, timeStr + "_voice.amr");
            FileUtils.copyFile(srcFile, destFile);
        } else {
            exportPlainFile(srcFile, exportPath, timeStr + "_music.mp3");
        }
    }

    /**
     * Returns the lower-cased suffix from the last dot, dot included, or an empty string when
     * there is no dot; for example, clip.MP4 gives .mp4 and voice gives an empty string.
     */
    private String getExtension(String path) {
        String ext;
        int lastIndex = path.lastIndexOf(".");
        if (lastIndex < 0) {
            ext = "";
        } else {
            ext = path.substring(lastIndex).toLowerCase();
        }
        return ext;
    }

    /**
     * Walks down the named folders, creating each one that is missing. Returns null when a folder
     * can't be created.
     */
    private DocumentFile findOrCreateDir(DocumentFile parent, String... names) {
        DocumentFile dir = parent;
        for (String name : names) {
            DocumentFile child = dir.findFile(name);
            // An existing child is reused; otherwise createDirectory is called, and a null result
            // from it ends the walk with null. With no names given, the parent itself is returned.
            dir = null != child && child.exists() ? child : dir.createDirectory(name);
            if (null == dir) {
                return null;
            }
        }
        return dir;
    }

    /**
     * The optional first argument is the export type, 0 when absent; it drives the name
     * adjustments and, when it is 3, selects the voice exporters. Entries are handled in list
     * order: an entry SafHelper recognises as a SAF URI becomes a SafDocument, and any other entry
     * becomes a File.
     */
    @Override
    protected Void doInBackground(Integer... type) {
        // Every exporter writes under EXPORT_DIR_PATH, so the folder is ensured before the loop.
        FileConfig.ensureExportFolder();
        int exportType = 0;
        if (null != type && type.length > 0) {
            exportType = type[0];
        }
        String exportPath = FileConfig.EXPORT_DIR_PATH;
        for (String file : files) {
            // Null or empty entries are skipped without any progress report.
            if (TextUtils.isEmpty(file)) {
                continue;
            }
            int srcFileType;
            String srcFilename;
            long timestamp;
            // Holds either the SafDocument or the File; the instanceof checks below use it to
            // choose the document or file exporter.
            Object source;
            if (SafHelper.getInstance().isSafUri(file)) {
                SafDocument srcDocument = SafDocument.fromUri(context, Uri.parse(file));
                source = srcDocument;
                srcFilename = srcDocument.getName();
                srcFileType = Tools.guessDocumentType(context, srcDocument);
                timestamp = srcDocument.lastModified();
            } else {
                File srcFile = new File(file);
                source = srcFile;
                srcFilename = srcFile.getName();
                srcFileType = Tools.guessType(srcFile);
                timestamp = srcFile.lastModified();
            }
            if (null != callback) {
                publishProgress(srcFilename);
            }

            String ext = getExtension(srcFilename);
            // The fix-ups below add a suffix only when the name has no extension.
            boolean noExt = TextUtils.isEmpty(ext);
            // With a nonzero export type and a guessed type other than 1 or 2, export type 1 or
            // guessed type 0 appends .mp4 unless the name already ends with it. For example, under
            // export type 1, abc becomes abc.mp4 and clip.mp4 stays; every other combination keeps
            // the name.
            if (exportType != 0 && srcFileType != 1 && srcFileType != 2) {
                if (exportType == 1 || srcFileType == 0) {
                    srcFilename = !srcFilename.endsWith(".mp4") ? srcFilename + ".mp4" : srcFilename;
                } else if (exportType == 2 && noExt) {
                    if (srcFileType == 0) {
                        srcFilename = !srcFilename.endsWith(".mp4") ? srcFilename + ".mp4" : srcFilename;
                    } else if (srcFileType == 1) {
                        srcFilename = !(srcFilename.endsWith(".jpeg") || srcFilename.endsWith(".png") || srcFilename.endsWith(".jpg")) ? srcFilename + ".jpeg" : srcFilename;
                    } else if (srcFileType == 2) {
                        srcFilename = !srcFilename.endsWith(".gif") ? srcFilename + ".gif" : srcFilename;
                    }
                }
            } else if (noExt) {
                if (srcFileType == 1) {
                    srcFilename = !(srcFilename.endsWith(".jpeg") || srcFilename.endsWith(".png") || srcFilename.endsWith(".jpg")) ? srcFilename + ".jpeg" : srcFilename;
                } else if (srcFileType == 2) {
                    srcFilename = !srcFilename.endsWith(".gif") ? srcFilename + ".gif" : srcFilename;
                } else {
                    srcFilename += ".jpeg";
                }
            }

            // The prefix uses the entry's modification time, not the export time, so exporting the
            // same entry again targets the same name, and the length checks can skip it.
            final Date date = new Date(timestamp);
            String timeStr = timestampFormat.format(date);
            // Type 3 passes the adjusted name to the voice exporters, which build their own names;
            // all other types export the entry as timeStr_name.
            if (exportType == 3) {
                if (source instanceof SafDocument) {
                    exportVoiceDocument(exportPath, ((SafDocument) source), timeStr, srcFilename);
                } else {
                    exportVoiceFile(exportPath, ((File) source), timeStr, srcFilename);
                }
            } else {
                if (source instanceof SafDocument) {
                    exportDocument(((SafDocument) source), exportPath, timeStr + "_" + srcFilename);
                } else {
                    exportPlainFile(((File) source), exportPath, timeStr + "_" + srcFilename);
                }
            }
        }
        return null;
    }

    /**
     * Runs on the main thread after the loop. A set callback gets onProgress(0, 0) whether or not
     * any copy succeeded. For a large list, the timer is stopped and the bar jumps to 100, staying
     * visible for 100 ms before the dialog is dismissed.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        if (null != callback) {
            callback.onProgress(0, 0);
        }
        if (manyFiles) {
            if (null != progressTimer) {
                progressTimer.cancel();
            }
            progressBar.setProgress(100);
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 100);
        }
    }

    /**
     * Only for 48 or more entries: shows the NumberProgressBar dialog and starts a Timer that,
     * after 250 ms, advances the bar by 1 every 100 ms. The bar therefore measures elapsed time,
     * not files exported.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (manyFiles) {
            progressDialog = DialogHelper.getShared().showNpbDialog(context);
            progressBar = (NumberProgressBar) progressDialog.findViewById(R.id.npb);
            progressBar.setMax(100);
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer runs its task on its own thread, so the increment is posted to run on
                    // the bar's UI thread.
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.incrementProgressBy(1);
                        }
                    });
                }
            }, 250, 100);
        }
    }
}
