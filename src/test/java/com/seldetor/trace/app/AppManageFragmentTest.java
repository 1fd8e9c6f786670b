/*
 * Tests the app manager page opened through the URI from LaunchUtils, with two packages installed
 * in Robolectric's package manager besides the app itself. installApps registers Notes, which has
 * an apk file and a launcher activity, and Maps, which has neither. It then zeroes AppUtils'
 * static sync time so the page syncs on open. openPage builds DispatcherActivity from that URI and
 * waits for rows; names reads the shown labels and storedPackages reads the AppEntity rows from
 * the database. pickMenuItem reaches popup menu rows through WindowManagerGlobal, because popups
 * are separate windows outside the activity's view tree.
 */
package com.seldetor.trace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.app.i.AppUtils;
import com.seldetor.trace.app.model.AppEntity;
import com.seldetor.trace.utils.DataManager;
import com.seldetor.trace.utils.LaunchUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app manager page as the home page's tile opens it, with two apps installed besides this one.
 */
@RunWith(AppTestRunner.class)
public class AppManageFragmentTest {
    private PackageManager pm;
    /**
     * An empty file in the cache dir, given as Notes' sourceDir, so sharing has a real file path
     * to turn into a URI.
     */
    private File notesApk;

    @Before
    public void installApps() throws Exception {
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        notesApk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.apk");
        // createNewFile returns false when it made no file, and the assertion stops setup there.
        assertTrue(notesApk.createNewFile());
        install("com.example.notes", "Notes", notesApk.getPath());
        install("com.example.maps", "Maps", null);
        // Only Notes gets an ACTION_MAIN/CATEGORY_LAUNCHER filter, so only its icon can resolve to
        // a launch intent.
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        allowSync();
    }

    /**
     * The page syncs at most every ten minutes: as if they had passed.
     */
    private static void allowSync() throws Exception {
        // lastSyncTime is static, hence set(null, …). Zero makes the last sync look long past, so
        // the next open syncs.
        Field lastSync = AppUtils.class.getDeclaredField("lastSyncTime");
        lastSync.setAccessible(true);
        lastSync.set(null, 0L);
    }

    private void install(String packageName, String label, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Maps passes null here, so it has no apk path.
        info.applicationInfo.sourceDir = apk;
        shadowOf(pm).installPackage(info);
    }

    private static Activity openPage() throws Exception {
        Intent intent = Intent.parseUri(LaunchUtils.getAppManagePageUri(RuntimeEnvironment.getApplication()), 0);
        Activity activity = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Loading is asynchronous. This tries up to 100 times, each sleeping 50 ms and advancing
        // the looper 100 ms, until a row appears. It does not assert, so a page that never fills
        // fails on the caller's checks instead.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    private static List<String> names(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        // Only laid-out rows are children, so this reads what is on screen rather than the
        // adapter's whole data.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name_tv)).getText().toString());
        }
        return names;
    }

    private static List<String> storedPackages() {
        List<String> packages = new ArrayList<>();
        for (AppEntity entity : DataManager.getInstance().getDatabase().query(AppEntity.class)) {
            packages.add(entity.getPackageName());
        }
        return packages;
    }

    @Test
    public void listsInstalledAppsFromTheDatabaseAndDropsRemovedOnes() throws Exception {
        Activity activity = openPage();
        // Three rows because the app's own package is listed as well; both added packages also
        // reach the database.
        assertEquals(List.of("Maps", "Notes", "WeChat Trace"), names(activity));
        assertTrue(storedPackages().containsAll(List.of("com.example.maps", "com.example.notes")));

        // The first open just set a fresh sync time, so allowSync is needed again. Without it the
        // second open would fall inside the ten-minute window and not drop Maps.
        shadowOf(pm).deletePackage("com.example.maps");
        allowSync();
        activity = openPage();
        assertEquals(List.of("Notes", "WeChat Trace"), names(activity));
        assertFalse(storedPackages().contains("com.example.maps"));
        assertTrue(storedPackages().contains("com.example.notes"));
    }

    @Test
    public void iconLaunchesTheAppAndRowMenuOpensSettingsOrSharesTheApk() throws Exception {
        Activity activity = openPage();
        // Child 1 is Notes, going by the row order the other test asserts.
        View notes = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(1);
        notes.findViewById(R.id.app_icon).performClick();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), launch.getComponent());

        notes.findViewById(R.id.item_over_flow).performClick();
        // Menu position 0 opens the app details screen; position 1 shares the apk.
        pickMenuItem(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.notes", settings.getDataString());

        notes.findViewById(R.id.item_over_flow).performClick();
        pickMenuItem(1);
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, so it is unwrapped
        // before being checked.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", apk.getScheme());
        // The content URI's path ends with the file's own path, tying it to Notes' sourceDir.
        assertTrue(apk.getPath().endsWith(notesApk.getPath()));
    }

    /**
     * Taps an item of the popup menu just shown, the last window added.
     */
    private static void pickMenuItem(int position) throws Exception {
        // Idling first lets the popup window actually be added.
        shadowOf(Looper.getMainLooper()).idle();
        // WindowManagerGlobal is not public API, so it is reached by reflection. Its mViews list
        // holds the root view of each added window in order, so the last entry is the popup just
        // shown.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(windows);
        ListView menu = find((View) roots.get(roots.size() - 1));
        // Passes the row view, its position and the adapter's id, as a real tap on that row would.
        menu.performItemClick(menu.getChildAt(position), position, menu.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView found, or null if there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
