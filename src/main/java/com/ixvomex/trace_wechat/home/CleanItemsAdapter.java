/*
 * Shows a flat list of CleanItem rows, where group rows can expand into child rows for their
 * files. A tap on a group row toggles ci.expand. Expanding inserts one child CleanItem per entry
 * in ci.paths right after the group row, and collapsing removes that many rows. A tap on a group's
 * checkbox flips its selection and reports the item's size and new state to an
 * OnUpdateCountListener, if one is set.
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvomex.trace_wechat.R;
import com.seldetor.trace.model.CleanItem;
import com.seldetor.trace.utils.ListUtils;
import com.seldetor.trace.utils.Tools;

import java.io.File;
import java.util.List;

public class CleanItemsAdapter extends RecyclerView.Adapter<CleanItemsAdapter.VH> {

	public static class VH extends RecyclerView.ViewHolder {
        public ImageView category_icon;
		public TextView title;
        public TextView sub_title;
        public TextView size;
        public ImageView checkbox;
        public View progress;

		public VH(View itemView) {
			super(itemView);
            category_icon = (ImageView) itemView.findViewById(R.id.item_image);
			title = (TextView) itemView.findViewById(R.id.title);
            sub_title = (TextView) itemView.findViewById(R.id.sub_title);
            size = (TextView) itemView.findViewById(R.id.size);
            checkbox = (ImageView) itemView.findViewById(R.id.checkbox);
            progress = itemView.findViewById(R.id.progress);
		}
	}

    /**
     * View types come from item.group in getItemViewType, and onCreateViewHolder picks item_clean
     * or item_clean_sub to match.
     */
    public static final int GROUP = 0;
	public static final int CHILD = 1;
	private Context mContext;
	private List<CleanItem> mItems;
    private OnUpdateCountListener mOnUpdateCountListener;

	public CleanItemsAdapter(Context context, List<CleanItem> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int itemType) {
        VH vh = null;
		switch (itemType) {
            case GROUP: {
                View v = LayoutInflater.from(mContext).inflate(R.layout.item_clean, parent, false);
                vh = new VH(v);
                break;
            }
            case CHILD: {
                View v = LayoutInflater.from(mContext).inflate(R.layout.item_clean_sub, parent, false);
                vh = new VH(v);
                break;
            }
		}
		return vh;
	}

    @Override
    public void onBindViewHolder(VH holder, int position) {
        CleanItem item = mItems.get(position);

        // The item and the holder are stored as tags so the single shared clickListener can get
        // them back from whichever view was tapped.
        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(clickListener);

        holder.title.setText(item.title);
        holder.size.setText(Tools.getFileSize(item.size));

        // Only group rows set the subtitle and checkbox state. The progress view is hidden once
        // the group is selected and shown otherwise.
        if (item.group) {
            holder.sub_title.setText(item.subTitle);
            holder.checkbox.setSelected(item.selected);
            if (item.selected) {
                holder.progress.setVisibility(View.GONE);
            } else {
                holder.progress.setVisibility(View.VISIBLE);
            }
        }

        // findViewById returns null when the inflated layout has no checkbox view. This guard then
        // skips wiring a checkbox click.
        if (holder.checkbox != null) {
            holder.checkbox.setTag(item);
            holder.checkbox.setTag(R.id.item_tag_holder, holder);
            holder.checkbox.setOnClickListener(clickListener);
        }
    }

	@Override
	public int getItemCount() {
        return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
        return mItems.get(position).group ? GROUP : CHILD;
	}

    public void addItem(CleanItem item) {
        addItem(item, mItems.size());
    }

    public void addItem(CleanItem item, int start) {
        // pos records the index at insertion time. Later inserts or removals do not update the pos
        // of other items.
        item.pos = start;
        mItems.add(start, item);
        notifyItemInserted(start);
    }

    /**
     * Removes the item by List.remove(Object) and notifies position start. Nothing happens when
     * start is at or beyond the current size.
     */
    public void removeItem(CleanItem item, int start) {
        if (start < mItems.size()) {
            mItems.remove(item);
            notifyItemRemoved(start);
        }
    }

    public void removeRange(int start, int size) {
        // Each removal shifts the following rows down, so removing at the same index repeatedly
        // drops a run. For example, start 2 and size 3 removes the rows that were at 2, 3 and 4.
        // The loop stops early if the list ends.
        for (int i = 0; i < size && start < mItems.size(); i++) {
            mItems.remove(start);
        }
        notifyItemRangeRemoved(start, size);
    }

    public void setOnUpdateCountListener(OnUpdateCountListener l) {
        mOnUpdateCountListener = l;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the row and its checkbox carry these tags, so one listener serves both.
            VH holder = (VH) v.getTag(R.id.item_tag_holder);
            CleanItem ci = (CleanItem) v.getTag();

            // The checkbox id toggles selection. Any other id, meaning the row itself, expands or
            // collapses a group row.
            switch (v.getId()) {
                case R.id.checkbox: {
                    // 选中或取消选中操作
                    ci.selected = holder.checkbox.isSelected() ? false : true;
                    holder.checkbox.setSelected(ci.selected);
                    if (mOnUpdateCountListener != null) {
                        // The listener gets the item's byte size and whether it is now selected,
                        // so it can add or subtract that amount.
                        mOnUpdateCountListener.updateCount(ci.size, ci.selected);
                    }
                    break;
                }
                default: {
                    // 展开或折叠操作
                    if (ci.group) {
                        // The number of child rows to insert on expand, or to remove on collapse.
                        int size = ListUtils.size(ci.paths);

                        ci.expand = ci.expand ? false : true;
                        if (ci.expand) {
                            // Children go directly after the group row. For example, a group at
                            // index 3 with two paths gets children at 4 and 5. Each child copies
                            // the group's pos and takes its name and length from the file on disk.
                            int index = mItems.indexOf(ci) + 1;
                            for (int i = 0; i < size; i++) {
                                File file = new File(ci.paths.get(i));
                                CleanItem sci = new CleanItem();
                                sci.group = false;
                                sci.pos = ci.pos;
                                sci.title = file.getName();
                                sci.size = file.length();
                                mItems.add(index + i, sci);
                            }
                            notifyItemRangeInserted(index, size);
                        } else {
                            // Collapsing removes the same count of rows that follow the group. The
                            // index check stops removal once the list runs out.
                            int index = mItems.indexOf(ci) + 1;
                            for (int i = 0; i < size; i++) {
                                if (index < mItems.size()) {
                                    mItems.remove(index);
                                }
                            }
                            notifyItemRangeRemoved(index, size);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Receives the size of an item and its new selection state each time a checkbox is toggled.
     */
    public interface OnUpdateCountListener {
        void updateCount(long delta, boolean selected);
    }
}
