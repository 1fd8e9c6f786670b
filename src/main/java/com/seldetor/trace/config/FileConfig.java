/*
 * Builds the static lists of storage roots, export folders and per-app media, cache and download
 * directories that the rest of the program reads as shared global state. init fills them in a
 * fixed order. First come the app and export folders, then the storage volumes, the primary root
 * and the Android/data base. Next come the per-root TENCENT_PATH folders, and last the account
 * folders found under each WECHAT_PATH entry; some groups are added by lambdas handed to
 * RxHelper.runInBackground. From Android R on, ANDROID_DATA_PATH is a document-tree URI string, so
 * segments appended to it go through format, which URL-encodes them, while plain file paths are
 * appended raw. reset empties the lists so reInit can rebuild them.
 */
package com.seldetor.trace.config;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.app.i.AppUtils;
import com.seldetor.trace.app.i.RxHelper;
import com.seldetor.trace.network.LogSubscriber;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.FileUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.Tools;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Holds only static members. The String fields stay null and the lists stay empty until init runs.
 */
public class FileConfig {

    /**
     * Ends in a slash so a user number can be appended directly; for example "999" gives
     * /storage/emulated/999.
     */
    public static final String EMULATED_ROOT_DIR = "/storage/emulated/";
    /**
     * Checked by substring against the primary root in initStorageRootPath. If the primary root is
     * elsewhere, this folder is still added when it contains tencent/MicroMsg.
     */
    public static final String OTHER_ROOT_DIR = "/storage/emulated/0";
    /**
     * Folder created under external storage that holds the crash_log and avatar subfolders.
     */
    public static final String APP_DIR_NAME = "trace";
    /**
     * Legacy export folder name; if a folder with this name exists at the storage root,
     * migrateDefExportFolder moves it to the current export path.
     */
    public static final String EXPORT_DIR_NAME_V1 = "trace_export";
    /**
     * Starts with a slash, so it is appended straight to volume roots, e.g.
     * /storage/emulated/0/Download/trace. new File(dir, EXPORT_DIR_NAME) also resolves it under
     * dir.
     */
    public static final String EXPORT_DIR_NAME = "/Download/trace";
    private static final String TAG = "FileConfig";

    /**
     * Absolute path of the APP_DIR_NAME folder, set in initAppFile.
     */
    public static String APP_DIR_PATH;
    /**
     * Either the export_dir preference taken as-is or the default folder under external storage;
     * ensureExportFolder reads it, so initAppFile must set it first.
     */
    public static String EXPORT_DIR_PATH;

    /**
     * Subfolders of APP_DIR_PATH, created by createSubDir during initAppFile.
     */
    public static String CRASH_LOG_DIR_PATH;
    public static String AVATAR_DIR_PATH;

    /**
     * The external cache dir, or cache/temp inside internal storage when the external one is
     * unavailable.
     */
    public static String CACHE_DIR_PATH;
    /**
     * One entry per readable storage root. The Pictures, DingTalk, Lark and TENCENT_PATH entries
     * built in init are all derived from it, so it must be complete before that loop.
     */
    public static ArrayList<String> SD_ROOT_PATH = new ArrayList<>();
    /**
     * Export folder candidates: the custom export_dir preference if set, plus root +
     * EXPORT_DIR_NAME for each volume found by the volume scan or by the primary-root fallback.
     */
    public static ArrayList<String> EXPORT_PATH = new ArrayList<>();
    /**
     * Existing readable tencent folders under each root, plus the tencent_custom_path preference
     * if it is set and not already listed.
     */
    public static ArrayList<String> TENCENT_PATH = new ArrayList<>();
    /**
     * Roots scanned by initWechat for account folders: MicroMsg under each TENCENT_PATH entry, the
     * MicroMsg folder under WECHAT_DATA_PATH, and the weixin_path preference.
     */
    public static ArrayList<String> WECHAT_PATH = new ArrayList<>();
    public static ArrayList<String> DOWNLOAD_APK_PATH = new ArrayList<>();
    public static ArrayList<String> SCREENSHOT_PATH = new ArrayList<>();
    public static ArrayList<String> SCREEN_RECORDER_PATH = new ArrayList<>();
    /**
     * Holds folder names, not paths: the literal "Download" first, then the names of non-empty
     * subfolders of DOWNLOAD_PATH.
     */
    public static ArrayList<String> DOWNLOAD_DIR_PATH = new ArrayList<>();
    /**
     * Kept in step with WECHAT_ACCOUNT_PATH: each account name is added together with its path, so
     * index i of both lists refers to the same folder.
     */
    public static ArrayList<String> WECHAT_ACCOUNT = new ArrayList<>();
    public static ArrayList<String> WECHAT_ACCOUNT_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_SAVED_FILES_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_SAVED_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_OA_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_APP_BRAND_VIDEO_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_CACHED_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_VIDEO_THUMBNAIL_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_CACHED_VIDEO_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_FRIEND_CIRCLE_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_FINDER_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_VOICE_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_FAVORITE_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_EMOJI_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_AVATAR_PATH = new ArrayList<>();
    public static ArrayList<String> WECHAT_WEB_AUDIO_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_SAVED_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_CACHED_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_VIDEO_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_KD_VIDEO_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_FILE_RECEIVED_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_INT_SAVED_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_INT_CACHED_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_LITE_VIDEO_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_LITE_SAVED_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_LITE_CACHE_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> TIM_SAVED_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> TIM_CACHED_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> TIM_VIDEO_PATH = new ArrayList<>();
    public static ArrayList<String> TIM_FILE_RECEIVED_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_ZONE_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_ZONE_VIDEO_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_ZONE_VIDEO_CACHE_PATH = new ArrayList<>();
    public static ArrayList<String> QQ_CACHE_PATH = new ArrayList<>();
    public static ArrayList<String> WXWORK_IMAGE_CACHE_PATH = new ArrayList<>();
    public static ArrayList<String> WXWORK_SAVED_PATH = new ArrayList<>();
    public static ArrayList<String> WXWORK_VOICE_PATH = new ArrayList<>();
    public static ArrayList<String> WXWORK_FILE_RECEIVED_PATH = new ArrayList<>();
    public static ArrayList<String> LARK_IMAGE_CACHE_PATH = new ArrayList<>();
    public static ArrayList<String> LARK_VIDEO_CACHE_PATH = new ArrayList<>();
    public static ArrayList<String> LARK_SAVED_IMAGE_PATH = new ArrayList<>();
    public static ArrayList<String> LARK_SAVED_VIDEO_PATH = new ArrayList<>();
    public static ArrayList<String> LARK_FILE_RECEIVED_PATH = new ArrayList<>();
    public static ArrayList<String> DING_IMAGE_CACHE_PATH = new ArrayList<>();
    public static ArrayList<String> DING_VIDEO_CACHE_PATH = new ArrayList<>();
    public static ArrayList<String> DING_FILE_RECEIVED_PATH = new ArrayList<>();
    public static ArrayList<String> PICTURES_PATH = new ArrayList<>();

