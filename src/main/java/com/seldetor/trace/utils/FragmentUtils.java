/*
 * Swaps the fragment in a container and runs the transaction immediately, optionally adding it to
 * the back stack.
 */
package com.seldetor.trace.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtils {
    public static void start(FragmentManager fm, int id, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(id, fragment);
        if(addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Commits even after the host has saved its state; executePendingTransactions then applies
        // the change before start returns.
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
    public static void start(FragmentManager fm, int id, Fragment fragment) {
        start(fm, id, fragment, false);
    }
}
