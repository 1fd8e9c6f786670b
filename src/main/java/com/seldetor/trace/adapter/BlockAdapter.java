/*
 * Displays a list of blocks, each a group of items, in a RecyclerView, and turns taps into
 * selection changes. getItemViewType sorts each block's numeric type into one of four row groups
 * or an ad or display row. onBindViewHolder fills a header and gives each block row a nested
 * RecyclerView whose child adapter is created once and cached on the Block. Selection lives in
 * selectMode and in two parallel lists of selected paths and items, which both this adapter and
 * its holders change, and events are forwarded to an outer ActionListener. Ad blocks have their
 * positions recorded so removeAd can find them; blocks come from update or addBlock, and
 * setListener should be called before events are expected.
 */
package com.seldetor.trace.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;
import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeExpressAdInfo;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.action.ActionListener;
import com.seldetor.trace.ads.AdManager;
import com.seldetor.trace.adapter.holder.ExpressAdHolder;
import com.seldetor.trace.fragment.ItemAdapter;
import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Extra;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.model.MixNativeADBlock;
import com.seldetor.trace.model.NativeADBlock;
import com.seldetor.trace.utils.ListUtils;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.recyclerview.NpaGridLayoutManager;
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager;
import com.seldetor.trace.widget.recyclerview.decoration.GridSpaceDecoration;
import com.ixvomex.trace_wechat.R;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the outer list of blocks; it also serves as the ActionListener for its holders and
 * child adapters, so item and block events pass through here before reaching the outer listener.
 */
public class BlockAdapter extends ItemAdapter<RecyclerView.ViewHolder> implements ActionListener {

    /**
     * True while rows show checkboxes; onRefresh turns it on and onActionDone turns it off.
     */
    private boolean selectMode;
    /**
     * Starts as an empty Blocks, so counting and lookups work before the first update call.
     */
    private Blocks blocks = new Blocks();

    /**
     * Kept in parallel with selectedItems: onItemChosen adds a path only if it is not already
     * present, and every clearing step empties both lists together.
     */
    private final List<String> selectedPaths = new LinkedList<>();
    private final List<Item> selectedItems = new LinkedList<>();
    /**
     * Outer receiver of item, block, refresh and done events; every forward checks it for null, so
     * events are simply dropped while it is unset.
     */
    private ActionListener listener;
    /**
     * The adapter's own list type, returned by getType and passed to each child adapter; it is
     * separate from the RecyclerView view types computed in getItemViewType.
     */
    private final int viewType;

    private final Context context;

    /**
     * Shared with each BlockHolder's nested list so child rows can be reused across blocks.
     */
    private final RecyclerView.RecycledViewPool recycledViewPool;

    /**
     * Used only by refreshCheckbox to reach the row view on screen for a position.
     */
    private final RecyclerView.LayoutManager layoutManager;
    /**
     * When set, adjustItemHeight may stretch a lone block to fill the parent.
     */
    private boolean sizeAdjusted;
    /**
     * Recomputed on each update; it hides block headers and makes isSortedBySize true.
     */
    private boolean singleBlock;

    /**
     * Maps each mixed-ad object to the index of its block, kept in step by addBlock and removeAd.
     */
    public Map<ADSuyiNativeAdInfo, Integer> mixAdPositions = new HashMap<>();
    public Map<NativeUnifiedADData, Integer> unifiedAdPositions = new HashMap<>();

    /**
     * The type is stored as viewType and handed to every child adapter this class creates.
     */
    public BlockAdapter(Context context, RecyclerView.LayoutManager layoutManager, RecyclerView.RecycledViewPool recycledViewPool, int type) {
        this.context = context;
        this.layoutManager = layoutManager;
        this.recycledViewPool = recycledViewPool;
        this.viewType = type;
    }

    public void setListener(ActionListener l) {
        this.listener = l;
    }

