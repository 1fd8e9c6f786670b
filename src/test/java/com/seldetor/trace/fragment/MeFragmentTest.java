/*
 * Tests the me tab and the documents page against files written to the emulated external storage.
 * Helpers write small files, re-run FileConfig.reInit so the folders are found, launch the main
 * activity and poll its fragment manager for the wanted fragment; the tests then read the loaded
 * items from that fragment's adapter. Polling relies on waitFor, which sleeps and drains the main
 * looper but never fails by itself, so each wait is followed by an assertion. One test uses this
 * to give a rescan time to happen, then checks that it did not.
 */
package com.seldetor.trace.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.FileManageActivity;
import com.seldetor.trace.activity.MainActivity;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class MeFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void meTabShowsTilesOfInstalledMessengersAndRecentMedia() throws Exception {
        // Both packages are registered with the shadow package manager, so the fragment sees them
        // as installed.
        for (String name : new String[]{"com.tencent.mm", "com.tencent.wework"}) {
            PackageInfo messenger = new PackageInfo();
            messenger.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(messenger);
        }
        // Of these three files, only the two images are expected among the items below.
        files("Pictures/WeChat/a.jpg", "tencent/QQ_Images/b.png", "tencent/QQ_Images/clip.mp4");

        MeFragment me = fragment(launch(), MeFragment.class);
        waitFor(() -> me.adapter.getBlocks().items.size() == 2);
        Block channel = me.adapter.getBlocks().blocks.get(0);
        // The first block holds the tiles; 1100 is the type it is expected to carry.
        assertEquals(1100, channel.type);
        List<String> tiles = new ArrayList<>();
        for (Item tile : channel.items) tiles.add(tile.title);
        assertTrue(tiles.toString(), tiles.contains("Moments") && tiles.contains("WeWork") && tiles.contains("Screenshots"));
        assertFalse(tiles.toString(), tiles.contains("QZone"));
        assertEquals("[a.jpg, b.png]", names(me.adapter.getBlocks().items));
    }

    @Test
    public void aListOfSixOrMoreBlocksLoadsForAnUnpaidUser() throws Exception {
        files("Pictures/WeChat/1.jpg", "Pictures/WeChat/2.jpg", "Pictures/WeChat/3.jpg", "Pictures/WeChat/4.jpg",
                "Pictures/WeChat/5.jpg");
        // Each image is dated a different number of days back, 1 to 5, so the files spread over
        // several days.
        for (int day = 1; day <= 5; day++) {
            new File(Environment.getExternalStorageDirectory(), "Pictures/WeChat/" + day + ".jpg")
                    .setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(day));
        }
        MeFragment me = fragment(launch(), MeFragment.class);
        waitFor(() -> me.adapter.getBlocks().items.size() == 5);
        // Five items give an adapter count of 6, so the adapter shows one row more than the item
        // list holds.
        assertEquals(6, me.adapter.getItemCount());
    }

    @Test
    public void meTabRescansOnlyFourHoursAfterItsOwnLastScan() throws Exception {
        files("Pictures/WeChat/a.jpg");
        MeFragment first = fragment(launch(), MeFragment.class);
        // The first scan counts as complete once its result is cached in MINE_CACHE.
        waitFor(() -> first.adapter.getBlocks().items.size() == 1 && new File(FileConfig.MINE_CACHE).exists());

        files("Pictures/WeChat/b.jpg");
        MeFragment again = fragment(launch(), MeFragment.class);
        // This wait for two items is expected to run out: within four hours of the last scan the
        // cached result is shown, so b.jpg stays absent.
        waitFor(() -> again.adapter.getBlocks().items.size() == 2);
        assertEquals("[a.jpg]", names(again.adapter.getBlocks().items));

        // Moving the last scan time 5 hours back passes the 4-hour limit, so the next launch
        // rescans and finds b.jpg.
        Preferences.getInstance().putLong("me_last_sync_time", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(5));
        MeFragment later = fragment(launch(), MeFragment.class);
        waitFor(() -> later.adapter.getBlocks().items.size() == 2);
        assertEquals("[a.jpg, b.jpg]", names(later.adapter.getBlocks().items));
    }

    @Test
    public void fileTabAndDocumentsPageListReceivedDocumentsByExtension() throws Exception {
        files("tencent/QQfile_recv/report.pdf", "tencent/QQfile_recv/notes.docx", "tencent/MicroMsg/Download/sheet.xlsx",
                "Pictures/WeChat/a.jpg");
        MainActivity main = launch();
        FilteredListFragment fileTab = fragment(main, FilteredListFragment.class);
        // Three documents are expected; the image is not among them.
        waitFor(() -> fileTab.adapter.getBlocks().items.size() == 3);
        assertEquals(3, fileTab.adapter.getBlocks().items.size());

        MeFragment me = fragment(main, MeFragment.class);
        waitFor(() -> me.adapter.getBlocks().blocks.size() > 1);
        // The tile of type 420 carries an intent URI, and parsing it with flags 0 gives the intent
        // that opens FileManageActivity.
        Intent documents = Intent.parseUri(me.adapter.getBlocks().blocks.get(0).items.stream()
                .filter(t -> t.type == 420).findFirst().get().target().uri, 0);
        FileManageActivity page = Robolectric.buildActivity(FileManageActivity.class, documents).setup().get();
        ((ViewPager) page.findViewById(R.id.view_pager)).setCurrentItem(3);
        // Of the list fragments on the page, the one whose ext argument is pdf is picked.
        FilteredListFragment pdf = fragment(page, FilteredListFragment.class, "pdf");
        waitFor(() -> pdf.adapter.getBlocks().items.size() == 1);
        assertEquals("[report.pdf]", names(pdf.adapter.getBlocks().items));
    }

    private void files(String... paths) throws Exception {
        for (String path : paths) {
            File file = new File(Environment.getExternalStorageDirectory(), path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        // the folders are found when the app starts (here: again, as after a storage grant)
        FileConfig.reInit(app);
        // The wait lasts until the download folder path is set, which marks the folders as found.
        waitFor(() -> !FileConfig.DOWNLOAD_DIR_PATH.isEmpty());
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls up to 50 rounds. Each failed round runs waitFor with a condition that is never true,
     * about 60 × 50 ms = 3 s, so the search gives up after roughly 150 s. An optional ext narrows
     * the match to the fragment's ext argument.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type, String... ext) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && (ext.length == 0 || ext[0].equals(f.requireArguments().getString("ext")))) {
                    return type.cast(f);
                }
            }
            waitFor(() -> false);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String names(List<Item> items) {
        List<String> names = new ArrayList<>();
        for (Item item : items) names.add(new File(item.path).getName());
        names.sort(null);
        return names.toString();
    }

    /**
     * Waits up to about 3 s (60 × 50 ms) and returns without failing when the condition stays
     * false, leaving the verdict to the caller.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
