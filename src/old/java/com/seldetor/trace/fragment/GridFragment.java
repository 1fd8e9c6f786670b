/*
 * Shows files in a four-column grid and lets the user multi-select them to delete, export, share,
 * inspect, merge or annotate through ExportLauncher. For type 10001 and 10002 the list is filled
 * by a background folder scan; for any other type it is copied from the static ClipBoard.items.
 * The fragment and GridAdapter hold the same list instance, so when the fragment adds or removes
 * entries the grid shows them after notifyDataSetChanged. Selection changes in the adapter come
 * back through a SelectionListener, which refreshes the select bar and the menu toolbar. EventBus
 * registration in initView is paired with unregistration and scan cancellation in onDestroyView.
 */
package com.seldetor.trace.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.seldetor.trace.activity.GalleryActivity;
import com.seldetor.trace.analytics.Analytics;
import com.seldetor.trace.callback.ActionListener;
import com.seldetor.trace.callback.ActionListenerAdapter;
import com.seldetor.trace.control.ExportLauncher;
import com.seldetor.trace.control.SelectionListener;
import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.event.EventType;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Exported;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.model.Voice;
import com.seldetor.trace.player.MiniPlayerFragment;
import com.seldetor.trace.player.PlayEvent;
import com.seldetor.trace.theme.ThemeManager;
import com.seldetor.trace.utils.ClipBoard;
import com.seldetor.trace.utils.FileHelper;
import com.seldetor.trace.utils.FileUtils;
import com.seldetor.trace.utils.ListUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SAFHelper;
import com.seldetor.trace.utils.ShareUtils;
import com.seldetor.trace.utils.SnackbarUtils;
import com.seldetor.trace.utils.ToastUtils;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.utils.ViewHelper;
import com.seldetor.trace.widget.MenuToolbar;
import com.seldetor.trace.widget.SelectableItemView;
import com.seldetor.trace.widget.recyclerview.NpaGridLayoutManager;
import com.seldetor.trace.widget.touch.GridTouchListener;
import com.ixvomex.fastscroller.RecyclerViewFastScroller;
import com.ixvomex.trace_wechat.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Reads the toolbar, multiSelectBar and select-all views that createHeaderView stored, so those
 * fields must be set before initView runs.
 */
