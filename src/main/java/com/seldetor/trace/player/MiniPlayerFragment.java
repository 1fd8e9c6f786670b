/*
 * The fragment is built by newInstance with a tab number, and onCreate turns that into one player
 * that lives until onDestroy, across view rebuilds. onCreateView wires the toggle and export
 * buttons to that player and the event bus. PlayEvents for the same tab drive the player, and the
 * bar then redraws its icon and name from the player's state. Since the click listeners and onStop
 * use the player, it must exist before the view does, which the fragment lifecycle order ensures.
 */
package com.seldetor.trace.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.event.EventMessage;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.model.Voice;
import com.seldetor.trace.utils.FileHelper;
import com.ixvomex.trace_wechat.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Player bar at the bottom of a voice page: plays the voices that PlayEvents of its tab name,
 * shows the current one with a play/pause button, and asks the page to export it (EXPORT). It
 * listens only while started, and pauses when the page is left.
 */
public class MiniPlayerFragment extends Fragment {
    private AudioPlayer player;
    private int tab;
    private TextView nameView;
    private ImageView toggleView;

    /**
     * The tab goes into the arguments, not a field, so a fragment recreated by the framework still
     * knows its tab.
     */
    public static MiniPlayerFragment newInstance(int tab) {
        MiniPlayerFragment fragment = new MiniPlayerFragment();
        Bundle args = new Bundle();
        args.putInt("tab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until a voice is loaded.
     */
    public Item getCurrentItem() {
        return player == null ? null : player.getItem();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was created without newInstance.
        tab = requireArguments().getInt("tab");
        // The application context keeps the player from holding on to the activity, since the
        // player outlives the view and is released only in onDestroy.
        player = new AudioPlayer(requireContext().getApplicationContext(), tab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mini_player, container, false);
        nameView = view.findViewById(R.id.player_name);
        toggleView = view.findViewById(R.id.player_toggle);
        // Taps do nothing until a voice is loaded. After the toggle, the icon is read back from
        // the player, which is treated as playing only in state 0.
        toggleView.setOnClickListener(v -> {
            if (player.getItem() != null) {
                player.setItem(null);
                showPlaying(player.getState() == 0);
            }
        });
        // The export request carries neither the item nor the tab.
        view.findViewById(R.id.player_export).setOnClickListener(v -> EventBus.getDefault().post(new EventMessage(ActionType.EXPORT)));
        // Fills the name at once, so a rebuilt view shows the voice the kept player already holds.
        showItem();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bar listens only between onStart and onStop. Since the subscriber is not sticky,
        // events posted while it is stopped are not replayed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Only a playing player (state 0) is paused. A paused or stopped one is left as it is.
        if (player.getState() == 0) {
            player.pause();
            showPlaying(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.release();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(PlayEvent event) {
        // Several bars may be registered at once, so events for other tabs are dropped here.
        if (event.tab != tab) {
            return;
        }
        switch (event.type) {
            case INIT_PLAY_LIST:
                // A null list is ignored. For an empty list, update is passed as true, so no first
                // item is sought. For example, with nothing current and a list of 3, update is
                // false and the first voice becomes current.
                if (event.items == null) {
                    return;
                }
                // The first voice becomes current only when none is yet.
                player.loadPlayList(event.items, player.getItem() != null || event.items.isEmpty());
                break;
            case TOGGLE_PLAY:
                // When nothing is loaded yet, the item is handed to updateItem before the toggle,
                // not instead of it.
                if (player.getItem() == null) {
                    player.updateItem(event.item);
                }
                player.setItem(event.item);
                showPlaying(player.getState() == 0);
                break;
            // The player's own reports only change the icon. They do not touch the player.
            case PLAY_PREPARED:
                showPlaying(true);
                break;
            case PAUSE_PLAY:
                showPlaying(false);
                break;
            case PLAY_NEXT:
                // A null next item ends the list. The player is left alone and only the icon
                // returns to play.
                Item next = player.getNextItem();
                if (next != null) {
                    player.setItem(next);
                } else {
                    showPlaying(false);
                }
                break;
            // Other event types return here, so they do not redraw the name below.
            default:
                return;
        }
        showItem();
    }

    private void showPlaying(boolean playing) {
        toggleView.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /**
     * The sender's alias when one is set, else the time the voice was sent.
     */
    private void showItem() {
        Item item = getCurrentItem();
        if (item == null) {
            nameView.setText("");
            return;
        }
        // getVoice may return null, which falls back to the formatted time.
        Voice voice = FileHelper.getVoice(item.path);
        nameView.setText(voice != null && !TextUtils.isEmpty(voice.alias) ? voice.alias
                : DateUtils.formatDateTime(getContext(), item.time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }
}
