/*
 * Tests the launch screen under Robolectric against a local ApiServer that serves a JSON data
 * file, covering the statement dialog, the stored server config, and the ad and all-files-access
 * path. Each test builds SplashActivity, presses dialog buttons or views, pumps the main looper
 * and reads the next started intent. assertMainPageStarted is the shared final check that
 * MainActivity was started and the splash is finishing. The server starts before each test and
 * stops after it, and its port reaches the app through the api.base.url property, so every
 * activity must be built after startServer has run. Preferences outlive a single launch, which
 * lets a second launch in the same test see what the first one stored.
 */
package com.seldetor.trace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import stub.server.ApiServer;

@RunWith(AppTestRunner.class)
public class SplashActivityTest {
    /**
     * Built in the constructor from the data file. JUnit makes a new test instance per test, so
     * each test has its own server object.
     */
    private final ApiServer server;
    private int port;

    public SplashActivityTest() throws Exception {
        server = new ApiServer(new File("stubs/server/api-data.json"));
    }

    @Before
    public void startServer() throws Exception {
        // start(0) returns the port the server listens on. It goes into the base URL before any
        // activity is built, so the launches in the test talk to this server.
        port = server.start(0);
        System.setProperty("api.base.url", "http://127.0.0.1:" + port + "/");
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps a later test from pointing at a server that is already
        // stopped.
        System.clearProperty("api.base.url");
    }

    @Test
    public void firstLaunchAsksAgreementThenSplashOpensMainPage() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No agreement is stored on a first launch, so setup shows the statement dialog and it is
        // the latest one.
        MaterialDialog statement = (MaterialDialog) ShadowDialog.getLatestDialog();

        // the statement's links open the agreement pages
        TextView content = statement.findViewById(R.id.statement_content);
        // Exactly two clickable spans are expected in the statement text. The first is followed
        // here.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        // The span click starts an activity from the splash. Building DispatcherActivity with that
        // same intent shows which page the link opens.
        Intent page = shadowOf(splash).getNextStartedActivity();
        Activity agreement = Robolectric.buildActivity(DispatcherActivity.class, page).setup().get();
        assertEquals("User agreement", agreement.getTitle().toString());
        assertTrue(((TextView) agreement.findViewById(R.id.content_tv)).getText().toString().startsWith("You may use"));

        // The positive button both stores the agreement flag and moves on to the main page.
        DialogActionExtKt.getActionButton(statement, WhichButton.POSITIVE).performClick();
        assertTrue(Preferences.getInstance().getBoolean(Preferences.KEY_AGREE_STATEMENT, false));
        assertMainPageStarted(splash);
    }

    @Test
    public void cancellingTheStatementLeavesTheApp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The negative button finishes the splash and stores nothing.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.NEGATIVE).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(Preferences.getInstance().getBoolean(Preferences.KEY_AGREE_STATEMENT, false));
    }

    @Test
    public void dontShowAgainSkipsTheStatementNextLaunchWithoutAgreeing() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MaterialDialog statement = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The neutral button still opens the main page, but the test later shows it leaves the
        // agreement flag false.
        DialogActionExtKt.getActionButton(statement, WhichButton.NEUTRAL).performClick();
        assertMainPageStarted(splash);

        Activity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The latest dialog is still the first launch's dialog, so the second launch showed no
        // statement.
        assertEquals(statement, ShadowDialog.getLatestDialog());
        assertMainPageStarted(next);
        assertFalse(Preferences.getInstance().getBoolean(Preferences.KEY_AGREE_STATEMENT, false));
    }

    /**
     * The config the server sends is stored; the next launch reads it: its slogan, and its ad switch, which
     * sends the splash through the ad stand-in, which loads nothing, and on to the main page.
     */
    @Test
    public void configFromServerIsStoredAndReadByTheNextLaunch() throws Exception {
        Preferences prefs = Preferences.getInstance();
        prefs.putBoolean(Preferences.KEY_AGREE_STATEMENT, true);
        assertMainPageStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The config arrives asynchronously. This polls up to 50 times at 100 ms (about 5 s),
        // idling the main looper each round so posted callbacks run, and stops as soon as
        // upgrade_string is non-empty.
        for (int i = 0; i < 50 && prefs.getString("upgrade_string", "").isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // These values come from the server's data file, e.g. an ad skip time of 3.
        assertTrue(prefs.getBoolean("ad_enable", false));
        assertEquals(3, prefs.getInt("ad_skip_time", 0));
        assertTrue(prefs.getString("upgrade_string", "").contains("\"version_code\":1"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling lets the stored config reach the slogan and skip views after setup.
        ShadowLooper.idleMainLooper();
        assertEquals("Your WeChat files, all in one place", ((TextView) next.findViewById(R.id.slogan_tv)).getText());
        assertEquals(View.VISIBLE, next.findViewById(R.id.skip_view).getVisibility());
        // Tapping skip leaves at once for the main page.
        next.findViewById(R.id.skip_view).performClick();
        assertMainPageStarted(next);
    }

    /**
     * With ads on and the ad failing, the "Skip" countdown runs first; when it ends, all-files access is asked
     * for once, and coming back from it opens the main page once.
     */
    @Test
    public void failedAdCountsDownThenAsksAllFilesAccessOnceAndOpensMainPageOnce() throws Exception {
        Preferences.getInstance().putBoolean(Preferences.KEY_AGREE_STATEMENT, true);
        Preferences.getInstance().putBoolean("ad_enable", true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED for the all-files-access op makes that access look not granted, so the
        // splash has to ask for it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.skip_view).getVisibility());
        // Nothing has been started yet because the skip countdown is still running.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Intent settings = null;
        // Polls up to 80 times at 100 ms (about 8 s) until the countdown ends and an intent is
        // started.
        for (int i = 0; i < 80 && settings == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            settings = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // A further 1.5 s with nothing started shows the request is not repeated while the
        // settings screen is open.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Delivering the result as if coming back from settings opens the main page. The null
        // check after it shows this happens only once.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        assertMainPageStarted(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void serverDownStillMovesOnToMainPage() throws Exception {
        // Stopping the server before launch makes the config request fail.
        server.stop();
        Preferences.getInstance().putBoolean(Preferences.KEY_AGREE_STATEMENT, true);
        Preferences.getInstance().putBoolean("ad_enable", true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Gives the failing request about one second of real time, idling the looper each step.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertMainPageStarted(splash);
        // A failed request stores no upgrade string.
        assertEquals("", Preferences.getInstance().getString("upgrade_string", ""));
    }

    private static void assertMainPageStarted(Activity splash) {
        // Idle first so any posted navigation runs before the next started intent is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
