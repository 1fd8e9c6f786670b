/*
 * Keeps one Filters set per tab type, both in memory and as a serialized file under the app data
 * path. getFilters returns the in-memory copy or, on first use, loads the file. A missing, empty,
 * unreadable or below-version-22 file is replaced by freshly built defaults, which are saved right
 * away. After loading, resetChecks restores the default checks in groups that do not keep their
 * selections, and the result is cached. Callers edit the returned object in place and call
 * saveFilters to persist it.
 */
package com.seldetor.trace.filter;

import android.content.Context;
import android.util.SparseArray;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.AppState;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Filters;
import com.seldetor.trace.model.Range;
import com.seldetor.trace.utils.FileUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.io.File;

public class FilterManager {
    private FilterManager() {
    }

    /**
     * Each type's file path is this prefix plus the tab name returned by Tools.getTab.
     */
    private static final String cachePathPrefix = FileConfig.APP_DATA_PATH + "/filters/filters_";

    /**
     * In-memory Filters per type; only loadFilters fills it, and nothing here removes entries, so
     * clearCache does not affect it.
     */
    public SparseArray<Filters> filtersCache = new SparseArray<>();

    /**
     * Default set for every type except 0, with type 3 adding a time group: one group of four
     * source items keyed 100 to 350, all checked.
     */
    private Filters buildCategoryFilters(Context ctx) {
        final Filters filters = new Filters();
        Filters.Filter category = new Filters.Filter(1, 1, ctx.getString(R.string.category_filter), false);
        category.add(100, ctx.getString(R.string.wechat), true);
        category.add(200, "QQ", true);
        category.add(300, "TIM", true);
        category.add(350, ctx.getString(R.string.wework), true);
        filters.add(category);
        return filters;
    }

    private Filters buildSizeFilters(Context ctx) {
        final Filters filters = new Filters();
        Filters.Filter size = new Filters.Filter(0, 0, ctx.getString(R.string.file_size_filter));
        // Each size item carries a value beside its label; item 3 is checked by default, and item
        // 1 holds a Range of 0 to 9999 that the dialog lets the user edit.
        size.add(0, ctx.getString(R.string.no_limit), 0, false);
        size.add(1, "自定义", new Range(0, 9999), false);
        size.add(2, "小图", 32, false);
        size.add(3, "32 KB +", 32, true);
        size.add(4, "128 KB +", 128, false);
        size.add(5, "512 KB +", 512, false);
        filters.add(size);
        // resetChecks applies this same preference again to category 1 groups on every load.
        boolean saveFilter = Preferences.getInstance().getBoolean("save_filter_fc", false);
        Filters.Filter category = new Filters.Filter(1, 1, ctx.getString(R.string.category_filter), saveFilter);
        category.add(100, ctx.getString(R.string.wechat), true);
        category.add(200, "QQ", true);
        category.add(300, "TIM", true);
        category.add(350, ctx.getString(R.string.wework), true);
        filters.add(category);
        // The extra sources ImageScanTask reads from group 2, all off until chosen.
        Filters.Filter sources = new Filters.Filter(1, 2, ctx.getString(R.string.scan_sources_filter));
        sources.add(0, ctx.getString(R.string.scan_thumbnails_only), false);
        sources.add(2, ctx.getString(R.string.scan_oa_images), false);
        sources.add(3, ctx.getString(R.string.scan_cached_chat_images), false);
        sources.add(4, ctx.getString(R.string.scan_moments_media), false);
        filters.add(sources);
        return filters;
    }

    public static FilterManager getInstance() {
        // Holder idiom: the instance is created on the first call, and class loading makes that
        // one-time creation thread-safe.
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final FilterManager INSTANCE = new FilterManager();
    }

