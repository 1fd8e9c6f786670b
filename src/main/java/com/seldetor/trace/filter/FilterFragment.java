/*
 * Shows a dialog of filter groups for one list type and saves the choices when OK is pressed. The
 * type is stored in the arguments by newInstance. It is read both by the adapter, which loads the
 * current Filters from FilterManager, and by the OK callback, which saves the adapter's Filters
 * back and posts FILTER_CURRENT_PAGE through EventBus. Each group row holds its own three-column
 * grid of items. Tapping an item toggles it, first clearing all items when the group is single
 * choice, and opens a range picker when the item's value is a Range.
 */
package com.seldetor.trace.filter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.trace.analytics.Analytics;
import com.seldetor.trace.callback.ValueCallback;
import com.seldetor.trace.dialog.DialogHelper;
import com.seldetor.trace.event.BusEvent;
import com.seldetor.trace.event.EventType;
import com.seldetor.trace.model.Filters;
import com.seldetor.trace.model.Range;
import com.seldetor.trace.widget.recyclerview.NpaGridLayoutManager;
import com.seldetor.trace.widget.recyclerview.NpaLinearLayoutManager;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;

public class FilterFragment extends DialogFragment {

    private FilterGroupAdapter adapter;
    private RecyclerView itemList;

    /**
     * Use this rather than the constructor: onActivityCreated and the OK callback both read the
     * type from the arguments set here.
     */
    public static FilterFragment newInstance(int type) {
        FilterFragment fragment = new FilterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.customView(R.layout.fragment_list, false)
                .a(false)
                .c(R.string.ok).a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Saves adapter.filters, the object whose Filter entries the item adapters
                        // edited, so toggles and picked ranges made in the dialog are what gets
                        // stored.
                        FilterManager.getInstance().saveFilters(getArguments().getInt("type"), adapter.filters);
                        EventBus.a().d(new BusEvent(EventType.FILTER_CURRENT_PAGE));
                    }
                })
                .f(R.string.cancel).a(true);
        return builder.b();
    }

    /**
     * The adapter is built here, after onCreateDialog, because the RecyclerView lives inside the
     * dialog's custom view and can only be looked up once the dialog exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MaterialDialog dialog = (MaterialDialog) getDialog();
        adapter = new FilterGroupAdapter(getContext(), getArguments().getInt("type"));
        itemList = (RecyclerView) dialog.i().findViewById(R.id.recycler_view);
        itemList.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        itemList.setAdapter(adapter);
    }

    /**
     * Because super is not called, nothing is written to outState, including what DialogFragment
     * would store for itself.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is not saved
    }

    /**
     * One row per Filter in filters.data, in its stored order; the public filters field is read by
     * the OK callback.
     */
    private static class FilterGroupAdapter extends RecyclerView.Adapter<FilterGroupAdapter.GroupHolder> {

        private Context context;
        public Filters filters;

        public FilterGroupAdapter(Context context, int type) {
            this.context = context;
            this.filters = FilterManager.getInstance().getFilters(type);
        }

        @Override
        public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGroupHolder(parent, viewType);
        }

        public GroupHolder createGroupHolder(ViewGroup parent, int viewType) {
            GroupHolder holder = new GroupHolder(LayoutInflater.from(context).inflate(R.layout.list_item_filters, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(GroupHolder holder, int position) {
            bindGroup(holder, position);
        }

        /**
         * A blank title hides the header. A new FilterItemAdapter is swapped in on every bind so a
         * recycled row shows the new group. The grid layout manager is created only the first time
         * a holder is bound and is reused afterwards.
         */
        public void bindGroup(GroupHolder holder, int position) {
            Filters.Filter filter = filters.data.valueAt(position);
            if (TextUtils.isEmpty(filter.text)) {
                holder.titleView.setVisibility(View.GONE);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(filter.text);
            }

            FilterItemAdapter adapter = new FilterItemAdapter(context, filter);
            holder.itemRecycler.swapAdapter(adapter, true);
            if (holder.itemRecycler.getLayoutManager() == null) {
                NpaGridLayoutManager gridLayoutManager = new NpaGridLayoutManager(context, 3);
                // Hands the grid's child views back to the pool when the inner list is detached
                // from its window.
                gridLayoutManager.setRecycleChildrenOnDetach(true);
                holder.itemRecycler.setLayoutManager(gridLayoutManager);
            }
        }

        @Override
        public int getItemCount() {
            // Null filters or null data give an empty list instead of a crash.
            return (filters == null || filters.data == null) ? 0 : filters.data.size();
        }

        public class GroupHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public RecyclerView itemRecycler;

            public GroupHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(android.support.v4.R.id.title);
                itemRecycler = (RecyclerView) view.findViewById(R.id.item_recycler_view);
                itemRecycler.setHasFixedSize(true);
            }
        }
    }

    /**
     * Binds the items of one Filter and holds that Filter itself, so clicks change it directly.
     */
    private static class FilterItemAdapter extends RecyclerView.Adapter<FilterItemAdapter.ItemHolder> {

        private Filters.Filter filter;
        private Context context;

        public FilterItemAdapter(Context context, Filters.Filter filter) {
            this.context = context;
            this.filter = filter;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_filter, parent, false);
            ItemHolder holder = new ItemHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * The item goes into the view tag because the click listener, set once per holder, reads
         * the item from the tag at click time. A null entry returns early and leaves the holder as
         * it was last bound.
         */
        public void bindItem(ItemHolder holder, int position) {
            Filters.FilterItem item = filter.data.valueAt(position);
            if (item == null) {
                return;
            }
            holder.itemView.setTag(item);
            holder.titleView.setSelected(item.check);
            holder.titleView.setText(item.text);
        }

        @Override
        public int getItemCount() {
            return filter.data.size();
        }

        public class ItemHolder extends RecyclerView.ViewHolder {

            public TextView titleView;

            public ItemHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(android.support.v4.R.id.title);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Mode 0 is single choice. Every item is cleared and the grid redrawn
                        // before the tapped one is toggled, so with A chosen, tapping B clears A
                        // and then toggles B.
                        if (filter.mode == 0) {
                            // only select one
                            filter.clearSelected();
                            notifyDataSetChanged();
                        }

                        final Filters.FilterItem item = (Filters.FilterItem) v.getTag();
                        Analytics.getInstance().onEvent("toggle_filter_item", item.text);

                        // The view's selected state follows whatever toggle returns.
                        v.setSelected(item.toggle());

                        // The range dialog opens on every tap of a Range item, whether the toggle
                        // switched it on or off; the picked Range replaces item.value.
                        if (item.value instanceof Range) {
                            DialogHelper.getInstance().showRangeDialog(context,
                                    ((Range) item.value),
                                    new ValueCallback<Range>() {
                                        @Override
                                        public void onValue(Range value) {
                                            item.value = value;
                                        }
                                    });

                        }
                    }
                });
            }
        }
    }
}
