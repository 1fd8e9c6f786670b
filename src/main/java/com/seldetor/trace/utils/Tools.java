/*
 * Static helpers for code that scans storage, caches and shows the results, and plays or opens the
 * files it finds. Paths come in two forms, plain filesystem paths and document URI strings, and
 * many helpers branch on SafHelper.isSafUri to handle each. findItems and findDocumentItems walk
 * directory trees into Item lists, and saveItems sorts and persists those lists per tab. guessType
 * and guessDocumentType sniff file headers, and silk2mp3 and silk2mp3FromUri use them to decide
 * whether a voice file can be played as is or must first be converted into the voice cache. Shared
 * state is limited to the static lookup tables and formatters here, the "tabs" and "sort_type"
 * preferences, and the AppState.inForeground flag that isHighSecurityLevel reads and writes.
 */
package com.seldetor.trace.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.JNI;
import com.seldetor.trace.AppState;
import com.seldetor.trace.action.ImmersiveHelper;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.filter.ActionPredicate;
import com.seldetor.trace.model.ApkInfo;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.model.Items;
import com.seldetor.trace.model.Transform;
import com.seldetor.trace.network.LogSubscriber;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.scan.BaseScanTask;
import com.seldetor.trace.theme.ThemeManager;
import com.ixvomex.trace_wechat.R;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class Tools {

    /**
     * Recycled-view cap for list-style view types in getSharedViewPool; the grid cap below is
     * three times this, so 48.
     */
    public static final int MAX_RV_LIST = 16;
    public static final int MAX_RV_GRID = MAX_RV_LIST * 3;

    /**
     * Result codes of guessType and guessDocumentType; FILE_TYPE_AUDIO is only reached through the
     * suffix lookup, never through the header checks.
     */
    public static final int FILE_TYPE_UNKNOWN = -1;
    public static final int FILE_TYPE_VIDEO = 0;
    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_IMAGE_GIF = 2;
    public static final int FILE_TYPE_AUDIO = 3;
    /**
     * Day pattern with literal Chinese year, month and day characters between the fields; it is
     * not used by any method here.
     */
    public static final String DATE_FORMAT_DAY_CN = "yyyy年MM月dd日";
    /**
     * Keys are lowercase extensions including the leading dot, because getMimeType looks up the
     * substring from the last dot after lowercasing it.
     */
    static HashMap<String, String> MIME_MAP = new HashMap<>();

    static {
        MIME_MAP.put(".gz", "application/x-gzip");
        MIME_MAP.put(".conf", "text/plain");
        MIME_MAP.put(".cpp", "text/plain");
        MIME_MAP.put(".h", "text/plain");
        MIME_MAP.put(".asf", "video/x-ms-asf");
        MIME_MAP.put(".avi", "video/x-msvideo");
        MIME_MAP.put(".c", "text/plain");
        MIME_MAP.put(".gif", "image/gif");
        MIME_MAP.put(".gtar", "application/x-gtar");
        MIME_MAP.put(".bmp", "image/bmp");
        MIME_MAP.put(".htm", "text/html");
        MIME_MAP.put(".html", "text/html");
        MIME_MAP.put(".jar", "application/java-archive");
        MIME_MAP.put(".3gp", "video/3gpp");
        MIME_MAP.put(".apk", "application/vnd.android.package-archive");
        MIME_MAP.put(".zip", "application/x-zip-compressed");
        MIME_MAP.put(".z", "application/x-compress");
        MIME_MAP.put(".xml", "text/plain");
        MIME_MAP.put(".wps", "application/vnd.ms-works");
        MIME_MAP.put(".wmv", "audio/x-ms-wmv");
        MIME_MAP.put(".wma", "audio/x-ms-wma");
        MIME_MAP.put(".wav", "audio/x-wav");
        MIME_MAP.put(".txt", "text/plain");
        MIME_MAP.put(".tgz", "application/x-compressed");
        MIME_MAP.put(".tar", "application/x-tar");
        MIME_MAP.put(".sh", "text/plain");
        MIME_MAP.put(".rtf", "application/rtf");
        MIME_MAP.put(".rmvb", "audio/x-pn-realaudio");
        MIME_MAP.put(".rc", "text/plain");
        MIME_MAP.put(".prop", "text/plain");
        MIME_MAP.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_MAP.put(".ppt", "application/vnd.ms-powerpoint");
        MIME_MAP.put(".pps", "application/vnd.ms-powerpoint");
        MIME_MAP.put(".png", "image/png");
        MIME_MAP.put(".pdf", "application/pdf");
        MIME_MAP.put(".ogg", "audio/ogg");
        MIME_MAP.put(".msg", "application/vnd.ms-outlook");
        MIME_MAP.put(".mpga", "audio/mpeg");
        MIME_MAP.put(".mpg4", "video/mp4");
        MIME_MAP.put(".mpg", "video/mpeg");
        MIME_MAP.put(".mpeg", "video/mpeg");
        MIME_MAP.put(".mpe", "video/mpeg");
        MIME_MAP.put(".mpc", "application/vnd.mpohun.certificate");
        MIME_MAP.put(".mp4", "video/mp4");
        MIME_MAP.put(".mp3", "audio/x-mpeg");
        MIME_MAP.put(".mp2", "audio/x-mpeg");
        MIME_MAP.put(".mov", "video/quicktime");
        MIME_MAP.put(".m4v", "video/x-m4v");
        MIME_MAP.put(".m4u", "video/vnd.mpegurl");
        MIME_MAP.put(".m4p", "audio/mp4a-latm");
        MIME_MAP.put(".m4b", "audio/mp4a-latm");
        MIME_MAP.put(".m4a", "audio/mp4a-latm");
        MIME_MAP.put(".m3u", "audio/x-mpegurl");
        MIME_MAP.put(".log", "text/plain");
        MIME_MAP.put(".js", "application/x-javascript");
        MIME_MAP.put(".jpg", "image/jpeg");
        MIME_MAP.put(".jpeg", "image/jpeg");
        MIME_MAP.put(".java", "text/plain");
        MIME_MAP.put(".doc", "application/msword");
        MIME_MAP.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_MAP.put(".xls", "application/vnd.ms-excel");
        MIME_MAP.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    /**
     * Indexed by the power of 1024 a size falls into: 0 is bytes, 1 is KB, and so on up to TB.
     */
    static final String[] units = {"B", "KB", "MB", "GB", "TB"};
    /**
     * Shared formatter behind both formatDate overloads; it produces year, month, day, an
     * underscore, then hours, minutes and seconds, with no other separators.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Tab order returned by getTabIds when no valid "tabs" preference is stored; the values are
     * the ids that getTab and getTabText map.
     */
    private static final Integer[] DEFAULT_TABS  = {4, 0, 1, 3, 2};

    /**
     * Cancels only a task that is pending or running and not already cancelled; cancel(true) also
     * allows the running worker thread to be interrupted. A null task is ignored.
     */
    public static void cancelTask(AsyncTask task) {
        if (task == null || task.isCancelled()) {
            return;
        }
        if (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING) {
            task.cancel(true);
        }
    }

    /**
     * Replaces the current primary clip with a plain-text clip labelled "text".
     */
    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }

    public static final int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 10 dp
        // at density 2.75 gives 27.5 + 0.5 = 28 px instead of a truncated 27.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void exit() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * Same depth-first walk as findItems, but each path is a document URI string and each entry a
     * SafDocument, so it needs a Context to resolve them.
     */
    public static List<Item> findDocumentItems(Context context, List<String> paths, long minLength, long maxLength,
                                               int category, int type, ActionPredicate filter) {
        Stack<String> stack = new Stack<>();
        for (String root : paths) {
            // Roots go on a stack, so the last root and the most recently found subdirectory are
            // explored first; the returned list therefore follows that traversal order and is not
            // sorted.
            stack.push(root);
        }

        List<Item> items = new ArrayList<>();
        if (stack.size() == 0) {
            return items;
        }

        while (!stack.empty()) {
            SafDocument[] files = null;
            String path = stack.pop();
            if (path != null) {
                SafDocument file = SafDocument.fromUri(context, Uri.parse(path));
                // A root or popped path that is not a directory contributes nothing, so passing a
                // single file as a root returns no items for it.
                if (!file.isDirectory()) {
                    continue;
                }

                files = file.listFiles();
            }

            if (files == null || files.length == 0) {
                continue;
            }

            for (int i = 0; i < files.length; i++) {
                Uri uri = files[i].getUri();
                // Entries the provider returns without a URI cannot be stored as a path, so they
                // are skipped.
                if (uri == null) {
                    continue;
                }

                String name = files[i].getName();
                // Directories are queued for a later pop instead of recursing, so deep trees
                // cannot overflow the call stack; a directory named "." or ".." falls to the
                // isFile check and is skipped.
                if (files[i].isDirectory() && !name.equals(".") && !name.equals("..")) {
                    stack.push(files[i].getUri().toString());
                    continue;
                } else if (!files[i].isFile()) {
                    continue;
                }

                // The lower bound is exclusive, so minLength 0 drops empty files; maxLength -1
                // disables the upper bound, and any other value is an inclusive limit.
                if (files[i].length() <= minLength) {
                    continue;
                }
                if (maxLength != -1 && files[i].length() > maxLength) {
                    continue;
                }

                // The predicate sees the SafDocument only after the size checks, and every
                // accepted item gets the caller's category and type unchanged.
                if (filter.accept(files[i])) {
                    Item item = new Item();
                    item.category = category;
                    item.path = files[i].getUri().toString();
                    item.time = files[i].lastModified();
                    item.type = type;
                    item.size = files[i].length();
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Walks every root with an explicit stack and collects regular files whose size lies above
     * minLength and not above maxLength (unless maxLength is -1) and that the filter accepts. Each
     * match becomes an Item with the caller's category and type, the file path, its modification
     * time and its size.
     */
    public static List<Item> findItems(List<String> paths, long minLength, long maxLength,
                                       int category, int type, FileFilter filter) {
        Stack<String> stack = new Stack<>();
        for (String root : paths) {
            stack.push(root);
        }

        List<Item> items = new ArrayList<>();

        // With no roots there is nothing to walk, so an empty list is returned at once.
        if (stack.size() == 0) {
            return items;
        }

        while (!stack.empty()) {
            File[] files = null;
            String path = stack.pop();
            if (path != null) {
                File dir = new File(path);
                if (!dir.isDirectory()) {
                    continue;
                }

                // listFiles returns null for unreadable directories; that case and an empty
                // listing are both skipped by the check below.
                files = dir.listFiles();
            }

            if (files == null || files.length == 0) {
                continue;
            }

            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (files[i].isDirectory() && !name.equals(".") && !name.equals("..")) {
                    stack.push(files[i].getPath());
                    continue;
                } else if (!files[i].isFile()) {
                    continue;
                }

                if (files[i].length() <= minLength) {
                    continue;
                }
                if (maxLength != -1 && files[i].length() > maxLength) {
                    continue;
                }

                if (filter.accept(files[i])) {
                    Item item = new Item();
                    item.category = category;
                    item.path = files[i].getPath();
                    item.time = files[i].lastModified();
                    item.type = type;
                    item.size = files[i].length();
                    items.add(item);
                }
            }
        }

        return items;
    }

    public static String formatDate() {
        return dateFormat.format(new Date());
    }

    /**
     * Formats as 24-hour "HH:mm" in the default time zone, dropping the date.
     */
    public static String formatTime(long timeStamp) {
        return timeFormat.format(timeStamp);
    }

    /**
     * Returns the part of a path after the Android/data folder, passed through FileConfig.format,
     * or "" when neither form matches or the path is empty.
     */
    public static String getAndroidDataFileSegment(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (path.contains("/Android/data")) {
                // 13 is the length of "/Android/data", so the segment keeps its leading slash,
                // e.g. "/storage/emulated/0/Android/data/pkg/files" gives "/pkg/files".
                String subPath = path.substring(path.indexOf("/Android/data") + 13);
                return FileConfig.format(subPath);
            } else if (path.contains("%3AAndroid%2Fdata%2F")) {
                // 17 is the length of "%3AAndroid%2Fdata", so the segment keeps the encoded slash
                // that follows it; decoded, it takes the same form as a plain path's segment.
                String subPath = Uri.decode(path.substring(path.indexOf("%3AAndroid%2Fdata%2F") + 17));
                return FileConfig.format(subPath);
            }
        }

        return "";
    }

    /**
     * Reads the archive at absPath without installing it; returns null when the package manager
     * cannot parse it or any lookup throws.
     */
    public static ApkInfo getApkInfo(Context context, String absPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                ApkInfo apkInfo = new ApkInfo();
                ApplicationInfo appInfo = info.applicationInfo;
                // The ApplicationInfo parsed from an archive does not point at that archive, so
                // both source fields are set to it before the label and icon are loaded from its
                // resources.
                appInfo.sourceDir = absPath;
                appInfo.publicSourceDir = absPath;
                apkInfo.name = pm.getApplicationLabel(appInfo).toString();
                apkInfo.packageName = appInfo.packageName;
                apkInfo.versionName = info.versionName;
                apkInfo.icon = pm.getApplicationIcon(appInfo);

                try {
                    // If the package name is not known to the package manager this call throws
                    // NameNotFoundException and installed keeps its default value.
                    pm.getPackageInfo(appInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                    apkInfo.installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtils.w("getApkInfo failed, reason: " + e.getMessage());
                }

                return apkInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the numeric metadata value read from the file, or 0 when it cannot be read or is
     * empty.
     */
    public static long getAudioDuration(String path) {
        String intLength = null;
        MediaMetadataRetriever metadataRetriever = null;
        try {
            metadataRetriever = new MediaMetadataRetriever();
            // Document URIs need the Context overload of setDataSource; plain paths use the String
            // overload.
            if (SafHelper.getInstance().isSafUri(path)) {
                metadataRetriever.setDataSource(AppState.getApp(), Uri.parse(path));
            }else{
                metadataRetriever.setDataSource(path);
            }
            intLength = metadataRetriever.extractMetadata(9);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("get audio file duration failed, " + e.getMessage());
        } finally {
            try {
                // The retriever holds native resources, so it is released in every case; a failure
                // to release is only logged.
                metadataRetriever.release();
            } catch (Exception e) {
                LogUtils.e("Release MediaMetadataRetriever failed, " + e.getMessage());
            }
        }

        if (!TextUtils.isEmpty(intLength)) {
            return Long.parseLong(intLength);
        } else {
            return 0;
        }
    }

    /**
     * Output depends on the device locale, e.g. a day and month in the user's preferred order.
     */
    public static String getDateStamp(long timeMillis) {
        return DateUtils.formatDateTime(AppState.getApp(), timeMillis, DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Returns 0 for any time since local midnight (or in the future), otherwise the number of
     * calendar days back. Example at 10:00: a time yesterday at 22:00 gives offset 12h, minus 10h
     * leaves 2h, so 0 whole days + 1 = 1; two days ago at 09:00 gives 49h - 10h = 39h, so 1 + 1 =
     * 2.
     */
    public static int getDayOffset(long timeMillis) {
        long nowMillis = System.currentTimeMillis();
        long todayOffset = todayOffsetTimeMillis();
        long offset = nowMillis - timeMillis;
        if (offset < todayOffset) {
            return 0;
        } else {
            return (int) ((offset - todayOffset) / (24 * 60 * 60 * 1000)) + 1;
        }
    }

    /**
     * Document URIs are resolved to their display name; plain paths give their last segment. Empty
     * input or any exception yields "".
     */
    public static String getFileName(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        try {
            if (SafHelper.getInstance().isSafUri(path)) {
                SafDocument file = SafDocument.fromUri(context, Uri.parse(path));
                return file.getName();
            }

            File file = new File(path);
            return file.getName();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getFileSize(long size) {
        return getFileSize(size, true);
    }

    /**
     * The unit matches what getFileSize(size, true) would show, e.g. 1536 bytes gives log1024
     * about 1.06, truncated to 1, so "KB"; 500 bytes gives "B". Zero and negative sizes give "KB".
     */
    public static String getFileSizeSuffix(long size) {
        if (size <= 0) {
            return "KB";
        }

        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return units[digitGroups];
    }

    /**
     * Returns a Uri for document paths and a File for plain paths, as the model an image loader
     * resolves; null when the item is null.
     */
    public static Object getGlideModel(Item item) {
        if (item == null) {
            return null;
        }

        if (SafHelper.getInstance().isSafUri(item.path)) {
            return Uri.parse(item.path);
        } else {
            return new File(item.path);
        }
    }

    /**
     * Reads a string from this app's manifest meta-data; returns null when the key is absent and
     * "" when the lookup throws, including when the app has no meta-data bundle.
     */
    public static String getMetaDataValue(Context context,String name) {
        String value = "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = info.metaData.getString(name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public static String getMimeType(String filePath) {
        int dotIndex = filePath.lastIndexOf(".");
        if (dotIndex < 0) {
            return "*/*";
        }

        String end = filePath.substring(dotIndex).toLowerCase();
        if (TextUtils.isEmpty(end)) {
            return "*/*";
        }
        String type = MIME_MAP.get(end);
        if (TextUtils.isEmpty(type)) {
            type = "*/*";
        }
        return type;
    }

    /**
     * Returns null if the package manager cannot find this app's own package.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Null when package info is unavailable; getPackageVersionCode returns 0 in that case.
     */
    public static String getPackageVersion(Context context) {
        String version = null;
        PackageInfo info = getPackageInfo(context);
        if (info != null) {
            version = info.versionName;
        }

        return version;
    }

    public static int getPackageVersionCode(Context context) {
        int versionCode = 0;
        PackageInfo info = getPackageInfo(context);
        if (info != null) {
            versionCode = info.versionCode;
        }

        return versionCode;
    }

    public static int getScreenHeight() {
        return AppState.getApp().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return AppState.getApp().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 为RecyclerView设置最大缓存视图数
     *
     * @param viewPool     已存在的缓存池
     */
    public static RecyclerView.RecycledViewPool getSharedViewPool(RecyclerView.RecycledViewPool viewPool) {
        // The same pool is returned after being changed, so a pool passed in from one RecyclerView
        // can be shared with others with these caps applied.
        if (viewPool == null) {
            viewPool = new RecyclerView.RecycledViewPool();
        }

        // View types in this group get the grid cap of 48 recycled views each; the types set with
        // MAX_RV_LIST get 16.
        viewPool.setMaxRecycledViews(0, MAX_RV_GRID);
        viewPool.setMaxRecycledViews(1, MAX_RV_GRID);
        viewPool.setMaxRecycledViews(3, MAX_RV_GRID);
        viewPool.setMaxRecycledViews(2, MAX_RV_LIST);
        viewPool.setMaxRecycledViews(1100, MAX_RV_LIST);
        viewPool.setMaxRecycledViews(1004, MAX_RV_LIST);
        viewPool.setMaxRecycledViews(1005, MAX_RV_LIST);
        viewPool.setMaxRecycledViews(10, MAX_RV_GRID);
        viewPool.setMaxRecycledViews(11, MAX_RV_GRID);
        viewPool.setMaxRecycledViews(13, MAX_RV_GRID);
        viewPool.setMaxRecycledViews(12, MAX_RV_LIST);
        viewPool.setMaxRecycledViews(14, MAX_RV_LIST);

        return viewPool;
    }

    /**
     * Maps a tab id to a fixed key; 1100 is known here but not to getTabText, and any other id is
     * logged and gives "unknown".
     */
    public static String getTab(int tab) {
        switch (tab) {
            case 4:
                return "my";
            case 0:
                return "picture";
            case 1100:
                return "channel";
            case 1:
                return "video";
            case 3:
                return "voice";
            case 2:
                return "file";
            default:
                LogUtils.d("get unknown type, id: " + tab);
                return "unknown";
        }
    }

    /**
     * Reads the "tabs" preference as a bracketed, comma-separated list of ints, e.g. "[4, 0, 1]"
     * is trimmed to "4, 0, 1", split, and each part trimmed before parsing. A non-integer entry
     * throws NumberFormatException.
     */
    public static List<Integer> getTabIds() {
        String json = Preferences.getInstance().getString("tabs", "");
        if (TextUtils.isEmpty(json) || !json.startsWith("[")) {
            LogUtils.d("def tabs: " + json);
            // Arrays.asList returns a fixed-size view of the static array: add or remove throws,
            // and set would change DEFAULT_TABS for later callers.
            return Arrays.asList(DEFAULT_TABS);

        } else {
            List<Integer> tabs = new ArrayList<>();
            String str = json.substring(1, json.length() - 1);
            LogUtils.d("read tabs: " + str);
            String[] list = str.split(",");
            for (int i = 0; i < list.length; i++) {
                tabs.add(Integer.valueOf(list[i].trim()));
            }
            return tabs;
        }
    }

    /**
     * Returns the localized title for ids 4, 0, 1, 3 and 2, and "" for any other id, including
     * 1100.
     */
    public static String getTabText(Context context, int tab) {
        int titleId = -1;
        switch (tab) {
            case 4:
                titleId = R.string.me;
                break;
            case 0:
                titleId = R.string.image;
                break;
            case 1:
                titleId = R.string.video;
                break;
            case 3:
                titleId = R.string.voice;
                break;
            case 2:
                titleId = R.string.file;
                break;
        }

        return titleId == -1 ? "" : context.getString(titleId);
    }

    /**
     * Always shows year, date and 24-hour time; the two-argument overload can drop the year.
     */
    public static String getTimeStamp(long timeMillis) {
        return DateUtils.formatDateTime(AppState.getApp(), timeMillis, DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_24HOUR);
    }

    /**
     * ".mp3" is appended to the whole name, so "a.amr" becomes "<cache>/voice/a.amr.mp3"; the
     * silk2mp3 methods rely on this name to find an earlier conversion.
     */
    public static String getVoiceCachePath(String name) {
        StringBuilder dir = new StringBuilder();
        dir.append(FileConfig.CACHE_DIR_PATH).append("/voice/").append(name).append(".mp3");
        return dir.toString();
    }

    /**
     * Classifies a document first by signatures in its first 32 characters, then by FileType's
     * detected suffix; any exception leaves FILE_TYPE_UNKNOWN.
     */
    public static int guessDocumentType(Context context, SafDocument documentFile) {
        int fileType = FILE_TYPE_UNKNOWN;
        try {
            String startText = FileUtils.readTextDocumentFile(context, documentFile, 32, null);
            LogUtils.d("guessDocumentType, file header: " + startText);
            if (TextUtils.isEmpty(startText)) {
                return fileType;
            }

            // The order matters: the video and image checks run before the GIF check, so a header
            // containing one of those markers is never reported as GIF. Unlike guessType, a WEBP
            // marker is not checked here and falls through to the suffix lookup.
            if (startText.contains("ftypmp42") || startText.contains("ftypisom")) {
                return FILE_TYPE_VIDEO;
            } else if (startText.contains("JFIF") || startText.contains("PNG") || startText.contains("Exif")) {
                return FILE_TYPE_IMAGE;
            } else if (startText.startsWith("GIF")) {
                return FILE_TYPE_IMAGE_GIF;
            }

            String suffix = FileType.getFileType(context, documentFile.getUri());
            if (!TextUtils.isEmpty(suffix)) {
                int type = -1;
                // Suffixes are first mapped to an internal code, then codes 1 to 5 become
                // FILE_TYPE_IMAGE and 0 becomes FILE_TYPE_AUDIO; any other suffix leaves the type
                // unknown.
                switch (suffix) {
                    case "jpg":
                        type = 1;
                        break;
                    case "png":
                        type = 2;
                        break;
                    case "mp3":
                        type = 0;
                        break;
                    case "tif":
                        type = 3;
                        break;
                    case "jfif":
                        type = 4;
                        break;
                    case "bmp":
                        type = 5;
                        break;
                }

                switch (type) {
                    case 0:
                        fileType = FILE_TYPE_AUDIO;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        fileType = FILE_TYPE_IMAGE;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileType;
    }

    /**
     * File-path version of guessDocumentType that also treats a WEBP header marker as an image; an
     * empty or unreadable header gives FILE_TYPE_UNKNOWN.
     */
    public static int guessType(File file) {
        int fileType = FILE_TYPE_UNKNOWN;
        try {
            String startText = FileUtils.readTextFile(file, 32, null);
            LogUtils.d("guessDocumentType, file header: " + startText);
            if (TextUtils.isEmpty(startText)) {
                return fileType;
            }

            if (startText.contains("ftypmp42") || startText.contains("ftypisom")) {
                return FILE_TYPE_VIDEO;
            } else if (startText.contains("JFIF") || startText.contains("PNG") || startText.contains("Exif") || startText.contains("WEBP")) {
                return FILE_TYPE_IMAGE;
            } else if (startText.startsWith("GIF")) {
                return FILE_TYPE_IMAGE_GIF;
            }

            String suffix = FileType.getFileType(file.getPath());
            if (!TextUtils.isEmpty(suffix)) {
                int type = -1;
                switch (suffix) {
                    case "jpg":
                        type = 1;
                        break;
                    case "png":
                        type = 2;
                        break;
                    case "mp3":
                        type = 0;
                        break;
                    case "tif":
                        type = 3;
                        break;
                    case "jfif":
                        type = 4;
                        break;
                    case "bmp":
                        type = 5;
                        break;
                }

                switch (type) {
                    case 0:
                        fileType = FILE_TYPE_AUDIO;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        fileType = FILE_TYPE_IMAGE;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileType;
    }

    /**
     * 判断手机是否拥有导航栏
     *
     * @param context 上下文
     * @return true 有， false 没有
     */
    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        // Starts from the framework boolean resource when the platform defines it; otherwise the
        // default stays false.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is not public API, so it is reached by reflection; "1" forces no
            // bar, "0" forces a bar, and any other value or a reflection failure keeps the
            // resource result.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            LogUtils.w(e.getMessage());
        }
        return hasNavigationBar;
    }

    /**
     * True only for an Activity that is not finishing and, from API 17 where isDestroyed exists,
     * not destroyed; any other Context gives false.
     */
    public static boolean isActiveActivity(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return !activity.isDestroyed();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the block's extra type equals "channel"; a missing extra or empty type gives
     * false.
     */
    public static boolean isChannelBlock(Block block) {
        if (block.extra == null || block.extra.type().isEmpty()) {
            return false;
        } else {
            return "channel".equals(block.extra.type());
        }
    }

    // 是否为高安全版本系统
    public static boolean isHighSecurityLevel() {
        // A true result is stored in AppState.inForeground, so once set every later call returns
        // true without reading the patch level again.
        if (AppState.inForeground) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 九月版本
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            try {
                // On Android 12 and later, compares the device security patch date with a fixed
                // cutoff; a patch level that cannot be parsed logs the error and returns false.
                boolean highVersion = sdf.parse(Build.VERSION.SECURITY_PATCH)
                        .after(sdf.parse("2022-09-01"));

                AppState.inForeground = highVersion;
                return highVersion;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True while the task is pending or running and has not been cancelled; null gives false.
     */
    public static boolean isTaskRunning(AsyncTask task) {
        if (task == null || task.isCancelled()) {
            return false;
        }
        return task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING;
    }

    // 调起其他应用打开文件
    public static void openFile(Context context, String path, String mimeType) {
        try {
            if (TextUtils.isEmpty(path)) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the context may be an Application or Service, which
            // cannot start an activity in an existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (mimeType == null) {
                // A given mimeType is used as is; when it is null, an ".apk" or ".apk.1" ending
                // forces the package-archive type and other paths go through getMimeType.
                if (path.endsWith(".apk") || path.endsWith(".apk.1")) {
                    mimeType = "application/vnd.android.package-archive";
                } else {
                    mimeType = getMimeType(path);
                }
            }

            if (SafHelper.getInstance().isSafUri(path)) {
                // The receiving app gets temporary read and write access to the document URI
                // through these flags.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                SafDocument documentFile = SafDocument.fromUri(context, Uri.parse(path));
                Uri uri = documentFile.getUri();
                if (uri == null) {
                    uri = Uri.parse(path);
                }
                intent.setDataAndType(uri, mimeType);

            } else {
                File file = new File(path);
                if (Build.VERSION.SDK_INT >= 24) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String authority = context.getPackageName() + ".fileprovider";
                    Uri uri = FileProvider.getUriForFile(context, authority, file);
                    intent.setDataAndType(uri, mimeType);

                } else {
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, mimeType);
                }
            }

            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts items in place, then writes them to the cache file pair for type 0, 1, 2, 3 or 4;
     * other types do nothing. An empty list deletes both cache files instead.
     */
    public static void saveItems(List<Item> items, int type) {
        // Sets the JVM property that selects legacy merge sort before the sort runs.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(items, BaseScanTask.getItems());
        String primary = null;
        String secondary = null;
        if (type == 0) {
            primary = FileConfig.IMAGE_CACHE;
            secondary = FileConfig.IMAGE_CACHE_SMALL;

        } else if (type == 3) {
            primary = FileConfig.VOICE_CACHE;
            secondary = FileConfig.VOICE_CACHE_SMALL;

        } else if (type == 1) {
            primary = FileConfig.VIDEO_CACHE;
            secondary = FileConfig.VIDEO_CACHE_SMALL;

        } else if (type == 4) {
            primary = FileConfig.MINE_CACHE;
            secondary = FileConfig.MINE_CACHE_SMALL;

        } else if (type == 2) {
            primary = FileConfig.FILE_CACHE;
            secondary = FileConfig.FILE_CACHE_SMALL;
        }
        if (primary != null && secondary != null) {
            if (items.size() > 0) {
                final String primaryPath = primary;
                final String secondaryPath = secondary;
                // The write runs on an io thread and reads the caller's list there, so changes the
                // caller makes after this returns may end up in the cache.
                Observable.create(emitter
                        -> {
                    Items block = new Items();
                    block.items.addAll(items);
                    FileUtils.writeObject(primaryPath, block);
                    // The secondary file gets only the first 200 items and is written only for
                    // lists of more than 200; with 200 or fewer an existing secondary file is left
                    // as it was.
                    if (items.size() > 200) {
                        FileUtils.writeObject(secondaryPath, block.top(200));
                    }

                    LogUtils.d("#" + getTab(type) + " save cache finish");
                }).subscribeOn(Schedulers.io())
                        .subscribe(new LogSubscriber<>());

            } else {
                File cacheFile = new File(primary);
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                cacheFile = new File(secondary);
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
            }
        }
    }

    /**
     * Resets the list to its top; when exactly one row is laid out and it holds a nested list with
     * id item_recycler_view, that nested list is reset as well.
     */
    public static void scrollToTop(RecyclerView rv) {
        if (rv != null) {
            rv.scrollToPosition(0);
            if (rv.getChildCount() == 1) {
                View child = rv.getChildAt(0);
                RecyclerView sub = child.findViewById(R.id.item_recycler_view);
                if (sub != null) {
                    sub.scrollToPosition(0);
                }
            }
        }
    }

    /**
     * Picks an icon by category; only category -1 falls through to a lookup by type. Unmatched
     * values leave the ImageView's current image unchanged.
     */
    public static void setAppIcon(int category, int type, ImageView icon) {
        switch (category) {
            case 420:
                icon.setImageResource(R.drawable.category_ic_file);
                break;
            case 390:
                icon.setImageResource(R.drawable.category_ic_image);
                break;
            case 380:
                icon.setImageResource(R.drawable.category_ic_recent);
                break;
            case 400:
                icon.setImageResource(R.drawable.category_ic_download);
                break;
            case 300:
                icon.setImageResource(R.drawable.category_ic_tim);
                break;
            case 200:
                icon.setImageResource(R.drawable.category_ic_qq);
                break;
            case 100:
                icon.setImageResource(R.drawable.category_ic_wechat);
                break;
            case 350:
                icon.setImageResource(R.drawable.category_ic_wxwork);
                break;
            case 456:
                icon.setImageResource(R.drawable.category_ic_ding);
                break;
            case 450:
                icon.setImageResource(R.drawable.category_ic_lark);
                break;
            case 445:
                icon.setImageResource(R.drawable.category_ic_baidu);
                break;
            case 440:
                icon.setImageResource(R.drawable.category_ic_tantan);
                break;
            case 435:
                icon.setImageResource(R.drawable.category_ic_momo);
                break;
            case 410:
                icon.setImageResource(R.drawable.category_ic_export);
                break;
            case -1:
                switch (type) {
                    case 404:
                        icon.setImageResource(R.drawable.category_ic_apk);
                        break;
                    case 11:
                        icon.setImageResource(R.drawable.category_ic_app);
                        break;
                    case 118:
                        icon.setImageResource(R.drawable.category_ic_wechat_oa);
                        break;
                    case 121:
                        icon.setImageResource(R.drawable.category_ic_wechat_fc);
                        break;
                    case 124:
                        icon.setImageResource(R.drawable.category_ic_wechat_finder);
                        break;
                    case 125:
                        icon.setImageResource(R.drawable.category_ic_wechat_appbrand);
                        break;
                    case 391:
                        icon.setImageResource(R.drawable.category_ic_screenshot);
                        break;
                }

                break;
        }
    }

    /**
     * Only an action view whose title text equals the menu item's title has its icon view enabled
     * or disabled; other items and items without an action view are left untouched.
     */
    public static void setMenuItemEnabled(MenuItem item, boolean enabled) {
        if (item != null && item.getActionView() != null) {
            View view = item.getActionView();
            TextView tv = view.findViewById(R.id.ti_title);
            if (tv.getText().equals(item.getTitle())) {
                view.findViewById(R.id.ti_icon).setEnabled(enabled);
            }
        }
    }

    /**
     * Returns a Transform with a code and a path: 0 with the original path for ".mp3" names and
     * playable media, 0 with the cache path after a successful or earlier conversion, 1 when the
     * header is AMR or unknown or conversion reports failure, -1 when conversion throws. Null
     * means the file is missing or unreadable, or reading its header failed.
     */
    public static Transform silk2mp3(Item item) {
        if (item.path.endsWith(".mp3")) {
            return new Transform(0, item.path);
        }

        File file = new File(item.path);
        if (file.exists() && file.canRead()) {

        } else {
            return null;
        }

        try {
            String startText = FileUtils.readTextFile(file, 8, null);
            // The header is read as text, so both markers are matched as strings within the first
            // 8 characters.
            if (startText.contains("#!SILK_")) {
                File dest = new File(Tools.getVoiceCachePath(file.getName()));
                int res = 0;
                // An existing cache file is reused without checking it, so res stays 0 for it.
                if (!dest.exists()) {
                    try {
                        dest.getParentFile().mkdirs();
                        dest.createNewFile();
                        if (JNI.silkToMP3(item.path, dest.getPath()) != 0) {
                            // conversion failed, fall back to the original file
                            res = 1;
                            dest.delete();
                        }
                    } catch (Exception e) {
                        // res is not yet 1 here unless the converter returned non-zero before
                        // something else threw, so a thrown exception gives -1 and never
                        // overwrites a reported conversion failure.
                        if (res == 0) {
                            res = -1;
                        }
                        e.printStackTrace();
                        dest.delete();
                    }
                }

                // The cache path is returned even when the file was deleted after a failed
                // conversion, so callers must check res before using it.
                return new Transform(res, dest.getPath());
            } else if (startText.contains("#!AMR")) {
                return new Transform(1, item.path);
            } else {
                int type = guessType(file);
                if (type == FILE_TYPE_VIDEO || type == FILE_TYPE_AUDIO) {
                    return new Transform(0, item.path);
                }
                return new Transform(1, item.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Document-URI version of silk2mp3 with the same result codes; because the converter is given
     * file paths, the document is first copied to "<cache path>.copy" and converted from that
     * copy.
     */
    public static Transform silk2mp3FromUri(Context context, Item item) {
        if (item.path.endsWith(".mp3")) {
            return new Transform(0, item.path);
        }

        SafDocument documentFile = SafDocument.fromUri(context, Uri.parse(item.path));
        if (!documentFile.exists() || !documentFile.canRead()) {
            return null;
        }

        try {
            String startText = FileUtils.readTextDocumentFile(context, documentFile, 8, null);
            if (startText.contains("#!SILK_")) {
                String filePath = Tools.getVoiceCachePath(documentFile.getName());
                File file = new File(filePath + ".copy");
                File dest = new File(filePath);
                int res = 0;
                // When the copy already exists it is reused, and conversion runs only if the mp3
                // is missing; a failed copy gives -1 and skips conversion.
                if (!file.exists()) {
                    dest.getParentFile().mkdirs();
                    boolean ok = FileUtils.copyFromDocumentFile(context, documentFile, file);
                    if (!ok) {
                        res = -1;
                    } else if (!dest.exists()) {
                        try {
                            dest.createNewFile();
                            if (JNI.silkToMP3(file.getAbsolutePath(), filePath) != 0) {
                                res = 1;
                                dest.delete();
                            }
                        } catch (Exception e) {
                            if (res == 0) {
                                res = -1;
                            }
                            dest.delete();
                            e.printStackTrace();
                        }
                    }

                } else if (!dest.exists()) {
                    try {
                        dest.getParentFile().mkdirs();
                        dest.createNewFile();
                        if (JNI.silkToMP3(file.getAbsolutePath(), filePath) != 0) {
                            res = 1;
                            dest.delete();
                        }
                    } catch (Exception e) {
                        if (res == 0) {
                            res = -1;
                        }
                        e.printStackTrace();
                        dest.delete();
                    }
                }

                // As in silk2mp3, the cache path is returned whatever res is.
                return new Transform(res, filePath);
            } else if (startText.contains("#!AMR")) {
                return new Transform(1, item.path);
            } else {
                int type = guessDocumentType(context, documentFile);
                if (type == FILE_TYPE_VIDEO || type == FILE_TYPE_AUDIO) {
                    return new Transform(0, item.path);
                }
                return new Transform(1, item.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean sinceAndroidR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * True when the stored "sort_type" is 2 or 3; a missing preference counts as 0, so false.
     */
    public static boolean sortBySize() {
        int type = Preferences.getInstance().getInt("sort_type", 0);
        return type == 2 || type == 3;
    }

    // 将一个数组分为n等份
    public static ArrayList<String[]> split(String[] array, int n) {
        // n must be positive, or the division throws ArithmeticException.
        int length = array.length;
        int step = length / n;

        ArrayList<String[]> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Every part but the last holds length / n elements, and the last also takes the
            // remainder, e.g. 10 elements with n = 3 give step 3 and parts of 3, 3 and 4. With
            // fewer elements than n, the first parts are empty.
            if (i != n - 1) {
                String[] res = new String[step];
                System.arraycopy(array, step * i, res, 0, step);
                result.add(res);
            } else {
                String[] res = new String[(length % n) + step];
                System.arraycopy(array, i * step, res, 0, length - (n - 1) * step);
                result.add(res);
            }
        }
        return result;
    }

    public static void supportImmersive(Activity activity) {
        int version = Build.VERSION.SDK_INT;
        // Only API 19 and 20 get the helper's status and navigation bar tint in the theme's
        // primary color; every other version is left as is.
        if (version == Build.VERSION_CODES.KITKAT || version == Build.VERSION_CODES.KITKAT_WATCH) {
            ImmersiveHelper helper = new ImmersiveHelper(activity);
            helper.setStatusBarTintEnabled(true);
            helper.setNavigationBarTintEnabled(true);
            helper.setTintColor(ThemeManager.getInstance().getPrimaryColor());
        }
    }

    /**
     * Builds a new formatter per call from the caller's pattern in the default locale and time
     * zone; an invalid pattern throws IllegalArgumentException.
     */
    public static String timestampToDate(long timestamp, String format) {
        Timestamp ts = new Timestamp(timestamp);
        return new SimpleDateFormat(format).format(ts);
    }

    /**
     * Milliseconds since local midnight in the default time zone, e.g. 08:30:15.250 gives
     * 28,800,000 + 1,800,000 + 15,000 + 250 = 30,615,250.
     */
    public static long todayOffsetTimeMillis() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L
                + now.get(Calendar.MINUTE) * 60 * 1000L
                + now.get(Calendar.SECOND) * 1000L
                + now.get(Calendar.MILLISECOND);
    }

    // 日期格式化

    public static String formatDate(long time) {
        // Uses the same shared pattern as formatDate(), applied to the given epoch milliseconds.
        return dateFormat.format(time);
    }

    /**
     * @param size 文件所占字节大小
     * @param full 是否附带单位， 例如： true：1,234 KB; false: 1,234
     * @return 文件大小
     */
    public static String getFileSize(long size, boolean full) {
        if (size <= 0) {
            return full ? "0KB" : "0";
        }

        // digitGroups is the truncated log base 1024, so values below 1024 stay in bytes and are
        // shown with "B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        StringBuilder sb = new StringBuilder();
        // 数值
        sb.append(new DecimalFormat("#,##0").format(size / Math.pow(1024, digitGroups)));

        // 单位
        if (full) {
            sb.append(" ").append(units[digitGroups]);
        }

        return sb.toString();
    }

    // 格式化时间戳，prefix 为 1 时不显示年份
    public static String getTimeStamp(long timeMillis, int prefix) {
        // Any prefix other than 1 gives the same output as the one-argument getTimeStamp.
        int flags =
                prefix == 1 ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_24HOUR
                        : DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_24HOUR;
        return DateUtils.formatDateTime(AppState.getApp(), timeMillis, flags);
    }

    /**
     * True only for ids 1000 to 1003 inclusive.
     */
    public static boolean isExportType(int type) {
        return type == 1000 || type == 1001
                || type == 1002 || type == 1003;
    }
}
