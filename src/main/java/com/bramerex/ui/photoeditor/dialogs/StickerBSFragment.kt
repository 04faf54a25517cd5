/*
 * Shows six sticker drawables in a three-column grid inside a bottom sheet. The fragment holds the
 * drawable ids and an optional listener, and its inner adapter binds one id to each cell. On a
 * tap, the adapter decodes that cell's drawable into a Bitmap, passes it to whatever listener
 * setStickerListener stored, and dismisses the sheet. With no listener set, a tap only closes the
 * sheet.
 */
package com.bramerex.ui.photoeditor.dialogs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bramerex.R

/**
 * Bottom sheet with a grid of sticker pictures. A tap hands the sticker as a Bitmap to the
 * StickerListener and closes the sheet.
 */
class StickerBSFragment : BottomSheetDialogFragment() {

    interface StickerListener {
        fun onStickerClick(bitmap: Bitmap?)
    }

    /**
     * Stays null until setStickerListener is called. The safe call at the tap skips delivery when
     * it is null, but the sheet still dismisses.
     */
    private var stickerListener: StickerListener? = null

    fun setStickerListener(stickerListener: StickerListener) {
        this.stickerListener = stickerListener
    }

    /**
     * Drawable ids in grid order. With three columns, these six entries fill exactly two rows.
     */
    private val stickers = listOf(
        R.drawable.photo_editor_sticker_0, R.drawable.photo_editor_sticker_1, R.drawable.photo_editor_sticker_2,
        R.drawable.photo_editor_sticker_3, R.drawable.photo_editor_sticker_4, R.drawable.photo_editor_sticker_5)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.photo_editor_sticker_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.sticker_recycler).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = StickerAdapter()
        }
    }

    private inner class StickerAdapter : RecyclerView.Adapter<StickerAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.sticker_image)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.photo_editor_row_sticker, parent, false))

        override fun getItemCount(): Int = stickers.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val sticker = stickers[position]
            holder.image.setImageResource(sticker)
            holder.itemView.setOnClickListener {
                // The bitmap is decoded at tap time, not bind time, so only the chosen sticker is
                // decoded. BitmapFactory.decodeResource returns null when the resource can't be
                // decoded, which is why the listener takes a nullable Bitmap.
                stickerListener?.onStickerClick(BitmapFactory.decodeResource(resources, sticker))
                dismiss()
            }
        }
    }
}
