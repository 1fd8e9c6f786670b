/*
 * Binds a grid of square image thumbnails for one group of items, plus an extra "more" cell handed
 * to the base class. Each bound view carries its item and holder as tags, which the click listener
 * reads back to toggle selection, open the file list or open a gallery page. Documents behind SAF
 * URIs are decoded on a background coroutine. Its job is tagged on the view and cancelled in
 * onViewRecycled. Plain file paths go straight to Glide.
 */
package com.seldetor.trace.adapter

import android.content.Context
import android.net.Uri
import android.text.TextUtils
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
import com.seldetor.trace.saf.SafDocument
import com.seldetor.trace.utils.ClipBoard
import com.seldetor.trace.utils.FileUtils
import com.seldetor.trace.utils.LaunchUtils
import com.seldetor.trace.utils.Preferences
import com.seldetor.trace.utils.SafHelper
import com.seldetor.trace.utils.Tools
import com.seldetor.trace.widget.CheckableItemView
import com.ixvomex.trace_wechat.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/**
 * 图片组adapter
 */
class ImageItemAdapter(
    context: Context,
    adapter: BlockAdapter,
    list: List<Item>,
    maxVisibleItemCount: Int,
    type: Int,
    showAll: Boolean
) : BaseItemAdapter<ImageItemAdapter.ImageHolder>(context, adapter, list, maxVisibleItemCount, type) {

    /**
     * Thumbnails are square, a quarter of the screen width on each side; a 1080-pixel-wide screen
     * gives 270 by 270.
     */
    init {
        this.showAll = showAll
        imageWidth = Tools.getScreenWidth() / 4
        imageHeight = imageWidth
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = items[position]
        // Both tags are read back by itemClickListener, which gets the holder for toggleSelection
        // and the item for the clicked path.
        holder.itemView.tag = item
        holder.itemView.setTag(R.id.item_tag_holder, holder)
        holder.itemView.setOnLongClickListener(itemLongClickListener)
        if (holder.itemView is CheckableItemView) {
            (holder.itemView as CheckableItemView).setOnClickListener(itemClickListener)
        }
        // The "more" cell shows no thumbnail of its own; bindPreview fills its image and tips
        // views instead.
        if (isMoreItem(position)) {
            holder.tips.visibility = View.VISIBLE
            bindPreview(holder.thumbnail, holder.tips, position)
        } else {
            // -1 means the size is unknown, and every export check below also requires size > 0.
            var size = -1L
            if (SafHelper.getInstance().isSafUri(item.path)) {
                // The placeholder replaces any earlier image on a recycled view until the
                // background decode finishes.
                holder.thumbnail.setImageResource(R.drawable.def_image)
                // The item's own size serves the export check below until the document is read.
                size = item.size
                // SAF 文档在后台解码，再回到主线程显示
                val job = CoroutineScope(Dispatchers.IO).launch {
                    val document = SafDocument.fromUri(context, Uri.parse(item.path))
                    val bitmap = FileUtils.getBitmapByDocument(context, document)
                    // Launched inside the IO coroutine, this is its child, so cancelling the
                    // tagged job also stops it if it has not run yet. Writing size here comes
                    // after the export check below has already used item.size, so the new value
                    // only gates the Glide load.
                    launch(Dispatchers.Main) {
                        size = document.length()
                        holder.thumbnail.run {
                            // An empty document, a failed decode or an inactive activity leaves
                            // the placeholder in place.
                            if (size > 0 && bitmap != null && Tools.isActiveActivity(context)) {
                                Glide.with(context).load(bitmap).apply(
                                    RequestOptions().centerInside().override(imageWidth, imageHeight)
                                ).into(holder.thumbnail)
                            }
                        }
                    }
                }
                // Stored so onViewRecycled can cancel the decode before this view is rebound to
                // another item.
                holder.itemView.setTag(R.id.item_tag_job, job)
            } else {
                val file = File(item.path)
                // File.length() returns 0 for a missing file, which keeps the export label off
                // through the size > 0 checks.
                size = file.length()
                Glide.with(context).load(file).apply(
                    RequestOptions().centerInside().override(imageWidth, imageHeight)
                ).into(holder.thumbnail)
            }
            if (Preferences.getInstance().showFileSize()) {
                holder.tips.visibility = View.VISIBLE
                // The text always shows item.size, while the export lookup uses size, which for
                // plain files is the length on disk.
                var sb = Tools.getFileSize(item.size)
                // Item type 10000 never gets the exported suffix.
                if (itemType != 10000) {
                    if (size > 0 && exportManager.contains(size)) sb += "  " + context.getString(R.string.exported)
                }
                holder.tips.text = sb
            } else if (!Tools.isExportType(itemType)) {
                if (size > 0 && exportManager.contains(size)) {
                    holder.tips.setText(R.string.exported)
                    holder.tips.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the space the tips view takes in the
                    // layout.
                    holder.tips.visibility = View.INVISIBLE
                }
            } else {
                holder.tips.visibility = View.INVISIBLE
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

    override fun getItemViewType(position: Int): Int {
        return 10
    }

    override fun getItemId(position: Int): Long {
        // The view type is always 10, so positions 0, 1, 2 get ids 10, 11, 12.
        return getItemViewType(position) + position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        super.onCreateViewHolder(parent, viewType)
        val view = LayoutInflater.from(context).inflate(R.layout.item_group_image, parent, false)
        return ImageHolder(view)
    }

    override fun onViewRecycled(holder: ImageHolder) {
        super.onViewRecycled(holder)
        try {
            // Cancels any pending SAF decode tagged by onBindViewHolder; plain files have no job,
            // so the cast yields null.
            val job = holder.itemView.getTag(R.id.item_tag_job) as Job?
            job?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val itemClickListener = object : CheckableItemView.ClickZoneListener {
        override fun onClick(view: View, clickZone: Int) {
            val holder = view.getTag(R.id.item_tag_holder) as ImageHolder
            val item = view.tag as Item
            // Zone 1 in select mode toggles selection; any other zone, or any click outside select
            // mode, opens the item.
            if (adapter.isSelectMode() && clickZone == 1) {
                toggleSelection(holder, item, holder.checkbox, holder.imageMask)
            } else {
                if (isMoreItem(holder.layoutPosition)) {
                    openFileList()
                } else {
                    try {
                        val blocks = adapter.blocks.blocks
                        //将图片加入剪贴版
                        val clickPath = item.path
                        var selectPosition = -1
                        // Rebuilds the gallery's path list from every block in order, skipping
                        // empty paths. selectPosition is the index of the first entry equal to the
                        // clicked path, e.g. blocks [a, b] and [c] with c clicked give [a, b, c]
                        // and 2. It stays -1 if no entry matches.
                        ClipBoard.paths.clear()
                        for (block in blocks) {
                            for (subItem in block.items) {
                                if (TextUtils.isEmpty(subItem.path)) continue
                                ClipBoard.paths.add(subItem.path)
                                if (selectPosition == -1 && subItem.path == clickPath) {
                                    selectPosition = ClipBoard.paths.size - 1
                                }
                            }
                        }
                        LaunchUtils.startGalleryPage(context, selectPosition, type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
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
     * Looks up the cell's views once per holder, so binding does no view lookups.
     */
    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.image)
        val checkbox: View = itemView.findViewById(R.id.checkbox)
        val imageMask: View = itemView.findViewById(R.id.image_mask)
        val tips: TextView = itemView.findViewById(R.id.tips)
    }
}
