package com.seldetor.trace.model;

/**
 * The block list of one page together with the flat list of its items.
 */
public class Blocks extends DataSet {

    public void cancelSelect() {
        clearSelectFlag();
    }

    /**
     * Items inside the blocks, the count a select-all reaches.
     */
    public int getItemCount() {
        return size();
    }

    public int getBlockCount() {
        return blocks.size();
    }
}
