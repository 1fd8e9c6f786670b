/*
 * List variant of AppAdapter: each row shows icon and name from the base class, plus version and
 * package text unless brief mode is on, and has an overflow button. One onClick handles all three
 * tagged views by id. The icon and row body go to OnListItemClickListener, and the overflow button
 * opens a popup menu whose choices go to OnMenuActionListener. Both listeners are optional and set
 * after construction.
 */
package com.seldetor.trace.app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.seldetor.trace.app.model.AppEntity;
import com.ixvomex.trace_wechat.R;

import java.lang.reflect.Field;

public class ListAppAdapter extends AppAdapter {
    /**
     * Fixed at construction; true hides the version and package lines.
     */
    private boolean briefMode;
    private OnListItemClickListener clickListener;
    private OnMenuActionListener menuListener;

    public ListAppAdapter(Context context, boolean briefMode) {
        super(context);
        this.briefMode = briefMode;
    }

    /**
     * 强制显示菜单图标
     */
    @SuppressLint("RestrictedApi")
    private void forceShowMenuIcons(PopupMenu popMenu) {
        try {
            // PopupMenu has no public switch for icons, so its private mPopup helper is read by
            // reflection; any failure is printed and the menu shows without icons.
            Field mPopup = popMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            ((MenuPopupHelper) mPopup.get(popMenu)).setForceShowIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 菜单项点击事件
     */
    private boolean onMenuItemSelected(AppEntity entity, MenuItem item) {
        // Passes the raw menu item id, which the fragment matches against pop_detail and
        // pop_share.
        if (menuListener != null) {
            menuListener.onMenuAction(item.getItemId(), entity);
        }
        // Returning false reports the click as not consumed.
        return false;
    }

    /**
     * 显示弹出式快捷菜单
     */
    private void showPopupMenu(View view, final AppEntity entity) {
        // View当前PopupMenu显示的相对View的位置
        PopupMenu popupMenu = new PopupMenu(context, view);
        // menu布局
        popupMenu.getMenuInflater().inflate(R.menu.pop_menu_app, popupMenu.getMenu());
        // menu的item点击事件
        popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(entity, menuItem));
        // Applied before show() so the displayed popup uses it.
        forceShowMenuIcons(popupMenu);
        popupMenu.show();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holderInput, int position) {
        // The base call binds icon, name and the row click; this method adds the icon and overflow
        // listeners.
        super.onBindViewHolder(holderInput, position);

        //填充数据
        final AppEntity entity = items.get(position);
        if (entity == null) {
            return;
        }

        // The cast holds because onCreateViewHolder only creates ListViewHolder.
        ListViewHolder holder = (ListViewHolder) holderInput;
        holder.icon.setOnClickListener(this);
        holder.icon.setTag(entity);

        // Visibility is set on every bind because holders are recycled between rows; e.g. version
        // name 2.1 shows as "(2.1)".
        holder.versionText.setVisibility(!briefMode ? View.VISIBLE : View.GONE);
        holder.packageText.setVisibility(!briefMode ? View.VISIBLE : View.GONE);
        if (!briefMode) {
            holder.versionText.setText("(" + entity.getVersionName() + ")");
            holder.packageText.setText(entity.getPackageName());
        }

        holder.overflowButton.setOnClickListener(this);
        holder.overflowButton.setTag(entity);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_manage_list_item, parent, false);
        ListViewHolder holder = new ListViewHolder(v);
        return holder;
    }

    public class ListViewHolder extends AppViewHolder {
        public LinearLayout infoLayout;
        public ImageView overflowButton;
        public TextView versionText;
        public TextView packageText;

        public ListViewHolder(View itemView) {
            super(itemView);
            infoLayout = itemView.findViewById(R.id.app_info_ll);
            overflowButton = itemView.findViewById(R.id.item_over_flow);
            versionText = itemView.findViewById(R.id.app_version_tv);
            packageText = itemView.findViewById(R.id.app_package_name_tv);
        }
    }

    public void setOnItemClickListener(OnListItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setMenuListener(OnMenuActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(View v) {
        final AppEntity entity = (AppEntity) v.getTag();
        // The entity is read from the tag set during binding; a row body tap reaches onItemClick
        // only when the clicked view's id is item_content.
        switch (v.getId()) {
            case R.id.app_icon:
                //点击icon
                if (clickListener != null) {
                    clickListener.onIconClick(v, entity);
                }
                break;

            case R.id.item_content:
                //点击Item主体
                if (clickListener != null) {
                    clickListener.onItemClick(v, entity);
                }
                break;

            case R.id.item_over_flow:
                //点击更多
                showPopupMenu(v, entity);
                break;
        }
    }

    public interface OnMenuActionListener {
        /**
         * 菜单项点击事件监听器
         *
         * @param item   菜单项id
         * @param entity item
         */
        void onMenuAction(int item, AppEntity entity);
    }

    /**
     * Recycler的ListItem点击事件监听器
     */
    public interface OnListItemClickListener {
        /**
         * 当列表项被点击
         *
         * @param itemView view
         * @param entity   item
         */
        void onItemClick(View itemView, AppEntity entity);

        /**
         * 当图标被点击
         *
         * @param itemView view
         * @param entity   item
         */
        void onIconClick(View itemView, AppEntity entity);
    }

}
