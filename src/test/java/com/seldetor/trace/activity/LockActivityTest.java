/*
 * Robolectric tests of the PIN lock as the settings page and LockActivity use it together. Tapping
 * a settings entry starts a lock intent; the helpers replay that intent in a newly built
 * LockActivity and enter digits by clicking the keypad buttons. The tests cover setting, changing
 * and turning off a PIN, the relock delay chosen in settings, the five-minute wait after five
 * wrong PINs, and fingerprint unlock. settingsPage is shared state: openSettings must run before
 * tap or chooseDelay, and the tests drive its lifecycle by hand to simulate leaving and returning.
 */
package com.seldetor.trace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvomex.trace_wechat.AppTestRunner;
import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.settings.SettingsFragment;
import com.seldetor.trace.utils.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class LockActivityTest {
    /**
     * Keypad button ids indexed by digit, so DIGITS[c - '0'] maps a PIN character to its button.
     * Only the characters 0 to 9 are valid.
     */
    private static final int[] DIGITS = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
            R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};

    /**
     * Controller of the settings host from the last openSettings call. It is kept so tests can
     * drive its lifecycle and read the intents it starts.
     */
    private ActivityController<DispatcherActivity> settingsPage;

    private SettingsFragment openSettings() {
        // DispatcherActivity hosts the fragment named by f_name, here SettingsFragment.
        settingsPage = Robolectric.buildActivity(DispatcherActivity.class,
                new Intent().putExtra("f_name", SettingsFragment.class.getName())).setup();
        return (SettingsFragment) settingsPage.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps an entry of the settings page and opens the lock screen it asks for. */
    private LockActivity tap(SettingsFragment settings, String key) {
        settings.findPreference(key).performClick();
        // Robolectric does not launch started activities itself. The intent the click produced is
        // therefore replayed in a LockActivity built here.
        Intent intent = shadowOf(settingsPage.get()).getNextStartedActivity();
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    /**
     * Opens the lock_delay choice dialog and clicks the entry at index. The looper is idled before
     * the click so the dialog is showing, and after it so the choice is applied.
     */
    private void chooseDelay(SettingsFragment settings, int index) {
        settings.findPreference("lock_delay").performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    private static void enter(Activity lock, String pin) {
        // Enters a PIN as one button click per digit.
        for (char c : pin.toCharArray()) lock.findViewById(DIGITS[c - '0']).performClick();
    }

    /**
     * True when the lock screen stays open and its subtitle shows the password_error text, which
     * is how a rejected PIN appears.
     */
    private static boolean refused(Activity lock) {
        return !lock.isFinishing()
                && lock.getString(R.string.password_error).equals(((TextView) lock.findViewById(R.id.sub_title)).getText().toString());
    }

    @Test
    public void pinIsAskedForAfterTheChosenDelayAndAWrongOneIsRefused() throws InterruptedException {
        SettingsFragment settings = openSettings();
        LockActivity set = tap(settings, "password_set");
        // Setting a PIN takes it twice; two matching entries finish the screen.
        enter(set, "1234");
        enter(set, "1234");
        assertTrue(set.isFinishing());

        // The page goes through pause and resume so it reflects the new PIN before lock_delay is
        // checked.
        settingsPage.pause().resume();
        assertTrue(settings.findPreference("lock_delay").isVisible());
        chooseDelay(settings, 1);                 // after 30 seconds
        // Index 1 stores 30 * 1000 = 30000 ms as the secure time interval.
        assertEquals(30 * 1000, SecurePreferences.instance().getSecureTimeInterval());
        // Leaving and returning at once stays well inside 30 seconds, so no lock screen is
        // started.
        settingsPage.pause().stop().restart().start();
        assertNull(shadowOf(settingsPage.get()).getNextStartedActivity());

        settingsPage.resume();
        chooseDelay(settings, 0);                 // right away (200 ms)
        settingsPage.pause().stop();
        // Real time has to pass the short delay, so the test sleeps between stop and restart
        // instead of only idling the looper.
        Thread.sleep(300);
        settingsPage.restart().start();
        Intent ask = shadowOf(settingsPage.get()).getNextStartedActivity();
        // The lock screen is requested through this action string, not through an explicit
        // component.
        assertEquals("android.intent.action.CN_PASSWORD_INPUT", ask.getAction());
        LockActivity input = Robolectric.buildActivity(LockActivity.class, ask).setup().get();
        enter(input, "9999");
        // 9999 is refused and the screen stays open; the correct 1234 then finishes it.
        assertTrue(refused(input));
        enter(input, "1234");
        assertTrue(input.isFinishing());
    }

    @Test
    public void fiveWrongPinsInARowLockInputForFiveMinutes() {
        LockActivity set = tap(openSettings(), "password_set");
        enter(set, "1234");
        enter(set, "1234");
        LockActivity input = Robolectric.buildActivity(LockActivity.class,
                new Intent("android.intent.action.CN_PASSWORD_INPUT")).setup().get();
        // Five wrong entries in a row.
        for (int i = 0; i < 5; i++) enter(input, "9999");
        String waiting = ((TextView) input.findViewById(R.id.sub_title)).getText().toString();
        // The subtitle shows the password_error_wait_s format filled with 300 seconds, which is
        // five minutes.
        assertEquals(String.format(input.getString(R.string.password_error_wait_s), 300), waiting);
        enter(input, "1234");
        // During the wait even the right PIN leaves the screen open.
        assertFalse(input.isFinishing());
        // Advancing the main looper clock by five minutes ends the wait without a real sleep.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        enter(input, "1234");
        assertTrue(input.isFinishing());
    }

    @Test
    public void fingerprintUnlocksAfterThePageComesBack() {
        // Declaring the fingerprint feature lets LockActivity use fingerprint; no PIN is set in
        // this test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ActivityController<LockActivity> input = Robolectric.buildActivity(LockActivity.class,
                new Intent("android.intent.action.CN_PASSWORD_INPUT")).setup();
        input.pause().resume();                   // the screen went off and on again
        ((ShadowFingerprintManager) Shadow.extract(input.get().getSystemService(FingerprintManager.class))).authenticationSucceeds();
        // The shadow reports success to the registered callback, and idling delivers it so the
        // screen finishes.
        ShadowLooper.idleMainLooper();
        assertTrue(input.get().isFinishing());
    }

    @Test
    public void pinIsChangedThenTurnedOff() {
        SettingsFragment settings = openSettings();
        LockActivity set = tap(settings, "password_set");
        enter(set, "1234");
        enter(set, "4321");                       // the two entries differ: set again
        // A second pair of matching entries succeeds.
        enter(set, "1234");
        enter(set, "1234");
        assertTrue(set.isFinishing());

        settingsPage.pause().resume();
        LockActivity modify = tap(settings, "password_modify");
        // A change takes the current PIN once and then the new one twice.
        enter(modify, "1234");
        enter(modify, "5678");
        enter(modify, "5678");
        assertTrue(modify.isFinishing());

        LockActivity close = tap(settings, "password_close");
        enter(close, "1234");
        // After the change the old 1234 is refused; only 5678 turns the PIN off.
        assertTrue(refused(close));
        enter(close, "5678");
        assertTrue(close.isFinishing());
        assertFalse(SecurePreferences.instance().isUsingPassword());
    }
}
