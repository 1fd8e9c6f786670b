/*
 * Shows a four-digit PIN keypad that can unlock the app, set a new PIN, change the PIN or turn the
 * lock off, depending on the intent action read in initViews. Each key press goes through
 * onDigitInput, which collects digits, then checkInput, which picks an InputResult once four
 * digits are in, then handleResult, which updates the title, subtitle and dots. Five wrong entries
 * store a lock start time in SecurePreferences, and onResume reads that time to block input for
 * 300 seconds. onResume also starts a fingerprint request that onPause cancels, and a fingerprint
 * match takes the same unlock path as a correct PIN.
 */
package com.seldetor.trace.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

import com.seldetor.core.utils.ViewHelper;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.LanguageUtils;
import com.ixvomex.trace_wechat.utils.MD5Utils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SecurePreferences;
import com.seldetor.trace.utils.ToastUtils;
import com.ixvomex.trace_wechat.R;

import java.util.ArrayList;
import java.util.List;

public class LockActivity extends FragmentActivity {
    /**
     * Digits typed so far, at most four. checkInput empties it as soon as the fourth digit
     * arrives, so it never holds a finished entry for long.
     */
    private List<String> inputDigits;

    private TextView titleView;
    private TextView subTitleView;
    /**
     * The four dots in display order; refreshPointViews fills the first inputDigits.size() of
     * them.
     */
    private List<ImageView> pointViews;
    private Animation shakeAnimation;

    /**
     * When true, entries go through the two-step set flow. It starts from the CN_PASSWORD_SET
     * action, and the MODIFY result also switches it on once the old PIN checks out.
     */
    private boolean setMode;
    private boolean modifyMode;
    /**
     * The intent action, checked again in onUnlockSuccess to pick out the close request.
     */
    private String action;
    /**
     * Only whether it is empty matters: when non-empty, a successful set also starts the CN_HOME
     * screen.
     */
    private String successAction;

    /**
     * True between the first and second entry of a new PIN; firstInput holds the first entry so
     * the two can be compared.
     */
    private boolean confirmStep;
    private String firstInput;
    /**
     * Counts wrong entries since the last reset in onResume or at the end of the timed wait;
     * mismatches in set mode are not counted.
     */
    private int failCount;

    /* 输入信息无效期间，不接受触控 */
    private boolean inputEnabled;

    /**
     * Created in each onResume for the fingerprint request, then cancelled and cleared in onPause.
     */
    private CancellationSignal cancellationSignal;

    /**
     * CONTINUE means fewer than four digits, and handleResult leaves the screen as it is; CONFIRM
     * asks for the new PIN a second time; MODIFY moves from the old PIN to choosing a new one.
     */
    enum InputResult {
        SUCCESS, ERROR, CONTINUE, CONFIRM, MODIFY
    }

    /**
     * Hashes the entry with MD5Utils.getMD5Hex and compares it with the stored value; checkInput
     * stores only the hash.
     */
    private boolean checkPassword(Context context, String input) {
        String mdString = MD5Utils.getMD5Hex(input);
        String password = SecurePreferences.instance(context).getNumPassword();
        return mdString.equals(password);
    }

    /**
     * Applies the result from checkInput to the screen; CONTINUE matches no case and changes
     * nothing.
     */
    private void handleResult(InputResult result) {
        switch (result) {
            case SUCCESS:
                onUnlockSuccess();
                break;
            case ERROR:
                // When the second entry of a new PIN does not match, the flow goes back to the
                // first entry and this does not count as a failed unlock.
                if (setMode && confirmStep) {
                    titleView.setText(R.string.twice_input_not_equal);
                    inputDigits.clear();
                    refreshPointViews();
                    confirmStep = false;
                } else {
                    // Any other wrong entry shows the error text in red and shakes the subtitle.
                    subTitleView.setText(R.string.password_error);
                    subTitleView.setTextColor(getResources().getColor(R.color.tomato));
                    ViewHelper.setVisibility(subTitleView, true);
                    subTitleView.startAnimation(shakeAnimation);
                    // the 5th wrong PIN in a row waits as onResume shows
                    if (++failCount == 5) {
                        // The time is stored so the wait holds even after leaving the screen;
                        // onResume compares it with the current time.
                        SecurePreferences.instance(this).setLockStartTime(System.currentTimeMillis());
                        inputEnabled = false;
                        // The wait is 300 seconds, which matches the 300000 ms delay below and the
                        // check in onResume.
                        subTitleView.setText(String.format(getResources().getString(R.string.password_error_wait_s), 300));
                        // the keypad opens again once the wait is over, as onResume would
                        subTitleView.postDelayed(() -> {
                            inputEnabled = true;
                            failCount = 0;
                            ViewHelper.setVisibility(subTitleView, false);
                        }, 300000);
                    }
                }
                break;
            case CONFIRM:
                // The first entry of a new PIN was accepted; the dots are cleared and the title
                // asks for the same PIN again.
                inputDigits.clear();
                refreshPointViews();
                titleView.setText(R.string.input_again_hint);
                confirmStep = true;
                break;
            case MODIFY:
                titleView.setText(R.string.password_set_new_hint);
                inputDigits.clear();
                refreshPointViews();
                subTitleView.setText("");
                // From here checkInput takes the set branch, because it tests setMode before
                // modifyMode, and confirmStep is still false.
                setMode = true;
                break;
        }
    }

