/*
 * Keeps per-contact aliases and avatars as two JSON objects, each loaded once from a hidden file
 * in the app directory and written back in full on every change. getInstance creates the shared
 * instance on first use. Its constructor also builds an AliasMap from the aliases, so hasAlias can
 * filter contacts by a selection, with every contact lacking an alias falling under the "#others#"
 * entry. Lookups fall back to the key itself or to an empty string when nothing is stored.
 */
package com.seldetor.trace.action;

import android.text.TextUtils;
import android.util.SparseArray;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 备注管理器
 */

public class AliasManager {

    private static AliasManager instance;
    public JSONObject aliasJson = new JSONObject();// 联系人备注
    public JSONObject avatarJson = new JSONObject();// 联系人头像
    public AliasMap aliasMap;

    private final File aliasFile = new File(FileConfig.APP_DIR_PATH, ".alias_map");
    private final File avatarFile = new File(FileConfig.APP_DIR_PATH, ".avatar_map");

    /**
     * A missing, empty or unparsable alias file leaves aliasJson empty and aliasMap null. The
     * avatar file is read in its own try block, so a failure in one does not stop the other.
     */
    private AliasManager() {
        try {
            String aliases = FileUtils.readFileToString(aliasFile);
            if (!TextUtils.isEmpty(aliases)) {
                aliasJson = new JSONObject(aliases);
                aliasMap = buildAliasMap(aliasJson);
            }
        } catch (Exception e) {
            LogUtils.d("暂未设置联系人备注");
        }
        try {
            String avatars = FileUtils.readFileToString(avatarFile);
            if (!TextUtils.isEmpty(avatars)) {
                avatarJson = new JSONObject(avatars);
            }
        } catch (Exception e) {
            LogUtils.d("暂未头像");
        }
    }

    public static AliasManager getInstance() {
        if (instance == null) {
            instance = new AliasManager();
        }
        return instance;
    }


    /**
     * Gives each non-empty alias the next index in JSON key order, then adds "#others#" last, with
     * every entry selected. Example: {a:Tom, b:"", c:Ann} yields a→0, c→1, #others#→2.
     */
    public static AliasMap buildAliasMap(JSONObject json) {
        AliasMap map = new AliasMap();
        int count = json.length();
        if (count > 0) {
            Iterator<String> keys = json.keys();
            int index = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                String name = json.optString(key);
                if (!TextUtils.isEmpty(name)) {
                    map.put(key, name, index);
                    index += 1;
                }
            }
            map.put("#others#", "其他", index);
        } else {
            map.put("#others#", "其他", 0);
        }
        return map;
    }


    /**
     * An empty value deletes the entry; the whole object is then rewritten to the file and any
     * error is dropped. Only aliasJson and the file change here; aliasMap keeps what was built at
     * construction.
     */
    public void setAlias(String key, String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                aliasJson.remove(key);
            } else {
                aliasJson.put(key, value);
            }
            FileUtils.stringToFile(aliasFile.getPath(), aliasJson.toString());
        } catch (Exception e) {
        }
    }

    public void setAvatar(String key, String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                avatarJson.remove(key);
            } else {
                avatarJson.put(key, value);
            }
            FileUtils.stringToFile(avatarFile.getPath(), avatarJson.toString());
        } catch (Exception e) {
        }
    }

    /**
     * With no map, every contact passes. A key without an alias is judged by the "#others#" entry,
     * and the result is whether that key is in the current selection.
     */
    public boolean hasAlias(String firstKey){
        if (aliasMap != null) {
            String key;
            if (aliasMap.nameMap.containsKey(firstKey)) {
                key = firstKey;
            } else {
                key = "#others#";
            }
            return aliasMap.selectedMap.get(key) != null;
        }
        return true;
    }

    public String getAlias(String key) {
        try {
            // JSONObject.get throws when the key is absent, so a contact with no alias shows its
            // own key.
            return (String) aliasJson.get(key);
        } catch (Exception e) {
            return key;
        }
    }

    public String getAvatar(String key) {
        try {
            return (String) avatarJson.get(key);
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Index-addressed view of the aliases for a multi-choice list: keyByIndex maps indices to
     * keys, and selectedMap holds only selected keys, so a missing key means unselected.
     */
    public static class AliasMap {

        public LinkedHashMap<String, String> nameMap;
        public LinkedHashMap<String, Boolean> selectedMap;
        public SparseArray<String> keyByIndex;
        public List<Integer> indexList;

        public AliasMap() {
            nameMap = new LinkedHashMap<>();
            selectedMap = new LinkedHashMap<>();
            keyByIndex = new SparseArray<>();
            indexList = new ArrayList<>();
        }

        public void put(String key, String name, int index) {
            nameMap.put(key, name);// key : 备注
            keyByIndex.put(index, key);// index : key
            selectedMap.put(key, true);
            indexList.add(index);
        }

        /**
         * Replaces the whole selection with the given indices. With the map above, update([0, 2])
         * keeps a and #others# and drops c, so hasAlias("c") becomes false.
         */
        public void update(Integer[] index) {
            indexList = Arrays.asList(index);
            selectedMap.clear();
            for (int i = 0; i < index.length; i++) {
                int pos = index[i];
                String key = keyByIndex.get(pos);
                selectedMap.put(key, true);
                LogUtils.d("pos:" + pos + " -- key:" + key + " -- selected:true");
            }
        }
    }

}