    /**
     * The insertion index is recorded per ad object so removeAd can find the block later. Ads
     * recorded at or after the index move down by one position.
     */
    public void addBlock(int index, Block block) {
        blocks.blocks.add(index, block);
        notifyItemInserted(index);
        // Existing ads are shifted before the new ad is recorded, so the new index is not shifted
        // too. For example, with ads at 2 and 5, inserting at 3 leaves 2, moves 5 to 6 and records
        // the new ad at 3.
        shiftPositions(mixAdPositions, index, 1);
        shiftPositions(unifiedAdPositions, index, 1);
        if (block instanceof MixNativeADBlock) {
            mixAdPositions.put(((MixNativeADBlock) block).ad, index);
        } else if (block instanceof NativeADBlock) {
            unifiedAdPositions.put(((NativeADBlock) block).ad, index);
        }
    }

    /**
     * Adds delta to every recorded position at or after from, in place through the map entries;
     * positions before from are untouched.
     */
    private static <K> void shiftPositions(Map<K, Integer> positions, int from, int delta) {
        for (Map.Entry<K, Integer> entry : positions.entrySet()) {
            if (entry.getValue() >= from) {
                entry.setValue(entry.getValue() + delta);
            }
        }
    }

    public void setSizeAdjusted(boolean enabled) {
        this.sizeAdjusted = enabled;
    }

    @Override
    public Blocks getBlocks() {
        return blocks;
    }

    @Override
    public int getItemCount() {
        // A null blocks reference gives a count of zero instead of failing.
        return blocks != null ? ListUtils.size(blocks.blocks) : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A position that getBlock cannot resolve gives -1.
        Block block = getBlock(position);
        if (block == null) {
            return -1;
        }

        // Each group below lists exactly the block types that onBindViewHolder binds with the same
        // helper, so the holder created for the group matches the binding it receives.
        int type = block.type;
        switch (type) {
            case 104:
            case 105:
            case 106:
            case 110:
            case 119:
            case 122:
            case 203:
            case 204:
            case 206:
            case 207:
            case 208:
            case 209:
            case 301:
            case 302:
            case 351:
            case 352:
            case 391:
            case 401:
            case 436:
            case 451:
            case 452:
            case 456:
            case 1000:
                // Group 0 rows are bound by bindGridItems.
                return 0;

            case 101:
            case 103:
            case 107:
            case 111:
            case 123:
            case 126:
            case 127:
            case 202:
            case 205:
            case 210:
            case 303:
            case 354:
            case 392:
            case 402:
            case 437:
            case 453:
            case 454:
            case 458:
            case 1001:
                // Group 1 rows are bound by bindItemsAdapter.
                return 1;

            case 108:
            case 112:
            case 201:
            case 304:
            case 353:
            case 403:
            case 420:
            case 455:
            case 460:
            case 1003:
            case 1101:
                // Group 2 rows are bound by bindPreviewList as a linear list.
                return 2;

            case 113:
            case 115:
            case 117:
            case 211:
            case 212:
            case 1002:
                // Group 3 rows are bound by bindLightList.
                return 3;

            case 1004:
            case 1005:
            case 1100:
                // Ad and display rows keep their block type as view type, which onCreateViewHolder
                // matches directly.
                return type;
            default:
                LogUtils.e("unknown viewType!!");
                break;
        }
        return -1;

    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it moves with the row whenever blocks are inserted or
        // removed.
        return position;
    }

    @Override
    public void onItemChosen(Item item) {
        // A selected item is recorded once per path; a deselected one is removed from both lists
        // whether or not it was there.
        String path = item.path;
        if (item.selected) {
            if (!selectedPaths.contains(path)) {
                selectedPaths.add(path);
                selectedItems.add(item);
            }
        } else {
            selectedPaths.remove(path);
            selectedItems.remove(item);
        }
        if (listener != null) {
            listener.onItemChosen(item);
        }
    }

