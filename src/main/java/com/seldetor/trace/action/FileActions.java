/*
 * Runs the user's actions on a file selection: export, delete, merge, details, alias, and opening
 * the export screen. Each action records an analytics event and may ask for confirmation or input
 * through DialogHelper. It then copies the selected paths into a fresh list and hands them to a
 * task from the cleanup package. Finally it tells the caller to clear its selection unless the
 * keep-multi-select preference is set. getInstance creates one shared instance lazily.
 */
package com.seldetor.trace.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.trace.cleanup.DeleteTask;
import com.seldetor.trace.cleanup.ExportTask;
import com.seldetor.trace.cleanup.ProgressCallback;
import com.seldetor.trace.cleanup.VoiceAliasTask;
import com.seldetor.trace.cleanup.VoiceMergeTask;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.export.ExportActivity;
import com.seldetor.trace.fragment.ItemAdapter;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.ToastUtils;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 文件操作逻辑
 */

public class FileActions {

    private static FileActions instance;

    private FileActions() {
    }

    public static FileActions getInstance() {
        if (instance == null) {
            instance = new FileActions();
        }
        return instance;
    }


    /**
     * 导出文件
     */

    public void export(final Context context, final List<String> files,
                       final ActionListener listener, final ProgressCallback callback,
                       final int type) {

        // The event parameter is the tab name that Tools.getTab derives from type.
        Analytics.getInstance().onEventWithParam("export", Tools.getTab(type));

        if (Preferences.getInstance().exportTips()) {


            // The confirmation text is filled with the number of selected files.
            String message = String.format(context.getString(R.string.export_x_tips), files.size());
            DialogHelper.getShared().showMessageDialog(context, message, context.getString(R.string.export),
                    null, new SimpleCallback() {

                        @Override
                        public void onConfirm() {
                            // The task gets its own copy, so later changes to the caller's list do
                            // not alter what is exported.
                            List<String> copyTo = new ArrayList<>(files);
                            new ExportTask(context, copyTo, callback).execute(type);
                            // onActionDone fires as soon as the task is started, not when it ends;
                            // with keep-multi-select on, the selection stays.
                            if (!Preferences.getInstance().keepMultiSelect() && listener != null) {
                                listener.onActionDone();
                            }
                        }
                    });
        } else {
            // Same steps as the confirmed path, run straight away when export tips are turned off.
            List<String> copyTo = new ArrayList<>(files);
            new ExportTask(context, copyTo, callback).execute(type);
            if (!Preferences.getInstance().keepMultiSelect() && listener != null) {
                listener.onActionDone();
            }
        }

    }

    /**
     * 删除文件
     */

    public void delete(final Context context, final List<String> files, final ItemAdapter adapter,
                       final ProgressCallback callback, final int type,
                       final boolean batch, final FinishListener listener) {
        // With delete tips on, startTask waits for the user to confirm; otherwise it runs at once.
        if (Preferences.getInstance().deleteTips()) {

            String message = String.format(context.getResources().getString(R.string.delete_x_tips), files.size());
            DialogHelper.getShared().showMessageDialog(context, message, context.getString(R.string.delete), null,
                    new SimpleCallback() {

                        @Override
                        public void onConfirm() {
                            startTask(context, files, adapter, callback, type, batch, listener);
                        }
                    });
        } else {
            startTask(context, files, adapter, callback, type, batch, listener);
        }
    }


    /**
     * 开始删除任务
     */

    private void startTask(Context context, List<String> files, ItemAdapter adapter,
                           ProgressCallback callback, int type,
                           boolean batch, FinishListener listener) {
        // Delete logs its analytics only when the task actually starts, after any confirmation.
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", Tools.getTab(type));
        Analytics.getInstance().onEventWithMap("delete", params);

        // A CopyOnWriteArrayList can be iterated while it is being changed without a
        // ConcurrentModificationException.
        CopyOnWriteArrayList<String> copyTo = new CopyOnWriteArrayList<>(files);
        new DeleteTask(context, copyTo, adapter, callback, type, batch).execute();

        // FinishListener is notified once execute returns, not from the task's progress callback.
        if (listener != null) {
            listener.onFinish();
        }
    }


    /**
     * 合成文件
     */

    public void merge(final Context context, final List<String> files, final ActionListener listener,
                      final ProgressCallback callback, final int type) {

        Analytics.getInstance().onEvent("merge");

        // The suggested name is "合成_" followed by Tools.formatDate(), and the user can edit it.
        final String defaultName = "合成_" + Tools.formatDate();
        final String title = context.getString(R.string.file_exported);
        DialogHelper.getShared().showPrefillInputDialog(context, title, defaultName, context.getString(R.string.merge),
                new SimpleCallback() {

                    @Override
                    public void onSelect(Object... values) {
                        // The input dialog passes the chosen file type as an Integer first and the
                        // name second. The task receives the tab type, the name and the file type,
                        // all as strings.
                        int fileType = (Integer) values[0];
                        String fileName = values[1].toString();

                        List<String> copyTo = new ArrayList<>(files);
                        new VoiceMergeTask(context, copyTo, callback).execute(type + "", fileName, fileType + "");
                        if (!Preferences.getInstance().keepMultiSelect() && listener != null) {
                            listener.onActionDone();
                        }
                    }
                });

    }


    /**
     * 显示详情
     */
    public void showDetails(Context context, List<String> files, ActionListener listener, int type) {

        // Details need exactly one file; zero or several selected files show a toast and nothing
        // else.
        if (files.size() != 1) {
            ToastUtils.showShortToast(context, R.string.tips_choose_only_one_file);
        } else {
            DialogHelper.getShared().showFileInfoDialog(context, files.get(0), type);
            // remember to deselect
            if (!Preferences.getInstance().keepMultiSelect()) {
                listener.onActionDone();
            }
            // The analytics event is logged only when the dialog was shown.
            Analytics.getInstance().onEventWithParam("details", Tools.getTab(type));
        }

    }

    /**
     * 设置备注
     */

    public void remark(final Context context, final List<String> files, final ActionListener listener,
                       final ProgressCallback callback, final int type) {

        Analytics.getInstance().onEvent("remarks");
        // An empty selection only shows a toast. Otherwise only the first selected file receives
        // the entered alias, whatever the selection size.
        if (files.size() == 0) {
            ToastUtils.showShortToast(context, R.string.to_select);
        } else {
            DialogHelper.getShared().showHintInputDialog(context, "请备注微信好友", context.getString(R.string.remarks),
                    new SimpleCallback() {

                        @Override
                        public void onValue(Object value) {
                            String name = value.toString();
                            // The tab type goes to VoiceAliasTask as a string, followed by the
                            // typed name.
                            new VoiceAliasTask(context, files.get(0)).execute(type + "", name);

                            if (!Preferences.getInstance().keepMultiSelect()) {
                                if (listener != null) {
                                    listener.onActionDone();
                                }
                            }
                        }

                    });
        }


    }

    /**
     * ExportActivity receives its title inside a Bundle stored under the "f_args" extra.
     */
    public void openExport(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("title", context.getString(R.string.my_export));
        Intent intent = new Intent(context, ExportActivity.class);
        intent.putExtra("f_args", bundle);
        context.startActivity(intent);
    }


    /**
     * Concrete class with a no-op onFinish, so callers override it only when they need the delete
     * notice.
     */
    public static class FinishListener {

        public void onFinish() {
        }
    }
}
