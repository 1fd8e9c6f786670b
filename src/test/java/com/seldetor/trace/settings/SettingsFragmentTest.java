/*
 * Drives the settings screen under Robolectric through the same dispatcher activity the main menu
 * uses. Each test checks that a user action reaches the stored preferences and shows on a later
 * screen. Switches are toggled and read back from Preferences. Files are seeded on external
 * storage so the advanced folder lists have known counts. A click on the language list and a touch
 * on the colour picker are simulated on their dialogs. Where loading is not finished when a call
 * returns, the tests poll with sleeps and idle the main looper.
 */
package com.seldetor.trace.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.preference.SwitchPreference;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.activity.MainActivity;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.theme.LineColorPicker;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class SettingsFragmentTest {

    /** The settings page as the main menu opens it. */
    static SettingsFragment open() {
        Intent intent = new Intent().putExtra("f_name", SettingsFragment.class.getName()).putExtra("title", "Settings");
        // setup() runs the activity through create, start and resume, so the fragment and its
        // preferences exist before findPreference is called.
        FragmentActivity activity = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void eachSwitchStoresItsPreference() {
        SettingsFragment settings = open();
        // Each pair is the preference key on the screen and the key Preferences stores it under.
        // Only keep_multi_select_mode differs: it is stored as keep_multi_select.
        String[][] keys = {{"delete_warning", "delete_warning"}, {"export_warning", "export_warning"},
                {"show_file_size", "show_file_size"}, {"hide_export_files", "hide_export_files"},
                {"keep_multi_select_mode", "keep_multi_select"}, {"open_float_buttons", "open_float_buttons"}};
        for (String[] key : keys) {
            SwitchPreference sp = settings.findPreference(key[0]);
            // The target is the opposite of the current state, so the check holds whatever the
            // default is.
            boolean on = !sp.isChecked();
            sp.performClick();
            assertEquals(key[0], on, sp.isChecked());
            // The fallback passed is !on, so the assertion can pass only if a value was really
            // written.
            assertEquals(key[0], on, Preferences.getInstance().getBoolean(key[1], !on));
        }
        // the floating buttons, now on, show on the main page
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This relies on open_float_buttons being off by default, because the loop flips the
        // switch rather than setting it on.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fam).getVisibility());
    }

    @Test
    public void advancedEntriesListTheFilesOfTheirFolders() throws Exception {
        // Storage permissions are granted first, so code that checks them before reading external
        // storage can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File account = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/0123456789abcdef0123456789abcdef");
        // The expected counts below are 3 images from the three image files and 1 avatar from the
        // two avatar files. They are 3 emoji from the four emoji files, so the lists must leave
        // out .nomedia and one emoji file.
        for (String name : new String[]{"image2/1a/a.jpg", "image2/1b/b", "image2/c.jpg", "emoji/x_cover", "emoji/y_cover",
                "emoji/z_cover", "emoji/x", "avatar/7f/user_hd", "avatar/.nomedia"}) {
            File file = new File(account, name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        FileConfig.reInit(RuntimeEnvironment.getApplication());
        // Waits up to 50 × 100 ms = 5 s for FileConfig to fill WECHAT_AVATAR_PATH after reInit.
        for (int i = 0; i < 50 && FileConfig.WECHAT_AVATAR_PATH.isEmpty(); i++) Thread.sleep(100);

        SettingsFragment settings = open();
        settings.findPreference("advance_settings").performClick();
        // Robolectric records a started activity rather than launching it, so the next screen is
        // built from the recorded intent.
        FragmentActivity advanced = Robolectric.buildActivity(DispatcherActivity.class,
                shadowOf(settings.requireActivity()).getNextStartedActivity()).setup().get();
        // Each row is the entry's view id, the string expected as the grid's toolbar title, and
        // the expected item count.
        int[][] entries = {{R.id.item_wechat_conv_images, R.string.wechat_conv_images, 3},
                {R.id.item_wechat_avatars, R.string.wechat_avatars, 1}, {R.id.item_wechat_emoji, R.string.wechat_emoji, 3}};
        for (int[] entry : entries) {
            advanced.findViewById(entry[0]).performClick();
            FragmentActivity grid = Robolectric.buildActivity(DispatcherActivity.class,
                    shadowOf(advanced).getNextStartedActivity()).setup().get();
            RecyclerView list = grid.findViewById(R.id.recycler_view);
            // Sleeping and idling the main looper lets results posted to the main thread reach the
            // adapter, for up to 5 s per entry.
            for (int i = 0; i < 50 && list.getAdapter().getItemCount() == 0; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(grid.getString(entry[1]), ((Toolbar) grid.findViewById(R.id.title_bar)).getTitle().toString());
            assertEquals(entry[2], list.getAdapter().getItemCount());
        }
    }

    @Test
    public void chosenLanguageIsStoredAndApplied() {
        SettingsFragment settings = open();
        settings.findPreference("language").performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);   // English
        ShadowLooper.idleMainLooper();
        // The stored language is the clicked list position, 3.
        assertEquals(3, SecurePreferences.instance().getLanguage());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The MainActivity is built after the choice, so this checks the locale applied from
        // storage when an activity is created.
        assertEquals(Locale.ENGLISH, main.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void pickedThemeColourIsStored() {
        SettingsFragment settings = open();
        settings.findPreference("theme_color").performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        LineColorPicker shades = DialogCustomViewExtKt.getCustomView(dialog).findViewById(R.id.color_picker_secondary);
        // Gives the picker a 900 × 100 size. Without a layout its width is 0, and a touch cannot
        // map to a shade.
        shades.layout(0, 0, 900, 100);
        long t = SystemClock.uptimeMillis();
        shades.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 880, 50, 0));
        int picked = shades.getColor();
        assertNotEquals(ThemeManager.getInstance().getPrimaryColor(), picked);
        // The colour is saved only once the positive button is pressed.
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(picked, Preferences.getInstance().getInt("primary_color", 0));
        assertEquals(picked, ThemeManager.getInstance().getPrimaryColor());
        View actionBar = settings.requireActivity().findViewById(androidx.appcompat.R.id.action_bar);
        // The cast needs the action bar's background to be a ColorDrawable.
        assertEquals(picked, ((android.graphics.drawable.ColorDrawable) actionBar.getBackground()).getColor());
    }
}
