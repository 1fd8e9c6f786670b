package com.seldetor.trace.model;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of items shown as one row of the block list: the items of one day, type and category.
 */
public class Block {

    public ArrayList<Item> items = new ArrayList<>();

    public Extra extra;

    public int type;

    public int category;

    public boolean selected;

    /**
     * Day offset of the items (0 today, 1 yesterday ...); -1 shows no day in the header.
     */
    public int before = -1;

    /**
     * The nested list's adapter, made on first bind and kept with the block.
     */
    public RecyclerView.Adapter adapter;

    /**
     * Adds the item to the block with the same day offset, type and category, or to a new block
     * appended to the list when there is none yet.
     */
    public static void addItem(List<Block> blocks, int before, int type, int category, Item item) {
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Block block = blocks.get(i);
            if (block.before == before && block.type == type && block.category == category) {
                block.items.add(item);
                return;
            }
        }
        Block block = new Block();
        block.before = before;
        block.type = type;
        block.category = category;
        block.items.add(item);
        blocks.add(block);
    }

    /**
     * Selects or clears the whole block, keeping the adapter's selected paths and items in step.
     */
    public void setSelected(boolean selected, List<String> paths, List<Item> selectedItems) {
        this.selected = selected;
        for (Item item : items) {
            if (selected) {
                if (!item.selected) {
                    item.selected = true;
                    if (!paths.contains(item.path)) {
                        paths.add(item.path);
                        selectedItems.add(item);
                    }
                }
            } else if (item.selected) {
                item.selected = false;
                paths.remove(item.path);
                selectedItems.remove(item);
            }
        }
    }

    /**
     * A block counts as selected when it has items and all of them are selected.
     */
    public boolean updateSelected() {
        boolean all = !items.isEmpty();
        for (Item item : items) {
            if (!item.selected) {
                all = false;
                break;
            }
        }
        selected = all;
        return selected;
    }
}
