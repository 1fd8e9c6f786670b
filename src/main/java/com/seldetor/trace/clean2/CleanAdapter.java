/*
 * Shows clean-up categories in a RecyclerView as group headers that expand into file rows. Group
 * rows use the item_clean layout and file rows use item_clean_sub, told apart by CleanItem.group.
 * One click listener handles every row and checkbox. Checkbox taps flip the item's selection and
 * report its size to the SelectionListener, header taps insert or remove up to 12 file rows after
 * the header, and file-row taps open the file. The adapter edits the caller's list in place and
 * issues the matching notify calls.
 */
package com.seldetor.trace.clean2;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.model.CleanItem;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.ListUtils;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

import java.io.File;
import java.util.List;

/**
 * 清理界面列表适配器
 */

public class CleanAdapter extends RecyclerView.Adapter<CleanAdapter.ItemHolder> {

    /**
     * Caller's list, edited in place as rows are inserted and removed.
     */
    private final List<CleanItem> items;
    private final Context context;
    private SelectionListener selectionListener;

    public CleanAdapter(Context context, List<CleanItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are view type 0 and file rows type 1, and onCreateViewHolder picks the layout
        // from this.
        CleanItem item = items.get(position);
        if (!item.group) {
            return 1;
        } else {
            return 0;
        }
    }

    public void addItem(CleanItem item) {
        // Appends at the current end, so pos equals the item's index.
        insertItem(item, items.size());
    }

    public void insertItem(CleanItem item, int pos) {
        item.pos = pos;
        items.add(item);
        notifyItemInserted(pos);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        final CleanItem item = items.get(position);
        // The item and holder are stored as tags so the shared clickListener can find them from
        // the clicked view.
        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(clickListener);
        holder.title.setText(item.title);
        holder.size.setText(Tools.getFileSize(item.size));
        // The subtitle and checkbox state are bound only for headers, and a selected header also
        // hides its progress view.
        if (item.group) {
            holder.subTitle.setText(item.subTitle);
            holder.checkbox.setSelected(item.selected);
            if (item.selected) {
                holder.progress.setVisibility(View.GONE);
            }
        }
        // findViewById returns null when the inflated layout lacks the view, so the checkbox may
        // be absent on some rows.
        if (holder.checkbox != null) {
            holder.checkbox.setTag(item);
            holder.checkbox.setTag(R.id.item_tag_holder, holder);
            holder.checkbox.setOnClickListener(clickListener);
        }

    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.item_clean : R.layout.item_clean_sub;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ItemHolder(view);
    }

    public void removeItem(CleanItem item) {
        int pos = items.indexOf(item);
        if (pos < items.size()) {
            items.remove(item);
            notifyItemRemoved(pos);
        }
    }

    public void removeGroup(CleanItem item) {
        // Removes the header plus its expanded rows, at most one per path up to the 12 shown,
        // starting at the header's index. For example, 3 shown paths remove 4 rows.
        int pos = items.indexOf(item);
        int size = Math.min(ListUtils.size(item.paths), 12) + 1;
        int removed = 0;
        for (int i = 0; i < size; i++) {
            // A later group header stops further removals, so a collapsed group removes only its
            // own header.
            if (pos < items.size() && (i == 0 || !items.get(pos).group)) {
                items.remove(pos);
                removed++;
            }
        }
        notifyItemRangeRemoved(pos, removed);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ItemHolder holder = (ItemHolder) v.getTag(R.id.item_tag_holder);
            final CleanItem item = (CleanItem) v.getTag();
            if (v.getId() == R.id.checkbox) {
                // The new state is the opposite of what the checkbox shows. The listener gets the
                // item's size with it, so it can add or subtract that amount.
                item.selected = !holder.checkbox.isSelected();
                holder.checkbox.setSelected(item.selected);
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(item.size, item.selected);
                }
            } else {
                if (item.group) {
                    int size = ListUtils.size(item.paths);
                    // expand flips on every header tap, and the branch below follows its new
                    // value.
                    item.expand = !item.expand;
                    int pos = items.indexOf(item);
                    if (item.expand) {
                        pos += 1;
                        int added = 0;
                        // at most 12 sub items are shown per group
                        for (int i = 0; i < size; i++) {
                            if (i >= 12) {
                                break;
                            }
                            CleanItem sub = new CleanItem();
                            sub.group = false;
                            // Each file row keeps the header's pos rather than its own index.
                            sub.pos = item.pos;
                            String path = item.paths.get(i);
                            // SAF URIs are resolved through SafDocument, and a row whose URI
                            // cannot be resolved is skipped; plain paths read name and size from
                            // File. With 15 paths and one unresolved among the first 12, 11 rows
                            // are inserted.
                            if (SafHelper.getInstance().isSafUri(path)) {
                                SafDocument safDocument = SafDocument.fromUri(context, Uri.parse(path));
                                if (safDocument.getUri() == null) {
                                    continue;
                                }
                                sub.title = safDocument.getName();
                                sub.path = safDocument.getUri().toString();
                                sub.size = safDocument.length();
                            } else {
                                File file = new File(path);
                                sub.title = file.getName();
                                sub.path = file.getPath();
                                sub.size = file.length();
                            }

                            // added counts only inserted rows, so skipped paths leave no gap after
                            // the header.
                            items.add(pos + added++, sub);
                        }

                        notifyItemRangeInserted(pos, added);
                    } else {
                        // Collapsing removes the sub rows right after the header, at most 12 as in
                        // the expansion, and stops early at the next group or the end of the list.
                        int next = pos + 1;
                        int removed = 0;
                        for (int i = 0; i < size; i++) {
                            if (next < items.size() && i < 12 && !items.get(next).group) {
                                items.remove(next);
                                removed++;
                            } else {
                                break;
                            }
                        }
                        notifyItemRangeRemoved(next, removed);
                    }
                } else {
                    // A tap on a file row opens its path through Tools.openFile.
                    Tools.openFile(context, item.path, null);
                }
            }
        }
    };

    /**
     * Holds the row views; a field is null where the inflated layout has no view with that id.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subTitle;
        public TextView size;
        public ImageView checkbox;
        public View progress;

        public ItemHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_image);
            title = (TextView) itemView.findViewById(R.id.title);
            subTitle = (TextView) itemView.findViewById(R.id.sub_title);
            size = (TextView) itemView.findViewById(R.id.size);
            checkbox = (ImageView) itemView.findViewById(R.id.checkbox);
            progress = itemView.findViewById(R.id.progress);
        }
    }

    /**
     * Told of each checkbox change, with the item's size and its new selected state.
     */
    public interface SelectionListener {
        void onSelectionChanged(long size, boolean selected);
    }
}
