/*
 * Groups items into blocks and works on the whole set: clearing selection flags, emptying
 * everything and counting. Counting and the selection reset walk only the blocks' own item lists,
 * not the top-level items list.
 */
package com.seldetor.trace.model;

import java.util.ArrayList;

public class DataSet {
    public ArrayList<Item> items = new ArrayList<>();
    public ArrayList<Block> blocks = new ArrayList<>();
    public boolean changing = true;

    public void clearSelectFlag() {
        for (int i = 0, blockSize = blocks.size(); i < blockSize; i++) {
            Block block = blocks.get(i);
            block.selected = false;
            for (int j = 0, size = block.items.size(); j < size; j++) {
                block.items.get(j).selected = false;
            }
        }
    }

    public void clear() {
        items.clear();
        for (Block block : blocks) {
            // Each block's list is emptied first, so a Block still referenced elsewhere is left
            // empty too.
            block.items.clear();
        }
        blocks.clear();
    }

    public int size() {
        int size = 0;
        for (Block block : blocks) {
            size += block.items.size();
        }
        return size;
    }
}
