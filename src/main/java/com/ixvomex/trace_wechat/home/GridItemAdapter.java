/*
 * Shows one group's images as square thumbnails, capped at LIMIT cells. When the list is longer
 * than that, the last cell becomes a "more" cell that shows how many items it stands for. In
 * normal mode, tapping an image opens GalleryActivity at that image's index among the paths of all
 * groups. Tapping the "more" cell opens GridFragment with the whole list. Multi-select, click
 * toggling and long-press selection follow the parent adapter, and on the "more" cell they apply
 * to every item from that cell to the end of the list.
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.activity.DispatcherActivity;
import com.ixvomex.trace_wechat.activity.GalleryActivity;
import com.ixvomex.trace_wechat.fragment.GridFragment;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.model.RecentData;
import com.ixvomex.trace_wechat.utils.ListUtils;
import com.ixvomex.trace_wechat.utils.ResourceManager;
import com.ixvomex.trace_wechat.utils.ShareStaticUtils;
import com.ixvomex.trace_wechat.utils.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridItemAdapter extends BaseItemAdapter<GridItemAdapter.VH> {

	public static class VH extends RecyclerView.ViewHolder {
		public ImageView image;
        public View checkbox;
        public View mask;
        public TextView tips;
        public TextView centerTv;

		public VH(View itemView) {
			super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
			checkbox = itemView.findViewById(R.id.checkbox);
			mask = itemView.findViewById(R.id.image_mask);
            tips = (TextView) itemView.findViewById(R.id.tips);
            centerTv = (TextView) itemView.findViewById(R.id.center_tv);
		}
	}

    private int mItemWidth;
    private int mItemHeight;

    public GridItemAdapter(Context context, RecentAdapter parentAdapter, List<Item> items, int groupPosition) {
        this(context, parentAdapter, items, groupPosition, 0);
    }

    public GridItemAdapter(Context context, RecentAdapter parentAdapter, List<Item> items, int groupPosition, int type) {
        super(context, parentAdapter, items, groupPosition, type);
        // Cells are square, a quarter of the screen width, and Glide decodes each thumbnail at
        // that size.
        mItemHeight = mItemWidth = ResourceManager.instance().getScreenWidth() / 4;
    }

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int itemType) {
		View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_group_picture, parent, false);
		VH vh = new VH(itemView);
		return vh;
	}

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Item item = mItems.get(position);

        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);

        // The "more" cell covers itself plus every hidden item, so N = size - LIMIT + 1. With 40
        // items, cells 0–34 show images and cell 35 shows "+ 5" for items 35–39.
        if (getItemViewType(position) == 1) {
            holder.image.setImageResource(R.drawable.more_item_bg);
            ViewHelper.setText(holder.centerTv, "+ " + (mItems.size() - LIMIT + 1));
        } else {
            File file = new File(item.path);

            Glide.with(mContext)
                    .load(file)
                    .centerCrop()
                    .override(mItemWidth, mItemHeight)
                    .into(holder.image);

            // Same exported check as in FileItemAdapter. It is skipped for type 10000, and the
            // "more" cell never runs it.
            if (mType != 10000) {
                holder.tips.setVisibility(mCollectsSet.isExported(file.length()) ? View.VISIBLE : View.INVISIBLE);
            }
        }

        // In multi-select mode the mask is shown over selected cells.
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
        // Shows at most LIMIT cells. For example, 50 items give 36.
        int size = ListUtils.size(mItems);
        if (size > LIMIT) {
            size = LIMIT;
        }
        return size;
	}

    @Override
    public int getItemViewType(int position) {
        // Type 1 is only the last visible cell, and only when there are more than 36 items.
        // Exactly 36 items are all shown as images.
        return (ListUtils.size(mItems) > LIMIT && position == LIMIT - 1) ? 1 : super.getItemViewType(position);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VH holder = (VH) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();
            // The holder reports the type it was bound with, which tells a "more" cell apart from
            // an image.
            int type = holder.getItemViewType();

            if (mParentAdapter.isMultiSelect()) {
                item.selected = holder.checkbox.isSelected() ? false : true;
                holder.checkbox.setSelected(item.selected);

                // On the "more" cell, the new state is copied to every item from this position to
                // the end, hidden ones included. For each item it calls the two-argument
                // changeItemSelected and then notifySelectChanged.
                if (type == 1) {
                    int start = holder.getLayoutPosition();
                    int size = mItems.size();
                    for (int i = start; i < size; i++) {
                        Item ci = mItems.get(i);
                        ci.selected = item.selected;
                        mParentAdapter.changeItemSelected(ci, false);
                        mParentAdapter.notifySelectChanged();
                    }
                } else {
                    mParentAdapter.changeItemSelected(item);
                }

                ViewHelper.setVisibility(holder.mask, item.selected);
                notifyGroupItemSelectStatus();
            } else {
                if (type == 1) {
                    MobclickAgent.onEvent(mContext, "show_more");

                    // The full list, not just the visible cells, is appended to the shared static
                    // ITEMS list for the opened screen to read. The type goes in the fragment
                    // arguments.
                    ShareStaticUtils.ITEMS.addAll(mItems);

                    Bundle args = new Bundle();
                    args.putInt("type", mType);

                    Intent intent = new Intent(mContext, DispatcherActivity.class);
                    intent.putExtra("f_name", GridFragment.class.getName());
                    intent.putExtra("f_args", args);
                    mContext.startActivity(intent);
                } else {
                    try {
                        ArrayList<RecentData> dataList = mParentAdapter.getDataSet().recentDataList;
                        String path = item.path;

                        // Flattens every group's paths into PATHS in order and records the first
                        // position of the tapped path. With groups of 3 and 4 images, tapping the
                        // second image of the second group gives index 4. The index stays -1 if no
                        // path matches.
                        int index = -1;
                        ShareStaticUtils.PATHS.clear();

                        for (RecentData data : dataList) {
                            ArrayList<Item> images = data.items;
                            for (Item img : images) {
                                ShareStaticUtils.PATHS.add(img.path);
                                if (index == -1 && img.path.equals(path)) {
                                    index = ShareStaticUtils.PATHS.size() - 1;
                                }
                            }
                        }

                        Intent intent = new Intent(mContext, GalleryActivity.class);
                        intent.putExtra("index", index);
                        intent.putExtra("type", mType);
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            VH holder = (VH) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();
            int type = holder.getItemViewType();

            // Always selects. On the "more" cell the selection extends to every remaining item,
            // and this cell's checkbox view is not updated here. The parent then switches into
            // multi-select mode.
            item.selected = true;

            if (type == 1) {
                int start = holder.getLayoutPosition();
                int size = mItems.size();
                for (int i = start; i < size; i++) {
                    Item ci = mItems.get(i);
                    ci.selected = item.selected;
                    mParentAdapter.changeItemSelected(ci, false);
                    mParentAdapter.notifySelectChanged();
                }
            } else {
                holder.checkbox.setSelected(item.selected);
                mParentAdapter.changeItemSelected(item);
            }

            notifyGroupItemSelectStatus();
            mParentAdapter.enterMultiSelect();

            // Returning true consumes the long press, so the click listener does not also run
            // when the finger lifts.
            return true;
        }
    };
}