    public static String ANDROID_DATA_PATH; // /Android/data
    public static String APP_DATA_PATH; // /data/data/package/files
    public static String DCIM_PATH;
    public static String DOWNLOAD_PATH;
    public static String DOCUMENT_PATH;
    public static String DING_PATH;
    public static String LARK_PATH;
    // 微信数据目录
    public static String WECHAT_DATA_PATH;
    public static String WECHAT_DATA_FILE_PATH;
    public static String WECHAT_DATA_CACHE_PATH;
    public static String IMAGE_CACHE; // 图片缓存文件
    public static String IMAGE_CACHE_SMALL;
    public static String VIDEO_CACHE; // 视频缓存文件
    public static String VIDEO_CACHE_SMALL;
    public static String VOICE_CACHE; // 语音缓存文件
    public static String VOICE_CACHE_SMALL;
    public static String FILE_CACHE; // 文件缓存文件
    public static String FILE_CACHE_SMALL;
    public static String MINE_CACHE; // 我的 缓存文件
    public static String MINE_CACHE_SMALL;

    // 探探数据
    public static String TANTAN_DATA_PATH;
    public static String MOMO_DATA_PATH; // 陌陌
    public static String BAIDU_DATA_PATH; // 百度
    public static String QQ_DATA_PATH;
    public static String TIM_DATA_PATH;

    /**
     * Lists are only appended to here, so calling init a second time without reset duplicates
     * their entries; reInit calls reset first.
     */
    public static void init(Context context) {
        long start = System.currentTimeMillis();

        // Runs before the volume scan, so a custom export dir becomes the first entry of
        // EXPORT_PATH and any legacy export folder is migrated early.
        initAppFile(context);

        // getVolumePaths is looked up by reflection. Any failure is swallowed, including a null
        // array, which throws inside the for-each; SD_ROOT_PATH may then stay empty and
        // initStorageRootPath falls back to the primary root.
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> smClass = sm.getClass();
            Method method = smClass.getMethod("getVolumePaths");
            String[] list = (String[]) method.invoke(sm);
            for (String sessionPath : list) {
                // Keeps only existing, readable directories. Each kept root also gets its own
                // export folder path in EXPORT_PATH.
                if (FileUtils.isExistReadableDir(sessionPath)) {
                    SD_ROOT_PATH.add(sessionPath);
                    EXPORT_PATH.add(sessionPath + EXPORT_DIR_NAME);
                }
            }
        } catch (Exception ignored) {//ignoring
        }

        // When primary storage is not mounted, DCIM_PATH, ANDROID_DATA_PATH and the paths derived
        // from them are not assigned in this call. The root loop below still runs over any volumes
        // that were found.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String STORAGE_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

            initStorageRootPath(STORAGE_ROOT_PATH);

            DCIM_PATH = STORAGE_ROOT_PATH + "/DCIM";
            SCREENSHOT_PATH.add(DCIM_PATH + "/Screenshots");
            SCREENSHOT_PATH.add(STORAGE_ROOT_PATH + "/Pictures/Screenshots");
            SCREEN_RECORDER_PATH.add(DCIM_PATH + "/ScreenRecorder");

            // The two URI strings differ in the granted tree: one is rooted at a single package
            // folder inside Android/data, the other at Android/data itself. Both address the
            // Android/data document.
            ANDROID_DATA_PATH = Tools.sinceAndroidR() ?
                    (Tools.isHighSecurityLevel() ? "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mm/document/primary%3AAndroid%2Fdata"
                            : "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata")
                    : STORAGE_ROOT_PATH + "/Android/data";
            WECHAT_DATA_PATH = ANDROID_DATA_PATH + format("/com.tencent.mm");
            WECHAT_DATA_FILE_PATH = ANDROID_DATA_PATH + format("/com.tencent.mm/files/");
            WECHAT_DATA_CACHE_PATH = ANDROID_DATA_PATH + format("/com.tencent.mm/cache/");

            QQ_DATA_PATH = ANDROID_DATA_PATH + format("/com.tencent.mobileqq");
            TIM_DATA_PATH = ANDROID_DATA_PATH + format("/com.tencent.tim");

            // initQQ2020 needs QQ_DATA_PATH and TIM_DATA_PATH, which are set just above, and runs
            // in this thread. initQQSecondary hands its additions to RxHelper.runInBackground.
            initQQ2020(context);
            initQQSecondary();

