/*
 * Advanced settings screen whose rows either open grid screens or let the user pick folders.
 * initViews makes this fragment the click handler of six rows, and onClick either starts
 * DispatcherActivity with GridFragment and a numeric type, or starts FolderSelectActivity for a
 * result with request code 0, 1 or 2. onActivityResult matches those codes to store the chosen
 * path in Preferences and refresh the static state in FileConfig.
 */
package com.seldetor.trace.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.ui.BaseFragment;
import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.activity.FolderSelectActivity;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.fragment.GridFragment;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.ToastUtils;
import com.ixvomex.trace_wechat.R;

import java.io.File;

public class AdvanceFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the caller adds the view to the container.
        return inflater.inflate(R.layout.fragment_advance_settings, container, false);
    }

    @Override
    protected void initViews(View view) {
        // Only the click listener matters here; the TextView returned by initItemView is
        // discarded.
        initItemView(view, R.id.item_wechat_conv_images);
        initItemView(view, R.id.item_wechat_avatars);
        initItemView(view, R.id.item_wechat_emoji);
        initItemView(view, R.id.item_wechat_dir_custom);
        initItemView(view, R.id.item_tencent_dir_custom);
        initItemView(view, R.id.item_export_dir_custom);
    }

    /**
     * Each row id must point to a ViewGroup whose first child is a TextView, or the casts throw.
     */
    private TextView initItemView(View view, int resId) {
        ViewGroup itemView = (ViewGroup) view.findViewById(resId);
        itemView.setOnClickListener(this);
        return (TextView) itemView.getChildAt(0);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.item_wechat_conv_images:
                // The three grid rows differ only in the type value (10001, 10002, 10003) and the
                // analytics event; the same GridFragment class name and argument key are used for
                // each.
                Bundle args = new Bundle();
                args.putInt("type", 10001);
                intent = new Intent(getContext(), DispatcherActivity.class);
                intent.putExtra("f_name", GridFragment.class.getName());
                intent.putExtra("f_args", args);
                getContext().startActivity(intent);
                Analytics.getInstance().onEvent("enter_advance_clean");
                break;
            case R.id.item_wechat_avatars:
                // args was declared in the first case; switch cases share one scope, so it is
                // reassigned rather than declared again.
                args = new Bundle();
                args.putInt("type", 10002);
                intent = new Intent(getContext(), DispatcherActivity.class);
                intent.putExtra("f_name", GridFragment.class.getName());
                intent.putExtra("f_args", args);
                getContext().startActivity(intent);
                Analytics.getInstance().onEventWithParam("enter_avatar", "wechat#setting");
                break;

            case R.id.item_wechat_emoji:
                args = new Bundle();
                args.putInt("type", 10003);
                intent = new Intent(getContext(), DispatcherActivity.class);
                intent.putExtra("f_name", GridFragment.class.getName());
                intent.putExtra("f_args", args);
                getContext().startActivity(intent);
                Analytics.getInstance().onEventWithParam("enter_emoji", "wechat#setting");
                break;

            case R.id.item_wechat_dir_custom:
                intent = new Intent(getContext(), FolderSelectActivity.class);
                intent.putExtra("title", getString(R.string.select_wechat_path));
                // Request codes 0, 1 and 2 must match the branches in onActivityResult, which
                // decide which preference receives the path.
                startActivityForResult(intent, 0);
                // The example path toast is shown right after the picker is started, so it appears
                // while the user is choosing.
                ToastUtils.showLongToast(getContext(), "目录如: /sdcard/tencent/MicroMsg");
                break;

            case R.id.item_tencent_dir_custom:
                intent = new Intent(getContext(), FolderSelectActivity.class);
                intent.putExtra("title", getString(R.string.select_tencent_path));
                startActivityForResult(intent, 1);
                ToastUtils.showLongToast(getContext(), "目录如: /sdcard/tencent");
                break;

            case R.id.item_export_dir_custom:
                intent = new Intent(getContext(), FolderSelectActivity.class);
                intent.putExtra("title", getString(R.string.custom_export_path));
                startActivityForResult(intent, 2);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whenever data is non-null, a branch runs regardless of resultCode, and the toast is
        // shown for every request code, even one with no matching branch.
        if (data != null) {
            String path = data.getStringExtra("select_path");
            Log.d("AdvanceFragment", "requestCode:" + requestCode + ", select path:" + path);
            if (requestCode == 0) {
                // The stored path is written first, then FileConfig is built again from it.
                Preferences.getInstance().putString("weixin_path", path);
                // FileConfig.reInit is called after the put so that it rebuilds from the new
                // weixin_path value.
                FileConfig.reInit(getContext());
            } else if (requestCode == 1) {
                // The Tencent path is kept only as a preference; FileConfig is built again after
                // it is stored.
                Preferences.getInstance().putString("tencent_custom_path", path);
                FileConfig.reInit(getContext());
            } else if (requestCode == 2) {
                // The picked folder is not used directly: choosing /sdcard/Download stores
                // /sdcard/Download/trace_export in both FileConfig.EXPORT_DIR_PATH and the
                // export_dir preference.
                path += File.separator + "trace_export";
                FileConfig.EXPORT_DIR_PATH = path;
                Preferences.getInstance().putString("export_dir", path);
                // Keeps EXPORT_PATH free of duplicates when the same folder is picked again.
                if (!FileConfig.EXPORT_PATH.contains(path)) {
                    FileConfig.EXPORT_PATH.add(path);
                }
            }
            // For request code 2, the toast shows the path with the trace_export suffix.
            ToastUtils.showLongToast(getContext(), "目录已更改为：" + path);
        }
    }

}
