/*
 * Shows a vertical list of grouped recent files, one row per RecentData from a RecentDataSet. Each
 * row has a header (icon, title with item count, time label, checkbox) and a nested RecyclerView
 * that shows the row's items through a child adapter. The child adapter is created on the first
 * bind and kept on the RecentData, and each kind of row shares one recycled-view pool across all
 * rows of that kind. Selection state is kept in two places: the selected flags on rows and items,
 * and the shared selectedPaths list. selectMode decides whether checkboxes show and whether clicks
 * toggle selection, and every change is reported to an optional AdapterCallback.
 */
package com.ixvomex.trace_wechat.home;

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

import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.callback.AdapterCallback;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.model.RecentData;
import com.ixvomex.trace_wechat.model.RecentDataSet;
import com.ixvomex.trace_wechat.utils.ListUtils;
import com.ixvomex.trace_wechat.utils.Tools;

import java.util.LinkedList;
import java.util.List;

/**
 * Outer adapter. getItemViewType, onCreateViewHolder and onBindViewHolder split rows into four
 * kinds by the numeric type of each RecentData. Each child adapter is built with a reference to
 * this adapter and its row position.
 */
public class RecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate rows, read string resources and build the child layout managers.
     */
    private Context context;
    /**
     * The outer list's layout manager, which refreshCheckbox queries with a row position to reach
     * that row's view.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Starts as a new RecentDataSet and is replaced as a whole by setDataSet.
     */
    private RecentDataSet dataSet;
    /**
     * When true, every bound row shows its checkbox and a click toggles that row. It changes only
     * in enterSelectMode and exitSelectMode.
     */
    private boolean selectMode;
    /**
     * Paths of the selected items across all rows. The contains checks in updateSelection and
     * selectAll keep each path at most once. Each check is a linear scan of the list, and the list
     * is also handed to RecentData.setSelected to update.
     */
    private List<String> selectedPaths = new LinkedList<>();
    /**
     * Passed unchanged to every child adapter this class builds.
     */
    private int sourceType = -1;

    /**
     * One pool per kind of row. The first row of a kind to be bound gives up its own pool to
     * become the shared one, and later rows of that kind are switched to it.
     */
    private RecyclerView.RecycledViewPool videoPool, picturePool, filePool, voicePool;
    /**
     * Optional listener. Every place that calls it checks for null first.
     */
    private AdapterCallback selectionListener;

    /**
     * The data set starts fresh here, so getItemCount has something to read before setDataSet is
     * called.
     */
    public RecentAdapter(Context context, RecyclerView.LayoutManager layoutManager, int sourceType) {
        this.context = context;
        this.dataSet = new RecentDataSet();
        this.layoutManager = layoutManager;
        this.sourceType = sourceType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All four view types inflate the same row layout. The holder subclasses differ only in
        // their class.
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_recent, parent, false);
        ItemViewHolder holder = null;
        // viewType comes from getItemViewType: 0 video, 1 picture, 2 file, 3 voice. Any other
        // value leaves holder null.
        switch (viewType) {
            case 0:
                holder = new VideoHolder(v);
                break;
            case 1:
                holder = new PictureHolder(v);
                break;
            case 2:
                holder = new FileHolder(v);
                break;
            case 3:
                holder = new VoiceHolder(v);
                break;
        }
        return holder;
    }

    public RecentDataSet getDataSet() {
        return dataSet;
    }

    /**
     * Replaces every row and redraws the list. selectedPaths and selectMode are left as they are.
     */
    public void setDataSet(RecentDataSet dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    public void selectItem(Item item) {
        updateSelection(item, true);
    }

    /**
     * Brings selectedPaths in line with item.selected. A selected item's path is added if it is
     * missing, and an unselected item's path is removed if present. Passing notify as false lets a
     * caller change several items and then report the count once with notifySelectionChanged.
     */
    public void updateSelection(Item item, boolean notify) {
        String key = item.path;
        if (item.selected) {
            if (!selectedPaths.contains(key)) {
                selectedPaths.add(key);
            }
        } else {
            if (selectedPaths.contains(key)) {
                // key is a String, so this is remove(Object) and drops the matching path, not an
                // index.
                selectedPaths.remove(key);
            }
        }
        if (notify) notifySelectionChanged();
    }

    /**
     * Only reports the current count. It does not redraw any row.
     */
    public void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectedCountChanged(selectedPaths.size());
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        int type = dataSet.recentDataList.get(position).type;
        switch (type) {
            case 102:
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
            case 211:
            case 212:
            case 1003:
                viewType = 3;
                break;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecentData data = null;
        // A position outside the list throws here. The exception is printed, data stays null, and
        // the row is left unbound.
        try {
            data = dataSet.recentDataList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null) return;
        // The click listeners in ItemViewHolder read the RecentData back from this tag.
        holder.itemView.setTag(data);
        // Every holder from onCreateViewHolder is an ItemViewHolder, so this cast holds for rows
        // this adapter created.
        ItemViewHolder vh = (ItemViewHolder) holder;
        bindItemInfo(vh, data);
        // The same code groups as getItemViewType. Each group binds the child RecyclerView with
        // its own adapter class, pool and layout manager.
        switch (data.type) {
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
                bindPictureGrid(data, vh, position);
                break;

            case 102:
            case 103:
            case 108:
            case 111:
            case 202:
            case 205:
            case 210:
            case 303:
            case 1001:
                bindVideoGrid(data, vh, position);
                break;

            case 107:
            case 112:
            case 201:
            case 304:
            case 1002:
                bindFileList(data, vh, position);
                break;
            case 113:
            case 115:
            case 211:
            case 212:
            case 1003:
                bindVoiceGrid(data, vh, position);
                break;
        }
    }

    /**
     * The child adapter is built once and stored on data.adapter, so a rebind of this row reuses
     * it. The position it captures is the row's position at that first bind.
     */
    private void bindPictureGrid(RecentData data, ItemViewHolder vh, int position) {
        if (data.adapter == null) data.adapter = new PictureGridAdapter(context, this, data.items, position, sourceType);
        if (picturePool == null) {
            // The first picture row's own pool becomes the shared pool, sized to keep up to 60
            // recycled views of child view type 0. Later picture rows take the else branch and are
            // switched onto it.
            picturePool = vh.itemRecyclerView.getRecycledViewPool();
            picturePool.setMaxRecycledViews(0, 60);
        } else {
            vh.itemRecyclerView.setRecycledViewPool(picturePool); // 已经生成item, 直接使用缓存过的pool即可
        }
        // Passing true removes and recycles the views of the previous child adapter into the pool
        // before the new adapter is attached.
        vh.itemRecyclerView.swapAdapter(data.adapter, true);
        // A holder is only ever bound to rows of its own view type, so a layout manager set once
        // stays right. It is a 3-column grid.
        if (vh.itemRecyclerView.getLayoutManager() == null) {
            GridLayoutManager manager = new NoScrollGridLayoutManager(context, 3);
            manager.b(true);
            vh.itemRecyclerView.setLayoutManager(manager);
        }
    }

    private void bindVideoGrid(RecentData data, ItemViewHolder vh, int position) {
        // Same pattern as bindPictureGrid, with its own pool holding up to 8 recycled child views.
        if (data.adapter == null) data.adapter = new VideoGridAdapter(context, this, data.items, position, sourceType);
        if (videoPool == null) {
            videoPool = vh.itemRecyclerView.getRecycledViewPool();
            videoPool.setMaxRecycledViews(0, 8);
        } else {
            vh.itemRecyclerView.setRecycledViewPool(videoPool); // 已经生成item, 直接使用缓存过的pool即可
        }
        vh.itemRecyclerView.swapAdapter(data.adapter, true);
        if (vh.itemRecyclerView.getLayoutManager() == null) {
            GridLayoutManager manager = new NoScrollGridLayoutManager(context, 3);
            manager.b(true);
            vh.itemRecyclerView.setLayoutManager(manager);
        }
    }

    private void bindVoiceGrid(RecentData data, ItemViewHolder vh, int position) {
        // Same pattern as bindPictureGrid, with the voice pool holding up to 8 recycled child
        // views.
        if (data.adapter == null) data.adapter = new VoiceGridAdapter(context, this, data.items, position, sourceType);
        if (voicePool == null) {
            voicePool = vh.itemRecyclerView.getRecycledViewPool();
            voicePool.setMaxRecycledViews(0, 8);
        } else {
            vh.itemRecyclerView.setRecycledViewPool(voicePool); // 已经生成item, 直接使用缓存过的pool即可
        }
        vh.itemRecyclerView.swapAdapter(data.adapter, true);
        if (vh.itemRecyclerView.getLayoutManager() == null) {
            GridLayoutManager manager = new NoScrollGridLayoutManager(context, 3);
            manager.b(true);
            vh.itemRecyclerView.setLayoutManager(manager);
        }
    }

    private void bindFileList(RecentData data, ItemViewHolder holder, int position) {
        // Like the grid binders, but the shared file pool holds up to 10 views and the child list
        // uses the one-column NpaLinearLayoutManager.
        if (data.adapter == null) data.adapter = new FileListAdapter(context, this, data.items, position, sourceType);
        if (filePool == null) {
            filePool = holder.itemRecyclerView.getRecycledViewPool();
            filePool.setMaxRecycledViews(0, 10);
        } else {
            holder.itemRecyclerView.setRecycledViewPool(filePool); // 已经生成item, 直接使用缓存过的pool即可
        }
        holder.itemRecyclerView.swapAdapter(data.adapter, true);
        if (holder.itemRecyclerView.getLayoutManager() == null) {
            LinearLayoutManager manager = new NpaLinearLayoutManager(context);
            manager.b(true);
            holder.itemRecyclerView.setLayoutManager(manager);
        }
    }

    /**
     * Fills the row header. The time label comes from beforeDays. For 0 it shows the today string.
     * From 1 to 7 it fills the before_days format, for example 3 gives that string with 3. Above 7
     * it shows the date of the first item, which needs a non-empty items list.
     */
    private void bindItemInfo(ItemViewHolder holder, RecentData data) {
        // A negative value other than -1 also reaches the formatted branch, because only 0, values
        // up to 7 and values above 7 are tested.
        if (data.beforeDays != -1) { // 为 -1 表示不适用当前格式化方式
            if (data.beforeDays == 0) {
                holder.timeView.setText(R.string.today);
            } else if (data.beforeDays <= 7) {
                String text = String.format(context.getString(R.string.before_days), data.beforeDays);
                holder.timeView.setText(text);
            } else {
                String date = Tools.getDateStamp(context, data.items.get(0).time);
                holder.timeView.setText(date);
            }
        }
        // Category 100, 200 or 300 picks the header icon. Any other category leaves the icon view
        // unchanged.
        switch (data.category) {
            case 100:
                holder.iconView.setImageResource(R.drawable.icon_wechat);
                break;
            case 200:
                holder.iconView.setImageResource(R.drawable.icon_qq);
                break;
            case 300:
                holder.iconView.setImageResource(R.drawable.icon_tim);
                break;
        }

        // Each type code picks a title. With more than one item the "_num" format string is filled
        // with the count, so 5 items put 5 into it. With one item the plain string is used.
        // Several codes share a title, and codes 1000 to 1003 also replace the icon set by the
        // category switch.
        switch (data.type) {
            case 102:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.video_taken_by_wechat_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.video_taken_by_wechat);
                }
                break;
            case 103:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.video_received_by_wechat_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.video_received_by_wechat);
                }
                break;
            case 104:
            case 203:
            case 301:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_taken_or_received_by_wechat_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_taken_or_received_by_wechat);
                }
                break;
            case 105:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_conversation_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_conversation);
                }
                break;
            case 106:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_friend_circle_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_friend_circle);
                }
                break;
            case 107:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.file_received_by_wechat_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.file_received_by_wechat);
                }
                break;
            case 108:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.video_friend_circle_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.video_friend_circle);
                }
                break;
            case 110:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_favorite_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_favorite);
                }
                break;
            case 111:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.video_favorite_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.video_favorite);
                }
                break;
            case 112:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.file_favorite_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.file_favorite);
                }
                break;
            case 113:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.voice_record_by_wechat_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.voice_record_by_wechat);
                }
                break;
            case 115:
            case 212:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.voice_favorite_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.voice_favorite);
                }
                break;
            case 201:
            case 304:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.file_received_by_x_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.file_received_by_x);
                }
                break;
            case 202:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.video_qq_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.video_qq);
                }
                break;
            case 204:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_cache_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_cache);
                }
                break;
            case 205:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.video_lite_qq_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.video_lite_qq);
                }
                break;
            case 206:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_lite_taken_or_received_by_wechat_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_lite_taken_or_received_by_wechat);
                }
                break;
            case 207:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_lite_cache_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_lite_cache);
                }
                break;
            case 208:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_int__taken_or_received_by_wechat_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_int_taken_or_received_by_wechat);
                }
                break;
            case 209:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_int_cache_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_int_cache);
                }
                break;
            case 210:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.video_qq_space_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.video_qq_space);
                }
                break;
            case 211:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.voice_record_by_qq_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.voice_record_by_qq);
                }
                break;
            case 302:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_cache_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_cache);
                }
                break;
            case 1000:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.pic_exported_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.pic_exported);
                }
                holder.iconView.setImageResource(R.drawable.category_ic_image);
                break;
            case 1001:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.video_exported_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.video_exported);
                }
                holder.iconView.setImageResource(R.drawable.category_ic_video);
                break;
            case 1002:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.file_exported_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.file_exported);
                }
                holder.iconView.setImageResource(R.drawable.category_ic_file);
                break;
            case 1003:
                if (data.items.size() > 1) {
                    String text = String.format(context.getString(R.string.voice_record_common_num), data.items.size());
                    holder.titleView.setText(text);
                } else {
                    holder.titleView.setText(R.string.voice_record_common);
                }
                holder.iconView.setImageResource(R.drawable.category_ic_video);
                break;
        }
        // The checkbox shows the row's own selected flag only in select mode, and it is hidden
        // otherwise.
        if (selectMode) {
            holder.checkBox.setSelected(data.selected);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // ListUtils.size supplies the count. A null dataSet gives 0.
        return dataSet != null ? ListUtils.size(dataSet.recentDataList) : 0;
    }

    /**
     * Header views and the child RecyclerView are looked up once per holder. The click handlers
     * are attached here, so they work for whatever row the holder is later bound to.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView, timeView;
        public View checkBox;
        public RecyclerView itemRecyclerView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            timeView = (TextView) itemView.findViewById(R.id.time);
            checkBox = itemView.findViewById(R.id.checkbox);
            itemRecyclerView = (RecyclerView) itemView.findViewById(R.id.item_recycler_view);
            // Declares that the child list's size does not change with adapter content.
            itemRecyclerView.setHasFixedSize(true);

            // A long press selects the whole row and switches the adapter into select mode.
            // Returning true consumes the event, so no click follows when it is released.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The RecentData tagged onto the row in onBindViewHolder.
                    RecentData data = (RecentData) v.getTag();
                    // Marks the row as selected, passing selectedPaths so RecentData.setSelected
                    // can update it.
                    data.setSelected(true, selectedPaths);
                    // Enters select mode only if it is not already on. The redraw it triggers
                    // shows every checkbox, with this row checked from its flag.
                    enterSelectMode();
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecentData data = (RecentData) v.getTag();
                    if (selectMode) {
                        // The new state is the opposite of what the checkbox currently shows, not
                        // of data.selected.
                        boolean expectSelected = !checkBox.isSelected();
                        data.setSelected(expectSelected, selectedPaths);
                        checkBox.setSelected(data.selected); // 单击item 时更新界面的状态
                        itemRecyclerView.getAdapter().notifyDataSetChanged(); // 当item被单击选中时, 更新对应的item
                        // Reports the new number of selected paths directly, without going through
                        // notifySelectionChanged.
                        if (selectionListener != null) selectionListener.onSelectedCountChanged(selectedPaths.size());
                    }
                }
            });
        }
    }

    /**
     * Empty subclasses, so each view type maps to its own holder class.
     */
    public class PictureHolder extends ItemViewHolder {

        public PictureHolder(View itemView) {
            super(itemView);
        }
    }

    public class VideoHolder extends ItemViewHolder {

        public VideoHolder(View itemView) {
            super(itemView);
        }
    }

    public class FileHolder extends ItemViewHolder {

        public FileHolder(View itemView) {
            super(itemView);
        }
    }

    public class VoiceHolder extends ItemViewHolder {

        public VoiceHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Grid layout manager for the picture, video and voice rows. It overrides b() to always return
     * false.
     */
    private static class NoScrollGridLayoutManager extends GridLayoutManager {

        public NoScrollGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public boolean b() {
            return false;
        }
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this adapter's
     * selection.
     */
    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Does nothing if select mode is already on, so the listener's onEnterSelectMode runs once per
     * switch into the mode.
     */
    public void enterSelectMode() {
        if (!selectMode) {
            selectMode = true;
            notifyDataSetChanged();
            if (selectionListener != null) selectionListener.onEnterSelectMode();
        }
    }

    /**
     * Leaving select mode clears the selected flags on the data set and empties selectedPaths. It
     * then redraws to hide the checkboxes and tells the listener. Nothing happens if select mode
     * is already off.
     */
    public void exitSelectMode() {
        if (selectMode) {
            selectMode = false;
            resetSelection(true);
            dataSet.clearSelectFlag();
            selectedPaths.clear();
            notifyDataSetChanged();

            if (selectionListener != null) selectionListener.onExitSelectMode();
        }
    }

    /**
     * With true it clears the flags and paths first. With false it only redraws. It never changes
     * selectMode or calls the listener.
     */
    public void resetSelection(boolean clearDataSet) {
        if (clearDataSet) {
            dataSet.clearSelectFlag();
            selectedPaths.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Marks every row and every item as selected and adds each path not already listed. It does not change
     * selectMode.
     */
    public void selectAll() {
        // Loops over getItemCount, so a null or empty data set selects nothing. The selection
        // listener is not called here.
        int count = getItemCount();
        for (int i = 0; i < count; i ++) {
            RecentData data = dataSet.recentDataList.get(i);
            data.selected = true;
            int size = ListUtils.size(data.items);
            for (int j = 0; j < size; j ++) {
                Item item = data.items.get(j);
                item.selected = true;
                if (!selectedPaths.contains(item.path)) selectedPaths.add(item.path);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Works only while in select mode, and stays in it. It clears the flags and paths and redraws,
     * but does not call the listener.
     */
    public void clearSelection() {
        if (!selectMode) return;
        dataSet.clearSelectFlag();
        selectedPaths.clear();
        notifyDataSetChanged();
    }

    /**
     * Recomputes one row's checkbox from its items. Positions outside the list are ignored.
     */
    public void refreshCheckbox(int position) {
        int size = dataSet.recentDataList.size();
        if (position >= 0 && position < size) {
            RecentData data = dataSet.recentDataList.get(position);
            // The row's new selected state is the value returned by data.updateSelected().
            boolean newSelected = data.updateSelected();
            View v = layoutManager.c(position);
            // A null view skips the direct update. The next bind of that row sets the checkbox
            // from data.selected.
            if (v != null) {
                View cb = v.findViewById(R.id.checkbox);
                cb.setSelected(newSelected);
            }
        }
    }

    /**
     * Passing null turns off all selection callbacks.
     */
    public void setSelectionListener(AdapterCallback listener) {
        selectionListener = listener;
    }

    /**
     * Linear layout manager for the file rows. It overrides onLayoutChildren to catch exceptions
     * and b() to always return false.
     */
    public static class NpaLinearLayoutManager extends LinearLayoutManager {
        public NpaLinearLayoutManager(Context context) {
            super(context);
        }

        public NpaLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Any exception thrown by the superclass layout is caught and dropped, so layout of
            // that pass simply stops.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                // 忽略布局时的异常
            }
        }

        @Override
        public boolean b() {
            return false;
        }
    }
}