            //init secondary
            RxHelper.runInBackground(() -> {
                initDownload(STORAGE_ROOT_PATH);

                // initWework and initTencent are both static synchronized methods, so they hold
                // the same class lock and their additions to the WXWORK lists do not interleave.
                initWework(context);

                initLarkCache(context);

                initDingCache(context);

                MOMO_DATA_PATH = ANDROID_DATA_PATH + format("/com.immomo.momo/files/MOMOCARD/immomo");
                TANTAN_DATA_PATH = ANDROID_DATA_PATH + format("/com.p1.mobile.putong/cache");
                BAIDU_DATA_PATH = ANDROID_DATA_PATH + format("/com.baidu.searchbox/cache");

                return true;
            });
        }

        // Runs after the volume scan and the primary-root fallback, so it covers every root they
        // added.
        for (String path : SD_ROOT_PATH) {
            LogUtils.d(TAG, "STORAGE_ROOT_PATH：" + path);
            PICTURES_PATH.add(path + "/Pictures");
            DING_FILE_RECEIVED_PATH.add(path + "/DingTalk");

            // initLark reassigns LARK_PATH for each root, so after the loop it holds the value for
            // the last root.
            initLark(context, path);

            String tencentPath = path + "/tencent";
            if (FileUtils.isExistReadableDir(tencentPath)) {
                TENCENT_PATH.add(tencentPath);
            }
        }
        // The custom path is added without a readability check. It is skipped when it is empty or
        // already in the list.
        String customTencentPath = Preferences.getInstance().getString("tencent_custom_path", "");
        if (!TextUtils.isEmpty(customTencentPath) && !TENCENT_PATH.contains(customTencentPath)) {
            TENCENT_PATH.add(customTencentPath);
            LogUtils.d(TAG, "custom #tencent path: " + customTencentPath);
        }

        // Must follow the root loop and the custom path step: initTencent reads the finished
        // TENCENT_PATH. initWechat also needs PICTURES_PATH and WECHAT_DATA_PATH, which are set
        // above.
        initTencent(context);

        initWechat(context);

        LogUtils.profiler("#init FileConfig", start);
    }

    /**
     * Adds the primary root when the volume scan found nothing, then probes two
     * manufacturer-specific user folders under EMULATED_ROOT_DIR.
     */
    private static void initStorageRootPath(String STORAGE_ROOT_PATH) {
        // The fallback applies only to an empty list. A successful volume scan keeps its own roots
        // and their export paths.
        if (SD_ROOT_PATH.size() == 0) {
            SD_ROOT_PATH.add(STORAGE_ROOT_PATH);
            EXPORT_PATH.add(STORAGE_ROOT_PATH + EXPORT_DIR_NAME);
            // For example, a primary root of /storage/emulated/10 does not contain
            // /storage/emulated/0, so that folder is added when it holds tencent/MicroMsg. No
            // export path is added for it.
            if (!STORAGE_ROOT_PATH.contains(OTHER_ROOT_DIR)) {
                File file = new File(OTHER_ROOT_DIR + "/tencent/MicroMsg");
                if (file.exists() && file.isDirectory()) {
                    SD_ROOT_PATH.add(OTHER_ROOT_DIR);
                }
            }
        }

        long start = System.currentTimeMillis();
        //scan /storage/emulated/number path
        String brand = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(brand)) {
            if (brand.toLowerCase().contains("xiaomi")) {
                File xiaomiParallelSpaceDir = new File(EMULATED_ROOT_DIR + "999");
                if (xiaomiParallelSpaceDir.exists() && xiaomiParallelSpaceDir.isDirectory()) {
                    SD_ROOT_PATH.add(xiaomiParallelSpaceDir.getPath());
                }
            } else if (brand.toLowerCase().contains("huawei")) {
                File huaweiParallelSpaceDir = new File(EMULATED_ROOT_DIR + "10");
                if (huaweiParallelSpaceDir.exists() && huaweiParallelSpaceDir.isDirectory()) {
                    SD_ROOT_PATH.add(huaweiParallelSpaceDir.getPath());
                }
            }
        }
        LogUtils.profiler("#init scan more EMULATED_ROOT_DIR", start);
    }

    /**
     * Appends fixed relative subfolders to each TENCENT_PATH entry without format, because these
     * are plain file paths. The WXWORK entries are added only when that package is installed.
     */
    private static synchronized void initTencent(Context context) {
        for (String tencent : TENCENT_PATH) {
            QQ_FILE_RECEIVED_PATH.add(tencent + "/QQfile_recv");
            QQ_FILE_RECEIVED_PATH.add(tencent + "/QQifile_recv");
            QQ_FILE_RECEIVED_PATH.add(tencent + "/QQHomework_recv");
            QQ_SAVED_IMAGE_PATH.add(tencent + "/QQ_Images");
            QQ_SAVED_IMAGE_PATH.add(tencent + "/MobileQQ/photo");
            QQ_CACHED_IMAGE_PATH.add(tencent + "/MobileQQ/diskcache");
            QQ_VIDEO_PATH.add(tencent + "/MobileQQ/shortvideo/");

            TIM_FILE_RECEIVED_PATH.add(tencent + "/TIMfile_recv");
            TIM_SAVED_IMAGE_PATH.add(tencent + "/Tim_Images");
            TIM_SAVED_IMAGE_PATH.add(tencent + "/Tim/photo");
            TIM_CACHED_IMAGE_PATH.add(tencent + "/Tim/diskcache");
            TIM_VIDEO_PATH.add(tencent + "/Tim/shortvideo");

            if (AppUtils.isPackageInstalled(context, "com.tencent.wework")) {
                WXWORK_IMAGE_CACHE_PATH.add(tencent + "/WeixinWork/imagecache/imagemsg");
                WXWORK_IMAGE_CACHE_PATH.add(tencent + "/WeixinWork/imagecache/contactphoto");

                WXWORK_FILE_RECEIVED_PATH.add(tencent + "/WeixinWork/filecache");
            }
        }
    }

    /**
     * Public so it can be run on its own. WECHAT_PATH itself only grows here; the lists derived
     * from it are cleared first and rebuilt.
     */
    public static void initWechat(Context context) {
        long start = System.currentTimeMillis();

        for (String tencent : TENCENT_PATH) {
            WECHAT_PATH.add(tencent + "/MicroMsg");
        }
        // From Android R on, WECHAT_DATA_PATH is a URI string, so this entry takes the SAF branch
        // in the loop below while the TENCENT_PATH entries take the File branch.
        WECHAT_PATH.add(WECHAT_DATA_PATH + format("/MicroMsg"));
        String customWechatPath = Preferences.getInstance().getString("weixin_path", "");
        if (!TextUtils.isEmpty(customWechatPath) && !WECHAT_PATH.contains(customWechatPath)) {
            WECHAT_PATH.add(customWechatPath);
            LogUtils.d(TAG, "custom #wechat dir: " + customWechatPath);
        }
        // Clearing before refilling means the derived lists and the account lists reflect only
        // this pass, even when initWechat runs more than once.
        clearWechatPaths();

        // Pictures roots are plain file paths, so both saved-folder names are appended raw.
        for (int p = 0; p < PICTURES_PATH.size(); p++) {
            String path = PICTURES_PATH.get(p);
            WECHAT_SAVED_PATH.add(path + "/WeChat");
            WECHAT_SAVED_PATH.add(path + "/WeiXin");
        }

        for (String path : WECHAT_PATH) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            // The root type decides both how its children are listed and whether appended segments
            // are encoded.
            boolean isSafUri = SafHelper.getInstance().isSafUri(path);
            if (isSafUri) {
                DocumentFile rootFile = DocumentFile.fromTreeUri(context, Uri.parse(path));
                if (rootFile.exists() && rootFile.isDirectory()) {
                    DocumentFile[] files = rootFile.listFiles();
                    if (files == null || files.length == 0) {
                        continue;
                    }
                    for (DocumentFile file : files) {
                        if (file.isDirectory() && file.getName() != null) {
                            // A child folder counts as an account only if its name is longer than
                            // 24 characters. For example, a 32-character hash name qualifies,
                            // while "image2" (6 characters) does not.
                            if (file.getName().length() > 24) {
                                WECHAT_ACCOUNT.add(file.getName());
                                // Stores the child's URI string, which the account loop below
                                // extends with encoded segments.
                                WECHAT_ACCOUNT_PATH.add(file.getUri().toString());
                            }
                        }
                    }
                }
            } else {
                File rootFile = new File(path);
                if (rootFile.exists() && rootFile.isDirectory()) {
                    final File[] files = rootFile.listFiles();
                    if (files == null || files.length == 0) {
                        continue;
                    }
                    for (File account : files) {
                        if (account.exists() && account.isDirectory() && account.getName() != null) {
                            if (account.getName().length() > 24) {
                                WECHAT_ACCOUNT.add(account.getName());
                                WECHAT_ACCOUNT_PATH.add(account.getAbsolutePath());
                            }
                        }
                    }
                }
            }

            // format(…, isSafUri) encodes only for URI roots. For example, "/WeiXin" becomes
            // "%2FWeiXin" on a URI and stays "/WeiXin" on a file path.
            WECHAT_SAVED_PATH.add(path + format("/WeiXin", isSafUri));
            WECHAT_SAVED_PATH.add(path + format("/WeChat", isSafUri));

            WECHAT_SAVED_FILES_PATH.add(path + format("/Download", isSafUri));
            WECHAT_CACHED_VIDEO_PATH.add(path + format("/vproxy", isSafUri));
        }

        // The bound is inclusive, giving four entries, appbrand0 through appbrand3. Each whole
        // segment is encoded as one string.
        for (int i = 0; i <= 3; i++) {
            WECHAT_APP_BRAND_VIDEO_PATH.add(ANDROID_DATA_PATH + format("/com.tencent.mm/cache/videocache/appbrand" + i));
        }

        // Each account path gets the same fixed set of subfolders, encoded by the same URI test as
        // the roots. "/video/" goes into both the cached-video list and the thumbnail list.
        if (WECHAT_ACCOUNT_PATH.size() > 0) {
            for (String accountPath : WECHAT_ACCOUNT_PATH) {
                boolean isSafUri = SafHelper.getInstance().isSafUri(accountPath);
                WECHAT_SAVED_FILES_PATH.add(accountPath + format("/attachment", isSafUri));
                WECHAT_CACHED_VIDEO_PATH.add(accountPath + format("/video/", isSafUri));
                WECHAT_OA_IMAGE_PATH.add(accountPath + format("/image", isSafUri));
                WECHAT_CACHED_IMAGE_PATH.add(accountPath + format("/image2/", isSafUri));
                WECHAT_VIDEO_THUMBNAIL_PATH.add(accountPath + format("/video/", isSafUri));
                WECHAT_EMOJI_PATH.add(accountPath + format("/emoji", isSafUri));
                WECHAT_AVATAR_PATH.add(accountPath + format("/avatar", isSafUri));
                WECHAT_WEB_AUDIO_PATH.add(accountPath + format("/music", isSafUri));
                WECHAT_FAVORITE_PATH.add(accountPath + format("/favorite/", isSafUri));
                WECHAT_VOICE_PATH.add(accountPath + format("/voice2/", isSafUri));
                WECHAT_FINDER_PATH.add(accountPath + format("/finder", isSafUri));
            }
        }

        // Hashed account folders under the cache folder are recognised by a name of at least 32
        // characters. Each one contributes sns, finder and two image-cache subfolders.
        if (SafHelper.getInstance().isSafUri(WECHAT_DATA_PATH)) {
            // listFiles may return null or an empty array; both skip the loop.
            SafDocument[] documentFiles = SafDocument.fromTreeUri(context, Uri.parse(WECHAT_DATA_PATH + format("/cache"))).listFiles();
            if (documentFiles != null && documentFiles.length > 0) {
                for (SafDocument file : documentFiles) {
                    if (file.isDirectory() && file.getName() != null && file.getName().length() >= 32) {
                        String uri = file.getUri().toString();
                        WECHAT_FRIEND_CIRCLE_PATH.add(uri + format("/sns"));
                        WECHAT_FINDER_PATH.add(uri + format("/finder"));
                        WECHAT_CACHED_IMAGE_PATH.add(uri + format("/wxacache"));
                        WECHAT_CACHED_IMAGE_PATH.add(uri + format("/sns_ad_landingpages"));
                    }
                }
            }
        } else {
            // File.listFiles returns null when the cache folder is missing or unreadable; the null
            // check then skips it.
            File[] hashAccountPath = new File(WECHAT_DATA_PATH + format("/cache")).listFiles(pathname -> pathname.isDirectory() && pathname.getName() != null && pathname.getName().length() >= 32);
            if (hashAccountPath != null && hashAccountPath.length > 0) {
                for (File file : hashAccountPath) {
                    String wechatAccount = file.getAbsolutePath();
                    WECHAT_FRIEND_CIRCLE_PATH.add(wechatAccount + "/sns");
                    WECHAT_FINDER_PATH.add(wechatAccount + "/finder");
                    WECHAT_CACHED_IMAGE_PATH.add(wechatAccount + "/wxacache");
                    WECHAT_CACHED_IMAGE_PATH.add(wechatAccount + "/sns_ad_landingpages");
                }
            }
        }

        LogUtils.profiler("#init wechat", start);
    }

    /**
     * WXWORK_SAVED_PATH depends on DCIM_PATH, which init assigns before queuing the background
     * lambda that calls this method.
     */
    private static synchronized void initWework(Context context) {
        if (AppUtils.isPackageInstalled(context, "com.tencent.wework")) {
            String data = ANDROID_DATA_PATH + format("/com.tencent.wework/files");
            WXWORK_IMAGE_CACHE_PATH.add(data + format("/imagecache"));
            WXWORK_IMAGE_CACHE_PATH.add(data + format("/customslash"));
            WXWORK_FILE_RECEIVED_PATH.add(data + format("/filecache"));
            WXWORK_VOICE_PATH.add(data + format("/voicemsg"));
            WXWORK_SAVED_PATH.add(DCIM_PATH + "/WeixinWork");
        }
    }

    /**
     * Every segment goes through format because QQ_DATA_PATH and TIM_DATA_PATH derive from
     * ANDROID_DATA_PATH, which is a URI string from Android R on.
     */
    private static void initQQ2020(Context context) {
        String qqQzone = QQ_DATA_PATH + format("/Tencent");
        QQ_FILE_RECEIVED_PATH.add(qqQzone + format("/QQfile_recv"));
        QQ_SAVED_IMAGE_PATH.add(qqQzone + format("/MobileQQ/photo"));
        QQ_CACHED_IMAGE_PATH.add(qqQzone + format("/MobileQQ/diskcache"));
        QQ_CACHED_IMAGE_PATH.add(qqQzone + format("/MobileQQ/hotpic"));
        QQ_CACHED_IMAGE_PATH.add(qqQzone + format("/MobileQQ/chatpic"));
        QQ_VIDEO_PATH.add(qqQzone + format("/MobileQQ/shortvideo/"));

        String timQzone = TIM_DATA_PATH + format("/Tencent");
        TIM_FILE_RECEIVED_PATH.add(timQzone + format("/TIMfile_recv"));
        TIM_SAVED_IMAGE_PATH.add(timQzone + format("/Tim/photo"));
        TIM_CACHED_IMAGE_PATH.add(timQzone + format("/Tim/diskcache"));
        TIM_CACHED_IMAGE_PATH.add(timQzone + format("/Tim/hotpic"));
        TIM_CACHED_IMAGE_PATH.add(timQzone + format("/Tim/chatpic"));
        TIM_VIDEO_PATH.add(timQzone + format("/Tim/shortvideo/"));
    }

    /**
     * The lists filled here are populated only inside the lambda given to
     * RxHelper.runInBackground.
     */
    private static void initQQSecondary() {
        RxHelper.runInBackground(() -> {
            QQ_CACHE_PATH.add(ANDROID_DATA_PATH + format("/com.qzone/cache/"));
            QQ_CACHE_PATH.add(QQ_DATA_PATH + format("/cache/"));

            QQ_KD_VIDEO_PATH.add(QQ_DATA_PATH + format("/cache/tencent_sdk_download/"));
            QQ_KD_VIDEO_PATH.add(QQ_DATA_PATH + format("/cache/superplayer/"));

            QQ_ZONE_VIDEO_PATH.add(ANDROID_DATA_PATH + format("/com.qzone/video"));
            QQ_ZONE_VIDEO_PATH.add(QQ_DATA_PATH + format("/qzone/video"));
            QQ_ZONE_VIDEO_CACHE_PATH.add(QQ_DATA_PATH + format("/qzone/video_cache/local"));
            QQ_ZONE_VIDEO_CACHE_PATH.add(QQ_DATA_PATH + format("/qzone/video_cache/local"));

            QQ_ZONE_IMAGE_PATH.add(ANDROID_DATA_PATH + format("/com.qzone/cache/imageV2"));
            QQ_ZONE_IMAGE_PATH.add(QQ_DATA_PATH + format("/qzone/imageV2"));
            return true;
        });
    }

    /**
     * Empties the per-app lists that are not WECHAT lists; it is called only from reset.
     */
    private static void clearOtherPaths() {
        {
            QQ_SAVED_IMAGE_PATH.clear();
            QQ_CACHED_IMAGE_PATH.clear();
            QQ_VIDEO_PATH.clear();
            QQ_KD_VIDEO_PATH.clear();
            QQ_FILE_RECEIVED_PATH.clear();
        }

        {
            QQ_INT_SAVED_IMAGE_PATH.clear();
            QQ_INT_CACHED_IMAGE_PATH.clear();
        }

        {
            TIM_SAVED_IMAGE_PATH.clear();
            TIM_CACHED_IMAGE_PATH.clear();
            TIM_VIDEO_PATH.clear();
            TIM_FILE_RECEIVED_PATH.clear();
        }


        {
            QQ_ZONE_IMAGE_PATH.clear();
            QQ_ZONE_VIDEO_PATH.clear();
            QQ_ZONE_VIDEO_CACHE_PATH.clear();
        }

        {
            QQ_CACHE_PATH.clear();
        }

        {
            WXWORK_IMAGE_CACHE_PATH.clear();
            WXWORK_SAVED_PATH.clear();
            WXWORK_VOICE_PATH.clear();
            WXWORK_FILE_RECEIVED_PATH.clear();
        }

        {
            LARK_SAVED_IMAGE_PATH.clear();
            LARK_SAVED_VIDEO_PATH.clear();

            LARK_IMAGE_CACHE_PATH.clear();
            LARK_VIDEO_CACHE_PATH.clear();

            LARK_FILE_RECEIVED_PATH.clear();
        }

        {
            DING_IMAGE_CACHE_PATH.clear();
            DING_VIDEO_CACHE_PATH.clear();
            DING_FILE_RECEIVED_PATH.clear();
        }
    }

    /**
     * Clears the lists derived from WECHAT_PATH and the paired account lists, but not WECHAT_PATH
     * itself; reset clears that separately.
     */
    private static void clearWechatPaths() {
        WECHAT_SAVED_PATH.clear();

        WECHAT_SAVED_FILES_PATH.clear();
        WECHAT_CACHED_VIDEO_PATH.clear();
        WECHAT_CACHED_IMAGE_PATH.clear();
        WECHAT_OA_IMAGE_PATH.clear();
        WECHAT_FRIEND_CIRCLE_PATH.clear();
        WECHAT_FINDER_PATH.clear();
        WECHAT_APP_BRAND_VIDEO_PATH.clear();
        WECHAT_FAVORITE_PATH.clear();
        WECHAT_VOICE_PATH.clear();
        WECHAT_EMOJI_PATH.clear();
        WECHAT_AVATAR_PATH.clear();
        WECHAT_WEB_AUDIO_PATH.clear();
        WECHAT_VIDEO_THUMBNAIL_PATH.clear();
        WECHAT_APP_BRAND_VIDEO_PATH.clear();
        WECHAT_FINDER_PATH.clear();

        WECHAT_ACCOUNT_PATH.clear();
        WECHAT_ACCOUNT.clear();
    }

    /**
     * initDownloadDirs must run first, because it assigns DOWNLOAD_PATH, which becomes the first
     * entry of DOWNLOAD_APK_PATH.
     */
    private static void initDownload(String STORAGE_PATH) {
        long start = System.currentTimeMillis();

        initDownloadDirs(STORAGE_PATH);

        DOCUMENT_PATH = STORAGE_PATH + "/Documents";
        DOWNLOAD_APK_PATH.add(DOWNLOAD_PATH);
        DOWNLOAD_APK_PATH.add(STORAGE_PATH + "/ByteDownload");

        DOWNLOAD_APK_PATH.add(STORAGE_PATH + "/wandoujia/downloader/silent/apk");
        DOWNLOAD_APK_PATH.add(STORAGE_PATH + "/Quark/Download");

        // Segments appended to ANDROID_DATA_PATH are encoded like the other Android/data entries.
        DOWNLOAD_APK_PATH.add(ANDROID_DATA_PATH + format("/com.android.chrome/files/Download"));

        DOWNLOAD_APK_PATH.add(ANDROID_DATA_PATH + format("/com.tencent.android.qqdownloader/files/tassistant/apk"));

        LogUtils.profiler("#init download", start);
    }

    /**
     * Sets DOWNLOAD_PATH and records which of its immediate subfolders have at least one entry, as
     * reported by FileUtils.getSubFiles(dir, false).
     */
    private static void initDownloadDirs(String STORAGE_PATH) {
        DOWNLOAD_PATH = STORAGE_PATH + "/Download";

        File[] children = new File(DOWNLOAD_PATH).listFiles(pathname -> {
            if (pathname.isDirectory()) {
                File[] files = FileUtils.getSubFiles(pathname, false);
                if (files != null && files.length > 0) {
                    LogUtils.d("#download target sub dir: " + pathname.getPath());
                    return true;
                }
            }
            return false;
        });
        // "Download" is always listed first. For example, a Download folder with a non-empty
        // "Apps" and an empty "Tmp" gives ["Download", "Apps"]. listFiles returns null when
        // Download is missing, leaving just "Download".
        DOWNLOAD_DIR_PATH.add("Download");
        if (children != null && children.length > 0) {
            for (int index = 0; index < children.length; index++) {
                DOWNLOAD_DIR_PATH.add(children[index].getName());
            }
        }
    }

    /**
     * Runs once per storage root, and only when either Lark package is installed. Adds plain file
     * paths under that root.
     */
    private static void initLark(Context context, String path) {
        if (AppUtils.isPackageInstalled(context, "com.ss.android.lark") ||
                AppUtils.isPackageInstalled(context, "com.ss.android.lark.kami")) {
            LARK_PATH = path + "/Lark";
            LARK_SAVED_IMAGE_PATH.add(LARK_PATH + "/camera/photo");
            LARK_SAVED_IMAGE_PATH.add(path + "/Pictures/Lark");

            LARK_SAVED_VIDEO_PATH.add(LARK_PATH + "/camera/video");
            LARK_SAVED_VIDEO_PATH.add(path + "/Movies/Lark");

            LARK_FILE_RECEIVED_PATH.add(LARK_PATH + "/download_right_now");
            LARK_FILE_RECEIVED_PATH.add(path + "/Documents/Lark");
        }
    }

    /**
     * The two packages are checked separately, so each installed one adds its own eight entries:
     * five image-cache folders and three video-cache folders.
     */
    private static void initLarkCache(Context context) {
        if (AppUtils.isPackageInstalled(context, "com.ss.android.lark") ||
                AppUtils.isPackageInstalled(context, "com.ss.android.lark.kami")) {

            if (AppUtils.isPackageInstalled(context, "com.ss.android.lark")) {
                String data = ANDROID_DATA_PATH + format("/com.ss.android.lark/cache");
                LARK_IMAGE_CACHE_PATH.add(data + format("/image_cache"));
                LARK_IMAGE_CACHE_PATH.add(data + format("/image_compressed"));
                LARK_IMAGE_CACHE_PATH.add(data + format("/MediaCover"));
                LARK_IMAGE_CACHE_PATH.add(data + format("/glide_cache"));
                LARK_IMAGE_CACHE_PATH.add(data + format("/picture"));

                LARK_VIDEO_CACHE_PATH.add(data + format("/video_compress"));
                LARK_VIDEO_CACHE_PATH.add(data + format("/video_editor"));
                LARK_VIDEO_CACHE_PATH.add(data + format("/video_cache"));
            }

            if (AppUtils.isPackageInstalled(context, "com.ss.android.lark.kami")) {
                String data = ANDROID_DATA_PATH + format("/com.ss.android.lark.kami/cache");
                LARK_IMAGE_CACHE_PATH.add(data + format("/image_cache"));
                LARK_IMAGE_CACHE_PATH.add(data + format("/image_compressed"));
                LARK_IMAGE_CACHE_PATH.add(data + format("/MediaCover"));
                LARK_IMAGE_CACHE_PATH.add(data + format("/glide_cache"));
                LARK_IMAGE_CACHE_PATH.add(data + format("/picture"));

                LARK_VIDEO_CACHE_PATH.add(data + format("/video_compress"));
                LARK_VIDEO_CACHE_PATH.add(data + format("/video_editor"));
                LARK_VIDEO_CACHE_PATH.add(data + format("/video_cache"));
            }
        }
    }

    /**
     * When the package is installed, adds four image-cache folders and two video-cache folders,
     * all encoded under ANDROID_DATA_PATH.
     */
    private static void initDingCache(Context context) {
        if (AppUtils.isPackageInstalled(context, "com.alibaba.android.rimet")) {
            String data = ANDROID_DATA_PATH + format("/com.alibaba.android.rimet/cache");
            DING_IMAGE_CACHE_PATH.add(data + format("/image"));
            DING_IMAGE_CACHE_PATH.add(data + format("/Pissarro"));
            DING_IMAGE_CACHE_PATH.add(data + format("/REQDEFCACHE"));
            DING_IMAGE_CACHE_PATH.add(data + format("/REQTTMPCACHE"));

            DING_VIDEO_CACHE_PATH.add(data + format("/video"));
            DING_VIDEO_CACHE_PATH.add(data + format("/video-cache"));
        }
    }

    /**
     * The mkdirs result is ignored, so the path is returned even if creation failed. File drops
     * the trailing slash: ("/x/trace", "crash_log/") gives "/x/trace/crash_log".
     */
    private static String createSubDir(String parent, String child) {
        File file = new File(parent, child);
        if (!file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Reads EXPORT_DIR_PATH, so initAppFile must have set it. The hideExportFiles preference
     * decides the .nomedia state each time this is called.
     */
    public static File ensureExportFolder() {
        File file = new File(EXPORT_DIR_PATH);
        if (!file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
        // hideExportFiles true gives visible false, which creates .nomedia; false removes it.
        handleIgnoreFile(file, !Preferences.getInstance().hideExportFiles());
        return file;
    }

    /**
     * 初始化app相关文件目录
     */
    private static void initAppFile(Context context) {
        // Everything on external storage is skipped when it is not mounted; the internal files-dir
        // setup below runs either way.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();

            // A custom export dir is used as-is and added to EXPORT_PATH. The default one is not
            // added here; init adds an export folder per volume instead.
            String exportDir = Preferences.getInstance().getString("export_dir", "");
            if (TextUtils.isEmpty(exportDir)) {
                File exportFile = new File(externalStorageDirectory, EXPORT_DIR_NAME);
                EXPORT_DIR_PATH = exportFile.getPath();
                // EXPORT_DIR_PATH is assigned just before this call, because the migration calls
                // ensureExportFolder, which reads it.
                migrateDefExportFolder(externalStorageDirectory);
            } else {
                EXPORT_DIR_PATH = exportDir;
                EXPORT_PATH.add(exportDir);
            }

            // A failed mkdirs is only logged; the subfolders below are still attempted.
            File appDir = new File(externalStorageDirectory, APP_DIR_NAME);
            APP_DIR_PATH = appDir.getAbsolutePath();
            if (!appDir.exists()) {
                if (appDir.mkdirs()) {
                    LogUtils.d("#init app dir create success.");
                } else {
                    LogUtils.d("#init app dir create failed, maybe lack of permissions.");
                }
            }

            CRASH_LOG_DIR_PATH = createSubDir(APP_DIR_PATH, "crash_log/");
            AVATAR_DIR_PATH = createSubDir(APP_DIR_PATH, "avatar/");
            // Passing false creates .nomedia in the avatar folder.
            handleIgnoreFile(new File(AVATAR_DIR_PATH), false);

            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = new File(context.getCacheDir(), "temp/");
            }
            // .nomedia is created only when this call creates the cache folder; an existing folder
            // is left as it is.
            if (!cacheDir.exists()) {
                if (cacheDir.mkdirs()) {
                    File noMedia = new File(cacheDir, ".nomedia");
                    if (!noMedia.exists()) {
                        try {
                            noMedia.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            CACHE_DIR_PATH = cacheDir.getAbsolutePath();
            createSubDir(CACHE_DIR_PATH, "voice/");
        }

        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            if (!filesDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                filesDir.mkdirs();
            }
        }
        APP_DATA_PATH = filesDir.getAbsolutePath();
        // The cache file paths are built from the files dir whether or not external storage is
        // mounted.
        initCacheFiles(filesDir);
    }

    /**
     * Each cache file gets a sibling path ending in "_s". For example, <files>/pic_data pairs with
     * <files>/pic_data_s. Only paths are built here; no files are created.
     */
    private static void initCacheFiles(File dir) {
        IMAGE_CACHE = new File(dir, "pic_data").getPath();
        IMAGE_CACHE_SMALL = IMAGE_CACHE + "_s";
        VIDEO_CACHE = new File(dir, "video_data").getPath();
        VIDEO_CACHE_SMALL = VIDEO_CACHE + "_s";
        VOICE_CACHE = new File(dir, "voice_data").getPath();
        VOICE_CACHE_SMALL = VOICE_CACHE + "_s";
        FILE_CACHE = new File(dir, "file_data").getPath();
        FILE_CACHE_SMALL = FILE_CACHE + "_s";
        MINE_CACHE = new File(dir, "mine_data").getPath();
        MINE_CACHE_SMALL = MINE_CACHE + "_s";
    }

    /**
     * visible true removes .nomedia and false creates it. Delete and create failures are ignored,
     * apart from printing the IOException.
     */
    private static void handleIgnoreFile(File dir, boolean visible) {
        File noMedia = new File(dir, ".nomedia");
        if (visible) {
            if (noMedia.exists()) {
                //noinspection ResultOfMethodCallIgnored
                noMedia.delete();
            }
        } else {
            if (!noMedia.exists()) {
                try {
                    noMedia.createNewFile();
                } catch (IOException e) {
                    //ignore exception
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * reset must come first, because init only appends to the lists.
     */
    public static void reInit(Context context) {
        reset();
        init(context);
    }

    /**
     * Only the lists are emptied; the String fields keep their values until init assigns them
     * again.
     */
    public static void reset() {
        LogUtils.d("#init reset file configs");
        SD_ROOT_PATH.clear();
        EXPORT_PATH.clear();
        TENCENT_PATH.clear();
        WECHAT_PATH.clear();
        PICTURES_PATH.clear();
        DOWNLOAD_APK_PATH.clear();
        DOWNLOAD_DIR_PATH.clear();
        SCREENSHOT_PATH.clear();
        SCREEN_RECORDER_PATH.clear();

        clearWechatPaths();

        clearOtherPaths();
    }

    /**
     * params default to use url encode
     */
    public static String format(String path) {
        return format(path, true);
    }

    /**
     * Leaves the path unchanged when encode is false or the device is older than Android R.
     * Otherwise the whole string is URL-encoded as UTF-8, so "/cache/" becomes "%2Fcache%2F",
     * matching how the document IDs are written inside ANDROID_DATA_PATH.
     */
    public static String format(String path, boolean encode) {
        if (!encode) {
            return path;
        }
        try {
            if (Tools.sinceAndroidR()) {
                return URLEncoder.encode(path, "UTF-8");
            } else {
                return path;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to an empty string, so the caller's concatenation appends nothing.
            return "";
        }
    }

    /**
     * Runs only when the legacy folder exists at the storage root. The new folder is created
     * first, and the rename is done inside the subscriber's onSubscribe.
     */
    private static void migrateDefExportFolder(File rootFile) {
        final File exportFileV1 = new File(rootFile, EXPORT_DIR_NAME_V1);
        if (exportFileV1.exists()) {
            LogUtils.d(TAG, "migrate to export folder(v2)");
            final File exportFile = ensureExportFolder();
            Observable.just(1).observeOn(Schedulers.io()).subscribe(new LogSubscriber() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    // Removes .nomedia from the freshly created target folder before the legacy
                    // folder is renamed onto that path.
                    handleIgnoreFile(exportFile, true);
                    //noinspection ResultOfMethodCallIgnored
                    exportFileV1.renameTo(exportFile);
                    ensureExportFolder();
                }
            });
        }
    }

}
