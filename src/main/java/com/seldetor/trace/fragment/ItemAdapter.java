/*
 * Base for RecyclerView adapters that can take item lists or Blocks; unless a subclass overrides
 * them, the getters return null and getType returns -1.
 */
package com.seldetor.trace.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;

import java.util.List;

/**
 * 列表适配器的抽象基类，各方法提供空的默认实现。
 */
public abstract class ItemAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public void update(List<Item> items) {
    }

    public void update(Blocks blocks) {
    }

    public Blocks getBlocks() {
        return null;
    }

    public List<Item> notifyChanged() {
        return null;
    }

    public int getType() {
        return -1;
    }

}
