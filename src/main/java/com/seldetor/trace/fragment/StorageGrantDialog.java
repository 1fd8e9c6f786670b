/*
 * Opens the system folder picker on first creation and records the folder the user picks,
 * dismissing itself once a result arrives while its activity is still active. The int type stored
 * by newInstance decides both where the picker starts and how handleGrantedUri stores the result.
 * Types 2 and 3 accept only their preselected folder, take a persistable read/write grant and post
 * an EventBus message; other types pass the tree URI to SafHelper and set a preference.
 */
package com.seldetor.trace.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.Tools;

import org.greenrobot.eventbus.EventBus;

public class StorageGrantDialog extends DialogFragment {

    /**
     * Read from the arguments in onCreate; getGrantUri and handleGrantedUri both branch on it.
     */
    private int dialogType;

    /**
     * The type lives in the arguments bundle, which the fragment keeps across recreation.
     */
    public static StorageGrantDialog newInstance(int type) {
        StorageGrantDialog dialog = new StorageGrantDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        dialog.setArguments(bundle);
        return dialog;
    }

    private Uri getGrantUri() {
        // Only types 2 and 3 have a starting folder; other types pass null, so the picker opens at
        // its default location.
        switch (dialogType) {
            case 2:
                return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata");
            case 3:
                return Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.tencent.mm");
            default:
                return null;
        }
    }

    private void handleGrantedUri(Uri tree) {
        // The picker delivers null when the user backs out, which just closes the dialog.
        if (tree == null) {
            if (Tools.isActiveActivity(getContext())) {
                dismissAllowingStateLoss();
            }
            return;
        }
        LogUtils.d("selected tree uri: " + tree.toString() + ", short: " + tree.getLastPathSegment());
        Analytics.getInstance().onEventWithParam("grant_storage_access", "uri:" + tree.toString());

        if (dialogType == 2 || dialogType == 3) {
            // getLastPathSegment yields the decoded document id, so the match compares folder ids
            // and ignores the rest of each URI.
            String sign = tree.getLastPathSegment();
            // Types 2 and 3 accept only the folder getGrantUri preselects: Android/data, or
            // WeChat's folder in it. Any other folder is ignored, though the dialog is still
            // dismissed below.
            if (getGrantUri().getLastPathSegment().equals(sign)) {
                Preferences.getInstance().putBoolean("grant_saf_android_data", true);
                // Persistable URI grants exist only from API 19 on.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    LogUtils.d("takePersistableUriPermission, uri: " + tree.toString());
                    // The grant outlives restarts only because the launch intent requested
                    // FLAG_GRANT_PERSISTABLE_URI_PERMISSION.
                    getContext().getContentResolver().takePersistableUriPermission(tree,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    EventBus.getDefault().post(new EventMessage(ActionType.NOTIFY_DATA_DIR_SAF_PER_GRANTED));
                }
            }
        } else {
            // SafHelper stores the tree under this type; dialogType 0 and 1 then set their own
            // preference.
            SafHelper.getInstance().updateUri(tree, dialogType);
            if (dialogType == 0) {
                Preferences.getInstance().toggleBooleanValue("grant_storage_access_warning", true);
            } else if (dialogType == 1) {
                Preferences.getInstance().putBoolean("ignore_grant_export_ext_sd", true);
            }
        }

        // dismissAllowingStateLoss is used because the result can arrive after the host's state
        // was saved, when a plain dismiss would throw.
        if (Tools.isActiveActivity(getContext())) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writing any key makes savedInstanceState non-null on recreation, which keeps onCreate
        // from launching the picker again.
        outState.putBoolean("launched", true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; getArguments is null otherwise.
        dialogType = getArguments().getInt("type");
        Uri uri = getGrantUri();

        // AndroidX requires registerForActivityResult before the fragment is started, so it is set
        // up in onCreate on every creation.
        ActivityResultLauncher<Uri> uriActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree() {
            @NonNull
            @Override
            public Intent createIntent(@NonNull Context context, @Nullable Uri input) {
                Intent intent = super.createIntent(context, input);
                // These flags ask the picker to grant read, write, prefix and persistable access
                // to the chosen tree.
                intent.addFlags(0
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                return intent;
            }
        }, result -> {
            // Because registration repeats after recreation, a result pending across recreation
            // still reaches handleGrantedUri.
            handleGrantedUri(result);
        });

        if (savedInstanceState == null) {
            uriActivityResultLauncher.launch(uri);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The base DialogFragment's plain dialog is returned unchanged.
        return super.onCreateDialog(savedInstanceState);
    }
}
