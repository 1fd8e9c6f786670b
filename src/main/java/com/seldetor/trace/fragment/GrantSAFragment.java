/*
 * Asks the user to grant access to a document tree through the Storage Access Framework, then
 * stores the chosen tree for the storage type given at creation. Create it with newInstance(type)
 * so that onCreate can read the "type" argument. The first button callback opens the tree picker
 * with request code 1. onActivityResult passes the returned URI to SAFHelper and sets one
 * preference chosen by the type. The second callback sets the "ignore_grant_export_ext_sd" flag
 * instead and closes the dialog.
 */
package com.seldetor.trace.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.trace.stats.Analytics;
import com.seldetor.trace.utils.LogUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SAFHelper;
import com.ixvomex.trace_wechat.R;

public class GrantSAFragment extends DialogFragment {
    /**
     * Read once in onCreate; 0 and 1 pick a preference to set after a grant, and any other value
     * only reaches SAFHelper.
     */
    private int storageType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless the fragment came from newInstance, so this line needs
        // newInstance to have been used.
        storageType = getArguments().getInt("type");
        Log.d("saf#", "grant saf type = " + storageType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getContext()).b(R.string.grant_storage_access_tips)
                .c(R.string.ok)
                .f(R.string.set_later)
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // Request code 1 is the only one onActivityResult acts on; if no app
                            // handles the picker, the exception is swallowed and the dialog stays
                            // open.
                            startActivityForResult(intent, 1);
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                })
                .b(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Declining writes the same key that a successful grant of type 1 writes.
                        Preferences.getInstance().putBoolean("ignore_grant_export_ext_sd", true);
                        dialog.dismiss();
                    }
                })
                .b(false)
                .b();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled pick skips everything below, dismissal included, so the dialog stays shown.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Uri treeUri = resultData.getData();
                LogUtils.d("selected tree uri: " + treeUri.toString() + ", short: " + treeUri.getLastPathSegment());
                Analytics.getInstance().onEvent("grant_storage_access", "uri:" + treeUri.toString());
                SAFHelper.getInstance().updateUri(treeUri, storageType);

                // For example, type 0 toggles the warning flag, type 1 sets the ignore flag, and
                // type 2 only updates SAFHelper.
                if (storageType == 0) {
                    Preferences.getInstance().toggleBooleanValue("grant_storage_access_warning", true);
                } else if (storageType == 1) {
                    Preferences.getInstance().putBoolean("ignore_grant_export_ext_sd", true);
                }
            }
            if (isFragmentAlive()) {
                // The state-loss variant is used because the result can arrive after the host
                // activity has saved its state.
                dismissAllowingStateLoss();
            }
        }
    }


    /**
     * 判断fragment是否处于活动状态
     */
    protected boolean isFragmentAlive() {
        // Returns false if there is no activity or it is finishing, and on API 17+ also if it is
        // destroyed, since isDestroyed() only exists from 17.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        boolean flag = true;
        if (Build.VERSION.SDK_INT >= 17) {
            flag = !activity.isDestroyed();
        }

        flag = flag && isAdded() && !isDetached() && !isRemoving();
        return flag;
    }

    public static GrantSAFragment newInstance(int type) {
        GrantSAFragment fragment = new GrantSAFragment();
        Bundle bundle = new Bundle();
        // Must match the "type" key read in onCreate.
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Because super is not called, neither the dialog's state nor the fragment's state is written
     * to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state.
    }
}
