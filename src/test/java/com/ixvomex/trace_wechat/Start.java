/*
 * Runs the launch flow in one test. It starts a local HTTP server on the port server.start(0)
 * returns, serving a JSON file, and points the api.base.url system property at it. It then builds
 * the launcher activity, accepts its first dialog, grants permissions, and builds whichever
 * activity the splash starts. Between steps the main looper is drained so posted and delayed work
 * runs. print and collect dump every visible text of a window as the record of each screen.
 * Nothing is asserted, so failures show only as exceptions.
 */
package com.ixvomex.trace_wechat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.seldetor.trace.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import stub.server.ApiServer;

/**
 * The README's start command (mvn -B test -Dtest=Start): boots the app from its launcher activity
 * under Robolectric, with the config server stand-in running, agrees to the privacy statement,
 * follows the splash to the main page and prints what each screen shows.
 */
@RunWith(AppTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(new File("stubs/server/api-data.json"));
        // The property is set before any activity is built, so code that reads it during start-up
        // already sees the local server's address.
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.start(0) + "/");
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Dialog statement = ShadowDialog.getLatestDialog();
            print("launcher " + splash.getClass().getSimpleName() + ", privacy statement", statement.getWindow().getDecorView());
            // Pressing the positive button is the agreement. Read, write and phone-state
            // permissions are granted before the looper runs the work the agreement triggers.
            DialogActionExtKt.getActionButton((MaterialDialog) statement, WhichButton.POSITIVE).performClick();
            shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
            ShadowLooper.idleMainLooper();
            print("splash", splash.getWindow().getDecorView());

            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("== splash starts: " + next);
            // An intent with no component is implicit. The test answers it with RESULT_OK as if
            // the user had returned, then expects the splash to start its next activity.
            if (next != null && next.getComponent() == null) {
                // the all-files access settings page: the user comes back from it
                shadowOf(splash).receiveResult(next, Activity.RESULT_OK, null);
                next = shadowOf(splash).getNextStartedActivity();
                System.out.println("== then: " + next);
            }
            // Polls up to 50 times, about 5 seconds, and stops early once the splash is finishing.
            for (int i = 0; i < 50 && !splash.isFinishing(); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            // The next activity is built from the class named in the intent and receives that
            // intent, so its extras reach it.
            Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // A fixed 3 seconds of sleeping and draining lets the main page's posted and delayed
            // work run before its texts are printed.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            print("main page " + main.getClass().getSimpleName(), main.getWindow().getDecorView());
        } finally {
            // The server is stopped in finally, so its port is released even when a step throws.
            server.stop();
        }
    }

    private static void print(String title, View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + title + ":" + text);
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }
}
