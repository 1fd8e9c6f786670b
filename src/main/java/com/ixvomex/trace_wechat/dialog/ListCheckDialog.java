/*
 * Shows a dialog with no title whose body is a list of text rows, each with a checkbox. Tapping a
 * row flips both the checkbox and the matching CheckItem's check flag, then passes the item to an
 * optional listener. The outer dialog and its adapter share the mData list: load replaces it, and
 * getData returns the same list with the flipped flags.
 */
package com.ixvomex.trace_wechat.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.model.CheckItem;

import java.util.ArrayList;
import java.util.List;

public class ListCheckDialog extends CustomDialog {
    private ListAdapter mAdapter;
    private OnItemClickListener<CheckItem> mCallback;
    private List<CheckItem> mData;

    public ListCheckDialog(Context context) {
        this(context, R.style.CustomDialog);
    }

    public ListCheckDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    public void init() {
        setTitleLayoutVisibility(false);
        setCustomView(initListView());
    }

    private ListView initListView() {
        ListView list = (ListView) LayoutInflater
                .from(getContext()).inflate(R.layout.custom_listview, null);
        // Stops the focusable CheckBox in each row from taking the touch, so the ListView's item
        // click listener still fires.
        list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Must be set before setAdapter, because the adapter reads mData.size() as soon as it is
        // attached; an empty list shows no rows.
        mData = new ArrayList<>();
        mAdapter = new ListAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                CheckItem obj = mAdapter.getItem(position);
                // The row view is one of the adapter's own views, so its tag always holds a
                // ViewHolder.
                ListAdapter.ViewHolder h = (ListAdapter.ViewHolder) v.getTag();
                boolean check = h.checkbox.isChecked();
                h.checkbox.setChecked(!check);
                // The model is updated as well as the view because recycled rows are redrawn from
                // ci.check in getView.
                obj.check = !check;
                if (mCallback != null) {
                    mCallback.onItemClick(v, obj, position);
                }
            }
        });
        return list;
    }

    public void setOnItemClickListener(OnItemClickListener<CheckItem> callback) {
        mCallback = callback;
    }

    //加载数据显示
    public void load(List<CheckItem> data) {
        // Data must not be null, since getCount calls size() on it.
        mAdapter.setData(data);
    }

    public List<CheckItem> getData() {
        // Returns the list given to load, not a copy, so callers see the toggled check flags.
        return mData;
    }

    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter() {
            mInflater = LayoutInflater.from(getContext());
        }

        public void setData(List<CheckItem> data) {
            // Writes the outer dialog's field, so the adapter and getData use the same list.
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public CheckItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row is inflated and its holder cached in the tag;
            // otherwise the recycled row's holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.dialog_list_check_item, null);
                holder.item = (TextView) convertView.findViewById(R.id.item);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CheckItem ci = getItem(position);
            String text = ci.text;
            holder.item.setText(text);
            // Set on every call so a recycled row does not keep the previous item's check state.
            holder.checkbox.setChecked(ci.check);
            return convertView;
        }

        public class ViewHolder {
            TextView item;
            CheckBox checkbox;
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View v, T obj, int position);
    }
}
