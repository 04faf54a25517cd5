/*
 * Inflates message_layout into itself and offers setters for the message text and for the button's
 * label, colour and click action. Each setter looks up its child view by id when it is called.
 */
package com.bramerex.ui.commons.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.bramerex.R

class MessageView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs){
    init {
        LayoutInflater.from(context).inflate(R.layout.message_layout, this)
    }

    fun setMessage(message: String) {
        val messageText : TextView = findViewById(R.id.message_text)
        messageText.text = message
    }

    fun setButtonLabel(label: String) {
        val messageButton : Button = findViewById(R.id.message_button)
        messageButton.text = label
    }

    fun setButtonColor(color : Int) {
        val messageButton : Button = findViewById(R.id.message_button)
        messageButton.setBackgroundColor(color)
    }

    /**
     * Overloads View.setOnClickListener with a plain lambda, but attaches it to the inner button
     * rather than to this view.
     */
    fun setOnClickListener(click: () -> Unit) {
        findViewById<Button>(R.id.message_button).setOnClickListener { click() }
    }
}
