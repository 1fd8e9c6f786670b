/*
 * Copies the selected files into FileConfig.EXPORT_DIR, naming each copy with its last-modified
 * time followed by the original name, with an extension added where one is missing. The first
 * execute argument is a type: it decides which extension is added and, for type 3, sends the file
 * through JNI.silkToMP3 instead of copying it. Each file name reaches the listener through
 * publishProgress, ExportManager adds the byte count of each successful copy, and onPostExecute
 * calls onFinished(0, 0).
 */
package com.ixvomex.trace_wechat.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvomex.trace_wechat.config.FileConfig;
import com.seldetor.trace.JNI;
import com.seldetor.trace.model.ExportManager;
import com.seldetor.trace.utils.FileUtils;
import com.seldetor.trace.utils.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExportTask extends AsyncTask<Integer, String, Void> {
    private List<String> mSelect;
    private TaskListener mListener;
    /**
     * Static, so every task shares it; it produces prefixes in the form yyyy-MM-dd_HH-mm-ss.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    public ExportTask(List<String> select, TaskListener listener) {
        mSelect = select;
        mListener = listener;
    }

    /**
     * Returns the lowercased text from the last dot onward: abc.JPG gives .jpg, a.b.mp4 gives
     * .mp4, and a name without a dot gives the empty string.
     */
    private String getSuffix(String path) {
        int dotIndex = path.lastIndexOf(".");
        return dotIndex < 0 ? "" : path.substring(dotIndex, path.length()).toLowerCase();
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // Creating the folder first gives every copy below a destination directory.
        FileConfig.ensureExportFolder();

        // Defaults to 0 when execute is called with no argument.
        int type = 0;
        if (params != null && params.length > 0) {
            type = params[0];
        }
        String dir = FileConfig.EXPORT_DIR;
        for (String path : mSelect) {
            File src = new File(path);
            String name = src.getName();
            // Progress is published only when a listener exists; onProgressUpdate checks again on
            // the UI thread.
            if (mListener != null) publishProgress(name);

            String suffix = getSuffix(name);


            // Types 0, 10002 and 2 add an extension only when the name has none, based on
            // Tools.guessType: 1 appends .jpeg and 2 appends .gif, and under type 2 a result of 0
            // appends .mp4. Type 1 appends .mp4 unless the name already ends in lowercase .mp4, so
            // V.MP4 becomes V.MP4.mp4. Other types keep the name as it is.
            switch (type) {
                case 0:
                case 10002:
                    if (TextUtils.isEmpty(suffix)) {
                        int t = Tools.guessType(src);
                        if (t == 1) {
                            if (!name.endsWith(".jpeg") && !name.endsWith(".png") && !name.endsWith(".jpg")) {
                                name += ".jpeg";
                            }
                        } else if (t == 2) {
                            if (!name.endsWith(".gif")) {
                                name += ".gif";
                            }
                        }
                    }
                    break;
                case 1:
                    if (!name.endsWith(".mp4")) {
                        name += ".mp4";
                    }
                    break;
                case 2:
                    if (TextUtils.isEmpty(suffix)) {
                        int t = Tools.guessType(src);
                        if (t == 0) {
                            if (!name.endsWith(".mp4")) {
                                name += ".mp4";
                            }
                        } else if (t == 1) {
                            if (!name.endsWith(".jpeg") && !name.endsWith(".png") && !name.endsWith(".jpg")) {
                                name += ".jpeg";
                            }
                        } else if (t == 2) {
                            if (!name.endsWith(".gif")) {
                                name += ".gif";
                            }
                        }
                    }
                    break;
            }
            Date date = new Date(src.lastModified());
            String pre = format.format(date);
            // For type 3 the output name gets .mp3 appended, so msg.amr becomes
            // <prefix>_msg.amr.mp3; ExportManager is not updated on this path.
            if (type == 3) {
                File dest = new File(dir, pre + "_" + name + ".mp3");
                // convert the voice file to mp3
                JNI.silkToMP3(src.getAbsolutePath(), dest.getAbsolutePath());
            } else {
                File dest = new File(dir, pre + "_" + name);
                // An existing copy of the same length counts as already exported and is skipped,
                // so a repeated export neither copies it again nor adds it to ExportManager again.
                if (dest.exists() && dest.length() == src.length()) {
                    continue;
                } else {
                    boolean bool = FileUtils.copyFile(src, dest);
                    if (bool) {
                        // ExportManager grows only on a successful copy, mirroring the removal in
                        // the delete tasks.
                        ExportManager.getInstance().add(src.length());
                    }
                }
            }
        }
        return null;
    }

    protected void onProgressUpdate(String... values) {
        if (mListener != null) {
            // 0 as the second argument separates export progress from the delete tasks, which pass
            // 1.
            mListener.updateMessage(values[0], 0);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mListener != null) {
            mListener.onFinished(0, 0);
        }
    }
}
