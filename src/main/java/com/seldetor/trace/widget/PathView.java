/*
 * Shows a slash-separated path as a row of clickable labels: a fixed root label, then a
 * horizontally scrolling strip of segment labels. setPath splits the path and rebuilds the strip,
 * then scrolls it to the end. Clicking a segment label rebuilds the path up to that segment, shows
 * that shorter path through setPath, and reports it to the listener.
 */
package com.seldetor.trace.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvomex.trace_wechat.R;

public class PathView extends LinearLayout {

	private TextView rootLabel;
	private HorizontalScrollView scrollView;
	private String[] pathSegments;
	private boolean isDirectory;
	private int hiddenSegmentCount;

	private OnPathSelectedListener clickListener;

	private OnClickListener itemClickHandler = new OnClickListener() {
		public void onClick(View clickedView) {
			// the tag holds how many leading segments the clicked item covers
			Object tag = ((TextView) clickedView).getTag();
			// The root label is never tagged, so clicks on it stop here.
			if (tag == null) {
				return;
			}
			int segmentCount = (Integer) tag;
			// Clicking the last segment, or clicking before any path is set, changes nothing.
			if (pathSegments == null || segmentCount == pathSegments.length) {
				return;
			}
			// For "a/b/c", clicking "b" (tag 2) builds "a/b/" with one hidden segment; the
			// trailing slash adds no extra segment when split again.
			StringBuffer selectedPath = new StringBuffer();
			for (int i = 0; i < segmentCount; i++) {
				selectedPath.append(pathSegments[i]);
				selectedPath.append("/");
			}
			int hidden = (pathSegments.length - segmentCount);
			setPath(selectedPath.toString());
			if (clickListener != null) {
				clickListener.onPathSelected(selectedPath.toString(), isDirectory, hidden);
			}
		}
	};

	private TextView createItemView(String text) {
		TextView label = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.path_item_text, null);
		label.setOnClickListener(itemClickHandler);
		label.setText(text + " / ");
		return label;
	}

	public PathView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PathView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setGravity(Gravity.CENTER_VERTICAL);
		rootLabel = createItemView("");
		addView(rootLabel);
		LinearLayout segmentLayout = new LinearLayout(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		scrollView = (HorizontalScrollView) inflater.inflate(R.layout.path_h_scrollview, null);
		scrollView.addView(segmentLayout);
		addView(scrollView);
	}

	public void setPath(String path) {
		// Empty paths, and any path set while the view is disabled, leave the current labels
		// untouched.
		if (!TextUtils.isEmpty(path) && isEnabled()) {
			// A leading slash yields an empty first segment; it gets no label but still counts in
			// the indices, so tags stay aligned with this array.
			pathSegments = path.split("/");
			LinearLayout segmentLayout = (LinearLayout) (scrollView.getChildAt(0));
			segmentLayout.removeAllViews();
			for (int i = 0, pathLength = pathSegments.length; i < pathLength; i++) {
				String segment = pathSegments[i];
				if (!TextUtils.isEmpty(segment)) {
					if (i < hiddenSegmentCount) {
						continue;
					}
					TextView label = createItemView(segment);
					// The tag holds the count of leading segments, including empty ones, that this
					// label covers.
					label.setTag(i + 1);
					segmentLayout.addView(label);
				}
			}
			// scroll to the end once the new items are laid out
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}
	}

	public void setOnItemClickListener(OnPathSelectedListener listener) {
		this.clickListener = listener;
	}

	public interface OnPathSelectedListener {

		/**
		 * hiddenSegments is how many segments of the previous path lie beyond the selected one.
		 */
		public void onPathSelected(String path, boolean isDir, int hiddenSegments);
	}
}
