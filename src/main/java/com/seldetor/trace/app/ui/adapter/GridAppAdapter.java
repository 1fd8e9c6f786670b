/*
 * Grid variant of AppAdapter: it inflates the grid item layout, reuses the base binding for icon
 * and name, and forwards taps on a view with id item_content to an optional
 * OnGridItemClickListener.
 */
package com.seldetor.trace.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.trace.app.model.AppEntity;
import com.ixvomex.trace_wechat.R;

import java.util.ArrayList;

public class GridAppAdapter extends AppAdapter {
    private OnGridItemClickListener listener;

    public GridAppAdapter(Context context) {
        super(context);
        this.items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_manage_grid_item, parent, false);
        GridViewHolder holder = new GridViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(OnGridItemClickListener listener) {
        this.listener = listener;
    }

    public class GridViewHolder extends AppViewHolder {
        public GridViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onClick(View v) {
        AppEntity entity = (AppEntity) v.getTag();
        // Only a view with id item_content is handled; the entity comes from the tag set in
        // AppAdapter.onBindViewHolder, and without a listener the tap does nothing.
        switch (v.getId()) {
            case R.id.item_content:
                if (listener != null) {
                    listener.onItemClick(v, entity);
                }
                break;
        }
    }

    /**
     * Recycler的GridItem点击事件监听器
     */
    public interface OnGridItemClickListener {
        /**
         * 当Grid被点击
         *
         * @param itemView view
         * @param entity   item
         */
        void onItemClick(View itemView, AppEntity entity);
    }
}
