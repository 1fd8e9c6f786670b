/*
 * Hosts a five-page pager of picture, video, file, voice and "my" lists and ties together storage
 * permission, the title-bar menu, the multi-select actions and the progress of background delete
 * and export tasks. Page fragments post BusEvents that carry their RecentAdapter. UPDATE_TOOLBARS
 * and UPDATE_SELECT_BAR rebind recentAdapter before redrawing the bars, so selection actions act
 * on the adapter that was posted last. Delete and export run as tasks that call back into
 * onProgress and onComplete, which drive tipsView. Two flags, awaitingPermissionReturn and
 * pendingRefresh, carry work across a trip to another screen and are consumed in onResume.
 */
package com.ixvomex.trace_wechat.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.base.ContentFragment;
import com.ixvomex.trace_wechat.base.event.BusEvent;
import com.ixvomex.trace_wechat.dialog.ConfirmDialog;
import com.ixvomex.trace_wechat.dialog.FilterDialog;
import com.ixvomex.trace_wechat.dialog.ItemPickerDialog;
import com.ixvomex.trace_wechat.refresh.RefreshableFragment;
import com.ixvomex.trace_wechat.config.FileConfig;
import com.ixvomex.trace_wechat.task.DeleteTask;
import com.ixvomex.trace_wechat.task.ExportListener;
import com.ixvomex.trace_wechat.task.ExportTask;
import com.ixvomex.trace_wechat.export.ExportActivity;
import com.ixvomex.trace_wechat.fragment.BaseRefreshFragment;
import com.ixvomex.trace_wechat.fragment.CleanFragment;
import com.ixvomex.trace_wechat.fragment.FileFragment;
import com.ixvomex.trace_wechat.fragment.GrantSAFragment;
import com.ixvomex.trace_wechat.fragment.MyFragment;
import com.ixvomex.trace_wechat.fragment.PictureFragment;
import com.ixvomex.trace_wechat.fragment.VideoFragment;
import com.ixvomex.trace_wechat.fragment.VoiceFragment;
import com.ixvomex.trace_wechat.home.RecentAdapter;
import com.ixvomex.trace_wechat.model.CheckItem;
import com.ixvomex.trace_wechat.model.CollectsSet;
import com.ixvomex.trace_wechat.settings.AboutFragment;
import com.ixvomex.trace_wechat.settings.SettingsFragment;
import com.ixvomex.trace_wechat.utils.DataHelper;
import com.ixvomex.trace_wechat.utils.FileHelper;
import com.ixvomex.trace_wechat.utils.FileUtils;
import com.ixvomex.trace_wechat.utils.ListUtils;
import com.ixvomex.trace_wechat.utils.MPHelper;
import com.ixvomex.trace_wechat.utils.Preferences;
import com.ixvomex.trace_wechat.utils.ResourceManager;
import com.ixvomex.trace_wechat.utils.ShareUtils;
import com.ixvomex.trace_wechat.utils.ToastUtils;
import com.ixvomex.trace_wechat.utils.Tools;
import com.ixvomex.trace_wechat.utils.ViewHelper;
import com.ixvomex.trace_wechat.widget.MenuToolbar;
import com.ixvomex.trace_wechat.widget.TipsView;
import com.ixvomex.trace_wechat.widget.colorpicker.ColorPickerManager;
import com.b.a.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BasePagerActivity
        implements View.OnClickListener, ExportListener {

    /**
     * Bottom option bar shown only in select mode; its menu is inflated lazily by updateToolbars.
     */
    private MenuToolbar menuToolBar;
    /**
     * Shows per-file progress text during delete or export and is hidden one second after
     * completion.
     */
    private TipsView tipsView;
    private Toolbar titleBar;

    private View multiSelectBar;
    private TextView selectAllText;
    private View selectAllIcon;

    /**
     * Adapter of the page that last posted a toolbar or select-bar event. It stays null until the
     * first such event, so handlers that can run earlier check for null.
     */
    private RecentAdapter recentAdapter;

    /**
     * Tasks are kept in fields, but each new action replaces the previous reference without
     * waiting for it.
     */
    private DeleteTask deleteTask;
    private ExportTask exportTask;

    /**
     * Overlay with a message and a grant button, shown when the runtime storage permission is
     * denied.
     */
    private View statusView;
    private TextView statusText;
    private Button grantButton;

    /**
     * Set when the grant button opens the app's system settings page, so onResume rechecks the
     * permission once the user comes back.
     */
    private boolean awaitingPermissionReturn;

    private FloatingActionMenu floatingActionMenu;
    private View cleanAction;
    private View filterAction;

    /**
     * Set when the export screen is opened, so the pages' adapters are refreshed once on return.
     */
    private boolean pendingRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set tool bar
        setupToolbar();

        menuToolBar = (MenuToolbar) findViewById(R.id.toolbar);
        tipsView = (TipsView) findViewById(R.id.tips_view);

        multiSelectBar = findViewById(R.id.multi_select_bar);
        selectAllText = (TextView) findViewById(R.id.select_btn_tv);
        selectAllIcon = findViewById(R.id.select_btn_iv);

        statusView = findViewById(R.id.status_view);
        statusText = (TextView) findViewById(R.id.status_tv);
        grantButton = (Button) findViewById(R.id.grant_btn);

        floatingActionMenu = (FloatingActionMenu) findViewById(R.id.fam);
        cleanAction = findViewById(R.id.action_clean);
        filterAction = findViewById(R.id.action_filter);

        cleanAction.setOnClickListener(this);
        filterAction.setOnClickListener(this);

        grantButton.setOnClickListener(this);

        // Leaving a page while selecting ends select mode, so the selection never carries over to
        // another page's list.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                if (recentAdapter != null && recentAdapter.isSelectMode()) {
                    recentAdapter.exitSelectMode();
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Registered here and unregistered in onDestroy; onEvent receives the fragments' BusEvents
        // in between.
        EventBus.getDefault().register(this);

        // request storage permission at runtime on API 23 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 must match the case handled in onRequestPermissionsResult.
            int checkResult = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            } else {
                // CollectsSet is initialised only once read access is known to be granted;
                // otherwise it waits for the permission result or the return from settings.
                CollectsSet.getInstance().init();
            }
        } else {
            // Below API 23 the permission is granted at install.
            CollectsSet.getInstance().init();
        }

        // Runs after setupToolbar, because applyTheme registers titleBar, which setupToolbar
        // assigns.
        applyTheme();
    }

    /**
     * Hides the permission overlay and puts every RefreshableFragment the fragment manager holds
     * back to state 0, so the pages reload after access is granted.
     */
    private void reloadFiles() {
        hideStatus();

        List<Fragment> lf = getSupportFragmentManager().getFragments();
        for (Fragment fragment : lf) {
            if (fragment instanceof RefreshableFragment) {
                RefreshableFragment rf = (RefreshableFragment) fragment;
                rf.setState(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before checking, so leaving and returning again does not recheck
        // unless the grant button was pressed again.
        if (awaitingPermissionReturn) {
            awaitingPermissionReturn = false;
            int checkResult = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkResult == PackageManager.PERMISSION_GRANTED) {
                FileHelper.init(this);
                CollectsSet.getInstance().init();
                reloadFiles();
            }
        }

        // Refreshes every BaseRefreshFragment once after coming back from the export screen. Pages
        // that are not BaseRefreshFragments are skipped.
        if (pendingRefresh) {
            pendingRefresh = false;
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BaseRefreshFragment) {
                    ((BaseRefreshFragment) fragment).refreshAdapter();
                }
            }
        }
    }

    private void setupToolbar() {
        titleBar = (Toolbar) findViewById(R.id.title_bar);
        ColorPickerManager.getInstance().register(titleBar);

        // Every branch of the click handler returns false.
        titleBar.inflateMenu(R.menu.menu_home);

        final Drawable overflowIcon = ResourceManager.instance().getDrawable(R.drawable.icon_more_light);
        titleBar.setOverflowIcon(overflowIcon);

        titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final Context context = MainActivity.this;

                switch (item.getItemId()) {
                    case R.id.action_rate: {

                        b_2.a(context, "rate");

                        // Market URL
                        String strURL = "market://details?id=" + getPackageName();
                        // Create Market Intent
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The intent is launched only if at least one installed activity can
                        // handle it; otherwise startActivity would throw
                        // ActivityNotFoundException.
                        if (ListUtils.size(getPackageManager().queryIntentActivities(marketIntent, 0)) > 0) {
                            // Launch Market
                            startActivity(marketIntent);
                        }
                        break;
                    }
                    case R.id.action_donate: {
                        b_2.a(context, "donate", "main");

                        final ItemPickerDialog dialog = new ItemPickerDialog(context);
                        dialog.setItems(DataHelper.getInstance().getDonateItems());
                        dialog.setItemClickListener(new ItemPickerDialog.ItemClickListener<CheckItem>() {
                            @Override
                            public void onItemClick(View view, CheckItem item, int position) {
                                dialog.dismiss();

                                // Items are matched by their string resource id: one opens an
                                // external view intent, the other loads a page inside
                                // ChromeActivity. Any other item only closes the dialog.
                                if (item.id == R.string.alipay) {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.alipay.com/DONATION_CODE_PLACEHOLDER"));
                                    startActivity(intent);
                                } else if (item.id == R.string.tenpay) {
                                    Intent intent = new Intent(MainActivity.this, ChromeActivity.class);
                                    intent.putExtra("url", "http://donate.example/tenpay");
                                    startActivity(intent);
                                }
                            }
                        });
                        dialog.show();

                        break;
                    }
                    case R.id.action_settings:
                        b_2.a(context, "enter_setting");
                        // Settings, about and clean all open DispatcherActivity and name the
                        // fragment to host in the "f_name" extra.
                        final Intent intent = new Intent(context, DispatcherActivity.class);
                        intent.putExtra("f_name", SettingsFragment.class.getName());
                        context.startActivity(intent);
                        break;
                    case R.id.action_about:
                        b_2.a(context, "enter_about");
                        final Intent aboutIntent = new Intent(context, DispatcherActivity.class);
                        aboutIntent.putExtra("f_name", AboutFragment.class.getName());
                        context.startActivity(aboutIntent);
                        break;
                    case R.id.action_show_export: {
                        b_2.a(context, "show_export");
                        Intent exportIntent = new Intent(context, ExportActivity.class);
                        context.startActivity(exportIntent);
                        // The export screen can change the exported files, so the pages are
                        // refreshed in onResume when the user returns.
                        pendingRefresh = true;
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Redraws the select bar from the bound adapter's counts, so it assumes recentAdapter is set.
     * For example, 3 of 10 selected shows "3" with the select-all label and the icon unselected,
     * while 10 of 10 shows the select-none label with the icon selected. An empty list counts as 0
     * == 0, so it shows select-none.
     */
    private void updateSelectBar() {
        int selectedNum = recentAdapter.getSelectedPaths().size();
        final int size = recentAdapter.getDataSet().size();

        // update title
        TextView titleTv = (TextView) multiSelectBar.findViewById(R.id.select_title_tv);
        titleTv.setText(String.format(getString(R.string.select_x), selectedNum));

        // update action text
        if (selectedNum < size) {
            selectAllText.setText(R.string.select_all);
            selectAllIcon.setSelected(false);
        } else if (selectedNum == size) {
            selectAllText.setText(R.string.select_none);
            selectAllIcon.setSelected(true);
        }

        // enable the info action only for a single selection
        Menu menu = menuToolBar.getMenu();
        if (menu != null) {
            MenuItem infoItem = menu.findItem(R.id.action_info);
            // Details are only meaningful for one file, so the info icon is enabled only when
            // exactly one item is selected.
            ViewHelper.setEnabled(infoItem, R.id.ti_icon, selectedNum == 1);
        }
    }

    /**
     * Maps a page index to the category label used in event maps. Indexes 0 to 4 follow the order
     * the fragments are added in createPagerAdapter, and anything else becomes "unknown".
     */
    private String getCategoryName(int type) {
        String category;
        switch (type) {
            case 0:
                category = "picture";
                break;
            case 1:
                category = "video";
                break;
            case 2:
                category = "file";
                break;
            case 3:
                category = "voice";
                break;
            case 4:
                category = "my";
                break;
            default:
                category = "unknown";
                break;
        }
        return category;
    }

    /**
     * Switches between select mode and normal mode, then redraws the select bar in either case.
     */
    private void updateToolbars() {
        if (recentAdapter.isSelectMode()) {

            // The menu is inflated only while empty, so the listener is attached once. It reads
            // recentAdapter at each click, so it still follows a rebound adapter.
            if (menuToolBar.getMenu().size() == 0) {
                menuToolBar.inflateMenu(R.menu.menu_file_option_simple);
                menuToolBar.setOnMenuItemClickListener(new MenuToolbar.MenuItemListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final Context context = MainActivity.this;

                        final List<String> selectedFiles = recentAdapter.getSelectedPaths();
                        // counted before any action changes the selection
                        final int selectedNum = selectedFiles.size();
                        switch (item.getItemId()) {
                            case R.id.action_delete: {

                                // Without storage access the grant fragment is shown and the
                                // handler returns early, so no delete runs and no event is sent.
                                if (!Tools.isGrantedExternalStorageAccess()) {
                                    new GrantSAFragment().show(getSupportFragmentManager(), "grant storage access");
                                    return false;
                                }

                                // The dialog cannot be dismissed by back or outside touch, so the
                                // user must choose delete or cancel. The event below is sent right
                                // away, before the dialog is answered.
                                if (Preferences.instance().isDeleteWarning()) {
                                    final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                                    confirmDialog.setCancelable(false);
                                    confirmDialog.setMessage(String.format(getResources().getString(R.string.delete_x_tips),
                                            selectedFiles.size()));
                                    confirmDialog.setPositiveButton(R.string.delete, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            confirmDialog.cancel();
                                            // deleteFiles copies the list, so the task does not
                                            // depend on later changes to the selection list
                                            // object.
                                            deleteFiles(selectedFiles);
                                        }
                                    }).setNegativeButton(R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            confirmDialog.cancel();
                                        }
                                    }).show();
                                } else {
                                    deleteFiles(selectedFiles);
                                }

                                int category = getCurrentIndex();
                                String text = getCategoryName(category);

                                Map<String, String> eventMap = new HashMap<String, String>();
                                eventMap.put("number", String.valueOf(selectedNum));
                                eventMap.put("catagory", text);

                                b_2.a(context, "delete", eventMap);

                                break;
                            }
                            case R.id.action_export: {

                                // Same confirm flow as delete, but without the storage-access
                                // check.
                                if (Preferences.instance().isExportWarning()) {
                                    final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                                    confirmDialog.setCancelable(false);
                                    confirmDialog.setMessage(String.format(getResources().getString(R.string.export_x_tips),
                                            selectedFiles.size()));
                                    confirmDialog.setPositiveButton(R.string.export, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            confirmDialog.cancel();
                                            exportFiles(selectedFiles);
                                        }
                                    }).setNegativeButton(R.string.cancel, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            confirmDialog.cancel();
                                        }
                                    }).show();
                                } else {
                                    exportFiles(selectedFiles);
                                }

                                int category = getCurrentIndex();
                                String text = getCategoryName(category);

                                Map<String, String> eventMap = new HashMap<String, String>();
                                eventMap.put("number", String.valueOf(selectedNum));
                                eventMap.put("catagory", text);

                                b_2.a(context, "export", eventMap);

                                break;
                            }
                            case R.id.action_send: {
                                // Copies the selection before exitSelectMode below can change it.
                                final ArrayList<String> mFiles = new ArrayList<String>(selectedFiles);
                                // Between 1 and 8 files can be shared. With 9 selected, only the
                                // too-many toast is shown, although select mode may still be left
                                // below.
                                if (selectedNum == 0) {
                                    ToastUtils.showShortToast(context, R.string.to_select);
                                } else if (selectedNum > 8) {
                                    ToastUtils.showShortToast(context, R.string.select_too_much);
                                } else {
                                    int type = getCurrentIndex();
                                    // Pictures and videos (pages 0 and 1) may need a copy with a
                                    // matching extension first, which PrepareShareTask does off
                                    // the main thread. Other pages share their paths directly.
                                    if (type == 0 || type == 1) {
                                        new PrepareShareTask(context, mFiles, type).execute();
                                    } else {
                                        ShareUtils.shareFiles(context, mFiles);
                                    }
                                }

                                if (!Preferences.instance().keepMultiSelect()) {
                                    recentAdapter.exitSelectMode();
                                }

                                int category = getCurrentIndex();
                                String text = getCategoryName(category);

                                Map<String, String> eventMap = new HashMap<String, String>();
                                eventMap.put("number", String.valueOf(selectedNum));
                                eventMap.put("catagory", text);

                                b_2.a(context, "share", eventMap);

                                break;
                            }
                            case R.id.action_info:
                                // Only a single selection opens details. Otherwise the item does
                                // nothing and sends no event.
                                if (selectedFiles.size() == 1) {
                                    Intent intent = new Intent(context, DetailActivity.class);
                                    intent.putExtra("path", selectedFiles.get(0));
                                    startActivity(intent);

                                    if (!Preferences.instance().keepMultiSelect()) {
                                        recentAdapter.exitSelectMode();
                                    }

                                    int category = getCurrentIndex();
                                    String text = getCategoryName(category);

                                    Map<String, String> eventMap = new HashMap<String, String>();
                                    eventMap.put("number", String.valueOf(selectedNum));
                                    eventMap.put("catagory", text);

                                    b_2.a(context, "details", eventMap);
                                }
                                break;
                            case R.id.action_redo: {
                                // Clears the selection but stays in select mode, so only the
                                // select bar is redrawn.
                                recentAdapter.clearSelection();
                                updateSelectBar();

                                int category = getCurrentIndex();
                                String text = getCategoryName(category);

                                Map<String, String> eventMap = new HashMap<String, String>();
                                eventMap.put("number", String.valueOf(selectedNum));
                                eventMap.put("catagory", text);

                                b_2.a(context, "reset", eventMap);
                                break;
                            }
                            default:
                                break;
                        }
                        return false;
                    }
                });
            }

            menuToolBar.setVisibility(View.VISIBLE);
            multiSelectBar.setVisibility(View.VISIBLE);
            // The "my" page (index 4) offers no select-all control.
            if (getCurrentIndex() == 4) {
                selectAllText.setVisibility(View.GONE);
                selectAllIcon.setVisibility(View.GONE);
            } else {
                selectAllText.setVisibility(View.VISIBLE);
                selectAllIcon.setVisibility(View.VISIBLE);
                // The click listener is attached only while the control is shown, and it is
                // removed again in the normal-mode branch below.
                selectAllIcon.setOnClickListener(this);
            }

            // The HIDE/SHOW_FLOATING_ACTION_MENU bus events make these same calls but are ignored
            // in select mode, so they cannot undo what is set here.
            floatingActionMenu.e(true);
        } else {
            menuToolBar.setVisibility(View.GONE);
            multiSelectBar.setVisibility(View.GONE);
            selectAllIcon.setOnClickListener(null);

            floatingActionMenu.d(false);
        }

        updateSelectBar();
    }

    /**
     * Snapshots the paths and starts the delete task with the current page index. Select mode is
     * left right after starting, not after the task finishes, unless the keep-multi-select
     * preference is on.
     */
    private void deleteFiles(List<String> selectedFiles) {
        final ArrayList<String> mFiles = new ArrayList<String>(selectedFiles);
        deleteTask = new DeleteTask(mFiles, this, recentAdapter, getCurrentIndex());
        deleteTask.execute();

        if (!Preferences.instance().keepMultiSelect()) {
            recentAdapter.exitSelectMode();
        }
    }

    private void exportFiles(List<String> selectedFiles) {
        final ArrayList<String> mFiles = new ArrayList<String>(selectedFiles);
        exportTask = new ExportTask(mFiles, this);
        // The page index is passed as the task's execute argument, not to its constructor.
        exportTask.execute(getCurrentIndex());

        if (!Preferences.instance().keepMultiSelect()) {
            recentAdapter.exitSelectMode();
        }
    }

    @Override
    protected PagerAdapter createPagerAdapter() {

        return new PagerAdapter(this, getSupportFragmentManager()) {
            @Override
            protected void initFragments() {
                // Each fragment gets its category as the "type" argument. The add order below
                // makes the pager position equal to that type, so picture is 0, video 1, file 2,
                // voice 3 and my 4. getCategoryName, PAGE_TITLES and the index checks elsewhere
                // rely on this.
                final PictureFragment pictureFragment = new PictureFragment();
                Bundle arg1 = new Bundle();
                arg1.putInt("type", 0);
                pictureFragment.setArguments(arg1);

                final VideoFragment videoFragment = new VideoFragment();
                Bundle arg3 = new Bundle();
                arg3.putInt("type", 1);
                videoFragment.setArguments(arg3);

                final FileFragment fileFragment = new FileFragment();
                Bundle arg5 = new Bundle();
                arg5.putInt("type", 2);
                fileFragment.setArguments(arg5);

                MyFragment myFragment = new MyFragment();
                Bundle myfragment = new Bundle();
                myfragment.putInt("type", 4);
                myFragment.setArguments(myfragment);

                VoiceFragment voiceFragment = new VoiceFragment();
                Bundle voiceFragmentFragment = new Bundle();
                voiceFragmentFragment.putInt("type", 3);
                voiceFragment.setArguments(voiceFragmentFragment);

                fragments.add(pictureFragment);
                fragments.add(videoFragment);
                fragments.add(fileFragment);
                fragments.add(voiceFragment);
                fragments.add(myFragment);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Valid for positions 0 to 4, matching the five entries of PAGE_TITLES.
                return context.getString(PAGE_TITLES[position]);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array is treated as a denial and shows the grant hint. This can
                // happen when the request is interrupted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileHelper.init(this);
                    CollectsSet.getInstance().init();
                    reloadFiles();
                } else {
                    // permission denied, show the grant hint
                    this.showStatus(R.string.need_permission_grant);
                }
                break;
            }
        }
    }

    /**
     * Fades the overlay in each time it is shown and sets its message.
     */
    private void showStatus(int resId) {
        final Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        statusView.setVisibility(View.VISIBLE);
        statusView.startAnimation(fadeInAnim);

        statusText.setText(resId);
    }

    private void hideStatus() {
        if (statusView.getVisibility() == View.VISIBLE) {
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Back first leaves select mode, then is handed to the floating menu when that check returns
     * true. Only when neither applies is the media helper destroyed and the activity finished.
     */
    @Override
    public void onBackPressed() {
        if (recentAdapter != null && recentAdapter.isSelectMode()) {
            recentAdapter.exitSelectMode();
        } else if (floatingActionMenu.b()) {
            floatingActionMenu.c(true);
        } else {
            MPHelper.getInstance().destroy();
            super.onBackPressed();
        }
    }

    /**
     * Static, so it holds no reference to the activity itself, only to the Context it is given.
     */
    public static class PrepareShareTask extends
            AsyncTask<Void, Void, Void> {
        private List<String> files;
        private int type;
        private Context context;

        public PrepareShareTask(Context context, List<String> files, int type) {
            this.context = context;
            this.files = files;
            this.type = type;
        }

        /**
         * Builds the list of paths to share. Files without the extension the target type expects
         * are copied into FileConfig.TEMP_DIR with that extension appended. For example, type 0
         * and "a.png" share TEMP_DIR/"a.png.jpg", while "b.JPG" is shared as is, because the check
         * ignores case. A file whose copy throws is left out of the share. For types other than
         * the picture types and 1, no paths are collected.
         */
        protected Void doInBackground(Void... args) {
            File ofile;
            File tempFile;
            List<String> paths = new ArrayList<>();
            // picture types
            if (type == 0
                    || type == 10001
                    || type == 10002) {

                for (String from : files) {
                    if (!from.toLowerCase().endsWith(".jpg") && !from.toLowerCase().endsWith(".jpeg")) {
                        try {
                            ofile = new File(from);
                            final String name = ofile.getName();

                            // fix to jpeg suffix
                            tempFile = new File(FileConfig.TEMP_DIR, name + ".jpg");
                            FileUtils.copyFile(ofile, tempFile);

                            paths.add(tempFile.getPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        paths.add(from);
                    }
                }

            } else if (type == 1) {

                for (String from : files) {
                    if (from.toLowerCase().endsWith(".mp4")) {
                        paths.add(from);
                    } else {
                        try {
                            ofile = new File(from);
                            final String name = ofile.getName();
                            tempFile = new File(FileConfig.TEMP_DIR, name + ".mp4");
                            FileUtils.copyFile(ofile, tempFile);

                            paths.add(tempFile.getPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            ShareUtils.shareFiles(context, paths);

            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        // Events carry the adapter in event.data, and only a RecentAdapter is bound; other data
        // leaves the current binding unchanged.
        switch (event.type) {
            case UPDATE_TOOLBARS:
                bindAdapter(event.data);
                updateToolbars();
                break;
            case UPDATE_SELECT_BAR:
                bindAdapter(event.data);
                updateSelectBar();
                break;
            case UPDATE_THEME:
                applyTheme();
                break;
            case FILTER_ALL: {
                // Refreshes every ContentFragment held by the fragment manager, not just the
                // visible page.
                List<Fragment> fgs = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fgs) {
                    if (fragment instanceof ContentFragment) {
                        ((ContentFragment) fragment).onRefreshAction();
                    }
                }
                break;
            }
            case HIDE_FLOATING_ACTION_MENU: {
                if (recentAdapter != null && recentAdapter.isSelectMode()) {
                    return;
                }

                floatingActionMenu.e(true);
                break;
            }
            case SHOW_FLOATING_ACTION_MENU: {
                if (recentAdapter != null && recentAdapter.isSelectMode()) {
                    return;
                }

                floatingActionMenu.d(false);
                break;
            }
        }
    }

    /**
     * Registers the title bar, the tab strip and the activity for colour updates. This runs at
     * creation and again on each UPDATE_THEME event.
     */
    private void applyTheme() {
        ColorPickerManager.getInstance().register(titleBar);
        ColorPickerManager.getInstance().register(tabStrip);
        ColorPickerManager.getInstance().register(this);
    }

    private void bindAdapter(Object adapter) {
        if (adapter instanceof RecentAdapter) {
            recentAdapter = (RecentAdapter) adapter;
        }
    }

    /**
     * Order must match the fragment order in createPagerAdapter.
     */
    private static final int[] PAGE_TITLES = {R.string.image, R.string.video, R.string.file, R.string.voice,
            R.string.my};

    /**
     * Type 1 labels the path as being deleted and type 0 as being exported. Any other type shows
     * empty text.
     */
    @Override
    public void onProgress(String path, int type) {
        tipsView.setVisibility(View.VISIBLE);

        String info = "";
        switch (type) {
            case 1:
                info = String.format(getResources().getString(R.string.delete_x), path);
                break;
            case 0:
                info = String.format(getResources().getString(R.string.export_x), path);
                break;
            default:
                break;
        }

        tipsView.setText(info);
    }

    @Override
    public void onComplete(int type, final int action) {

        if (type == 0) {
            switch (action) {
                case 1:
                    tipsView.setText(getString(R.string.delete_success));

                    if (recentAdapter.getItemCount() == 0) {
                        Fragment curFragment = getCurrentFragment();
                        if (curFragment instanceof BaseRefreshFragment) {
                            ((BaseRefreshFragment) curFragment).refreshEmpty(true);
                        }
                    }

                    break;
                case 0:
                    tipsView.setText(getString(R.string.export_success));

                    if (recentAdapter != null) {
                        recentAdapter.reloadData();
                    }
                    break;
                default:
                    break;
            }
        }

        // Whatever the type, the tips view hides after 1000 ms, and the export hint toast follows
        // an export.
        tipsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                tipsView.hide();

                if (action == 0) {
                    ToastUtils.showShortToast(MainActivity.this, R.string.export_tips);
                }
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_btn_iv:
                b_2.a(MainActivity.this, "select_all", "main");

                // The icon's selected state records whether everything is selected, so a press
                // toggles between clearing and selecting all. updateSelectBar then redraws from
                // the adapter's actual counts.
                if (selectAllIcon.isSelected()) {
                    selectAllText.setText(R.string.select_all);
                    selectAllIcon.setSelected(false);

                    recentAdapter.resetSelection(true);
                } else {
                    selectAllText.setText(R.string.select_none);
                    selectAllIcon.setSelected(true);

                    recentAdapter.selectAll();
                }

                updateSelectBar();
                break;
            case R.id.action_clean: {
                floatingActionMenu.a(false);
                b_2.a(MainActivity.this, "enter_clean");
                final Intent cleanIntent = new Intent(MainActivity.this, DispatcherActivity.class);
                cleanIntent.putExtra("f_name", CleanFragment.class.getName());
                startActivity(cleanIntent);
                break;
            }
            case R.id.action_filter: {
                floatingActionMenu.a(false);

                b_2.a(MainActivity.this, "filter");

                final FilterDialog dialog = new FilterDialog(this);
                // The filter is read for the page shown when the dialog opens. The page index is
                // read again when OK is pressed, and only the current fragment is refreshed.
                int curpos = viewPager.getCurrentItem();
                dialog.setFilter(DataHelper.getInstance().getContentFilter(curpos));
                dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        DataHelper.getInstance().updateContentFilter(dialog.getFilter(), viewPager.getCurrentItem());

                        Fragment curFragment = getCurrentFragment();
                        if (curFragment instanceof ContentFragment) {
                            ((ContentFragment) curFragment).onRefreshAction();
                        }
                    }
                }).show();

                break;
            }
            case R.id.grant_btn:
                // Opens this app's system details page, where the user can grant storage by hand,
                // and marks the return for onResume.
                Uri packageURI = Uri.parse("package:" + getPackageName());
                final Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(permissionIntent);
                awaitingPermissionReturn = true;
                break;
        }
    }
}
