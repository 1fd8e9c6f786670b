/*
 * Shows a fragment in a container view by replacing whatever is there, optionally on the back
 * stack, and runs the transaction before returning.
 */
package com.ixvomex.trace_wechat.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtils {

    /**
     * @param isAddBackStack
     *            是否加入BackStack
     */
    public static void startFragment(FragmentManager fragmentManager, int container, Fragment detail, boolean isAddBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(container, detail);
        if (isAddBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw after the activity has saved its state, and
        // executePendingTransactions applies the change synchronously so the fragment is attached
        // on return.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * 替换fragment,不会加入backstack
     */
    public static void startFragment(FragmentManager fragmentManager, int container, Fragment detail) {
        startFragment(fragmentManager, container, detail, false);
    }

}
