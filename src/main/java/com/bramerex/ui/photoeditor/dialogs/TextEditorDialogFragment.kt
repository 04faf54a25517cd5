/*
 * Runs a text-entry dialog whose starting text and colour travel in the fragment arguments. show
 * writes them into a Bundle and displays the fragment, and onViewCreated reads them back into the
 * EditText and colorCode. Each pick from the colour strip then overwrites colorCode and recolours
 * the text, and Done reports the final text and colour. onStart stretches the window to full
 * screen whenever the dialog starts. Because onViewCreated calls requireArguments, an instance
 * shown without arguments throws IllegalStateException.
 */
package com.bramerex.ui.photoeditor.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R
import com.bramerex.ui.paint.adapters.ColorsAdapter

/**
 * Full-screen dialog to type a text and pick its colour. Done hands both to the TextEditor
 * listener and closes the dialog.
 */
class TextEditorDialogFragment : DialogFragment() {

    interface TextEditor {
        fun onDone(inputText: String?, colorCode: Int)
    }

    private var textEditor: TextEditor? = null
    /**
     * The colour that onDone receives. It starts as white, is replaced by the argument in
     * onViewCreated, and is then replaced again by every pick from the strip.
     */
    private var colorCode = Color.WHITE

    fun setOnTextEditorListener(textEditor: TextEditor) {
        this.textEditor = textEditor
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // A dark see-through backdrop, so light text colours stay readable while typing.
            setBackgroundDrawable(ColorDrawable(0x99000000.toInt()))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.photo_editor_text_editor_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val input = view.findViewById<EditText>(R.id.text_editor_input)
        val arguments = requireArguments()
        // Bundle.getInt returns 0 (fully transparent) when the key is missing. show always stores
        // a value, white unless the caller passes another.
        colorCode = arguments.getInt(colorCodeKey)
        input.setText(arguments.getString(inputTextKey))
        input.setTextColor(colorCode)

        view.findViewById<RecyclerView>(R.id.text_editor_colors).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // Each entry of the string array is handed to Color.parseColor, which accepts forms
            // like #RRGGBB and throws IllegalArgumentException for a string it can't read.
            adapter = ColorsAdapter(resources.getStringArray(R.array.photo_editor_colors).toList()) {
                colorCode = Color.parseColor(it)
                input.setTextColor(colorCode)
            }
        }

        view.findViewById<TextView>(R.id.text_editor_done).setOnClickListener {
            // The dialog is dismissed before the listener is called, so the listener runs against
            // an already closing dialog.
            dismiss()
            // An empty text places nothing.
            val text = input.text.toString()
            if (text.isNotEmpty()) textEditor?.onDone(text, colorCode)
        }
    }

    companion object {
        private const val dialogTag = "TextEditorDialogFragment"
        private const val inputTextKey = "inputTextKey"
        private const val colorCodeKey = "colorCodeKey"

        /** Shows the dialog on [activity], starting from [inputText] in [colorCode]. */
        fun show(activity: AppCompatActivity, inputText: String = "", colorCode: Int = Color.WHITE): TextEditorDialogFragment =
            TextEditorDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(inputTextKey, inputText)
                    putInt(colorCodeKey, colorCode)
                }
                // The arguments are attached before show, so they are already there when
                // onViewCreated reads them.
                show(activity.supportFragmentManager, dialogTag)
            }
    }
}
