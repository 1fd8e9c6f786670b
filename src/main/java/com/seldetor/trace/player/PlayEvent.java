package com.seldetor.trace.player;

import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.model.Item;

import java.util.List;

/**
 * A player event for the voice page of one tab: TOGGLE_PLAY and CHANGE_VOICE_AVATAR carry an item,
 * INIT_PLAY_LIST the play list; the player's own reports carry neither.
 */
public class PlayEvent {
    public final ActionType type;
    public final int tab;
    public Item item;
    public List<Item> items;

    public PlayEvent(ActionType type, int tab) {
        this.type = type;
        this.tab = tab;
    }

    public PlayEvent(ActionType type, int tab, Item item) {
        this(type, tab);
        this.item = item;
    }

    public PlayEvent(ActionType type, int tab, List<Item> items) {
        this(type, tab);
        this.items = items;
    }
}
