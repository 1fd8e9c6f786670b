/*
 * Binds audio items in a RecyclerView, showing each item's avatar, alias, time, cached-audio
 * duration and, in select mode, a checkbox. Binding puts the item in each clickable view's tag,
 * and the holder in the row's and avatar's tags, so one shared click listener and one shared
 * long-click listener can find them. Outside select mode, clicks open a channel page, post a
 * remark event or post a play toggle over EventBus. In select mode, clicks toggle selection and
 * keep a running order number in item.id, which the duration label shows instead of a time.
 */
package com.seldetor.trace.adapter

import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.seldetor.core.analytics.Analytics
import com.seldetor.core.utils.ViewHelper
import com.seldetor.trace.event.ActionType
import com.seldetor.trace.event.EventMessage
import com.seldetor.trace.model.Item
import com.seldetor.trace.player.PlayEvent
import com.seldetor.trace.utils.ClipBoard
import com.seldetor.trace.utils.FileHelper
import com.seldetor.trace.utils.FormatUtils
import com.seldetor.trace.utils.LaunchUtils
import com.seldetor.trace.utils.Tools
import com.ixvomex.trace_wechat.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * The isHalfColumn flag is only copied into the inherited mHalfColumn field during init.
 */
class AudioItemAdapter(
    context: Context, callback: BlockAdapter,
    items: ArrayList<Item>,
    maxItems: Int,
    imageSize: Int,
    isHalfColumn: Boolean
): ChannelItemAdapter<AudioItemAdapter.AudioViewHolder>(context, callback, items, maxItems, imageSize) {

    /**
     * Each listener is one instance shared by every row, so it never captures an item and reads it
     * back from the view's tag instead.
     */
    private val clickListener = View.OnClickListener { view -> onItemClick(view) }

    private val longClickListener = View.OnLongClickListener { view -> onItemLongClick(view) }

    init {
        mHalfColumn = isHalfColumn
    }

    private fun onItemClick(v: View) {
        // Only the row and the avatar carry the holder tag, so holder is null when the name view
        // is clicked.
        val holder = v.getTag(R.id.item_tag_holder) as AudioViewHolder?
        val item = v.tag as Item
        if (callback.isSelectMode()) {
            if (holder != null) {
                item.selected = !holder.getCheckbox().isSelected
                holder.getCheckbox().isSelected = item.selected
            }
            callback.onItemChosen(item)
            // After onItemChosen runs, item.id takes the current size of getSelectedPaths(); if
            // three paths are selected at that point, the label reads "[ 3 ]".
            if (item.selected) {
                item.id = callback.getSelectedPaths().size
                holder?.getDuration()?.text = "[ ${item.id} ]"
            } else {
                // If pos - 1 equals the selected count, this item held the highest number and the
                // others keep theirs. Otherwise every selected item numbered above pos moves down
                // by one. Example: with items numbered 1, 2 and 3, deselecting 2 leaves a count of
                // 2, so item 3 becomes 2.
                val pos = item.id
                if (pos - 1 == callback.getSelectedPaths().size) {
                    holder?.getDuration()?.text = ""
                } else {
                    val it = callback.getSelectedItems().iterator()
                    while (it.hasNext()) {
                        val data = it.next()
                        if (data.id > pos) data.id--
                    }
                }
                item.id = 0
                // Rebinding every row lets updateDuration redraw each renumbered label.
                notifyDataSetChanged()
            }
            notifyChanged()
        } else {
            // Any exception from starting the page or posting an event is printed and swallowed,
            // so a click cannot crash the list.
            try {
                when (v.id) {
                    R.id.item_image -> {
                        // The title is taken from the name text on screen, which is the voice
                        // alias or empty.
                        item.title = holder?.getName()?.text?.toString()
                        item.type = 113
                        ClipBoard.updateItems(callback.getBlocks()?.items)
                        LaunchUtils.startChannelPage(context, item)
                    }
                    R.id.name -> {
                        EventBus.getDefault().post(EventMessage(ActionType.REMARK_WX_AUDIO_SENDER, item))
                    }
                    else -> {
                        Analytics.getInstance().onEvent("click_voice")
                        EventBus.getDefault().post(PlayEvent(ActionType.TOGGLE_PLAY, 3, item))
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The image view posts an avatar-change event, while every other view starts selection at this
     * row.
     */
    private fun onItemLongClick(v: View): Boolean {
        val item = v.tag as Item
        val holder = v.getTag(R.id.item_tag_holder) as AudioViewHolder?
        if (v.id == R.id.item_image) { //change your voice image
            EventBus.getDefault().post(PlayEvent(ActionType.CHANGE_VOICE_AVATAR, 3, item))
        } else {
            // Giving the item number 1 before selectFromHere runs lets the first pressed row show
            // "[ 1 ]".
            item.id = 1 //prepare select
            selectFromHere(v)
        }
        // Returning true consumes the long press, so on release the click listener does not also
        // run for the same view.
        return true
    }

    /**
     * In select mode this runs synchronously. Otherwise the label is filled later by a coroutine.
     */
    private fun updateDuration(holder: AudioViewHolder?, item: Item?) {
        if (item == null) return
        if (callback.isSelectMode()) {
            // A number is shown only for a selected item with a positive order, and every other
            // row gets an empty label.
            if (item.selected && item.id > 0) {
                holder?.getDuration()?.text = "[ ${item.id} ]"
            } else {
                holder?.getDuration()?.text = ""
            }
        } else {
            // read the cached audio's duration off the main thread, then show it on the main thread
            CoroutineScope(Dispatchers.IO).launch {
                if (TextUtils.isEmpty(item.path)) {
                    launch(Dispatchers.Main) {
                        // Holders are recycled, so the result is dropped when the row now shows a
                        // different item than the one this coroutine started with.
                        if (holder?.itemView?.tag !== item) return@launch
                        holder?.getDuration()?.text = ""
                    }
                    return@launch
                }
                val fileName = Tools.getFileName(context, item.path)
                val audioCachePath = Tools.getVoiceCachePath(fileName)
                // With no cached voice file there is no duration to read, and the label is
                // cleared.
                if (!File(audioCachePath).exists()) {
                    launch(Dispatchers.Main) {
                        if (holder?.itemView?.tag !== item) return@launch
                        holder?.getDuration()?.text = ""
                    }
                } else {
                    val duration = Tools.getAudioDuration(audioCachePath)
                    launch(Dispatchers.Main) {
                        if (holder?.itemView?.tag !== item) return@launch
                        // A duration of zero or less is treated as unknown and gives an empty
                        // label.
                        if (duration > 0) {
                            holder?.getDuration()?.text = FormatUtils.formatPlayTime(duration) + "\""
                        } else {
                            holder?.getDuration()?.text = ""
                        }
                    }
                }
            }
        }
    }

    override fun getItemId(pos: Int): Long {
        // Every position has view type 13, so item ids are the position plus 13; position 0 gets
        // id 13.
        return (pos + getItemViewType(pos)).toLong()
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = mItems[position]
        // These tags are what the shared listeners read. The row and the avatar get both the item
        // and the holder, while the name gets only the item.
        holder.itemView.tag = item
        holder.itemView.setTag(R.id.item_tag_holder, holder)
        holder.itemView.setOnLongClickListener(longClickListener)
        holder.itemView.setOnClickListener(clickListener)
        holder.getName().tag = item
        holder.getName().setOnClickListener(clickListener)
        holder.getAvatar().tag = item
        holder.getAvatar().setTag(R.id.item_tag_holder, holder)
        holder.getAvatar().setOnClickListener(clickListener)
        holder.getAvatar().setOnLongClickListener(longClickListener)
        val voice = FileHelper.getVoice(item.path)
        // With no voice record for the path, the alias is empty and setText gets false for the
        // name view.
        val title: String = if (voice != null) voice.alias else ""
        val time = DateUtils.formatDateTime(context, item.time, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_24HOUR)
        ViewHelper.setText(holder.getName(), !TextUtils.isEmpty(title), title)
        ViewHelper.setText(holder.getTime(), true, time)
        updateDuration(holder, item)
        // Type 117 gets a round audio icon as its placeholder, and all other types get the default
        // avatar.
        val holderAvatar = if (item.type == 117) R.drawable.ic_audio_round else R.drawable.ic_def_avatar
        val defaultAvatar = if (voice == null || TextUtils.isEmpty(voice.avatar)) "" else voice.avatar
        val options = RequestOptions().transform(RoundedCorners(10)).transform(CenterCrop(), RoundedCorners(10))
        Glide.with(context).load(defaultAvatar).placeholder(holderAvatar).apply(options).into(holder.getAvatar())
        // With no avatar path the placeholder stays, drawn slightly faded at 0.8 alpha.
        holder.getAvatar().alpha = if (TextUtils.isEmpty(defaultAvatar)) 0.8F else 1F
        // The checkbox is shown and synced with the item's selected flag only in select mode,
        // because the holder may have been used by a row in the other mode.
        if (callback.isSelectMode()) {
            holder.getCheckbox().isSelected = item.selected
            holder.getCheckbox().visibility = View.VISIBLE
        } else {
            holder.getCheckbox().visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): AudioViewHolder {
        // The base result is ignored, and every row inflates the same layout because only one view
        // type exists.
        super.onCreateViewHolder(parent, pos)
        return AudioViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group_audio, parent, false))
    }

    override fun getItemViewType(position: Int): Int {
        return 13
    }

    /**
     * The non-null assertions make a layout missing any of the five ids fail when the holder is
     * built, not later during binding.
     */
    class AudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val avatar = view.findViewById<ImageView>(R.id.item_image)!!

        private val name = view.findViewById<TextView>(R.id.name)!!

        private val time = view.findViewById<TextView>(R.id.time)!!

        private val duration = view.findViewById<TextView>(R.id.duration)!!

        private val checkBox = view.findViewById<View>(R.id.checkbox)!!

        fun getCheckbox(): View = checkBox

        fun getDuration(): TextView = duration

        fun getAvatar(): ImageView = avatar

        fun getName(): TextView = name

        fun getTime(): TextView = time

    }
}
