/*
 * Drives DialogHelper's shared dialogs on a plain AppCompatActivity and records all they report
 * into calls. SimpleCallback values are stored as strings, confirms as "confirm", onSelect's first
 * value plus its third when present, and EventMessage types from EventBus. The test registers
 * itself with the default EventBus before each test and unregisters afterwards, so events from one
 * test do not reach another. Most tests fill in a dialog's input or view, press a button through
 * DialogActionExtKt, and compare calls and the stored Preferences.
 */
package com.seldetor.trace.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.action.SimpleCallback;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.model.Range;
import com.seldetor.trace.theme.LineColorPicker;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DialogHelperTest {
    private AppCompatActivity activity;
    private final List<Object> calls = new ArrayList<>();
    private final SimpleCallback callback = new SimpleCallback() {
        @Override
        public void onValue(Object value) {
            // toString lets typed text be compared as a String.
            calls.add(value.toString());
        }

        @Override
        public void onConfirm() {
            calls.add("confirm");
        }

        @Override
        public void onSelect(Object... values) {
            // In the activation code test this gives -1 then "KEY-1" for the positive button, and
            // only the code for the other two buttons.
            calls.add(values[0]);
            if (values.length > 2) calls.add(values[2].toString());
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventMessage event) {
        calls.add(event.type);
    }

    private static MaterialDialog latest() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(MaterialDialog dialog, WhichButton button) {
        DialogActionExtKt.getActionButton(dialog, button).performClick();
    }

    @Test
    public void confirmDialogsCallBackTheButtonPressed() {
        DialogHelper helper = DialogHelper.getShared();
        // With an empty message no dialog is shown, which the next line checks.
        helper.showConfirmWithCallback(activity, "Delete", "", "OK", "delete", callback);
        assertNull(ShadowDialog.getLatestDialog());
        helper.showConfirmWithCallback(activity, "Delete", "Delete 3 files?", "OK", "delete", callback);
        click(latest(), WhichButton.POSITIVE);

        // activation code: -1 ok with the key typed, -2 cancel, -3 neutral; it stays open
        MaterialDialog code = helper.showActiveCodeDialog(activity, "Enter your key", "Buy", false, callback);
        DialogInputExtKt.getInputField(code).setText("KEY-1");
        click(code, WhichButton.POSITIVE);
        click(code, WhichButton.NEGATIVE);
        click(code, WhichButton.NEUTRAL);
        // The activation dialog is still open after all three buttons.
        assertTrue(code.isShowing());
        assertEquals(Arrays.asList("confirm", -1, "KEY-1", -2, -3), calls);
    }

    @Test
    public void inputDialogHandsOnTheTypedText() {
        DialogHelper.getShared().showHintInputDialog(activity, "Remark", "OK", callback);
        DialogInputExtKt.getInputField(latest()).setText("Mom");
        click(latest(), WhichButton.POSITIVE);
        assertEquals(Arrays.asList("Mom", "confirm"), calls);
    }

    @Test
    public void rangeDialogParsesMinMaxAndRejectsABadRange() {
        Range range = new Range(0, 100);
        // "10-200" is accepted, and its callback fires and the range is updated in place to
        // 10..200. "10-x" and "300" are rejected, each with a toast. That gives one callback and
        // two toasts.
        for (String input : new String[]{"10-200", "10-x", "300"}) {
            DialogHelper.getShared().showRangeDialog(activity, range, value -> calls.add(value.start + ".." + value.end));
            DialogInputExtKt.getInputField(latest()).setText(input);
            click(latest(), WhichButton.POSITIVE);
        }
        assertEquals(Arrays.asList("10..200"), calls);
        assertEquals(10, range.start);
        assertEquals(200, range.end);
        assertEquals(activity.getString(R.string.range_input_err), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void fileInfoShowsSizeAndRenames() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "note.txt");
        // 2048 zero bytes are shown as "2 KB".
        Files.write(file.toPath(), new byte[2048]);
        DialogHelper.getShared().showFileInfoDialog(activity, file.getPath(), 0);
        MaterialDialog dialog = latest();
        assertEquals("2 KB", ((TextView) dialog.findViewById(R.id.size)).getText().toString());
        EditText name = dialog.findViewById(R.id.title);
        assertEquals("note.txt", name.getText().toString());
        name.setText("renamed.txt");
        // The positive button renames the file in the same folder to the edited name.
        click(dialog, WhichButton.POSITIVE);
        assertFalse(file.exists());
        assertTrue(new File(file.getParentFile(), "renamed.txt").isFile());
    }

    @Test
    public void colorPickerStoresTheShadeAndPostsUpdateTheme() {
        DialogHelper.getShared().showColorPicker(activity, new View(activity));
        MaterialDialog dialog = latest();
        LineColorPicker shades = DialogCustomViewExtKt.getCustomView(dialog).findViewById(R.id.color_picker_secondary);
        // Any color from the secondary row works; the third one is picked, selected and then
        // compared after saving.
        int shade = shades.getColors()[2];
        shades.setSelectedColor(shade);
        click(dialog, WhichButton.POSITIVE);
        assertEquals(shade, ThemeManager.getInstance().getPrimaryColor());
        assertEquals(shade, Preferences.getInstance().getInt("primary_color", 0));
        assertEquals(Arrays.asList(ActionType.UPDATE_THEME), calls);
    }

    private void pickFolder(int type, String documentId) {
        DialogHelper.getShared().showGrantAccessDialog(activity, type);
        click(latest(), WhichButton.POSITIVE);
        ShadowLooper.idleMainLooper();
        // The positive button starts ACTION_OPEN_DOCUMENT_TREE for a result. The reply is a tree
        // URI of the external storage provider for the given document id.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grantDialogStoresTheAndroidDataTree() {
        // type 3 preselects WeChat's data folder: another folder grants nothing
        pickFolder(3, "primary:Download");
        assertFalse(Preferences.getInstance().getBoolean("grant_saf_android_data", false));
        assertTrue(calls.isEmpty());
        // Type 2 with the Android/data tree sets the grant flag and posts
        // NOTIFY_DATA_DIR_SAF_PER_GRANTED, which onEvent records.
        pickFolder(2, "primary:Android/data");
        assertTrue(Preferences.getInstance().getBoolean("grant_saf_android_data", false));
        assertEquals(Arrays.asList(ActionType.NOTIFY_DATA_DIR_SAF_PER_GRANTED), calls);
    }
}
