/*
 * Base for tabbed file-list screens that adds a multi-select mode on top of BasePagerActivity.
 * Fragments post EventMessages on the EventBus that carry their BlockAdapter, and the activity
 * keeps the latest one as selectionManager. It uses that adapter to show or hide the option
 * toolbar, the select bar and the floating menu. Menu actions pass the selected paths to
 * FileActions together with operationListener, whose progress callbacks show snackbars and refresh
 * the adapter. Subclasses supply the file type, which decides which actions appear, and may
 * override the tab indexes and the page-change hook.
 */
package com.seldetor.trace.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.ViewHelper;
import com.seldetor.trace.action.CancelListener;
import com.seldetor.trace.action.DoubleClickListener;
import com.seldetor.trace.action.FileActions;
import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.cleanup.ProgressCallback;
import com.seldetor.trace.cleanup.SimpleProgressListener;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.fragment.BaseListFragment;
import com.seldetor.trace.fragment.StorageGrantDialog;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.network.LogSubscriber;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.FileHelper;
import com.seldetor.trace.utils.FileUtils;
import com.seldetor.trace.utils.LanguageUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.ShareUtils;
import com.seldetor.trace.utils.SnackBarUtils;
import com.seldetor.trace.utils.ToastUtils;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.MenuToolbar;
import com.seldetor.trace.widget.viewpager.ViewPager;
import com.github.clans.fab.FloatingActionMenu;
import com.ixvomex.trace_wechat.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseFileManageActivity extends BasePagerActivity implements View.OnClickListener {
    protected Toolbar toolbar;
    protected MenuToolbar menuToolbar;
    private View multiSelectBar;
    private TextView selectButtonText;
    private View selectAllButton;
    private View statusView;
    protected FloatingActionMenu floatingMenu;
    private View cleanButton;
    private View filterButton;
    protected boolean exported;
    protected List<Integer> tabIndexes = new ArrayList<>();
    /**
     * Holds the latest BlockAdapter that arrived in an UPDATE_TOOLBARS or UPDATE_SELECT_BAR event.
     * It stays null until one arrives, and the selection handlers below need it set before they
     * run.
     */
    private BlockAdapter selectionManager;
    /**
     * Counts size requests; only the reply to the newest request is allowed to change the select
     * bar title.
     */
    private int sizeRequestId;

    /**
     * Turning to another page ends any active select mode before onPageChanged runs, so a
     * selection made on one tab does not carry over to the next.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (selectionManager != null && selectionManager.isSelectMode()) {
                selectionManager.onActionDone();
            }
            onPageChanged(position);
        }
    };

    protected void onPageChanged(int position) {
    }

    /**
     * Only action 0 is handled. Progress 0 means export finished, 1 means delete finished, and 3
     * only refreshes the adapter; any other code does nothing.
     */
    protected final ProgressCallback operationListener = new SimpleProgressListener() {

        @Override
        public void onProgress(int action, int progress) {
            if (action == 0) {
                switch (progress) {
                    case 0:
                        SnackBarUtils.show(findViewById(R.id.content),
                                getString(R.string.export_success),
                                getString(R.string.watch),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onExportClicked(v);
                                    }
                                });
                        if (selectionManager != null) {
                            selectionManager.notifyDataSetChanged();
                        }
                        break;
                    case 1:
                        SnackBarUtils.show(findViewById(R.id.content),
                                getString(R.string.delete_success));
                        // When a delete leaves the adapter empty, the current list fragment hides
                        // its content.
                        if (selectionManager.getItemCount() == 0) {
                            Fragment fragment = getCurrentFragment();
                            if (fragment instanceof BaseListFragment) {
                                ((BaseListFragment) fragment).setContentHidden(true);
                            }
                        }
                        break;
                    case 3:
                        if (selectionManager != null) {
                            selectionManager.notifyDataSetChanged();
                        }
                        break;
                }
            }
        }

        private void onExportClicked(View view) {
            Analytics.getInstance().onEventWithParam("show_export", "main_snack");
            exportFiles();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole life of the activity and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void initViews() {
        // Subclasses may fill tabIndexes before this runs; otherwise getDefaultTabIndexes supplies
        // it. Either way it is set before super.initViews builds the pager adapter.
        if (tabIndexes.isEmpty()) {
            tabIndexes = getDefaultTabIndexes();
        }
        super.initViews();
        setupToolbar();
        menuToolbar = (MenuToolbar) findViewById(R.id.toolbar);
        multiSelectBar = findViewById(R.id.multi_select_bar);
        selectButtonText = (TextView) findViewById(R.id.select_btn_tv);
        selectAllButton = findViewById(R.id.select_btn_iv);
        statusView = findViewById(R.id.status_view);
        floatingMenu = findViewById(R.id.fam);
        cleanButton = findViewById(R.id.action_clean);
        filterButton = findViewById(R.id.action_filter);
        cleanButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        // Keeps up to five pages on each side of the current one alive, so tab fragments are not
        // destroyed while swiping.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(pageChangeListener);
        ViewHelper.setVisibility(floatingMenu, Preferences.getInstance().openFloatButtons());
    }

    @Override
    protected void initData() {
        super.initData();
        applyTheme();
    }

    protected void hideStatusView() {
        if (statusView.getVisibility() == View.VISIBLE) {
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * The default returns the current list, so if no subclass overrides it, an empty list stays
     * empty.
     */
    protected List<Integer> getDefaultTabIndexes() {
        return tabIndexes;
    }

    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.title_bar);
        setSupportActionBar(toolbar);
        setTitle("");
        ThemeManager.getInstance().applyBackground(toolbar);
        // On the listener's multi-click, the current fragment's onCancel runs if that fragment
        // implements CancelListener.
        toolbar.setOnClickListener(new DoubleClickListener(1) {
            @Override
            protected void onMultiClick(View v) {
                Analytics.getInstance().onEvent("quick_back_top");
                ToastUtils.showShortToast(BaseFileManageActivity.this, getString(R.string.back_to_top));
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof CancelListener) {
                    CancelListener listener = (CancelListener) fragment;
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Back is used first to leave select mode, then to close an open floating menu. It returns
     * false when neither applies, so onBackPressed falls through to the default handling.
     */
    protected boolean handleBackPress() {
        if (selectionManager != null && selectionManager.isSelectMode()) {
            selectionManager.onActionDone();
            return true;
        }
        if (floatingMenu.isOpened()) {
            floatingMenu.close(true);
            return true;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    public void onBackPressed() {
        boolean intercept = handleBackPress();
        if (intercept) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Uses the button's selected state as the current mode. When it is selected, the tap
        // clears the selection; otherwise it selects everything after showing a tip. The select
        // bar is then refreshed to show the new count.
        if (id == R.id.select_btn_iv) {
            Analytics.getInstance().onEventWithParam("select_all", Tools.getTab(getFileType()));
            if (selectAllButton.isSelected()) {
                selectButtonText.setText(R.string.select_all);
                selectAllButton.setSelected(false);
                selectionManager.clearSelection(true);
            } else {
                DialogHelper.getShared().showSelectAllTips(this);
                selectButtonText.setText(R.string.select_none);
                selectAllButton.setSelected(true);
                selectionManager.selectAll();
            }
            refreshSelectBar();
        }
    }

    /**
     * EventBus delivers this on the posting thread by default. UPDATE_TOOLBARS and
     * UPDATE_SELECT_BAR may carry a new BlockAdapter, which replaces selectionManager before the
     * views are refreshed.
     */
    @Subscribe
    @SuppressLint("RestrictedApi")
    public void onEvent(EventMessage message) {
        switch (message.type) {
            case UPDATE_THEME:
                applyTheme();
                break;
            case UPDATE_TOOLBARS:
                updateSelectionManager(message.payload);
                updateToolbars();
                break;
            case SHOW_FLOATING_ACTION_MENU:
                // Requests to show or hide the floating menu are ignored during select mode,
                // because updateToolbars keeps the menu hidden then.
                if (selectionManager == null || !selectionManager.isSelectMode()) {
                    floatingMenu.showMenuButton(false);
                }
                break;
            case HIDE_FLOATING_ACTION_MENU:
                if (selectionManager == null || !selectionManager.isSelectMode()) {
                    floatingMenu.hideMenuButton(true);
                }
                break;
            case UPDATE_SELECT_BAR:
                updateSelectionManager(message.payload);
                refreshSelectBar();
                break;
            case REMARK_WX_AUDIO_SENDER: {
                // Remarks a single item by wrapping its path in a one-element list and calling
                // FileActions.remark with the same arguments as the remarks menu action.
                Item item = (Item) message.payload;
                List<String> paths = new ArrayList<>();
                paths.add(item.path);
                FileActions.getInstance().remark(this, paths, selectionManager,
                        operationListener, 3);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void exportFiles() {
        FileActions.getInstance().openExport(this);
        exported = true;
    }

    private void updateSelectionManager(Object payload) {
        // Any payload that is not a BlockAdapter leaves the previous manager in place.
        if (payload instanceof BlockAdapter) {
            selectionManager = (BlockAdapter) payload;
        }
    }

    private void updateToolbars() {
        if (selectionManager.isSelectMode()) {
            // The option menu and its click listener are set up only the first time select mode is
            // entered, while the menu is still empty.
            if (menuToolbar.getMenu().size() == 0) {
                menuToolbar.inflateMenu(R.menu.menu_file_option);
                menuToolbar.setOnMenuItemClickListener(new MenuToolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return handleMenuItem(item);
                    }
                });
            }
            final int type = getFileType();
            // Merge is shown only for voice file types, and remarks only for type 3.
            menuToolbar.setItemVisible(R.id.action_merge, FileHelper.isVoiceFileType(type));
            menuToolbar.setItemVisible(R.id.action_remarks, type == 3);
            updateMenu();
            menuToolbar.setVisibility(View.VISIBLE);
            multiSelectBar.setVisibility(View.VISIBLE);
            selectButtonText.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);
            selectAllButton.setOnClickListener(this);
            floatingMenu.hideMenuButton(true);
        } else {
            menuToolbar.setVisibility(View.GONE);
            multiSelectBar.setVisibility(View.GONE);
            selectAllButton.setOnClickListener(null);
            floatingMenu.showMenuButton(false);
        }
        refreshSelectBar();
    }

    protected void updateMenu() {
        menuToolbar.update();
    }

    /**
     * Reads the selected paths once and always returns false. Export and delete first check
     * storage access and show a grant prompt instead of acting when access is missing.
     */
    private boolean handleMenuItem(MenuItem item) {
        List<String> paths = selectionManager.getSelectedPaths();
        final int itemId = item.getItemId();
        final int size = paths.size();
        switch (itemId) {
            case R.id.action_export:
                if (!SafHelper.getInstance().isExportExtStorageFileEnable()) {
                    StorageGrantDialog.newInstance(0).show(getSupportFragmentManager(), "grant saf");
                } else {
                    FileActions.getInstance().export(this, paths, selectionManager,
                            operationListener, getFileType());
                }
                break;

            case R.id.action_remarks:
                FileActions.getInstance().remark(this, paths, selectionManager,
                        operationListener, 3);
                break;

            case R.id.action_send:
                ArrayList<String> files = new ArrayList<>(paths);
                // The number of selected files decides what happens. With 0 a toast asks the user
                // to select, above 9 (for example 10) a too-many toast shows and nothing is
                // shared, and with 1 to 9 the files are shared.
                if (size == 0) {
                    ToastUtils.showShortToast(this, R.string.to_select);
                } else if (size > 9) {
                    ToastUtils.showShortToast(this, R.string.select_too_much);
                } else {
                    ShareUtils.shareFiles(this, getFileType(), files);
                }
                // Unless the keep-multi-select preference is on, select mode ends after this
                // action, even when nothing was shared.
                if (!Preferences.getInstance().keepMultiSelect()) {
                    selectionManager.onActionDone();
                }
                Analytics.getInstance().onEventWithParam("shareFiles", Tools.getTab(getFileType()));
                break;

            case R.id.action_merge:
                FileActions.getInstance().merge(this, paths, selectionManager,
                        operationListener, getFileType());
                break;

            case R.id.action_delete:
                if (!SafHelper.getInstance().isDeleteExtStorageEnable()) {
                    DialogHelper.getShared().showGrantAccessDialog(this, 0);
                } else {
                    FileActions.getInstance().delete(this, paths, selectionManager, operationListener,
                            getFileType(), false, new FileActions.FinishListener() {
                                @Override
                                public void onFinish() {
                                    // The same preference decides whether select mode ends once
                                    // the delete finishes, or stays on with a reset selection and
                                    // a refreshed bar.
                                    if (!Preferences.getInstance().keepMultiSelect()) {
                                        selectionManager.onActionDone();
                                    } else {
                                        selectionManager.resetSelection();
                                        refreshSelectBar();
                                    }
                                }
                            });
                }
                break;

            case R.id.action_info:
                FileActions.getInstance().showDetails(this, paths, selectionManager, getFileType());
                break;
        }
        return false;
    }

    private void applyTheme() {
        tabLayout.setTextSelectedColor(ThemeManager.getInstance().getPrimaryColor());
        ThemeManager.getInstance().applyBackground(toolbar);
        ThemeManager.getInstance().applyStatusBarColor(this);
    }

    /**
     * Needs selectionManager and multiSelectBar to be set. When more than 100 paths are selected,
     * the title shows a fixed placeholder text at once; with 100 or fewer it keeps its old text
     * until the size arrives.
     */
    private void refreshSelectBar() {
        int selectSize = selectionManager.getSelectedPaths().size();
        int allSize = selectionManager.getBlocks().getItemCount();
        final TextView titleView = (TextView) multiSelectBar.findViewById(R.id.select_title_tv);
        if (selectionManager.getSelectedPaths().size() > 100) {
            titleView.setText(String.format(getString(R.string.select_x), selectSize, "计算中..."));
        }
        // The count and paths are fixed now. A size text from an older request is not shown.
        final int selectSizeFinal = selectSize;
        final List<String> selectedPaths = new ArrayList<>(selectionManager.getSelectedPaths());
        // For example, two quick refreshes get ids 1 and 2. If reply 1 arrives after reply 2, its
        // id check fails and the newer text stays.
        final int requestId = ++sizeRequestId;
        // Compute the total size of the selected files in the background and show it on the main thread
        Observable.<String>create(emitter -> emitFilesSize(emitter, selectedPaths))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<String>() {
                    @Override
                    public void onNext(String s) {
                        if (requestId != sizeRequestId) {
                            return;
                        }
                        titleView.setText(String.format(getString(R.string.select_x), selectSizeFinal, s));
                    }
                });
        // If fewer items are selected than the total, the button offers select all; if the counts
        // are equal, it offers select none. A selection larger than getItemCount leaves the button
        // unchanged.
        if (selectSize < allSize) {
            selectButtonText.setText(R.string.select_all);
            selectAllButton.setSelected(false);
        } else if (selectSize == allSize) {
            selectButtonText.setText(R.string.select_none);
            selectAllButton.setSelected(true);
        }
        Menu menu = menuToolbar.getMenu();
        if (menu != null) {
            // Info and remarks are enabled only when exactly one file is selected.
            Tools.setMenuItemEnabled(menu.findItem(R.id.action_info), selectSize == 1);
            Tools.setMenuItemEnabled(menu.findItem(R.id.action_remarks), selectSize == 1);
        }
    }

    /**
     * Sums the paths copied in refreshSelectBar together with the count it shows.
     */
    private void emitFilesSize(ObservableEmitter<String> emitter, List<String> paths) {
        // Runs on an io thread and emits a single formatted size string; it does not call
        // onComplete.
        String selectSize = FileUtils.getFilesSize(this, paths);
        emitter.onNext(selectSize);
    }

    /**
     * Type code used to choose menu items, share handling and analytics tab names; 3 is the only
     * value this class compares against directly.
     */
    protected abstract int getFileType();
}
