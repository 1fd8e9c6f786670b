/*
 * Shows a dialog for editing the filter groups of one tab and saves them when the user confirms.
 * newInstance puts the tab number in the arguments. onCreateDialog builds the list dialog with
 * onConfirm as its callback, and onActivityCreated then wires a vertical list of groups into the
 * dialog's custom view. Each group row holds a three-column grid of items, and item clicks change
 * the shared Filters object from FilterManager in place. onConfirm writes that object to disk for
 * the tab and posts a FILTER_CURRENT_PAGE event so listeners can reapply it.
 */
package com.seldetor.trace.filter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ktx.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.trace.action.ValueCallback;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.model.Filters;
import com.seldetor.trace.model.Range;
import com.seldetor.trace.widget.recyclerview.NpaGridLayoutManager;
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;

public class FilterDialogFragment extends DialogFragment {
    /**
     * Built in onActivityCreated, so it stays null until the dialog's list has been wired.
     */
    private FilterGroupAdapter groupAdapter;

    /**
     * The tab number is stored under "type", and onConfirm and onActivityCreated read it back from
     * the arguments, so the fragment should be created through this method.
     */
    public static FilterDialogFragment newInstance(int tab) {
        FilterDialogFragment dialog = new FilterDialogFragment();
        Bundle data = new Bundle();
        data.putInt("type", tab);
        dialog.setArguments(data);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Saves the adapter's Filters, which is the same instance FilterManager caches for the tab,
     * then posts the event; the callback argument is ignored.
     */
    private void onConfirm(Object anything) {
        FilterManager.getInstance().saveFilters(getArguments().getInt("type"), groupAdapter.filters);
        EventBus.getDefault().post(new EventMessage(ActionType.FILTER_CURRENT_PAGE));
    }

    private RecyclerView recyclerView;

    /**
     * The list lives in the dialog's custom view, so it can be found only after onCreateDialog
     * has built the dialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MaterialDialog dialog = (MaterialDialog) getDialog();
        groupAdapter = new FilterGroupAdapter(getContext(), getArguments().getInt("type"));
        recyclerView = DialogCustomViewExtKt.getCustomView(dialog).findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        recyclerView.setAdapter(groupAdapter);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogHelper builds the dialog around a custom list view, and its confirm callback
        // routes to onConfirm.
        return DialogHelper.getShared().showListDialog(getActivity(), o -> onConfirm(o));
    }

    /**
     * Outer list with one row per filter group; each row nests its own grid of items.
     */
    private static class FilterGroupAdapter extends RecyclerView.Adapter<FilterGroupAdapter.FilterGroupHolder> {
        public Filters filters;
        private final Context context;

        public FilterGroupAdapter(Context context, int tab) {
            this.context = context;
            // Takes the cached Filters for the tab, which is loaded or built on first use, so
            // edits made through this adapter change the cached object directly.
            filters = FilterManager.getInstance().getFilters(tab);
        }

        @Override
        public void onBindViewHolder(@NonNull FilterGroupHolder holder, int position) {
            // Rows follow the index order of filters.data through valueAt.
            Filters.Filter filter = filters.data.valueAt(position);
            // A group with empty text shows no title, and a reused row that has a title is made
            // visible again.
            if (TextUtils.isEmpty(filter.text)) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(filter.text);
            }
            // A fresh item adapter is created on every bind; swapAdapter with true removes and
            // recycles the grid's old item views so they are not shown for the new group.
            FilterItemAdapter adapter = new FilterItemAdapter(context, filter);
            holder.itemList.swapAdapter(adapter, true);
            // The layout manager is set once per holder as a three-column grid, and recycling
            // children on detach lets the nested grid return its views to the pool when the row is
            // detached.
            if (holder.itemList.getLayoutManager() == null) {
                LinearLayoutManager layoutManager = new NpaGridLayoutManager(context, 3);
                layoutManager.setRecycleChildrenOnDetach(true);
                holder.itemList.setLayoutManager(layoutManager);
            }
        }

        @NonNull
        @Override
        public FilterGroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView =  LayoutInflater.from(context).inflate(com.ixvomex.trace_wechat.R.layout.list_item_filters, parent, false);
            return new FilterGroupHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when no Filters or group map was loaded.
            return filters != null && filters.data != null ? filters.data.size() : 0;
        }

        public class FilterGroupHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public RecyclerView itemList;

            public FilterGroupHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(com.ixvomex.trace_wechat.R.id.title);
                itemList = itemView.findViewById(com.ixvomex.trace_wechat.R.id.item_recycler_view);
                itemList.setHasFixedSize(true);
            }
        }
    }

    /**
     * Inner grid of the items in one group; clicks change the FilterItem objects themselves.
     */
    private static class FilterItemAdapter extends RecyclerView.Adapter<FilterItemAdapter.FilterItemHolder> {
        private final Filters.Filter filter;
        private final Context context;

        public FilterItemAdapter(Context context, Filters.Filter filter) {
            this.context = context;
            this.filter = filter;
        }

        @Override
        public int getItemCount() {
            return filter.data.size();
        }

        @Override
        public void onBindViewHolder(@NonNull FilterItemHolder holder, int position) {
            Filters.FilterItem item = filter.data.valueAt(position);
            // A null item leaves the view as it was previously bound.
            if (item == null) return;
            // The tag carries the item to onItemClicked, so the click handler does not need the
            // position.
            holder.itemView.setTag(item);
            // The selected state shows whether the item is checked.
            holder.label.setSelected(item.check);
            holder.label.setText(item.text);
        }

        @NonNull
        @Override
        public FilterItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView =  LayoutInflater.from(parent.getContext()).inflate(com.ixvomex.trace_wechat.R.layout.list_item_filter, parent, false);
            return new FilterItemHolder(itemView);
        }

        public class FilterItemHolder extends RecyclerView.ViewHolder {
            public TextView label;

            public FilterItemHolder(@NonNull View itemView) {
                super(itemView);
                label = itemView.findViewById(com.ixvomex.trace_wechat.R.id.title);
                itemView.setOnClickListener(v -> onItemClicked(v));
            }

            private void onItemClicked(View v) {
                // Mode 0 allows one selection: every item is cleared and the grid is rebound
                // before the clicked item is toggled.
                if (filter.mode == 0) {
                    filter.clearSelected();
                    notifyDataSetChanged();
                }
                final Filters.FilterItem item = (Filters.FilterItem) v.getTag();
                Analytics.getInstance().onEventWithParam("toggle_filter_item", item.text);
                // The view's selected state takes the value that toggle returns.
                v.setSelected(item.toggle());
                // An item holding a Range also opens a range editor; the chosen range replaces
                // item.value and is persisted by onConfirm.
                if (item.value instanceof Range) {
                    DialogHelper.getShared().showRangeDialog(context, (Range) item.value, new ValueCallback<Range>() {
                        @Override
                        public void onValue(Range newValue) {
                            item.value = newValue;
                        }
                    });
                }
            }
        }
    }
}
