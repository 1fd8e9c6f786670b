/*
 * Builds AppEntity lists either straight from the package manager or from the app records in the
 * database. Each query's work is wrapped in RxHelper.fromCallable and returned as an Observable.
 * Database queries pass every record through load, which both fills in the icon and drops packages
 * that are no longer installed. They then differ only in which records they keep and how they
 * order them. checkStatus compares a fresh entity with its stored record to mark it new, changed
 * or unchanged.
 */
package com.seldetor.trace.app;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.seldetor.trace.AppState;
import com.seldetor.trace.app.i.AppUtils;
import com.seldetor.trace.app.i.RxHelper;
import com.seldetor.trace.app.model.AppEntity;
import com.seldetor.trace.app.model.AppStatus;

import data.store.db.Database;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the installed apps from the system, and the app records kept in the database. Records
 * read back get their icon from the system; those of apps gone since the last sync are left out.
 */
public class AppQuery {
    private static AppQuery instance;
    private final Context context;

    /**
     * Keeping the application context, not the caller's, keeps the singleton from holding on to an
     * activity.
     */
    private AppQuery(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The context of the first call is the one kept; the contexts of later calls are ignored.
     */
    public static synchronized AppQuery getInstance(Context context) {
        if (instance == null) {
            instance = new AppQuery(context);
        }
        return instance;
    }

    public Observable<List<AppEntity>> loadInstalledApps() {
        return RxHelper.fromCallable(() -> {
            List<AppEntity> list = new ArrayList<>();
            // Flags 0 request no extra package details. The loop makes one entity per installed
            // package, unfiltered and unsorted, and loads an icon for each.
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                list.add(createAppEntity(info));
            }
            return list;
        });
    }

