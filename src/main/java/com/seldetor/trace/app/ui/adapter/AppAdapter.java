/*
 * Base RecyclerView adapter for app entries: it owns the item list and binds the icon (via Glide)
 * and name shared by both layouts. It tags each item view with its entity so subclasses can
 * recover it in onClick. Subclasses supply the view holder and click handling; data arrives
 * through the two update methods.
 */
package com.seldetor.trace.app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.seldetor.trace.app.model.AppEntity;
import com.ixvomex.trace_wechat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView的适配器
 */
public abstract class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> implements
        View.OnClickListener {
    protected List<AppEntity> items;
    protected Context context;

    public AppAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // A null entry leaves the holder showing whatever it was bound to before.
        AppEntity entity = items.get(position);
        if (entity == null) {
            return;
        }
        if (entity.getAppIcon() != null) {
            Glide.with(context).load(entity.getAppIcon()).into(holder.icon);
        }
        holder.nameLabel.setText(entity.getAppName());

        // The adapter itself is the click listener; the tag carries the entity to the subclass's
        // onClick.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(entity);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 更新列表数据
     *
     * @param l l
     */
    public void update(List<AppEntity> l) {
        // The first fill animates as a range insert, e.g. 30 apps give notifyItemRangeInserted(0,
        // 30); later fills replace everything and redraw the whole list.
        if (items.isEmpty()) {
            items.addAll(l);
            notifyItemRangeInserted(0, l.size());
            return;
        }

        items.clear();
        items.addAll(l);
        notifyDataSetChanged();
    }

    public void update(AppEntity entity) {
        // Finds the old element by AppEntity.equals and puts the new object into the same slot; an
        // entity not in the list is ignored.
        int idx = items.indexOf(entity);
        if (idx < 0) {
            return;
        }
        items.remove(idx);
        items.add(idx, entity);
        notifyDataSetChanged();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView nameLabel;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            nameLabel = itemView.findViewById(R.id.app_name_tv);
        }
    }
}
