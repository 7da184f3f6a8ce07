/*
 * Runs on each after-text-change event of the message input. It saves on the fragment whether the
 * text is non-blank and swaps which compose button is visible. The send button is tinted with the
 * active input color on every event, even when it is then hidden.
 */
package com.selrofen.enterprise.chat

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent
import com.selrofen.enterprise.R
import com.selrofen.enterprise.customviews.MessageInputEditText
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.util.ViewUtil

import io.reactivex.rxjava3.functions.Consumer

// Swaps the send and voice record buttons depending on whether the input has text.
internal class InputTextChangedConsumer<T>(private val view: View, private val fragment: ConversationFragment) : Consumer<TextViewAfterTextChangeEvent> {
    override fun accept(event: TextViewAfterTextChangeEvent) {
        val inputString = event.view.text
        fragment.inputNotEmpty = !(inputString.isBlank())
        view.findViewById<ImageButton>(R.id.sendButton).setColorFilter(ViewUtil.getAttributeColor(view.context, R.attr.chat_input_button_active), PorterDuff.Mode.SRC_ATOP)
        val fade = Fade()
        // The 200 ms fade targets only the send button, so the record button changes without
        // animation.
        fade.setDuration(200L)
        fade.addTarget(view.findViewById<ImageButton>(R.id.sendButton))

        // This has to start before the visibility changes below so the transition records the
        // starting state.
        TransitionManager.beginDelayedTransition(view.findViewById<RelativeLayout>(R.id.compose_action_buttons), fade)

        // If the input field itself is hidden, neither branch runs and both buttons keep their
        // current visibility.
        if (fragment.inputNotEmpty && view.findViewById<MessageInputEditText>(R.id.messageInput).visible) {
            view.findViewById<ImageView>(R.id.voice_record_button).visible = false
            view.findViewById<ImageButton>(R.id.sendButton).visible = true
        } else if(view.findViewById<MessageInputEditText>(R.id.messageInput).visible) {
            view.findViewById<ImageButton>(R.id.sendButton).visible = false
            view.findViewById<ImageView>(R.id.voice_record_button).visible = true
        }
    }
}
