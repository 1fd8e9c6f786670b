/*
 * Runs the main tabbed screen of file pages and routes its toolbar, floating menu and event-bus
 * actions. The pager adapter maps each page position through tabIndexes to a type id and builds
 * the matching fragment, and getFileType reports that id for the current page. initData checks
 * storage permissions, a cached upgrade, directory access and a promo. When permissions or file
 * config change, refreshFragments tells each fragment that implements IntCallback to reload.
 * Several menu items open DispatcherActivity with a fragment class name, and a chain of intro tips
 * moves from the clean item to filter and then export.
 */
package com.seldetor.trace.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.core.utils.ViewHelper;
import com.seldetor.trace.AppState;
import com.seldetor.trace.action.ConfirmListener;
import com.seldetor.trace.action.RefreshListener;
import com.seldetor.trace.action.ValueCallback;
import com.seldetor.trace.activate.ActivationManager;
import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.api.model.Configs;
import com.seldetor.trace.api.model.Upgrade;
import com.seldetor.trace.clean2.CleanFragment;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.filter.FilterDialogFragment;
import com.seldetor.trace.fragment.AudioPageFragment;
import com.seldetor.trace.fragment.BaseListFragment;
import com.seldetor.trace.fragment.FilteredListFragment;
import com.seldetor.trace.fragment.ImageFragment;
import com.seldetor.trace.fragment.ImagePageFragment;
import com.seldetor.trace.fragment.MeFragment;
import com.seldetor.trace.listener.IntCallback;
import com.seldetor.trace.listener.PermissionHelper;
import com.seldetor.trace.model.ExportManager;
import com.seldetor.trace.settings.AboutFragment;
import com.seldetor.trace.settings.SettingsFragment;
import com.seldetor.trace.utils.DataManager;
import com.seldetor.trace.utils.GSON;
import com.seldetor.trace.utils.LaunchUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import guide.intro.view.listener.IntroListener;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseFileManageActivity {
    /**
     * Whether both storage permissions were held when initData ran; onRequestPermissionsResult
     * uses it to act only on a new grant.
     */
    private boolean permissionsGranted;

    private void showSafPermissionDialog() {
        // Runs only from Android R on. The dialog shows once storage is granted but
        // grant_saf_android_data has not been recorded.
        if (!Tools.sinceAndroidR()) return;
        boolean granted = Preferences.getInstance()
                .getBoolean("permissions_granted", false);
        boolean safAndroidDataPermission = Preferences.getInstance().getBoolean(
                "grant_saf_android_data", false);
        if (granted && !safAndroidDataPermission) {
            int level = Tools.isHighSecurityLevel() ? 3 : 2;
            DialogHelper.getShared().showGrantAccessDialog(this, level);
        }
    }

    /**
     * Runs at most once per 1800000 ms, which is 30 minutes; with the default last time of 0 it
     * always runs the first time. It reads the cached upgrade JSON and, when its version_code is
     * above the installed one, shows the dialog 3 seconds later.
     */
    private void checkUpgrade() {
        long last = Preferences.getInstance().getLong("last_check_upgrade", 0);
        long now = System.currentTimeMillis();
        if (now - last > 1800_000) {
            String content = Preferences.getInstance().getString("upgrade_string", "");
            if (!TextUtils.isEmpty(content)) {
                Upgrade upgrade = GSON.get().fromJson(content, Upgrade.class);
                if (upgrade.version_code > Tools.getPackageVersionCode(this)) {
                    viewPager.postDelayed(() -> showUpgradeDialog(upgrade), 3000);
                }
            }
            // The check time is saved even when no upgrade is cached, so the next check waits
            // another 30 minutes.
            Preferences.getInstance().putLong("last_check_upgrade", System.currentTimeMillis());
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // Runtime permission checks apply only from Android M; earlier versions record the
        // permissions as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsGranted = PermissionHelper.hasPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
            if (permissionsGranted) {
                // ExportManager starts here only if the permissions are held; otherwise
                // onRequestPermissionsResult starts it after a grant.
                ExportManager.getInstance().init();
            }
            Preferences.getInstance().putBoolean("permissions_granted", permissionsGranted);
            String[] permissions = PermissionHelper.getDeniedPermissions(getApplicationContext(), new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
            if (permissions != null && permissions.length > 0) {
                // Request code 1 is the code onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        } else {
            Preferences.getInstance().putBoolean("permissions_granted", true);
        }

        checkUpgrade();
        showSafPermissionDialog();
        showPromo();
    }

    private void showUpgradeDialog(Upgrade upgrade) {
        // Reached through a delayed post, so isActive is checked when the dialog would show.
        if (isActive()) {
            DialogHelper.getShared().showUpgradeDialog(this, upgrade);
        }
    }

    /**
     * The intro guide calls this with the name of the tip just closed: clean leads to filter,
     * filter leads to export, and export ends the chain.
     */
    private void onMenuAction(String action) {
        switch (action) {
            case "menu_clean":
                showGuide(R.id.action_filter, "menu_filter", R.string.filter_intro_text);
                break;
            case "menu_filter":
                showGuide(R.id.action_show_export, "menu_export", R.string.export_intro_text);
                break;
            default:
                break;
        }
    }

    private void showAudioTips() {
        if (!isActive()) return;
        StringBuffer buffer = new StringBuffer();
        buffer.append(getString(R.string.audio_tips));
        DialogHelper.getShared().showConfirm(this, getString(R.string.tips), buffer.toString(), null);
        // Marks the tip as shown so onPageChanged stops scheduling it.
        Preferences.getInstance().putBoolean("tips_show_audio_page_v1", true);
    }

    private void showPromo() {
        AdManager.getInstance().showInterstitialAd(this, "");
    }

    private void reloadFileConfig() {
        FileConfig.reInit(getApplicationContext());
        refreshFragments();
    }

    /**
     * Sends onResult(0) to each attached fragment that implements IntCallback, then checks again
     * whether the directory access dialog is needed.
     */
    @SuppressLint("RestrictedApi")
    private void refreshFragments() {
        hideStatusView();
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment f : fragments) {
            if (f instanceof IntCallback) {
                ((IntCallback)f).onResult(0);
            }
        }
        showSafPermissionDialog();
    }

    private void showFilterDialog(String from) {
        if (!isActive()) return;
        Analytics.getInstance().onEventWithParam("filter", from);
        FilterDialogFragment dialog = FilterDialogFragment.newInstance(getFileType());
        dialog.show(getSupportFragmentManager(), "filter_dialog");
    }

    /**
     * Kept as fields so the same objects are reused. removeCallbacks in onDestroy only matches the
     * exact Runnable that was posted, and each new method reference is a different object.
     */
    private final IntroListener menuListener = this::onMenuAction;
    private final Runnable audioTipRunnable = this::showAudioTips;

    /**
     * The tip points at the given menu item's view in the toolbar, and menuListener picks the next
     * tip when this one closes.
     */
    private void showGuide(int viewId, String menuName, int textId) {
        View target = toolbar.findViewById(viewId);
        String text = getString(textId);
        DialogHelper.getShared().showIntroGuide(this, target, menuName, text, menuListener);
    }

    @Override
    protected BasePagerActivity.PagerAdapter createPagerAdapter() {
        // Every page fragment gets the pool from Tools.getSharedViewPool, so list rows can be
        // reused across pages.
        return new PagerAdapter(getSupportFragmentManager()) {
            @Override
            public RecyclerView.RecycledViewPool getRecycledViewPool() {
                return Tools.getSharedViewPool(super.getRecycledViewPool());
            }

            @Override
            public int getCount() {
                return tabIndexes.size();
            }

            @Override
            @NonNull
            public Fragment getItem(int position) {
                Fragment fragment;
                // The position maps to a type id through tabIndexes. Ids 0 to 4 each pick one
                // fragment class, and the id is also passed on as the type argument.
                int index = tabIndexes.get(position);
                switch (index) {
                    case 0:
                        fragment = new ImageFragment(getRecycledViewPool());
                        break;
                    case 1:
                        fragment = new ImagePageFragment(getRecycledViewPool());
                        break;
                    case 2:
                        fragment = new FilteredListFragment(getRecycledViewPool());
                        break;
                    case 3:
                        fragment = new AudioPageFragment(getRecycledViewPool());
                        break;
                    case 4:
                        fragment = new MeFragment(getRecycledViewPool());
                        break;
                    default:
                        return null;
                }
                Bundle args = new Bundle();
                args.putInt("type", index);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                int type = tabIndexes.get(position);
                return Tools.getTabText(getApplicationContext(), type);
            }
        };
    }

    @Override
    protected int getFileType() {
        // Example: with tabIndexes [0, 3] and the second page showing, the type is 3, which is the
        // audio page.
        return tabIndexes.get(getCurrentPosition());
    }

    @Override
    protected List<Integer> getDefaultTabIndexes() {
        return Tools.getTabIds();
    }

    @Override
    protected void onPageChanged(int position) {
        // Type 3 builds the audio page. Until its tip has been shown, landing on that page
        // schedules the tip for 3 seconds later.
        boolean audioPageShown = Preferences.getInstance().getBoolean("tips_show_audio_page_v1", false);
        if (!audioPageShown) {
            int fileType = getFileType();
            if (fileType == 3) {
                viewPager.postDelayed(audioTipRunnable, 3000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The splash ad config decides what Back does. With back_home set, or with no config, Back
        // opens the launcher home screen and this activity stays alive; otherwise it finishes as
        // usual.
        Configs.SplashAD ad = DataManager.getInstance().getSplashAD();
        boolean backToHome = true;
        if (ad != null) {
            backToHome = ad.back_home;
        }
        if (backToHome) {
            // Anything that handleBackPress closes takes the press first.
            if (handleBackPress()) return;
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.action_filter:
                // The floating menu closes without animation before the chosen action runs.
                floatingMenu.close(false);
                showFilterDialog("fab_filter");
                break;
            case R.id.action_clean:
                floatingMenu.close(false);
                Analytics.getInstance().onEventWithParam("enter_clean", "fab_clean");
                Intent i = new Intent(MainActivity.this, DispatcherActivity.class);
                i.putExtra("f_name", CleanFragment.class.getName());
                startActivity(i);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.resumeTimeMillis = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The channel meta-data value decides whether the activate item or the help item is
        // hidden.
        String channel = Tools.getMetaDataValue(this, "UMENG_CHANNEL");
        LogUtils.d("current channel: " + channel);
        if ("vivo".equals(channel)) {
            ViewHelper.setMenuItemVisible(menu, R.id.action_activate, false);
        } else if ("".equals(channel)) {
            ViewHelper.setMenuItemVisible(menu, R.id.action_help, false);
        }
        // Unpaid users get the pay icon, and the item moves to the overflow menu because it is set
        // never to show as an action.
        if (ActivationManager.getInstance().isPaid()) {
            ViewHelper.setMenuItemIcon(menu, R.id.action_activate, R.drawable.ic_main_vip);
        } else {
            ViewHelper.setMenuItemIcon(menu, R.id.action_activate, R.drawable.ic_pay);
            ViewHelper.setMenuItemShowAction(menu, R.id.action_activate, MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // the guide's first tip; onMenuAction chains the next ones
        toolbar.post(() -> showGuide(R.id.action_clean, "menu_clean", R.string.clean_intro_text));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending audio tip so it cannot run after the activity is destroyed.
        viewPager.removeCallbacks(audioTipRunnable);
    }

    @SuppressLint("RestrictedApi")
    @Override
    @Subscribe
    public void onEvent(EventMessage event) {
        super.onEvent(event);
        switch (event.type) {
            // Once access to the data directory is granted, the file config is rebuilt and the
            // fragments reload.
            case NOTIFY_DATA_DIR_SAF_PER_GRANTED:
                reloadFileConfig();
                break;
            case FILTER_ALL:
            {
                // Applies the filter on every attached fragment that implements ConfirmListener;
                // FILTER_CURRENT_PAGE below applies it only to the visible page.
                FragmentManager fragmentManager = getSupportFragmentManager();
                List<Fragment> fragments = fragmentManager.getFragments();
                for (Fragment f : fragments) {
                    if (f instanceof ConfirmListener) {
                        ((ConfirmListener)f).confirm();
                    }
                }
                break;
            }
            case FILTER_CURRENT_PAGE:
            {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof ConfirmListener) {
                    ((ConfirmListener)fragment).confirm();
                }
            }
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about: {
                Analytics.getInstance().onEvent("enter_about");
                Intent i = new Intent(MainActivity.this, DispatcherActivity.class);
                i.putExtra("f_name", AboutFragment.class.getName());
                startActivity(i);
                break;
            }
            case R.id.action_settings: {
                Analytics.getInstance().onEvent("enter_setting");
                Intent i = new Intent(MainActivity.this, DispatcherActivity.class);
                i.putExtra("f_name", SettingsFragment.class.getName());
                i.putExtra("title", getString(R.string.settings));
                startActivity(i);
                break;
            }
            case R.id.action_show_export: {
                Analytics.getInstance().onEventWithParam("show_export", "main");
                exportFiles();
                break;
            }
            case R.id.action_filter: {
                showFilterDialog("menu_main");
                break;
            }
            case R.id.action_clean: {
                Analytics.getInstance().onEventWithParam("enter_clean", "menu_main");
                Intent i = new Intent(MainActivity.this, DispatcherActivity.class);
                i.putExtra("f_name", CleanFragment.class.getName());
                startActivity(i);
                break;
            }
            case R.id.action_sort: {
                // The chosen sort value is saved under sort_type, and the current page reloads
                // with it if it implements RefreshListener.
                DialogHelper.getShared().showSortDialog(this, new ValueCallback<Integer>() {
                    @Override
                    public void onValue(Integer value) {
                        Preferences.getInstance().putInt("sort_type", value);
                        if (getCurrentFragment() instanceof RefreshListener) {
                            ((RefreshListener) getCurrentFragment()).refresh();
                        }
                    }
                });
                break;
            }
            case R.id.action_activate: {
                ActivationManager.getInstance().showActivateDialog(this, false);
                break;
            }
            case R.id.action_help: {
                Analytics.getInstance().onEventWithParam("enter_thanks", "main");
                LaunchUtils.startChromePage(this, getString(R.string.help), "");
                break;
            }
            case R.id.action_share: {
                DialogHelper.getShared().showShareDialog(this);
                break;
            }
        }
        // Every item is still passed to the superclass, and its return value is what this method
        // returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only when the permissions were missing at startup and both are now held: it saves
        // the flag, starts the file config and ExportManager, and reloads the fragments.
        if (requestCode == 1) {
            String[] perList = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (!permissionsGranted && PermissionHelper.hasPermissions(this, perList)) {
                LogUtils.d("R/W Storage permission grant success, init file config again.");
                Preferences.getInstance().putBoolean("permissions_granted", true);
                FileConfig.reInit(getApplicationContext());
                ExportManager.getInstance().init();
                refreshFragments();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When exported is set, this resume tells every BaseListFragment that its data changed;
        // the flag is cleared first, so this happens once per export.
        if (exported) {
            exported = false;
            FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment f : fragments) {
                if (f instanceof BaseListFragment) {
                    ((BaseListFragment) f).postNotifyDataChanged();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // While AppState.fileLogEnabled is set, gaining focus is logged as a cold start from
            // attachTimeMillis and the flag is cleared, so later focus gains log a hot start from
            // pauseTimeMillis.
            if (AppState.fileLogEnabled) {
                LogUtils.profiler("#init app_start_cold", AppState.attachTimeMillis);
                AppState.fileLogEnabled = false;
            } else {
                LogUtils.profiler("#init app_start_hot", AppState.pauseTimeMillis);
            }
        }
    }
}
