/*
 * Progress listener over CleanItem results that also reports a running Long value through
 * onProgress.
 */
package com.seldetor.trace.clean2;

import com.seldetor.trace.cleanup.SimpleProgressListener;
import com.seldetor.trace.model.CleanItem;

/**
 * 清理监听器
 */
public abstract class CleanListener extends SimpleProgressListener<CleanItem> {

    public abstract void onProgress(Long cur);

}
