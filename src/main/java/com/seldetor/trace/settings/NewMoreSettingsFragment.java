package com.seldetor.trace.settings;

import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.seldetor.trace.event.model.EventType;
import com.seldetor.trace.event.model.SettingsChangedEvent;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.utils.Preferences;
import com.ixvomex.trace_wechat.R;

/**
 * Preference-screen version of MoreSettingsFragment, covering the same six settings by key.
 */
public class NewMoreSettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        b(R.xml.fragment_more_settings);

        setSwitchState("delete_warning", Preferences.instance().warningBeforeDelete());
        setSwitchState("export_warning", Preferences.instance().warningBeforeExport());
        setSwitchState("show_file_size", Preferences.instance().showFileSize());
        setSwitchState("hide_export_files", Preferences.instance().hideExportFiles());
        setSwitchState("keep_multi_select_mode", Preferences.instance().keepMultiSelect());
        setSwitchState("gallery_always_toolbar", Preferences.instance().showToolsInGallery());
    }

    private void setSwitchState(String key, boolean on) {
        Preference preference = findPreference(key);
        // Keys that are missing or not a SwitchPreference are skipped and get no listener.
        if (preference instanceof SwitchPreference) {
            SwitchPreference sp = (android.support.v14.preference.SwitchPreference) preference;
            sp.setOnPreferenceChangeListener(this);
            // 设置开关的初始状态
            sp.d(on);
        }
    }

    /**
     * newValue is ignored; each change toggles the stored value, which stays in step only because
     * the switches start from those values.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.B();
        if ("delete_warning".equals(key)) {
            Preferences.instance().toggleDeleteWarning();
        } else if ("export_warning".equals(key)) {
            Preferences.instance().toggleExportWarning();
        } else if ("show_file_size".equals(key)) {
            Preferences.instance().toggleShowFileSize();
            org.greenrobot.eventbus.c.a().c(new SettingsChangedEvent(EventType.UPDATE));
        } else if ("hide_export_files".equals(key)) {
            Preferences.instance().toggleHideExportFiles();
            FileConfig.ensureExportFolder();
        } else if ("keep_multi_select_mode".equals(key)) {
            Preferences.instance().toggleKeepMultiSelect();
        } else if ("gallery_always_toolbar".equals(key)) {
            Preferences.instance().toggleShowGalleryToolbar();
        }

        // Returning true accepts the change, including for keys not matched above.
        return true;
    }
}
