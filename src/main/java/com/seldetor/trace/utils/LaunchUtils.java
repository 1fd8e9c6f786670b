/*
 * Starts the app's activities with explicit intents, and builds intent-scheme strings that channel
 * tiles store as their target. startChannelPage either turns such a string back into an intent, or
 * opens DispatcherActivity. DispatcherActivity hosts the fragment whose class name is in "f_name",
 * with its arguments in "f_args".
 */
package com.seldetor.trace.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.seldetor.trace.AppState;
import com.seldetor.trace.activity.ChromeActivity;
import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.activity.FileManageActivity;
import com.seldetor.trace.activity.GalleryActivity;
import com.seldetor.trace.activity.MainActivity;
import com.seldetor.trace.app.AppManageFragment;
import com.seldetor.trace.app.i.AppUtils;
import com.seldetor.trace.channel.ChannelFragment;
import com.seldetor.trace.model.Item;
import com.ixvomex.trace_wechat.R;

/**
 * Starts the app's pages, and builds the intent: URIs that channel tiles carry to them.
 */
public class LaunchUtils {

    public static void startMainPage(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    /**
     * In-app web page; an empty url shows the bundled help text.
     */
    public static void startChromePage(Context context, String title, String url) {
        // ChromeActivity reads the "title" and "url" extras set here.
        Intent intent = new Intent(context, ChromeActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void startAppDetailPage(Activity activity) {
        // Opens the system settings page for this app's own package.
        AppUtils.openAppSettings(activity, activity.getPackageName());
    }

    /**
     * A tile that carries a page URI opens that page; any other opens its channel, read by
     * SimpleChannelFragment from type, category and title.
     */
    public static void startChannelPage(Context context, Item item) {
        String uri = item.target().uri;
        if (!TextUtils.isEmpty(uri)) {
            // A URI that fails to parse, or an activity that cannot be started, is only printed;
            // nothing opens and the channel route below is skipped.
            try {
                context.startActivity(Intent.parseUri(uri, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // The fragment reads its arguments under these keys from the f_args bundle.
        Bundle args = new Bundle();
        args.putInt("type", item.type);
        args.putInt("category", item.category);
        args.putString("title", item.title);
        Intent intent = new Intent(context, DispatcherActivity.class);
        intent.putExtra("f_name", ChannelFragment.class.getName());
        intent.putExtra("f_args", args);
        context.startActivity(intent);
    }

    /**
     * The gallery pages through ClipBoard.paths, starting at index.
     */
    public static void startGalleryPage(Context context, int index, int type) {
        Intent intent = new Intent(context, GalleryActivity.class);
        // Only the start position and page type travel in the intent.
        intent.putExtra("index", index);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    public static void startGalleryPage(Context context, String uri) {
        Intent intent = new Intent(context, GalleryActivity.class);
        // This passes a single "path" extra in place of "index" and "type".
        intent.putExtra("path", uri);
        context.startActivity(intent);
    }

    public static String getFileManagePageUri(String title, int type) {
        Intent intent = new Intent();
        // The component is set from the package name because no Context is passed in. That way the
        // stored string still names an explicit target.
        intent.setComponent(new ComponentName(AppState.getApp().getPackageName(), FileManageActivity.class.getName()));
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        // Produces an "intent:" string that carries the component and both extras, so it can be
        // stored on an item and started later.
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public static String getAppManagePageUri(Context context) {
        Intent intent = new Intent(context, DispatcherActivity.class);
        intent.putExtra("f_name", AppManageFragment.class.getName());
        // Here the title goes as a top-level extra, not inside an f_args bundle as in
        // startChannelPage.
        intent.putExtra("title", context.getString(R.string.app_manage));
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }
}