    public AppEntity createAppEntity(PackageInfo info) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo app = info.applicationInfo;
        AppEntity entity = new AppEntity();
        entity.setPackageName(info.packageName);
        // Everything comes from the PackageInfo; id and status are left unset until the database
        // or checkStatus sets them.
        entity.setAppName(app.loadLabel(pm).toString());
        entity.setVersionName(info.versionName);
        entity.setPath(app.sourceDir);
        entity.setAppIcon(app.loadIcon(pm));
        return entity;
    }

    /**
     * Sets the entity's status against its stored record: CREATE when there is none, CHANGE when
     * the version or APK path differs (the app was updated), NORMAL otherwise.
     */
    public static AppEntity checkStatus(Database db, AppEntity entity) {
        // Example: a stored record with version "1.0" at the same path, against an entity with
        // "1.1", gives CHANGE; the same version and path give NORMAL. TextUtils.equals treats two
        // nulls as equal.
        AppEntity stored = findByPackageName(db, entity.getPackageName());
        AppStatus status;
        if (stored == null) {
            status = AppStatus.CREATE;
        } else if (!TextUtils.equals(stored.getVersionName(), entity.getVersionName())
                || !TextUtils.equals(stored.getPath(), entity.getPath())) {
            status = AppStatus.CHANGE;
        } else {
            status = AppStatus.NORMAL;
        }
        // The status is kept as an ordinal, so reordering the AppStatus constants changes what
        // saved statuses mean.
        entity.setStatus(status.ordinal());
        return entity;
    }

    public static AppEntity findByPackageName(Database db, String packageName) {
        // Scans the whole table on each call. Every stored record needs a package name, since
        // equals is called on it.
        for (AppEntity entity : db.query(AppEntity.class)) {
            if (entity.getPackageName().equals(packageName)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * type 0: all apps, 1: downloaded (not system) apps, 2: system apps; sorted by name.
     */
    public static Observable<List<AppEntity>> queryApps(Database db, int type) {
        return RxHelper.fromCallable(() -> {
            PackageManager pm = AppState.getApp().getPackageManager();
            List<AppEntity> list = new ArrayList<>();
            for (AppEntity entity : db.query(AppEntity.class)) {
                ApplicationInfo info = load(pm, entity);
                // Type 2 keeps entries whose FLAG_SYSTEM bit is set and type 1 those without it.
                // For example, with type 1 a system app gives (false == true) and is dropped. Any
                // type other than 0, 1 or 2 acts like 1, and load still runs for the entries that
                // are dropped.
                if (info != null && (type == 0 || (type == 2) == ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0))) {
                    list.add(entity);
                }
            }
            // Sorting after filtering compares only kept entries; case is ignored, so "apple"
            // sorts before "Banana".
            Collections.sort(list, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getAppName(), b.getAppName()));
            return list;
        });
    }

    /**
     * Apps used in the last hour, most recently used first.
     */
    public static Observable<List<AppEntity>> queryRecentUsage(Context context, Database db) {
        return RxHelper.fromCallable(() -> {
            // The stats are copied into a new list before sorting, so the collection from AppUtils
            // is not reordered; the largest lastTimeUsed comes first.
            List<UsageStats> stats = new ArrayList<>(AppUtils.getRecentUsageStats(context));
            Collections.sort(stats, (a, b) -> Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed()));
            List<String> packageNames = new ArrayList<>();
            for (UsageStats stat : stats) {
                packageNames.add(stat.getPackageName());
            }
            // A package named by several stats entries appears once, at its most recent position,
            // because findAll removes each record from its map on the first match.
            return findAll(db, packageNames);
        });
    }

    /**
     * Before Android N: the apps with a running process.
     */
    public static Observable<List<AppEntity>> queryRecentLegacy(Context context, Database db) {
        return RxHelper.fromCallable(() -> {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<String> packageNames = new ArrayList<>();
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // A process can list several packages and several processes can share one, so
                    // the names may repeat here; findAll keeps only the first of each.
                    Collections.addAll(packageNames, process.pkgList);
                }
            }
            return findAll(db, packageNames);
        });
    }

    /**
     * All recorded apps, most recently installed or updated first.
     */
    public static Observable<List<AppEntity>> queryHistory(Database db) {
        return RxHelper.fromCallable(() -> {
            PackageManager pm = AppState.getApp().getPackageManager();
            // Update times are fetched once per entity, so the comparator reads the map instead of
            // asking the package manager on every comparison; the map matches keys by package name
            // through AppEntity.equals.
            Map<AppEntity, Long> updateTimes = new HashMap<>();
            List<AppEntity> list = new ArrayList<>();
            for (AppEntity entity : db.query(AppEntity.class)) {
                if (load(pm, entity) != null) {
                    // load has just found the package, so this lookup is expected to succeed; for
                    // an app never updated, lastUpdateTime is its install time.
                    updateTimes.put(entity, pm.getPackageInfo(entity.getPackageName(), 0).lastUpdateTime);
                    list.add(entity);
                }
            }
            // Comparing b before a gives descending order: an app updated at time 200 sorts ahead
            // of one updated at 100.
            Collections.sort(list, (a, b) -> Long.compare(updateTimes.get(b), updateTimes.get(a)));
            return list;
        });
    }

    /**
     * The stored records of these packages, in their order, each once.
     */
    private static List<AppEntity> findAll(Database db, List<String> packageNames) {
        PackageManager pm = AppState.getApp().getPackageManager();
        Map<String, AppEntity> stored = new HashMap<>();
        for (AppEntity entity : db.query(AppEntity.class)) {
            stored.put(entity.getPackageName(), entity);
        }
        List<AppEntity> list = new ArrayList<>();
        for (String packageName : packageNames) {
            // remove instead of get lets each record be used once, which drops later repeats of a
            // package name. Names with no record, and records whose app is gone, are skipped.
            AppEntity entity = stored.remove(packageName);
            if (entity != null && load(pm, entity) != null) {
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Gives the entity its icon; null when the app is no longer installed.
     */
    private static ApplicationInfo load(PackageManager pm, AppEntity entity) {
        try {
            // The icon is loaded as a side effect, so every entity a query returns carries a
            // current icon even though icons are never stored.
            ApplicationInfo info = pm.getApplicationInfo(entity.getPackageName(), 0);
            entity.setAppIcon(info.loadIcon(pm));
            return info;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
