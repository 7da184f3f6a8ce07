package com.selrofen.enterprise.chat

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.config.SelrofenConfig
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.LocationMessageModel
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.enterprise.messages.model.VoiceMemoModel
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.FileUtil
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.downloadAttachment
import com.selrofen.enterprise.util.visible
import com.selrofen.files.FileState
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale

class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView,
        ConversationPresenter>(), ConversationPresenter.ConversationView, SuggestionsVisibilityManager, QueryTokenReceiver,
    MentionClickListener, AudioPlayer.AudioPlayerListener, CoachmarksHelper,
    UserProfileDialogFragment.UserProfileHandler, AddRoomMembersFragment.OnContactsSelectedListener{
    private var replyImageDownloadDisposable: Disposable? = null

    /**
     * Shows the reply bar for the given message. Each branch sets the visibility of every preview
     * view itself, because the same bar is reused from one reply to the next.
     */
    override fun showReplyView(message: MessageModel) {
        val messageTextLayout = view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)
        //placing the reply above the guard chat banner when the banner is shown
        val guardLayout = messageTextLayout.findViewById<ConstraintLayout>(R.id.guardChatBlock)
        // Clones the current constraints so that only the reply bar's bottom anchor changes when
        // they are applied.
        val constraintSet = ConstraintSet()
        constraintSet.clone(messageTextLayout)
        val replyLayout = view!!.findViewById<View>(R.id.replyLayout)
        // The reply bar sits on top of the guard banner only while that banner is visible.
        // Otherwise it sits on top of the content layout.
        if (guardLayout != null && guardLayout.visible) {
            constraintSet.connect(
                replyLayout.id, ConstraintSet.BOTTOM,
                guardLayout.id, ConstraintSet.TOP
            )
        } else {
            constraintSet.connect(
                replyLayout.id, ConstraintSet.BOTTOM,
                view!!.findViewById<RelativeLayout>(R.id.contentLayout).id, ConstraintSet.TOP
            )
        }
        constraintSet.applyTo(messageTextLayout)

        replyLayout.visible = true
        replyLayout.setOnClickListener {
            presenter.scrollToMessage(message.messageID)
        }
        replyLayout.findViewById<TextView>(R.id.replySenderText).text = message.senderName
        replyLayout.findViewById<ImageView>(R.id.replyCloseButton).setOnClickListener { convoPresenter.stopReplying() }
        if (message is PhotoMessageModel) {
            // Without resources, the fragment is not attached, so the method returns. At that
            // point the bar is already visible with the sender name but has no content set.
            val res = context?.resources ?: return
            replyLayout.findViewById<TextView>(R.id.replyFileExtensionText).visibility = View.GONE
            replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.VISIBLE
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).apply {
                visibility = View.VISIBLE

                val params = layoutParams
                // Photos use the larger preview size, while the other types use the icon size.
                params?.width = res.getDimensionPixelSize(R.dimen.reply_image_preview_width)
                params?.height = res.getDimensionPixelSize(R.dimen.reply_image_preview_height)
                // Clears any earlier preview so a previous reply's image is not shown while this
                // one loads.
                setImageDrawable(null)
            }.also { imageView ->
                // shows the decrypted photo in the preview once it is available
                val displayImage: () -> Unit = {
                    replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.GONE
                    val decryptedFile = ContextUtils.getDecryptedFile(imageView.context, message.metaData)
                    if (decryptedFile != null) {
                        // If the file cannot be decoded, decodeFile gives null and the preview
                        // stays empty.
                        imageView.setImageBitmap(BitmapFactory.decodeFile(decryptedFile.absolutePath))
                    }
                }
                // If the decrypted file is already on disk, it is shown at once and no download is
                // started.
                if (context?.let { c -> ContextUtils.getDecryptedFile(c, message.metaData) }?.exists() == true) {
                    displayImage()
                } else {
                    // With files turned off, this returns before any download and before the file
                    // name is set. The loading spinner stays visible.
                    if (!SelrofenConfig.areFilesEnabled()) {
                        return
                    }
                    // Waits for this file's guid to reach the Decrypted state, then draws the
                    // preview on the main thread because displayImage touches views. This is
                    // subscribed before the download call below, so a state event raised by that
                    // download can reach it.
                    replyImageDownloadDisposable = fileManager.stateEvents()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .filter { it.first == message.metaData.guid && it.second == FileState.Decrypted }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ displayImage() }, Throwable::printStackTrace)

                    fileManager.downloadAttachment(context!!, message.metaData, true)
                }
            }
            replyLayout.findViewById<TextView>(R.id.replyContentText).text = message.metaData.name
        } else if (message is VoiceMemoModel) {
            val res = context?.resources ?: return
            replyLayout.findViewById<TextView>(R.id.replyFileExtensionText).visibility = View.GONE
            replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.GONE
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).apply {
                visibility = View.VISIBLE

                val params = layoutParams
                params?.width = res.getDimensionPixelSize(R.dimen.reply_icon_preview_width)
                params?.height = res.getDimensionPixelSize(R.dimen.reply_icon_preview_height)

                setImageDrawable(
                    ViewUtil.getDrawable(
                        this.context!!,
                        R.drawable.ic_search_voice_memo_reply,
                        ViewUtil.getAttributeResID(
                            this.context!!,
                            R.attr.chat_input_text_color
                        )
                    )
                )
            }
            replyLayout.findViewById<TextView>(R.id.replyContentText).text =
                context?.getString(R.string.reply_preview_type_voice_memo)
        } else if (message is FileMessageModel) {
            val res = context?.resources ?: return
            replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.GONE
            replyLayout.findViewById<TextView>(R.id.replyFileExtensionText).apply {
                visibility = View.VISIBLE
                // The extension is uppercased with the default locale.
                text = FileUtil.getFileNameExtension(message.metaData.name, message.metaData.mimeType).uppercase(Locale.getDefault())
            }
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).apply {
                visibility = View.VISIBLE

                val params = layoutParams
                params?.width = res.getDimensionPixelSize(R.dimen.reply_icon_preview_width)
                params?.height = res.getDimensionPixelSize(R.dimen.reply_icon_preview_height)

                setImageDrawable(
                    ViewUtil.getDrawable(
                            this.context!!,
                        R.drawable.ic_file_rest,
                        ViewUtil.getAttributeResID(
                                this.context!!,
                                R.attr.chat_input_text_color
                        )
                ))
            }
            replyLayout.findViewById<TextView>(R.id.replyContentText).text = message.metaData.name
        } else if (message is LocationMessageModel) {
            val res = context?.resources ?: return
            // A location is live only while its share has not expired, and an expiration of -1
            // means it is never live. With an expiration of 5000 and a clock of 4000, it shows as
            // live; at 5000 or later, it shows as the last location.
            val isLive = message.location.shareExpiration != -1L && App.appContext.appClock.currentTime < message.location.shareExpiration
            replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.GONE
            replyLayout.findViewById<TextView>(R.id.replyFileExtensionText).visibility = View.GONE
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).apply {
                visibility = View.VISIBLE
                val params = layoutParams
                params?.width = res.getDimensionPixelSize(R.dimen.reply_icon_preview_width)
                params?.height = res.getDimensionPixelSize(R.dimen.reply_icon_preview_height)

                setImageDrawable(
                    ViewUtil.getDrawable(
                        this.context!!,
                        if (isLive) R.drawable.ic_live_location_reply else R.drawable.ic_location_reply,
                        ViewUtil.getAttributeResID(
                            this.context!!,
                            R.attr.chat_input_text_color
                        )
                    )
                )
            }
            replyLayout.findViewById<TextView>(R.id.replyContentText).text = if (isLive) context?.getString(R.string.reply_preview_type_live_location) else context?.getString(R.string.reply_preview_type_last_location)
        } else if (message is TextMessageModel) {
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).visibility = View.GONE
            // Drops any image left from an earlier photo or icon reply.
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).setImageDrawable(null)
            replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.GONE
            replyLayout.findViewById<TextView>(R.id.replyFileExtensionText).visibility = View.GONE
            replyLayout.findViewById<TextView>(R.id.replyContentText).text = message.text
        } else {
            replyLayout.findViewById<TextView>(R.id.replyFileExtensionText).visibility = View.GONE
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).visibility = View.GONE
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).setImageDrawable(null)
            replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.GONE
            // Unknown message types show an empty content line.
            replyLayout.findViewById<TextView>(R.id.replyContentText).text = ""
        }
    }
}
