/*
 * Lists files with a type icon, name, size and checkbox, and lets the user open or select them.
 * onBindViewHolder tags each row with its Item, path and holder, and the shared click and
 * long-click listeners read these back. A tap toggles selection when the parent callback is in
 * select mode and opens the path otherwise, while a long press always selects the row. Unlike the
 * base class, this adapter counts rows from items.size() directly and shows every item.
 */
package com.seldetor.trace.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.seldetor.trace.model.ApkInfo;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.util.ArrayList;

public class FileAdapter extends BaseItemAdapter<FileAdapter.FileViewHolder> {

    public FileAdapter(Context context, BlockAdapter callback, ArrayList<Item> items, int index, int type) {
        super(context, callback, items, index, type);
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public View checkbox;
        public TextView name;
        public TextView sizeText;
        public TextView tips;

        public FileViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_image);
            name = itemView.findViewById(R.id.name);
            sizeText = itemView.findViewById(R.id.file_size);
            checkbox = itemView.findViewById(R.id.checkbox);
            tips = itemView.findViewById(R.id.tips);
        }
    }

    private final View.OnClickListener clickListener = v -> {
        onItemClick(v);
    };

    private final View.OnLongClickListener longClickListener = v -> {
        return onItemLongClick(v);
    };

    private void onItemClick(View itemView) {
        // The holder and path come from the tags set in onBindViewHolder.
        FileViewHolder holder = (FileViewHolder) itemView.getTag(R.id.item_tag_holder);
        Item item = (Item) itemView.getTag();
        // In select mode the tap flips the checkbox, copies the state into the item, reports it
        // and asks the parent to refresh its block checkbox.
        if (callback.isSelectMode()) {
            boolean selected = !holder.checkbox.isSelected();
            item.selected = selected;
            holder.checkbox.setSelected(selected);
            callback.onItemChosen(item);
            notifyChanged();
        } else {
            String path = (String) itemView.getTag(R.id.item_tag_key);
            Tools.openFile(context, path, null);
        }
    }

    private boolean onItemLongClick(View itemView) {
        FileViewHolder holder = (FileViewHolder) itemView.getTag(R.id.item_tag_holder);
        Item item = (Item) itemView.getTag();
        // Only ever selects, never clears; returning false leaves the long press unconsumed.
        item.selected = true;
        holder.checkbox.setSelected(true);
        callback.onItemChosen(item);
        notifyChanged();
        callback.onRefresh();
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Unlike the base getItemCount, this reads the current list size and returns 0 for a null
        // list.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Item item = items.get(position);
        String path = item.path;
        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_key, path);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);
        // Extension checks run on a lowercased copy, so photo.JPG matches .jpg, and the first
        // matching branch wins.
        String lowerCase = path.toLowerCase();
        ApkInfo apkInfo = null;
        if (lowerCase.endsWith(".doc") || lowerCase.endsWith(".docx")) {
            Glide.with(context).load(R.drawable.file_icon_doc).into(holder.icon);
        } else if (lowerCase.endsWith(".pdf")) {
            Glide.with(context).load(R.drawable.file_icon_pdf).into(holder.icon);
        } else if (lowerCase.endsWith(".xls") || lowerCase.endsWith(".xlsx")) {
            Glide.with(context).load(R.drawable.file_icon_xls).into(holder.icon);
        } else if (lowerCase.endsWith(".ppt") || lowerCase.endsWith(".pptx")) {
            Glide.with(context).load(R.drawable.file_icon_ppt).into(holder.icon);
        } else if (lowerCase.endsWith(".apk") || lowerCase.contains(".apk.1")) {
            apkInfo = Tools.getApkInfo(context, item.path);
            if (apkInfo != null && apkInfo.icon != null) {
                Glide.with(context).load(apkInfo.icon).into(holder.icon);
            } else {
                Glide.with(context).load(R.drawable.file_icon_apk).into(holder.icon);
            }
        } else if (lowerCase.endsWith(".mp3") || lowerCase.endsWith(".wav")) {
            Glide.with(context).load(R.drawable.file_icon_music).into(holder.icon);
        } else if (lowerCase.endsWith(".mp4")) {
            // Video and image files load the file itself as a circle-cropped thumbnail instead of
            // a fixed drawable.
            Glide.with(context).load(item.path).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(holder.icon);
        } else if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".png") || lowerCase.endsWith(".gif") || lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".webp")) {
            Glide.with(context).load(item.path).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(holder.icon);
        } else if (lowerCase.endsWith(".txt")) {
            Glide.with(context).load(R.drawable.file_icon_txt).into(holder.icon);
        } else {
            Glide.with(context).load(R.drawable.file_icon_default).into(holder.icon);
        }

        // For non-export types, the tips badge shows when exportManager contains this item's size,
        // so the lookup goes by the size value and not by the path.
        if (!Tools.isExportType(itemType)) {
            holder.tips.setVisibility(exportManager.contains(item.size) ? View.VISIBLE : View.GONE);
        }

        // SAF paths take the parsed Uri's last path segment and then the text after its last
        // slash; plain paths take the text after the last slash, so /sdcard/a/b.pdf gives b.pdf.
        if (SafHelper.getInstance().isSafUri(path)) {
            String name = Uri.parse(path).getLastPathSegment();
            holder.name.setText(name.substring(name.lastIndexOf('/') + 1));
        } else {
            holder.name.setText(path.substring(path.lastIndexOf('/') + 1));
        }

        holder.sizeText.setText(Tools.getFileSize(item.size));
        if (apkInfo != null) {
            String title = holder.name.getText().toString();
            // Names that already start with a bracket are left alone; otherwise b.apk becomes
            // "[Name] b.apk", using the app name from apkInfo.
            if (!title.startsWith("[")) {
                title = "[" + apkInfo.name + "] " + title;
                holder.name.setText(title);
            }
        }

        // The checkbox state is set again on every bind, because a recycled row would otherwise
        // keep the previous item's selection.
        if (callback.isSelectMode()) {
            holder.checkbox.setSelected(item.selected);
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        super.onCreateViewHolder(parent, viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_file, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return 12;
    }

}