    /**
     * Must run after setContentView because it looks up views; it also reads the intent action
     * that picks the mode.
     */
    private void initViews() {
        inputDigits = new ArrayList<>();
        pointViews = new ArrayList<>(4);
        pointViews.add((ImageView)findViewById(R.id.num_point_1));
        pointViews.add((ImageView)findViewById(R.id.num_point_2));
        pointViews.add((ImageView)findViewById(R.id.num_point_3));
        pointViews.add((ImageView)findViewById(R.id.num_point_4));

        for (ImageView point : pointViews) {
            point.setImageResource(R.drawable.num_point);
        }

        titleView = findViewById(R.id.password_title);
        subTitleView = findViewById(R.id.sub_title);

        action = getIntent().getAction();
        successAction = getIntent().getStringExtra("success_action");
        // Actions match only as exact strings; any other action, or none, gives the plain unlock
        // mode.
        modifyMode = "android.intent.action.CN_PASSWORD_MODIFY".equals(action);
        setMode = "android.intent.action.CN_PASSWORD_SET".equals(action);

        if (setMode) {
            titleView.setText(R.string.password_set_hint);
        } else {
            titleView.setText(R.string.password_hint);
        }

        ThemeManager.getInstance().applyStatusBarColor(this);
        ThemeManager.getInstance().applyBackground(findViewById(R.id.content));

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_x);
    }

    /**
     * Runs on every SUCCESS, which covers a correct PIN, a new PIN stored in set mode and a
     * fingerprint match.
     */
    private void onUnlockSuccess() {
        /* 关闭应用锁 */
        if ("android.intent.action.CN_PASSWORD_CLOSE".equals(action)) {
            // For the close action the stored PIN is cleared, and the safe time is not stamped.
            SecurePreferences.instance(LockActivity.this).clearPassword();
            finish();
            return;
        }
        /* 否则就是常规锁
         */
        Preferences.getInstance().setSafeTime(System.currentTimeMillis());
        // The safe time stamped just above lets LockSecretaryActivity.onStart skip the lock until
        // its interval has passed.
        finish();
    }

    private void cancelFingerprint() {
        // The field is cleared after cancelling, so later calls do nothing until onResume creates
        // a new signal.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Example: with two digits entered, dots one and two show num_point_check and dots three and
     * four show num_point.
     */
    private void refreshPointViews() {
        int index = 0;
        for (ImageView view : pointViews) {
            if (index < inputDigits.size()) {
                view.setImageResource(R.drawable.num_point_check);
            } else {
                view.setImageResource(R.drawable.num_point);
            }
            index++;
        }
    }

    private InputResult checkInput(String input) {
        InputResult result;
        // Nothing is checked below four digits; the fourth digit triggers the whole decision.
        if (inputDigits.size() != 4) {
            return InputResult.CONTINUE;
        }
        // The list is emptied before deciding, so the next key press starts a fresh entry whatever
        // the result.
        inputDigits.clear();
        Context context = getApplicationContext();
        if (setMode) {
            if (confirmStep) {
                // Both entries must match exactly; only then is the hash stored and the lock
                // switched on.
                if (input.equals(firstInput)) {
                    result = InputResult.SUCCESS;
                    String mdString = MD5Utils.getMD5Hex(input);
                    SecurePreferences.instance(context).setNumPassword(mdString);
                    SecurePreferences.instance(context).setUsingPassword(true);

                    /* 刚验证完密码，立刻进入页面 */
                    if (!TextUtils.isEmpty(successAction)) {
                        // When the intent carried success_action, the home screen starts before
                        // onUnlockSuccess finishes this activity.
                        Intent intent = new Intent("android.intent.action.CN_HOME");
                        startActivity(intent);
                    }
                } else {
                    result = InputResult.ERROR;
                }
            } else {
                // First of the two entries, kept until the second one arrives.
                firstInput = input;
                result = InputResult.CONFIRM;
            }
        } else if (modifyMode) {
            if (checkPassword(context, input)) {
                result = InputResult.MODIFY;
            } else {
                result = InputResult.ERROR;
            }
        } else {
            if(checkPassword(context, input)) {
                result = InputResult.SUCCESS;
            } else {
                result = InputResult.ERROR;
            }
        }
        return result;
    }

    /**
     * Adds the digit only while fewer than four are held and redraws the dots. It then joins the
     * digits into one string, for example 1, 2, 3, 4 into "1234", and passes it to checkInput and
     * handleResult.
     */
    private void onDigitInput(Button button) {
        if (inputDigits.size() < 4) {
            inputDigits.add(button.getText().toString());
        }
        refreshPointViews();
        StringBuffer buf = new StringBuffer();
        for (String digit : inputDigits) {
            buf.append(digit);
        }
        InputResult msgId = checkInput(buf.toString());
        handleResult(msgId);
    }

    /**
     * Resets the last filled dot, at index size minus one, before removing its digit; does nothing
     * when no digit is entered.
     */
    private void deleteDigit() {
        if (inputDigits.size() == 0) {
            return;
        }
        pointViews.get(inputDigits.size() - 1).setImageResource(R.drawable.num_point);
        inputDigits.remove(inputDigits.size() - 1);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    public void onBackPressed() {
        // In plain unlock mode Back sends the whole task to the background instead of finishing,
        // so Back cannot close the lock; in set and modify modes Back finishes as usual.
        if (!setMode && !modifyMode) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        initViews();
    }

    public void onNumClick(View view) {
        // Ignores every key during the timed wait; inputEnabled starts false and is first set in
        // onResume.
        if (!inputEnabled)
            return;
        // Dispatches on the button id; a digit button passes its own label text as the digit.
        switch (view.getId()) {
            case R.id.number_0:
            case R.id.number_1:
            case R.id.number_2:
            case R.id.number_3:
            case R.id.number_4:
            case R.id.number_5:
            case R.id.number_6:
            case R.id.number_7:
            case R.id.number_8:
            case R.id.number_9:
                onDigitInput((Button) view);
                break;
            case R.id.number_del:
                deleteDigit();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelFingerprint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        long lockStart = SecurePreferences.instance(getApplicationContext()).getLockStartTime();
        long now = System.currentTimeMillis();
        long delta = now - lockStart;
        // Example: a lock stored 120000 ms ago gives a delta of 120000, which is not above 300000,
        // so input stays off and the subtitle shows (300000 - 120000) / 1000 = 180 seconds.
        inputEnabled = delta > 300000;
        ViewHelper.setVisibility(subTitleView, !inputEnabled);
        if (inputEnabled) {
            // The counter restarts only after the wait has passed.
            failCount = 0;
        } else {
            delta = (300000 - delta) / 1000;
            String text = String.format(getResources().getString(R.string.password_error_wait_s), (int)delta);
            subTitleView.setText(text);
        }

        /* init fingerprint identification, again after each pause */
        cancellationSignal = new CancellationSignal();
        FingerprintCallback callback = new FingerprintCallback();
        FingerprintManagerCompat fingerManager = FingerprintManagerCompat.from(this);
        try {
            // Called with no crypto object, no flags and no handler; any exception is printed, and
            // the PIN keypad still works.
            fingerManager.authenticate(null, 0, cancellationSignal, callback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows fingerprint errors and hints as short toasts; only a match acts, by calling
     * onUnlockSuccess in the same way a correct PIN does.
     */
    public class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            Log.d("FPAuthCallBack", "onAuthenticationError: " + errString);
            ToastUtils.showShortToast(LockActivity.this, errString);
        }

        @Override
        public void onAuthenticationFailed() {
            Log.d("FPAuthCallBack", "onAuthenticationFailed: 验证失败");
            ToastUtils.showShortToast(LockActivity.this, "");
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            Log.d("FPAuthCallBack", "onAuthenticationHelp: " + helpString);
            ToastUtils.showShortToast(LockActivity.this, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            Log.d("FPAuthCallBack", "onAuthenticationSucceeded: 验证成功");
            onUnlockSuccess();
        }
    }
}
