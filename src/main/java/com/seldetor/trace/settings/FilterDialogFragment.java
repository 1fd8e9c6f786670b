/*
 * Shows the filter settings menu, whose two rows open either a category filter editor or a list of
 * image size limits. Size bounds are written to Preferences under image_len_filter and
 * image_len_max_filter and read back through getLoadImageSize and getLoadImageMaxSize, where a
 * maximum of -1 means no upper bound; the menu's size label is built from them on open and
 * rewritten after each change. Categories go through DataHelper with type -1, so one set covers
 * every category. Each saved change ends by creating an EventMessage of type REFRESH or
 * FILTER_ALL.
 */
package com.seldetor.trace.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.trace.analytics.Analytics;
import com.seldetor.trace.bus.event.EventMessage;
import com.seldetor.trace.bus.event.EventType;
import com.seldetor.trace.dialog.CheckListDialog;
import com.seldetor.trace.dialog.FilterCategoryDialog;
import com.seldetor.trace.model.CheckItem;
import com.seldetor.trace.utils.DataHelper;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.ToastUtils;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;

public class FilterDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read by setupViews, which takes the menu's views from this same
     * instance.
     */
    private MaterialDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.b(R.layout.dialog_filter, false);
        dialog = builder.b();
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog in the DialogFragment lifecycle, so the dialog field is
        // already set here.
        setupViews();
    }

    private void setupViews() {
        View view = dialog.i();
        Context context = getContext();
        final TextView sizeLabel = (TextView) view.findViewById(R.id.image_size_filter_desc);
        int imgSize = Preferences.instance().getLoadImageSize();
        int max = Preferences.instance().getLoadImageMaxSize();
        String imageSizeLabel;
        // A maximum of -1 means unbounded, so a preset name or "> nK" is shown; otherwise a range,
        // e.g. minimum 32 and maximum 500 give "32K < x <= 500K".
        if (max == -1) {
            imageSizeLabel = getImageSizeLabel(context, imgSize);
        } else {
            imageSizeLabel = imgSize + "K < x <= " + max + "K";
        }
        sizeLabel.setText(imageSizeLabel);

        // One listener serves both rows and branches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.filter_category:
                        dismiss();
                        showCategoryDialog(context);
                        break;

                    case R.id.filter_img_size:
                        dismiss();
                        final CheckListDialog checkListDialog = new CheckListDialog(context);
                        // Items come from DataHelper: presets 0, 32, 64 and 100 plus the custom
                        // entry 10000, with the one equal to the stored minimum checked.
                        checkListDialog.setItems(DataHelper.getInstance().getLoadImageSizeFilter());
                        checkListDialog.setOnItemClickListener(new CheckListDialog.OnItemClickListener<CheckItem>() {
                            @Override
                            public void onItemClick(View view, final CheckItem item, int position) {
                                checkListDialog.dismiss();
                                // 10000 is the custom entry in DataHelper's size list; it opens a
                                // two-field range input, while any other id is itself a preset
                                // minimum.
                                if (item.id == 10000) {
                                    View inputView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_range, null);
                                    final EditText etMin = (EditText) inputView.findViewById(R.id.input_et_min);
                                    final EditText etMax = (EditText) inputView.findViewById(R.id.input_et_max);
                                    // Fields start from the stored bounds; the maximum field stays
                                    // empty when the stored maximum is -1, so leaving it empty
                                    // keeps the range open.
                                    etMin.setText("" + Preferences.instance().getLoadImageSize());
                                    int maxLimit = Preferences.instance().getLoadImageMaxSize();
                                    if (maxLimit != -1) {
                                        etMax.setText("" + maxLimit);
                                    }
                                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(context);
                                    dialog.a(inputView, true)
                                        .c(R.string.ok)
                                        .f(R.string.cancel)
                                        .a(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void a(MaterialDialog dialog, DialogAction which) {
                                                String inputMin = etMin.getText().toString();
                                                String inputMax = etMax.getText().toString();
                                                // With both fields empty nothing is stored, the
                                                // label is left as it was and no event message is
                                                // created.
                                                if (TextUtils.isEmpty(inputMin) && TextUtils.isEmpty(inputMax)) {
                                                    return;
                                                }
                                                if (!TextUtils.isEmpty(inputMin)) {
                                                    try {
                                                        // The minimum is rounded down, so "12.7" is stored
                                                        // as 12; text that is not a number throws
                                                        // NumberFormatException, which shows a toast and
                                                        // keeps the old minimum.
                                                        int min = (int) Math.floor(Float.valueOf(inputMin));
                                                        Preferences.instance().putInt("image_len_filter", min);
                                                    } catch (NumberFormatException e) {
                                                        ToastUtils.showShortToast(context, "你是一个好测试，输入的数太大了吧");
                                                    }
                                                }
                                                // Read back after the write, so a failed parse shows
                                                // the previous minimum in the label.
                                                String labelMin = "" + Preferences.instance().getLoadImageSize();
                                                if (!TextUtils.isEmpty(inputMax)) {
                                                    try {
                                                        // The maximum is rounded up, so "99.2" is stored as
                                                        // 100; with a minimum of "12.7" the stored range is
                                                        // 12 to 100.
                                                        int max = (int) Math.ceil(Float.valueOf(inputMax));
                                                        Preferences.instance().putInt("image_len_max_filter", max);
                                                    } catch (NumberFormatException e) {
                                                        ToastUtils.showShortToast(context, "你是一个好测试，输入的数太大了吧");
                                                    }
                                                    // The label shows the stored minimum and the maximum
                                                    // as typed, not the rounded maximum that was stored.
                                                    sizeLabel.setText(labelMin + "K < x <= " + inputMax + "K");
                                                } else {
                                                    // 没有输入最大范围的值
                                                    Preferences.instance().putInt("image_len_max_filter", -1);
                                                    // Storing -1 gives the same unbounded marker that
                                                    // the label setup and the field prefill check for.
                                                    sizeLabel.setText(labelMin + "K < x <= " + context.getString(R.string.no_limit));
                                                }
                                                EventBus.a().c(new EventMessage(EventType.REFRESH));
                                            }
                                        }).c();
                                } else {
                                    // A preset always replaces any custom range: its id becomes
                                    // the minimum, the maximum is reset to -1, and the preset's
                                    // own text becomes the label.
                                    Preferences.instance().putInt("image_len_filter", item.id);
                                    Preferences.instance().putInt("image_len_max_filter", -1);
                                    sizeLabel.setText(item.text);
                                    EventBus.a().c(new EventMessage(EventType.REFRESH));
                                }
                            }
                        });
                        checkListDialog.show();
                        break;
                    default:
                        break;
                }
            }
        };

        view.findViewById(R.id.filter_category).setOnClickListener(listener);
        view.findViewById(R.id.filter_img_size).setOnClickListener(listener);
    }

    /**
     * Maps the four preset minimums to their names; -1 stands for no matching resource, and any
     * other size, e.g. 50, gives "> 50K".
     */
    private String getImageSizeLabel(Context context, int size) {
        int labelResId = -1;
        switch (size) {
            case 0:
                labelResId = R.string.no_limit;
                break;

            case 32:
                labelResId = R.string.size_filter_32k;
                break;

            case 64:
                labelResId = R.string.size_filter_64k;
                break;

            case 100:
                labelResId = R.string.size_filter_100k;
                break;
        }

        return labelResId != -1 ? context.getString(labelResId) : "> " + size + "K";
    }

    /**
     * 弹出过滤分类对话框
     *
     * @param context 界面环境
     */
    private void showCategoryDialog(final Context context) {
        // Logged each time the category editor is opened, whether or not the user confirms.
        Analytics.getInstance().onEvent("filter_setting");
        final FilterCategoryDialog categoryDialog = new FilterCategoryDialog(context);
        // Type -1 asks DataHelper for the set shared by all categories; when the categories differ
        // it returns defaults and stores them for every category.
        categoryDialog.setFilterItems(DataHelper.getInstance().getContentFilter(-1));
        categoryDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryDialog.dismiss();
                // Confirming writes the edited set to every category with -1, replacing any
                // per-category filters, then creates a FILTER_ALL event message.
                DataHelper.getInstance().updateContentFilter(categoryDialog.getFilterItems(), -1);
                EventBus.a().c(new EventMessage(EventType.FILTER_ALL));
            }
        }).show();
    }
}
