package com.seldetor.trace.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.theme.LineColorPicker;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class SettingsFragmentTest {

    /** The settings page as the main menu opens it. */
    static SettingsFragment open() {
        Intent intent = new Intent().putExtra("f_name", SettingsFragment.class.getName()).putExtra("title", "Settings");
        FragmentActivity activity = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void eachSwitchStoresItsPreference() {
        SettingsFragment settings = open();
        String[][] keys = {{"delete_warning", "delete_warning"}, {"export_warning", "export_warning"},
                {"show_file_size", "show_file_size"}, {"hide_export_files", "hide_export_files"},
                {"keep_multi_select_mode", "keep_multi_select"}};
        for (String[] key : keys) {
            SwitchPreference sp = settings.findPreference(key[0]);
            boolean on = !sp.isChecked();
            sp.performClick();
            assertEquals(key[0], on, sp.isChecked());
            assertEquals(key[0], on, Preferences.getInstance().getBoolean(key[1], !on));
        }
    }

    @Test
    public void pickedThemeColourIsStored() {
        SettingsFragment settings = open();
        settings.findPreference("theme_color").performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        LineColorPicker shades = DialogCustomViewExtKt.getCustomView(dialog).findViewById(R.id.color_picker_secondary);
        shades.layout(0, 0, 900, 100);
        long t = SystemClock.uptimeMillis();
        shades.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 880, 50, 0));
        int picked = shades.getColor();
        assertNotEquals(ThemeManager.getInstance().getPrimaryColor(), picked);
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(picked, Preferences.getInstance().getInt("primary_color", 0));
        assertEquals(picked, ThemeManager.getInstance().getPrimaryColor());
        View actionBar = settings.requireActivity().findViewById(androidx.appcompat.R.id.action_bar);
        assertEquals(picked, ((android.graphics.drawable.ColorDrawable) actionBar.getBackground()).getColor());
    }
}
