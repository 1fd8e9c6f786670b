/*
 * Keeps one shared MediaPlayer for playing audio files, plus a stack of views marked as playing
 * and the adapter that pushed them; clearStack resets each PlayPauseButton on the stack to not
 * played.
 */
package com.ixvomex.trace_wechat.utils;

import android.media.MediaPlayer;
import android.view.View;

import com.ixvomex.trace_wechat.widget.PlayPauseButton;

import java.util.Stack;

public class MPHelper {
    private static MPHelper instance;
    public MediaPlayer player = new MediaPlayer();
    public Stack<View> stack = new Stack<View>();
    public Object adapter;

    public static MPHelper getInstance() {
        if (instance == null) {
            instance = new MPHelper();
        }

        return instance;
    }

    public void start(String file, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener) {
        try {
            // reset returns the reused player to idle, which setDataSource requires; prepare
            // blocks until ready, and any error is only printed.
            player.reset();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setDataSource(file);
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only while playing; the player is not released, so start can reuse it.
     */
    public void destroy() {
        if (player.isPlaying()) {
            player.stop();
        }
    }

    public void clearStack() {
        while (!stack.empty()) {
            View v = stack.pop();
            if (v instanceof PlayPauseButton) {
                ((PlayPauseButton) v).setPlayed(false);
            }
        }
        adapter = null;
    }

    public void push(Object adapter, View view) {
        this.adapter = adapter;
        stack.push(view);
    }

    public void pop() {
        // Removes the top view without changing its played state.
        if (!stack.isEmpty())
            stack.pop();
    }
}
