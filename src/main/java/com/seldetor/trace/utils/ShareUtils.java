/*
 * Turns each path into a shareable Uri, keeping SAF URIs as they are and passing plain files
 * through FileProvider from API 24. The URIs are wrapped in a SEND or SEND_MULTIPLE intent with a
 * MIME type chosen from the page type or file name. The result is handed to a system chooser with
 * read access granted. shareText sends plain text the same way from any context.
 */
package com.seldetor.trace.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    /**
     * Sends the files (paths or SAF URIs) to another app; type is the page's file type and picks
     * the MIME type.
     */
    public static void shareFiles(Activity activity, int type, ArrayList<String> paths) {
        // A null or empty list returns before any intent is built.
        if (paths == null || paths.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(toUri(activity, path));
        }
        Intent intent;
        // One file is sent as a single EXTRA_STREAM URI; two or more are sent as a URI list under
        // the same key.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(getMimeType(type, paths));
        // Without this grant, the receiving app could not open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareFiles(Activity activity, List<String> paths) {
        shareFiles(activity, -1, paths == null ? null : new ArrayList<>(paths));
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK lets the chooser start from a context that is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static Uri toUri(Context context, String path) {
        if (SafHelper.getInstance().isSafUri(path)) {
            return Uri.parse(path);
        }
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Image, video and voice pages (tabs and export lists) share their media type; others go by
     * the name of a single file, or any type.
     */
    private static String getMimeType(int type, List<String> paths) {
        switch (type) {
            case 0:
            case 1000:
                return "image/*";
            case 1:
            case 1001:
                return "video/*";
            case 3:
            case 1002:
                return "audio/*";
        }
        return paths.size() == 1 ? Tools.getMimeType(paths.get(0)) : "*/*";
    }
}
