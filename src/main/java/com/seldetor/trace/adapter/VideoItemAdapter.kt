package com.seldetor.trace.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.seldetor.core.utils.ViewHelper
import com.seldetor.trace.model.Item
import com.seldetor.trace.utils.FormatUtils
import com.seldetor.trace.utils.Preferences
import com.seldetor.trace.utils.Tools
import com.seldetor.trace.widget.CheckableItemView
import com.ixvomex.trace_wechat.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.ArrayList

/**
 * 视频组adapter
 */
class VideoItemAdapter(
    context: Context,
    adapter: BlockAdapter,
    list: ArrayList<Item>,
    maxVisibleItemCount: Int,
    type: Int,
    showAll: Boolean,
) : BaseItemAdapter<VideoItemAdapter.VideoHolder>(context, adapter, list, maxVisibleItemCount, type) {

    /**
     * Ids are plain positions, with no view-type offset.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    init {
        this.showAll = showAll
        // Square cells of screen width divided by 4.8, truncated; 1080 gives 225.
        imageHeight = (Tools.getScreenWidth() / 4.8f).toInt()
        imageWidth = imageHeight
    }

    override fun onBindViewHolder(holder: VideoHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = items[position]
        holder.itemView.tag = item
        holder.itemView.setTag(R.id.item_tag_holder, holder)
        holder.itemView.setOnLongClickListener(itemLongClickListener)
        if (holder.itemView is CheckableItemView) {
            (holder.itemView as CheckableItemView).setOnClickListener(itemClickListener)
        }
        // The "more" cell hides the play icon and duration; bindPreview fills its image and tips.
        if (isMoreItem(position)) {
            holder.playIcon.visibility = View.GONE
            holder.duration.visibility = View.GONE
            bindPreview(holder.thumbnail, holder.tips, position)
        } else {
            holder.playIcon.visibility = View.VISIBLE
            holder.duration.visibility = View.VISIBLE
            Glide.with(context).load(Tools.getGlideModel(item)).apply(
                RequestOptions().centerCrop()
            ).override(imageWidth, imageHeight).into(holder.thumbnail)
            // Export types skip the export tip here and in the fallback branch below.
            val exportType = Tools.isExportType(itemType)
            if (!exportType) {
                // An export is matched only by equal byte size.
                ViewHelper.setVisibility(holder.tips, exportManager.contains(item.size))
            }
            // Cleared first so a recycled view does not show the previous item's duration while
            // the new one is read.
            holder.duration.text = ""
            // 后台读取视频时长，再回到主线程显示
            CoroutineScope(Dispatchers.IO).launch {
                val duration: Long = Tools.getAudioDuration(item.path)
                // A duration of 0 or less leaves the label empty.
                if (duration > 0) {
                    launch(Dispatchers.Main) {
                        // Reference equality against the view's item tag drops results for a view
                        // that has since been rebound to another item.
                        if (Tools.isActiveActivity(context) && holder.itemView.tag === item) {
                            holder.duration.text = FormatUtils.formatPlayTime(duration)
                        }
                    }
                }
            }
            if (Preferences.getInstance().showFileSize()) {
                holder.tips.visibility = View.VISIBLE
                // Size text, plus the exported suffix when the type is not 10000 and an export of
                // this exact size is known.
                val sb = Tools.getFileSize(item.size) + if (itemType == 10000) "" else if (exportManager.contains(item.size)) "  "  + context.getString(R.string.exported) else ""
                holder.tips.text = sb
            } else if (!exportType) {
                if (exportManager.contains(item.size)) {
                    holder.tips.setText(R.string.exported)
                    holder.tips.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the space the tips view takes in the
                    // layout.
                    holder.tips.visibility = View.INVISIBLE
                }
            }
        }
        // The mask is shown only over selected items, and only while select mode is on.
        if (callback.isSelectMode()) {
            holder.checkbox.isSelected = item.selected
            holder.checkbox.visibility = View.VISIBLE
            ViewHelper.setVisibility(holder.imageMask, item.selected)
        } else {
            holder.imageMask.visibility = View.GONE
            holder.checkbox.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHolder {
        super.onCreateViewHolder(parent, viewType)
        val view = LayoutInflater.from(context).inflate(R.layout.item_group_video, parent, false)
        return VideoHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        return 11
    }

    private val itemClickListener = object : CheckableItemView.ClickZoneListener {
        override fun onClick(view: View, clickZone: Int) {
            val holder = view.getTag(R.id.item_tag_holder) as VideoHolder
            val item = view.tag as Item
            // Zone 1 in select mode toggles selection; any other zone, or any click outside select
            // mode, opens the item.
            if (adapter.isSelectMode() && clickZone == 1) {
                toggleSelection(holder, item, holder.checkbox, holder.imageMask)
            } else {
                if (isMoreItem(holder.layoutPosition)) {
                    openFileList()
                } else {
                    Tools.openFile(context, item.path, "video/*")
                }
            }
        }
    }

    /**长按事件*/
    private val itemLongClickListener = View.OnLongClickListener { view ->
        selectFromHere(view)
        // Returns true, so the long press is consumed and no click follows on release.
        true
    }

    /**
     * Looks up the cell's views once per holder, including the play icon and duration label that
     * binding toggles.
     */
    class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.image)
        val playIcon: ImageView = itemView.findViewById(R.id.image_play)
        val checkbox: View = itemView.findViewById(R.id.checkbox)
        val imageMask: View = itemView.findViewById(R.id.image_mask)
        val tips: TextView = itemView.findViewById(R.id.tips)
        val duration: TextView = itemView.findViewById(R.id.duration)
    }
}
