/*
 * Wires three controls to the Properties listener held in one nullable field. Colour taps parse
 * the tapped palette string. Both bars forward their raw progress on every change, whether it came
 * from the user or from code, since fromUser is ignored.
 */
package com.bramerex.ui.photoeditor.dialogs

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bramerex.R
import com.bramerex.ui.paint.adapters.ColorsAdapter

/**
 * Bottom sheet of the brush's properties: a colour palette, an opacity bar (0..100) and a size bar.
 * Every pick or bar change goes straight to the Properties listener; the sheet stays open.
 */
class PropertiesBSFragment : BottomSheetDialogFragment() {

    interface Properties {
        fun onColorChanged(colorCode: Int)
        fun onOpacityChanged(opacity: Int)
        fun onBrushSizeChanged(brushSize: Int)
    }

    /**
     * Null until setPropertiesChangeListener is called; changes made before then are dropped by
     * the safe calls.
     */
    private var properties: Properties? = null

    fun setPropertiesChangeListener(properties: Properties) {
        this.properties = properties
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.photo_editor_properties_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.properties_colors).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // Entries of photo_editor_colors must be strings Color.parseColor accepts, such as
            // #RRGGBB or #AARRGGBB; any other string throws IllegalArgumentException when tapped.
            adapter = ColorsAdapter(resources.getStringArray(R.array.photo_editor_colors).toList()) {
                properties?.onColorChanged(Color.parseColor(it))
            }
        }

        view.findViewById<SeekBar>(R.id.properties_opacity).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is passed unscaled, so 40 on the bar arrives as 40, not as an alpha
                // from 0 to 255.
                properties?.onOpacityChanged(progress)
            }

            // Left empty because only progress changes matter; the interface requires all three
            // methods.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        view.findViewById<SeekBar>(R.id.properties_size).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Size is also sent raw, so its range is whatever the bar's maximum allows.
                properties?.onBrushSizeChanged(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }
}
