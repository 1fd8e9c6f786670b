// Stand-in for the RxPermissions library: checks whether the permissions are granted, and asks the user nothing.
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Callable;

import io.reactivex.Observable;

public class RxPermissions {
    private final Callable<Context> context;

    public RxPermissions(Fragment fragment) {
        context = fragment::requireContext;
    }

    public RxPermissions(FragmentActivity activity) {
        context = () -> activity;
    }

    /**
     * Emits true once if every permission is granted, else false.
     */
    public Observable<Boolean> request(String... permissions) {
        return Observable.fromCallable(() -> {
            Context ctx = context.call();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        });
    }
}
