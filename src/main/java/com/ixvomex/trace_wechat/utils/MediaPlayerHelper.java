/*
 * Shares one MediaPlayer and one stack of views through a lazily created singleton. start plays a
 * new URL on the same player each time, while push and clearStack record the views involved in
 * playback and later reset any play/pause buttons among them to not played.
 */
package com.ixvomex.trace_wechat.utils;

import android.media.MediaPlayer;
import android.view.View;

import com.ixvomex.trace_wechat.widget.PlayPauseButton;

import java.util.Stack;

public class MediaPlayerHelper {

    private static MediaPlayerHelper instance;

    public static MediaPlayerHelper getInstance(){
        if(instance == null){
            instance = new MediaPlayerHelper();
        }
        return instance;
    }

    public MediaPlayer player = new MediaPlayer();

    public void start(String url,MediaPlayer.OnPreparedListener preparedListener,MediaPlayer.OnCompletionListener completionListener){
        try {
            // reset returns the player to idle so setDataSource can be called again after an
            // earlier track.
            player.reset();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setDataSource(url);
            // prepare blocks the calling thread until the source is ready; any failure is only
            // printed and playback does not start.
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy(){
        // Stops only while playing; the player is kept, not released, so start can reuse it.
        if(player.isPlaying()){
            player.stop();
        }
    }

    public Stack<View> stack = new Stack<>();

    public Object adapter;

    // remember the adapter and push the view onto the stack
    public void push(Object adapter,View v){
        this.adapter = adapter;
        stack.push(v);
    }

    // pop every pushed view and reset play/pause buttons to not played
    public void clearStack(){
        while(!stack.empty()){
            View v = stack.pop();
            if(v instanceof PlayPauseButton){
                ((PlayPauseButton) v).setPlayed(false);
            }
        }
        adapter = null;
    }

    public void pop(){
        if(!stack.isEmpty()){
            // Discards the top view without resetting its button, unlike clearStack.
            stack.pop();
        }
    }
}
