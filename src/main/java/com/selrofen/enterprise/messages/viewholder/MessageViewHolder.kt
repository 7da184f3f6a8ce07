/*
 * Serves as the shared base for chat message rows in a RecyclerView, inflating the row layout and
 * exposing its views as properties. Subclasses pass a container layout, override the supports
 * flags to declare which UI parts they use, and add their own view bindings. Each view property is
 * looked up by id only when first read, not when the holder is built.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R

import de.hdodenhof.circleimageview.CircleImageView

import kotterknife.bindOptionalView
import kotterknife.bindView

/**
 * The layout is inflated with attachToRoot false because RecyclerView adds the item view itself.
 * The parent is only used for its context and layout params.
 */
abstract class MessageViewHolder(parent: ViewGroup, layout: Int): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

    // Convenience variables for listing what UI components layouts should include (doesn't enable/disable)
    open val supportsReply = false
    open val supportsReactions = false
    open val supportsBubbleLayout = true
    open val supportsDateHeader = true
    open val supportsSenderInfo = true
    open val supportsTimestamp = true
    open val supportsErrors = true
    open val supportsSentState = true
    open val supportsMoreOptions = true
    open val supportsDelete = true
    open val supportsResend = true
    open val supportsRecall = true
    open val supportsStar = true
    open val supportsPin = true
    open val supportsUnlocking = true


    /**
     * bindView looks the id up on first read and throws if the inflated layout lacks it. Every
     * container layout must define all views bound this way: the root, the container and content
     * groups, the star icon, the time, the error views, the send state, the progress and the
     * expiration text.
     */
    val messageRootLayout by bindView<ViewGroup>(R.id.messageRootLayout)

    val messageContainer by bindView<ViewGroup>(R.id.messageContainer)
    val messageContent by bindView<ViewGroup>(R.id.messageContent)
    /**
     * bindOptionalView yields null when the id is absent, so callers must null-check these
     * properties.
     */
    val reactionsLayout by bindOptionalView<ViewGroup>(R.id.reactionsLayout)

    val fileIcon by bindOptionalView<ImageView>(R.id.file_type_image)
    val fileContainerExtension by bindOptionalView<TextView>(R.id.fileContainerExtension)
    val deviceSourceTextView by bindOptionalView<TextView>(R.id.deviceSourceText)

    val dateContainer by bindOptionalView<ViewGroup>(R.id.messageDateContainer)
    val date by bindOptionalView<TextView>(R.id.messageDateText)

    val senderContainer by bindOptionalView<ViewGroup>(R.id.messageSenderContainer)
    val senderRoom by bindOptionalView<TextView>(R.id.messageRoomText)

    val senderNameContainer by bindOptionalView<ViewGroup>(R.id.messageSenderTextContainer)
    val senderName by bindOptionalView<TextView>(R.id.messageSenderText)
    val senderBotLabel by bindOptionalView<TextView>(R.id.messageSenderTextBotLabel)

    val senderPresenceIcon by bindOptionalView<ImageView>(R.id.presenceStatusIcon)
    val senderVerifiedIcon by bindOptionalView<ImageView>(R.id.verifiedStatusIcon)
    val senderBotIcon by bindOptionalView<ImageView>(R.id.botStatusIcon)

    val senderAvatarContainer by bindOptionalView<ViewGroup>(R.id.userAvatarContainer)
    val senderAvatar by bindOptionalView<CircleImageView>(R.id.userAvatarImage)
    val senderDeletedIcon by bindOptionalView<CircleImageView>(R.id.userDeletedImage)

    val messageStarIcon by bindView<ImageView>(R.id.messageStarIcon)
    val sendTime by bindView<TextView>(R.id.messageTimeText)

    val errorLayout by bindView<View>(R.id.errorLayout)
    val messageErrorText by bindView<TextView>(R.id.messageErrorText)

    val sendState by bindView<ImageView>(R.id.messageSentStateImage)
    val sendProgress by bindView<ProgressBar>(R.id.messageSendingProgress)
    val expirationTime by bindView<TextView>(R.id.messageExpirationText)
    /**
     * The lock and options views are optional, so layouts without unlocking or more-options UI can
     * omit them.
     */
    val readLock by bindOptionalView<View>(R.id.lockedView)
    val lockText by bindOptionalView<TextView>(R.id.lockedText)
    val optionsButtonLayout by bindOptionalView<View>(R.id.optionsButtonLayout)
    val optionsLayout by bindOptionalView<View>(R.id.optionsLayout)
}
