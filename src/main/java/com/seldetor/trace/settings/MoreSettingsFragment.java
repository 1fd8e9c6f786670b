/*
 * Toggle screen for six boolean preferences, each shown as a checkbox icon. onViewCreated finds
 * each row, makes this fragment its click handler, and paints the row's icon from the stored
 * value. onClick works out the new value as the negation of the stored one, updates the icon, and
 * then calls the matching toggle on Preferences. Two rows add a follow-up step after the toggle.
 */
package com.seldetor.trace.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seldetor.trace.event.model.EventType;
import com.seldetor.trace.event.model.SettingsChangedEvent;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.fragment.BaseFragment;
import com.seldetor.trace.utils.Preferences;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.c;

public class MoreSettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * These icons are assigned in onViewCreated; onClick uses them, so clicks rely on that method
     * having run first.
     */
    private ImageView deleteWarningIcon;
    private ImageView exportWarningIcon;
    private ImageView showFileSizeIcon;
    private ImageView keepMultiSelectIcon;
    private ImageView hideExportFilesIcon;
    private ImageView alwaysShowToolbarIcon;

    @Override
    protected View createToolbar(LayoutInflater inflater, ViewGroup container) {
        Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.title_bar, container, false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation button goes through the activity's normal back handling
                // instead of removing the fragment itself.
                getActivity().onBackPressed();
            }
        });
        toolbar.setTitle(R.string.more_settings);
        return toolbar;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_settings, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        deleteWarningIcon = findItemIcon(view, R.id.item_delete_warning);
        exportWarningIcon = findItemIcon(view, R.id.item_export_warning);
        showFileSizeIcon = findItemIcon(view, R.id.item_show_file_size);
        keepMultiSelectIcon = findItemIcon(view, R.id.item_keep_multi_select);
        hideExportFilesIcon = findItemIcon(view, R.id.item_hide_export_files);
        alwaysShowToolbarIcon = findItemIcon(view, R.id.item_always_show_toolbar);

        // The initial icon states come straight from the stored preferences, so reopening the
        // screen shows the saved values.
        Preferences pref = Preferences.instance();
        setCheckState(keepMultiSelectIcon, pref.keepMultiSelect());
        setCheckState(exportWarningIcon, pref.warningBeforeExport());
        setCheckState(deleteWarningIcon, pref.warningBeforeDelete());
        setCheckState(hideExportFilesIcon, pref.hideExportFiles());
        setCheckState(alwaysShowToolbarIcon, pref.showToolsInGallery());
        setCheckState(showFileSizeIcon, pref.showFileSize());
    }

    private void setCheckState(ImageView icon, boolean on) {
        icon.setImageResource(on ? R.drawable.checkbox_on_normal_light :
                R.drawable.checkbox_off_disabled_light);
    }

    /**
     * Each row id must point to a ViewGroup whose child at index 1 is the ImageView; index 0 is
     * not used here.
     */
    private ImageView findItemIcon(View view, int resId) {
        ViewGroup itemView = (ViewGroup) view.findViewById(resId);
        itemView.setOnClickListener(this);
        return (ImageView) itemView.getChildAt(1);
    }


    @Override
    public void onClick(View v) {
        Preferences pref = Preferences.instance();
        boolean on;
        switch (v.getId()) {
            case R.id.item_delete_warning:
                // The new state is read before the toggle call, so the icon shows the negation of
                // the value that was stored when the click happened.
                on = !pref.warningBeforeDelete();
                setCheckState(deleteWarningIcon, on);
                pref.toggleDeleteWarning();
                break;
            case R.id.item_export_warning:
                on = !pref.warningBeforeExport();
                setCheckState(exportWarningIcon, on);
                pref.toggleExportWarning();
                break;
            case R.id.item_show_file_size:
                on = !pref.showFileSize();
                setCheckState(showFileSizeIcon, on);
                pref.toggleShowFileSize();
                // The SettingsChangedEvent with UPDATE is built and passed on only after the file
                // size preference has been toggled.
                c.a().c(new SettingsChangedEvent(EventType.UPDATE));
                break;
            case R.id.item_hide_export_files:
                on = !pref.hideExportFiles();
                setCheckState(hideExportFilesIcon, on);
                pref.toggleHideExportFiles();
                // ensureExportFolder runs after the toggle, so it sees the new hide export files
                // value.
                FileConfig.ensureExportFolder();
                break;
            case R.id.item_keep_multi_select:
                on = !pref.keepMultiSelect();
                setCheckState(keepMultiSelectIcon, on);
                pref.toggleKeepMultiSelect();
                break;
            case R.id.item_always_show_toolbar:
                on = !pref.showToolsInGallery();
                setCheckState(alwaysShowToolbarIcon, on);
                pref.toggleShowGalleryToolbar();
                break;
        }
    }
}
