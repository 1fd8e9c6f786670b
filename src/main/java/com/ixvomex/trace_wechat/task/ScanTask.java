/*
 * Scans a fixed set of folders chosen by the CleanItem's type and collects the files it finds into
 * that same item, adding each file's length to size and its absolute path to paths. When a
 * listener is set, onPreExecute zeroes size and announces the start. doInBackground walks every
 * root listed for the type, and onPostExecute reports the same item as finished. Each root is
 * walked with an explicit stack, and processFile decides per type whether a file counts: types 2
 * and 4 take only files older than two days, and the others take every file except .nomedia.
 */
package com.ixvomex.trace_wechat.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvomex.trace_wechat.config.FileConfig;
import com.seldetor.trace.model.CleanItem;
import com.ixvomex.trace_wechat.utils.FileHelper;

import java.io.File;
import java.util.Stack;

public class ScanTask extends AsyncTask<Void, Void, Void> {
    /**
     * The scan writes its results into this caller-supplied object, and the listener receives the
     * same object at start and at finish.
     */
    private CleanItem mCleanItem;
    private CleanItemListener<CleanItem> mListener;

    public ScanTask(CleanItem cleanItem, CleanItemListener listener) {
        mCleanItem = cleanItem;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            // Zeroing is needed because processFile only ever adds to size.
            mCleanItem.size = 0;
            mListener.onTaskStarted(mCleanItem);
        }

    }

    @Override
    protected Void doInBackground(Void... params) {
        // The type picks the roots. Types 0 and 1 cover folders under each FileConfig.WECHAT_PATH
        // and FileConfig.TENCENT_PATH entry, types 2 to 4 cover folders under each
        // FileHelper.WEIXIN_ACCOUNT_PATH entry, and type 5 covers a mix of FileConfig roots. Any
        // other type scans nothing, so the item is reported with no new paths.
        int type = mCleanItem.type;
        switch (type) {
            case 0:
                for (String dir : FileConfig.WECHAT_PATH) {
                    String rootDir = dir + "/xlog/";
                    // Listing roots that may not exist costs little, since processDir returns at
                    // once for any path that is not an existing directory.
                    processDir(rootDir, type);

                    rootDir = dir + "/Handler/";
                    processDir(rootDir, type);

                    rootDir = dir + "/CheckResUpdate/";
                    processDir(rootDir, type);

                    rootDir = dir + "/SQLTrace/";
                    processDir(rootDir, type);

                    rootDir = dir + "/crash/";
                    processDir(rootDir, type);
                }

                // The same list is looped once per subfolder, so the roots are visited subfolder
                // by subfolder. Results do not depend on this order, because each call only
                // appends.
                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/MobileQQ/log/";
                    processDir(rootDir, type);
                }
                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/MobileQQi/log/";
                    processDir(rootDir, type);
                }
                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/QQLite/log/";
                    processDir(rootDir, type);
                }
                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/MobileQQ/qbiz/html5/";
                    processDir(rootDir, type);
                }
                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/com/tencent/mobileqqi/";
                    processDir(rootDir, type);
                }
                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/com/tencent/qq/kddi/";
                    processDir(rootDir, type);
                }

                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/MobileQQ/bless/";
                    processDir(rootDir, type);
                }
                break;
            case 1: {
                for (String dir : FileConfig.WECHAT_PATH) {
                    String rootDir = dir + "/diskcache";
                    processDir(rootDir, type);
                }
                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/MobileQQ/diskcache";
                    processDir(rootDir, type);
                }

                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/MobileQQi/diskcache";
                    processDir(rootDir, type);
                }

                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/MobileQQ/early";
                    processDir(rootDir, type);
                }

                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/lite/diskcache";
                    processDir(rootDir, type);
                }

                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/lite/early";
                    processDir(rootDir, type);
                }

                // Here and in the next loop the configured paths are scanned whole, with no
                // subfolder appended.
                String rootDir = FileConfig.WECHAT_DATA_PATH;
                processDir(rootDir, type);

                for (String dir : FileConfig.QQ_DATA_PATH) {
                    processDir(dir, type);
                }

                break;
            }
            case 2:
                for (String dir : FileHelper.WEIXIN_ACCOUNT_PATH) {
                    String rootDir = dir + "/sfs/sns/";
                    processDir(rootDir, type);

                    rootDir = dir + "/sns/";
                    processDir(rootDir, type);
                }
                break;
            case 3:
                for (String dir : FileHelper.WEIXIN_ACCOUNT_PATH) {
                    String rootDir = dir + "/image/";
                    processDir(rootDir, type);

                    rootDir = dir + "/brandicon/";
                    processDir(rootDir, type);

                    rootDir = dir + "/openapi/";
                    processDir(rootDir, type);
                }
                break;
            case 4:
                for (String dir : FileHelper.WEIXIN_ACCOUNT_PATH) {
                    String rootDir = dir + "/favorite/";
                    processDir(rootDir, type);
                }
                break;
            case 5:
                // android
                String android_path = FileConfig.ANDROID_PATH;
                // An empty ANDROID_PATH skips only these two roots; the TENCENT_PATH and
                // SD_ROOT_PATH folders below are still scanned.
                if (!TextUtils.isEmpty(android_path)) {
                    // qzone
                    String rootDir = android_path + "/data/com.tencent.mobileqq/qzone";
                    processDir(rootDir, type);
                    // qq video
                    rootDir = android_path + "/data/com.tencent.mobileqq/qq/video";
                    processDir(rootDir, type);
                }

                // tencent
                for (String dir : FileConfig.TENCENT_PATH) {
                    String rootDir = dir + "/wns/logs/com.qzone";
                    processDir(rootDir, type);
                    rootDir = dir + "/wtlogin/com.qzone";
                    processDir(rootDir, type);
                }
                // sd root
                for (String dir : FileConfig.SD_ROOT_PATH) {
                    String rootDir = dir + "/qmt";
                    processDir(rootDir, type);
                }
                break;
            default:
                break;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mListener != null) {
            mListener.onTaskFinished(mCleanItem);
        }
    }

    /**
     * Walks rootDir depth-first without recursion. Paths are pushed onto a stack and each popped
     * directory is listed; its subdirectories are pushed through the overload below, and its plain
     * files go to processFile. A root that does not exist or is not a directory ends the call
     * before anything is counted.
     */
    protected void processDir(String rootDir, int type) {
        File rDir = new File(rootDir);
        if (rDir == null || !rDir.exists() || !rDir.isDirectory()) return;
        // Taken once, so every file in this walk is aged against the same moment.
        long current = System.currentTimeMillis();
        Stack<String> stack = new Stack<>();
        stack.push(rootDir);

        while (!stack.empty()) {
            File[] fs = null;

            String parent = stack.pop();
            if (parent != null) {
                File file = new File(parent);
                // A pushed path that is no longer a directory is skipped.
                if (!file.isDirectory()) continue;

                fs = file.listFiles();
            }

            // listFiles gives null for an unreadable or vanished directory; both that case and an
            // empty listing move on to the next stack entry.
            if (fs == null || fs.length == 0) {
                continue;
            }

            for (int i = 0; i < fs.length; i++) {
                String name = fs[i].getName();

                if (fs[i].isDirectory() && !name.equals(".") && !name.equals("..")) {
                    processDir(stack, fs[i], type);
                } else if (fs[i].isFile()) {
                    processFile(fs[i], type, current);
                }
            }
        }
    }

    /**
     * Both branches push the same absolute path, so every type descends into all subfolders.
     */
    private void processDir(Stack<String> stack, File dir, int type) {
        switch (type) {
            case 2:
                stack.push(dir.getAbsolutePath());
                break;
            default:
                stack.push(dir.getAbsolutePath());
                break;
        }
    }

    private void processFile(File file, int type, long current) {
        // A .nomedia file is never counted, so it stays out of both paths and size.
        if (".nomedia".equals(file.getName())) return;

        // Types outside 0 to 5 reach no case, and their files are not counted.
        switch (type) {
            case 0:
            case 1:
            case 3:
            case 5:
                // Each counted file adds its length and its path in the same step, so the two stay
                // in step.
                mCleanItem.size += file.length();
                mCleanItem.paths.add(file.getAbsolutePath());
                break;
            case 2:
            case 4:
                // only files older than two days
                if (current - file.lastModified() > 48 * 3600 * 1000) {
                    mCleanItem.size += file.length();
                    mCleanItem.paths.add(file.getAbsolutePath());
                }
                break;
        }
    }

}
