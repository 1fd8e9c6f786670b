/*
 * Shows a block's items as fixed-width cells that open a channel page when tapped. The constructor
 * turns off the visible cap by setting showAll and splits the screen width evenly into the given
 * number of columns. onCreateViewHolder applies that width to each inflated cell, and
 * onBindViewHolder tags the cell with its Item so that the shared click listener can read it back.
 */
package com.seldetor.trace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.utils.LaunchUtils;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

public class BlockAdapter2 extends BaseItemAdapter<BlockAdapter2.BlockViewHolder> {

    public BlockAdapter2(Context context, BlockAdapter callback, Block block, int index, int type, int column) {
        super(context, callback, block.items, index, type);
        showAll = true;
        // Example: a 1080-pixel-wide screen with 4 columns gives 270-pixel cells; a column count
        // of zero would throw on the division.
        imageWidth = Tools.getScreenWidth() / column;
    }

    public static class BlockViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView title;

        public BlockViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title_tv);
        }
    }

    private final View.OnClickListener clickListener = v -> {
        onItemClick(v);
    };

    private void onItemClick(View v) {
        // The Item comes from the tag set in onBindViewHolder.
        Item item = (Item) v.getTag();
        openChannel(item);
    }

    private void openChannel(Item item) {
        LaunchUtils.startChannelPage(context, item);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id stays tied to an item only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public void onBindViewHolder(BlockViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Item item = items.get(position);
        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(clickListener);
        // Because showAll is true, isMoreItem returns false here and every cell gets its title and
        // icon.
        if (!isMoreItem(position)) {
            holder.title.setText(item.title);
            Tools.setAppIcon(item.category, item.type, holder.icon);
        }
    }

    @Override
    public BlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        super.onCreateViewHolder(parent, viewType);
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_group_display, parent, false);
        itemView.getLayoutParams().width = imageWidth;
        return new BlockViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        return 14;
    }

}
