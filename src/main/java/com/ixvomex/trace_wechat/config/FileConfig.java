/*
 * Builds the storage roots and the per-app directory lists for the Tencent messaging apps, plus
 * export, crash-log, temp and private data locations, all kept in mutable static fields. init must
 * run first. It replaces every list and collects readable volumes through a reflective
 * StorageManager call. It then falls back to primary external storage, probes Xiaomi
 * parallel-space roots and expands each root into fixed app subpaths. Preferences can override the
 * export directory and the WeChat path. resetWeiXinPath and ensureExportFolder read the state init
 * leaves, and throw a NullPointerException if called before it.
 */
package com.ixvomex.trace_wechat.config;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.seldetor.trace.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

// 此类为常量类，会在整体初始化的时候进行初始化，尽量不要改变其值
public class FileConfig {
    /**
     * Filled first by readable volumes, then by fallbacks, then by Xiaomi parallel-space roots.
     * Entries are not deduplicated, and each one later yields one tencent directory and one set of
     * app subpaths.
     */
    public static ArrayList<String> SD_ROOT_PATH;//存放多个存储路径的数组
    public static ArrayList<String> TENCENT_PATH;//存放多个tencent目录
    public static ArrayList<String> WECHAT_PATH;
    public static ArrayList<String> QQ_FILE_RECEIVED_PATH, QQ_VIDEO_PATH, QQ_SAVED_PICS_PATH, QQ_ZONE_PICS_PATH, QQ_CACHE_PATH, QQ_ZONE_VIDEO_PATH, QQ_DATA_PATH, QQ_SDK_VIDEO_PATH, QQ_ZONE_VIDEO_CACHE_PATH;
    public static ArrayList<String> TIM_VIDEO_PATH, TIM_SAVED_PICS_PATH, TIM_CACHE_PATH, TIM_FILE_RECEIVED_PATH;
    public static ArrayList<String> QQ_LITE_VIDEO_PATH, QQ_LITE_SAVED_PICS_PATH, QQ_LITE_CACHE_PATH;
    public static ArrayList<String> QQ_INT_SAVED_PICS_PATH, QQ_INT_CACHE_PATH;


    public static String ANDROID_PATH;
    public static String SD_ROOT;    //sd卡根目录
    /**
     * init replaces this list before initMultiSDCard fills it, so the initializer matters only
     * before init. It gets one entry per readable volume but none for fallback or parallel-space
     * roots.
     */
    public static ArrayList<String> SD_ROOT_EXPORTS = new ArrayList<>();
    public static String EXPORT_DIR; //在SD卡中的导出路径

    public static String WECHAT_DATA_PATH;
    public static String CRASH_LOG_DIR;
    public static String TEMP_DIR;

    /**
     * The probe number is appended directly to this prefix, so it must keep its trailing slash.
     */
    private static String PARALLEL_SPACE_ROOT_DIR = "/storage/emulated/";
    private static String PARALLEL_SPACE_ROOT_DIR_2 = "/data/media/";
    private static final String OTHER_ROOT_DIR = "/storage/emulated/0";

    public static String PIC_DATA;  //存储内部存储中的图片文件解密到的地址
    public static String PIC_DATA_THUMB; //存储内部存储中的小图文件解密到的地址

    public static String DATA;  //存储内部存储可能使用到的文件的存储地址
    public static String DATA_SHORT;  //存储内部存储可能使用到的文件的存储地址

    /**
     * Needs init to have created WECHAT_PATH; afterwards the list holds only wfile, dropping every
     * root-derived entry.
     */
    public static void resetWeiXinPath(final String wfile) {
        WECHAT_PATH.clear();
        WECHAT_PATH.add(wfile);
    }

    /**
     * mkdir creates only the last level, so an export directory whose parent is missing is not
     * created; the .nomedia step still runs.
     */
    public static void ensureExportFolder() {
        final File dir = new File(EXPORT_DIR);
        if (!dir.exists()) {
            dir.mkdir();
        }
        handleIgnoreFile(dir);
    }

    /**
     * 根据配置更改sd卡内存放文件夹的可见性
     */
    private static void handleIgnoreFile(final File dir) {
        final File nomedia = new File(dir, ".nomedia");
        // A .nomedia marker hides the folder from media scanning, and switching the preference off
        // deletes it, so visibility follows the current setting on each call.
        if (Preferences.getInstance().hideExportFiles()) {
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (nomedia.exists()) {
                nomedia.delete();
            }
        }
    }

