/*
 * Wraps package lookups, usage-stats queries, launching an app, opening its settings or store
 * page, sharing an APK, starting an uninstall, and syncing installed apps into the local database.
 * Lookups go through getPackageInfo, which returns null for packages that are not installed.
 * syncInstalledApps is the only stateful part: the class lock guards syncing and lastSyncTime, so
 * only one sync runs at a time and a new one starts no sooner than ten minutes after the last
 * completed one. The "app_updated" preference records whether the latest sync finished.
 */
package com.seldetor.trace.app.i;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.app.AppQuery;
import com.seldetor.trace.app.model.AppEntity;
import com.seldetor.trace.app.model.AppStatus;
import com.seldetor.trace.network.LogSubscriber;
import com.seldetor.trace.utils.DataManager;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.google.android.material.snackbar.Snackbar;
import com.ixvomex.trace_wechat.R;

import data.store.db.Database;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * TargetApi only silences lint for API N calls; it adds no runtime check, so callers on older
 * releases must guard themselves.
 */
@TargetApi(Build.VERSION_CODES.N)
public class AppUtils {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Wall-clock milliseconds of the last completed sync; it stays 0 until then, so the first call
     * passes the ten-minute check. Only onComplete sets it.
     */
    private static long lastSyncTime;
    /**
     * True while a sync is running. Guarded by AppUtils.class, like lastSyncTime.
     */
    private static boolean syncing;

    /**
     * Returns null, after printing the stack trace, when the package is not installed; flags 0
     * requests no extra sections such as permissions.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null when the package is missing.
     */
    public static String getVersionName(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        return packageInfo != null ? packageInfo.versionName : null;
    }

