/*
 * Shows a list of applications as rows with an icon, a name, a description chosen by kid-launcher
 * app kind and a check mark showing whether the app is in `selected`. Tapping a row whose app is a
 * KidLauncherApplication toggles that app in `selected` by replacing the list, calls the add or
 * delete callback, then rebinds the row. Selected rows show the tinted check, a full-opacity
 * full-size icon and a bold name. Unselected rows hide the check, dim and shrink the icon and use
 * a normal name.
 */
package com.bramerex.ui.preferences.adapters

import akme.gone
import akme.setImage
import akme.tint
import akme.visible

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R
import com.bramerex.models.Application
import com.bramerex.models.TypeApplication

/**
 * `selected` is a var because the click handler swaps in a new list built by `+` or `-`, so a
 * caller reading it later sees the updated selection.
 */
class BrameRexAppsAdapter(private val apps: List<Application>,
                              var selected: List<Application>,
                              private val onAppAddedClick: (TypeApplication.KidLauncherApplication) -> Unit,
                              private val onAppDeletedClick: (TypeApplication.KidLauncherApplication) -> Unit)
    : RecyclerView.Adapter<BrameRexAppsAdapter.IconViewHolder>() {

    class IconViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.kids_launcher_item_image)
        val name: TextView = view.findViewById(R.id.kids_launcher_item_name)
        val description: TextView = view.findViewById(R.id.kids_launcher_item_description)
        val check: ImageView = view.findViewById(R.id.kids_launcher_image_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.kids_launcher_app_dialog_item, parent, false)
        return IconViewHolder(view)
    }

    override fun getItemCount() = apps.size

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val app = apps[position]
        // Null when the app's type is not KidLauncherApplication, and such rows then get an empty
        // description and ignore taps.
        val kidsApp = app.typeApplication as? TypeApplication.KidLauncherApplication
        // `contains` compares with Application's equals, so an equal but distinct instance still
        // counts as selected.
        val isSelected = selected.contains(app)
        holder.apply {
            app.setImage(itemView.context, this.icon)
            name.text = app.name
            // `kidsApp?.app` is null for non-kid apps, which sends them to the empty-string
            // branch.
            description.text = when(kidsApp?.app) {
                is TypeApplication.KidLauncherApplications.Camera -> {
                    itemView.resources.getString(R.string.camera_description)
                }
                is TypeApplication.KidLauncherApplications.PhotoEditor -> {
                    itemView.resources.getString(R.string.photo_editor_description)
                }
                is TypeApplication.KidLauncherApplications.Paint -> {
                    itemView.resources.getString(R.string.paint_description)
                }
                is TypeApplication.KidLauncherApplications.ColorByNumber -> {
                    itemView.resources.getString(R.string.color_by_number_description)
                }
                else -> {""}
            }
            itemView.setOnClickListener {
                // `isSelected` and `position` are fixed when the row is bound; notifyItemChanged
                // rebinds the row, which recomputes both and installs a fresh listener.
                kidsApp?.let { kidsApp ->
                    if(isSelected){
                        // `-` removes only the first equal element, so a duplicate left in
                        // `selected` keeps the row marked selected.
                        selected -= app
                        onAppDeletedClick(kidsApp)
                    } else {
                        selected += app
                        onAppAddedClick(kidsApp)
                    }
                    // Needed because the check, alpha, scale and typeface are only set in
                    // onBindViewHolder.
                    notifyItemChanged(position)
                }
            }
            // Both branches set alpha, scale and typeface, so a recycled holder never keeps the
            // previous row's look.
            if(isSelected){
                check.visible()
                check.tint(R.color.appSelectionOn)
                this.icon.imageAlpha = 255
                this.icon.scaleX = 1f
                this.icon.scaleY = 1f
                this.name.setTypeface(null, Typeface.BOLD)
            } else {
                check.gone()
                // imageAlpha runs from 0 to 255, so 90 draws the icon at about 35% opacity.
                this.icon.imageAlpha = 90
                this.icon.scaleX = 0.8f
                this.icon.scaleY = 0.8f
                this.name.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

}
