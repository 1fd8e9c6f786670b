/*
 * Lets the user reorder tabs by long-press dragging them in a four-column grid, and saves the new
 * order to preferences. initViews copies the tab ids into tabIds and keeps a snapshot in
 * originalTabIds. The ItemTouchHelper callback moves entries in tabIds as cells are dragged, and
 * the adapter binds from that same list. When isLazyLoad is queried and the order differs from the
 * snapshot, the list's string form is stored under "tabs".
 */
package com.seldetor.trace.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.ktx.R;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.core.ui.BaseFragment;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.utils.Preferences;
import com.seldetor.trace.utils.Tools;
import com.seldetor.trace.widget.recyclerview.NpaGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class CustomTabFragment extends BaseFragment {
    private RecyclerView tabRecyclerView;
    private TabAdapter tabAdapter;
    private List<Integer> tabIds = new ArrayList<>();
    /**
     * Filled once in initViews and never updated after a save, so each later isLazyLoad call with
     * a changed order writes again.
     */
    private final List<Integer> originalTabIds = new ArrayList<>();

    @Override
    protected void initViews(View view) {
        // Copied so that drags reorder this fragment's own list, not the one Tools returns.
        tabIds = new ArrayList<>(Tools.getTabIds());
        originalTabIds.addAll(tabIds);
        tabRecyclerView = view.findViewById(R.id.recycler_view);
        tabRecyclerView.setLayoutManager(new NpaGridLayoutManager(getContext(), 4));
        // The adapter holds the same list instance as tabIds, so the moves in onMove are exactly
        // what it binds.
        tabRecyclerView.setAdapter(tabAdapter = new TabAdapter(getContext(), tabIds));
        new ItemTouchHelper(itemTouchCallback).attachToRecyclerView(tabRecyclerView);
    }

    @Override
    public boolean isLazyLoad() {
        // List equality compares element by element in order. Any drag that leaves a different
        // sequence triggers a save, while dragging a tab away and back again does not.
        if (!originalTabIds.equals(tabIds)) {
            LogUtils.d("最新排序：" + tabIds);
            // Stored in List.toString form, for example [3, 1, 2].
            Preferences.getInstance().putString("tabs", tabIds.toString());
        }
        return super.isLazyLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.ixvomex.trace_wechat.R.layout.fragment_custom_tab, container, false);
    }

    private final ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // All four drag directions are allowed because the tabs sit in a grid. Swipe flags are
            // 0, so ItemTouchHelper never swipes an item away.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolderFrom, RecyclerView.ViewHolder viewHolderTo) {
            final int fromPosition = viewHolderFrom.getAdapterPosition();
            final int toPosition = viewHolderTo.getAdapterPosition();

            // Each step moves the entry as the adapter is told. With [A, B, C], dragging A onto C
            // gives [B, C, A].
            tabAdapter.notifyItemMoved(viewHolderFrom.getAdapterPosition(), viewHolderTo.getAdapterPosition());
            // remove returns the dragged entry, which add reinserts at the target. With [A, B, C],
            // moving from 2 to 0 gives [C, A, B].
            tabIds.add(toPosition, tabIds.remove(fromPosition));

            return true;
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
    };

    /**
     * Binds each tab id to its label from Tools.getTabText. It holds the fragment's list by
     * reference, so it sees the moves without copying.
     */
    private static class TabAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final List<Integer> tabList;

        public TabAdapter(Context context, List<Integer> tabList) {
            this.context = context;
            this.tabList = tabList;
        }

        @Override
        public int getItemCount() {
            return tabList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TabViewHolder) holder).titleView.setText(Tools.getTabText(context, tabList.get(position)));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(com.ixvomex.trace_wechat.R.layout.item_custom_tab, parent, false);
            return new TabViewHolder(view);
        }

        private class TabViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            public TabViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(com.ixvomex.trace_wechat.R.id.tab_tv);
            }
        }
    }
}
