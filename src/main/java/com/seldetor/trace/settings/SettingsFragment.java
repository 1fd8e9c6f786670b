/*
 * Builds the settings screen from an XML resource, fills its switches and lists from the stored
 * settings, and writes every user change back. onCreatePreferences sets the starting values and
 * registers this fragment as the change listener. onResume shows only the password entries that
 * fit whether a password is set. onPreferenceChange maps each key to its stored setting, in some
 * cases with a follow-up step: posting an update event, preparing the export folder, or recreating
 * the activity. Clicks on two entries open the advanced settings or the colour picker.
 */
package com.seldetor.trace.settings;

import android.os.Bundle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.utils.IntentUtils;
import com.seldetor.trace.utils.LanguageUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SecurePreferences;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Settings page: the preference-screen version of MoreSettingsFragment's switches, by key, and
 * the entries to the advanced settings, tab order, theme colour and app lock.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.fragment_more_settings);

        // A key that is missing from the XML, or that is not a SwitchPreference, is skipped by
        // setSwitchState.
        setSwitchState("delete_warning", Preferences.getInstance().deleteTips());
        setSwitchState("export_warning", Preferences.getInstance().exportTips());
        setSwitchState("show_file_size", Preferences.getInstance().showFileSize());
        setSwitchState("hide_export_files", Preferences.getInstance().hideExportFiles());
        setSwitchState("keep_multi_select_mode", Preferences.getInstance().keepMultiSelect());
        setSwitchState("open_float_buttons", Preferences.getInstance().openFloatButtons());

        // ListPreference values are strings, so stored ints go in through String.valueOf and come
        // back through Integer.parseInt. The key must exist in the XML, because the result is used
        // without a null check.
        ListPreference language = findPreference("language");
        language.setValue(String.valueOf(SecurePreferences.instance().getLanguage()));
        language.setOnPreferenceChangeListener(this);

        ListPreference lockDelay = findPreference("lock_delay");
        lockDelay.setValue(String.valueOf(SecurePreferences.instance().getSecureTimeInterval()));
        lockDelay.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting a password is offered without one; changing it, turning it off and the delay
        // only with one.
        boolean locked = SecurePreferences.instance().isUsingPassword();
        // These four keys are looked up on every resume, so the entries follow a password that was
        // just set or removed on another screen.
        findPreference("password_set").setVisible(!locked);
        findPreference("password_modify").setVisible(locked);
        findPreference("password_close").setVisible(locked);
        findPreference("lock_delay").setVisible(locked);
    }

    /**
     * The lock and tab-order entries start their intents from the XML.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if ("advance_settings".equals(preference.getKey())) {
            IntentUtils.startAdvanceSettingsScreen(getContext());
        } else if ("theme_color".equals(preference.getKey())) {
            DialogHelper.getShared().showColorPicker(requireActivity(),
                    requireActivity().findViewById(androidx.appcompat.R.id.action_bar));
        }
        // The entries not handled above still reach super, which starts the intents they declare
        // in the XML.
        return super.onPreferenceTreeClick(preference);
    }

    private void setSwitchState(String key, boolean on) {
        Preference preference = findPreference(key);
        if (preference instanceof SwitchPreference) {
            SwitchPreference sp = (SwitchPreference) preference;
            sp.setOnPreferenceChangeListener(this);
            // 设置开关的初始状态
            sp.setChecked(on);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if ("delete_warning".equals(key)) {
            // newValue is not read here; each switch flips its stored boolean instead. Stored and
            // shown state stay equal only because setSwitchState started them from the same value.
            Preferences.getInstance().toggleBooleanValue("delete_warning", true);
        } else if ("export_warning".equals(key)) {
            Preferences.getInstance().toggleBooleanValue("export_warning", false);
        } else if ("show_file_size".equals(key)) {
            Preferences.getInstance().toggleBooleanValue("show_file_size", false);
            // The UPDATE event tells the event's subscribers to refresh for the new size setting.
            EventBus.getDefault().post(new EventMessage(ActionType.UPDATE));
        } else if ("hide_export_files".equals(key)) {
            Preferences.getInstance().toggleBooleanValue("hide_export_files", false);
            FileConfig.ensureExportFolder();
        } else if ("keep_multi_select_mode".equals(key)) {
            // The value is stored under "keep_multi_select", not under the preference's own key.
            Preferences.getInstance().toggleBooleanValue("keep_multi_select", false);
        } else if ("open_float_buttons".equals(key)) {
            Preferences.getInstance().toggleBooleanValue("open_float_buttons", false);
        } else if ("language".equals(key)) {
            SecurePreferences.instance().setLanguage(Integer.parseInt((String) newValue));
            LanguageUtils.updateLocale(getContext());
            // The locale is updated before the activity is recreated, so the new activity loads
            // its strings in the chosen language.
            requireActivity().recreate();
        } else if ("lock_delay".equals(key)) {
            SecurePreferences.instance().setSecureTimeInterval(Integer.parseInt((String) newValue));
        }

        // Returning true lets every preference keep the value the user picked.
        return true;
    }
}
