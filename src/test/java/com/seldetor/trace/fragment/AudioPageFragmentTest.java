package com.seldetor.trace.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.JNI;
import com.seldetor.trace.action.AliasManager;
import com.seldetor.trace.activity.MainActivity;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The voice tab of the main page on WeChat voices under tencent/MicroMsg/ACCOUNT/voice2. The SILK files in
 * src/test/resources/voice are 60 ms tones made with silk-wasm's encode.
 */
@RunWith(AppTestRunner.class)
public class AudioPageFragmentTest {
    private static final byte[] AMR = "#!AMR\n0123".getBytes();
    private File voice2;
    private int count;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private long today;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        voice2 = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/0123456789abcdef0123456789abcdef/voice2/3f/a1");
        assertTrue(voice2.mkdirs());
        Preferences.getInstance().putBoolean("grant_saf_android_data", true);
        Preferences.getInstance().putBoolean("tips_show_audio_page_v1", true);
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        today = c.getTimeInMillis();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void listsVoicesBySenderAndDayAndShowsTipOnFirstVisit() throws Exception {
        voice("a1b2c3", silk("a"), 1);
        voice("d4e5f6", silk("b"), 2);
        voice("a1b2c3", AMR, -2 * 1440 + 60);
        Files.write(new File(voice2, "notes.txt").toPath(), AMR);
        Preferences.getInstance().putBoolean("tips_show_audio_page_v1", false);
        openVoiceTab(3);

        assertEquals(Arrays.asList("d4e5f6", "a1b2c3", "a1b2c3"), texts(page(), R.id.name));
        String voices = "丨" + main.getString(R.string.voice_record);
        assertEquals(Arrays.asList(main.getString(R.string.today) + voices,
                String.format(main.getString(R.string.before_days), 2) + voices), texts(page(), R.id.title));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.audio_tips), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.md_text_message).get(0));
        assertTrue(Preferences.getInstance().getBoolean("tips_show_audio_page_v1", false));
    }

    @Test
    public void tapPlaysSilkAsMp3AndReportsDamagedVoice() throws Exception {
        File good = voice("a1b2c3", silk("a"), 1);
        // a frame that claims 32767 bytes where the file ends
        File bad = voice("d4e5f6", Arrays.copyOf("\u0002#!SILK_V3\u00ff\u007f".getBytes("ISO-8859-1"), 40), 2);
        File mp3 = new File(Tools.getVoiceCachePath(good.getName()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(60, 0));
        openVoiceTab(2);

        row(1).performClick();
        ImageView toggle = page().findViewById(R.id.player_toggle);
        waitFor(() -> shadowOf(toggle.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause);
        byte[] head = Files.readAllBytes(mp3.toPath());
        assertTrue("MP3 frame sync", head[0] == (byte) 0xFF && (head[1] & 0xE0) == 0xE0);

        row(0).performClick();
        waitFor(() -> "早期语音格式，暂时不支持播放".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Tools.getVoiceCachePath(bad.getName())).exists());
    }

    @Test
    public void remarkShowsAliasAndAvatarOpensThatSendersVoices() throws Exception {
        voice("a1b2c3", silk("a"), 1);
        voice("d4e5f6", silk("b"), 2);
        voice("a1b2c3", silk("b"), 3);
        openVoiceTab(3);

        row(0).findViewById(R.id.name).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogInputExtKt.getInputField(dialog).setText("Alice");
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        idle(); // the list is redrawn at once: it must be redrawn again when the alias is stored
        waitFor(() -> "Alice".equals(AliasManager.getInstance().getAlias("a1b2c3")));
        waitFor(() -> texts(page(), R.id.name).equals(Arrays.asList("Alice", "d4e5f6", "Alice")));

        row(2).findViewById(R.id.item_image).performClick();
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals(113, channel.getBundleExtra("f_args").getInt("type"));
        Activity page = Robolectric.buildActivity(Class.forName(channel.getComponent().getClassName())
                .asSubclass(Activity.class), channel).setup().get();
        waitFor(() -> texts(page.getWindow().getDecorView(), R.id.name).equals(Arrays.asList("Alice", "Alice")));
    }

    @Test
    public void mergeJoinsSilkInChosenOrderAndRejectsAmr() throws Exception {
        voice("a1b2c3", AMR, 1);
        File older = voice("a1b2c3", silk("a"), 2);
        File newer = voice("d4e5f6", silk("b"), 3);
        openVoiceTab(3);

        // picked newest first, merged oldest first; dropping the first pick renumbers the others from 1
        row(2).performLongClick();
        idle();
        row(0).performClick();
        row(1).performClick();
        row(2).performClick();
        idle();
        assertEquals(Arrays.asList("[ 1 ]", "[ 2 ]"), texts(page(), R.id.duration));
        merge("joined", 1);
        File out = new File(FileConfig.EXPORT_DIR_PATH, "joined.mp3");
        waitFor(() -> out.exists() && !new File(FileConfig.EXPORT_DIR_PATH, "joined.amr").exists());
        // the voices joined under the first one's header
        byte[] a = Files.readAllBytes(older.toPath()), b = Files.readAllBytes(newer.toPath());
        byte[] joined = Arrays.copyOf(a, a.length + b.length - 10);
        System.arraycopy(b, 10, joined, a.length, b.length - 10);
        File silk = new File(voice2, "joined.silk"), expected = new File(voice2, "expected.mp3");
        Files.write(silk.toPath(), joined);
        assertEquals(0, JNI.silkToMP3(silk.getPath(), expected.getPath()));
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(out.toPath()));

        row(2).performLongClick();
        merge("amr", 0);
        waitFor(() -> "不支持[AMR]格式语音的合成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(FileConfig.EXPORT_DIR_PATH, "amr.mp3").exists());
    }

    private void merge(String name, int order) {
        idle();
        List<View> buttons = new ArrayList<>();
        find(main.getWindow().getDecorView(), R.id.action_merge, buttons);
        buttons.get(0).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        idle();
        DialogInputExtKt.getInputField(dialog).setText(name);
        ((RecyclerView) dialog.findViewById(R.id.md_recyclerview_content)).getChildAt(order).performClick();
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
    }

    /** A voice file named as WeChat names them (time, date, sender, receiver), last changed minutes after today's start. */
    private File voice(String sender, byte[] data, int minutes) throws Exception {
        File file = new File(voice2, String.format("msg_%06d231216%s9c12f1%02d.amr", ++count, sender, count));
        Files.write(file.toPath(), data);
        assertTrue(file.setLastModified(today + minutes * 60_000L));
        return file;
    }

    private static byte[] silk(String name) throws Exception {
        return AudioPageFragmentTest.class.getResourceAsStream("/voice/" + name + ".silk").readAllBytes();
    }

    private void openVoiceTab(int rows) {
        FileConfig.reInit(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        waitFor(() -> texts(page(), R.id.name).size() == rows);
    }

    private View page() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioPageFragment) return f.getView();
        }
        throw new AssertionError("no voice page");
    }

    private View row(int index) {
        List<View> names = new ArrayList<>();
        find(page(), R.id.name, names);
        return (View) names.get(index).getParent().getParent();
    }

    private static List<String> texts(View root, int id) {
        List<View> views = new ArrayList<>();
        find(root, id, views);
        List<String> texts = new ArrayList<>();
        for (View v : views) if (((TextView) v).length() > 0) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    private static void find(View view, int id, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Background work runs on real threads: idles the main looper and its clock until done, at most 15 s. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
