/*
 * Collects non-empty .jpg, .png and .gif files from the saved-picture folder lists in FileConfig
 * into mItems. doInBackground clears both lists, scans each list with its own category and type,
 * and returns a rebuilt set only when forced by 1001 or when the scan differs from the adapter's
 * items. onPostExecute reports the count and swaps the adapter's data only for a set with recent
 * entries. Content filter key 4 applies.
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.util.SparseArray;

import com.ixvomex.trace_wechat.config.FileConfig;
import com.ixvomex.trace_wechat.model.CheckItem;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.model.RecentDataSet;
import com.ixvomex.trace_wechat.utils.ArrayUtils;
import com.ixvomex.trace_wechat.utils.DataHelper;

import java.io.File;

public class LoadMyTask extends LoadTask {

	public LoadMyTask(Context context, RecentAdapter adapter, OnRefreshListener listener) {
		mContext = context;
		mAdapter = adapter;
		mListener = listener;
	}

	@Override
	protected void processFile(File file, int category, int type) {
		// Lowercasing lets ".JPG" or ".Png" pass the extension test.
		String name = file.getName().toLowerCase();

		Item item = null;
		switch (type) {
			// saved pictures
			case 104:
			// All four types share one rule; any other type leaves item null and the file is
			// dropped.
			case 206:
			case 208:
			case 301:
				if (file.length() > 0	&& (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif"))) {
					item = new Item();
				}
				break;

		}
		if (item != null) {
			item.path = file.getPath();
			item.time = file.lastModified();
			item.size = file.length();
			item.type = type;
			item.category = category;

			mItems.itemList.add(item);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected RecentDataSet doInBackground(Integer... params) {
		mItems.itemList.clear();
		mDataSet.clear();

		// category 100: WeChat, 200: QQ, 300: TIM
		for (String path : FileConfig.QQ_LITE_SAVED_PICS_PATH) {
			// QQ_SAVED_PICS_PATH and WECHAT_SAVED_PICS_PATH both use type 104, and only category
			// 200 versus 100 separates them.
			processDir(path, 200, 206);
		}

		for (String path : FileConfig.QQ_INT_SAVED_PICS_PATH) {
			processDir(path, 200, 208);
		}

		for (String path : FileConfig.QQ_SAVED_PICS_PATH) {
			processDir(path, 200, 104);
		}

		for (String path : FileConfig.TIM_SAVED_PICS_PATH) {
			processDir(path, 300, 301);
		}
		
		for (String path : FileConfig.WECHAT_SAVED_PICS_PATH) {
			processDir(path, 100, 104);
		}

		RecentDataSet dataSet = null;

		int type = -1;
		if (!ArrayUtils.isEmpty(params)) {
			type = params[0];
		}
		// 1001 always rebuilds; otherwise null is returned when the new list equals the adapter's
		// current items.
		if (type == 1001) {
			buildDataSet(mDataSet, mItems.itemList);
			dataSet = mDataSet;
		} else {
			boolean isEquals = equals(mAdapter.getDataSet().currentItems,
					mItems.itemList);

			if (!isEquals) {
				buildDataSet(mDataSet, mItems.itemList);
				dataSet = mDataSet;
			}
		}

		return dataSet;
	}

	@Override
	protected void onPostExecute(RecentDataSet dataset) {
		if (mListener != null) {
			// If nothing was returned, the adapter's current item count is reported instead.
			int itemCount = (dataset != null) ? dataset.currentItems.size() : mAdapter
					.getDataSet().currentItems.size();
			mListener.onLoadFinished(itemCount);
		}
		if (dataset != null) {
			// An empty recent list leaves the adapter's data untouched.
			if (dataset.recentDataList.size() > 0) {
				mAdapter.setDataSet(dataset);
			}
		}
	}

	@Override
	public SparseArray<CheckItem> getContentFilter() {
		return DataHelper.i().getContentFilter(4);
	}

}
