/*
 * Adds nothing to NpaLinearLayoutManager; its constructor only passes the context on.
 */
package com.seldetor.trace.widget.recyclerview;

import android.content.Context;

/**
 * The older name of NpaLinearLayoutManager.
 */
public class WrapLinearLayoutManager extends NpaLinearLayoutManager {

    public WrapLinearLayoutManager(Context context) {
        super(context);
    }
}
