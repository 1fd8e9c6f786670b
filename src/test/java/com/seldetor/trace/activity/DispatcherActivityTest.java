/*
 * Robolectric tests for DispatcherActivity that work only through the intents they build. One test
 * names a fragment class with its arguments, title and back flag, then checks the fragment hosted
 * in R.id.container. The other sends ACTION_VIEW intents for document URIs and checks the intent
 * the activity starts before it finishes. The open helper builds and sets up the activity, asserts
 * that it is finishing, and returns the next started activity from its shadow.
 */
package com.seldetor.trace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.settings.AboutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(AppTestRunner.class)
public class DispatcherActivityTest {
    /**
     * Prefix of a document URI on primary storage. The path after it is percent-encoded, so each
     * %2F in the tests stands for a slash.
     */
    private static final String DOCUMENTS = "content://com.android.externalstorage.documents/document/primary%3A";

    @Test
    public void showsTheNamedFragmentWithItsArguments() {
        Bundle args = new Bundle();
        // A marker value. Reading 7 back from the hosted fragment's arguments shows that the
        // f_args bundle was passed through.
        args.putInt("type", 7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DispatcherActivity.class)
                .putExtra("f_name", AboutFragment.class.getName()).putExtra("f_args", args)
                .putExtra("title", "About").putExtra("back_enable", false);
        // setup() drives the activity through create, start and resume, so the fragment is in
        // place before the container is queried.
        DispatcherActivity page = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        Fragment fragment = page.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment instanceof AboutFragment);
        assertEquals(7, fragment.getArguments().getInt("type"));
        assertEquals("About", page.getTitle());
        // With back_enable false, a back press leaves the page open.
        page.onBackPressed();
        assertFalse(page.isFinishing());
    }

    @Test
    public void opensDocumentsAndPackages() {
        Application app = RuntimeEnvironment.getApplication();
        // a package under Android/data: installed from the granted Android/data tree
        Intent apk = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse(DOCUMENTS + "Android%2Fdata%2Fcom.foo%2Fbase.apk"), "application/vnd.android.package-archive");
        Intent next = open(apk);
        // The expected data is FileConfig.ANDROID_DATA_PATH followed by the part after
        // Android%2Fdata, that is %2Fcom.foo%2Fbase.apk. The package MIME type is carried over
        // unchanged.
        assertEquals(FileConfig.ANDROID_DATA_PATH + "%2Fcom.foo%2Fbase.apk", next.getDataString());
        assertEquals("application/vnd.android.package-archive", next.getType());

        // an image goes to the gallery, any other document to the app that views it
        Uri image = Uri.parse(DOCUMENTS + "DCIM%2Fa.jpg");
        // The activity reads these registered bytes through the resolver for this URI. This URI is
        // routed to GalleryActivity, while the text URI below is not.
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("....JFIF".getBytes()));
        next = open(new Intent(Intent.ACTION_VIEW, image));
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        // The gallery receives the URI as a string extra named path, not as intent data.
        assertEquals(image.toString(), next.getStringExtra("path"));

        Uri text = Uri.parse(DOCUMENTS + "Download%2Fa.txt");
        shadowOf(app.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("plain text".getBytes()));
        next = open(new Intent(Intent.ACTION_VIEW, text));
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // There is no component, so the view intent stays implicit and the URI goes through as its
        // data.
        assertNull(next.getComponent());
        assertEquals(text, next.getData());
    }

    /**
     * Replays an intent into a freshly set-up activity and asserts that it finished itself.
     * Returns what it launched, or null if it launched nothing.
     */
    private static Intent open(Intent intent) {
        DispatcherActivity page = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        assertTrue(page.isFinishing());
        return shadowOf(page).getNextStartedActivity();
    }
}
