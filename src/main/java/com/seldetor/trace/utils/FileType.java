/*
 * Reads up to the first four bytes from a content URI or a file path, turns them into uppercase
 * hex, and matches that against known prefixes. An open or read failure gives null, and so does a
 * header that matches nothing.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Tells a file's type from its first bytes, for files whose names carry no usable suffix.
 */
public class FileType {
    // hex header prefix -> suffix
    private static final String[][] HEADERS = {
            {"FFD8FF", "jpg"},
            {"89504E47", "png"},
            {"49492A00", "tif"},
            {"4D4D002A", "tif"},
            {"424D", "bmp"},
            {"494433", "mp3"},
    };

    public static String getFileType(Context context, Uri uri) {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            return getFileType(is);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getFileType(String path) {
        try (InputStream is = new FileInputStream(path)) {
            return getFileType(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when no known header matches.
     */
    private static String getFileType(InputStream is) throws Exception {
        // Four bytes cover the longest prefix of eight hex digits. read may return fewer bytes, or
        // -1 on an empty stream; with -1 no hex is built and nothing matches. Example: bytes 42 4D
        // give "424D", which is bmp.
        byte[] head = new byte[4];
        int n = is.read(head);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < n; i++) {
            hex.append(String.format("%02X", head[i] & 0xFF));
        }
        // The first matching entry wins, so the order of entries matters wherever prefixes
        // overlap.
        for (String[] header : HEADERS) {
            if (hex.toString().startsWith(header[0])) {
                return header[1];
            }
        }
        return null;
    }
}
