/*
 * Binds one group's non-image files as rows with a type icon, name, size and an optional
 * "exported" tip. A plain click opens the file through Tools.tryOpen. In the parent's multi-select
 * mode, a click instead toggles the item's selection, reports it to the parent and refreshes this
 * group's select status. A long press always selects the item, reports it the same way and then
 * switches the parent into multi-select mode.
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.utils.Tools;

import java.io.File;
import java.util.ArrayList;

public class FileItemAdapter extends BaseItemAdapter<FileItemAdapter.VH> {

	public static class VH extends RecyclerView.ViewHolder {
        public ImageView category_icon;
		public TextView file_name;
        public TextView file_size;
        public TextView tips;
        public View checkbox;

		public VH(View itemView) {
			super(itemView);
            category_icon = (ImageView) itemView.findViewById(R.id.item_image);
			file_name = (TextView) itemView.findViewById(R.id.file_name);
            file_size = (TextView) itemView.findViewById(R.id.file_size);
            checkbox = itemView.findViewById(R.id.checkbox);
            tips = (TextView) itemView.findViewById(R.id.tips);
		}
	}

    public FileItemAdapter(Context context, RecentAdapter parentAdapter, ArrayList<Item> items, int groupPosition, int type) {
        super(context, parentAdapter, items, groupPosition, type);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_file, parent, false);
        VH vh = new VH(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Item item = mItems.get(position);
        // Lowercased so the extension checks below ignore case. The displayed name and the path
        // stored as the key tag keep their original case.
        String path = item.path.toLowerCase();

        holder.itemView.setTag(item);
        // This original path is what a plain click passes to Tools.tryOpen.
        holder.itemView.setTag(R.id.item_tag_key, item.path);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);

        // The icon is chosen from the lowercased path's extension. ".apk.1" counts as an apk, and
        // any unmatched extension gets the default icon.
        if (path.endsWith(".doc") || path.endsWith(".docx")) {
            Glide.with(mContext).load(R.drawable.file_icon_doc).into(holder.category_icon);
        } else if (path.endsWith(".pdf")) {
            Glide.with(mContext).load(R.drawable.file_icon_pdf).into(holder.category_icon);
        } else if (path.endsWith(".xls") || path.endsWith(".xlsx")) {
            Glide.with(mContext).load(R.drawable.file_icon_xls).into(holder.category_icon);
        } else if (path.endsWith(".ppt") || path.endsWith(".pptx")) {
            Glide.with(mContext).load(R.drawable.file_icon_ppt).into(holder.category_icon);
        } else if (path.endsWith(".apk") || path.endsWith(".apk.1")) {
            Glide.with(mContext).load(R.drawable.file_icon_apk).into(holder.category_icon);
        } else if (path.endsWith(".mp3")) {
            Glide.with(mContext).load(R.drawable.file_icon_mp3).into(holder.category_icon);
        } else if (path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".gif")) {
            Glide.with(mContext).load(R.drawable.file_icon_picture).into(holder.category_icon);
        } else {
            Glide.with(mContext).load(R.drawable.file_icon_default).into(holder.category_icon);
        }

        File file = new File(item.path);

        // For type 10000 the tip's visibility is left unchanged. Otherwise the tip is shown when
        // CollectsSet.isExported accepts the file's length, and File.length() is 0 for a file that
        // does not exist.
        if (mType != 10000) {
            holder.tips.setVisibility(mCollectsSet.isExported(file.length()) ? View.VISIBLE : View.INVISIBLE);
        }

        // The name is the text after the last '/'. With no slash, lastIndexOf gives -1, so the
        // whole path is shown.
        holder.file_name.setText(item.path.substring(item.path.lastIndexOf('/') + 1));
        // The displayed size comes from item.size, not from the file on disk.
        holder.file_size.setText(Tools.getFileSize(item.size));

        // The checkbox is visible only while the parent is in multi-select mode.
        if (mParentAdapter.isMultiSelect()) {
            holder.checkbox.setSelected(item.selected);
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
    }

	@Override
	public int getItemCount() {
        return (mItems != null) ? mItems.size() : 0;
	}

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VH holder = (VH) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();

            // Toggles the item, records the change in the parent and then updates this group's
            // select status. Outside multi-select mode, the click opens the file instead.
            if (mParentAdapter.isMultiSelect()) {
                item.selected = holder.checkbox.isSelected() ? false : true;
                holder.checkbox.setSelected(item.selected);
                mParentAdapter.changeItemSelected(item);
                notifyGroupItemSelectStatus();
            } else {
                String path = (String) v.getTag(R.id.item_tag_key);
                Tools.tryOpen(mContext, path);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            VH holder = (VH) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();

            // A long press selects the item whatever its current state, unlike a click, which
            // toggles. It then switches the parent into multi-select mode.
            item.selected = true;
            holder.checkbox.setSelected(item.selected);
            mParentAdapter.changeItemSelected(item);
            notifyGroupItemSelectStatus();
            mParentAdapter.enterMultiSelect();

            // Returning true consumes the long press, so the click listener does not also run
            // when the finger lifts.
            return true;
        }
    };
}
