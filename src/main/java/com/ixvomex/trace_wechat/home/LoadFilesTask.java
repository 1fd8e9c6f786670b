/*
 * Collects non-empty files from the WeChat and QQ file folders, plus files one level below the
 * folders from FileHelper.getFolderPath(109), into the shared mItems list. doInBackground first
 * empties the temp directory and both lists, then scans, then returns either a rebuilt
 * RecentDataSet or null when nothing changed. onPostExecute reports an item count to the listener.
 * It replaces the adapter's data only with a non-null set that has recent entries. Content filter
 * key 2 selects this task's filter settings.
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixvomex.trace_wechat.config.FileConfig;
import com.ixvomex.trace_wechat.model.CheckItem;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.model.RecentDataSet;
import com.ixvomex.trace_wechat.utils.ArrayUtils;
import com.ixvomex.trace_wechat.utils.DataHelper;
import com.ixvomex.trace_wechat.utils.FileHelper;
import com.ixvomex.trace_wechat.utils.FileUtils;
import com.ixvomex.trace_wechat.utils.Tools;

import java.io.File;
import java.util.List;

public class LoadFilesTask extends LoadTask {

	public LoadFilesTask(Context context, RecentAdapter adapter, OnRefreshListener listener) {
		mContext = context;
		mAdapter = adapter;
		mListener = listener;
	}

	@Override
	protected void processFile(File file, int category, int type) {
		// The name is lowercased so prefix checks ignore case: "DA_x" is skipped just like "da_x".
		String name = file.getName().toLowerCase();

		// item stays null for any type without a case, so those files are dropped; zero-length
		// files are dropped for both handled types.
		Item item = null;
		switch (type) {
		// WeChat saved files
		case 107:
			if (file.length() > 0 && !name.startsWith("da_")) {
				item = new Item();
			}
			break;

		// QQ received files
		case 201:
			if (file.length() > 0 && !name.startsWith(".") ) {
				item = new Item();
			}
			break;
		}
		// Every accepted file gets the same fields, with category and type passed through
		// unchanged from the caller.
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
	protected RecentDataSet doInBackground(Integer... params) {
		try {
			// A failure here is only printed, so scanning still goes ahead.
			File file = new File(FileConfig.TEMP_DIR);
			FileUtils.deleteContents(file);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both lists are emptied so the scan below starts from nothing.
		mItems.itemList.clear();
		mDataSet.clear();

		// category 100: WeChat, 200: QQ
		for (String path : FileConfig.WECHAT_SAVED_FILES_PATH) {
			processDir(path, 100, 107);
		}

		for (String path : FileConfig.QQ_FILE_RECEIVED_PATH) {
			processDir(path, 200, 201);
		}

		// Walks exactly two levels: each folder's direct subfolders are listed, and only regular
		// files inside them are considered; deeper files are ignored.
		List<String> fileList = FileHelper.getFolderPath(109);
		for (String path : fileList) {
			if (!TextUtils.isEmpty(path)) {
				File actionDir = new File(path);
				if (actionDir.exists() && actionDir.isDirectory()) {
					File[] fileArrays = actionDir.listFiles();
					if (!ArrayUtils.isEmpty(fileArrays)) {
						for (File file : fileArrays) {
							if (file.isDirectory()) {
								File[] subFileArrays = file.listFiles();
								if (!ArrayUtils.isEmpty(subFileArrays)) {
									for (File subFile : subFileArrays) {
										if (subFile.isFile()) {
											String name = subFile.getName();
											// Names containing "_t" anywhere are skipped; this
											// check is case-sensitive.
											if (!name.contains("_t")) {
												String lowerName = name.toLowerCase();

												// Tested on lowerName, so "clip.MOV" also becomes
												// type 111.
												if (lowerName.endsWith(".mp4") || lowerName.endsWith(".mov")) {
													Item item = new Item();
													item.category = 100;
													item.path = subFile.getPath();
													item.time = subFile.lastModified();
													item.type = 111;
													item.size = subFile.length();

													mItems.itemList.add(item);
												} else if (name.endsWith(".amr") || name.endsWith(".silk") || name.endsWith(".silk.time")) {
                                                    // voice files are skipped
                                                    continue;
                                                } else {
													// Defaults to 112. guessType 0 gives 111, and 1 or 2
													// gives 110; any other result, e.g. 5, keeps 112.
													int type = 112;
													int fileType = Tools.guessType(subFile);
													if (fileType == 0) {
														type = 111;
													} else if (fileType == 1 || fileType == 2) {
														type = 110;
													}

													Item item = new Item();
													item.category = 100;
													item.path = subFile.getPath();
													item.time = subFile.lastModified();
													item.type = type;
													item.size = subFile.length();

													mItems.itemList.add(item);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		RecentDataSet dataSet = null;
		int type = -1;
		// Missing or empty params give -1, which takes the compare path below.
		if (!ArrayUtils.isEmpty(params)) {
			type = params[0];
		}
		// 1001 forces a rebuild. Otherwise a rebuild happens only when the scan differs from the
		// adapter's current items, and null means nothing changed.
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
			// With a null result the count comes from the adapter's existing data, so the listener
			// always gets a number.
			int itemCount = (dataset != null) ? dataset.currentItems.size() : mAdapter
					.getDataSet().currentItems.size();
			mListener.onLoadFinished(itemCount);
		}
		if (dataset != null) {
			// A set with no recent entries never replaces the adapter's data.
			if (dataset.recentDataList.size() > 0) {
				mAdapter.setDataSet(dataset);
			}
		}
	}

	@Override
	public SparseArray<CheckItem> getContentFilter() {
		return DataHelper.i().getContentFilter(2);
	}

}
