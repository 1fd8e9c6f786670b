/*
 * Backs a list where each row is a Block: a header with an app icon, a count-aware title, a
 * relative date and a checkbox, plus a nested RecyclerView that shows the block's items through a
 * child adapter chosen by block type. getItemViewType and onBindViewHolder use matching tables of
 * type numbers, so a block lands in the holder kind and bind method meant for it. Each bind method
 * stores its child adapter on the Block and shares one recycled-view pool per child kind across
 * rows. Selection is held in selectionMode and selectedPaths and changed by row clicks, long
 * presses, onItemChecked, selectAll and the clearing methods. Count and mode changes go out to an
 * optional SelectionListener.
 */
package com.seldetor.trace.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetor.trace.fragment.SelectableBaseAdapter;
import com.seldetor.trace.listener.SelectionListener;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.DataSet;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.utils.ListUtils;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.recyclerview.ItemCheckListener;
import com.ixvomex.trace_wechat.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Each child adapter is constructed with this adapter as an argument, and the two listener
 * interfaces are implemented here alongside the base adapter's selection contract.
 */
public class BlockAdapter extends SelectableBaseAdapter<RecyclerView.ViewHolder> implements
        SelectionListener, ItemCheckListener {
    /**
     * Starts as an empty DataSet, so counting and binding have a value before setDataSet is first
     * called.
     */
    private DataSet dataSet = new DataSet();

    private Context context;
    /**
     * The outer list's layout manager; it is used only by updateCheckbox to reach the row view for
     * a block position.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Paths of selected items; syncItemSelection keeps each path in it at most once. The same list
     * instance is handed to Block.setSelected and returned by getSelectedPaths, so holders of it
     * see later changes, and the clearing methods empty it in place rather than replacing it.
     */
    private List<String> selectedPaths = new LinkedList<>();

    /**
     * Changed only through enterSelectionMode and exitSelectionMode; it decides whether checkboxes
     * show and whether a row click toggles its block.
     */
    private boolean selectionMode;

    private SelectionListener selectionListener;

    /**
     * One pool per child kind, taken from the first inner RecyclerView bound for that kind and
     * then given to every later inner list of the same kind, so rows of one kind reuse each
     * other's item views. Caps for view type 0 are 60 for pictures, 8 for videos, 8 for files, 10
     * for the voice pool and 15 for exports.
     */
    private RecyclerView.RecycledViewPool pictureRecycledPool;
    private RecyclerView.RecycledViewPool videoRecycledPool;
    private RecyclerView.RecycledViewPool fileRecycledPool;
    private RecyclerView.RecycledViewPool voiceRecycledPool;
    private RecyclerView.RecycledViewPool exportRecycledPool;

    /**
     * Passed unchanged to every child adapter; the constructor overwrites the -1 default.
     */
    private int viewMode = -1;

    public BlockAdapter(Context context, RecyclerView.LayoutManager layoutManager, int mode) {
        this.context = context;
        this.layoutManager = layoutManager;
        this.viewMode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same row layout; the holder classes differ only by type,
        // which keeps rows of different kinds apart in the outer list's recycling.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_block, parent, false);
        BlockViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = new BlockHolderType0(view);
                break;
            case 1:
                holder = new BlockHolderType1(view);

                break;
            case 2:
                holder = new BlockHolderType2(view);

                break;
            case 3:
                holder = new BlockHolderType3(view);

                break;
            case 4:
                holder = new BlockHolderType4(view);
                break;
        }
        return holder;
    }

    @Override
    public DataSet getDataSet() {
        return dataSet;
    }

    @Override
    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    /**
     * Same as syncItemSelection with the listener notified afterwards.
     */
    public void syncItemSelectionWithNotify(Item item) {
        syncItemSelection(item, true);
    }

    /**
     * Mirrors item.selected into selectedPaths: a selected path is added only if absent, and an
     * unselected one is removed if present. Syncing the same selected item twice therefore leaves
     * one entry. Passing false skips the listener so bulk loops such as selectAll avoid one
     * callback per item.
     */
    public void syncItemSelection(Item item, boolean notifySelectionListener) {
        String path = item.path;

        if (item.selected) {
            if (!selectedPaths.contains(path)) {
                selectedPaths.add(path);
            }
        } else {
            if (selectedPaths.contains(path)) {
                selectedPaths.remove(path);
            }
        }

        if (notifySelectionListener) {
            notifySelectedCount();
        }
    }

    /**
     * Reports the current size of selectedPaths; does nothing when no listener is set.
     */
    public void notifySelectedCount() {
        if (selectionListener != null) {
            selectionListener.onSelectedCountChanged(selectedPaths.size());
        }
    }

    // Maps a block type to the holder kind created in onCreateViewHolder.
    @Override
    public int getItemViewType(int position) {
        int type = dataSet.blocks.get(position).type;

        int viewType;

        // These groups must match the case groups in onBindViewHolder. For example, type 105 gives
        // view type 1 here and is bound by bindPictureBlock there, type 201 gives 2 and goes to
        // bindListBlock, and an unlisted type gives -1.
        switch (type) {
            case 101:
            case 103:
            case 108:
            case 111:
            case 202:
            case 205:
            case 210:
            case 303:
            case 1001:
                viewType = 0;
                break;
            case 104:
            case 105:
            case 106:
            case 110:
            case 203:
            case 204:
            case 206:
            case 207:
            case 208:
            case 209:
            case 301:
            case 302:
            case 1000:
                viewType = 1;
                break;
            case 107:
            case 112:
            case 201:
            case 304:
            case 1002:
                viewType = 2;
                break;
            case 113:
            case 115:
            case 117:
            case 211:
            case 212:
            case 1003:
                viewType = 3;
                break;
            case 1100:
                viewType = 4;
                break;
            default:
                viewType = -1;
                break;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // If the lookup throws, the error is printed, block stays null and the row is left
        // unbound.
        Block block = null;
        try {
            block = dataSet.blocks.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (block != null) {
            // The row view carries its Block as a tag, so the click and long-click listeners set
            // up in BlockViewHolder read the block that was most recently bound rather than the
            // one bound when the holder was created.
            holder.itemView.setTag(block);

            BlockViewHolder blockViewHolder = ((BlockViewHolder) holder);

            // The header is bound first for every block, including types that the switch below has
            // no binder for.
            bindBlockHeader(blockViewHolder, block);

            int type = block.type;

            // Adding a block type means adding it both here and in getItemViewType, in the same
            // group, or the holder kind and the binder will disagree.
            switch (type) {
                case 101:
                case 103:
                case 108:
                case 111:
                case 202:
                case 205:
                case 210:
                case 303:
                case 1001:
                    bindVideoBlock(block, blockViewHolder, position);
                    break;
                case 104:
                case 105:
                case 106:
                case 110:
                case 203:
                case 204:
                case 206:
                case 207:
                case 208:
                case 209:
                case 301:
                case 302:
                case 1000:
                    bindPictureBlock(block, blockViewHolder, position);
                    break;
                case 107:
                case 112:
                case 201:
                case 304:
                case 1002:
                    bindListBlock(block, blockViewHolder, position);
                    break;
                case 113:
                case 115:
                case 117:
                case 211:
                case 212:
                case 1003:
                    bindFileBlock(block, blockViewHolder, position);
                    break;
                case 1100:
                    bindExportedBlock(block, blockViewHolder, position);
                    break;
                // Unlisted types get only the header; their inner list keeps whatever adapter it
                // last had.
                default:
                    break;
            }
        }
    }

    /**
     * The child adapter is built once per Block and kept on it, so rebinding the same block, for
     * instance after scrolling back, reuses that adapter and its state. The index given is the
     * block's position when the adapter was first created.
     */
    private void bindPictureBlock(Block block, BlockViewHolder holder, int index) {
        if (block.adapter == null) {
            block.adapter = new PictureGridAdapter(context, this, block.items, index, viewMode);
        }

        // The first picture holder bound gives up its own pool as the shared one and caps view
        // type 0 at 60; every later picture holder adopts that pool.
        if (pictureRecycledPool == null) {
            pictureRecycledPool = holder.innerRecyclerView.getRecycledViewPool();
            pictureRecycledPool.setMaxRecycledViews(0, 60);
        } else {
            holder.innerRecyclerView.setRecycledViewPool(pictureRecycledPool);
        }

        // swapAdapter with true makes the inner list remove its current item views and recycle
        // them into the shared pool before showing the new block's adapter.
        holder.innerRecyclerView.swapAdapter(block.adapter, true);

        // A layout manager is attached only on a holder's first bind and is kept by the inner list
        // on later binds; picture blocks use three columns.
        if (holder.innerRecyclerView.getLayoutManager() == null) {
            GridLayoutManager layout = new NpaGridLayoutManager(context, 3);
            layout.b(true);
            holder.innerRecyclerView.setLayoutManager(layout);
        }
    }

    /**
     * Same steps as bindPictureBlock with a VideoGridAdapter and a shared pool capped at 8 for
     * view type 0.
     */
    private void bindVideoBlock(Block block, BlockViewHolder holder, int index) {
        if (block.adapter == null) {
            block.adapter = new VideoGridAdapter(context, this, block.items, index, viewMode);
        }

        if (videoRecycledPool == null) {
            videoRecycledPool = holder.innerRecyclerView.getRecycledViewPool();
            videoRecycledPool.setMaxRecycledViews(0, 8);
        } else {
            holder.innerRecyclerView.setRecycledViewPool(videoRecycledPool);
        }

        holder.innerRecyclerView.swapAdapter(block.adapter, true);

        if (holder.innerRecyclerView.getLayoutManager() == null) {
            GridLayoutManager layout = new NpaGridLayoutManager(context, 3);
            layout.b(true);
            holder.innerRecyclerView.setLayoutManager(layout);
        }
    }

    /**
     * Same steps as bindPictureBlock with a FileGridAdapter and its own shared pool capped at 8.
     */
    private void bindFileBlock(Block block, BlockViewHolder holder, int index) {
        if (block.adapter == null) {
            block.adapter = new FileGridAdapter(context, this, block.items, index, viewMode);
        }

        if (fileRecycledPool == null) {
            fileRecycledPool = holder.innerRecyclerView.getRecycledViewPool();
            fileRecycledPool.setMaxRecycledViews(0, 8);
        } else {
            holder.innerRecyclerView.setRecycledViewPool(fileRecycledPool);
        }

        holder.innerRecyclerView.swapAdapter(block.adapter, true);

        if (holder.innerRecyclerView.getLayoutManager() == null) {
            GridLayoutManager layout = new NpaGridLayoutManager(context, 3);
            layout.b(true);
            holder.innerRecyclerView.setLayoutManager(layout);
        }
    }

    /**
     * Uses a ChatListAdapter and a single-column NpaLinearLayoutManager instead of a grid; the
     * shared pool, voiceRecycledPool, is capped at 10.
     */
    private void bindListBlock(Block block, BlockViewHolder holder, int index) {
        if (block.adapter == null) {
            block.adapter = new ChatListAdapter(context, this, block.items, index, viewMode);
        }

        if (voiceRecycledPool == null) {
            voiceRecycledPool = holder.innerRecyclerView.getRecycledViewPool();
            voiceRecycledPool.setMaxRecycledViews(0, 10);
        } else {
            holder.innerRecyclerView.setRecycledViewPool(voiceRecycledPool);
        }
        holder.innerRecyclerView.swapAdapter(block.adapter, true);

        if (holder.innerRecyclerView.getLayoutManager() == null) {
            LinearLayoutManager layoutManager = new NpaLinearLayoutManager(context);
            layoutManager.b(true);
            holder.innerRecyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * Same steps as bindPictureBlock with an ExportGridAdapter, a pool capped at 15 and a
     * three-column grid.
     */
    private void bindExportedBlock(Block block, BlockViewHolder holder, int index) {
        if (block.adapter == null) {
            block.adapter = new ExportGridAdapter(context, this, block.items, index, viewMode);
        }

        if (exportRecycledPool == null) {
            exportRecycledPool = holder.innerRecyclerView.getRecycledViewPool();
            exportRecycledPool.setMaxRecycledViews(0, 15);
        } else {
            holder.innerRecyclerView.setRecycledViewPool(exportRecycledPool);
        }

        holder.innerRecyclerView.swapAdapter(block.adapter, true);

        if (holder.innerRecyclerView.getLayoutManager() == null) {
            GridLayoutManager layout = new NpaGridLayoutManager(context, 3);
            layout.b(true);
            holder.innerRecyclerView.setLayoutManager(layout);
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void bindBlockHeader(BlockViewHolder holder, Block block) {

        // A beforeDays of -1 leaves the time view untouched. Otherwise 0 shows the today string, 3
        // formats before_days with 3, and 8 or more shows the date stamp of the first item's time,
        // which needs block.items to be non-empty.
        if (block.beforeDays != -1) {
            if (block.beforeDays == 0) {
                holder.timeView.setText(R.string.today);
            } else if (block.beforeDays <= 7) {
                holder.timeView.setText(String.format(
                        context.getString(R.string.before_days), block.beforeDays));
            } else {
                String time = Tools.getDateStamp(context, block.items.get(0).time);
                holder.timeView.setText(time);
            }
        }

        // Categories 100, 200 and 300 each select a different app icon drawable; other categories
        // leave the icon as it was, and the exported types below replace it afterwards.
        switch (block.category) {
            case 100:
                holder.appIcon.setImageResource(R.drawable.app_icon_wechat);
                break;
            case 200:
                holder.appIcon.setImageResource(R.drawable.app_icon_qq);
                break;
            case 300:
                holder.appIcon.setImageResource(R.drawable.app_icon_tim);
                break;
        }
        // The header is reset to visible on every bind because type 1100 hides it, so a recycled
        // view could otherwise carry that state.
        holder.itemHeader.setVisibility(View.VISIBLE);
        // Most cases follow one pattern: more than one item uses the format string ending in _num
        // filled with the item count, otherwise the plain title. For example, a type 105 block
        // with 3 items gets pic_in_chat_num formatted with 3, and with 1 item gets pic_in_chat.
        switch (block.type) {
            case 101:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.video_taken_or_saved_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_taken_or_saved);
                }
                break;
            case 103:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.video_in_chat_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_in_chat);
                }
                break;
            case 104:
            case 203:
            case 301:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.pic_taken_or_saved_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_taken_or_saved);
                }
                break;
            case 105:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.pic_in_chat_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_in_chat);
                }
                break;
            case 106:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.pic_friend_circle_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_friend_circle);
                }
                break;
            case 107:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.file_received_by_wechat_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.file_received_by_wechat);
                }
                break;
            case 108:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.video_friend_circle_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_friend_circle);
                }
                break;
            case 110:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.pic_favorite_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_favorite);
                }
                break;
            case 111:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.video_favorite_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_favorite);
                }
                break;
            case 112:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.file_favorite_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.file_favorite);
                }
                break;
            case 113:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.voice_record_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.voice_record);
                }
                break;
            case 115:
            case 212:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.voice_favorite_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.voice_favorite);
                }

                break;
            // Type 117 always uses the numbered string, even when the block holds a single item.
            case 117:
                holder.titleView.setText(String.format(
                        context.getString(R.string.wechat_music_num), block.items.size()));
                break;
            case 201:
            case 304:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.file_received_by_x_num),
                            block.items.size()));
                } else {
                    holder.titleView.setText(R.string.file_received_by_x);
                }
                break;
            case 202:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.video_qq_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_qq);
                }
                break;
            case 204:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.pic_cache_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_cache);
                }
                break;
            case 205:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.video_lite_qq_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_lite_qq);
                }
                break;
            case 206:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(
                                    R.string.pic_lite_taken_or_received_by_wechat_num), block.items.size()));

                } else {
                    holder.titleView.setText(R.string.pic_lite_taken_or_received_by_wechat);
                }
                break;
            case 207:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.pic_lite_cache_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_lite_cache);
                }
                break;
            case 208:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(
                                    R.string.pic_int__taken_or_received_by_wechat_num), block.items.size()));

                } else {
                    holder.titleView.setText(R.string.pic_int_taken_or_received_by_wechat);
                }
                break;
            case 209:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.pic_int_cache_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_int_cache);
                }
                break;
            case 210:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.video_qq_space_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_qq_space);
                }
                break;
            case 211:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.voice_record_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.voice_record);
                }
                break;
            case 302:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(
                            context.getString(R.string.pic_cache_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_cache);
                }
                break;
            case 1000:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(context.getString(R.string.pic_exported_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_exported);
                }
                // The exported types 1000 to 1003 replace the category icon chosen above with a
                // category drawable of their own.
                holder.appIcon.setImageResource(R.drawable.category_ic_image);
                break;
            case 1001:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(context.getString(R.string.video_exported_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_exported);
                }
                holder.appIcon.setImageResource(R.drawable.category_ic_video);
                break;
            case 1002:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(context.getString(R.string.file_exported_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.file_exported);
                }
                holder.appIcon.setImageResource(R.drawable.category_ic_file);
                break;
            case 1003:
                if (block.items.size() > 1) {
                    holder.titleView.setText(String.format(context.getString(R.string.voice_record_common_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.voice_record_common);
                }
                holder.appIcon.setImageResource(R.drawable.category_ic_video);
                break;

            // Hides the whole header, so the title and time set for these blocks are not shown.
            case 1100:
                holder.itemHeader.setVisibility(View.GONE);
                break;
        }

        // The checkbox shows only in selection mode and then reflects block.selected.
        if (selectionMode) {
            holder.checkBox.setSelected(block.selected);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Finds its views once in the constructor and attaches listeners that read the row's Block
     * from the view tag on each event.
     */
    public class BlockViewHolder extends RecyclerView.ViewHolder {
        public ImageView appIcon;
        public TextView titleView;
        public TextView timeView;
        public View checkBox;
        public RecyclerView innerRecyclerView;
        public View itemHeader;

        public BlockViewHolder(View itemView) {
            super(itemView);

            appIcon = ((ImageView) itemView.findViewById(R.id.app_icon));
            titleView = ((TextView) itemView.findViewById(R.id.title));
            timeView = ((TextView) itemView.findViewById(R.id.time));
            checkBox = itemView.findViewById(R.id.checkbox);
            itemHeader = itemView.findViewById(R.id.item_header);

            innerRecyclerView = ((RecyclerView) itemView.findViewById(R.id.item_recycler_view));
            // Tells the inner RecyclerView that its own size does not depend on its adapter's
            // contents.
            innerRecyclerView.setHasFixedSize(true);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Block block = (Block) v.getTag();
                    // Selects the whole block, passing selectedPaths so the block can record its
                    // item paths, then switches the adapter into selection mode. Returning true
                    // consumes the long press, so no click follows on release.
                    block.setSelected(true, selectedPaths);

                    enterSelectionMode();

                    return true;
                }
            });

            // A click does nothing outside selection mode. Inside it, the new state is the
            // opposite of the checkbox's current selected state, the block records the change in
            // selectedPaths, and the checkbox is set from block.selected.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Block block = (Block) v.getTag();

                    if (selectionMode) {
                        block.setSelected(
                                !checkBox.isSelected(), selectedPaths);

                        checkBox.setSelected(block.selected);
                        // The inner adapter is redrawn so its item cells follow the block-level
                        // toggle.
                        innerRecyclerView.getAdapter().notifyDataSetChanged();

                        // The listener gets the new size of selectedPaths directly, the same value
                        // notifySelectedCount would report.
                        if (selectionListener != null) {
                            selectionListener.onSelectedCountChanged(selectedPaths.size());
                        }
                    }
                }
            });

        }
    }

    /**
     * The five holder subclasses add nothing to BlockViewHolder; only their class, picked by view
     * type, differs.
     */
    public class BlockHolderType0 extends BlockViewHolder {

        public BlockHolderType0(View itemView) {
            super(itemView);
        }
    }

    public class BlockHolderType1 extends BlockViewHolder {

        public BlockHolderType1(View itemView) {
            super(itemView);
        }
    }

    public class BlockHolderType2 extends BlockViewHolder {
        public BlockHolderType2(View itemView) {
            super(itemView);
        }
    }

    public class BlockHolderType3 extends BlockViewHolder {
        public BlockHolderType3(View itemView) {
            super(itemView);
        }
    }

    public class BlockHolderType4 extends BlockViewHolder {
        public BlockHolderType4(View itemView) {
            super(itemView);
        }

    }

    // Grid layout manager that swallows layout errors from the nested list.
    private static class NpaGridLayoutManager extends GridLayoutManager {
        public NpaGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);

        }

        /**
         * Returns false unconditionally; NpaLinearLayoutManager overrides it the same way.
         */
        @Override
        public boolean b() {
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Any exception from the superclass layout pass is printed and dropped, so the pass
            // ends early instead of propagating to the caller.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Linear layout manager that swallows layout errors from the nested list.
    public static class NpaLinearLayoutManager extends LinearLayoutManager {
        /**
         * The constructors only forward their arguments to LinearLayoutManager.
         */
        public NpaLinearLayoutManager(Context context) {
            super(context);
        }

        public NpaLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Returns false unconditionally, as in NpaGridLayoutManager.
         */
        @Override
        public boolean b() {
            return false;
        }

        /**
         * As in the grid manager, any exception from the layout pass is printed and not rethrown.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Gives 0 when dataSet is null, otherwise whatever ListUtils.size returns for the block
        // list.
        return dataSet != null ? ListUtils.size(dataSet.blocks) : 0;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    public boolean getSelectionMode() {
        return selectionMode;
    }

    /**
     * The guard makes repeated calls, such as a second long press, do nothing: no extra redraw and
     * no second callback. The redraw makes every row show its checkbox.
     */
    @Override
    public void enterSelectionMode() {
        if (!selectionMode) {
            selectionMode = true;
            notifyDataSetChanged();

            if (selectionListener != null) {
                selectionListener.enterSelectionMode();
            }
        }
    }

    @Override
    public void exitSelectionMode() {
        // The flag is cleared first so the redraw inside refreshSelection already hides the
        // checkboxes; flags and paths are emptied before the listener hears that selection mode
        // ended.
        if (selectionMode) {
            selectionMode = false;
            refreshSelection(true);
            dataSet.clearSelectFlag();
            selectedPaths.clear();
            notifyDataSetChanged();

            if (selectionListener != null) {
                selectionListener.exitSelectionMode();
            }

        }
    }

    /**
     * Does nothing; counts reach selectionListener through notifySelectedCount and the row click
     * handler.
     */
    @Override
    public void onSelectedCountChanged(int count) {

    }

    /**
     * The checked argument is not read: the item's own selected field decides the outcome, so the
     * caller must set item.selected before calling. The item is looked up by position in
     * dataSet.items, not in a block's item list.
     */
    @Override
    public void onItemChecked(int position, boolean checked) {
        Item item = dataSet.items.get(position);

        if (item != null) {
            syncItemSelectionWithNotify(item);
        }
    }

    /**
     * Clears item flags and paths and redraws, but keeps selectionMode and does not notify the
     * listener.
     */
    public void clearAllSelection() {
        refreshSelection(true);
        dataSet.clearSelectFlag();
        selectedPaths.clear();
    }

    /**
     * With false, only the redraw happens and selection is kept.
     */
    public void refreshSelection(boolean clearSelection) {
        if (clearSelection) {
            dataSet.clearSelectFlag();
            selectedPaths.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Marks every block and every item selected and syncs each path without notifying, so two
     * blocks of 3 and 4 items with distinct paths leave 7 entries, and a repeated path is stored
     * once. The listener is not called here and selectionMode does not change.
     */
    public void selectAll() {
        Block block;
        Item item;

        int blockCount = getItemCount();

        for (int i = 0; i < blockCount; i++) {
            block = dataSet.blocks.get(i);

            block.selected = true;
            int itemCount = ListUtils.size(block.items);

            for (int j = 0; j < itemCount; j++) {
                item = block.items.get(j);

                item.selected = true;
                syncItemSelection(item, false);

            }
        }

        notifyDataSetChanged();
    }

    /**
     * Outside selection mode this does nothing; inside it, selection is cleared while the mode
     * stays on.
     */
    public void clearSelection() {
        if (selectionMode) {
            dataSet.clearSelectFlag();
            selectedPaths.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Out-of-range positions are ignored. In range, the block's flag is recomputed by
     * Block.updateSelected, and the checkbox is updated only if the layout manager returns a row
     * view for that position; otherwise only the model changes until the row is bound again.
     */
    public void updateCheckbox(int position) {
        int count = dataSet.blocks.size();

        if (position >= 0 && position < count) {
            boolean selected = dataSet.blocks.get(position).updateSelected();
            View checkbox = layoutManager.c(position);
            if (checkbox != null) {
                checkbox.findViewById(R.id.checkbox).setSelected(selected);
            }
        }
    }

    /**
     * Null is accepted; every place that calls the listener checks for null first.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

}
