/*
 * Tests the clean page over junk written under the WeChat and QQ folders. The @Before writes the
 * files, rebuilds FileConfig, opens CleanFragment through DispatcherActivity's f_name extra, and
 * waits for the counter to reach the full total with two group rows. The h2000dp qualifier makes
 * the screen tall enough for the RecyclerView to lay out every row, including the 14 of an
 * expanded group, so row can find them among its children. waitFor advances both real time and the
 * looper clock, and asserts the condition at the end so a timeout fails right there.
 */
package com.seldetor.trace.clean2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.widget.CounterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The clean page as MainActivity opens it, over junk made in the WeChat and QQ folders: logs (2050 B in
 * 2001 files, walked by two threads at once) and cache (300 B in 20 files).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CleanFragmentTest {
    private Activity activity;
    private CounterView counter;
    private RecyclerView list;

    /**
     * Writes zero bytes of exactly the given size, so the scanned totals can be predicted.
     */
    private static File junk(String path, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void openScannedPage() throws Exception {
        for (int i = 0; i < 1000; i++) {
            junk("tencent/MicroMsg/xlog/x" + i, 1);
            junk("tencent/MobileQQ/log/q" + i, 1);
        }
        junk("tencent/MicroMsg/xlog/old/b.xlog", 50);
        for (int i = 0; i < 20; i++) {
            junk("tencent/MicroMsg/diskcache/c" + i, 15);
        }
        FileConfig.reInit(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DispatcherActivity.class);
        intent.putExtra("f_name", CleanFragment.class.getName());
        activity = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        counter = activity.findViewById(R.id.counter_view);
        list = activity.findViewById(R.id.clean_item_list);
        // 1000×1 + 1000×1 + 50 = 2050 B of logs, plus 20×15 = 300 B of cache, gives 2350.
        waitFor(() -> counter.getCount() == 2350 && list.getChildCount() == 2);
    }

    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void scanFindsEachGroupWithItsSize() throws Exception {
        assertTrue(activity.findViewById(R.id.clean_btn).isEnabled());
        // unselecting the logs takes exactly their size off the total
        row(activity.getString(R.string.wechat_qq_log)).findViewById(R.id.checkbox).performClick();
        // 2350 − 2050 = 300: only the cache stays counted.
        assertEquals(300, counter.getCount());
    }

    @Test
    public void cleanDeletesTheSelectedGroupOnly() throws Exception {
        // the first group listed is expanded (12 of its files shown) and cleaned, the other one is kept
        String cleaned = ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
        boolean logsCleaned = cleaned.equals(activity.getString(R.string.wechat_qq_log));
        String kept = activity.getString(logsCleaned ? R.string.wechat_qq_cache : R.string.wechat_qq_log);
        list.getChildAt(0).performClick();
        // 14 children means the two group headers plus 12 shown files.
        waitFor(() -> list.getChildCount() == 14);
        // Unchecking the other group leaves only the expanded one selected.
        row(kept).findViewById(R.id.checkbox).performClick();

        activity.findViewById(R.id.clean_btn).performClick();
        TextView tips = activity.findViewById(R.id.clean_tips);
        waitFor(() -> tips.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.clean_done), tips.getText().toString());
        assertEquals(0, counter.getCount());
        File root = Environment.getExternalStorageDirectory();
        // Each file survives exactly when its group was not the cleaned one.
        assertEquals(!logsCleaned, new File(root, "tencent/MicroMsg/xlog/old/b.xlog").exists());
        assertEquals(!logsCleaned, new File(root, "tencent/MobileQQ/log/q0").exists());
        assertEquals(logsCleaned, new File(root, "tencent/MicroMsg/diskcache/c0").exists());
        // After cleaning, the cleaned group's row goes away and one row is left.
        waitFor(() -> list.getChildCount() == 1);
        assertNull(row(cleaned));
        assertNotNull(row(kept));
    }

    @Test
    public void hiddenFilesAtTheStorageRootAreDeleted() throws Exception {
        File hidden = junk(".junk", 5);
        File shown = junk("junk", 5);
        // This is checked right after the click, with no waiting, so the deletion happens during
        // the click itself. Only the dot-named file at the root is removed.
        activity.findViewById(R.id.clean_hidden_files).performClick();
        assertFalse(hidden.exists());
        assertTrue(shown.exists());
    }
}