    @Override
    public void onBlockChosen(Block block) {
        if (listener != null) {
            listener.onBlockChosen(block);
        }
    }

    @Override
    public void onActionDone() {
        // Only leaving select mode clears the selection and notifies the listener; a call outside
        // select mode does nothing.
        if (selectMode) {
            selectMode = false;
            clearSelection(true);
            if (listener != null) {
                listener.onActionDone();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Entering select mode redraws every row so the checkboxes appear; a repeat call while
        // already selecting does nothing and does not reach the listener.
        if (!selectMode) {
            selectMode = true;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    /**
     * Clears the selection and both lists, then cancels the block selection and empties the lists
     * again.
     */
    public void resetSelection() {
        clearSelection(true);
        blocks.cancelSelect();
        selectedPaths.clear();
        selectedItems.clear();
    }

    /**
     * Returns the live list, so callers see later changes and any change they make affects this
     * adapter.
     */
    public List<Item> getSelectedItems() {
        return selectedItems;
    }

    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    public RecyclerView.RecycledViewPool getRecycledViewPool() {
        return recycledViewPool;
    }

    @Override
    public int getType() {
        return viewType;
    }

    @Override
    public void update(Blocks blocks) {
        // singleBlock must be set before notifyDataSetChanged, because binding reads it for the
        // headers and for the sort flag given to new child adapters.
        this.blocks = blocks;
        singleBlock = (getItemCount() == 1);
        notifyDataSetChanged();
    }

    public Block getBlock(int position) {
        // Any failure, such as an index out of range or a null list, is printed and turned into a
        // null result, which callers treat as no block.
        try {
            return blocks.blocks.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is chosen first and the holder second; view type 1005 skips inflation because
        // ExpressAdHolder builds its own view from the parent.
        @LayoutRes int layout;
        switch (viewType) {
            case 1100:
                layout = R.layout.list_item_display;
                break;
            case 1005:
                return new ExpressAdHolder(parent);
            case 1004:
                layout = R.layout.list_item_native_ad;
                break;
            default:
                layout = R.layout.list_item_block;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Groups 0 to 3 share the block layout and BlockHolder; any other type gets no holder
        // here.
        switch (viewType) {
            case 0:
            case 1:
            case 2:
            case 3:
                return new BlockHolder(view, this);
            case 1100:
                return new DisplayHolder(view);
            case 1004:
                return new NativeAdHolder(view);
            default:
                break;
        }
        return null;
    }


    private void bindDisplay(Block block, DisplayHolder holder, int position) {
        // The span count comes from the block's extra and is passed both to the child adapter and
        // to the grid layout.
        final int spanCount = (int) block.extra.columns();
        int layoutType = 0;
        if (block.adapter == null) {
            // The child adapter is built once per block and kept on it, so later binds reuse it
            // with its state.
            block.adapter = new BlockAdapter2(context, this, block, position, viewType, spanCount);
        }
        Extra extra = block.extra;
        // A linear list, which is horizontal for orientation 0, is chosen from the block's
        // orientation on every bind, but setupRecyclerView ignores layoutType once the holder
        // already has a layout manager.
        if (extra != null && extra.getOrientation() == 0) {
            layoutType = 1;
        }
        setupRecyclerView(block, holder, layoutType, spanCount);
    }

    @SuppressLint("StringFormatInvalid")
    private void bindBlockInfo(BlockHolder holder, Block block) {
        // The header is hidden when the list holds exactly one block, as recorded by update.
        if (singleBlock) {
            holder.headerView.setVisibility(View.GONE);
        } else {
            holder.headerView.setVisibility(View.VISIBLE);
        }

        // A block whose extra has a uri is shown as a link: the time view reads the all label in
        // the primary colour and bold, the detail icon shows, and no time prefix or checkbox is
        // used.
        boolean hasExtra = block.extra != null && block.extra.uri() != null;
        holder.timeView.setTextColor(context.getResources().getColor(hasExtra ? R.color.color_primary : R.color.text_color_secondary));
        holder.timeView.getPaint().setFakeBoldText(hasExtra);
        String timePrefix = "";
        if (hasExtra) {
            holder.timeView.setText(R.string.all);
            holder.detailIcon.setVisibility(View.VISIBLE);
        } else {
            holder.timeView.setText("");
            holder.detailIcon.setVisibility(View.GONE);
            // A before value of -1 means no prefix; 0 gives today, 1 yesterday, other values up to
            // 3 the before_days format filled with the number, and larger values the date of the
            // first item. For example, before = 2 fills before_days with 2, while before = 5 reads
            // block.items.get(0).time, so such a block needs at least one item.
            if (block.before != -1) {
                if (block.before == 0) {
                    timePrefix = context.getString(R.string.today);
                } else if (block.before == 1) {
                    timePrefix = context.getString(R.string.yesterday);
                } else if (block.before <= 3) {
                    timePrefix = String.format(context.getString(R.string.before_days), block.before);
                } else {
                    timePrefix = Tools.getDateStamp(block.items.get(0).time);
                }
            }
        }
        // The icon is set from category and type first, so the cases for types 1000 to 1003 below
        // can replace it with a fixed drawable.
        Tools.setAppIcon(block.category, block.type, holder.appIcon);

        // Every branch picks a count-formatted title when hasItems is true and the plain title
        // otherwise; since hasItems returns false, only the plain titles are shown.
        switch (block.type) {
            case 122:
            case 123:
                holder.titleView.setText(R.string.wechat_finder);
                break;
            case 126:
            case 127:
                holder.titleView.setText(R.string.wechat_app_brand);
                break;
            case 104:
            case 203:
            case 206:
            case 208:
            case 301:
            case 352:
            case 391:
            case 401:
            case 452: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.pic_taken_or_saved_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_taken_or_saved);
                }
            }
            break;
            case 101:
            case 354:
            case 392:
            case 402:
            case 453:
            case 454:
            case 458: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.video_taken_or_saved_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_taken_or_saved);
                }
            }
            break;
            case 204:
            case 207:
            case 209:
            case 302:
            case 351:
            case 436:
            case 437:
            case 451:
            case 456: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.cache_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.cache);
                }
            }
            break;
            case 108:
            case 201:
            case 304:
            case 353:
            case 403:
            case 420:
            case 455:
            case 460: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.file_received_by_x_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.file_received_by_x);
                }
            }
            break;
            case 103:
            case 202:
            case 205:
            case 303: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.video_in_chat_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_in_chat);
                }
            }
            break;
            case 113:
            case 211: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.voice_record_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.voice_record);
                }
            }
            break;
            case 115:
            case 212: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.voice_favorite_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.voice_favorite);
                }
            }
            break;
            case 117: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.wechat_web_audio_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.wechat_web_audio);
                }
            }
            break;
            case 119: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.wechat_open_account_cache_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.wechat_open_account);
                }
            }
            break;
            case 210: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.video_qq_zone_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_qq_zone);
                }
            }
            break;
            case 1000: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.pic_exported_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_exported);
                }
                holder.appIcon.setImageResource(R.drawable.category_ic_image);
            }
            break;
            case 1001: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.video_exported_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_exported);
                }
                holder.appIcon.setImageResource(R.drawable.category_ic_video);
            }
            break;
            case 1002: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.voice_record_common_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.voice_record_common);
                }
                holder.appIcon.setImageResource(R.drawable.category_ic_video);
            }
            break;
            case 1003: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.file_exported_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.file_exported);
                }
                holder.appIcon.setImageResource(R.drawable.category_ic_file);
            }
            break;
            case 1101:
                holder.titleView.setText(context.getString(R.string.recently) + context.getString(R.string.file));
                break;
            case 105: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.pic_in_chat_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_in_chat);
                }
            }
            break;
            case 106: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.pic_friend_circle_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.pic_friend_circle);
                }
            }
            break;
            case 107: {
                if (hasItems(block.items)) {
                    holder.titleView.setText(String.format(context.getString(R.string.video_friend_circle_num), block.items.size()));
                } else {
                    holder.titleView.setText(R.string.video_friend_circle);
                }
            }
            break;
            case 110:
            case 111:
            case 112: {
                // Type 111 reaches the default branch and gets the video favourite title.
                switch (block.type) {
                    case 112:
                        if (hasItems(block.items)) {
                            holder.titleView.setText(String.format(context.getString(R.string.file_favorite_num), block.items.size()));
                        } else {
                            holder.titleView.setText(R.string.file_favorite);
                        }
                        break;
                    case 110:
                        if (hasItems(block.items)) {
                            holder.titleView.setText(String.format(context.getString(R.string.pic_favorite_num), block.items.size()));
                        } else {
                            holder.titleView.setText(R.string.pic_favorite);
                        }
                        break;
                    default:
                        if (hasItems(block.items)) {
                            holder.titleView.setText(String.format(context.getString(R.string.video_favorite_num), block.items.size()));
                        } else {
                            holder.titleView.setText(R.string.video_favorite);
                        }
                        break;
                }
            }
            break;
        }
        // The prefix is joined with the separator only when the title does not already contain it,
        // so a title is never prefixed twice.
        if (!TextUtils.isEmpty(timePrefix)) {
            String title = holder.titleView.getText().toString();
            if (!title.contains("丨")) {
                holder.titleView.setText(timePrefix + "丨" + title);
            }
        }
        // The checkbox reflects block.selected and is shown only in select mode and only for
        // blocks without a link.
        if (selectMode && !hasExtra) {
            holder.checkBox.setSelected(block.selected);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    public void selectAll() {
        int blockCount = getItemCount();
        int id = 0;
        for (int i = 0; i < blockCount; i++) {
            Block block = blocks.blocks.get(i);
            block.selected = true;
            int itemCount = ListUtils.size(block.items);
            for (int j = 0; j < itemCount; j++) {
                Item item = block.items.get(j);
                if (!item.selected) {
                    item.selected = true;
                    selectedPaths.add(item.path);
                    selectedItems.add(item);
                }
                final int seq = ++id;
                item.id = seq;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Lets a single block fill the parent when sorting by size, otherwise wraps its content.
     *
     * @param holder the block holder
     */
    private void adjustItemHeight(BlockHolder holder) {
        // When sizeAdjusted is off, the height from the layout or from an earlier bind is left
        // unchanged.
        if (sizeAdjusted) {
            boolean isBySize = Tools.sortBySize();
            int count = getBlocks().getBlockCount();
            holder.itemView.getLayoutParams().height =
                    isBySize && count == 1 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Binds a block as a four-column grid of video items.
     */
    private void bindItemsAdapter(Block block, BlockHolder holder, int position) {
        if (block.adapter == null) {
            // The sort flag is read only when the adapter is first created, so a block's existing
            // child adapter keeps the flag it was built with.
            block.adapter = new VideoItemAdapter(context, this, block.items, position, viewType, isSortedBySize());
        }
        bindRecyclerView(block, holder, 0);
    }

    /**
     * Grids bound through here always get four columns, the same count as the spacing decoration
     * in BlockHolder's default constructor.
     */
    private void bindRecyclerView(Block block, NestedListHolder holder, int layoutType) {
        setupRecyclerView(block, holder, layoutType, 4);
    }

    private void bindPreviewList(Block block, NestedListHolder holder, int position) {
        if (block.adapter == null) {
            block.adapter = new FileAdapter(context, this, block.items, position, viewType);
        }
        bindRecyclerView(block, holder, 1);
    }

    /**
     * Binds a block as a two-column grid of audio items.
     */
    private void bindLightList(Block block, BlockHolder holder, int position) {
        if (block.adapter == null) {
            block.adapter = new AudioItemAdapter(context, this, block.items, position, viewType, true);
        }
        setupRecyclerView(block, holder, 0, 2);
    }

    private void bindGridItems(Block block, BlockHolder holder, int position) {
        if (block.adapter == null) {
            block.adapter = new ImageItemAdapter(context, this, block.items, position, viewType, isSortedBySize());
        }
        bindRecyclerView(block, holder, 0);
    }

    // layoutType 0 is a grid, 1 a linear list; the layout manager is only set once per holder
    private void setupRecyclerView(Block block, NestedListHolder holder, int layoutType, int spanCount) {
        // Because the layout manager is kept once set, a recycled holder keeps its first span
        // count and orientation even if a later block asks for others.
        if (holder.recyclerView.getLayoutManager() == null) {
            final LinearLayoutManager layoutManager;
            if (layoutType == 0) {
                layoutManager = new NpaGridLayoutManager(context, spanCount);
            } else if (layoutType == 1) {
                layoutManager = new NpaLinearLayoutManager(context);
                Extra extra = block.extra;
                if (extra != null) {
                    if (extra.getOrientation() == 0) {
                        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                    }
                }
            } else {
                // Only types 0 and 1 are passed by the callers here, so this branch is not reached
                // by them.
                layoutManager = null;
            }
            holder.recyclerView.setLayoutManager(layoutManager);
        }
        // Each bind swaps in the adapter cached on the current block; passing false keeps the
        // existing child views for the new adapter to reuse rather than recycling them first.
        holder.recyclerView.swapAdapter(block.adapter, false);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
        final Block block = getBlock(index);
        if (block == null) {
            return;
        }
        // The block is stored as the row's tag because the click and long-click listeners read it
        // back from the view.
        holder.itemView.setTag(block);
        int viewType = block.type;
        // The switch is on the block's own type, not the view type; the groups mirror
        // getItemViewType, so each cast below matches the holder created for that row.
        if (viewType == 1004) {
            NativeAdHolder adHolder = (NativeAdHolder) holder;
            HashMap object = block.extra;
            if (object != null) {
                // The placement id read from the extra under na_pos_id ties this holder to
                // AdManager as the listener for that ad slot.
                String placementId = (String) object.get("na_pos_id");
                AdManager.getInstance().setAdListener(placementId, adHolder);
            }
        } else if (viewType == 1005) {
            // Type 1005 blocks are expected to be MixNativeADBlock instances whose ad is an
            // express ad; otherwise these casts throw.
            final MixNativeADBlock mixBlock = (MixNativeADBlock) block;
            final ADSuyiNativeExpressAdInfo nativeExpressAdInfo = (ADSuyiNativeExpressAdInfo) mixBlock.ad;
            ExpressAdHolder expressAdHolder = (ExpressAdHolder) holder;
            expressAdHolder.bind(nativeExpressAdInfo);
        } else if (viewType == 1100) {
            bindDisplay(block, (DisplayHolder) holder, index);
        } else {
            // Every other block type was given a BlockHolder, so the header is filled and the
            // height adjusted before the nested list is bound.
            BlockHolder blockHolder = (BlockHolder) holder;
            bindBlockInfo(blockHolder, block);
            adjustItemHeight(blockHolder);
            switch (viewType) {
                case 104:
                case 105:
                case 106:
                case 110:
                case 119:
                case 122:
                case 203:
                case 204:
                case 206:
                case 207:
                case 208:
                case 209:
                case 301:
                case 302:
                case 351:
                case 352:
                case 391:
                case 401:
                case 436:
                case 451:
                case 452:
                case 456:
                case 1000: {
                    bindGridItems(block, blockHolder, index);
                }
                break;
                case 101:
                case 103:
                case 107:
                case 111:
                case 123:
                case 126:
                case 127:
                case 202:
                case 205:
                case 210:
                case 303:
                case 354:
                case 392:
                case 402:
                case 437:
                case 453:
                case 454:
                case 458:
                case 1001: {
                    bindItemsAdapter(block, blockHolder, index);
                }
                break;
                case 113:
                case 115:
                case 117:
                case 211:
                case 212:
                case 1002: {
                    bindLightList(block, blockHolder, index);
                }
                break;
                case 108:
                case 112:
                case 201:
                case 304:
                case 353:
                case 403:
                case 420:
                case 455:
                case 460:
                case 1003:
                case 1101: {
                    bindPreviewList(block, blockHolder, index);
                }
                break;
                default:
                    break;
            }
        }
    }

    // Item counts are not shown in block titles.
    private boolean hasItems(ArrayList<Item> items) {
        return false;
    }

    /**
     * True when the list holds a single block or when Tools reports sorting by size; only newly
     * created child adapters receive it.
     */
    private boolean isSortedBySize() {
        return singleBlock || Tools.sortBySize();
    }

    /**
     * Row holder for ordinary blocks: a header with icon, title, time and checkbox above a nested
     * RecyclerView.
     */
    public static class BlockHolder extends NestedListHolder {
        public TextView titleView;
        public ImageView appIcon;
        public View headerView;
        public View detailIcon;

        public TextView timeView;
        public View checkBox;


        public BlockHolder(View itemView, BlockAdapter adapter) {
            this(itemView, adapter, 4);
        }

        /**
         * The adapter is kept by the listeners below, which reach its selection lists and mode
         * directly.
         */
        public BlockHolder(View itemView, BlockAdapter adapter, int spanCount) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_icon);
            titleView = itemView.findViewById(R.id.title);
            headerView = itemView.findViewById(R.id.item_header);
            detailIcon = itemView.findViewById(R.id.ic_detail);
            // The shared pool is attached only when the adapter has one.
            if (adapter.getRecycledViewPool() != null) {
                recyclerView.setRecycledViewPool(adapter.getRecycledViewPool());
            }
            // With the default span count of 4 the grid spacing decoration is added once, at
            // creation, so rebinding never stacks decorations.
            if (spanCount > 1) {
                recyclerView.addItemDecoration(new GridSpaceDecoration(4, spanCount, false));
            }
            timeView = itemView.findViewById(R.id.time);
            checkBox = itemView.findViewById(R.id.checkbox);
            // A long press selects the whole block, updating the shared lists through setSelected,
            // and then enters select mode through onRefresh; it always consumes the event.
            itemView.setOnLongClickListener(view -> {
                final Block b = (Block) view.getTag();
                b.setSelected(true, adapter.selectedPaths, adapter.selectedItems);
                adapter.onRefresh();
                return true;
            });
            itemView.setOnClickListener(view -> handleClick(adapter, view));
        }

        /**
         * A link block opens its uri and logs the start_uri event; any other block toggles
         * selection, but only in select mode.
         */
        private void handleClick(BlockAdapter adapter, View view) {
            final Block b = (Block) view.getTag();
            if (b.extra != null && b.extra.uri() != null) {
                String uri = b.extra.uri();
                // Parsing or starting the activity may throw; the error is printed, the event is
                // skipped and nothing else changes.
                try {
                    Intent intent = Intent.parseUri(uri, 0);
                    view.getContext().startActivity(intent);
                    Analytics.getInstance().onEventWithParam("start_uri", b.extra.uri());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (adapter.selectMode) {
                    // The new state is the opposite of what the checkbox shows, and the block and
                    // both selection lists follow it before every row is redrawn.
                    boolean newSelect = !checkBox.isSelected();
                    checkBox.setSelected(newSelect);
                    b.setSelected(newSelect, adapter.selectedPaths, adapter.selectedItems);
                    adapter.notifyDataSetChanged();
                    if (adapter.listener != null) {
                        adapter.listener.onBlockChosen(b);
                    }
                }
            }
        }
    }

    /**
     * Holder for type 1100 display blocks; it adds no views of its own, so bindDisplay works only
     * with the nested list.
     */
    public static class DisplayHolder extends NestedListHolder {
        public DisplayHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Base holder for rows with a nested list; every layout used with it must contain
     * item_recycler_view, which is looked up once here.
     */
    public static class NestedListHolder extends RecyclerView.ViewHolder {
        public RecyclerView recyclerView;

        public NestedListHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.item_recycler_view);
            recyclerView.setHasFixedSize(true);
        }
    }

    /**
     * Updates one block's checkbox without rebinding the row; indexes outside the list are
     * ignored.
     */
    public void refreshCheckbox(int index) {
        int size = blocks.blocks.size();
        if (index < 0 || index >= size) {
            return;
        }
        Block b = blocks.blocks.get(index);
        // The value from updateSelected drives the checkbox; a row that is not laid out on screen
        // is left to its next bind.
        boolean selected = b.updateSelected();
        View view = layoutManager.findViewByPosition(index);
        if (view != null) {
            View checkBox = view.findViewById(R.id.checkbox);
            if (checkBox != null) {
                checkBox.setSelected(selected);
            }
        }
    }

    /**
     * With all set, the block selection and both lists are cleared; either way every row is
     * redrawn, which hides or refreshes the checkboxes.
     */
    public void clearSelection(boolean all) {
        if (all) {
            blocks.cancelSelect();
            selectedPaths.clear();
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The map is chosen from the ad's class; an ad with no recorded position, or of any other
     * class, leaves the list unchanged.
     */
    public void removeAd(Object ad) {
        // The starting -1 stays only for ads of neither class, and the range check below rejects
        // it as it does a null from a map lookup.
        Integer integer = -1;
        boolean isAdSuyi = ad instanceof ADSuyiNativeAdInfo;
        if (isAdSuyi) {
            integer = mixAdPositions.get(ad);
        } else if (ad instanceof NativeUnifiedADData) {
            integer = unifiedAdPositions.get(ad);
        }
        // The recorded position must still be inside the list before the block there is removed.
        if (integer != null && integer >= 0 && integer < blocks.blocks.size()) {
            Block remove = blocks.blocks.get(integer);
            blocks.blocks.remove(remove);
            notifyItemRemoved(integer);
            if (isAdSuyi) {
                mixAdPositions.remove(ad);
            } else if (ad instanceof NativeUnifiedADData) {
                unifiedAdPositions.remove(ad);
            }
            // Ads of both kinds after the removed one move up by one position. For example, after
            // removing position 3, an ad recorded at 7 becomes 6 and one at 2 stays 2.
            shiftPositions(mixAdPositions, integer + 1, -1);
            shiftPositions(unifiedAdPositions, integer + 1, -1);

        }
    }

    /**
     * Holder for type 1004 native ad rows; it only looks up the ad views, and filling them happens
     * through the AdManager listener set in onBindViewHolder.
     */
    public static class NativeAdHolder extends RecyclerView.ViewHolder {
        public MediaView mediaView;
        public ImageView logoView;
        public Button ctaButton;
        public NativeAdContainer adContainer;
        public ImageView posterView;
        public TextView titleView;
        public TextView descView;
        public Button downloadButton;

        public NativeAdHolder(View itemView) {
            super(itemView);
            mediaView = itemView.findViewById(R.id.gdt_media_view);
            logoView = itemView.findViewById(R.id.img_logo);
            posterView = itemView.findViewById(R.id.img_poster);
            titleView = itemView.findViewById(R.id.text_title);
            descView = itemView.findViewById(R.id.text_desc);
            downloadButton = itemView.findViewById(R.id.btn_download);
            ctaButton = itemView.findViewById(R.id.btn_cta);
            adContainer = itemView.findViewById(R.id.native_ad_container);
        }
    }
}
