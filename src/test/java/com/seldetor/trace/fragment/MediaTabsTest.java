/*
 * Tests the image and video tabs of the main page, the more page of a block, and the gallery, on
 * files written to the emulated external storage with chosen sizes and times. Each test creates
 * files with make and starts the main activity through startMain, which re-reads the folders and
 * waits until both tabs finish their background scans. The tests then read a tab's blocks as a
 * compact string, or lay out the list to tap cells. Taps only record started intents, which the
 * tests launch by hand to check the next page; deletes are checked both on disk and in the tab
 * after it reloads.
 */
package com.seldetor.trace.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.activity.GalleryActivity;
import com.seldetor.trace.activity.MainActivity;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * The image and video tabs from the main page: what the scanners find under the WeChat and QQ
 * folders, the "more" page of a block and the gallery.
 */
@RunWith(AppTestRunner.class)
public class MediaTabsTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /** The video folder of a WeChat account: video thumbnails are images of the image tab. */
    private static final String WX = "tencent/MicroMsg/0123456789abcdef0123456789abcdef/video/";
    private File root;
    /**
     * Kept so a test can pause and later resume the main page around the gallery.
     */
    private ActivityController<MainActivity> mainPage;

    @Before
    public void setUp() {
        root = Environment.getExternalStorageDirectory();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void imageTabGroupsImagesByDayAndMoreListsTheWholeBlock() throws Exception {
        make(WX + "a.jpg", noon(0), 40);
        make(WX + "tiny.jpg", noon(0), 1);
        make(WX + "v.mp4", noon(0), 40);
        make("tencent/MobileQQ/diskcache/q1", noon(3), 40);
        // Fourteen images on one day, one minute apart and newest at noon, so the block holds more
        // items than it shows as cells.
        for (int i = 0; i < 14; i++) make(WX + "t" + i + ".jpg", noon(6) - i * 60000L, 40);
        // the folders are read again after a storage permission or folder access grant
        FileConfig.reInit(RuntimeEnvironment.getApplication());
        MainActivity main = startMain();
        ImageFragment tab = tab(main, ImageFragment.class);

        // today's WeChat image, the QQ cache file 3 days ago, the 14 WeChat images 6 days ago;
        // the 1 KB image is under the 32 KB minimum and the video is no image
        assertEquals("0/105/100x1 3/204/200x1 6/105/100x14 ", blocks(tab));
        // Position 2 is the block from 6 days ago, third in the expected order.
        RecyclerView block = blockList(tab, 2);
        // Twelve cells for fourteen images: eleven images plus a last cell marked +3, since 14 −
        // 11 = 3.
        assertEquals(12, block.getChildCount());
        assertEquals("+3", ((TextView) block.getChildAt(11).findViewById(R.id.tips)).getText().toString());

        tap(block.getChildAt(11));
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(GridFragment.class.getName(), more.getStringExtra("f_name"));
        // The started intent names GridFragment for DispatcherActivity; building it shows the
        // whole block, all 14 images.
        DispatcherActivity page = Robolectric.buildActivity(DispatcherActivity.class, more).setup().get();
        RecyclerView grid = page.findViewById(R.id.recycler_view);
        assertEquals(14, grid.getAdapter().getItemCount());
    }

    @Test
    public void galleryOpensAtTheTappedImageAndActsOnIt() throws Exception {
        make(WX + "a.jpg", noon(0), 40);
        make("tencent/MobileQQ/diskcache/q1", noon(3), 40);
        File t0 = make(WX + "t0.jpg", noon(6), 40);
        File t1 = make(WX + "t1.jpg", noon(6) - 60000, 40);
        MainActivity main = startMain();
        ImageFragment tab = tab(main, ImageFragment.class);

        // The first cell of the 6-days block is t0, the newer of its two images.
        tap(blockList(tab, 2).getChildAt(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        // The main page is paused while the gallery is in front and resumed afterwards, where it
        // is expected to reload.
        mainPage.pause();
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, open).setup();
        GalleryActivity gallery = controller.get();
        ViewPager2 pager = gallery.findViewById(R.id.gallery_viewpager);
        // The gallery holds all four images of the tab, newest first: a.jpg, q1, t0, t1, so t0
        // opens at index 2.
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(2, pager.getCurrentItem());
        assertTrue(gallery.getTitle().toString().startsWith(Tools.getTimeStamp(t0.lastModified())));

        clickMenu(gallery, R.string.details);
        assertEquals("t0.jpg", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        clickMenu(gallery, R.string.send);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
        clickMenu(gallery, R.string.export);
        // Export runs in the background; the wait lasts until exactly one file is in the export
        // folder.
        waitUntil(() -> new File(FileConfig.EXPORT_DIR_PATH).list() != null && new File(FileConfig.EXPORT_DIR_PATH).list().length == 1);
        assertTrue(new File(FileConfig.EXPORT_DIR_PATH).list()[0].endsWith("_t0.jpg"));

        clickMenu(gallery, R.string.delete);
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        // the next image takes the deleted one's place, and the title tells of it
        assertEquals(3, pager.getAdapter().getItemCount());
        assertTrue(gallery.getTitle().toString().startsWith(Tools.getTimeStamp(t1.lastModified())));
        controller.pause().stop().destroy();
        mainPage.resume();
        // Back on the main page, the tab is expected to reload to the three remaining images.
        waitUntil(() -> tab.adapter.getBlocks().items.size() == 3);
        assertFalse(t0.exists());
    }

    @Test
    public void videoTabGroupsVideosAndRescansOnRefresh() throws Exception {
        make(WX + "v1.mp4", noon(0), 40);
        make("tencent/MobileQQ/shortvideo/x/s0.mp4", noon(3), 40);
        // A file under the thumbs folder is not expected to be listed, since block 3 holds one
        // video only.
        make("tencent/MobileQQ/shortvideo/thumbs/s0.mp4", noon(3), 40);
        MainActivity main = startMain();
        ImagePageFragment tab = tab(main, ImagePageFragment.class);
        assertEquals("0/103/100x1 3/202/200x1 ", blocks(tab));

        // A video tap opens an outside viewer through ACTION_VIEW with a video MIME type instead
        // of the gallery.
        tap(blockList(tab, 0).getChildAt(0));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());

        // the image tab was scanned just now, the video tab more than 5 s ago: the video tab rescans
        make(WX + "v2.mp4", noon(0), 40);
        Preferences.getInstance().putLong("pic_last_sync_time", System.currentTimeMillis());
        Preferences.getInstance().putLong("video_last_sync_time", System.currentTimeMillis() - 10000);
        // onRefresh is called directly; the wait lasts until the new video is counted, 3 items in
        // all.
        tab.onRefresh();
        waitUntil(() -> tab.adapter.getBlocks().items.size() == 3);
        assertEquals("0/103/100x2 3/202/200x1 ", blocks(tab));
    }

    @Test
    public void videoCachedInTwoFoldersIsListedOnce() throws Exception {
        make(WX + "v1.mp4", noon(0), 40);
        // The same file name in the account folder and in vproxy, both dated today, yields one
        // item.
        make("tencent/MicroMsg/vproxy/v1.mp4", noon(0), 40);
        assertEquals("0/103/100x1 ", blocks(tab(startMain(), ImagePageFragment.class)));
    }

    @Test
    public void videoMorePageDeletesTheSelectedVideos() throws Exception {
        make(WX + "v1.mp4", noon(0), 40);
        // Thirteen short videos, one second apart and all 3 days ago, form block 1.
        for (int i = 0; i < 13; i++) make("tencent/MobileQQ/shortvideo/x/s" + i + ".mp4", noon(3) - i * 1000L, 40);
        MainActivity main = startMain();
        ImagePageFragment tab = tab(main, ImagePageFragment.class);

        // Cell 11 is the last shown cell of the block, the one that opens the more page.
        tap(blockList(tab, 1).getChildAt(11));
        Intent more = shadowOf(main).getNextStartedActivity();
        // The more page receives the block type through the f_args bundle; 1 is the expected
        // value.
        assertEquals(1, more.getBundleExtra("f_args").getInt("type"));
        DispatcherActivity page = Robolectric.buildActivity(DispatcherActivity.class, more).setup().get();
        RecyclerView grid = page.findViewById(R.id.recycler_view);
        assertEquals(13, grid.getAdapter().getItemCount());

        // A long click starts selection; the select button and delete then remove all 13, as the
        // empty grid and folder show.
        grid.getChildAt(0).performLongClick();
        page.findViewById(R.id.select_btn_iv).performClick();
        clickMenu(page, R.string.delete);
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        waitUntil(() -> grid.getAdapter().getItemCount() == 0);
        assertEquals(0, new File(root, "tencent/MobileQQ/shortvideo/x").list().length);
        waitUntil(() -> tab.adapter.getBlocks().items.size() == 1);
        assertEquals("0/103/100x1 ", blocks(tab));
    }

    @Test
    public void emptyFoldersShowTheEmptyState() throws Exception {
        assertTrue(new File(root, WX).mkdirs() && new File(root, "tencent/MobileQQ/shortvideo").mkdirs());
        MainActivity main = startMain();
        for (BaseListFragment tab : new BaseListFragment[]{tab(main, ImageFragment.class), tab(main, ImagePageFragment.class)}) {
            ViewGroup page = (ViewGroup) tab.getView();
            // With empty folders, the first child is hidden and the second shows the no-content
            // text.
            assertEquals(View.GONE, page.getChildAt(0).getVisibility());
            assertEquals(tab.getString(R.string.no_content), ((TextView) page.getChildAt(1)).getText().toString());
        }
    }

    private File make(String path, long time, int kb) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[kb * 1024]);
        }
        // The time is set after writing, because writing would change it.
        file.setLastModified(time);
        return file;
    }

    /** Noon of the day daysAgo days before today. */
    private static long noon(int daysAgo) {
        Calendar c = Calendar.getInstance();
        // Only hours and minutes are set, so seconds and milliseconds keep their current values;
        // subtracting whole days moves to the same clock time on earlier days.
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis() - daysAgo * DAY;
    }

    /** Starts the main page once the files are in place, as a phone that has them would. */
    private MainActivity startMain() throws InterruptedException {
        // reInit comes first so the folders made by the test are found before the activity starts.
        FileConfig.reInit(RuntimeEnvironment.getApplication());
        mainPage = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainPage.get();
        for (Class<? extends BaseListFragment> type : new Class[]{ImageFragment.class, ImagePageFragment.class}) {
            BaseListFragment tab = tab(main, type);
            // The presenter is an AsyncTask; once both tabs report FINISHED, the first scan
            // results are in their adapters.
            waitUntil(() -> tab.presenter != null && tab.presenter.getStatus() == AsyncTask.Status.FINISHED);
        }
        return main;
    }

    private static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // An absent tab fails at once instead of returning null.
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static String blocks(BaseListFragment tab) {
        StringBuilder text = new StringBuilder();
        for (Block b : tab.adapter.getBlocks().blocks) {
            // Each block prints as before/type/category x count plus a space; for example,
            // 0/105/100x1 is a single item in a block with before 0.
            text.append(b.before).append('/').append(b.type).append('/').append(b.category).append('x').append(b.items.size()).append(' ');
        }
        return text.toString();
    }

    /** The cells of the block at this position, laid out on a tall screen. */
    private static RecyclerView blockList(BaseListFragment tab, int position) {
        // The list is measured and laid out by hand, 1080 px wide and up to 20000 px tall, so
        // every block in these tests gets a view and a child index matches the block position.
        RecyclerView list = tab.getView().findViewById(androidx.preference.ktx.R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(position).findViewById(R.id.item_recycler_view);
    }

    /** A tap on a cell, away from its check box. */
    private static void tap(View cell) {
        // Only an ACTION_UP at (0, 0) is sent, straight to the cell's own onTouchEvent.
        cell.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void clickMenu(Activity activity, int title) {
        // Idling before the lookup lets the menu appear; the click goes to the text's parent, and
        // idling afterwards runs whatever the click posts.
        ShadowLooper.idleMainLooper();
        View text = find(activity.getWindow().getDecorView(), activity.getString(title));
        ((View) text.getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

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

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Waits up to about 10 s (200 × 50 ms), draining the main looper between sleeps, then
        // fails with "timed out".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
