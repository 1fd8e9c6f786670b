/*
 * Plays one audio item at a time for a given tab: it converts the item to a playable file, then
 * drives an Android MediaPlayer through reset, data source, asynchronous prepare and start.
 * setItem is the entry point. Choosing the same path again pauses or resumes; otherwise the
 * conversion runs on an io thread and play receives the resulting path on the main thread.
 * Progress goes out as EventBus PlayEvents tagged with the tab, and the state field records
 * stopped, playing or paused for getState.
 */
package com.seldetor.trace.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.seldetor.core.analytics.Analytics;
import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.model.Transform;
import com.seldetor.trace.network.LogSubscriber;
import com.seldetor.trace.event.ActionType;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.ToastUtils;
import com.seldetor.trace.utils.Tools;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AudioPlayer implements PlayerPresenter {
    protected Context context;
    protected Item currentItem = null;
    protected List<Item> playlist = null;
    protected MediaPlayer mediaPlayer = new MediaPlayer();
    // -1: stopped, 0: playing, 1: paused
    private int state = -1;
    /**
     * Tab carried in every posted PlayEvent and in the play analytics event; tab 3 stops at the
     * end of a track instead of posting PLAY_NEXT.
     */
    private final int tab;

    /**
     * Runs once prepareAsync finishes: starts playback, marks the state as playing and posts
     * PLAY_PREPARED.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start();
            AudioPlayer.this.state = 0;
            EventBus.getDefault().post(new PlayEvent(ActionType.PLAY_PREPARED, tab));
        }
    };

    /**
     * For tab 3 the player is marked stopped, so a later setItem with the same path restarts from
     * the beginning; other tabs post PLAY_NEXT and leave state at playing.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            LogUtils.d("#play completion, " + currentItem.path);
            if (tab == 3) {
                EventBus.getDefault().post(new PlayEvent(ActionType.PAUSE_PLAY, tab));
                state = -1;
            } else {
                EventBus.getDefault().post(new PlayEvent(ActionType.PLAY_NEXT, tab));
            }
        }
    };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private final MediaPlayer.OnErrorListener errorListener = (mp, what, extra) -> {
        LogUtils.e("#play error (" + what + ", " + extra + ")");
        return true;
    };

    public AudioPlayer(Context context, int tab) {
        this.context = context;
        this.tab = tab;
    }

    /**
     * reset comes first because it returns the player to the idle state, where setDataSource is
     * allowed, and it clears the listeners, so they are reattached afterwards. A failure such as
     * an unreadable path marks the player stopped and posts PAUSE_PLAY instead of throwing.
     */
    private void prepareSource(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener, String path, ObservableEmitter emitter) {
        try {
            reset();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            if (SafHelper.getInstance().isSafUri(path)) {
                mediaPlayer.setDataSource(context, Uri.parse(path));
            } else {
                mediaPlayer.setDataSource(path);
            }
            mediaPlayer.prepareAsync();
            Analytics.getInstance().onEventWithParam("play", Tools.getTab(tab));
            LogUtils.d("#play start, path: " + path);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("#play start, err: " + e);
            state = -1;
            EventBus.getDefault().post(new PlayEvent(ActionType.PAUSE_PLAY, tab));
        }
    }

    /**
     * Runs on an io thread and uses the same SAF check as playback to pick the URI or path
     * converter. It substitutes an empty Transform for null, so onNext always receives a value.
     */
    private void convertSilk(ObservableEmitter emitter) {
        Transform transform;
        if (SafHelper.getInstance().isSafUri(currentItem.path)) {
            transform = Tools.silk2mp3FromUri(context, currentItem);
        } else {
            transform = Tools.silk2mp3(currentItem);
        }
        emitter.onNext(transform == null ? new Transform() : transform);
    }

    private void reset() {
        mediaPlayer.reset();
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.setOnErrorListener(null);
    }

    @Override
    public void setItem(Item item) {
        // A null argument means toggle the current item; if there is no current item either, the
        // method logs and returns.
        if (item == null) {
            if (this.currentItem == null) {
                LogUtils.e("must call init first.");
            }
            item = currentItem;
        }

        if (item == null) {
            LogUtils.e("toggle, item is null.");
            return;
        }

        // With the same path, a playing player pauses, and a player that is not stopped and has a
        // position above zero resumes. A new path or a stopped player falls through to a fresh
        // conversion that starts from the beginning.
        boolean isHandled = false;
        if (currentItem != null && currentItem.path.equals(item.path)) {
            if (mediaPlayer.isPlaying()) {
                pause();
                isHandled = true;
            } else if (state != -1 && getCurrentPosition() > 0) {
                resume();
                isHandled = true;
            }
        }

        if (!isHandled) {
            // Set before subscribing because convertSilk reads currentItem on the io thread.
            currentItem = item;
            Observable.<Transform>create(emitter -> convertSilk(emitter))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new LogSubscriber<Transform>() {
                        @Override
                        public void onNext(Transform transform) {
                            // Only status 0 with a non-empty path plays. Status 1 and every other
                            // result show one of two short toasts and leave the player as it was.
                            if (transform != null && transform.status == 0 && !TextUtils.isEmpty(transform.path)) {
                                play(transform.path, preparedListener, completionListener);
                            } else if (transform != null && transform.status == 1) {
                                ToastUtils.showShortToast(context, "早期语音格式，暂时不支持播放");
                            } else {
                                ToastUtils.showShortToast(context, "转码失败，请重试！");
                            }
                        }
                    });
        }
    }

    @Override
    public Item getItem() {
        return currentItem;
    }

    @Override
    public void loadPlayList(List<Item> playlist, boolean update) {
        this.playlist = playlist;
        if (this.playlist != null && !update) {
            currentItem = playlist.get(0);
        }
    }

    @Override
    public void updateItem(Item item) {
        currentItem = item;
    }

    @Override
    public Item getNextItem() {
        if (playlist != null) {
            // indexOf matches with equals. With three items and the current item at index 1 this
            // returns index 2; at index 2, or when the item is not found, it returns null.
            int index = playlist.indexOf(currentItem);
            if (index != -1 && index < playlist.size() - 1) {
                return playlist.get(index + 1);
            }
        }
        return null;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public Item findItemByPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            for (Item item : playlist) {
                if (path.equals(item.path)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public int getCurrentPosition() {
        // Returns -1 when the player rejects the query, for example after release.
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void pause() {
        try {
            mediaPlayer.pause();
            state = 1;
            Analytics.getInstance().onEvent("pause");
            LogUtils.d("#play pause, path: " + this.currentItem.path + ", pos: " + getCurrentPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribing on the main thread keeps the MediaPlayer setup calls on that thread.
     */
    public void play(String path, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener) {
        Observable.create(emitter -> prepareSource(preparedListener, completionListener, path, emitter))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new LogSubscriber<>());
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    /**
     * As in pause, state changes only if the player call did not throw.
     */
    public void resume() {
        try {
            mediaPlayer.start();
            state = 0;
            Analytics.getInstance().onEvent("resume");
            LogUtils.d("#play resume, path: " + currentItem.path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
