/*
 * Shows a selectable file list, grouped into image, video, voice and other-file blocks, in one of
 * two modes chosen by the "type" argument: files already in the export folders, or files found by
 * walking configured folders. initView builds the adapter and starts the matching background task;
 * each task collects Item records, splitIntoBlocks groups and sorts them, and the adapter receives
 * the result. Selection callbacks from the adapter drive the option toolbar and select bar, whose
 * menu actions pass the selected paths to ExportLauncher, ShareUtils or the info view. Paths
 * deleted elsewhere arrive over EventBus and are removed from the list.
 */
package com.seldetor.trace.channel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldetor.trace.adapter.FileListAdapter;
import com.seldetor.trace.operation.ExportLauncher;
import com.seldetor.trace.operation.SelectionListener;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.fragment.BaseFragment;
import com.seldetor.trace.fragment.GrantSAFragment;
import com.seldetor.trace.loader.ItemLoadTask;
import com.seldetor.trace.loader.ItemLoadTask.LoadCallback;
import com.seldetor.trace.analytics.Analytics;
import com.seldetor.trace.listener.ActionListener;
import com.seldetor.trace.listener.ActionListenerAdapter;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.ArrayUtils;
import com.seldetor.trace.utils.FileHelper;
import com.seldetor.trace.utils.FileUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SAFHelper;
import com.seldetor.trace.utils.ShareUtils;
import com.seldetor.trace.utils.SnackbarUtils;
import com.seldetor.trace.utils.ToastUtils;
import com.seldetor.trace.utils.ViewHelper;
import com.seldetor.trace.widget.MenuToolbar;
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager;
import com.ixvomex.fastscroller.RecyclerViewFastScroller;
import com.ixvomex.trace_wechat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChannelFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in initView from getContext; the info action reads this field rather than a fresh
     * context.
     */
    private Context context;
    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    private MenuToolbar menuToolbar;
    private View selectButtonIcon;
    private TextView selectButtonText;
    private View selectBar;
    /**
     * Whichever scan initView started, kept so onDestroy can cancel it while pending or running.
     */
    private AsyncTask loadTask;
    /**
     * Read from the "type" argument in initView; it picks the scan task and hides the export
     * action for already exported files.
     */
    private int type;

    /**
     * Reports the outcome of export and delete runs started from the menu.
     */
    private ActionListener operationListener = new ActionListenerAdapter() {
        @Override
        public void onAction(int result, int operation) {
            // Skips all UI work once the fragment is no longer active, since getString and the
            // snackbar need an attached fragment.
            if (!isFragmentActive()) {
                return;
            }
            // Only a result of 0 shows a snackbar: operation 0 is export, 1 is delete
            if (result == 0) {
                switch (operation) {
                    case 0:
                        SnackbarUtils.show(recyclerView, getString(R.string.export_success), getString(R.string.watch), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                watchExport(v);
                            }
                        });
                        break;
                    case 1:
                        SnackbarUtils.show(recyclerView, getString(R.string.delete_success));
                        break;
                    default:
                        break;
                }
            }
        }

        // Opens the exported files from the snackbar's action button and logs where the request
        // came from.
        private void watchExport(View unused) {
            Analytics.getInstance().logEvent("show_export", "channel_snack");
            ExportLauncher.getInstance().open(getActivity());
        }
    };

    /**
     * The bundle supplies the "title" shown in the toolbar and the "type" that selects the scan
     * mode.
     */
    public static BaseFragment newInstance(Bundle bundle) {
        ChannelFragment channelFragment = new ChannelFragment();
        channelFragment.setArguments(bundle);
        return channelFragment;
    }

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.actionbar_m, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.title_bar);
        toolbar.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Without arguments the toolbar title is an empty string.
        toolbar.setTitle(getArguments() != null ? getArguments().getString("title") : "");
        // The select bar views are cached here because the selection methods change them on every
        // update.
        selectBar = rootView.findViewById(R.id.multi_select_bar);
        selectButtonText = (TextView) selectBar.findViewById(R.id.select_btn_tv);
        selectButtonIcon = selectBar.findViewById(R.id.select_btn_iv);
        return rootView;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grid, container, false);
    }

    @Override
    protected View createStatusView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.status_view, container, false);
    }

    @Override
    protected void initView(final View rootView) {
        // Registration here pairs with the unregister in onDestroy; onEvent receives nothing
        // before initView runs.
        EventBus.getDefault().register(this);
        context = getContext();
        menuToolbar = (MenuToolbar) findView(R.id.toolbar);
        recyclerView = (RecyclerView) findView(R.id.recycler_view);
        NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        // 10000 lists the exported files, 6 scans the folders
        type = 10000;
        if (getArguments() != null) {
            // A missing "type" key keeps the default of 10000.
            type = getArguments().getInt("type", type);
        }
        adapter = new FileListAdapter(getContext(), layoutManager, type);
        // Whole-selection changes rebuild the toolbar; single item or block changes only refresh
        // the counts and buttons.
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelectionChanged() {
                updateToolbarState();
            }

            @Override
            public void onSelectionCleared() {
                updateToolbarState();
            }

            @Override
            public void onItemSelected(Item item) {
                updateSelectionState();
            }

            @Override
            public void onBlockSelected(Block block) {
                updateSelectionState();
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        if (type == 10000) {
            ExportScanTask task = new ExportScanTask(this);
            task.execute();
            loadTask = task;
        } else if (type == 6) {
            // A null callback means the folder scan reports only through the adapter, not through
            // onLoaded or onEmpty.
            FolderScanTask task = new FolderScanTask(context, adapter, null);
            task.execute(1000);
            loadTask = task;
        }
    }

    /**
     * Refreshes the select bar title with the selected count and total size, and the select-all
     * toggle. With 3 of 5 items selected the button offers "select all"; at 5 of 5 it offers
     * "select none". A count above the total matches neither branch and leaves the button
     * unchanged. The info action is enabled only when exactly one item is selected.
     */
    private void updateSelectionState() {
        int selectionCount = adapter.getSelectedPaths().size();
        int totalCount = adapter.getBlocks().getItemCount();
        TextView textView = (TextView) selectBar.findViewById(R.id.select_title_tv);
        textView.setText(String.format(getString(R.string.select_x), selectionCount,
                FileUtils.getFilesSize(adapter.getSelectedPaths())));
        if (selectionCount < totalCount) {
            selectButtonText.setText(R.string.select_all);
            selectButtonIcon.setSelected(false);
        } else if (selectionCount == totalCount) {
            selectButtonText.setText(R.string.select_none);
            selectButtonIcon.setSelected(true);
        }
        Menu menu = menuToolbar.getMenu();
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_info);
            ViewHelper.setMenuItemEnabled(item, selectionCount == 1);
        }
    }

    /**
     * Shows the option toolbar and select bar while the adapter has a selection and hides both
     * otherwise. The select icon's click listener is attached only while visible, so onClick can
     * fire only during a selection.
     */
    private void updateToolbarState() {
        if (adapter.hasSelection()) {
            // The menu is inflated and its listener set once, on the first selection; later calls
            // find a non-empty menu and only update visibility.
            if (menuToolbar.getMenu().size() == 0) {
                menuToolbar.loadMenu(R.menu.menu_channel_option);
                menuToolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
            }
            menuToolbar.setItemVisible(R.id.action_export, type != 10000);
            menuToolbar.refreshMenu();
            menuToolbar.setVisibility(View.VISIBLE);
            selectBar.setVisibility(View.VISIBLE);
            selectButtonIcon.setOnClickListener(this);
        } else {
            menuToolbar.setVisibility(View.GONE);
            selectBar.setVisibility(View.GONE);
            selectButtonIcon.setOnClickListener(null);
        }
        // Runs in both branches so the counts and buttons match the new state.
        updateSelectionState();
    }

    /**
     * Paths are read once before the switch, so every action works on the selection as it was when
     * the item was tapped. Always returns false.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        Context context = getContext();
        List<String> paths = adapter.getSelectedPaths();
        switch (item.getItemId()) {
            case R.id.action_redo:
                adapter.redo();
                updateSelectionState();
                break;
            case R.id.action_export:
                // Without granted storage access the export is not started; a grant dialog is
                // shown and the user has to choose export again.
                if (!SAFHelper.getInstance().isExportExtStorageFilePermissionGranted()) {
                    GrantSAFragment.newInstance(1).show(getFragmentManager(), "grant storage access");
                } else {
                    ExportLauncher.getInstance().export(context, paths, adapter, operationListener, type);
                }
                break;
            case R.id.action_delete:
                ExportLauncher.getInstance().delete(context, paths, adapter, operationListener, type, false,
                    new ExportLauncher.FileOperationCallback() {
                        @Override
                        public void onComplete() {
                            if (!Preferences.getInstance().keepMultiSelect()) {
                                adapter.clearSelection();
                            } else {
                                adapter.resetSelection();
                                updateSelectionState();
                            }
                        }
                    });
                break;
            case R.id.action_send:
                // Sharing accepts 1 to 8 files; 0 or 9 and more only show a toast and share
                // nothing.
                if (paths == null || paths.size() == 0) {
                    ToastUtils.showShortToast(context, R.string.to_select);
                    break;
                }
                if (paths.size() > 8) {
                    ToastUtils.showShortToast(context, R.string.select_too_much);
                    break;
                }
                ShareUtils.shareFiles(paths);
                // The selection is kept after sharing only when the keep-multi-select preference
                // is on.
                if (!Preferences.getInstance().keepMultiSelect()) {
                    adapter.clearSelection();
                }
                Analytics.getInstance().logEvent("shareFiles");
                break;
            case R.id.action_info:
                ExportLauncher.getInstance().showInfo(this.context, paths, adapter, type);
                break;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in initView so the event bus stops delivering to this
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
        // A task still pending or running is cancelled with interruption allowed, so its results
        // never reach the adapter.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean handleBackPressed() {
        // While items are selected, back clears the selection instead of leaving the page.
        if (adapter != null && adapter.hasSelection()) {
            adapter.clearSelection();
            return true;
        }
        return super.handleBackPressed();
    }

    /**
     * Rebuilds blocks from items: one block per type 1000, 1001, 1002 and 1003, each sorted with
     * ItemLoadTask.comparator. Blocks are added in the order image, video, voice, then other
     * files, and empty blocks are left out. Items of any other type go into no block but still
     * appear in blocks.items, which receives every input item in input order, unsorted. Example:
     * two 1001 items and one 1000 item give two blocks, image then video, and three entries in
     * blocks.items.
     */
    public static void splitIntoBlocks(Blocks blocks, ArrayList<Item> items) {
        blocks.clear();
        Block imageBlock = new Block();
        imageBlock.type = 1000;
        Block videoBlock = new Block();
        videoBlock.type = 1001;
        Block fileBlock = new Block();
        fileBlock.type = 1002;
        Block voiceBlock = new Block();
        voiceBlock.type = 1003;
        for (Item item : items) {
            switch (item.type) {
                case 1000:
                    imageBlock.items.add(item);
                    break;
                case 1001:
                    videoBlock.items.add(item);
                    break;
                case 1002:
                    fileBlock.items.add(item);
                    break;
                case 1003:
                    voiceBlock.items.add(item);
                    break;
            }
        }

        // Sort with the legacy merge sort
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        if (imageBlock.items.size() > 0) {
            Collections.sort(imageBlock.items, ItemLoadTask.comparator);
            blocks.blocks.add(imageBlock);
        }
        if (videoBlock.items.size() > 0) {
            Collections.sort(videoBlock.items, ItemLoadTask.comparator);
            blocks.blocks.add(videoBlock);
        }
        if (voiceBlock.items.size() > 0) {
            Collections.sort(voiceBlock.items, ItemLoadTask.comparator);
            blocks.blocks.add(voiceBlock);
        }
        if (fileBlock.items.size() > 0) {
            Collections.sort(fileBlock.items, ItemLoadTask.comparator);
            blocks.blocks.add(fileBlock);
        }

        // The flat item list keeps every item regardless of type, while the blocks hold only the
        // four known types.
        blocks.items.addAll(items);
    }

    /**
     * Walks the folders FileHelper.getFolderPath(106) returns and collects files whose size is
     * within a range read from Preferences. As a non-static inner class it reaches the fragment's
     * loading dialog, which is shown in onPreExecute and hidden in onPostExecute.
     */
    public class FolderScanTask extends ItemLoadTask {
        /**
         * Lower size bound in bytes, exclusive; replaced from Preferences in onPreExecute before
         * the scan runs.
         */
        private long minLoadSize = 32768L;
        /**
         * Upper size bound in bytes, inclusive; -1 means no upper bound.
         */
        private long maxLoadSize = -1;

        @Override
        protected Blocks doInBackground(Integer... params) {
            return scanMedia(params);
        }

        @Override
        protected void onPostExecute(Blocks blocks) {
            deliverBlocks(blocks);
        }

        @Override
        protected void onProgressUpdate(Blocks... values) {
            publishBlocks(values);
        }

        public FolderScanTask(Context context, FileListAdapter adapter, LoadCallback callback) {
            this.context = context;
            this.adapter = adapter;
            this.callback = callback;
        }

        /**
         * With min 32768 and max -1, a 32768-byte file is rejected and a 32769-byte file accepted;
         * with max 65536, a 65536-byte file is still accepted.
         */
        private boolean isInLoadRange(long size) {
            if (maxLoadSize == -1) {
                return size > minLoadSize;
            } else {
                return size > minLoadSize && size <= maxLoadSize;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ChannelFragment.this.showLoadingDialog();
            int maxSizeGroup = Preferences.getInstance().getLoadImageMaxSize();
            // The preference values are multiplied by 1024, so a stored 32 becomes 32768 bytes.
            minLoadSize = Preferences.getInstance().getLoadImageSize() * 1024;

            // A preference of -1 keeps the range open at the top; any other value becomes a byte
            // limit.
            if (maxSizeGroup == -1) {
                maxLoadSize = -1;
            } else {
                maxLoadSize = maxSizeGroup * 1024;
            }
        }

        /**
         * Does an iterative depth-first walk with an explicit stack per root folder, so deep trees
         * need no recursion. Null or missing roots are skipped, and a directory whose listing is
         * null or empty adds nothing.
         */
        private void scanFolders() {
            for (String folder : FileHelper.getFolderPath(106)) {
                if (folder == null) {
                    continue;
                }
                File folderFile = new File(folder);
                if (!folderFile.exists() || !folderFile.isDirectory()) {
                    continue;
                }

                Stack<String> searchFolders = new Stack<>();
                searchFolders.push(folder);

                while (!searchFolders.empty()) {
                    File[] children = null;
                    String path = searchFolders.pop();
                    if (path != null) {
                        File file = new File(path);
                        if (!file.isDirectory()) {
                            continue;
                        }
                        children = file.listFiles();
                    }
                    if (children == null || children.length == 0) {
                        continue;
                    }
                    for (int i = 0; i < children.length; i++) {
                        String fileName = children[i].getName();
                        // Subdirectories are pushed to be scanned later; only files matching the
                        // name patterns and the size range become items.
                        if (children[i].isDirectory() && !(fileName.equals(".") || fileName.equals(".."))) {
                            searchFolders.push(children[i].getPath());
                        } else if (children[i].isFile() && (fileName.startsWith("snsb_") || fileName.startsWith("snsu_")
                            || fileName.endsWith("bg_"))) {
                            if (!isInLoadRange(children[i].length())) {
                                continue;
                            }
                            Item fileItem = new Item();
                            fileItem.category = 100;
                            fileItem.path = children[i].getPath();
                            fileItem.time = children[i].lastModified();
                            // Every scanned file gets type 106, one that splitIntoBlocks does not
                            // sort into any block.
                            fileItem.type = 106;
                            fileItem.size = children[i].length();
                            loadedBlocks.items.add(fileItem);
                        }
                    }
                }
            }
        }

        /**
         * Clears the previous run's results first so a reused task does not accumulate items, then
         * groups what scanFolders found.
         */
        protected Blocks scanMedia(Integer... params) {
            loadedBlocks.items.clear();
            resultBlocks.clear();
            scanFolders();
            splitIntoBlocks(resultBlocks, loadedBlocks.items);
            return resultBlocks;
        }

        /**
         * Shows only the first Blocks passed; an empty argument only notifies the callback, if
         * there is one.
         */
        protected void publishBlocks(Blocks... blocks) {
            if (isCancelled()) {
                return;
            }
            if (ArrayUtils.isEmpty(blocks)) {
                if (callback != null) {
                    callback.onEmpty();
                }
                return;
            }
            adapter.setBlocks(blocks[0]);
        }

        /**
         * The dialog is hidden before the cancel check so it closes whatever the outcome. The
         * callback gets the new item count, or the adapter's current count when blocks is null,
         * and a null result leaves the adapter unchanged.
         */
        protected void deliverBlocks(Blocks blocks) {
            ChannelFragment.this.hideLoadingDialog();
            if (isCancelled()) {
                return;
            }
            if (callback != null) {
                callback.onLoaded(blocks != null ? blocks.items.size() : adapter.getBlocks().items.size());
            }
            if (blocks == null) {
                return;
            }
            adapter.setBlocks(blocks);
        }
    }

    /**
     * Lists the files directly inside each FileConfig.EXPORT_PATH folder without descending into
     * subfolders. Being a static nested class, it reaches the fragment only through the reference
     * passed to its constructor.
     */
    private static class ExportScanTask extends AsyncTask<Void, Void, Blocks> {
        private ArrayList<Item> items = new ArrayList<>();
        private Blocks blocks = new Blocks();
        private ChannelFragment fragment;

        public ExportScanTask(ChannelFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Blocks doInBackground(Void... params) {
            for (String path : FileConfig.EXPORT_PATH) {
                // Empty entries, non-directories and empty or unreadable folders are skipped.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File folders = new File(path);
                if (!folders.isDirectory()) {
                    continue;
                }
                File[] files = folders.listFiles();
                if (files == null || files.length == 0) {
                    continue;
                }
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        // The .nomedia marker file is not listed.
                        if (name.equals(".nomedia")) {
                            continue;
                        }
                        Item item = new Item();
                        item.category = 100;
                        item.path = file.getPath();
                        item.time = file.lastModified();
                        item.size = file.length();
                        // Suffix checks are case-sensitive and run in this order: image, then
                        // .mp4, then voice, with everything else as type 1002. For example "a.png"
                        // is 1000, while "a.PNG" is 1000 only if no earlier check matched and
                        // otherwise falls through to voice or 1002.
                        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".png")) {
                            item.type = 1000;
                        } else if (name.endsWith(".mp4")) {
                            item.type = 1001;
                        } else if (FileHelper.isVoiceFile(name)) {
                            item.type = 1003;
                        } else {
                            item.type = 1002;
                        }
                        items.add(item);
                    }
                }
            }
            ChannelFragment.splitIntoBlocks(blocks, items);
            return blocks;
        }

        @Override
        protected void onPostExecute(Blocks blocks) {
            // Every listed file has one of the four block types, so an empty result means no files
            // were found; the content area is then hidden instead of showing an empty list.
            if (blocks == null || blocks.blocks.size() == 0) {
                fragment.setContentHidden(true);
            } else {
                fragment.adapter.setBlocks(blocks);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the select-all icon is handled; this listener is attached to it only while a
        // selection exists.
        switch (v.getId()) {
            case R.id.select_btn_iv:
                Analytics.getInstance().logEvent("select_all", "export");
                // The icon's selected state holds the current mode: selected means all are
                // selected, so a tap deselects everything, otherwise a tap selects all.
                if (selectButtonIcon.isSelected()) {
                    selectButtonText.setText(R.string.select_all);
                    selectButtonIcon.setSelected(false);
                    adapter.deselectAll(true);
                } else {
                    selectButtonText.setText(R.string.select_none);
                    selectButtonIcon.setSelected(true);
                    adapter.selectAll();
                }
                updateSelectionState();
                break;
        }
    }

    /**
     * Rebuilds the list from the adapter's current items minus the given paths, then regroups and
     * re-sorts them. The paths go into a HashSet so each lookup is constant time and duplicate
     * paths change nothing.
     */
    private void removeItems(List<String> paths) {
        List<Item> wholeItems = adapter.getBlocks().items;
        Set<String> deletedItems = new HashSet<>(paths);
        ArrayList<Item> remainItems = new ArrayList<>();
        for (Item item : wholeItems) {
            if (!deletedItems.contains(item.path)) {
                remainItems.add(item);
            }
        }
        Blocks blocks = new Blocks();
        splitIntoBlocks(blocks, remainItems);
        adapter.setBlocks(blocks);
    }

    /**
     * Receives BusEvent posts after register in initView; only UPDATE_VIDEO_PAGE is handled, and
     * its data is taken to be the list of deleted paths.
     */
    @Subscribe
    public void onEvent(BusEvent event) {
        switch (event.type) {
            case UPDATE_VIDEO_PAGE:
                removeItems((List<String>) event.data);
                break;
        }
    }
}
