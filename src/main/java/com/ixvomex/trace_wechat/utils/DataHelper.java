/*
 * Builds the option lists shown in settings-style pickers and stores the per-kind content filters.
 * A lazily created singleton holds the application context, and its constructor runs upgrade,
 * which overwrites all five filter strings with the defaults while versionCode is below 40. Option
 * lists are CheckItem lists whose id is the stored value and whose check flag comes from
 * Preferences or SecurePreferences. Content filters are SparseArray<CheckItem> maps kept as JSON
 * strings in Preferences: getContentFilter reads and parses them, falling back to
 * prepareDefaultFilterData and saving it, and updateContentFilter writes them back.
 */
package com.ixvomex.trace_wechat.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.SApplication;
import com.ixvomex.trace_wechat.model.CheckItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DataHelper {
    /**
     * Filled lazily by ensureInputPasswordItems; maps each millisecond delay in
     * NEED_INPUT_PSD_TIME_ARR to its label string resource.
     */
    private static SparseArray<Integer> NEED_INPUT_PSD_TIMES;
    /**
     * Filled lazily by getLoadImageSizeFilter; maps a size limit value to its label string
     * resource.
     */
    private static SparseArray<Integer> LOAD_PIC_SIZE_LIMITS;
    /**
     * Delays in milliseconds, e.g. 3 * 60 * 1000 = 180000; the order matters because
     * getInputPasswordItems pairs index i with this array and checks the stored preference by
     * index.
     */
    private static int[] NEED_INPUT_PSD_TIME_ARR = new int[] { 200, 30 * 1000, 60 * 1000, 3 * 60 * 1000, 10 * 60 * 1000 };

    /**
     * Keys of the default filter entries, paired by index with SIMPLE_FILTER_TAG_ARR;
     * prepareDefaultFilterData adds key 300 separately.
     */
    private static int[] SIMPLE_FILTER_KEY_ARR = new int[] { 100, 200 };
    private static int[] SIMPLE_FILTER_TAG_ARR = new int[] { R.string.weixin, R.string.qq };

    private static int[] DONATE_TAG_ARR = new int[] { R.string.alipay, R.string.tenpay };

    private static DataHelper instance;
    private Context mContext;

    private DataHelper() {
        mContext = SApplication.getInstance().getApplicationContext();
        upgrade();
    }

    /**
     * The first call creates the instance and so triggers upgrade; later calls return the same
     * object.
     */
    public static DataHelper i() {
        if (instance == null)
            instance = new DataHelper();
        return instance;
    }

    /** 升级过滤数据 */
    private void upgrade() {
        // Runs on each construction of the singleton, so while versionCode stays below 40 every
        // new process resets the filters to defaults.
        int curVersion = Tools.getPackageInfo(mContext).versionCode;
        if (curVersion < 40) {
            SparseArray<CheckItem> filterArray = prepareDefaultFilterData();
            updateContentFilter(filterArray, -1);
        }
    }

    public List<CheckItem> getInputPasswordItems() {
        ensureInputPasswordItems();
        int size = NEED_INPUT_PSD_TIMES.size();
        List<CheckItem> itemList = new ArrayList<>();
        // The bound is the map size, which equals the array length of five because every array
        // value is a distinct key.
        for (int i = 0; i < size; i++) {
            CheckItem item = new CheckItem();
            item.id = NEED_INPUT_PSD_TIME_ARR[i];
            item.text = mContext.getString(NEED_INPUT_PSD_TIMES.get(item.id));
            // The stored preference is compared to the index, not the delay: a stored value of 1
            // checks the 30000 ms item.
            item.check = i == SecurePreferences.instance().getInputPasswordTime();
            itemList.add(item);
        }
        return itemList;
    }

    /** 解锁时间的标签 */
    public int getInputPasswordItemTag(int id) {
        ensureInputPasswordItems();
        // id must be one of the five delay values; any other key yields null, and unboxing that to
        // int throws a NullPointerException.
        return NEED_INPUT_PSD_TIMES.get(id);
    }

    private void ensureInputPasswordItems() {
        if (NEED_INPUT_PSD_TIMES == null) {
            NEED_INPUT_PSD_TIMES = new SparseArray<>();
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[0], R.string.need_password_time_right_now);
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[1], R.string.need_password_time_30_second);
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[2], R.string.need_password_time_1_minute);
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[3], R.string.need_password_time_3_minute);
            NEED_INPUT_PSD_TIMES.put(NEED_INPUT_PSD_TIME_ARR[4], R.string.need_password_time_10_minute);
        }
    }

    /** 读取图片大小的过滤列表 */
    public List<CheckItem> getLoadImageSizeFilter() {
        if (LOAD_PIC_SIZE_LIMITS == null) {
            LOAD_PIC_SIZE_LIMITS = new SparseArray<>();
            LOAD_PIC_SIZE_LIMITS.put(0, R.string.no_limit);
            LOAD_PIC_SIZE_LIMITS.put(32, R.string.size_filter_32k);
            LOAD_PIC_SIZE_LIMITS.put(64, R.string.size_filter_64k);
            LOAD_PIC_SIZE_LIMITS.put(100, R.string.size_filter_100k);
            LOAD_PIC_SIZE_LIMITS.put(10000, R.string.custom);
        }

        List<CheckItem> itemList = new ArrayList<>();
        int size = LOAD_PIC_SIZE_LIMITS.size();
        // SparseArray keeps keys sorted, so the list comes out as 0, 32, 64, 100, 10000, with the
        // R.string.custom entry last.
        for (int i = 0; i < size; i++) {
            CheckItem item = new CheckItem();
            item.id = LOAD_PIC_SIZE_LIMITS.keyAt(i);
            item.text = mContext.getString(LOAD_PIC_SIZE_LIMITS.get(item.id));
            // A stored size that matches no key leaves all five items unchecked.
            item.check = item.id == Preferences.instance().getLoadImageSize();
            itemList.add(item);
        }

        return itemList;
    }

    public SparseArray<CheckItem> getContentFilter(int kind) {
        Preferences preferences = Preferences.instance();
        String filterString = null;
        // kind 0 to 4 selects one stored string; any other kind leaves filterString null and so
        // returns the defaults.
        switch (kind) {
        case 0:
            filterString = preferences.getPictureFilterString();
            break;
        case 1:
            filterString = preferences.getVideoFilterString();
            break;
        case 2:
            filterString = preferences.getFileFilterString();
            break;
        case 3:
            filterString = preferences.getVoiceFilterString();
            break;
        case 4:
            filterString = preferences.getMyFilterString();
            break;
        // The shared picture string is used only when the picture, video, voice and file strings
        // are all equal; the my-filter string is not compared. On any mismatch control falls
        // through into default, filterString becomes null and the defaults below are saved to all
        // five kinds.
        case -1:
            // 所有过滤项相同时才使用共同的值
            filterString = preferences.getPictureFilterString();
            if (filterString.equals(preferences.getVideoFilterString())) {
                String voice = preferences.getVoiceFilterString();
                if (voice.equals(preferences.getFileFilterString())) {
                    if (filterString.equals(voice))
                        break;
                }
            }
        default:
            filterString = null;
            break;
        }

        SparseArray<CheckItem> list = null;
        // Empty or missing data is replaced by the defaults and written back; for a kind outside
        // -1 to 4 updateContentFilter matches no case, so nothing is saved.
        if (TextUtils.isEmpty(filterString)) {
            list = prepareDefaultFilterData();
            updateContentFilter(list, kind);
        } else {
            // The full parameterized type is both the key the adapter is registered under and the
            // type passed to fromJson, which is how Gson finds SparseArrayTypeAdapter when
            // reading.
            Type type = new TypeToken<SparseArray<CheckItem>>() {
            }.getType();
            Gson gson = new GsonBuilder().registerTypeAdapter(type, new SparseArrayTypeAdapter<>(CheckItem.class)).create();
            list = gson.fromJson(filterString, type);
        }
        return list;
    }

    /**
     * Defaults are ids 100 and 200 labelled with the weixin and qq strings, plus id 300 with the
     * literal text Tim, all checked.
     */
    private SparseArray prepareDefaultFilterData() {
        int length = SIMPLE_FILTER_KEY_ARR.length;
        SparseArray<CheckItem> filterArray = new SparseArray<>();
        for (int i = 0; i < length; i++) {
            int key = SIMPLE_FILTER_KEY_ARR[i];
            CheckItem item = newCheckItem(key, mContext.getString(SIMPLE_FILTER_TAG_ARR[i]), true);
            filterArray.put(key, item);
        }
        CheckItem item = newCheckItem(300, "Tim", true);
        filterArray.put(300, item);
        return filterArray;
    }

    private CheckItem newCheckItem(int id, String text, boolean check) {
        CheckItem checkItem = new CheckItem();
        checkItem.id = id;
        checkItem.text = text;
        checkItem.check = check;
        return checkItem;
    }

    public void updateContentFilter(SparseArray<CheckItem> list, int kind) {
        Preferences preferences = Preferences.instance();
        // toJson(list) looks the adapter up by the runtime class, so registering the raw
        // SparseArray class routes writing through SparseArrayTypeAdapter.
        Gson gson = new GsonBuilder().registerTypeAdapter(SparseArray.class, new SparseArrayTypeAdapter<>(CheckItem.class)).create();
        switch (kind) {
        case 0:
            preferences.setPictureFilterString(gson.toJson(list));
            break;
        case 1:
            preferences.setVideoFilterString(gson.toJson(list));
            break;
        case 2:
            preferences.setFileFilterString(gson.toJson(list));
            break;
        case 3:
            preferences.setVoiceFilterString(gson.toJson(list));
            break;
        case 4:
            preferences.setMyFilterString(gson.toJson(list));
            break;
        // Writing identical JSON to all five kinds is what lets a later getContentFilter(-1) find
        // equal strings.
        case -1:
            preferences.setPictureFilterString(gson.toJson(list));
            preferences.setVideoFilterString(gson.toJson(list));
            preferences.setVoiceFilterString(gson.toJson(list));
            preferences.setFileFilterString(gson.toJson(list));
            preferences.setMyFilterString(gson.toJson(list));
            break;
        }
    }

    /**
     * The string resource id doubles as the item id; check is left at its default.
     */
    public List<CheckItem> getDonateItems() {
        List<CheckItem> itemList = new ArrayList<>();
        int len = DONATE_TAG_ARR.length;
        for (int i = 0; i < len; i++) {
            CheckItem item = new CheckItem();
            item.id = DONATE_TAG_ARR[i];
            item.text = mContext.getString(DONATE_TAG_ARR[i]);
            itemList.add(item);
        }
        return itemList;
    }

    /**
     * Item ids are positions in the language string array, and the item whose position equals the
     * stored language is checked.
     */
    public List<CheckItem> getLanguageItems() {
        String[] languageStrings = mContext.getResources().getStringArray(R.array.language);
        List<CheckItem> itemList = new ArrayList<>();
        int len = languageStrings.length;
        for (int i = 0; i < len; i++) {
            CheckItem item = new CheckItem();
            item.id = i;
            item.text = languageStrings[i];
            item.check = i == SecurePreferences.instance().getLanguage();
            itemList.add(item);
        }
        return itemList;
    }
}
