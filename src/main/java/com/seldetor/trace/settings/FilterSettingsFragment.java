/*
 * Settings screen with two rows: one opens a content filter dialog, the other an image size picker
 * whose result is written to Preferences under image_len_filter and image_len_max_filter.
 * initViews formats the size label from those stored values. A size choice that changes a value
 * rewrites the same sizeDescView label and then passes a REFRESH_PICTURE MessageEvent to EventBus.
 * A stored max of -1 is shown as no upper bound. The custom range dialog is built on first use and
 * reused afterwards.
 */
package com.seldetor.trace.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.trace.analytics.EventTracker;
import com.seldetor.trace.common.event.EventType;
import com.seldetor.trace.common.event.MessageEvent;
import com.seldetor.trace.dialog.ContentFilterDialog;
import com.seldetor.trace.dialog.ItemPickerDialog;
import com.seldetor.trace.fragment.BaseFragment;
import com.seldetor.trace.model.CheckItem;
import com.seldetor.trace.utils.DataHelper;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.ToastUtils;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;

public class FilterSettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Created on the first custom range choice and kept, so later choices only refill its fields
     * and show it again.
     */
    private MaterialDialog customRangeDialog;
    /**
     * Size filter label, set in initViews and rewritten after each size choice handled in onClick.
     */
    private TextView sizeDescView;

    @Override
    protected View createTitleBar(LayoutInflater inflater, ViewGroup root) {
        Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.title_bar, root, false);
        // The navigation icon acts like the back button by delegating to the hosting activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.setTitle(R.string.filter_settings);
        return toolbar;
    }

    @Override
    public View inflateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_filter, container, false);
    }

    @Override
    protected void initViews(View view) {
        // Both rows route their clicks to onClick, which switches on the row id.
        bindFilterRow(view, R.id.filter_category);
        bindFilterRow(view, R.id.filter_img_size);
        sizeDescView = (TextView) view.findViewById(R.id.image_size_filter_desc);

        // Example: stored 32 and -1 gives the sizeLimitText label for 32, while stored 32 and 100
        // gives "32K < x <= 100K".
        int lenFilter = Preferences.instance().getLoadImageSize();
        int maxFilter = Preferences.instance().getLoadImageMaxSize();
        if (maxFilter == -1) {
            sizeDescView.setText(sizeLimitText(lenFilter));
        } else {
            sizeDescView.setText(lenFilter + "K < x <= " + maxFilter + "K");
        }
    }

    /**
     * Makes this fragment the row's click listener and returns the row's first child cast to
     * TextView.
     */
    private TextView bindFilterRow(View view, int id) {
        ViewGroup group = (ViewGroup) view.findViewById(id);
        group.setOnClickListener(this);
        return (TextView) group.getChildAt(0);
    }

    /**
     * Maps the preset sizes 0, 32, 64 and 100 to string resources; any other value, such as 50,
     * keeps textId at -1 and becomes "> 50K".
     */
    private String sizeLimitText(int size) {
        int textId = -1;
        switch(size) {
            case 0:
                textId = R.string.no_limit;
                break;
            case 32:
                textId = R.string.size_filter_32k;
                break;
            case 64:
                textId = R.string.size_filter_64k;
                break;
            case 100:
                textId = R.string.size_filter_100k;
                break;
        }
        if (textId != -1) {
            return getString(textId);
        }
        return "> " + size + "K";
    }

    @Override
    public void onClick(View v) {
        // Only the two row ids registered in initViews are handled; other views fall through.
        switch(v.getId()) {
            case R.id.filter_category:
                showContentFilterDialog();
                break;

            case R.id.filter_img_size:
                final ItemPickerDialog dialog = new ItemPickerDialog(getContext());
                dialog.setItems(DataHelper.getInstance().getLoadImageSizeFilter());
                dialog.setCallback(new ItemPickerDialog.ItemPickerCallback<CheckItem>() {
                    @Override
                    public void onItemSelected(View itemView, CheckItem item, int position) {
                        // Id 10000 leads to the custom range dialog; any other id is taken as the
                        // new minimum size.
                        dialog.dismiss();
                        if (item.id == 10000) {
                            // The dialog and its two fields are created once. The fields are
                            // pre-filled from preferences, and the max field stays empty when the
                            // stored max is -1.
                            if (customRangeDialog == null) {
                                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_custom_range, null);
                                final EditText minText = (EditText) view.findViewById(R.id.input_et_min);
                                final EditText maxText = (EditText) view.findViewById(R.id.input_et_max);
                                int minSize = Preferences.instance().getLoadImageSize();
                                minText.setText("" + minSize);
                                int maxSize = Preferences.instance().getLoadImageMaxSize();
                                if (maxSize != -1) {
                                    maxText.setText("" + maxSize);
                                }
                                // The callback below closes over minText and maxText, so it reads
                                // what was typed into this dialog instance.
                                customRangeDialog = new MaterialDialog.Builder(getActivity())
                                        .customView(view, true)
                                        .c(R.string.ok)
                                        .f(R.string.cancel)
                                        .a(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                String minValue = minText.getText().toString();
                                                String maxValue = maxText.getText().toString();
                                                // Both fields empty: nothing is stored, the label
                                                // stays as it is and no refresh event is sent.
                                                if (TextUtils.isEmpty(minValue) && TextUtils.isEmpty(maxValue)) {
                                                    return;
                                                }
                                                // An empty min field keeps the stored minimum. A
                                                // value Integer.valueOf cannot parse, such as
                                                // 99999999999, shows a toast and leaves that
                                                // preference unchanged.
                                                if (!TextUtils.isEmpty(minValue)) {
                                                    try {
                                                        Preferences.instance().putInt("image_len_filter", Integer.valueOf(minValue));
                                                    } catch (NumberFormatException ex) {
                                                        ToastUtils.showShortToast(getActivity(), "你是一个好测试，输入的数太大了吧");
                                                    }
                                                }
                                                // Unlike the min field, an empty max field is stored
                                                // as -1, which removes the upper bound.
                                                if (!TextUtils.isEmpty(maxValue)) {
                                                    try {
                                                        Preferences.instance().putInt("image_len_max_filter", Integer.valueOf(maxValue));
                                                    } catch (NumberFormatException ex) {
                                                        ToastUtils.showShortToast(getActivity(), "你是一个好测试，输入的数太大了吧");
                                                    }
                                                } else {
                                                    Preferences.instance().putInt("image_len_max_filter", -1);
                                                }
                                                // The label is built from the stored values, not
                                                // from the raw field text.
                                                int storedMin = Preferences.instance().getLoadImageSize();
                                                int storedMax = Preferences.instance().getLoadImageMaxSize();
                                                // Example: min "16" with an empty max stores 16 and
                                                // -1, giving "16K < x <= " followed by the no_limit
                                                // string.
                                                if (storedMax != -1) {
                                                    sizeDescView.setText(storedMin + "K < x <= " + storedMax + "K");
                                                } else {
                                                    sizeDescView.setText(storedMin + "K < x <= " + getString(R.string.no_limit));
                                                }
                                                // Passed to EventBus only after both preferences are
                                                // written.
                                                EventBus.a().c(new MessageEvent(EventType.REFRESH_PICTURE));
                                            }
                                        }).c();
                            } else {
                                // Reuse path: the view returned by i() is searched for the same
                                // two fields, which are refilled from preferences before the
                                // dialog is shown again.
                                View view = customRangeDialog.i();
                                final EditText minText = (EditText) view.findViewById(R.id.input_et_min);
                                final EditText maxText = (EditText) view.findViewById(R.id.input_et_max);
                                int minSize = Preferences.instance().getLoadImageSize();
                                minText.setText("" + minSize);
                                int maxSize = Preferences.instance().getLoadImageMaxSize();
                                if (maxSize != -1) {
                                    maxText.setText("" + maxSize);
                                }
                                customRangeDialog.show();
                            }
                        } else {
                            // A preset choice sets the minimum to the item's id, clears the upper
                            // bound with -1 and copies the item's text to the label; for example,
                            // id 64 stores 64 and -1.
                            Preferences.instance().putInt("image_len_filter", item.id);
                            Preferences.instance().putInt("image_len_max_filter", -1);
                            sizeDescView.setText(item.text);
                            EventBus.a().c(new MessageEvent(EventType.REFRESH_PICTURE));
                        }
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Loads the current content filter with argument -1. On the OK button it stores the dialog's
     * selection back with the same -1 and then passes FILTER_ALL to EventBus.
     */
    private void showContentFilterDialog() {
        // Recorded each time the dialog opens, whether or not the user confirms.
        EventTracker.getInstance().trackEvent("filter_setting");
        final ContentFilterDialog dialog = new ContentFilterDialog(getContext());
        dialog.setContentFilter(DataHelper.getInstance().getContentFilter(-1));
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DataHelper.getInstance().updateContentFilter(dialog.getSelectedFilter(), -1);
                EventBus.a().c(new MessageEvent(EventType.FILTER_ALL));
            }
        }).show();
    }
}
