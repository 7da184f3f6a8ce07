/*
 * Holds the views of a voice memo row: a playback button, duration text, a circular progress bar,
 * a loading animation and an error icon. Like the text holder, it wraps a content layout inside a
 * container layout and enables reply and reactions while turning off pin.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes

import com.wang.avi.AVLoadingIndicatorView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

import kotterknife.bindOptionalView

class VoiceMemoViewHolder(
    parent: ViewGroup,
    @LayoutRes containerLayout: Int,
    @LayoutRes contentLayout: Int
) : MessageViewHolder(parent, containerLayout) {

    override val supportsPin: Boolean = false
    override val supportsReply: Boolean = true
    override val supportsReactions: Boolean = true

    val playbackLayout: View? by bindOptionalView(R.id.playback_layout)
    val playbackButton: ImageView? by bindOptionalView(R.id.voice_memo_playback_button)
    val audioDuration: TextView? by bindOptionalView(R.id.voice_memo_duration)
    val circularProgressBar: ProgressBar? by bindOptionalView(R.id.circular_progress_bar)
    val loadingIndicator: AVLoadingIndicatorView? by bindOptionalView(R.id.voice_memo_loading_indicator)
    val errorIndicator: ImageView? by bindOptionalView(R.id.voice_memo_error_indicator)

    /**
     * Fills messageContent before any binding is read. Because every view here is optional, one
     * missing from contentLayout reads as null rather than failing.
     */
    init {
        messageContent.inflate(contentLayout, true)
    }
}
