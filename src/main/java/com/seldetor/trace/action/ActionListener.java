/*
 * Callbacks for a finished action, a chosen item or block, and a refresh request.
 */
package com.seldetor.trace.action;

import com.seldetor.trace.model.Block;
import com.seldetor.trace.model.Item;

/**
 * 操作监听器
 */

public interface ActionListener {
    void onActionDone();
    void onItemChosen(Item item);
    void onBlockChosen(Block block);
    void onRefresh();
}
