/*
 * One end-to-end test of the Me tab. It grants storage permissions, registers a package named
 * com.tencent.mm, writes small files into the folders the scanners read, rebuilds FileConfig and
 * opens MainActivity. open clicks a tile found by its title and builds whatever activity that
 * click started. list waits until the page's index-th SimpleChannelFragment has items, then
 * returns their file names sorted. waitFor polls with real sleeps and looper idling because
 * scanning and page loading are asynchronous; after about 3 s it gives up without failing, leaving
 * the failure to the next assertion.
 */
package com.seldetor.trace.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.MainActivity;
import com.seldetor.trace.app.AppManageFragment;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Me tab's tiles open the channel pages, each listing what its scanner finds.
 */
@RunWith(AppTestRunner.class)
public class ChannelFragmentTest {

    @Test
    public void tilesOpenChannelPagesListingWhatTheirScannerFinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // Files in this account folder's image and finder/image sub-folders feed the Official
        // accounts and Channels pages.
        String account = "tencent/MicroMsg/0123456789abcdef0123456789ab/";
        for (String path : new String[]{"Pictures/WeChat/a.jpg", "DCIM/Screenshots/shot.png", "Download/x.apk",
                "Download/notes.txt", "Download/Telegram/z.zip", account + "image/oa.jpg", account + "finder/image/f.jpg"}) {
            File file = new File(Environment.getExternalStorageDirectory(), path);
            file.getParentFile().mkdirs();
            // Each file gets three bytes, so none of them is empty.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        // FileConfig is rebuilt after the files exist, then the test waits until it knows two
        // download folders: Download and its Telegram sub-folder.
        FileConfig.reInit(app);
        waitFor(() -> FileConfig.DOWNLOAD_DIR_PATH.size() == 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tiles appear asynchronously, so the test waits for one of them by title.
        waitFor(() -> find(main.getWindow().getDecorView(), "Screenshots") != null);

        // a tile that names no app gets its icon by its type
        assertNotNull(((ImageView) ((View) find(main.getWindow().getDecorView(), "APK").getParent()).findViewById(R.id.image)).getDrawable());
        assertEquals("[shot.png]", list(open(main, "Screenshots"), 0));
        assertEquals("[x.apk]", list(open(main, "APK"), 0));
        assertEquals("[oa.jpg]", list(open(main, "Official accounts"), 0));
        assertEquals("[f.jpg]", list(open(main, "Channels"), 0));
        // the download page has a tab per download folder: the folder itself (with its sub-folders), Telegram
        Activity downloads = open(main, "Downloads");
        // The first tab includes sub-folders, which is why z.zip shows up in both tabs.
        assertEquals("[notes.txt, x.apk, z.zip]", list(downloads, 0));
        assertEquals("[z.zip]", list(downloads, 1));

        Activity apps = open(main, "Apps");
        assertTrue(((FragmentActivity) apps).getSupportFragmentManager().getFragments().get(0) instanceof AppManageFragment);
    }

    private static Activity open(Activity main, String tile) throws Exception {
        ((View) find(main.getWindow().getDecorView(), tile).getParent()).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The activity class is loaded by name from the intent, so one helper opens any page type.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /**
     * Names of the files the page's index-th channel list shows.
     */
    private static String list(Activity page, int index) throws Exception {
        List<SimpleChannelFragment> lists = new ArrayList<>();
        waitFor(() -> {
            // The list is cleared on each poll because the fragments may not all exist yet.
            lists.clear();
            for (Fragment f : ((FragmentActivity) page).getSupportFragmentManager().getFragments()) {
                if (f instanceof SimpleChannelFragment) lists.add((SimpleChannelFragment) f);
            }
            return lists.size() > index && !lists.get(index).getAdapter().getBlocks().items.isEmpty();
        });
        List<String> names = new ArrayList<>();
        for (Item item : lists.get(index).getAdapter().getBlocks().items) names.add(new File(item.path).getName());
        // Sorting by natural order makes the result independent of the scan order.
        names.sort(null);
        return names.toString();
    }

    private static TextView find(View view, String text) {
        // Only views with id title_tv count. contentEquals compares the text against a
        // CharSequence, even if it is styled.
        if (view instanceof TextView && view.getId() == R.id.title_tv && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
