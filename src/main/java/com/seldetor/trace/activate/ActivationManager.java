/*
 * Keeps whether the app is activated and runs the activation dialog. showActivateDialog opens a
 * key dialog through DialogHelper, and a confirm result carrying a key goes to registerKey.
 * registerKey sends the key to the server on an io thread and, back on the main thread, stores the
 * paid flag, dismisses the dialog and rebuilds the activity's menu. isPaid and paid only read the
 * stored flag, so they report the new state as soon as onNext has written it.
 */
package com.seldetor.trace.activate;

import android.app.Activity;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.trace.action.SimpleCallback;
import com.seldetor.trace.api.model.Activate;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.network.ApiClient;
import com.seldetor.trace.network.LogSubscriber;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.ToastUtils;
import com.ixvomex.trace_wechat.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Licence state: paid only after the server accepted an activation key; the flag is kept in
 * Preferences under PAID.
 */
public class ActivationManager {
    private static ActivationManager instance;

    /**
     * Created on first use; synchronized so two threads cannot each create an instance.
     */
    public static synchronized ActivationManager getInstance() {
        if (instance == null) {
            instance = new ActivationManager();
        }
        return instance;
    }

    public boolean isPaid() {
        return Preferences.getInstance().getBoolean(Preferences.PAID, false);
    }

    public boolean paid() {
        return isPaid();
    }

    /**
     * Unpaid, it asks for a key (unless noInput) and registers it; paid, it only says so.
     */
    public void showActivateDialog(Activity activity, boolean noInput) {
        final boolean paid = isPaid();
        String content = activity.getString(paid ? R.string.activated : R.string.activate_tips);
        DialogHelper.getShared().showActiveCodeDialog(activity, content, "", paid || noInput, new SimpleCallback() {
            @Override
            public void onSelect(Object... values) {
                int code = (Integer) values[0];
                MaterialDialog dialog = (MaterialDialog) values[1];
                // values[0] is the button code and values[1] the dialog. Only code -1 with a third
                // value, the entered text, can register; any other code just dismisses. The text
                // is trimmed before the empty check, so a key of only spaces shows the hint and
                // leaves the dialog open.
                if (code == -1 && values.length > 2) {
                    String key = String.valueOf(values[2]).trim();
                    if (TextUtils.isEmpty(key)) {
                        ToastUtils.showShortToast(activity, R.string.input_active_code_hint);
                    } else {
                        registerKey(activity, dialog, key);
                    }
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Only a response the server accepted (status 0) marks the app paid; any error or refusal
     * leaves it unpaid and the dialog open.
     */
    private void registerKey(Activity activity, MaterialDialog dialog, String key) {
        ApiClient.getInstance().getService().registerKey(key)
                .compose(ApiClient.createTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<Activate>() {
                    @Override
                    public void onNext(Activate activate) {
                        // The flag is written before the menu is invalidated, so menu code that
                        // reads isPaid while rebuilding already sees the activated state.
                        Preferences.getInstance().putBoolean(Preferences.PAID, true);
                        ToastUtils.showShortToast(activity, R.string.activate_success);
                        dialog.dismiss();
                        activity.invalidateOptionsMenu();
                    }

                    @Override
                    public void onError(Throwable th) {
                        // The dialog is not dismissed here, so the user can correct the key and
                        // try again; the subscriber's own error handling runs first.
                        super.onError(th);
                        ToastUtils.showShortToast(activity, R.string.activate_failed);
                    }
                });
    }
}