    private Filters loadFilters(int type) {
        final String tab = Tools.getTab(type);
        Filters filters = null;
        try {
            // If the read yields null, the field access below throws and the catch clears the
            // file, the same as a failed read; an empty group map is also cleared.
            filters = (Filters) FileUtils.readObjectIgnoreException(cachePathPrefix + tab);
            if (filters.data == null || filters.data.size() == 0) {
                LogUtils.w("#filter load#" + tab + " filters cache success, but data is empty, clear the cache");
                clearCache(type);
                filters = null;
            }
        } catch (Exception e) {
            clearCache(type);
            LogUtils.w("#filter load#" + tab + " filters cache failed, clear the cache, " + e.getMessage());
        }
        if (filters != null) {
            // A file below version 22 is deleted and rebuilt from defaults, which discards its
            // saved selections.
            if (filters.version < 22) {
                filters = rebuildFilters(type);
                LogUtils.d("#filter upgrade filter version to 22");
            } else {
                LogUtils.d("#filter load#" + tab + " filters cache success, " + filters.version + ", " + filters);
            }
        } else {
            filters = buildFilters(type);
        }
        // For example, on a fresh install there is no file, so buildFilters creates and saves the
        // defaults, resetChecks runs, and the set is cached under its type.
        if (filters != null) {
            resetChecks(filters);
            filtersCache.put(type, filters);
        }
        return filters;
    }

    /**
     * Runs on every load: category 1 groups take their serializable flag from the save_filter_fc
     * preference, and each item in a non-serializable group has its check set back to check_def,
     * so only serializable groups keep saved selections.
     */
    private void resetChecks(Filters filters) {
        for (int i : filters.data.keySet()) {
            Filters.Filter group = filters.data.get(i);
            if (group.category == 1) {
                group.serializable = Preferences.getInstance().getBoolean("save_filter_fc", false);
            }
            if (!group.serializable) {
                for (int key : group.data.keySet()) {
                    Filters.FilterItem item = group.data.get(key);
                    item.check = item.check_def;
                }
            }
        }
    }

    private Filters rebuildFilters(int type) {
        clearCache(type);
        return buildFilters(type);
    }

    private Filters buildFilters(int type) {
        LogUtils.d("#filter build " + Tools.getTab(type) + " filters");
        Context ctx = AppState.getApp();
        Filters filters;
        // Type 0 gets size, category and source groups; 1 gets category only; 3 gets category plus
        // a time group; any other type falls back to category.
        if (type == 0) {
            filters = buildSizeFilters(ctx);
        } else if (type == 1) {
            filters = buildCategoryFilters(ctx);
        } else if (type == 3) {
            filters = buildCategoryFilters(ctx);
            Filters.Filter group = new Filters.Filter(0, 3, ctx.getString(R.string.time_range_filter));
            group.add(0, "今天", false);
            group.add(7, "近一周", false);
            group.add(90, "近三个月", false);
            group.add(180, "近半年", false);
            group.add(365, "近一年", false);
            // The keys rise with the span and end at Integer.MAX_VALUE, the only item checked by
            // default.
            group.add(Integer.MAX_VALUE, "全部", true);
            filters.add(group);
        } else {
            // default
            filters = buildCategoryFilters(ctx);
        }
        if (filters != null) {
            saveFilters(type, filters);
            // Reads the file straight back only to log what was written.
            LogUtils.d("#filter saved filters: " + FileUtils.readObjectIgnoreException(cachePathPrefix + Tools.getTab(type)));
        }
        return filters;
    }

    /**
     * Deletes the type's file only; a set already in filtersCache stays there and is still
     * returned by getFilters.
     */
    public void clearCache(int type) {
        final File f = new File(cachePathPrefix + Tools.getTab(type));
        if (f.exists()) {
            f.delete();
        }
    }

    public Filters getFilters(int type) {
        // Once a type is cached, later calls return the same object, so changes made by one caller
        // are visible to all others without a reload.
        Filters filters = filtersCache.get(type);
        if (filters == null) {
            return loadFilters(type);
        }
        return filters;
    }

    /**
     * Writes the whole set to the type's file and leaves filtersCache unchanged.
     */
    public void saveFilters(int type, Filters filters) {
        FileUtils.writeObject(cachePathPrefix + Tools.getTab(type), filters);
    }
}
