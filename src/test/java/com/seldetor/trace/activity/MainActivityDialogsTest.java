/*
 * Each test starts MainActivity through startMain, then drives one dialog through the
 * MaterialDialogs extension helpers. It then checks stored preferences, toasts, started intents or
 * the decor view. startMain sets up the activity, reports window focus and runs pending
 * main-looper tasks. The activation test sends the key to a local ApiServer loaded from the stub
 * data file. That server's port is passed through the api.base.url system property, which is
 * cleared again afterwards.
 */
package com.seldetor.trace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activate.ActivationManager;
import com.seldetor.trace.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stub.server.ApiServer;

/**
 * The main page's dialogs, reached from its menu and its start: sort, activation, upgrade offer and intro guide.
 */
@RunWith(AppTestRunner.class)
public class MainActivityDialogsTest {

    private static MainActivity startMain() {
        // Window focus is reported as gained, as on a real screen. The looper is then idled so
        // work posted during start has run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void sortChoiceIsStored() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_sort);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = DialogListExtKt.getRecyclerView(dialog);
        // The dialog's list is not laid out in the test window, so it is measured and laid out by
        // hand. Without this, findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Clicking position 2 stores 2 under sort_type. Reading back the default 0 would show that
        // the click had no effect.
        assertEquals(2, Preferences.getInstance().getInt("sort_type", 0));
    }

    @Test
    public void refusedKeyLeavesTheAppUnpaid() throws Exception {
        ApiServer server = new ApiServer(new File("stubs/server/api-data.json"));
        // start(0) takes a free port, and the property points the API base at the stub server.
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.start(0) + "/");
        try {
            MainActivity main = startMain();
            shadowOf(main).clickMenuItem(R.id.action_activate);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            DialogInputExtKt.getInputField(dialog).setText("KEY-1234");
            DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
            // The refusal does not arrive within one idle. The test therefore sleeps and idles up
            // to 50 times, about five seconds, until a toast appears.
            for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());
            assertFalse(ActivationManager.getInstance().isPaid());
            // A refused key keeps the dialog open and the paid flag false.
            assertTrue(dialog.isShowing());
        } finally {
            // Stopped and cleared in finally so a failed assertion does not leave the server or
            // the property behind for later tests.
            server.stop();
            System.clearProperty("api.base.url");
        }
    }

    @Test
    public void storedNewerVersionIsOfferedAndUpdateOpensItsUrl() {
        // An upgrade description with version_code 2 is stored before the page starts.
        Preferences.getInstance().putString("upgrade_string",
                "{\"version_code\":2,\"version_name\":\"2.0\",\"log\":\"fixes\",\"url\":\"http://127.0.0.1/app.apk\"}");
        MainActivity main = startMain();
        // Four seconds of looper time lets the delayed upgrade offer appear.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The update button opens the stored url with ACTION_VIEW.
        assertEquals(Uri.parse("http://127.0.0.1/app.apk"), view.getData());
    }

    /**
     * A phone-width screen: the three tips' menu items show in the toolbar.
     */
    @Test
    @Config(qualifiers = "w411dp-h900dp")
    public void introGuideChainsItsTips() {
        MainActivity main = startMain();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (String tip : new String[]{"Clear junk files here", "Filter by app, size and time here",
                "Your exported files are here"}) {
            // Each tip is the last child added to the decor view, and its first child holds the
            // text.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            ViewGroup guide = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
            assertEquals(tip, ((TextView) guide.getChildAt(0)).getText().toString());
            // Clicking the tip dismisses it, and the next one is looked for after 500 ms of looper
            // time.
            guide.performClick();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        // After the third tip only the decor's original content child remains.
        assertEquals(1, decor.getChildCount());
    }
}