    /**
     * 加载多个SD卡路径
     */
    private static void initMultiSDCard(final Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumePaths is not public API, so it is looked up by reflection. If the lookup or
            // call fails, SD_ROOT_PATH stays empty and init falls back to primary storage.
            final Method getVolumePathsMethod = sm.getClass().getMethod("getVolumePaths");
            final String[] paths = (String[]) getVolumePathsMethod.invoke(sm);
            for (final String p : paths) {
                File f = new File(p);
                // Missing or unreadable volumes are skipped, so later path lists start only from
                // usable roots.
                if (f.exists() && f.isDirectory() && f.canRead()) {
                    SD_ROOT_PATH.add(p);
                    SD_ROOT_EXPORTS.add(p + "/trace_export");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 尽量不要频繁的多次运行此函数
    public static void init(final Context context) {
        // Every list is replaced rather than cleared, so a second call drops earlier entries,
        // including a path set by resetWeiXinPath.
        SD_ROOT_PATH = new ArrayList<>();
        SD_ROOT_EXPORTS = new ArrayList<>();
        TENCENT_PATH = new ArrayList<>();
        WECHAT_PATH = new ArrayList<>();
        QQ_FILE_RECEIVED_PATH = new ArrayList<>();
        QQ_VIDEO_PATH = new ArrayList<>();
        QQ_SAVED_PICS_PATH = new ArrayList<>();
        QQ_CACHE_PATH = new ArrayList<>();
        QQ_LITE_VIDEO_PATH = new ArrayList<>();
        QQ_LITE_SAVED_PICS_PATH = new ArrayList<>();
        QQ_LITE_CACHE_PATH = new ArrayList<>();
        QQ_INT_SAVED_PICS_PATH = new ArrayList<>();
        QQ_INT_CACHE_PATH = new ArrayList<>();

        QQ_ZONE_PICS_PATH = new ArrayList<>();
        QQ_ZONE_VIDEO_PATH = new ArrayList<>();
        QQ_ZONE_VIDEO_CACHE_PATH = new ArrayList<>();
        QQ_DATA_PATH = new ArrayList<>();
        QQ_SDK_VIDEO_PATH = new ArrayList<>();

        TIM_VIDEO_PATH = new ArrayList<>();
        TIM_SAVED_PICS_PATH = new ArrayList<>();
        TIM_CACHE_PATH = new ArrayList<>();
        TIM_FILE_RECEIVED_PATH = new ArrayList<>();

        // Stays null when external storage is not mounted; File(null, child) then yields relative
        // paths such as trace_export and ctrace/crash_log.
        File sdroot = null;
        initMultiSDCard(context); // 初始化多个存储路径
        String state = Environment.getExternalStorageState();//输出当前的外部存储的状态
        // SD_ROOT, WECHAT_DATA_PATH, ANDROID_PATH and the QQ data, SDK and zone lists are set only
        // here. Otherwise those lists stay empty and those strings keep prior values, null on a
        // first run.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            sdroot = Environment.getExternalStorageDirectory();//获得外部存储的根目录
            SD_ROOT = sdroot.getAbsolutePath();
            WECHAT_DATA_PATH = SD_ROOT + "/Android/data/com.tencent.mm/files/";

            QQ_DATA_PATH.add(SD_ROOT + "/Android/data/com.qzone/cache/");  //QQ空间数据路径
            QQ_DATA_PATH.add(SD_ROOT + "/Android/data/com.tencent.mobileqq/cache/");  //QQ数据路径

            QQ_SDK_VIDEO_PATH.add(SD_ROOT + "/Android/data/com.tencent.mobileqq/cache/tencent_sdk_download/");  //QQ SDK视频路径

            QQ_ZONE_VIDEO_PATH.add(SD_ROOT + "/Android/data/com.qzone/video"); //QQ空间视频路径
            QQ_ZONE_VIDEO_PATH.add(SD_ROOT + "/Android/data/com.tencent.mobileqq/qzone/video"); //高版本的QQ空间视频路径

            QQ_ZONE_VIDEO_CACHE_PATH.add(SD_ROOT + "/Android/data/com.tencent.mobileqq/qzone/video_cache/local");  //高版本的QQ空间缓存视频路径

            QQ_ZONE_PICS_PATH.add(SD_ROOT + "/Android/data/com.qzone/cache/imageV2"); //QQ空间图片路径

            ANDROID_PATH = SD_ROOT + "/Android";

            // 优先使用Environment.getExternalStorageDirectory()获取存储路径
            // 如果没有得到其他路径，再使用/storage/emulated/0
            if (SD_ROOT_PATH.size() == 0) {
                SD_ROOT_PATH.add(SD_ROOT);
                // Example: if SD_ROOT is /sdcard and /storage/emulated/0/tencent/MicroMsg exists,
                // both /sdcard and /storage/emulated/0 are kept as roots.
                if (!SD_ROOT.contains(OTHER_ROOT_DIR)) {
                    File f = new File(OTHER_ROOT_DIR + "/tencent/MicroMsg");
                    if (f.exists() && f.isDirectory()) {
                        SD_ROOT_PATH.add(OTHER_ROOT_DIR);
                    }
                }
            }

            String manufacturer = Build.MANUFACTURER;
            if (!TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().contains("xiaomi")) {
                // 小米分身空间的处理
                for (int i = 999; i >= 5; i--) {
                    File f = new File(PARALLEL_SPACE_ROOT_DIR + i);
                    if (f.exists() && f.isDirectory()) {
                        // The static field keeps only the prefix, so every init probes the same
                        // roots, for example /storage/emulated/999 down to /storage/emulated/5.
                        SD_ROOT_PATH.add(PARALLEL_SPACE_ROOT_DIR + i);
                        break;
                    }
                }

                // Same probe under the second prefix, which can add one more root.
                for (int i = 999; i >= 5; i--) {
                    File f = new File(PARALLEL_SPACE_ROOT_DIR_2 + i);
                    if (f.exists() && f.isDirectory()) {
                        SD_ROOT_PATH.add(PARALLEL_SPACE_ROOT_DIR_2 + i);
                        break;
                    }
                }
            }
        }

        // 默认使用根目录下面的trace_export作为文件导出目录
        String exportDir = Preferences.getInstance().getString("export_dir", "");
        if (TextUtils.isEmpty(exportDir)) {
            File f = new File(sdroot, "trace_export");
            EXPORT_DIR = f.getPath();
        } else {
            EXPORT_DIR = exportDir;
        }

        // sd卡下面的crash日志的存放目录
        File crashLogDir = new File(sdroot, "ctrace/crash_log/");
        // mkdirs here also creates the ctrace parent, which the plain mkdir for the temp directory
        // below depends on.
        if (crashLogDir != null && !crashLogDir.exists()) {
            crashLogDir.mkdirs();
        }
        CRASH_LOG_DIR = crashLogDir.getAbsolutePath();

        File temp_dir = new File(sdroot, "ctrace/temp/");
        if (!temp_dir.exists()) {
            // The .nomedia marker is written only when the temp directory is newly created; an
            // existing directory without one is left as is.
            if (temp_dir.mkdir()) {
                File nomedia = new File(temp_dir, ".nomedia");
                if (!nomedia.exists()) {
                    try {
                        nomedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        TEMP_DIR = temp_dir.getAbsolutePath();

        // Example: root /storage/emulated/0 gives /storage/emulated/0/tencent, and below it
        // /storage/emulated/0/tencent/MicroMsg.
        for (String path : SD_ROOT_PATH) {
            TENCENT_PATH.add(path + File.separator + "tencent");
        }

        // A stored weixin_path replaces all derived MicroMsg paths with that single entry.
        String wPath = Preferences.getInstance().getString("weixin_path", "");
        if (TextUtils.isEmpty(wPath)) {
            for (String path : TENCENT_PATH) {
                WECHAT_PATH.add(path + "/MicroMsg");
            }
        } else {
            WECHAT_PATH.add(wPath);
        }

        // Each tencent directory contributes the same fixed subpaths, so every list keeps root
        // order.
        for (String path : TENCENT_PATH) {

            // 文件传输 接收目录
            QQ_FILE_RECEIVED_PATH.add(path + "/QQfile_recv");
            QQ_FILE_RECEIVED_PATH.add(path + "/QQifile_recv");

            QQ_SAVED_PICS_PATH.add(path + "/QQ_Images");
            QQ_SAVED_PICS_PATH.add(path + "/MobileQQ/photo");
            QQ_CACHE_PATH.add(path + "/MobileQQ/diskcache");
            QQ_VIDEO_PATH.add(path + "/MobileQQ/shortvideo/");

            QQ_LITE_SAVED_PICS_PATH.add(path + "/QQLite/photo");  //QQ_LITE
            QQ_LITE_CACHE_PATH.add(path + "/QQLite/diskcache");
            QQ_LITE_VIDEO_PATH.add(path + "/QQLite/shortvideo");

            QQ_INT_SAVED_PICS_PATH.add(path + "/QQi_Images");
            QQ_INT_SAVED_PICS_PATH.add(path + "/MobileQQi/photo");
            QQ_INT_CACHE_PATH.add(path + "/MobileQQi/diskcache");

            TIM_FILE_RECEIVED_PATH.add(path + "/TIMfile_recv");
            TIM_SAVED_PICS_PATH.add(path + "/Tim_Images");
            TIM_SAVED_PICS_PATH.add(path + "/Tim/photo");
            TIM_CACHE_PATH.add(path + "/Tim/diskcache");
            TIM_VIDEO_PATH.add(path + "/Tim/shortvideo");
        }

        // Private data locations sit in the app's files directory and do not depend on external
        // storage state.
        File root = context.getFilesDir();
        if (!root.exists()) {
            root.mkdirs();
        }
        DATA = new File(root, "s").getPath();
        // The suffix is appended to the path string, so this names a sibling such as files/s_s,
        // not a child of DATA.
        DATA_SHORT = DATA + "_s";
        PIC_DATA = new File(root, "pic_data").getPath();
        PIC_DATA_THUMB = PIC_DATA + "_thumb";
    }

}