public class GridFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Comes from the "type" argument. It picks the data source, the item layout, the menu items
     * shown, and what a tap on an item does.
     */
    private int type;
    private GridAdapter adapter;
    /**
     * The adapter receives this same list and keeps the reference. Scan results, ClipBoard
     * contents and deletions must mutate this list, not replace it.
     */
    private List<Item> items = new ArrayList<>();
    private GridTouchListener selectionTouchListener;
    /**
     * Only result 0 is handled. Action 0 shows an export snackbar whose "watch" button opens the
     * exported files. Action 1 shows a delete snackbar. Any other action or result is ignored.
     */
    private ActionListener operationCallback = new ActionListenerAdapter() {
        @Override
        public void onActionResult(int result, int action) {
            // The snackbar is anchored on recyclerView, so results that arrive after the fragment
            // is inactive are dropped.
            if (!isFragmentActive()) {
                return;
            }
            if (result == 0) {
                switch (action) {
                    case 0:
                        SnackbarUtils.show(recyclerView,
                                getString(R.string.export_success),
                                getString(R.string.watch), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Analytics.getInstance().logEvent("show_export", "grid_snack");
                                        ExportLauncher.getInstance().openExportedFiles(getActivity());
                                    }
                                });
                        break;
                    case 1:
                        SnackbarUtils.show(recyclerView,
                                getString(R.string.delete_success));
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Both tasks are kept so onDestroyView can cancel whichever one is still running.
     */
    private ImageScanTask imageScanTask;
    private CoverScanTask emojiScanTask;
    private View progressView;
    private RecyclerView recyclerView;
    /**
     * Only created when type is 3. The EXPORT event in onEvent reads its current item.
     */
    private MiniPlayerFragment miniPlayer;

    private MenuToolbar menuToolbar;

    private View multiSelectBar;
    private TextView selectAllText;
    private View selectAllIcon;

    private Toolbar toolbar;

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.actionbar_m, parent, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.title_bar);
        toolbar.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor());
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.setTitle(R.string.all);
        this.toolbar = toolbar;
        multiSelectBar = view.findViewById(R.id.multi_select_bar);
        selectAllText = (TextView) multiSelectBar.findViewById(R.id.select_btn_tv);
        selectAllIcon = multiSelectBar.findViewById(R.id.select_btn_iv);
        return view;
    }

    private void onNavigationClick(View view) {
        getActivity().onBackPressed();
    }

    @Override
    protected View createStatusView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.status_view, parent, false);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grid, parent, false);
    }

    @Override
    protected void initView(View view) {
        // Paired with unregister in onDestroyView. While registered, onEvent receives BusEvent
        // deletions and export requests.
        EventBus.getDefault().register(this);
        progressView = view.findViewById(R.id.progress);
        Bundle args = getArguments();
        // Defaults to 0 when the argument is absent, which falls through to the ClipBoard branch
        // below.
        type = args.getInt("type", 0);
        if (type == 3) {
            View bottomContainer = findView(R.id.bottom_fragment_container);
            bottomContainer.setVisibility(View.VISIBLE);
            miniPlayer = MiniPlayerFragment.newInstance(type);
            getFragmentManager().beginTransaction()
                    .add(R.id.bottom_fragment_container, miniPlayer)
                    .commit();
            // The PlayEvent is posted to a later main-thread pass, after the transaction committed
            // above has been scheduled. It carries the items list itself, so the mini player gets
            // the play list once it has been added.
            bottomContainer.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new PlayEvent(EventType.INIT_PLAY_LIST, type, items));
                }
            });
        }
        // Types 10001 and 10002 fill items asynchronously in the task's onPostExecute. Any other
        // type copies ClipBoard.items synchronously and then empties the static list.
        if (type == 10001) {
            toolbar.setTitle(R.string.wechat_chat_image_deep_clean);
            items.clear();
            imageScanTask = new ImageScanTask();
            imageScanTask.execute();
        } else if (type == 10002) {
            toolbar.setTitle(R.string.wechat_emoji);
            //设置文件扫描器
            items.clear();
            emojiScanTask = new CoverScanTask();
            emojiScanTask.execute();
        } else {
            items.clear();
            items.addAll(ClipBoard.items);
            // Clearing after the copy means a second fragment built later does not receive the
            // same items again.
            ClipBoard.items.clear();
        }
        menuToolbar = (MenuToolbar) findView(R.id.toolbar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        ViewHelper.setPadding(recyclerView, (int) getResources().getDimension(R.dimen.margin_small));
        // The callback overrides nothing, so the listener runs with its default callback
        // behaviour.
        selectionTouchListener = new GridTouchListener(new GridTouchListener.TouchCallback() {
        });
        recyclerView.addOnItemTouchListener(selectionTouchListener);
        ((RecyclerViewFastScroller) view.findViewById(R.id.fast_scroller)).setRecyclerView(recyclerView);
        // The adapter is given the fragment's own items list, which is what ties scan results and
        // deleteItem to the grid.
        adapter = new GridAdapter(getContext(), items, type, selectionTouchListener);
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onItemSelected(Item item) {
                updateSelectionUi();
            }

            @Override
            public void onBlockSelected(Block block) {
                updateSelectionUi();
            }

            @Override
            public void onMultiSelectStart() {
                updateMultiSelectMode();
            }

            @Override
            public void onMultiSelectEnd() {
                updateMultiSelectMode();
            }
        });
        recyclerView.swapAdapter(adapter, true);
        // Four columns. Children are recycled when the RecyclerView detaches from the window.
        final GridLayoutManager manager = new NpaGridLayoutManager(getContext(), 4);
        manager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
    }

    private void updateSelectionUi() {
        // Counts come from the adapter's selectedPaths, and the byte total comes from FileUtils
        // over those paths. Example: 5 items with 3 selected shows "select all" with the icon
        // unselected; 5 of 5 shows "select none" with the icon selected.
        int totalCount = items.size();
        int selectCount = adapter.getSelectedPaths().size();
        TextView titleText = (TextView) multiSelectBar.findViewById(R.id.select_title_tv);
        titleText.setText(String.format(getString(R.string.select_x), selectCount, FileUtils.getFilesSize(adapter.getSelectedPaths())));
        // If the count can exceed the total, neither branch runs and the button keeps its previous
        // state. With an empty list and nothing selected, 0 == 0 shows "select none".
        if (selectCount < totalCount) {
            selectAllText.setText(R.string.select_all);
            selectAllIcon.setSelected(false);
        } else if (selectCount == totalCount) {
            selectAllText.setText(R.string.select_none);
            selectAllIcon.setSelected(true);
        }
        Menu menu = menuToolbar.getMenu();
        // Info and remarks act on a single file, so they are enabled only when exactly one path is
        // selected.
        if (menu != null) {
            ViewHelper.setMenuItemEnabled(menu.findItem(R.id.action_info), selectCount == 1);
            ViewHelper.setMenuItemEnabled(menu.findItem(R.id.action_remarks), selectCount == 1);
        }
    }

    private void updateMultiSelectMode() {
        // The menu and its click listener are installed only the first time multi-select starts,
        // when the menu is still empty. Later entries only refresh item visibility.
        if (adapter.isMultiSelect()) {
            if (menuToolbar.getMenu().size() == 0) {
                menuToolbar.inflateMenu(R.menu.menu_file_option);
                menuToolbar.setOnMenuItemClickListener(new MenuToolbar.MenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final Context ctx = getContext();
                        // This is the adapter's live selectedPaths list, not a copy. It is passed
                        // straight to ExportLauncher; only the share branch copies it.
                        final List<String> files = adapter.getSelectedPaths();
                        final HashMap<String, String> data = new HashMap<>();
                        data.put("type", Tools.getTag(type));
                        switch (item.getItemId()) {
                            case R.id.action_delete: {
                                // Delete needs the storage-access grant. Without it,
                                // GrantSAFragment is shown with argument 0, while export uses 1.
                                if (SAFHelper.getInstance().isDeleteExtStorageFilePermissionGranted()) {
                                    ExportLauncher.getInstance().deleteFiles(ctx, files, adapter, operationCallback, type, true,
                                            new ExportLauncher.FileOperationCallback() {
                                                @Override
                                                public void onComplete() {
                                                    // Depending on the preference, a finished delete
                                                    // either leaves multi-select mode or stays in it
                                                    // with the selection emptied and the select bar
                                                    // refreshed.
                                                    if (!Preferences.getInstance().keepMultiSelect()) {
                                                        adapter.onMultiSelectEnd();
                                                    } else {
                                                        adapter.resetSelection();
                                                        updateSelectionUi();
                                                    }
                                                }
                                            });
                                } else {
                                    GrantSAFragment.newInstance(0)
                                            .show(getChildFragmentManager(), "grant storage access");
                                    Analytics.getInstance().logEvent("grant_storage_access");
                                }
                                break;
                            }
                            case R.id.action_export: {
                                if (SAFHelper.getInstance().isExportExtStorageFilePermissionGranted()) {
                                    ExportLauncher.getInstance().exportFiles(ctx, files, adapter, operationCallback, type);
                                } else {
                                    GrantSAFragment.newInstance(1)
                                            .show(getChildFragmentManager(), "grant storage access");
                                }
                                break;
                            }
                            case R.id.action_send: {
                                List<String> shareFiles = new ArrayList<>(files);
                                // Empty selection shows a toast, and more than 8 files shows a
                                // different toast. Example: 9 selected gives select_too_much,
                                // while 8 are shared.
                                if (shareFiles.size() == 0) {
                                    ToastUtils.showShortToast(ctx, R.string.to_select);
                                } else if (files.size() > 8) {
                                    ToastUtils.showShortToast(ctx, R.string.select_too_much);
                                } else {
                                    ShareUtils.shareFiles(type, shareFiles);
                                    // Multi-select ends after sharing unless the keep-multi-select
                                    // preference is on.
                                    if (!Preferences.getInstance().keepMultiSelect()) {
                                        adapter.onMultiSelectEnd();
                                    }
                                    Analytics.getInstance().logEvent("shareFiles", data);
                                }
                                break;
                            }
                            case R.id.action_info: {
                                ExportLauncher.getInstance().showInfo(ctx, files, adapter, type);
                                break;
                            }
                            case R.id.action_merge: {
                                ExportLauncher.getInstance().mergeFiles(ctx, files, adapter, operationCallback, type);
                                break;
                            }
                            case R.id.action_remarks: {
                                ExportLauncher.getInstance().editRemarks(ctx, files, adapter, operationCallback, type);
                                break;
                            }
                            // Clears every selection but stays in multi-select mode, then
                            // refreshes the counts.
                            case R.id.action_redo:
                                //重置选择
                                adapter.cancelSelection();
                                //更新UI
                                updateSelectionUi();
                                break;
                        }
                        // Reports false for every menu item.
                        return false;
                    }
                });
            }
            // Merge and remarks are offered only for type 3. The visibility is reapplied on every
            // entry because the menu is inflated only once.
            menuToolbar.setMenuItemVisible(R.id.action_merge, type == 3);
            menuToolbar.setMenuItemVisible(R.id.action_remarks, type == 3);
            menuToolbar.refreshMenu();
            menuToolbar.setVisibility(View.VISIBLE);
            multiSelectBar.setVisibility(View.VISIBLE);
            // The select-all icon gets this fragment as click listener only while in multi-select
            // mode, and the listener is removed on exit.
            selectAllIcon.setOnClickListener(this);
        } else {
            menuToolbar.setVisibility(View.GONE);
            multiSelectBar.setVisibility(View.GONE);
            selectAllIcon.setOnClickListener(null);
        }
        updateSelectionUi();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (Tools.notCancel(imageScanTask)) {
            imageScanTask.cancel(true);
        }
        if (Tools.notCancel(emojiScanTask)) {
            emojiScanTask.cancel(true);
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (adapter != null && adapter.isMultiSelect()) {
            adapter.onMultiSelectEnd();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_btn_iv) {
            Analytics.getInstance().logEvent("select_all", Tools.getTag(type));
            if (selectAllIcon.isSelected()) {
                //反选
                selectAllText.setText(R.string.select_all);
                selectAllIcon.setSelected(false);
                adapter.clearSelection(true);
            } else {
                //全选
                selectAllText.setText(R.string.select_none);
                selectAllIcon.setSelected(true);
                adapter.selectAll();
            }
            updateSelectionUi();
            return;
        }
    }

    /**
     * Binds Item entries to grid cells and keeps two selection records in step: the per-item
     * selected flag and the ordered selectedPaths list. The multiSelect flag decides whether cells
     * show checkboxes and masks. Entering or leaving the mode, and each selection change, is
     * reported to the outer SelectionListener.
     */
    public static class GridAdapter extends BaseGridAdapter implements SelectionListener {

        /**
         * A 12-hour pattern with no am/pm marker, used only as the fallback time text for type 3
         * cells.
         */
        private static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");

        private Context context;
        private List<Item> items;
        private int type;
        private int groupMode;
        private GridTouchListener touchListener;
        private SelectionListener selectionListener;
        /**
         * Paths are kept in the order they were selected. updateSelection skips duplicates, and
         * selectAll rebuilds the list from scratch.
         */
        private List<String> selectedPaths = new LinkedList<>();
        /**
         * Queried with file sizes (file.length() or item.size) to decide whether a cell is marked
         * as exported.
         */
        protected Exported exported;
        private boolean multiSelect;


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder(((GridViewHolder) holder), position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public GridAdapter(Context context, List<Item> items, int type, GridTouchListener touchListener) {
            this.exported = Exported.getInstance();
            this.context = context;
            this.items = items;
            this.type = type;
            // groupMode is 1 only for type 10000. The tips text below is only handled in groupMode
            // 0.
            this.groupMode = type == 10000 ? 1 : 0;
            this.touchListener = touchListener;
        }

        @Override
        public List<Item> getItems() {
            return items;
        }


        public GridViewHolder createHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(context).inflate(getItemLayoutRes(), parent, false);
            return new GridViewHolder(view);
        }

        public void bindHolder(GridViewHolder holder, final int position) {
            // Each bind sets the click and long-click listeners again, then fills the tips text,
            // the type 3 voice details, the thumbnail and the selection overlay.
            final Item item = items.get(position);
            // The item and its holder are stored on the view so the shared click listeners can
            // recover both from the clicked view alone.
            holder.itemView.setTag(item);
            holder.itemView.setTag(R.id.item_tag_holder, holder);
            if (holder.itemView instanceof SelectableItemView) {
                ((SelectableItemView) holder.itemView).setOnClickListener(itemClickListener);
            }
            holder.itemView.setOnLongClickListener(itemLongClickListener);
            final File file = new File(item.path);
            if (groupMode == 0) {
                if (holder.tipsText != null) {
                    holder.tipsText.setVisibility(exported.contains(file.length()) ? View.VISIBLE : View.INVISIBLE);
                    final boolean isExported = exported.contains(file.length());
                    // With the show-file-size preference on, the tips always show the size, with
                    // an exported suffix when it applies, e.g. "1.2 MB  exported". With it off,
                    // they show "exported" or are hidden.
                    if (Preferences.getInstance().showFileSize()) {
                        holder.tipsText.setVisibility(View.VISIBLE);
                        holder.tipsText.setText(Tools.getFileSize(item.size)
                                + (isExported ? ("  " + context.getString(R.string.exported)) : ""));
                    } else {
                        if (isExported) {
                            holder.tipsText.setText(R.string.exported);
                            holder.tipsText.setVisibility(View.VISIBLE);
                        } else {
                            holder.tipsText.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            if (type == 3) {
                String sender = "";
                String time = "";
                // Sender and send time come from FileHelper.getVoice. An empty alias clears the
                // sender text, so a recycled cell does not keep the previous sender.
                Voice voice = FileHelper.getVoice(item.path);
                if (voice != null) {
                    sender = voice.alias;
                    time = voice.sendTime;
                }
                if (!TextUtils.isEmpty(sender)) {
                    holder.senderText.setText(sender);
                    ThemeManager.getInstance().applyTheme(holder.senderText);
                } else {
                    holder.senderText.setText("");
                }
                String duration;
                float timeOneSec = Tools.getAmrFileDuration(item);
                // Seconds are item.size divided by the value from Tools.getAmrFileDuration,
                // rounded. Example: size 16000 and a value of 1600 give "10秒".
                duration = Math.round(item.size / timeOneSec) + "秒";
                // Without a recorded send time, the file's own timestamp is formatted as hh:mm.
                if (TextUtils.isEmpty(time)) {
                    Date d = new Date(item.time);
                    String dateText = timeFormat.format(d);
                    time = dateText;
                }
                holder.infoText.setText(time + "  " + duration);
                if (type != 10000) {
                    ViewHelper.setVisibility(holder.labelView, exported.contains(item.size));
                }
            }
            // Types other than 3 load a centre-cropped thumbnail of the file through Glide.
            if (type != 3) {
                //加载缩略图
                Glide.with(context).load(file).apply(new RequestOptions().centerCrop()).into(holder.thumbnail);
            }
            // Outside multi-select, both overlays are hidden. Inside, they mirror item.selected,
            // so a recycled cell never shows another item's check state.
            if (multiSelect) {
                holder.checkBox.setSelected(item.selected);
                holder.checkBox.setVisibility(View.VISIBLE);
                ViewHelper.setVisibility(holder.maskView, item.selected);
            } else {
                holder.maskView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public void replaceItems(List values) {
            items.clear();
            items.addAll(values);
            notifyDataSetChanged();
        }

        /**
         * Type 1 uses the video layout, type 3 the audio layout, and every other type the image
         * layout.
         */
        public int getItemLayoutRes() {
            switch (type) {
                case 1: {
                    return R.layout.item_group_video;
                }
                case 3: {
                    return R.layout.item_group_audio;
                }
            }
            return R.layout.item_group_image;
        }

        /**
         * clickType 1 in multi-select toggles selection. Every other click opens the item, tested
         * in order: video (".mp4", type 1, or guessType 0) opens a video viewer; type 3 toggles
         * playback through EventBus; image-like paths or types open GalleryActivity. Otherwise
         * nothing happens.
         */
        private SelectableItemView.ItemClickListener itemClickListener = new SelectableItemView.ItemClickListener() {
            @Override
            public void onClick(View v, int clickType) {
                final GridViewHolder holder = (GridViewHolder) v.getTag(R.id.item_tag_holder);
                final Item item = (Item) v.getTag();
                final String path = item.path;
                if (isMultiSelect() && clickType == 1) {
                    // The new state is the inverse of the checkbox's current state, so the
                    // checkbox and item.selected must agree when the cell is bound.
                    item.selected = !holder.checkBox.isSelected();
                    holder.checkBox.setSelected(item.selected);
                    updateSelection(item);
                    ViewHelper.setVisibility(holder.maskView, item.selected);
                } else {
                    final File file = new File(path);
                    final int videoType = Tools.guessType(file);
                    if (path.endsWith(".mp4") || (type == 1)
                            || (videoType == 0)) {
                        Tools.openFile(context, path, "video/*");
                    } else {
                        if (type == 3) {
                            Analytics.getInstance().logEvent("click_voice");
                            EventBus.getDefault().post(new PlayEvent(EventType.TOGGLE_PLAY, type, item));
                        } else {
                            if ((path.endsWith(".gif") || path.endsWith(".jpg")
                                    || path.endsWith("jpeg") || path.endsWith(".png")
                                    || type == 0 || type == 10001
                                    || type == 4 || type == 10002)
                                    || videoType == 1
                                    || videoType == 2) {
                                final String path2 = item.path;
                                // GalleryActivity receives every path in grid order through the
                                // static ClipBoard.paths plus the index of the first match.
                                // Example: items a, b, c with b clicked gives paths [a, b, c] and
                                // index 1.
                                ClipBoard.paths.clear();
                                int index = -1;
                                for (Item item1 : items) {
                                    ClipBoard.paths.add(item1.path);
                                    if (index == -1 && item1.path.equals(path2)) {
                                        index = ClipBoard.paths.size() - 1;
                                    }
                                }
                                Intent intent = new Intent(GridAdapter.this.context, GalleryActivity.class);
                                intent.putExtra("index", index);
                                intent.putExtra("type", type);
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            }
        };
        private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
            // A long press selects the pressed item and then enters multi-select mode. It returns
            // false, so the long click is reported as not consumed.
            @Override
            public boolean onLongClick(View v) {
                final Item item = (Item) v.getTag();
                // The flag is set before updateSelection so the path is added. onMultiSelectStart
                // only acts the first time, so later long presses just add items.
                item.selected = true;
                updateSelection(item);
                onMultiSelectStart();
                return false;
            }
        };

        public void setSelectionListener(SelectionListener selectionListener) {
            this.selectionListener = selectionListener;
        }

        @Override
        public void onItemSelected(Item item) {

        }

        @Override
        public void onBlockSelected(Block block) {

        }

        public List<String> getSelectedPaths() {
            return selectedPaths;
        }

        public boolean isMultiSelect() {
            return multiSelect;
        }

        @Override
        public void onMultiSelectStart() {
            if (!multiSelect) {
                multiSelect = true;
                notifyDataSetChanged();
                if (selectionListener != null) {
                    selectionListener.onMultiSelectStart();
                }
            }
        }

        @Override
        public void onMultiSelectEnd() {
            if (multiSelect) {
                multiSelect = false;
                clearSelection(true);
                clearItemSelected();
                selectedPaths.clear();
                notifyDataSetChanged();
                if (selectionListener != null) {
                    selectionListener.onMultiSelectEnd();
                }
            }
        }

        /**
         * Same clearing as leaving multi-select, but the mode stays on and the outer listener is
         * not notified. The caller refreshes the select bar itself.
         */
        private void resetSelection() {
            clearSelection(true);
            clearItemSelected();
            selectedPaths.clear();
        }

        private void clearItemSelected() {
            for (int i = 0, size = items.size(); i < size; i++) {
                items.get(i).selected = false;
            }
        }

        /**
         * With true, clears every flag and all paths. With false, only rebinds the cells. Both
         * rebind through notifyDataSetChanged.
         */
        public void clearSelection(boolean clearPaths) {
            if (clearPaths) {
                for (int i = 0, size = items.size(); i < size; i++) {
                    items.get(i).selected = (false);
                }
                selectedPaths.clear();
            }
            notifyDataSetChanged();
        }

        public void selectAll() {
            // The path list is rebuilt from scratch, so it ends with exactly one path per item, in
            // list order.
            selectedPaths.clear();
            for (int i = 0, size = items.size(); i < size; i++) {
                final Item item = items.get(i);
                item.selected = true;
                selectedPaths.add(item.path);
            }
            notifyDataSetChanged();
        }

        public void cancelSelection() {
            // Does nothing outside multi-select mode.
            if (!multiSelect) {
                return;
            }
            selectedPaths.clear();
            clearItemSelected();
            notifyDataSetChanged();
        }

        /**
         * Adds or removes item.path to match item.selected. Adding skips a path already present,
         * and removing a path that is absent changes nothing. The outer listener is then told so
         * the counts refresh.
         */
        public void updateSelection(Item item) {
            final String path = item.path;
            if (item.selected) {
                if (!selectedPaths.contains(path)) {
                    selectedPaths.add(path);
                }
            } else {
                selectedPaths.remove(path);
            }
            if (selectionListener != null) {
                selectionListener.onItemSelected(item);
            }
        }

        /**
         * Each field comes from findViewById, so it is null when the inflated layout lacks that
         * id. For example, the sender and info text are read only for type 3's audio layout.
         */
        public class GridViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public View checkBox;
            public View maskView;
            public View labelView;
            public TextView senderText;
            public TextView infoText;
            public TextView centerText;
            public TextView tipsText;

            public GridViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.image);
                checkBox = view.findViewById(R.id.checkbox);
                maskView = view.findViewById(R.id.image_mask);
                senderText = (TextView) view.findViewById(R.id.sender_tv);
                infoText = (TextView) view.findViewById(R.id.lb_tv);
                centerText = (TextView) view.findViewById(R.id.center_tv);
                labelView = view.findViewById(R.id.label_view);
                tipsText = (TextView) view.findViewById(R.id.tips);
            }
        }
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        switch (event.type) {
            case ADD_IMAGE_WAITING_DELETE:
            case DELETE_ITEMS_GRID: {
                deleteItem((String) event.data);
                break;
            }
            case EXPORT:
                Item item = miniPlayer.getCurrentItem();
                if (item != null) {
                    ExportLauncher.getInstance().exportFiles(getActivity(), Arrays.asList(item.path), adapter,
                            operationCallback, 3);
                    Analytics.getInstance().logEvent("export_in_player");
                }
                break;
        }
    }

    /**
     * Deletes the file from disk if it exists, then removes one matching entry, searching from the
     * end. Example: paths [a, b, a] with a deleted leaves [a, b].
     */
    private void deleteItem(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).path.equals(path)) {
                items.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Walks every folder returned for code 105 depth-first on a background thread. Each regular
     * file except ".nomedia" becomes an Item of type 105. Results collect in the task's own list
     * and are merged into the fragment's list on the main thread.
     */
    private class ImageScanTask extends AsyncTask<Void, Void, Void> {

        /**
         * Sum of the scanned files' lengths in bytes, reset at the start of each scan.
         */
        private long totalSize;
        /**
         * This field shadows the fragment's items, which is why the merge names
         * GridFragment.this.items explicitly.
         */
        private List<Item> items = new ArrayList<>();

        protected void updateResult(Void result) {
            if (isCancelled()) {
                return;
            }
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // An empty scan hides the content area and leaves the grid's list unchanged.
            if (ListUtils.size(items) == 0) {
                setContentHidden(true);
            } else {
                GridFragment.this.items.addAll(items);
                GridFragment.this.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return scanFiles(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            updateResult(result);
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled() && progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        protected Void scanFiles(Void... voids) {
            totalSize = 0;
            items.clear();
            // A null or empty folder list returns at once with no items.
            List<String> list = FileHelper.getFolderPath(105);
            if (list != null && list.size() > 0) {
                for (Iterator<String> iterator = list.iterator(); iterator.hasNext(); ) {
                    final String item = iterator.next();
                    File folder = new File(item);
                    if (!folder.exists() || !folder.isDirectory()) {
                        continue;
                    }
                    //使用深度搜索，使用一个栈保存所有的子文件夹。
                    // 当这个栈为空的时候，搜索结束。
                    Stack<String> folders = new Stack<>();
                    folders.push(item); // 首先把根目录放进栈里
                    // Cancellation is checked once per popped folder, so a cancelled scan stops
                    // after the current folder's listing.
                    while (!folders.empty() && !isCancelled()) {
                        String data = folders.pop();
                        File[] files = null;
                        if (data != null) {
                            final File parent = new File(data);
                            if (!parent.isDirectory()) {
                                continue;
                            }
                            files = parent.listFiles();
                        }
                        // 如果文件列表是空的，那么这个目录也不用遍历了
                        if (files == null || files.length == 0) {
                            continue;
                        }
                        for (int i = 0; i < files.length; i++) {
                            final String name = files[i].getName();
                            if (files[i].isDirectory()) {
                                if (name.equals(".")
                                        || name.equals("..")) {
                                    // 点点目录，略过！
                                    // 继续处理下一个
                                    continue;
                                }
                                folders.push(files[i].getPath()); // 其他目录，统统压栈，留着扫描
                            } else if (files[i].isFile()) {
                                if (name.equals(".nomedia")) {
                                    // 跳过 .nomedia 文件
                                    continue;
                                }
                                Item scanItem = new Item();
                                scanItem.category = 100;
                                scanItem.path = files[i].getPath();
                                scanItem.time = files[i].lastModified();
                                scanItem.type = 105;
                                scanItem.size = files[i].length();
                                totalSize += scanItem.size;
                                items.add(scanItem);
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same depth-first walk and main-thread merge as ImageScanTask, but over the folders returned
     * for code 116. Only files whose names end in "_cover" become Items of type 116.
     */
    class CoverScanTask extends AsyncTask<Void, Void, Void> {

        private long totalSize;
        private List<Item> items = new ArrayList<>();

        protected void updateResult(Void result) {
            if (isCancelled()) {
                return;
            }
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // An empty scan hides the content area and leaves the grid's list unchanged.
            if (ListUtils.size(items) == 0) {
                setContentHidden(true);
            } else {
                GridFragment.this.items.addAll(items);
                GridFragment.this.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return scanCoverFiles(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            updateResult(result);
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled() && progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        protected Void scanCoverFiles(Void... voids) {
            totalSize = 0;
            items.clear();
            // A null or empty folder list returns at once with no items.
            List<String> list = FileHelper.getFolderPath(116);
            if (list != null && list.size() > 0) {
                for (Iterator<String> iterator = list.iterator(); iterator.hasNext(); ) {
                    final String item = iterator.next();
                    File folder = new File(item);
                    if (!folder.exists() || !folder.isDirectory()) {
                        continue;
                    }
                    //使用深度搜索，使用一个栈保存所有的子文件夹。
                    // 当这个栈为空的时候，搜索结束。
                    Stack<String> folders = new Stack<>();
                    folders.push(item); // 首先把根目录放进栈里
                    while (!folders.empty() && !isCancelled()) {
                        String data = folders.pop();
                        File[] files = null;
                        if (data != null) {
                            final File parent = new File(data);
                            if (!parent.isDirectory()) {
                                continue;
                            }
                            files = parent.listFiles();
                        }
                        // 如果文件列表是空的，那么这个目录也不用遍历了
                        if (files == null || files.length == 0) {
                            continue;
                        }
                        for (int i = 0; i < files.length; i++) {
                            final String name = files[i].getName();
                            if (files[i].isDirectory()) {
                                if (name.equals(".")
                                        || name.equals("..")) {
                                    // 点点目录，略过！
                                    // 继续处理下一个
                                    continue;
                                }
                                folders.push(files[i].getPath()); // 其他目录，统统压栈，留着扫描
                            } else if (files[i].isFile()) {
                                // A file is kept only when its name ends in "_cover"; ".nomedia"
                                // is also skipped explicitly.
                                if (name.equals(".nomedia")
                                        || !name.endsWith("_cover")) {
                                    // 跳过 .nomedia 文件和非 _cover 文件
                                    continue;
                                }
                                Item scanItem = new Item();
                                scanItem.category = 100;
                                scanItem.path = files[i].getPath();
                                scanItem.time = files[i].lastModified();
                                scanItem.type = 116;
                                scanItem.size = files[i].length();
                                totalSize += scanItem.size;
                                items.add(scanItem);
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

}
