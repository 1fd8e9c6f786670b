/*
 * Robolectric tests of MainActivity as a whole. They cover launch from SplashActivity, the storage
 * permission request, menu and FAB targets, the activate icon, sorting, multi-select, the upgrade
 * offer and the password check on return. setUp runs before each test: it grants storage, marks
 * the Android/data tree as granted and stores a fixed tab order. The helpers at the end start the
 * page in set states and read what it shows. startWithFiles writes three files and opens the file
 * tab, while texts, find and fileNames walk the view tree depth first.
 */
package com.seldetor.trace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.checkbox.DialogCheckboxExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.clean2.CleanFragment;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.export.ExportActivity;
import com.seldetor.trace.filter.FilterDialogFragment;
import com.seldetor.trace.fragment.FilteredListFragment;
import com.seldetor.trace.settings.AboutFragment;
import com.seldetor.trace.settings.SettingsFragment;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.ApiServer;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Android/data already granted: no grant dialog over the page
        Preferences.getInstance().putBoolean("grant_saf_android_data", true);
        // A JSON list of tab indexes giving the page order. By the mapping in the launcher test,
        // index 2 is Files, so [4, 0, 1, 2, 3] puts Files at viewPager item 3.
        Preferences.getInstance().putString("tabs", "[4, 0, 1, 2, 3]");
    }

    @Test
    public void opensFromTheLauncherWithTheTabsInTheStoredOrder() throws Exception {
        Preferences.getInstance().putBoolean(Preferences.KEY_AGREE_STATEMENT, true);
        // Indexes 2, 4, 0, 3, 1 are expected to show Files, Me, Images, Voice, Videos. That makes
        // index 0 Images, 1 Videos, 2 Files, 3 Voice and 4 Me.
        Preferences.getInstance().putString("tabs", "[2, 4, 0, 3, 1]");
        ApiServer server = new ApiServer(new File("stubs/server/api-data.json"));
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.start(0) + "/");
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // the all-files access page first: the user comes back from it
            shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_OK, null);
            // After that result the splash starts MainActivity, and its intent is replayed here.
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // idle(10) allows about one second of real time for background work.
            idle(10);
            assertEquals(Arrays.asList("Files", "Me", "Images", "Voice", "Videos"), texts(main.tabLayout));
            // The first tab, Files, is a FilteredListFragment.
            assertTrue(main.getCurrentFragment() instanceof FilteredListFragment);
        } finally {
            server.stop();
        }
    }

    @Test
    public void asksForStorageOnFirstLaunchAndTakesTheGrant() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denying the permissions overrides the grant made in setUp.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(storage), Arrays.asList(asked.requestedPermissions));
        // The default is true, so reading false proves the flag was stored as not granted.
        assertFalse(Preferences.getInstance().getBoolean("permissions_granted", true));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The result is delivered by hand with the request's own code. Each 0 is
        // PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(asked.requestCode, storage, new int[]{0, 0});
        assertTrue(Preferences.getInstance().getBoolean("permissions_granted", false));
    }

    @Test
    public void menuItemsReachTheirTargets() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Paired arrays: each menu id opens DispatcherActivity with the fragment at the same
        // index.
        int[] pages = {R.id.action_about, R.id.action_settings, R.id.action_clean};
        Class<?>[] fragments = {AboutFragment.class, SettingsFragment.class, CleanFragment.class};
        for (int i = 0; i < pages.length; i++) {
            shadowOf(main).clickMenuItem(pages[i]);
            // Replaying the started intent shows which fragment it names.
            DispatcherActivity page = Robolectric.buildActivity(DispatcherActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            assertSame(fragments[i], page.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
        shadowOf(main).clickMenuItem(R.id.action_show_export);
        assertEquals(ExportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_help);
        assertEquals(ChromeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the FAB menu's clean and filter, and the menu's filter
        main.findViewById(R.id.action_clean).performClick();
        // For the FAB clean button only the f_name extra is checked.
        assertEquals(CleanFragment.class.getName(), shadowOf(main).getNextStartedActivity().getStringExtra("f_name"));
        main.findViewById(R.id.action_filter).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("filter_dialog")).dismiss();
        // The FAB's filter dialog is dismissed first, so the menu filter is seen opening a new one
        // under the same tag.
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.action_filter);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("filter_dialog") instanceof FilterDialogFragment);

        shadowOf(main).clickMenuItem(R.id.action_activate);
        // The activation dialog is recognised by the activate_tips text anywhere in its window.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.activate_tips)));

        // share: a link as text, or the app's own APK
        String[] extras = {Intent.EXTRA_TEXT, Intent.EXTRA_STREAM};
        // Item 0 shares a link as EXTRA_TEXT and item 1 the APK as EXTRA_STREAM. The started
        // intent wraps the ACTION_SEND in EXTRA_INTENT.
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(R.id.action_share);
            clickListItem((MaterialDialog) ShadowDialog.getLatestDialog(), i);
            Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.hasExtra(extras[i]));
        }
    }

    @Test
    public void activateIconFollowsThePaidStateAndIsHiddenOnVivo() {
        Menu menu = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getOptionsMenu();
        // Unpaid, the item shows the pay icon and is visible.
        assertEquals(R.drawable.ic_pay, shadowOf(menu.findItem(R.id.action_activate).getIcon()).getCreatedFromResId());
        assertTrue(menu.findItem(R.id.action_activate).isVisible());

        Preferences.getInstance().putBoolean(Preferences.PAID, true);
        // With paid set and the UMENG_CHANNEL metadata changed, the next page shows the VIP icon
        // and hides the item.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.putString("UMENG_CHANNEL", "vivo");
        menu = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getOptionsMenu();
        assertEquals(R.drawable.ic_main_vip, shadowOf(menu.findItem(R.id.action_activate).getIcon()).getCreatedFromResId());
        assertFalse(menu.findItem(R.id.action_activate).isVisible());
    }

    @Test
    public void sortStoresTheChoiceAndRefreshesTheTab() throws Exception {
        MainActivity main = startWithFiles();
        // The starting order is a.txt, c.doc, b.pdf, newest first.
        assertEquals(Arrays.asList("a.txt", "c.doc", "b.pdf"), fileNames(main));

        shadowOf(main).clickMenuItem(R.id.action_sort);
        clickListItem((MaterialDialog) ShadowDialog.getLatestDialog(), 2);
        idle(20);
        assertEquals(2, Preferences.getInstance().getInt("sort_type", 0));
        // Sort type 2 reverses it. That order fits both largest first (3, 2, 1 bytes) and oldest
        // first.
        assertEquals(Arrays.asList("b.pdf", "c.doc", "a.txt"), fileNames(main));
    }

    @Test
    public void selectAllSelectsEveryItemOfTheTabAndTheBarCountsThem() throws Exception {
        MainActivity main = startWithFiles();
        // find returns the TextView showing the name, and the loop climbs parents to the item root
        // that carries an item_tag_holder tag.
        View item = find(main.getCurrentFragment().getView(), "c.doc");
        while (item.getTag(R.id.item_tag_holder) == null) item = (View) item.getParent();
        // A long press enters select mode with this one item selected.
        item.performLongClick();
        idle(5);
        View bar = main.findViewById(R.id.multi_select_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, main.menuToolbar.getVisibility());
        assertTrue(main.menuToolbar.getMenu().findItem(R.id.action_export).isVisible());
        assertFalse(main.menuToolbar.getMenu().findItem(R.id.action_merge).isVisible());
        // c.doc was written with i = 1, so it holds i + 1 = 2 bytes, hence 1 selected (2 B). The
        // bar's texts are read in tree order.
        assertEquals(Arrays.asList("1 selected (2 B)", "Select all"), texts(bar));

        View selectAll = main.findViewById(R.id.select_btn_iv);
        selectAll.performClick();
        idle(5);
        BlockAdapter adapter = (BlockAdapter) ((RecyclerView) main.getCurrentFragment().getView()
                .findViewById(androidx.preference.ktx.R.id.recycler_view)).getAdapter();
        // All three files are selected, and 1 + 2 + 3 = 6 B.
        assertEquals(3, adapter.getSelectedPaths().size());
        assertEquals(Arrays.asList("3 selected (6 B)", "Select none"), texts(bar));
        // the tip, until "don't show again" is ticked
        MaterialDialog tip = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(tip.getWindow().getDecorView()).contains(main.getString(R.string.delete_all_tips)));
        // Ticking the prompt before dismissing is what the later assertSame checks: no new tip
        // appears.
        DialogCheckboxExtKt.getCheckBoxPrompt(tip).performClick();
        tip.dismiss();

        // A second click toggles to select none.
        selectAll.performClick();
        idle(5);
        assertEquals(0, adapter.getSelectedPaths().size());
        assertEquals("Select all", ((TextView) main.findViewById(R.id.select_btn_tv)).getText().toString());
        selectAll.performClick();
        assertEquals(3, adapter.getSelectedPaths().size());
        assertSame(tip, ShadowDialog.getLatestDialog());

        // Back leaves select mode and hides the bar.
        main.onBackPressed();
        assertFalse(adapter.isSelectMode());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void upgradeDialogOnlyForAHigherVersionCode() {
        String upgrade = "{\"version_code\":%d,\"version_name\":\"9.9\",\"url\":\"http://example.com/a.apk\"}";
        Preferences.getInstance().putString("upgrade_string", String.format(upgrade, 1));
        startFocused();
        // With version_code 1 no dialog shows.
        assertNull(ShadowDialog.getLatestDialog());

        Preferences.getInstance().putLong("last_check_upgrade", 0);
        Preferences.getInstance().putString("upgrade_string", String.format(upgrade, 2));
        MainActivity main = startFocused();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The first visible text of the dialog ends with the version name in corner brackets.
        assertTrue(texts(dialog.getWindow().getDecorView()).get(0).endsWith("「9.9」"));
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        assertEquals("http://example.com/a.apk", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void asksForThePasswordOnlyAfterTheTimeAway() {
        // Password on and safe time set to now: starting the page opens no lock screen.
        SecurePreferences.instance(RuntimeEnvironment.getApplication()).setUsingPassword(true);
        Preferences.getInstance().setSafeTime(System.currentTimeMillis());
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());

        // Safe time 61 seconds ago: starting the page asks for the password through the lock
        // action.
        Preferences.getInstance().setSafeTime(System.currentTimeMillis() - 61_000);
        Intent lock = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals("android.intent.action.CN_PASSWORD_INPUT", lock.getAction());
    }

    /**
     * Reports window focus and runs three seconds of looper time before the caller reads the
     * latest dialog.
     */
    private static MainActivity startFocused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return controller.get();
    }

    /**
     * Three received QQ files, the newest the smallest, then the main page on the file tab.
     */
    private static MainActivity startWithFiles() throws Exception {
        // The files are written under the external storage root, and FileConfig.reInit is called
        // once they exist.
        File dir = new File(Environment.getExternalStorageDirectory(), "tencent/QQfile_recv");
        dir.mkdirs();
        String[] names = {"a.txt", "c.doc", "b.pdf"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            try (FileOutputStream os = new FileOutputStream(file)) {
                // File i gets i + 1 zero bytes and is i minutes older: a.txt is 1 B and current,
                // c.doc 2 B and one minute old, b.pdf 3 B and two minutes old.
                os.write(new byte[i + 1]);
            }
            file.setLastModified(System.currentTimeMillis() - i * 60_000L);
        }
        FileConfig.reInit(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 3 holds tab index 2, Files, under the order stored in setUp.
        main.viewPager.setCurrentItem(3);
        idle(20);
        return main;
    }

    private static List<String> fileNames(MainActivity main) {
        List<String> names = texts(main.getCurrentFragment().getView());
        // Keeps only texts shaped like a one-character name with an extension, such as a.txt, and
        // drops every other text.
        names.removeIf(name -> !name.matches("\\w\\.\\w+"));
        return names;
    }

    private static void clickListItem(MaterialDialog dialog, int index) {
        RecyclerView list = DialogListExtKt.getRecyclerView(dialog);
        // Measured and laid out by hand so the list has child views to click. getChildAt then
        // indexes the laid-out children from 0.
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        list.getChildAt(index).performClick();
    }

    /**
     * Alternates real sleeps with idles so background work can post results between them, for
     * times * 100 ms in all.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * if there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects non-empty TextView texts in tree order. A view that is not VISIBLE is skipped
     * together with its whole subtree.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
