/*
 * Shared base for the item grids and lists shown inside a parent BlockAdapter. It holds the item
 * list, a cap on how many cells show, the image size and the item type, and it reports selection
 * changes back to the parent callback along with its block index. Subclasses set showAll or the
 * image size, then call isMoreItem, bindPreview, toggleSelection or selectFromHere from their bind
 * and click code. getItemCount and isMoreItem both read itemCount, which is counted once in the
 * constructor, so later changes to the list's size don't reach them.
 */
package com.seldetor.trace.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.seldetor.core.utils.ViewHelper;
import com.seldetor.trace.activity.DispatcherActivity;
import com.seldetor.trace.fragment.GridFragment;
import com.seldetor.trace.model.ExportManager;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.utils.ClipBoard;
import com.seldetor.trace.utils.ListUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.SafHelper;
import com.ixvomex.trace_wechat.R;

import java.io.File;
import java.util.List;

public abstract class BaseItemAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context context;
    protected BlockAdapter callback;

    /**
     * Cap on the cells shown while showAll is false; the last of these cells becomes the "more"
     * cell.
     */
    protected int maxVisibleCount = 12;
    protected int imageWidth;
    protected int imageHeight;
    protected boolean showAll;
    protected int itemType;

    protected List<Item> items;
    protected ExportManager exportManager;
    /**
     * Position of this adapter's block within the parent, passed back to refreshCheckbox.
     */
    protected final int index;
    private final int itemCount;

    public BaseItemAdapter(Context context, BlockAdapter callback, List<Item> items, int index, int type) {
        this.context = context;
        this.callback = callback;
        this.itemType = type;
        this.items = items;
        this.index = index;
        exportManager = ExportManager.getInstance();
        // Fixed at construction; getItemCount and isMoreItem use this snapshot rather than
        // items.size().
        itemCount = ListUtils.size(items);
    }

    protected boolean isMoreItem(int position) {
        if (showAll) {
            return false;
        }

        // With 20 items and a cap of 12, position 11 is the more cell; with 12 or fewer items no
        // cell is.
        return itemCount > maxVisibleCount && position == maxVisibleCount - 1;
    }

    public void notifyChanged() {
        callback.refreshCheckbox(index);
    }

    @Override
    public int getItemCount() {
        int count;
        if (showAll) {
            count = itemCount;
        } else {
            // Example: 20 items give 12 cells, and 5 items give 5.
            count = itemCount > maxVisibleCount ? maxVisibleCount : itemCount;
        }

        return count;
    }

    protected void bindPreview(ImageView icon, TextView count, int position) {
        // Loads the item after this position into the more cell's icon, using a Uri load for SAF
        // paths and a File load for other paths.
        if (position < items.size() - 2) {
            Item next = items.get(position + 1);
            if (SafHelper.getInstance().isSafUri(next.path)) {
                Glide.with(context).load(Uri.parse(next.path))
                        .apply(new RequestOptions().centerCrop().override(imageWidth, imageHeight).dontTransform())
                        .into(icon);
            } else {
                File preview = new File(next.path);
                Glide.with(context).load(preview)
                        .apply(new RequestOptions().centerCrop().override(imageWidth, imageHeight).dontTransform())
                        .into(icon);
            }
        }
        // With 20 items and a cap of 12 the counter reads +9, because the more cell itself takes
        // the place of one hidden item.
        ViewHelper.setText(count, "+" + (items.size() - maxVisibleCount + 1));
    }

    public void openFileList() {
        // Items are passed through the static ClipBoard.items list, not through the intent, and
        // this call appends to that list without clearing it first.
        ClipBoard.items.addAll(items);
        Bundle extra = new Bundle();
        extra.putInt("type", itemType);
        Intent intent = new Intent(context, DispatcherActivity.class);
        intent.putExtra("f_name", GridFragment.class.getName());
        intent.putExtra("f_args", extra);
        context.startActivity(intent);
    }

    public void toggleSelection(RecyclerView.ViewHolder holder, Item item, View checkbox, View tips) {
        // The new state is the inverse of the checkbox view's current state, and it is then copied
        // into the item.
        boolean selected = !checkbox.isSelected();
        item.selected = selected;
        checkbox.setSelected(selected);
        // View type 1 selects every item from this position to the end
        if (holder.getItemViewType() == 1) {
            // The holder's layout position is the start index in items; each later item gets the
            // same state and is reported to the callback one at a time.
            int from = holder.getLayoutPosition();
            int count = items.size();
            for (int i = from; i < count; i++) {
                Item child = items.get(i);
                child.selected = item.selected;
                callback.onItemChosen(child);
            }
        } else {
            callback.onItemChosen(item);
        }

        ViewHelper.setVisibility(tips, item.selected);
        // refreshCheckbox lets the parent update its block-level checkbox for this index.
        notifyChanged();
    }

    public void selectFromHere(View itemView) {
        // Does nothing unless Preferences reports the permission as granted.
        if (!Preferences.getInstance().isPermissionGranted()) {
            return;
        }

        // Relies on the bind code having stored the holder under item_tag_holder and the Item as
        // the view's plain tag.
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) itemView.getTag(R.id.item_tag_holder);
        Item item = (Item) itemView.getTag();
        item.selected = true;
        if (holder.getItemViewType() == 1) {
            int count = items.size();
            for (int i = holder.getLayoutPosition(); i < count; i++) {
                Item child = items.get(i);
                child.selected = true;
                callback.onItemChosen(child);
            }
        } else {
            callback.onItemChosen(item);
        }

        // Unlike toggleSelection, this only ever selects, and it also calls onRefresh on the
        // parent.
        callback.refreshCheckbox(index);
        callback.onRefresh();
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull VH holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

}
