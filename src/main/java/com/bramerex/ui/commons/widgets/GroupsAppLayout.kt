/*
 * A wrapping row of CheckTextView chips, one per group, with single selection by position.
 * loadItems rebuilds the chips and keeps the group list. selected checks the chip at that index
 * and unchecks the rest. getGroupSelected maps the first checked chip back to its group by index.
 * This works because loadItems adds exactly one chip per item, in order.
 */
package com.bramerex.ui.commons.widgets

import akme.toPx
import akme.zipIndex
import android.content.Context
import android.util.AttributeSet
import com.google.android.flexbox.FlexboxLayout
import com.bramerex.R
import com.bramerex.models.GroupApp

class GroupsAppLayout(context: Context, attrs: AttributeSet?) : FlexboxLayout(context, attrs) {

    private val padding = resources.toPx(6f)
    private val margin = resources.toPx(8f)

    /**
     * An index outside 0 until childCount unchecks every chip.
     */
    var selected: Int = 0
        set(value) {
            field = value
            for (i in 0 until childCount) {
                (getChildAt(i) as? CheckTextView)?.isCheck = i == value
            }
        }

    /**
     * When selectable is false, every chip is shown checked and gets no click listener. Otherwise
     * a click moves the selection, and onGroup runs only for a non-null id.
     */
    fun loadItems(items: List<GroupApp>, selectable: Boolean = true, onGroup: (Long) -> Unit = {}) {
        removeAllViews()
        this.groups = items
        // All chips share this one LayoutParams object, with the same margin on every side.
        val params = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(margin, margin, margin, margin)
        }

        items.zipIndex().forEach { (app, index) ->
            val child = CheckTextView(context, null)
            child.setPadding(padding, padding, padding, padding)
            // The group with id 1 shows the localized default name instead of its own name.
            val name = when (app.id) {
                1L -> resources.getString(R.string.groups_default_name)
                else -> app.name
            }
            child.setMessage(name)
            if (selectable) {
                child.setOnClickListener {
                    app.id?.let(onGroup)
                    this@GroupsAppLayout.selected = index
                }
            }
            else {
                child.isCheck = true
            }
            addView(child, params)
        }
    }

    private var groups = listOf<GroupApp>()

    fun getGroupSelected(): GroupApp? {
        val groupSelected = mutableListOf<GroupApp>()
        for (i in 0 until childCount) {
            (getChildAt(i) as? CheckTextView)?.let { view ->
                if (view.isCheck) {
                    // Chips are matched by position against groups, and the first checked
                    // chip wins.
                    groups.getOrNull(i)?.let { groupSelected += it }
                }
            }
        }

        // This returns null when no chip is checked or the list is empty. In non-selectable mode
        // every chip is checked, so the first group is returned.
        return groupSelected.firstOrNull()
    }

    /**
     * This recolors only the existing chips; chips from a later loadItems start from the default
     * color again.
     */
    fun setColor(color: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as? CheckTextView)?.color = color
        }
    }

}
