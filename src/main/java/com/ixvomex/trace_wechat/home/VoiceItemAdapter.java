/*
 * Fills a RecyclerView grid with the voice items of one group, using the same 36-tile limit, more
 * tile, view-tag lookup and selection handling as the video grid. A normal tile shows a duration
 * parsed from the file or, failing that, the item's time. Tapping it gets a playable .mp3 path
 * from silk2mp3 and plays it through the singleton MediaPlayerHelper, which also keeps a stack of
 * adapter and button pairs. lastPosition and lastItemView remember the row last tapped for
 * playback, so the next tap can tell a toggle of the same row from a switch to another row.
 * completionListener uses the same row to flip its button back when playback ends.
 */
package com.ixvomex.trace_wechat.home;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvomex.trace_wechat.JNI;
import com.ixvomex.trace_wechat.R;
import com.ixvomex.trace_wechat.activity.DispatcherActivity;
import com.ixvomex.trace_wechat.config.FileConfig;
import com.ixvomex.trace_wechat.fragment.GridFragment;
import com.ixvomex.trace_wechat.model.Item;
import com.ixvomex.trace_wechat.utils.FileHelper;
import com.ixvomex.trace_wechat.utils.FileUtils;
import com.ixvomex.trace_wechat.utils.ListUtils;
import com.ixvomex.trace_wechat.utils.MediaPlayerHelper;
import com.ixvomex.trace_wechat.utils.ShareStaticUtils;
import com.ixvomex.trace_wechat.utils.ToastUtils;
import com.ixvomex.trace_wechat.utils.ViewHelper;
import com.ixvomex.trace_wechat.widget.PlayPauseButton;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VoiceItemAdapter extends BaseItemAdapter<VoiceItemAdapter.VH> {
    public VoiceItemAdapter(Context context, RecentAdapter parentAdapter, ArrayList<Item> items, int type, int category) {
        super(context, parentAdapter, items, type, category);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_group_audio, parent, false);
        VH vh = new VH(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The item and holder tags set here are what the click, long-click and completion
        // listeners read back.
        Item item = mItems.get(position);
        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);

        // The more tile follows the same rule as the video grid: with 40 items, position 35 shows
        // "+ 5".
        if (getItemViewType(position) == 1) {
            holder.play.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.more_item_bg);
            ViewHelper.setText(holder.centerTv, "+ " + (mItems.size() - 36 + 1));
        } else {
            holder.play.setVisibility(View.VISIBLE);

            // 防复用：非当前播放项重置播放状态
            if (position != lastPosition) {
                holder.play.setPlayed(false);
            }

            // Shows the duration parsed from the file path when FileHelper returns one; otherwise
            // it falls back to item.time formatted as yy-MM-dd HH:mm:ss.
            String duration = FileHelper.parseVoiceSendTime(item.path);
            if (!TextUtils.isEmpty(duration)) {
                holder.tips.setVisibility(View.VISIBLE);
                holder.tips.setText(duration);
            } else {
                Date date = new Date(item.time);
                String sendTime = format.format(date);

                holder.tips.setVisibility(View.VISIBLE);
                holder.tips.setText(sendTime);
            }
        }

        // The checkbox and mask follow item.selected only in multi-select mode; otherwise both are
        // hidden for recycled views.
        if (mParentAdapter.isMultiSelect()) {
            holder.checkbox.setSelected(item.selected);
            holder.checkbox.setVisibility(View.VISIBLE);
            ViewHelper.setVisibility(holder.mask, item.selected);
        } else {
            holder.mask.setVisibility(View.GONE);
            holder.checkbox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Caps the visible tiles at 36; the rest are reached through the more tile.
        int size = ListUtils.size(mItems);
        return size > 36 ? 36 : size;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 35 turns into the more tile only when there are over 36 items.
        return ListUtils.size(mItems) > 36 && position == 35
                ? 1 : super.getItemViewType(position);
    }

    public class VH extends RecyclerView.ViewHolder {
        public ImageView image;
        public View checkbox;
        public View mask;
        public TextView tips;
        public TextView centerTv;
        public PlayPauseButton play;

        public VH(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            checkbox = itemView.findViewById(R.id.checkbox);
            mask = itemView.findViewById(R.id.image_mask);
            tips = (TextView) itemView.findViewById(R.id.tips);
            centerTv = (TextView) itemView.findViewById(R.id.center_tv);
            play = (PlayPauseButton) itemView.findViewById(R.id.image_play);
        }
    }

    /**
     * Static, so all voice adapters share one formatter; it is used only as the time fallback in
     * onBindViewHolder.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
    /**
     * Layout position of the row last tapped for playback, -1 before any tap; onBindViewHolder
     * resets the button on every other position.
     */
    private int lastPosition = -1;
    /**
     * Row view for lastPosition; its holder tag is used to reset the previous row's button and to
     * flip the button when playback completes.
     */
    private View lastItemView;

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // lastItemView is set whenever onClick starts or toggles playback, so it is present by the time
            // playback started there completes. This flips that row's button and pops the player
            // stack.
            VH holder = (VH) lastItemView.getTag(R.id.item_tag_holder);
            holder.play.toggle();
            MediaPlayerHelper.getInstance().pop();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VH holder = (VH) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();
            int type = holder.getItemViewType();

            if (mParentAdapter.isMultiSelect()) {
                // The new state is the inverse of what the checkbox currently shows.
                item.selected = !holder.checkbox.isSelected();
                holder.checkbox.setSelected(item.selected);

                if (type == 1) {
                    // On the more tile, the state is copied to it and every item after it, and the
                    // parent is notified once per item.
                    for (int i = holder.getLayoutPosition(), size = mItems.size(); i < size; i++) {
                        Item _item = mItems.get(i);
                        _item.selected = item.selected;
                        mParentAdapter.changeItemSelected(_item, false);
                        mParentAdapter.notifySelectChanged();
                    }
                } else {
                    mParentAdapter.changeItemSelected(item);
                }
                ViewHelper.setVisibility(holder.mask, item.selected);
                notifyGroupItemSelectStatus();
            } else if (type == 1) {
                MobclickAgent.onEvent(mContext, "show_more");
                // Copies all items into the static ShareStaticUtils.ITEMS list, then opens
                // GridFragment with type 3.
                ShareStaticUtils.ITEMS.addAll(mItems);

                Bundle args = new Bundle();
                args.putInt("type", 3);
                Intent i = new Intent(mContext, DispatcherActivity.class);
                i.putExtra("f_name", GridFragment.class.getName());
                i.putExtra("f_args", args);
                mContext.startActivity(i);
            } else {
                MobclickAgent.onEvent(mContext, "click_voice");
                // A non-empty result is the path that gets played; an empty one means the file
                // could not be read, did not match or failed to convert.
                String mp3 = silk2mp3(item);

                if (!TextUtils.isEmpty(mp3)) {
                    boolean isMultiAdapter = true;

                    // If a different adapter last pushed onto the helper, its stack is cleared and
                    // isMultiAdapter becomes false; otherwise the flag stays true.
                    MediaPlayerHelper mph = MediaPlayerHelper.getInstance();
                    VoiceItemAdapter va = VoiceItemAdapter.this;
                    if (null != mph.adapter && mph.adapter != va) {
                        isMultiAdapter = false;
                        mph.clearStack();
                    }

                    // Same row as last time: the button is toggled, and an idle player restarts
                    // this file. A playing one is paused, and then the entry is popped if this
                    // adapter owned the helper; otherwise this file is started afresh and pushed.
                    if (lastPosition == holder.getLayoutPosition()) {
                        holder.play.toggle();

                        // 停止播放
                        if (!mph.player.isPlaying()) {
                            mph.start(mp3, null, completionListener);
                            mph.push(va, holder.play);
                        }
                        // 正在播放
                        else {
                            mph.player.pause();

                            if (isMultiAdapter) {
                                mph.pop();
                            } else {
                                mph.start(mp3, null, completionListener);
                                mph.push(va, holder.play);
                            }
                        }
                    } else {
                        // A different row starts this file at once; when an earlier row exists,
                        // its button is reset through the holder tagged on lastItemView.
                        holder.play.toggle();
                        mph.start(mp3, null, completionListener);
                        mph.push(va, holder.play);

                        if (lastPosition != -1) {
                            VH lastHolder = (VH) lastItemView.getTag(R.id.item_tag_holder);
                            lastHolder.play.setPlayed(false);
                        }
                    }

                    // Updated after every click that starts or toggles playback.
                    lastItemView = holder.itemView;
                    lastPosition = holder.getLayoutPosition();
                } else {
                    // mp3 is empty on this path, so the toast shows only its fixed text.
                    ToastUtils.showShortToast(mContext, "转码错误！ " + mp3);
                }
            }

        }

        // Returns the path unchanged for .mp3 files. Otherwise it reads a header with
        // FileUtils.readTextFile(f, 8, null), and if that contains "#!SILK_" the output path is
        // TEMP_DIR/voice_<item.time>.mp3, for example voice_123456.mp3 for time 123456. A file
        // already at that path is reused as is. If none exists, an empty file is created before
        // JNI.x receives the source and target paths, and any exception deletes that file and
        // yields an empty result. Missing, unreadable or non-matching files also give an empty
        // result.
        private String silk2mp3(Item item) {
            String mp3 = "";
            if (item.path.endsWith(".mp3")) {
                mp3 = item.path;
            } else {
                File f = new File(item.path);
                if (f.exists() && f.canRead()) {
                    try {
                        // read the file header to detect the SILK format
                        mp3 = FileUtils.readTextFile(f, 8, null);
                        if (mp3.contains("#!SILK_")) {
                            mp3 = FileConfig.TEMP_DIR + File.separator + "voice_" + item.time + ".mp3";
                            File rt = new File(mp3);
                            if (!rt.exists()) {
                                try {
                                    rt.createNewFile();
                                    JNI.x(item.path, mp3);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    rt.delete();
                                    mp3 = "";
                                }
                            }
                        } else {
                            mp3 = "";
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        mp3 = "";
                    }
                }
            }
            return mp3;
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            VH holder = (VH) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();
            // A long press always selects, never toggles, and then puts the parent into
            // multi-select.
            item.selected = true;
            int type = holder.getItemViewType();

            // As in the click path, the more tile selects itself and every item after it.
            if (type == 1) {
                for (int i = holder.getLayoutPosition(), size = mItems.size(); i < size; i++) {
                    Item _item = mItems.get(i);
                    _item.selected = true;
                    mParentAdapter.changeItemSelected(_item, false);
                    mParentAdapter.notifySelectChanged();
                }
            } else {
                holder.checkbox.setSelected(item.selected);
                mParentAdapter.changeItemSelected(item);
            }

            notifyGroupItemSelectStatus();
            mParentAdapter.enterMultiSelect();
            // Returning true consumes the long press.
            return true;
        }
    };
}
