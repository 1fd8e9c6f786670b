package com.seldetor.trace.widget.recyclerview.adapter.itemanimator;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the older clean lists: the default fades and moves, without the change
 * cross-fade (a checked row only rebinds).
 */
public class ListItemAnimator extends DefaultItemAnimator {

    public ListItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
