/*
 * Builds the recent-pictures list from QQ and TIM cache folders, WeChat folders given by
 * FileHelper, and two saved data files. Saved results are shown first, and folders are rescanned
 * only when the filter changed or the last sync is over four hours old. doInBackground reads
 * PIC_DATA_THUMB, then PIC_DATA, publishing each through publishProgress. scanFiles then walks the
 * folders and publishes partial sets, which onProgressUpdate hands to the adapter. Results are
 * written by saveDataImp on a single-thread executor. Any exception deletes both files and forces
 * a full scan from scratch.
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixvomex.trace_wechat.config.FileConfig;
import com.ixvomex.trace_wechat.model.CheckItem;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.model.ItemList;
import com.ixvomex.trace_wechat.model.RecentDataSet;
import com.ixvomex.trace_wechat.utils.ArrayUtils;
import com.ixvomex.trace_wechat.utils.DataHelper;
import com.ixvomex.trace_wechat.utils.FileHelper;
import com.ixvomex.trace_wechat.utils.Preferences;
import com.ixvomex.trace_wechat.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadPicturesTask extends LoadTask {

	public static final int FILTER_CUSTOM = 10000;
	public static final int FILTER_NO_LIMIT = 0;
	public static final int FILTER_SIZE_1 = 32;
	public static final int FILTER_SIZE_2 = 64;
	public static final int FILTER_SIZE_3 = 100;
	
	/**
	 * Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
	 */
	private static final long DATA_TIMEOUT = 4 * 60 * 60 * 1000;
	/**
	 * Number of subfolders scanned and published first when an image folder holds more than 50.
	 */
	private static final int TOP = 40;
	/**
	 * Static and single-threaded, so saves from every instance run one after another in submission
	 * order.
	 */
	private static ExecutorService mExecutor = Executors.newFixedThreadPool(1);

	/**
	 * True during a rescan. Scans then append only paths missing from the old data instead of
	 * rebuilding the whole set.
	 */
	private boolean mTimeout;// data is timeout.
	// default filter size
	private long MIN_LEN = 32 * 1<<10;


	public LoadPicturesTask(Context context, RecentAdapter adapter, OnRefreshListener listener) {
		mContext = context;
		mAdapter = adapter;
		mListener = listener;
	}

	@Override
	protected void processFile(File file, int category, int type) {

		String name = file.getName().toLowerCase();

		Item item = null;
		switch (type) {
		// cached pictures
		case 204:
		case 207:
		case 209:
		case 302:
			// Cache entries must be regular files strictly larger than MIN_LEN: with 32768, a file
			// of exactly 32768 bytes is rejected.
			if (file.isFile() && file.length() > MIN_LEN && !name.endsWith(".tmp") && !name.startsWith("blobcache")) {
				item = new Item();
			}
			break;

		// saved pictures
		case 104:
		case 206:
		case 208:
		case 301:
			
			// Saved pictures skip the isFile check and are filtered by size and extension only.
			if (file.length() > MIN_LEN	&& (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif"))) {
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

	/*
	 * Scans the QQ, TIM and WeChat picture folders into mItems.
	 */
	private void scanFiles(HashSet<String> oldData) {
		// An empty publishProgress is the start signal; onProgressUpdate turns it into
		// onLoadStart.
		publishProgress();

		if (isCancelled())
			return;

		// category 100: WeChat, 200: QQ, 300: TIM
		for (String path : FileConfig.QQ_CACHE_PATH) {
			processDir(path, 200, 204);
		}

		for (String path : FileConfig.QQ_LITE_CACHE_PATH) {
			processDir(path, 200, 207);
		}

		for (String path : FileConfig.QQ_INT_CACHE_PATH) {
			processDir(path, 200, 209);
		}

		for (String path : FileConfig.TIM_CACHE_PATH) {
			processDir(path, 300, 302);
		}

		if (isCancelled())
			return;

		scanFriendCirclePictures();

		// In rescan mode only items with unseen paths are appended, so entries already shown from
		// saved data stay. Otherwise the whole set is rebuilt.
		if (mItems.itemList.size() > 0 ) {
			if (mTimeout) {
				ArrayList<Item> newDataList = new ArrayList<Item>();
				for (Item item : mItems.itemList) {
					if (!oldData.contains(item.path)) {
						newDataList.add(item);
					}
				}
				if (newDataList.size() > 0) {
					appendDataSet(mDataSet, newDataList);
					publishProgress(mDataSet);
				}

			} else {
				buildDataSet(mDataSet, mItems.itemList);
				publishProgress(mDataSet);
			}

		}

		List<String> folderList = FileHelper.getFolderPath(105);
		if (folderList.size() > 0 ) {
			for (String folderPath : folderList) {
				scanImage2Folder(oldData, folderPath);
			}
		}

		// Reached only if no cancellation return fired; the sync time is stamped even when nothing
		// was found.
		Preferences.instance(mContext).setPicLastSyncTime(System.currentTimeMillis());
	}

	private void scanFriendCirclePictures() {
		// Depth-first walk using an explicit stack instead of recursion. Nested folders of any
		// depth are covered.
		List<String> folderList = FileHelper.getFolderPath(106);
		for (String folderPath : folderList) {
			if (null == folderPath) {
				continue;
			}
			File actionDir = new File(folderPath);
			if (actionDir == null || !actionDir.exists() || !actionDir.isDirectory()) {
				continue;
			}
			Stack<String> stack = new Stack<String>();
			stack.push(folderPath);
			while (!stack.empty()) {
				File[] folderFiles = null;
				String subfolder = stack.pop();
				if (subfolder != null) {
					File subfolderFile = new File(subfolder);
					if (!subfolderFile.isDirectory()) {
						continue;
					}
					folderFiles = subfolderFile.listFiles();
				}
				if (folderFiles == null || folderFiles.length == 0) {
					continue;
				}
				// recurse into sub folders
				for (int i = 0; i < folderFiles.length; i++) {
					String filename = folderFiles[i].getName();
					// Files qualify by an "snsb_" or "snsu_" prefix or a "bg_" suffix, plus size
					// above MIN_LEN. They become type 106 under category 100.
					if (folderFiles[i].isDirectory() && !filename.equals(".") && !filename.equals("..")) {
						stack.push(folderFiles[i].getPath());
					} else if (folderFiles[i].isFile() && 
							(filename.startsWith("snsb_") || filename.startsWith("snsu_") || filename.endsWith("bg_"))
							&& folderFiles[i].length() > MIN_LEN) {
						Item item = new Item();
						item.category = 100;
						item.path = folderFiles[i].getPath();
						item.time = folderFiles[i].lastModified();
						item.type = 106;
						item.size = folderFiles[i].length();
						mItems.itemList.add(item);
					}
				}
			}
		}
	}
	
	private void scanImage2Folder(HashSet<String> oldRecentData, String path) {
		if (!TextUtils.isEmpty(path)) {
			File actionDir = new File(path);
			if (actionDir != null && actionDir.exists() && actionDir.isDirectory()) {
				// get folders of image2
				File[] imageFolders = actionDir.listFiles();
				if (imageFolders == null || imageFolders.length == 0) {
					return;
				}

				// Folders with up to 50 entries get one findPictures call on the whole path.
				// Larger ones are sorted with fileComparator; the first TOP are scanned and
				// published at once, and the rest are added afterwards.
				if (imageFolders.length <= 50) {
					List<Item> dataList = Tools.findPictures(path, MIN_LEN);
					if (dataList.size() > 0) {
						mItems.itemList.addAll(dataList);
					}
				} else {
					if (isCancelled())
						return;

					// sort the folder
					Arrays.sort(imageFolders, fileComparator);

					ArrayList<String> newFolders = new ArrayList<String>(TOP);

					for (int i = 0; i < TOP; i++) {
						newFolders.add(imageFolders[i].getPath());
					}

					if (isCancelled())
						return;

					List<Item> dataList = Tools.findPictures(newFolders,
							MIN_LEN);

					if (dataList.size() > 0) {

						if (mTimeout) {
							ArrayList<Item> newRecentData = new ArrayList<Item>();

							for (Item item : dataList) {
								if (!oldRecentData.contains(item.path)) {
									newRecentData.add(item);
								}
							}

							if (newRecentData.size() > 0) {
								appendDataSet(mDataSet, newRecentData);
								publishProgress(mDataSet);
							}
							// dataList joins mItems in both branches, so the final comparison in
							// doInBackground sees every picture found.
							mItems.itemList.addAll(dataList);
						} else {
							mItems.itemList.addAll(dataList);
							buildDataSet(mDataSet, mItems.itemList);
							publishProgress(mDataSet);
						}

					}

					if (isCancelled())
						return;

					// add other folders
					newFolders = new ArrayList<String>(imageFolders.length
							- TOP);
					// For example, 70 folders leave indexes 40 to 69, which is 30 more folders.
					for (int i = TOP; i < imageFolders.length; i++) {
						newFolders.add(imageFolders[i].getPath());
					}

					dataList = Tools.findPictures(newFolders, MIN_LEN);

					if (isCancelled())
						return;

					if (dataList.size() > 0) {
						// These results are not published here; they reach the adapter through the
						// rebuild at the end of doInBackground.
						mItems.itemList.addAll(dataList);
					}

				}
			}

		}

	}

	@Override
	protected RecentDataSet doInBackground(Integer... params) {
		mItems.itemList.clear();
		mDataSet.clear();
		mTimeout = false;
		// The preference is multiplied by 1024, replacing the default each run: 64 gives a
		// 65,536-byte minimum.
		int type = Preferences.instance().getLoadImageSize();
		MIN_LEN = type * 1024;

		RecentDataSet dataSet = null;

		try {
			boolean isFilterChanged = false;
			// params[0] == 1000 marks a filter change. The saved files are skipped, and the
			// adapter's current data is the starting point.
			if (!ArrayUtils.isEmpty(params) && params[0] == 1000) {
				isFilterChanged = true;
			}

			ItemList oldItems = null;

			if (!isFilterChanged) {
				// The thumbnail file is optional. PIC_DATA is opened without a check, so a missing
				// file throws and lands in the catch below, which performs a full scan.
				File thumFile = new File(FileConfig.PIC_DATA_THUMB);
				if (thumFile.exists() && thumFile.canRead()) {
					FileInputStream thumbFileStream = new FileInputStream(FileConfig.PIC_DATA_THUMB);
					ItemList thumbItems;
					try {
						ObjectInputStream thumbInputStream = new ObjectInputStream(thumbFileStream);
						thumbItems = (ItemList) thumbInputStream.readObject();

						thumbInputStream.close();
					} finally {
						thumbFileStream.close();
					}

					buildDataSet(mDataSet, thumbItems.itemList);
					publishProgress(mDataSet);
				}

				/**
				 * ItemList oldItems used for compare,update later
				 */
				FileInputStream dataFileStream = new FileInputStream(FileConfig.PIC_DATA);
				try {
					ObjectInputStream dataInputStream = new ObjectInputStream(dataFileStream);
					oldItems = (ItemList) dataInputStream.readObject();

					dataInputStream.close();
				} finally {
					dataFileStream.close();
				}

				buildDataSet(mDataSet, oldItems.itemList);
				publishProgress(mDataSet);

				// Cancelled after showing saved data: dataSet is still null here.
				if (isCancelled()) {
					return dataSet;
				}
			} else {
				oldItems = new ItemList();
				// mDataSet starts as a copy of the adapter's data set, which the UI thread keeps reading.
				mDataSet.currentItems.addAll(mAdapter.getDataSet().currentItems);
				mDataSet.recentDataList.addAll(mAdapter.getDataSet().recentDataList);
				oldItems.itemList.addAll(mDataSet.currentItems);
			}

			long picLastSyncTime = Preferences.instance(mContext).getPicLastSyncTime();
			// Example: a sync five hours ago gives 18,000,000 > 14,400,000, so a rescan runs.
			// Within four hours dataSet stays null and the published saved data stands.
			long timeout = System.currentTimeMillis() - picLastSyncTime;

			if (isFilterChanged || timeout > DATA_TIMEOUT) {
				mTimeout = true;

				HashSet<String> oldPaths = new HashSet<String>();
				for (Item item : oldItems.itemList) {
					oldPaths.add(item.path);
				}
				scanFiles(oldPaths);

				// if thread is cancelled, data will not rendered
				if (isCancelled()) {
					return null;
				}

				// if current data not equals new data, need save
				if (!equals(mItems.itemList, oldItems.itemList)) {
					saveData();
				}

				// A set is returned only when the scan differs from what mDataSet already shows.
				boolean rebuildDataSet = !equals(mItems.itemList,
						mDataSet.currentItems);

				if (rebuildDataSet) {
					buildDataSet(mDataSet, mItems.itemList);
					dataSet = mDataSet;
				}
			}

		}catch (Exception e) {
			// Any failure, such as a missing or unreadable data file or a bad cast, deletes both
			// files. A scan with an empty old-path set and mTimeout false then rebuilds
			// everything.
			if (!TextUtils.isEmpty(FileConfig.PIC_DATA)) {
				File dataFile = new File(FileConfig.PIC_DATA);
				if (dataFile.exists()) {
					dataFile.delete();
				}

				File thumbFile = new File(FileConfig.PIC_DATA_THUMB);
				if (thumbFile.exists()) {
					thumbFile.delete();
				}
			}

			mItems.itemList.clear();
			mDataSet.recentDataList.clear();
			mTimeout = false;

			scanFiles(new HashSet<String>());

			// if thread is cancelled, data will not rendered
			if (isCancelled()) {
				return null;
			}

			if (mItems.itemList.size() > 0) {
				boolean isEquals = equals(mDataSet.currentItems,mItems.itemList);

				// Matching what is already shown returns null early, and saveData is not reached.
				if (isEquals) {
					return null;
				}

				buildDataSet(mDataSet, mItems.itemList);
			}

			// Called even when nothing was found; saveDataImp deletes both files for an empty
			// list.
			saveData();

			dataSet = mDataSet;
		}
		return dataSet;
	}

	@Override
	public void trySaveOnCancel() {
		// Saves only when the scanned list differs from what mDataSet holds.
		if (!equals(mDataSet.currentItems, mItems.itemList)) {
			saveData();
		}
	}

	public static void saveDataImp(final ItemList items) {
		// Sorts the caller's list in place before writing, so topItems(200) below takes from the
		// sorted order.
		Collections.sort(items.itemList, comparator);

		if (items.itemList.size() > 0) {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						FileOutputStream fos = new FileOutputStream(FileConfig.PIC_DATA);
						try {
							ObjectOutputStream oos = new ObjectOutputStream(fos);
							oos.writeObject(items);
							oos.close();
						} catch (IOException e) {
							// A failed write closes the stream, deletes the partial file and
							// rethrows; the outer catch prints it, and no thumbnail is written.
							fos.close();
							new File(FileConfig.PIC_DATA).delete();
							throw e;
						}

						// With 200 or fewer items no thumbnail file is written.
						if (items.itemList.size() > 200) {
							ItemList thumbItems = items.topItems(200);
							FileOutputStream fosTemp = new FileOutputStream(FileConfig.PIC_DATA_THUMB);
							try {
								ObjectOutputStream oostemp = new ObjectOutputStream(fosTemp);
								oostemp.writeObject(thumbItems);
								oostemp.close();
							} catch (IOException e) {
								fosTemp.close();
								new File(FileConfig.PIC_DATA_THUMB).delete();
								throw e;
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} else {

			// An empty list removes both files, so the next PIC_DATA read fails and triggers a
			// full scan.
			File dataFile = new File(FileConfig.PIC_DATA);
			if (dataFile.exists()) {
				dataFile.delete();
			}

			File thumbFile = new File(FileConfig.PIC_DATA_THUMB);
			if (thumbFile.exists()) {
				thumbFile.delete();
			}
		}
	}

	private void saveData() {
		// if thread is cancelled, data will not be write
		if (isCancelled()) {
			return;
		}

		saveDataImp(mItems);
	}

	@Override
	protected void onProgressUpdate(RecentDataSet... values) {
		// Progress arriving after cancellation is dropped.
		if (isCancelled()) {
			return;
		}

		// No values means the start signal sent from scanFiles.
		if (ArrayUtils.isEmpty(values)) {
			if (mListener != null) {
				mListener.onLoadStart();
			}
		} else {
			mAdapter.setDataSet(values[0]);
		}
	}

	@Override
	protected void onPostExecute(RecentDataSet dataset) {
		if (isCancelled()) {
			return;
		}

		if (mListener != null) {
			int itemCount = (dataset != null) ? dataset.currentItems.size() : mAdapter
					.getDataSet().currentItems.size();
			mListener.onLoadFinished(itemCount);
		}

		if (dataset != null) {

			// Unlike the other load tasks, any non-null set replaces the adapter's data, even one
			// without recent entries.
			mAdapter.setDataSet(dataset);
		}
	}

	@Override
	public SparseArray<CheckItem> getContentFilter() {
		// Content filter key 0 selects this task's filter settings.
		return DataHelper.i().getContentFilter(0);
	}

}
