/*
 * Drives the export feature through the real UI. Files are written to storage, MainActivity and
 * ExportActivity are built, and list items are found by the Item tags on their views. Items are
 * long-pressed to select them, toolbar buttons are clicked, and each confirm dialog is accepted
 * only after its message is checked. The assertions look at the files on disk and at the paths the
 * list still shows. The activities do their work through the main looper, so every step is
 * followed by idle, which sleeps and drains the looper several times.
 */
package com.seldetor.trace.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.MainActivity;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.export.ExportActivity;
import com.seldetor.trace.export.MediaListFragment;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class FileActionsTest {

    @Before
    public void setUp() {
        // Storage permissions are granted before each test, so the activities' permission checks
        // succeed without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences.getInstance().putBoolean("grant_saf_android_data", true);
        // the file tab first
        Preferences.getInstance().putString("tabs", "[2, 4, 0, 1, 3]");
    }

    @Test
    public void exportCopiesTheSelectionAndMyExportsListsIt() throws Exception {
        File exportDir = new File(FileConfig.EXPORT_DIR_PATH);
        write(new File(Environment.getExternalStorageDirectory(), "tencent/QQfile_recv/a.jpg"));
        // FileConfig is re-initialised only after the file exists on disk and before MainActivity
        // is built.
        FileConfig.reInit(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // About 2 seconds of sleeping and draining lets the list fill before the first long-press.
        idle(20);

        // select it, then none: exporting nothing copies nothing
        longPress(main, "a.jpg");
        main.findViewById(R.id.select_btn_iv).performClick();
        main.findViewById(R.id.action_export).performClick();
        idle(10);
        // File.list returns null for a missing folder, so this line also needs the export folder
        // to exist.
        assertEquals(0, exportDir.list().length);

        // with the warning on, the export waits for the confirm dialog
        Preferences.getInstance().putBoolean("export_warning", true);
        longPress(main, "a.jpg");
        main.findViewById(R.id.action_export).performClick();
        // The expected text is the string resource with %d replaced by the selection count, 1.
        // confirm fails if the dialog says anything else, and otherwise presses its positive
        // button.
        confirm(main.getString(R.string.export_x_tips).replace("%d", "1"));
        idle(10);
        String[] exported = exportDir.list();
        assertEquals(1, exported.length);
        // Only the ending is checked, because the exported name carries a prefix before _a.jpg
        // that the test does not fix.
        assertTrue(exported[0].endsWith("_a.jpg"));

        // the snackbar's "View" opens My exports, which lists the file under Images
        main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Robolectric records the started intent but does not launch it, so ExportActivity is
        // built from that recorded intent.
        ExportActivity exports = Robolectric.buildActivity(ExportActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle(10);
        // Exactly one path may be listed, and it must be the copy in the export folder, not the
        // source file.
        assertEquals(Arrays.asList(new File(exportDir, exported[0]).getPath()), listedPaths(exports));
        // a tab with nothing exported stops its spinner and shows its empty state
        for (Fragment page : exports.getSupportFragmentManager().getFragments()) {
            // Pages are picked by their type argument. isShown is false when the view or any
            // ancestor is not visible, so the assertion fails only if the swipe view is actually
            // on screen.
            if (page instanceof MediaListFragment && page.getArguments().getInt("type") == 1001) {
                assertFalse(page.getView().findViewById(R.id.swipe).isShown());
            }
        }
    }

    @Test
    public void myExportsRenamesSendsAndDeletes() throws Exception {
        File exportDir = new File(FileConfig.EXPORT_DIR_PATH);
        // The three files are written before any activity is built, so they are on disk before the
        // first listing.
        File x = write(new File(exportDir, "x.jpg"));
        File y = write(new File(exportDir, "y.jpg"));
        File w = write(new File(exportDir, "w.jpg"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens My exports through the options menu item; the intent this starts is then used to
        // build ExportActivity.
        shadowOf(main).clickMenuItem(R.id.action_show_export);
        ExportActivity exports = Robolectric.buildActivity(ExportActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle(10);

        // Matching here uses the full path, and only this file's path ends with it.
        longPress(exports, x.getPath());
        exports.findViewById(R.id.action_info).performClick();
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) info.findViewById(R.id.title)).setText("z.jpg");
        DialogActionExtKt.getActionButton(info, WhichButton.POSITIVE).performClick();
        assertFalse(x.exists());
        assertTrue(new File(exportDir, "z.jpg").exists());

        longPress(exports, y.getPath());
        exports.findViewById(R.id.action_send).performClick();
        // The started intent wraps the actual send intent in EXTRA_INTENT, so the type and stream
        // are checked on the inner intent.
        Intent send = shadowOf(exports).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // The file is shared as a content URI rather than as a file path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        longPress(exports, y.getPath());
        exports.findViewById(R.id.action_delete).performClick();
        confirm(exports.getString(R.string.delete_x_tips).replace("%d", "1"));
        idle(10);
        assertFalse(y.exists());
        // The deleted file must be gone from the disk and from the list.
        assertFalse(listedPaths(exports).contains(y.getPath()));

        // a second delete on the one-block page leaves the rest listed
        longPress(exports, w.getPath());
        exports.findViewById(R.id.action_delete).performClick();
        confirm(exports.getString(R.string.delete_x_tips).replace("%d", "1"));
        idle(10);
        // Of x (now z), y and w, only z is left once y and w are deleted, so exactly one path
        // remains.
        assertEquals(1, listedPaths(exports).size());
    }

    private static File write(File file) throws Exception {
        // Missing parent folders are created. Each file's content is its own name as bytes, so no
        // file is empty.
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(file.getName().getBytes());
        }
        return file;
    }

    /**
     * Long-presses the list item whose path ends with the given text (the file tab shows names).
     */
    private static void longPress(Activity activity, String path) throws Exception {
        for (View view : itemViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Views are taken in view-tree order, and the first whose Item path ends with the
            // given text is pressed.
            if (((Item) view.getTag()).path.endsWith(path)) {
                view.performLongClick();
                // Three idle rounds let the selection take effect before the caller's next click.
                idle(3);
                return;
            }
        }
        // Fails at once when nothing matches, rather than letting a later click run with no
        // selection.
        throw new AssertionError("not listed: " + path);
    }

    private static List<String> listedPaths(Activity activity) {
        List<String> paths = new ArrayList<>();
        for (View view : itemViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            paths.add(((Item) view.getTag()).path);
        }
        return paths;
    }

    private static List<View> itemViews(View view, List<View> found) {
        // A view counts as a list item only when it has both an Item as its plain tag and a tag
        // under R.id.item_tag_holder.
        if (view.getTag() instanceof Item && view.getTag(R.id.item_tag_holder) != null) found.add(view);
        // Descends into every child whatever its visibility, so items on pages not currently shown
        // are searched and listed too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) itemViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static void confirm(String message) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Finds the message view by the dialog library's own id. assertNotNull fails first when
        // the latest dialog has no message.
        TextView text = dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        assertNotNull(text);
        assertEquals(message, text.getText().toString());
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
    }

    /**
     * Each round sleeps 100 ms of real time and then runs what is due on the main looper. The
     * sleep gives work on other threads time to post its results.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }
}
