/*
 * Drives the main page's filter dialog end to end under Robolectric. Images of known sizes are
 * written into a cache folder on the emulated external storage, the main activity is launched, and
 * the listing is narrowed with a custom size range; later an extra source of chat images is turned
 * on. Each check reads file names off the bound item views of the current page, so the assertions
 * follow what is on screen. Files must exist and FileConfig.reInit must run before the activity
 * starts or the menu is used, because the folders are found at that point.
 */
package com.seldetor.trace.filter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.MainActivity;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FilterDialogFragmentTest {

    @Test
    public void aSizeRangeHidesTheImagesOutsideIt() throws Exception {
        // Storage permissions and the stored folder-access flag are set first, so the scan runs
        // without asking for access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences.getInstance().putBoolean("grant_saf_android_data", true);
        // A stored tab order; the first check after launch shows that the page current at start
        // lists these images.
        Preferences.getInstance().putString("tabs", "[0, 4, 1, 2, 3]");
        File dir = new File(Environment.getExternalStorageDirectory(), "tencent/MobileQQ/diskcache");
        dir.mkdirs();
        // Sizes 40, 60 and 200 KB straddle the 50-100 KB range used below: 40 × 1024 = 40960 bytes
        // falls under it and 204800 lies above it, so only 61440 bytes lies inside.
        for (int kb : new int[]{40, 60, 200}) {
            try (FileOutputStream os = new FileOutputStream(new File(dir, kb + ".jpg"))) {
                os.write(new byte[kb * 1024]);
            }
        }
        FileConfig.reInit(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Scanning runs on real background threads, so the test sleeps and drains the main looper
        // for about 2 s (20 × 100 ms) before reading the list.
        idle(20);
        // Names are sorted as strings, which puts 200.jpg before 40.jpg.
        assertEquals(Arrays.asList("200.jpg", "40.jpg", "60.jpg"), listedNames(main));

        // the image tab's own size choices: a custom range of 50-100 KB, applied to this tab
        shadowOf(main).clickMenuItem(R.id.action_filter);
        ShadowLooper.idleMainLooper();
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The option is found by its shown text; the text view itself does not take clicks, so the
        // loop climbs to the first clickable ancestor, the row that handles the tap.
        View custom = find(filter.getWindow().getDecorView(), "自定义");
        while (!custom.isClickable()) custom = (View) custom.getParent();
        custom.performClick();
        // Clicking the option opens a second dialog for the range input, which becomes the latest
        // dialog; it is confirmed before the filter dialog itself.
        MaterialDialog range = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogInputExtKt.getInputField(range).setText("50-100");
        DialogActionExtKt.getActionButton(range, WhichButton.POSITIVE).performClick();
        DialogActionExtKt.getActionButton(filter, WhichButton.POSITIVE).performClick();
        idle(20);
        assertEquals(Arrays.asList("60.jpg"), listedNames(main));

        // the extra sources: cached chat images are listed once chosen
        File chat = new File(Environment.getExternalStorageDirectory(),
                "tencent/MicroMsg/0123456789abcdef0123456789abcdef/image2/3f/a1");
        // A 70 KB file, inside the range that is still applied, so it joins 60.jpg once the source
        // is on.
        chat.mkdirs();
        try (FileOutputStream os = new FileOutputStream(new File(chat, "chat.jpg"))) {
            os.write(new byte[70 * 1024]);
        }
        // reInit runs again so the newly created folder is found before the dialog is reopened.
        FileConfig.reInit(RuntimeEnvironment.getApplication());
        shadowOf(main).clickMenuItem(R.id.action_filter);
        ShadowLooper.idleMainLooper();
        filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        View cached = find(filter.getWindow().getDecorView(), main.getString(R.string.scan_cached_chat_images));
        while (!cached.isClickable()) cached = (View) cached.getParent();
        cached.performClick();
        DialogActionExtKt.getActionButton(filter, WhichButton.POSITIVE).performClick();
        // A longer wait of about 3 s (30 × 100 ms) gives the rescan with the extra source time to
        // finish.
        idle(30);
        assertEquals(Arrays.asList("60.jpg", "chat.jpg"), listedNames(main));
    }

    private static List<String> listedNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        collect(main.getCurrentFragment().getView(), names);
        names.sort(null);
        return names;
    }

    private static void collect(View view, List<String> names) {
        // Counts a view only when it carries both an Item tag and a value under item_tag_holder;
        // the walk is depth first over the whole page.
        if (view.getTag() instanceof Item && view.getTag(R.id.item_tag_holder) != null) {
            names.add(new File(((Item) view.getTag()).path).getName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), names);
        }
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so a styled CharSequence still matches; the first
        // match in depth-first order wins, and null comes back when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }
}
