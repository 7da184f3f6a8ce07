/*
 * A tap first closes the message options; what follows depends on the record-audio permission and
 * on whether the fragment holds an audio file.
 */
package com.selrofen.enterprise.chat

import android.Manifest
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import com.selrofen.enterprise.R
import com.selrofen.enterprise.customviews.MessageInputEditText
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.util.helpers.PermissionManager

// Sends a recorded voice memo if one exists, otherwise the typed message.
internal class SendOrRecordClickListener(private val view: View, private val fragment: ConversationFragment)  : View.OnClickListener{
    override fun onClick(clicked: View?) {
        fragment.dismissMessageOptions()
        // While permission is not permanently declined, the record button is restored and a
        // pending audio file takes priority over the text.
        if(!PermissionManager.isPermanentlyDeclined(fragment.activity, Manifest.permission.RECORD_AUDIO)) {
            view.findViewById<ImageButton>(R.id.sendButton).visible = false
            view.findViewById<ImageView>(R.id.voice_record_button).visible = true

            if (fragment.audioFile != null) {
                // The duration is stored on the fragment before confirmAttachment receives the
                // file as a WAV Uri named after the file.
                fragment.audioDuration = fragment.getAudioDuration(fragment.audioFile)
                fragment.confirmAttachment(Uri.fromFile(fragment.audioFile), false, true, fragment.audioFile!!.name, "audio/wav", true)
            } else {
                // The text and mention spans are read before setText empties the field.
                fragment.convoPresenter.sendMessage(view.findViewById<MessageInputEditText>(R.id.messageInput).text.toString(), view.findViewById<MessageInputEditText>(R.id.messageInput).mentionsText.mentionSpans)
                view.findViewById<MessageInputEditText>(R.id.messageInput).setText("")
            }
        } else {
            // Once permission is permanently declined, text is always sent and button visibility
            // is left as it is.
            fragment.convoPresenter.sendMessage(view.findViewById<MessageInputEditText>(R.id.messageInput).text.toString(), view.findViewById<MessageInputEditText>(R.id.messageInput).mentionsText.mentionSpans)
            view.findViewById<MessageInputEditText>(R.id.messageInput).setText("")
        }
    }
}
