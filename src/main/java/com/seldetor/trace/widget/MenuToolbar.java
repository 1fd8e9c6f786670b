/*
 * Shows a menu as one row of grid cells with at most spanCount columns; when the visible items
 * outnumber spanCount, a more item opens a popup list. The constructor reads the item text colour
 * and inflates the RecyclerView, leaving the toolbar GONE. inflateMenu fills the lazily created
 * MenuBuilder and calls update, which re-adds the more item if needed, refreshes MenuAdapter,
 * rebuilds the popup and resets the grid's column count. Clicks on cells and popup rows go to the
 * OnMenuItemClickListener, which should be set before cells are created.
 */
package com.seldetor.trace.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.recyclerview.NpaGridLayoutManager;
import com.seldetor.trace.widget.recyclerview.wrapper.WrapperAdapter;
import com.ixvomex.trace_wechat.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("RestrictedApi")
public class MenuToolbar extends LinearLayout {
    /**
     * Holds the cells. Its adapter is wrapped in a WrapperAdapter, and its layout manager is
     * replaced on every update.
     */
    private RecyclerView recyclerView;
    private MenuInflater menuInflater;
    private MenuBuilder menu;
    private ListPopupWindow overflowPopup;

    private OnMenuItemClickListener menuItemClickListener;

    private MenuAdapter adapter;

    /**
     * Maximum number of cells shown; a change takes effect at the next update.
     */
    private int spanCount = 6;

    private int itemTextColor;

    public MenuToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setupViews() {
        // Starts hidden; nothing in this class makes it visible.
        setVisibility(GONE);
        setGravity(Gravity.CENTER_HORIZONTAL);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.toolbar, this, true);
        recyclerView = view.findViewById(R.id.toolbar_menu);
        recyclerView.setHasFixedSize(true);
        // getMenu creates the MenuBuilder here if needed, so the adapter and later updates share
        // one menu instance.
        adapter = new MenuAdapter(getMenu());
        WrapperAdapter wrapperAdapter = new WrapperAdapter(adapter);
        recyclerView.setAdapter(wrapperAdapter);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.MenuToolbar);
        // Reads index 0 of the MenuToolbar styleable. TRANSPARENT is the default and means the
        // titles keep the layout's colour, as applyTitleColor checks.
        itemTextColor = array.getColor(0, Color.TRANSPARENT);
        array.recycle();
    }

    private MenuInflater getMenuInflater() {
        if (menuInflater == null) {
            menuInflater = new SupportMenuInflater(getContext());
        }
        return menuInflater;
    }

    private void setupOverflowPopup() {
        final List<MenuItem> items;
        // Read after update has added the more item, so the entries at index spanCount and beyond
        // form the popup list. With 9 visible entries and spanCount 6, the popup lists indices 6
        // to 8.
        ArrayList<MenuItemImpl> visibleItems = menu.getVisibleItems();
        int size = visibleItems.size();
        items = new ArrayList<>(size - spanCount + 1);
        for (int i = spanCount; i < size; i++) {
            items.add(visibleItems.get(i));
        }

        overflowPopup = new ListPopupWindow(getContext());
        overflowPopup.setModal(true);
        overflowPopup.setWidth(400);

        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, items);
        overflowPopup.setAdapter(adapter);
        overflowPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Dismisses the popup first, then hands over the item picked from the captured
                // list; menuItemClickListener must be set by then.
                overflowPopup.dismiss();
                menuItemClickListener.onMenuItemClick(items.get(i));
            }
        });
    }

    public void inflateMenu(@MenuRes int menuRes) {
        getMenuInflater().inflate(menuRes, getMenu());
        // update removes and re-adds the more item, so inflating several menus in turn still
        // leaves a single more item.
        update();
    }

    public MenuBuilder getMenu() {
        if (this.menu == null) {
            this.menu = new MenuBuilder(getContext());
        }
        return this.menu;
    }

    public void setItemVisible(int id, boolean visible) {
        MenuItem item = getMenu().findItem(id);
        if (item != null) {
            // Only the item's flag changes; the cells and the popup reflect it after the next
            // update call.
            item.setVisible(visible);
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setSpanCount(int count) {
        this.spanCount = count;
    }

    public void update() {
        if (this.menu == null) {
            return;
        }

        // Dropping the old more item first keeps size a count of real items only. Otherwise each
        // update would count the previous more item and could add another overflow.
        if (this.menu.findItem(R.id.action_more) != null) {
            this.menu.removeItem(R.id.action_more);
        }
        int size = this.menu.getVisibleItems().size();
        if (size == 0) {
            return;
        }

        // Example with spanCount 6: 8 real items add a more item with order 5, while 4 items add
        // nothing.
        if (size > spanCount && this.menu.findItem(R.id.action_more) == null) {
            //"更多"按钮
            MenuItem item = this.menu.add(0, R.id.action_more, spanCount - 1, getResources().getString((R.string.more)));
            //"更多"按钮显示图标
            item.setIcon(R.drawable.ic_more);
        }

        adapter.updateItems(this.menu);

        LinearLayout.LayoutParams lps = (LayoutParams) recyclerView.getLayoutParams();

        // The column count is min(size, spanCount). 3 items give 3 columns, while 8 items give 6
        // columns and also rebuild the popup.
        int count = size;
        if (count > spanCount) {
            setupOverflowPopup();
            count = spanCount;
        }
        // Tools.getScreenWidth sets the row's width, and the params object is modified in place.
        lps.width = Tools.getScreenWidth();
        lps.height = LayoutParams.MATCH_PARENT;

        NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getContext(), count);
        recyclerView.setLayoutManager(layoutManager);
    }

    public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        setupViews();
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        private ArrayList<MenuItemImpl> items;

        public MenuAdapter(MenuBuilder menu) {
            if (menu != null) {
                this.items = menu.getVisibleItems();
            }
        }

        public void updateItems(MenuBuilder menu) {
            if (menu != null) {
                this.items = menu.getVisibleItems();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            MenuItem item = items.get(position);
            holder.itemView.setTag(item);
            holder.titleView.setText(item.getTitle());
            holder.iconView.setImageDrawable(item.getIcon());
            // Links the item to this cell's view; the tag set above is how the click handler gets
            // the item back.
            item.setActionView(holder.itemView);
        }

        @Override
        public int getItemCount() {
            // Caps the cell count at spanCount, so items beyond it are reachable only through the
            // popup. A null items list gives zero cells.
            return items != null ? (items.size() <= spanCount ? items.size() : spanCount) : 0;
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbar_item, null);
            view.setMinimumHeight(parent.getHeight());
            return new MenuViewHolder(view);
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public ImageView iconView;

            public MenuViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.ti_title);
                iconView = itemView.findViewById(R.id.ti_icon);
                applyTitleColor();
                // The click handler is attached only if a listener exists when the holder is
                // created; holders built earlier stay unclickable.
                if (menuItemClickListener != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final MenuItem item = (MenuItem) v.getTag();
                            final boolean moreButton = item.getItemId() == R.id.action_more;
                            if (moreButton) {
                                // Anchors the popup to the tapped cell. overflowPopup is built by
                                // update only when the items exceed spanCount.
                                overflowPopup.setAnchorView(v);
                                overflowPopup.show();
                            } else {
                                menuItemClickListener.onMenuItemClick(item);
                            }
                        }
                    });
                }
            }

            private void applyTitleColor() {
                // TRANSPARENT is the sentinel meaning no colour was given in the attributes.
                if (itemTextColor != Color.TRANSPARENT) {
                    titleView.setTextColor(itemTextColor);
                }
            }
        }
    }
}
