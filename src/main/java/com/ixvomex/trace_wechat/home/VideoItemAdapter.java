/*
 * Fills a RecyclerView grid with the video items of one group, showing at most 36 tiles. When
 * there are more than 36 items, the tile at position 35 becomes a "more" tile that counts itself
 * plus the hidden items. onBindViewHolder stores each item and its holder as view tags, and the
 * two shared listeners read those tags back, so a view must be bound before it can be clicked. In
 * multi-select mode a tap toggles selection, and on the more tile the change spreads to all later
 * items. Outside that mode, the more tile opens the full grid and a normal tile opens the video. A
 * long press selects the tile and switches the parent adapter into multi-select.
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.activity.DispatcherActivity;
import com.ixvomex.trace_wechat.fragment.GridFragment;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.utils.ListUtils;
import com.ixvomex.trace_wechat.utils.ShareStaticUtils;
import com.ixvomex.trace_wechat.utils.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class VideoItemAdapter extends BaseItemAdapter<VideoItemAdapter.VH> {
    public VideoItemAdapter(Context context, RecentAdapter parentAdapter, ArrayList<Item> items, int type, int category) {
        super(context, parentAdapter, items, type, category);
    }

    @Override
    public VideoItemAdapter.VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_group_video, parent, false);
        VH vh = new VH(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(VideoItemAdapter.VH holder, int position) {
        // The item and holder are stored as tags so the shared listeners can find them; a recycled
        // view gets its tags and listeners replaced on each bind.
        Item item = mItems.get(position);
        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);

        // Type 1 is the more tile: with 50 items, getItemCount is 36 and position 35 shows "+ 15",
        // the count of items from index 35 through 49.
        if (getItemViewType(position) == 1) {
            holder.play.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.more_item_bg);
            ViewHelper.setText(holder.centerTv, "+ " + (mItems.size() - 36 + 1));
        } else {
            holder.play.setVisibility(View.VISIBLE);
            File file = new File(item.path);
            // Uses the stored thumbnail path when present; otherwise Glide loads the video file
            // itself as a bitmap.
            if (!TextUtils.isEmpty(item.thumb) && null != holder.image) {
                Glide.with(mContext).load(new File(item.thumb)).into(holder.image);
            } else {
                Glide.with(mContext).load(file).asBitmap().into(holder.image);
            }

            // The tips view is shown when mCollectsSet.isExported returns true for this file's
            // length; this step is skipped when mType is 10000.
            if (mType != 10000)
                ViewHelper.setVisibility(holder.tips, mCollectsSet.isExported(file.length()));
        }

        // The checkbox and mask reflect item.selected only in multi-select mode; otherwise both
        // are hidden so recycled views carry no selection marks.
        if (mParentAdapter.isMultiSelect()) {
            holder.checkbox.setSelected(item.selected);
            holder.checkbox.setVisibility(View.VISIBLE);
            ViewHelper.setVisibility(holder.mask, item.selected);
        } else {
            holder.mask.setVisibility(View.GONE);
            holder.checkbox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Caps the visible tiles at 36; items past that are reached through the more tile.
        int size = ListUtils.size(mItems);
        return size > 36 ? 36 : size;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 35 becomes the more tile only when there are over 36 items; with exactly 36 it
        // stays a normal tile.
        return ListUtils.size(mItems) > 36 && position == 35
                ? 1 : super.getItemViewType(position);
    }

    public class VH extends RecyclerView.ViewHolder {
        public ImageView image;
        public View      checkbox;
        public View      mask;
        public TextView tips;
        public TextView centerTv;
        public ImageView play;

        public VH(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            checkbox = itemView.findViewById(R.id.checkbox);
            mask = itemView.findViewById(R.id.image_mask);
            tips = (TextView) itemView.findViewById(R.id.tips);
            centerTv = (TextView) itemView.findViewById(R.id.center_tv);
            play = (ImageView) itemView.findViewById(R.id.image_play);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VH holder = (VH) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();
            int type = holder.getItemViewType();

            if (mParentAdapter.isMultiSelect()) {
                // The new state is the inverse of what the checkbox shows, not of item.selected.
                item.selected = !holder.checkbox.isSelected();
                holder.checkbox.setSelected(item.selected);

                if (type == 1) {
                    // On the more tile, that state is copied to it and every hidden item after it,
                    // and the parent is notified once per item.
                    for (int i = holder.getLayoutPosition(), size = mItems.size(); i < size; i++) {
                        Item _item = mItems.get(i);
                        _item.selected = item.selected;
                        mParentAdapter.changeItemSelected(_item, false);
                        mParentAdapter.notifySelectChanged();
                    }
                } else {
                    mParentAdapter.changeItemSelected(item);
                }
                ViewHelper.setVisibility(holder.mask, item.selected);
                notifyGroupItemSelectStatus();
            } else if (type == 1) {
                MobclickAgent.onEvent(mContext, "show_more");
                // Copies all items, hidden ones included, into the static ShareStaticUtils.ITEMS
                // list before GridFragment is opened through DispatcherActivity with type 1.
                ShareStaticUtils.ITEMS.addAll(mItems);

                Bundle args = new Bundle();
                args.putInt("type", 1);
                Intent i = new Intent(mContext, DispatcherActivity.class);
                i.putExtra("f_name", GridFragment.class.getName());
                i.putExtra("f_args", args);
                mContext.startActivity(i);
            } else {
                try {
                    File file = new File(item.path);
                    if (file.exists()) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                        mContext.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            VH holder = (VH) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();
            // A long press always selects and never toggles; the parent enters multi-select only
            // after the selection is updated.
            item.selected = true;
            int type = holder.getItemViewType();

            // As in the click path, the more tile selects itself and every item after it.
            if (type == 1) {
                for (int i = holder.getLayoutPosition(), size = mItems.size(); i < size; i++) {
                    Item _item = mItems.get(i);
                    _item.selected = true;
                    mParentAdapter.changeItemSelected(_item, false);
                    mParentAdapter.notifySelectChanged();
                }
            } else {
                holder.checkbox.setSelected(item.selected);
                mParentAdapter.changeItemSelected(item);
            }

            notifyGroupItemSelectStatus();
            mParentAdapter.enterMultiSelect();
            // Returning true consumes the long press so no click follows on release.
            return true;
        }
    };
}
