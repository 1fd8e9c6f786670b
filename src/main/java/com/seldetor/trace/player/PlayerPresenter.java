package com.seldetor.trace.player;

import com.seldetor.trace.model.Item;

import java.util.List;

/**
 * A player of voice items. State: -1 stopped, 0 playing, 1 paused.
 */
public interface PlayerPresenter {
    /**
     * Toggles: the current item pauses or resumes, another item starts; null means the current one.
     */
    void setItem(Item item);

    Item getItem();

    /**
     * Without update the first item becomes the current one.
     */
    void loadPlayList(List<Item> playlist, boolean update);

    void updateItem(Item item);

    Item getNextItem();

    int getState();

    Item findItemByPath(String path);

    int getCurrentPosition();

    int getDuration();

    void release();
}
