/*
 * Joins the #!SILK_-marked voice entries of a list into one MP3 in FileConfig.EXPORT_DIR_PATH on a
 * background thread. doInBackground keeps matching entries through collectSilkFiles and optionally
 * sorts them by modification time. mergeFiles then concatenates them into an intermediate
 * name.amr, JNI.silkToMP3 converts that to name.mp3, and the intermediate is deleted. When nothing
 * is kept, doInBackground returns false, and onPostExecute shows a toast instead of calling the
 * completion callback. Lists of 9 or more entries get a timed progress dialog, opened in
 * onPreExecute and closed in onPostExecute.
 */
package com.seldetor.trace.cleanup;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.JNI;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.FileHelper;
import com.seldetor.trace.utils.FileUtils;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.ToastUtils;
import com.seldetor.trace.widget.progressbar.NumberProgressBar;
import com.ixvomex.trace_wechat.R;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceMergeTask extends AsyncTask<String, String, Boolean> {

    private final Context context;
    private final List<String> files;
    private final ProgressCallback callback;
    /**
     * True only for 9 or more entries; it decides whether the dialog and timer fields below are
     * set, and they stay null otherwise.
     */
    private final boolean manyFiles;
    private MaterialDialog progressDialog;
    private NumberProgressBar progressBar;
    private Timer progressTimer;
    /**
     * Orders entries newest first by lastModified: for times 5 and 9 it returns 1, so the entry
     * with time 9 sorts ahead. Objects that are neither File nor DocumentFile count as time 0 and
     * sort after any entry with a positive time.
     */
    public static Comparator<Object> timeComparator = (Object o1, Object o2) -> {
        long time1 = o1 instanceof File ? ((File) o1).lastModified() :
                (o1 instanceof DocumentFile ? ((DocumentFile) o1).lastModified() : 0);
        long time2 = o2 instanceof File ? ((File) o2).lastModified() :
                (o2 instanceof DocumentFile ? ((DocumentFile) o2).lastModified() : 0);
        return time1 < time2 ? 1 : (time1 == time2 ? 0 : -1);
    };

    public VoiceMergeTask(Context context, List<String> files, ProgressCallback callback) {
        this.context = context;
        this.files = files;
        this.callback = callback;
        this.manyFiles = null != files && files.size() >= 9;
    }

    /**
     * Adds the entry to container, as a SafDocument or a File, only when type passes
     * FileHelper.isVoiceFileType and the head text contains #!SILK_. A head that can't be read is
     * treated as empty, so the entry is dropped, as are #!AMR entries and all others.
     */
    private void collectSilkFiles(List<Object> container, String file, int type) {
        if (!FileHelper.isVoiceFileType(type)) {
            return;
        }
        String headStr;

        if (SafHelper.getInstance().isSafUri(file)) {
            SafDocument srcDocument = SafDocument.fromUri(context, Uri.parse(file));
            try {
                SafDocument headDocument = SafDocument.fromUri(context, Uri.parse(file));
                headStr = FileUtils.readTextDocumentFile(context, headDocument, 8, null);
            } catch (IOException e) {
                e.printStackTrace();
                headStr = "";
            }
            if (headStr.contains("#!SILK_")) {
                container.add(srcDocument);
            } else if (headStr.contains("#!AMR")) {

            }
        } else {
            File srcFile = new File(file);
            try {
                headStr = FileUtils.readTextFile(new File(file), 8, null);
            } catch (IOException e) {
                e.printStackTrace();
                headStr = "";
            }
            if (headStr.contains("#!SILK_")) {
                container.add(srcFile);
            } else if (headStr.contains("#!AMR")) {

            }
        }
    }

    /**
     * Expects at least three arguments: a type, the output name and a sort order. With fewer, type
     * 0, an empty name and order 0 are used, and a non-numeric type or order throws
     * NumberFormatException.
     */
    @Override
    protected Boolean doInBackground(String... strings) {
        FileConfig.ensureExportFolder();
        int type = 0;
        int order = 0;
        String name = "";
        if (null != strings && strings.length >= 3) {
            type = Integer.valueOf(strings[0]);
            order = Integer.parseInt(strings[2]);
            name = strings[1];
        }
        if (FileHelper.isVoiceFileType(type)) {
            String exportPath = FileConfig.EXPORT_DIR_PATH;
            List<Object> silkFiles = new ArrayList<>();
            int len = files.size();
            for (int i = 0; i < len; i++) {
                String file = files.get(i);
                collectSilkFiles(silkFiles, file, type);
            }

            // Order 0 puts the newest first, order 1 reverses that to oldest first, and any other
            // value keeps list order; the merge follows the resulting order.
            switch (order) {
                case 0:
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    Collections.sort(silkFiles, timeComparator);
                    break;
                case 1:
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    Collections.sort(silkFiles, timeComparator);
                    Collections.reverse(silkFiles);
                    break;
            }
            if (silkFiles.size() > 0) {
                // The intermediate joins the raw sources, keeping the first whole and dropping the
                // first 10 bytes of each later one; deleteSource false leaves the sources in
                // place.
                File silkFile = new File(exportPath, name + ".amr");
                mergeFiles(silkFiles, silkFile, 10, false);
                File destFile = new File(exportPath, name + ".mp3");
                    JNI.silkToMP3(silkFile.getPath(), destFile.getPath());
                // The intermediate is removed once the conversion call returns, leaving name.mp3
                // in the export folder.
                if (silkFile.exists()) {
                    silkFile.delete();
                }
                return true;
            } else {
                return false;
            }
        }
       // Non-voice types count as success, so onPostExecute takes the normal completion path.
       return true;
    }

    /**
     * 合并文件
     *
     * @param files        要合并的文件
     * @param targetFile   生成的文件
     * @param start        除第一个文件外，每个文件跳过的头部字节数
     * @param deleteSource 是否删除源文件
     */
    public void mergeFiles(List<Object> files, File targetFile, int start, boolean deleteSource) {
        // An empty list returns before the target is opened, so no file is created.
        if (files.isEmpty()) {
            return;
        }
        try {
            // Opening truncates any existing target. A failure to open or close it ends the merge
            // and skips the log line, but the deletion step below still runs when requested.
            FileOutputStream fosWriter = new FileOutputStream(targetFile);
            for (int i = 0; i < files.size(); i++) {
                Object source;
                InputStream fisReader = null;
                // Each source has its own try, so an unreadable entry is logged and skipped while
                // the later entries are still appended.
                try {
                    if (((source = files.get(i)) instanceof File)) {
                        fisReader = new FileInputStream((File) source);
                        // File sources are read into one buffer sized by available(); the first
                        // file is written from offset 0 and each later one from offset start,
                        // dropping its first start bytes.
                        int inputLength = fisReader.available();
                        byte[] buff = new byte[inputLength];
                        if (i == 0) {
                            // 第一个文件全写入
                            while (fisReader.read(buff) != -1) {
                                fosWriter.write(buff, 0, inputLength);
                            }
                        } else {
                            while (fisReader.read(buff) != -1) {
                                fosWriter.write(buff, start, inputLength - start);
                            }
                        }
                        fosWriter.flush();
                    } else if (source instanceof SafDocument) {
                        fisReader = context.getContentResolver().openInputStream(((SafDocument) source).getUri());
                        byte[] buff = new byte[8192];
                        // Document sources are streamed in 8192-byte chunks, and skip carries
                        // across chunk boundaries. For example, with start 10, a first read of 3
                        // bytes writes nothing and leaves skip at 7, and a following 8192-byte
                        // read writes 8185 bytes from offset 7.
                        int skip = i == 0 ? 0 : start;
                        int read;
                        while ((read = fisReader.read(buff)) != -1) {
                            int off = Math.min(skip, read);
                            skip -= off;
                            fosWriter.write(buff, off, read - off);
                        }
                        fosWriter.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != fisReader) {
                        try {
                            fisReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            fosWriter.close();

            LogUtils.d(targetFile.getName() + " 已保存到 " + targetFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 删除源文件
        if (deleteSource) {
            // Deletion covers only File and DocumentFile items, and each failure is caught so the
            // remaining items are still tried.
            for (int i = 0; i < files.size(); i++) {
                Object source;
                try {
                    if (((source = files.get(i)) instanceof File)) {
                        File file = (File) source;
                        if (file.exists()) {
                            file.delete();
                        }
                    } else if (source instanceof DocumentFile) {
                        DocumentFile document = (DocumentFile) source;
                        if (document.exists()) {
                            document.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * False means no SILK entry was collected. In that case the timer is stopped, the dialog
     * closes at once, a short toast says AMR voices can't be merged, and the callback is not
     * called.
     */
    @Override
    protected void onPostExecute(Boolean b) {
        if (!b) {
            if (manyFiles) {
                if (null != progressTimer) {
                    progressTimer.cancel();
                }
                progressDialog.dismiss();
            }
            ToastUtils.showShortToast(context, "不支持[AMR]格式语音的合成");
            return;
        }
        // On success a set callback gets onProgress(0, 0); for large lists the bar is set to 100
        // and stays visible for 100 ms before the dialog closes.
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
     * For 9 or more entries, a Timer starts 250 ms after the dialog opens and raises the bar by 1
     * every 100 ms, so the bar measures elapsed time rather than merge progress.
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
                    // The TimerTask runs on the Timer's own thread, so refresh is posted to run on
                    // the bar's UI thread.
                    progressBar.post(this::refresh);
                }

                private void refresh() {
                    progressBar.incrementProgressBy(1);
                }
            }, 250, 100);
        }
    }
}
