/*
 * Static helpers for recognizing voice and video cache files and for parsing voice file names.
 * Several methods share one name layout after the last "msg_": six characters of send time, six of
 * send date, six of sender id, then the receiver id up to the last dot. getVoice parses that
 * layout into a Voice with alias and avatar from AliasManager, and parseVoiceExtraJson into a JSON
 * string. Both return an empty result on any failure. Other checks test the file extension or the
 * leading text of a File or SafDocument, read through FileUtils.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.text.TextUtils;

import com.seldetor.trace.action.AliasManager;
import com.seldetor.trace.model.Voice;
import com.seldetor.trace.saf.SafDocument;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class FileHelper {

    /**
     * 解析 msg_ 之后的文件名：发送时间(6位)、发送日期(6位)、发送者id(6位)、接收者id，直到最后一个"."
     *
     * @param name 文件名
     * @return 解析失败时返回 null
     */
    public static Voice getVoice(String name) {
        try {
            // Uses the last "msg_", so earlier occurrences in a directory part of the path are
            // skipped. A name without it returns null.
            int startIndex = name.lastIndexOf("msg_");
            if (startIndex != -1) {
                name = name.substring(startIndex + 4);
                // 按照规则反向解析voice
                String sendTime = name.substring(0, 6);
                String sendDate = name.substring(6, 12);
                String senderId = name.substring(12, 18);
                // Example: "msg_143025654321ab12cd9876.amr" gives time "143025", date "654321",
                // sender "ab12cd" and receiver "9876". A name with no dot, or shorter than 18
                // characters after the prefix, throws here and the method returns null.
                String receiverId = name.substring(18, name.lastIndexOf("."));
                Voice voice = new Voice();
                // The stored text is everything after "msg_", extension included.
                voice.text = name;
                voice.sendDate = sendDate;
                // Reorders the six digits as characters 2–3, 4–5 and then 0–1, so "143025" becomes
                // "30:25:14".
                voice.sendTime = sendTime.substring(2, 4) + ":" + sendTime.substring(4, 6) + ":" + sendTime.substring(0, 2);
                voice.senderId = senderId;
                voice.receiverId = receiverId;
                voice.alias = AliasManager.getInstance().getAlias(senderId);
                voice.avatar = AliasManager.getInstance().getAvatar(senderId);
                return voice;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getVoiceSendTime(Voice voice) {
        StringBuffer sb = new StringBuffer();
        String sendDate = voice.sendDate;
        String sendTime = voice.sendTime;
        // Appends characters 2–3 of voice.sendTime, a colon, then characters 4–5. This happens
        // only when voice.text is non-empty; otherwise the result is an empty string.
        if (!TextUtils.isEmpty(voice.text)) {
            sb.append(sendTime.substring(2, 4) + ":");
            sb.append(sendTime, 4, 6);
        }
        return sb.toString();
    }

    public static String getVoiceSenderId(String name) {
        String senderId = "";
        try {
            int startIndex = name.lastIndexOf("msg_");
            if (startIndex != -1) {
                name = name.substring(startIndex + 4);
                // 按照规则反向解析voice
                senderId = name.substring(12, 18);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return senderId;
    }

    public static boolean isQzoneVideoCacheDocumentFile(Context context, SafDocument file) {
        boolean status = false;
        if (file.isFile()
                && file.exists()
                && file.length() != 0) {
            String content = "";
            try {
                // Asks FileUtils for a 16-size read of the start of the document. On IOException,
                // content stays empty and the result is false.
                content = FileUtils.readTextDocumentFile(context, file, 16, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The markers are MP4 ftyp brand names found near the start of such files.
            if (content.contains("ftypisom")
                    || content.contains("ftypmp42")) {
                status = true;
            }
        }
        return status;
    }

    public static boolean isQzoneVideoCacheFile(File file) {
        boolean status = false;
        if (file.isFile()
                && file.exists()
                && file.length() != 0) {
            String content = "";
            try {
                content = FileUtils.readTextFile(file, 16, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (content.contains("ftypisom")
                    || content.contains("ftypmp42")) {
                status = true;
            }
        }
        return status;
    }

    public static boolean isVoiceDocumentFile(SafDocument file) {
        if (file.isFile()
                && file.exists()
                && file.length() != 0) {
            // Lowercased first, so ".AMR" matches; isVoiceFile(String) by itself is
            // case-sensitive.
            String name = file.getName().toLowerCase();
            return isVoiceFile(name);
        }
        return false;
    }

    public static boolean isVoiceFile(File file) {
        if (file.isFile()
                && file.exists()
                && file.length() != 0) {
            String name = file.getName().toLowerCase();
            return isVoiceFile(name);
        }
        return false;
    }

    public static String parseVoiceExtraJson(String name) {
        String json = "";
        try {
            int startIndex = name.lastIndexOf("msg_");
            if (startIndex != -1) {
                JSONObject jsonObject = new JSONObject();
                name = name.substring(startIndex + 4);
                // 按照规则反向解析voice
                String sendTime = name.substring(0, 6);
                String sendDate = name.substring(6, 12);
                String senderId = name.substring(12, 18);
                // Same split as getVoice, but sendTime is stored unformatted. The JSON string is
                // produced only after every field has been put, so a failure yields an empty
                // string, never a partial object.
                String receiverId = name.substring(18, name.lastIndexOf("."));
                jsonObject.put("text", name);
                jsonObject.put("sendDate", sendDate);
                jsonObject.put("sendTime", sendTime);
                jsonObject.put("senderId", senderId);
                jsonObject.put("receiverId", receiverId);
                json = jsonObject.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static boolean readDocumentFileHeader(Context context, SafDocument file, int bufSize, String header) {
        try {
            // Any exception, including a failed read, is reported as false, meaning the header was
            // not found.
            return FileUtils.readTextDocumentFile(context, file, bufSize, null).contains(header);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean readFileHeader(File file, int bufSize, String header) {
        try {
            return FileUtils.readTextFile(file, bufSize, null).contains(header);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean readSilkDocumentFileHeader(Context context, SafDocument file) {
        // Checks for the "#!SILK_" marker within an 8-size read from the start of the document.
        return readDocumentFileHeader(context, file, 8, "#!SILK_");
    }

    public static boolean readSilkFileHeader(File file) {
        return readFileHeader(file, 8, "#!SILK_");
    }

    public static boolean isVoiceFile(String name) {
        // The ".mp3" variants are matched by the plain endsWith calls as well, because they are
        // listed as suffixes too.
        return name.endsWith(".amr")
                || name.endsWith(".silk")
                || name.endsWith(".amr.mp3")
                || name.endsWith(".silk.mp3")
                || name.endsWith(".slk")
                || name.endsWith(".slk.mp3");
    }

    public static boolean isVoiceFileType(int type) {
        // True only for these four type codes.
        return type == 3
                || type == 113
                || type == 211
                || type == 356
                ;
    }
}
