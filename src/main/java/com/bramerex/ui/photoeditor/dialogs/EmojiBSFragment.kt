/*
 * The 24 entries fill a six-column grid as four rows. The adapter is an inner class so that it can
 * read the fragment's list and listener and call its dismiss.
 */
package com.bramerex.ui.photoeditor.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bramerex.R

/**
 * Bottom sheet with a grid of emojis. A tap hands the emoji's text to the EmojiListener and
 * closes the sheet.
 */
class EmojiBSFragment : BottomSheetDialogFragment() {

    interface EmojiListener {
        fun onEmojiClick(emojiUnicode: String?)
    }

    /**
     * Kept only in this field; while it is null, a tap just closes the sheet.
     */
    private var emojiListener: EmojiListener? = null

    /**
     * Clicks read the field when they happen, so setting it any time before a tap is enough.
     */
    fun setEmojiListener(emojiListener: EmojiListener) {
        this.emojiListener = emojiListener
    }

    /**
     * Entries are Kotlin escape strings that go to the TextView and the listener unchanged; each
     * string is one grid cell, even when it holds several escapes.
     */
    private val emojis = listOf(
        "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE1C", "\uD83D\uDE2E",
        "\uD83D\uDE31", "\uD83E\uDD73", "\uD83D\uDC36", "\uD83D\uDC31", "\uD83E\uDD84", "\uD83D\uDC3B",
        "\uD83C\uDF4E", "\uD83C\uDF53", "\uD83C\uDF55", "\uD83C\uDF66", "\u2B50", "\uD83C\uDF08",
        "\u2764\uFE0F", "\uD83C\uDF88", "\uD83C\uDF81", "\u26BD", "\uD83D\uDE80", "\uD83C\uDF3B")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.photo_editor_emoji_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.emoji_recycler).apply {
            layoutManager = GridLayoutManager(context, 6)
            adapter = EmojiAdapter()
        }
    }

    private inner class EmojiAdapter : RecyclerView.Adapter<EmojiAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val text: TextView = itemView.findViewById(R.id.emoji_text)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.photo_editor_row_emoji, parent, false))

        override fun getItemCount(): Int = emojis.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val emoji = emojis[position]
            holder.text.text = emoji
            holder.itemView.setOnClickListener {
                // The listener is called before dismiss is requested.
                emojiListener?.onEmojiClick(emoji)
                dismiss()
            }
        }
    }
}
