/*
 * Singleton that builds CheckItem lists for the settings dialogs and keeps per-category content
 * filters as JSON strings in Preferences. The value-to-string-resource tables are static and
 * filled on first use, and the instance holds the application context from App for resolving
 * labels. Filters are addressed by a type of 0 to 4, or -1 for all five at once; getContentFilter
 * falls back to prepareDefaultFilterData and stores the defaults through updateContentFilter when
 * no usable JSON is found.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.seldetor.trace.App;
import com.seldetor.trace.model.CheckItem;
import com.seldetor.trace.request.model.Configs;
import com.seldetor.trace.utils.gson.SparseArrayTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixvomex.trace_wechat.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DataHelper {

    /**
     * Delay choices, paired by position with the need_password_time strings in
     * ensureInputPasswordItems and kept in ascending order.
     */
    private static int[] NEED_INPUT_PSD_TIME_ARR
        = new int[]{200, 30 * 1000, 60 * 1000, 3 * 60 * 1000, 10 * 60 * 1000};
    private static SparseIntArray NEED_INPUT_PSD_TIMES;
    /**
     * Default content filter keys, matched by index with the SIMPLE_FILTER_TAG_ARR labels in
     * prepareDefaultFilterData.
     */
    private static final int[] SIMPLE_FILTER_KEY_ARR = new int[]{100, 200};
    private static final int[] SIMPLE_FILTER_TAG_ARR = new int[]{R.string.wechat, R.string.qq};
    private static final int[] DONATE_TAG_ARR = new int[]{R.string.alipay, R.string.tenpay};

    private static String deviceId;
    private static DataHelper instance;
    /**
     * Built on the first call to getLoadImageSizeFilter; maps each size key to its label resource.
     */
    private static SparseIntArray LOAD_PIC_SIZE_LIMITS;

    private Context mContext;

    /**
     * Lazily creates the single instance on first call; the constructor may rewrite stored
     * filters, see upgrade.
     */
    public static DataHelper getInstance() {
        if (instance == null) {
            instance = new DataHelper();
        }
        return instance;
    }

    private DataHelper() {
        mContext = App.getInstance().getApplicationContext();
        upgrade();
    }

    /**
     * While the installed versionCode is below 40, every category filter is reset to the defaults
     * each time the singleton is first created in a process.
     */
    private void upgrade() {
        PackageInfo pkgInfo = Tools.getPackageInfo(mContext);
        if (pkgInfo.versionCode < 40) {
            SparseArray<CheckItem> spa = prepareDefaultFilterData();
            updateContentFilter(spa, -1);
        }
    }

    /**
     * The MD5 hex of the device id is computed once and cached in a static field.
     */
    public String getDeviceId() {
        if (deviceId == null) {
            deviceId = MD5Utils.getMD5Hex(DeviceUtils.getDeviceId(mContext));
        }
        return deviceId;
    }

    public List<CheckItem> getInputPasswordItems() {
        ensureInputPasswordItems();

        List<CheckItem> items = new ArrayList<>();
        int size = NEED_INPUT_PSD_TIMES.size();
        for (int i = 0; i < size; i++) {
            CheckItem item = new CheckItem();
            // SparseIntArray keeps its keys sorted and the array is already ascending, so index i
            // names the same delay in both.
            item.id = NEED_INPUT_PSD_TIME_ARR[i];
            item.text = mContext.getString(NEED_INPUT_PSD_TIMES.get(item.id));
            item.check = i == SecurePreferences.instance().getInputPasswordTime();
            items.add(item);
        }

        return items;
    }

    public int getInputPasswordItemTag(int id) {
        ensureInputPasswordItems();
        // An id not in the table gives 0, the SparseIntArray default.
        return NEED_INPUT_PSD_TIMES.get(id);
    }

    private void ensureInputPasswordItems() {
        if (NEED_INPUT_PSD_TIMES == null) {
            NEED_INPUT_PSD_TIMES = new SparseIntArray();
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[0], R.string.need_password_time_right_now);
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[1], R.string.need_password_time_30_second);
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[2], R.string.need_password_time_1_minute);
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[3], R.string.need_password_time_3_minute);
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[4], R.string.need_password_time_10_minute);
        }
    }

    public List<CheckItem> getLoadImageSizeFilter() {
        if (LOAD_PIC_SIZE_LIMITS == null) {
            LOAD_PIC_SIZE_LIMITS = new SparseIntArray();
            LOAD_PIC_SIZE_LIMITS.put(0, R.string.no_limit);
            LOAD_PIC_SIZE_LIMITS.put(32, R.string.size_filter_32k);
            LOAD_PIC_SIZE_LIMITS.put(64, R.string.size_filter_64k);
            LOAD_PIC_SIZE_LIMITS.put(100, R.string.size_filter_100k);
            LOAD_PIC_SIZE_LIMITS.put(10000, R.string.custom);
        }
        List<CheckItem> items = new ArrayList<>();
        int size = LOAD_PIC_SIZE_LIMITS.size();
        for (int i = 0; i < size; i++) {
            CheckItem item = new CheckItem();
            // Keys come out sorted, so the list order is 0, 32, 64, 100 and then the custom 10000.
            item.id = LOAD_PIC_SIZE_LIMITS.keyAt(i);
            item.text = mContext.getString(LOAD_PIC_SIZE_LIMITS.get(item.id));
            // Only an exact match with the stored minimum is checked, e.g. a stored 64 checks the
            // 64K entry.
            item.check = (item.id == Preferences.instance().getLoadImageSize());
            items.add(item);
        }
        return items;
    }

    /**
     * Types 0 to 4 each read one category's JSON; -1 reads the set shared by the categories.
     */
    public SparseArray<CheckItem> getContentFilter(int type) {
        String json = null;
        Preferences pref = Preferences.instance();
        switch (type) {
            case 0:
                json = pref.getPictureFilterString();
                break;

            case 1:
                json = pref.getVideoFilterString();
                break;

            case 2:
                json = pref.getFileFilterString();
                break;

            case 3:
                json = pref.getVoiceFilterString();
                break;

            case 4:
                json = pref.getMyFilterString();
                break;

            case -1:
                json = pref.getPictureFilterString();
                String voiceJson = pref.getVoiceFilterString();
                // Only the picture, video, voice and file strings are compared; the My filter
                // string is not part of this check.
                if (!json.equals(pref.getVideoFilterString()) ||
                    !voiceJson.equals(pref.getFileFilterString()) ||
                    !json.equals(voiceJson)) {
                    // the categories don't share one filter
                    json = null;
                }
                break;
        }

        SparseArray<CheckItem> filterItems = null;
        // With no usable JSON, including any type other than 0 to 4 and -1, defaults are built and
        // passed to updateContentFilter, which stores them only for a known type.
        if (TextUtils.isEmpty(json)) {
            // the json string doesn't exist, create default data
            filterItems = prepareDefaultFilterData();
            updateContentFilter(filterItems, type);
        } else {
            Type typeToken = new TypeToken<SparseArray<CheckItem>>() {
            }.getType();
            // The SparseArrayTypeAdapter registered for this type turns the stored JSON back into
            // a SparseArray of CheckItem.
            filterItems = new GsonBuilder().registerTypeAdapter(typeToken, new SparseArrayTypeAdapter<CheckItem>(CheckItem.class)).create().fromJson(json, typeToken);
        }
        return filterItems;
    }

    /**
     * Defaults are keys 100 and 200 with the wechat and qq labels plus 300 labelled Tim, all
     * checked.
     */
    private SparseArray prepareDefaultFilterData() {
        SparseArray items = new SparseArray();
        int size = SIMPLE_FILTER_KEY_ARR.length;
        for (int i = 0; i < size; i++) {
            int key = SIMPLE_FILTER_KEY_ARR[i];
            items.put(key, newCheckItem(key, mContext.getString(SIMPLE_FILTER_TAG_ARR[i]), true));
        }
        // add Tim check item
        items.put(300, newCheckItem(300, "Tim", true));

        return items;
    }

    private CheckItem newCheckItem(int id, String text, boolean check) {
        CheckItem item = new CheckItem();
        item.id = id;
        item.text = text;
        item.check = check;
        return item;
    }

    /**
     * Serializes the set once per target string; an unknown type writes nothing.
     */
    public void updateContentFilter(SparseArray<CheckItem> spa, int type) {
        Preferences pref = Preferences.instance();
        Gson gson = new GsonBuilder().create();
        switch (type) {
            case 0:
                pref.setPictureFilterString(gson.toJson(spa));
                break;

            case 1:
                pref.setVideoFilterString(gson.toJson(spa));
                break;

            case 2:
                pref.setFileFilterString(gson.toJson(spa));
                break;

            case 3:
                pref.setVoiceFilterString(gson.toJson(spa));
                break;

            case 4:
                pref.setMyFilterString(gson.toJson(spa));
                break;

            // Writes the same JSON into all five strings, which is what lets getContentFilter(-1)
            // find them equal afterwards.
            case -1:
                pref.setPictureFilterString(gson.toJson(spa));
                pref.setVideoFilterString(gson.toJson(spa));
                pref.setVoiceFilterString(gson.toJson(spa));
                pref.setFileFilterString(gson.toJson(spa));
                pref.setMyFilterString(gson.toJson(spa));
                break;
        }
    }

    /**
     * Each entry's id is the string resource id itself, and check stays false.
     */
    public List<CheckItem> getDonateItems() {
        List<CheckItem> items = new ArrayList<>();
        int size = DONATE_TAG_ARR.length;
        CheckItem item;
        for (int i = 0; i < size; i++) {
            item = new CheckItem();
            item.id = DONATE_TAG_ARR[i];
            item.text = mContext.getString(DONATE_TAG_ARR[i]);
            items.add(item);
        }
        return items;
    }

    /**
     * Ids are positions in R.array.language; the one equal to the stored language is checked.
     */
    public List<CheckItem> getLanguageItems() {
        String[] texts = mContext.getResources().getStringArray(R.array.language);
        List<CheckItem> items = new ArrayList<>();
        int size = texts.length;
        for (int i = 0; i < size; i++) {
            CheckItem item = new CheckItem();
            item.id = i;
            item.text = texts[i];
            item.check = (i == SecurePreferences.instance().getLanguage());
            items.add(item);
        }
        return items;
    }

    /**
     * Returns null when rec_string is missing or empty or fails to parse; the parse error is only
     * printed.
     */
    public Configs.Rec getRecommend() {
        Configs.Rec rec = null;
        String recJson = Preferences.instance().getString("rec_string", "");
        if (!TextUtils.isEmpty(recJson)) {
            try {
                rec = SingleGson.get().fromJson(recJson, Configs.Rec.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rec;
    }
}
