/*
 * Collects the storage folder paths under each root in FileConfig.WECHAT_PATH into shared static
 * lists and offers file helpers used around them. init rebuilds those lists, first finding account
 * folders and then deriving per-account subfolders from them, so it has to run before
 * getFolderPath returns anything useful. getFolderPath maps a numeric type to one of the lists,
 * deleteTarget removes a file or folder tree, and the remaining methods classify voice and video
 * cache files and turn a voice file name into a display time.
 */
package com.ixvomex.trace_wechat.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixvomex.trace_wechat.config.FileConfig;
import com.seldetor.trace.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    /**
     * Filled by init with subdirectories of each root whose names are longer than 24 characters;
     * every per-account list is derived from it.
     */
    public static ArrayList<String> WEIXIN_ACCOUNT_PATH = new ArrayList<>();
    /** 收到的图片 */
    public static ArrayList<String> WEIXIN_SAVED_PICS_PATH = new ArrayList<>();
    /** 收到的文件 */
    public static ArrayList<String> WEIXIN_SAVED_FILES_PATH = new ArrayList<>();
    /** 视频 */
    public static ArrayList<String> WEIXIN_RECEIVED_VIDEO_PATH = new ArrayList<>();
    /* 录制的短视频 */
    public static ArrayList<String> WEIXIN_RECORDED_VIDEOS_PATH = new ArrayList<>();
    /** 缓存图片 */
    public static ArrayList<String> WEIXIN_CACHE_PICS_PATH = new ArrayList<>();
    /** 朋友圈图片 */
    public static ArrayList<String> WEIXIN_FRIEND_CIRCLE_PICS_PATH = new ArrayList<>();
    /* 朋友圈视频 */
    public static ArrayList<String> WEIXIN_FRIEND_CIRCLE_VIDEOS_PATH = new ArrayList<>();
    /** 聊天记录的语音消息、朋友圈的语音广告 */
    public static ArrayList<String> WEIXIN_VOICE_PATH = new ArrayList<>();
    /** 收藏 */
    public static ArrayList<String> WEIXIN_FAVORITE_PATH = new ArrayList<>();
    /** 好友头像 */
    public static ArrayList<String> WEIXIN_FRIEND_AVATARS_PATH = new ArrayList<>();
    /** 表情 */
    public static ArrayList<String> WEIXIN_EMOJI_PATH = new ArrayList<>();

    /**
     * Every list is cleared first, so repeated calls rebuild rather than append.
     */
    public static void init(Context context) {
        // 收到的和已保存的图片
        WEIXIN_SAVED_PICS_PATH.clear();
        // 其他文件
        WEIXIN_SAVED_FILES_PATH.clear();
        // 收到的视频
        WEIXIN_RECEIVED_VIDEO_PATH.clear();
        // 录制的短视频
        WEIXIN_RECORDED_VIDEOS_PATH.clear();
        // 缓存的图片
        WEIXIN_CACHE_PICS_PATH.clear();
        // 朋友圈图片
        WEIXIN_FRIEND_CIRCLE_PICS_PATH.clear();
        // 朋友圈的视频
        WEIXIN_FRIEND_CIRCLE_VIDEOS_PATH.clear();
        // 好友头像
        WEIXIN_FRIEND_AVATARS_PATH.clear();
        // 收藏的文件、图片
        WEIXIN_FAVORITE_PATH.clear();
        // 收到的语音(聊天记录、朋友圈)
        WEIXIN_VOICE_PATH.clear();
        // 表情
        WEIXIN_EMOJI_PATH.clear();
        WEIXIN_ACCOUNT_PATH.clear();

        // 所有的微信根目录
        // 1、检测微信账号
        for (String theRootPath : FileConfig.WECHAT_PATH) {
            if (TextUtils.isEmpty(theRootPath))
                continue;

            // 遍历帐号
            File parentRoot = new File(theRootPath);

            if (parentRoot.exists() && parentRoot.isDirectory()) {
                File[] accounts = parentRoot.listFiles();
                // listFiles gives null when the directory cannot be listed; that or an empty root
                // skips to the next root, so WeiXin and Download are not added for it, while a
                // root that does not exist at all still gets them below.
                if (accounts == null || accounts.length == 0) // 没有帐号
                    continue;
                for (File cur : accounts) {
                    // Only directories with names over 24 characters count as accounts; files and
                    // shorter folders are ignored.
                    if (cur.isDirectory() && cur.getName().length() > 24) {
                        WEIXIN_ACCOUNT_PATH.add(cur.getAbsolutePath());
                    }
                }
            }

            WEIXIN_SAVED_PICS_PATH.add(theRootPath + File.separator + "WeiXin");
            WEIXIN_SAVED_FILES_PATH.add(theRootPath + File.separator + "Download");
        }

        // 2、为每个账号下的文件夹
        // "video"(收到的视频)、"image2"(缓存的图片)、"voice2"(收到的语音)、"draft"(视频录制区)
        if (WEIXIN_ACCOUNT_PATH.size() > 0) {
            // Each account adds one path to every per-account list, so with two accounts each list
            // holds two paths, except WEIXIN_VOICE_PATH, which holds four.
            for (String path : WEIXIN_ACCOUNT_PATH) {
                // 收到的视频
                WEIXIN_RECEIVED_VIDEO_PATH.add(path + "/video/");
                // 聊天图片缓存
                WEIXIN_CACHE_PICS_PATH.add(path + "/image2/");
                // 微信朋友圈图片
                WEIXIN_FRIEND_CIRCLE_PICS_PATH.add(path + "/sfs/sns/");
                // 朋友圈视频
                WEIXIN_FRIEND_CIRCLE_VIDEOS_PATH.add(path + "/sns/");
                // 微信头像
                WEIXIN_FRIEND_AVATARS_PATH.add(path + "/sfs/avatar/");
                // 表情
                WEIXIN_EMOJI_PATH.add(path + "/emoji");
                // 录制的短视频
                WEIXIN_RECORDED_VIDEOS_PATH.add(path + "/draft/");
                // 收藏的文件、图片
                WEIXIN_FAVORITE_PATH.add(path + "/favorite/");
                // 收到的语音
                WEIXIN_VOICE_PATH.add(path + "/voice2/");
                // The favorite folder goes into the voice list as well as WEIXIN_FAVORITE_PATH, so
                // voice scans cover it too.
                WEIXIN_VOICE_PATH.add(path + "/favorite/");
            }
        }
    }

    /**
     * Returns the shared static list itself, so a caller's changes show up in FileHelper; unknown
     * types get a new empty list. The saved pictures, saved files and account lists are not
     * reachable through this switch.
     */
    public static List<String> getFolderPath(int type) {
        List<String> path = null;
        switch (type) {
        case 106:
            path = FileHelper.WEIXIN_FRIEND_CIRCLE_PICS_PATH;
            break;
        case 108:
            path = FileHelper.WEIXIN_FRIEND_CIRCLE_VIDEOS_PATH;
            break;
        case 103:
            path = FileHelper.WEIXIN_RECEIVED_VIDEO_PATH;
            break;
        case 113:
            path = FileHelper.WEIXIN_VOICE_PATH;
            break;
        case 105:
            path = FileHelper.WEIXIN_CACHE_PICS_PATH;
            break;
        case 116:
            path = FileHelper.WEIXIN_EMOJI_PATH;
            break;
        case 114:
            path = FileHelper.WEIXIN_FRIEND_AVATARS_PATH;
            break;
        case 109:
            path = FileHelper.WEIXIN_FAVORITE_PATH;
            break;
        case 102:
            path = FileHelper.WEIXIN_RECORDED_VIDEOS_PATH;
            break;
        default:
            path = new ArrayList<String>(0);
            break;
        }
        return path;
    }

    /**
     * @return 0 表示删除成功 -1 表示删除失败
     */
    public static int deleteTarget(String deletePath) {
        // Three branches: a writable file is deleted directly, a readable directory is emptied and
        // then removed, and anything else, including a missing path, returns -1.
        int ret = 0;
        File f = new File(deletePath);
        if (f.exists() && f.isFile() && f.canWrite()) {
            if (!f.delete()) {
                ret = -1;
            }
        } else if (f.exists() && f.isDirectory() && f.canRead()) {
            String[] tmpList = f.list();
            // 删除一个空的文件夹
            if (tmpList != null && tmpList.length == 0) {
                // The result of delete is not checked here, so an empty folder always reports 0.
                f.delete();
                return 0;
            }

            // 递归删除子文件
            if (tmpList != null && tmpList.length > 0) {
                // Failures on children are ignored; only whether the folder itself can be removed
                // afterwards decides the result.
                for (int i = 0; i < tmpList.length; i++) {
                    File temp = new File((f.getAbsolutePath()) + "/" + tmpList[i]);
                    if (temp.isDirectory()) {
                        deleteTarget(temp.getAbsolutePath()); // 递归调用自身函数
                    } else if (temp.isFile()) {
                        temp.delete();
                    }
                }
            }

            // If the folder is already gone or its delete fails, control reaches ret = -1.
            if (f.exists()) {
                if (f.delete()) {
                    return 0;
                }
            }

            ret = -1;
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * 判断文件是否为amr或silk文件格式
     */
    public static boolean isVoiceFile(File file) {
        // The name is lowercased before matching, so MSG.AMR counts; empty files and non-files
        // return false.
        if (file.isFile() && file.exists() && file.length() != 0) {
            String lastName = file.getName().toLowerCase();
            return isVoiceFile(lastName);
        }

        return false;
    }

    public static boolean isVoiceFile(String path) {
        // Matches on suffix only and is case-sensitive when called directly with a path.
        return (path.endsWith(".amr") || path.endsWith(".silk")
                || path.endsWith(".amr.mp3") || path.endsWith(".silk.mp3")
                || path.endsWith(".slk") || path.endsWith(".slk.mp3"));
    }

    /**
     * Qzone视频缓存文件 读取前16位字符串匹配
     */
    public static boolean isQzoneVideoCacheFile(File file) {
        if (file.isFile() && file.exists() && file.length() != 0) {
            String st = "";
            try {
                // If this read throws, st stays empty and the check below fails.
                st = FileUtils.readTextFile(file, 16, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("zzh", "header st is " + st);
            // ftypisom and ftypmp42 are file-type brands found near the start of ISO base media
            // (MP4) files.
            if (st.contains("ftypisom") || st.contains("ftypmp42")) {
                return true;
            }
        }

        return false;
    }

    public static String parseVoiceSendTime(String path) {
        StringBuffer parseString = new StringBuffer();
        try {
            // Example: for a name ending msg_112233445566778899xyz.amr, the text after msg_ splits
            // into 112233, 445566 and 778899, and the output is 66.44.55 22:33:11.
            int index = path.lastIndexOf("msg_");
            if (index != -1) {
                // Every substring is taken before anything is appended, so fewer than 18
                // characters after msg_, or no dot after them, throws, is caught and yields an
                // empty string; a path without msg_ also yields empty.
                String st = path.substring(index + "msg_".length());
                String yearMonthDay = st.substring(0, 6);
                String hourMinuteSecond = st.substring(6, 12);
                String milliSecond = st.substring(12, 18);
                String other = st.substring(18, st.lastIndexOf("."));
                parseString.append(hourMinuteSecond.substring(4, 6) + ".");
                parseString.append(hourMinuteSecond.substring(0, 2) + ".");
                parseString.append(hourMinuteSecond.substring(2, 4) + " ");
                parseString.append(yearMonthDay.substring(2, 4) + ":");
                parseString.append(yearMonthDay.substring(4, 6) + ":");
                parseString.append(yearMonthDay.substring(0, 2));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return parseString.toString();
    }
}
