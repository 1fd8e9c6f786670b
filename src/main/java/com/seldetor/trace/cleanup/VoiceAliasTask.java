/*
 * Stores an alias for the sender of one voice entry, then has the UI refresh. doInBackground
 * checks that voicePath, either a SAF URI or a plain path, points to an existing, readable entry.
 * It then parses the entry's file name into a Voice through FileHelper and GSON and passes the
 * sender id with the alias to AliasManager. onPostExecute then posts an UPDATE EventMessage on the
 * default EventBus.
 */
package com.seldetor.trace.cleanup;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.action.AliasManager;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.model.Voice;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.FileHelper;
import com.seldetor.trace.utils.GSON;
import com.seldetor.trace.utils.SafHelper;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class VoiceAliasTask extends AsyncTask<String, String, Void> {
    private final Context context;
    private final String voicePath;

    public VoiceAliasTask(Context context, String voicePath) {
        this.context = context;
        this.voicePath = voicePath;
    }

    @Override
    protected Void doInBackground(String... strings) {
        FileConfig.ensureExportFolder();
        String alias;
        // The alias is the second execute argument and the first is not read; with fewer than two
        // arguments, nothing is stored.
        if (null != strings && strings.length >= 2) {
            alias = strings[1];
        } else {
            return null;
        }
        LogUtils.d("the alias : " + alias);
        String fullName = null;
        boolean readable = false;
        // Only the name is used, but the entry must exist and be readable; otherwise the task ends
        // without storing anything.
        if (SafHelper.getInstance().isSafUri(voicePath)) {
            SafDocument document = SafDocument.fromUri(context, Uri.parse(voicePath));
            if (null != document && document.exists() && document.canRead()) {
                fullName = document.getName();
                readable = true;
            }
        } else {
            File voiceFile = new File(voicePath);
            if (voiceFile.exists() && voiceFile.canRead()) {
                fullName = voiceFile.getName();
                readable = true;
            }
        }
        if (!readable) {
            return null;
        }
        LogUtils.d("the file name to be remarks : " + fullName);
        // The voice data comes from the file name, not the file's contents; the JSON returned by
        // parseVoiceExtraJson decides whether a Voice is produced.
        String json = FileHelper.parseVoiceExtraJson(fullName);
        Voice voice = GSON.get().fromJson(json, Voice.class);
        // A null Voice stores no alias, but the refresh below still happens.
        if (null != voice) {
            LogUtils.d("sender:" + voice.senderId + ", receiver:" + voice.receiverId);
            AliasManager.getInstance().setAlias(voice.senderId, alias);
        }
        return null;
    }

    /**
     * The lists are redrawn once the alias is stored, so they show it.
     */
    @Override
    protected void onPostExecute(Void result) {
        // Also posted after each early return above, since onPostExecute follows any
        // doInBackground run that isn't cancelled.
        EventBus.getDefault().post(new EventMessage(ActionType.UPDATE));
    }

}