    /**
     * 获取前一小时的的UsageStats列表
     *
     * @param context 上下文
     * @return UsageStats列表
     */
    public static List<UsageStats> getRecentUsageStats(Context context) {
        // The window runs from one hour ago to now, 3 600 000 ms back, for example 14:00 to 15:00,
        // but it is queried with daily buckets.
        long current = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = getUsageStatsManager(context);
        return usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, current - 3600 * 1000, current);
    }

    private static UsageStatsManager getUsageStatsManager(Context context) {
        return ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
    }

    /**
     * 判断某个包名对应的App是否安装
     *
     * @param context     context
     * @param packageName 包名
     * @return 是否安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Null or empty names return false without asking PackageManager.
        if (TextUtils.isEmpty(packageName))
            return false;
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        return packageInfo != null;
    }

    /**
     * A null argument gives false, since equals is called on this app's own package name.
     */
    public static boolean isSelfPackage(Context context, String packageName) {
        return context.getPackageName().equals(packageName);
    }

    public static void launchApp(Context context, String packageName) {
        // Any failure, such as a package with no launch intent or no matching activity, is caught
        // and only printed, so the caller gets no signal.
        try {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            // Ignore
            e.printStackTrace();
        }
    }

    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        int apiVersion = Build.VERSION.SDK_INT;
        // From API 9 the details-settings action is used; the else branch, with its explicit
        // settings class and the "pkg" extra on API 8, is reached only on older releases.
        if (apiVersion >= 9) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.fromParts("package", packageName, null));
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (apiVersion == 8) {
                intent.putExtra("pkg", packageName);
            } else {
                intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
            }
        }

        context.startActivity(intent);
    }

    public static void openMarket(Activity activity, String packageName) {
        // If no installed app handles the market: scheme, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void shareApk(Activity activity, AppEntity app) {
        // A missing APK file shows a Snackbar naming the app and returns without sharing.
        if (!new File(app.getPath()).exists()) {
            String format = String.format(activity.getString(R.string.fail_share_app), app.getAppName());
            Snackbar.make(activity.getWindow().getDecorView(), format, Snackbar.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        File apkFile = new File(app.getPath());
        Uri fileUri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile) : Uri.fromFile(apkFile);

        // The grant flags let the receiving app open the content URI; only the FileProvider case
        // needs them.
        if (Build.VERSION.SDK_INT >= 24) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String actionTitle = String.format(activity.getString(R.string.send_apk_to), app.getAppName());
        activity.startActivity(Intent.createChooser(intent, new SpannableStringBuilder(actionTitle)));
    }

    public static void shareCurrentApp(Activity activity) {
        // When Tools.getPackageInfo yields null nothing is shared; otherwise the info becomes an
        // AppEntity so shareApk can read its path and name.
        PackageInfo packageInfo = Tools.getPackageInfo(activity);
        if (packageInfo == null)
            return;

        AppEntity app = AppQuery.getInstance(activity).createAppEntity(packageInfo);
        shareApk(activity, app);
    }

    public static void uninstallPackage(Activity activity, String packageName) {
        // Request code 1 together with EXTRA_RETURN_RESULT makes the system report the uninstall
        // outcome to the activity's onActivityResult.
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * 将已安装App的最新信息同步到数据库（十分钟内最多一次）
     *
     * @param context 上下文
     */
    public static void syncInstalledApps(final Context context) {
        // Check and set happen under one lock so two callers cannot both start. Example: last
        // completed sync at 12:00, a call at 12:05 returns (300 000 ms < 600 000), a call at 12:11
        // proceeds.
        synchronized (AppUtils.class) {
            if (syncing || System.currentTimeMillis() - lastSyncTime < 10 * 60 * 1000)
                return;
            syncing = true;
        }

        // Cleared before any work; only onComplete sets it back to true, so an interrupted sync
        // leaves it false.
        Preferences.getInstance().putBoolean("app_updated", false);

        // The same Database object is registered with DataManager and captured by the lambdas
        // below, so this sync reads and writes through one handle.
        Database database = Database.newSingleInstance(context, "trace.db");
        database.setDebugged(false);
        DataManager.getInstance().setDatabase(database);
        // The chain loads installed apps on the io scheduler, prunes stale rows, emits each app,
        // lets checkStatus classify it against the database, then inserts or updates in onNext.
        // With no observeOn, every later step and callback also runs on io threads.
        AppQuery.getInstance(context).loadInstalledApps()
                .subscribeOn(Schedulers.io())
                .flatMap(list -> {
                    Class<AppEntity> clazz = AppEntity.class;
                    // Each stored row whose entity is not in the installed list is deleted; the
                    // match uses list.contains, so it depends on AppEntity equality, and it
                    // happens before any new rows are inserted.
                    for (AppEntity entity : database.query(clazz)) {
                        if (!list.contains(entity)) {
                            // 删除已卸载的App记录
                            database.delete(entity);

                            LogUtils.e("#app " + entity.getAppName() + " maybe uninstalled, sync to database");
                        }
                    }

                    // After pruning, the installed list is emitted one entity at a time.
                    return Observable.fromIterable(list);
                })
                .map(entity -> AppQuery.checkStatus(database, entity))
                .subscribe(new LogSubscriber<AppEntity>() {
                    @Override
                    public void onNext(AppEntity appEntity) {
                        // CREATE entities are inserted, CHANGE entities update the existing row,
                        // and any other status, such as NORMAL, is left untouched.
                        if (appEntity.getStatus() == AppStatus.CREATE.ordinal()) {
                            LogUtils.d("#app " + appEntity.getAppName() + " is found, insert");
                            database.insert(appEntity);
                        } else if (appEntity.getStatus() == AppStatus.CHANGE.ordinal()) {
                            // The stored row's id is copied onto the entity so that update targets
                            // that record; this relies on findByPackageName finding it.
                            appEntity.setId(AppQuery.findByPackageName(database, appEntity.getPackageName()).getId());
                            // A result of 0 means no row changed; it is only logged, not retried.
                            long up = database.update(appEntity);
                            if (up > 0) {
                                LogUtils.d("#app " + appEntity.getAppName() + " is changed, update");
                            } else {
                                LogUtils.d("#app " + appEntity.getAppName() + " is changed, update failed");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        LogUtils.w("#app update apps has been interrupted, caused by -> " + throwable.getMessage());
                        // The error path clears syncing but leaves lastSyncTime as it was, so the
                        // next call can retry at once instead of waiting ten minutes.
                        synchronized (AppUtils.class) {
                            syncing = false;
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        LogUtils.d("#app update apps finish");
                        synchronized (AppUtils.class) {
                            // Stamping the time here starts the ten-minute window measured by the
                            // check at the top.
                            lastSyncTime = System.currentTimeMillis();
                            syncing = false;
                        }

                        Preferences.getInstance().putBoolean("app_updated", true);
                    }
                });
    }

}
