package com.selrofen.enterprise.chat

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.config.SelrofenConfig
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.customviews.MessageInputEditText
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.messages.model.DateHeader
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.RoomHeaderModel
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.util.FileType
import com.selrofen.util.getSelectionIntent

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

import timber.log.Timber

class ConversationFragment :
    MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
    ConversationPresenter.ConversationView, SuggestionsVisibilityManager, QueryTokenReceiver,
    MentionClickListener, AudioPlayer.AudioPlayerListener, CoachmarksHelper,
    UserProfileDialogFragment.UserProfileHandler, AddRoomMembersFragment.OnContactsSelectedListener {

    lateinit var convoPresenter: ConversationPresenter

    private var searching: Boolean = false
    private var headerModel: RoomHeaderModel? = null

    private var scrollToMessageID: String? = null
    private var scrollToUnreadMessageID: String? = null
    private var highlightReplyMessageDisposable: Disposable? = null
    // Message ID set when the search is dismissed
    private var searchedMessageID: String? = null
    private var expirationButtonEnabled: Boolean = false
    private var borButtonEnabled: Boolean = false

    private var replyImageDownloadDisposable: Disposable? = null
    private var captureUri: Uri? = null

    override fun dismissReplyView() {
        // Stops a pending reply image download before the reply fields are cleared.
        replyImageDownloadDisposable?.dispose()

        val replyLayout = requireView().findViewById<View>(R.id.replyLayout)!!
        replyLayout.setVisible(false)

        val replySenderText = replyLayout.findViewById<TextView>(R.id.replySenderText)
        replySenderText.text = ""
        val replyMessageText = replyLayout.findViewById<TextView>(R.id.replyContentText)
        replyMessageText.text = ""
    }

    override fun showEditView(message: MessageModel) {
        val editLayout = requireView().findViewById<View>(R.id.editLayout)
        editLayout.setVisible(true)
        editLayout.setOnClickListener { presenter.scrollToMessage(message.messageID) }

        val closeButton = editLayout.findViewById<ImageView>(R.id.editCloseButton)
        closeButton.setOnClickListener(EditCloseClickListener(editLayout, this, message))

        if (message is TextMessageModel) {
            val editText = requireView().findViewById<View>(R.id.editLayout).findViewById<TextView>(R.id.editMessage)
            editText.text = message.text
            val messageInput = requireView().findViewById<MessageInputEditText>(R.id.messageInput)
            messageInput.setText(message.text)
            // Puts the cursor after the existing text so edits continue at the end. Non-text
            // messages open the edit bar without filling in the input.
            messageInput.setSelection(message.text.length)
        }
    }

    override fun dismissEditView() {
        // Clear message text field
        requireView().findViewById<MessageInputEditText>(R.id.messageInput).setText("")

        // Hide edit view
        val editLayout = requireView().findViewById<View>(R.id.editLayout)
        editLayout.setVisible(false)
    }

    override fun setScrollMessageID(messageID: String) {
        Timber.d("Setting scroll message ID: $messageID")
        scrollToMessageID = messageID
        // The highlight is set before the pending scroll, so it is already on the target when the
        // list lands there.
        highlightMessage(messageID)
        setPendingTargetScrollPosition()
    }

    override fun setScrollUnreadMessageID(messageID: String) {
        Timber.d("Setting scroll unread message ID: $messageID")
        scrollToUnreadMessageID = messageID
        setPendingTargetScrollPosition()
    }

    private fun highlightMessage(messageID: String, mentionMessage: Boolean = false) {
        if (mentionMessage) {
            messageAdapter.setHighlightMentionMessageID(messageID)
        } else {
            messageAdapter.setHighlightMessageID(messageID)
        }
        highlightReplyMessageDisposable?.dispose()
        // Any earlier timer is disposed first, so a new highlight always gets a full two seconds
        // instead of being cleared by an older timer.
        highlightReplyMessageDisposable = Single.timer(2, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnEvent { _, _ ->
                Timber.d("Nulling out highlight reply disposable")
                // The reference is cleared before onSuccess runs, so a later call does not dispose
                // a timer that has already finished.
                highlightReplyMessageDisposable?.dispose()
                highlightReplyMessageDisposable = null
            }
            .subscribe({
                Timber.d("Removing reply highlight from adapter")
                // Both highlight kinds are cleared, whichever one was set.
                messageAdapter.setHighlightMessageID(null)
                messageAdapter.setHighlightMentionMessageID(null)
            }, { throwable ->
                Timber.e(throwable)
            })
            .disposeBy(activeUIBag)
    }

    /** Insert unread messages header / date headers for new days */
    private fun addHeaders(list: List<Any>): List<Any> {
        val headerList = mutableListOf<Any>()
        // The unread marker is wanted only if the presenter has a last-read timestamp, reports
        // unread messages, and there is something to mark.
        var displayMarker =
            presenter.initialLastMessageReadTimestamp >= 0 &&
                    presenter.initialConvoUnreadMessageCount > 0 &&
                    list.isNotEmpty()
        for ((index, _) in list.withIndex()) {
            val item: Any = list.elementAt(index)
            val messageModel = item as? MessageModel

            // The marker goes in front of the first message the presenter counts as before the
            // last read one. It is placed once, then turned off.
            if (messageModel != null && displayMarker && presenter.isMessageBeforeLastRead(messageModel)) {
                // Add unread message header and stop marker from appearing for next messages.
                if (headerList.isNotEmpty()) {
                    val unreadHeader = headerList.last() as? DateHeader
                    // A date header directly in front is reused for the count, so two headers
                    // never stack.
                    if (unreadHeader != null) {
                        // Date header on top here, so mutate it to become the unread header
                        unreadHeader.unreadMessageCount = presenter.initialConvoUnreadMessageCount
                    } else {
                        // No date header above, so add new one that serves as unread header
                        headerList.add(DateHeader(unreadMessageCount = presenter.initialConvoUnreadMessageCount))
                    }
                }
                displayMarker = false
            }

            headerList.add(item)

            if (messageModel != null && messageModel.dateVisible && messageModel.date.isNotBlank()) {
                headerList.add(DateHeader(messageModel.date))
            }
        }

        // The flag is still set only when no message counted as before the last read one, so every
        // message is unread and the marker goes after all of them.
        if (displayMarker && headerList.isNotEmpty()) {
            val unreadHeader = headerList.last() as? DateHeader
            if (unreadHeader != null) {
                // Date header on top here, so mutate it to become the unread header
                unreadHeader.unreadMessageCount = presenter.initialConvoUnreadMessageCount
            } else {
                // No date header above, so add new one that serves as unread header
                headerList.add(DateHeader(unreadMessageCount = presenter.initialConvoUnreadMessageCount))
            }
        }

        // The room header is left out while searching, so search results show only messages and
        // date headers.
        if (!searching) {
            headerModel?.let { model ->
                Timber.d("Adding room header to beginning of message list")
                headerList.add(model)
            }
        }

        return headerList
    }

    override fun dismissSearch(messageID: String) {
        searchedMessageID = messageID
        // Hide search and eventually open searched message
        getSearchMenuItem()?.collapseActionView()
    }

    /**
     * Animates the messaging options bar. If [collapse] is true and expiration or BOR is enabled,
     * only the options button is shown.
     */
    internal fun refreshOptionsBar(collapse: Boolean) {
        Timber.d("Refreshing options bar. collapse: $collapse, expiration: $expirationButtonEnabled, bor: $borButtonEnabled")
        val messageLayout = requireView().findViewById<ConstraintLayout>(R.id.message_text_layout)
        // Must come before the visibility changes so they fade over 200 ms instead of changing at
        // once.
        TransitionManager.beginDelayedTransition(
            messageLayout,
            Fade().apply { duration = 200 }
        )

        // With neither expiration nor BOR on, the options button is never shown, whatever the
        // value of collapse.
        if (!expirationButtonEnabled  && !borButtonEnabled) {
            // Show no buttons, just attachment button
            requireView().findViewById<ImageView>(R.id.optionsButton).setVisible(false)
            requireView().findViewById<ImageView>(R.id.attachmentButton).setVisible(true)
            requireView().findViewById<ImageView>(R.id.expirationButton).setVisible(false)
            requireView().findViewById<ImageView>(R.id.borButton).setVisible(false)
        } else if (collapse) {
            // Expose only options button
            requireView().findViewById<ImageView>(R.id.optionsButton).setVisible(true)
            requireView().findViewById<ImageView>(R.id.attachmentButton).setVisible(false)
            requireView().findViewById<ImageView>(R.id.expirationButton).setVisible(false)
            requireView().findViewById<ImageView>(R.id.borButton).setVisible(false)
        } else {
            // Show only enabled buttons
            requireView().findViewById<ImageView>(R.id.optionsButton).setVisible(false)
            requireView().findViewById<ImageView>(R.id.attachmentButton).setVisible(true)
            requireView().findViewById<ImageView>(R.id.expirationButton).setVisible(expirationButtonEnabled)
            requireView().findViewById<ImageView>(R.id.borButton).setVisible(borButtonEnabled)
        }
    }

    private fun takePhotoAttachment() {
        Timber.i("Take photo attachment called")
        // A files-disabled config stops the flow before any permission request or camera launch.
        if (!SelrofenConfig.areFilesEnabled()) {
            val title = getString(R.string.permissions_feature_disabled_title)
            val message = getString(R.string.permissions_feature_disabled_message)
            showAlertDialog(title, message)
            return
        }
        if (PermissionManager.hasPermission(activity, *PermissionManager.TAKE_PICTURE)) {
            // Kept in a field rather than a local, so the URI outlives this call.
            captureUri = convoPresenter.generateSecureFileUri(FileType.IMAGE)
            val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            pictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            val resList: List<ResolveInfo>? = activity?.packageManager?.queryIntentActivities(pictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
            // Intent flags grant access only to the intent's data, not to EXTRA_OUTPUT, so each
            // matching camera app gets read/write access to the URI explicitly.
            resList?.forEach { resolve ->
                Timber.d("Adding read/write permission for URI")
                activity?.grantUriPermission(resolve.activityInfo.packageName,
                    captureUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            val packageManager = activity?.packageManager
            // Without this check, starting an intent that no app handles would throw.
            if (packageManager != null && pictureIntent.resolveActivity(packageManager) != null) {
                Timber.d("Starting picture taking intent")
                // 300, 400, 500 and 600 tell the results of the four flows apart. Each must stay
                // unique and match the result handling.
                startActivityForResult(pictureIntent, 300, false)
            } else Timber.e("No activity found for taking pictures")
        } else {
            Timber.i("Requesting permission to take a picture")
            // 1000 and 1001 tell the photo and video permission results apart. They must stay
            // distinct from each other and from the activity request codes.
            PermissionManager.requestPermissions(this, 1000, *PermissionManager.TAKE_PICTURE)
        }
    }

    private fun takeVideoAttachment() {
        Timber.i("Take video attachment called")
        if (!SelrofenConfig.areFilesEnabled()) {
            val title = getString(R.string.permissions_feature_disabled_title)
            val message = getString(R.string.permissions_feature_disabled_message)
            showAlertDialog(title, message)
            return
        }
        if (PermissionManager.hasPermission(activity, *PermissionManager.RECORD_VIDEO)) {
            // Same flow as the photo capture, with a video file URI and its own request codes.
            captureUri = convoPresenter.generateSecureFileUri(FileType.VIDEO)
            val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            videoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            val resList: List<ResolveInfo>? = activity?.packageManager?.queryIntentActivities(videoIntent,
                PackageManager.MATCH_DEFAULT_ONLY)
            resList?.forEach { resolve ->
                Timber.d("Adding read/write permission for URI")
                activity?.grantUriPermission(resolve.activityInfo.packageName,
                    captureUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            val packageManager = activity?.packageManager
            if (packageManager != null && videoIntent.resolveActivity(packageManager) != null) {
                Timber.d("Starting video taking intent")
                startActivityForResult(videoIntent, 400, false)
            }
        } else {
            Timber.i("Requesting permission to take a video")
            PermissionManager.requestPermissions(this, 1001, *PermissionManager.RECORD_VIDEO)
        }
    }

    private fun selectPhotoAttachment() {
        Timber.d("Select photo attachment called")
        if (!SelrofenConfig.areFilesEnabled()) {
            val title = getString(R.string.permissions_feature_disabled_title)
            val message = getString(R.string.permissions_feature_disabled_message)
            showAlertDialog(title, message)
            return
        }
        // Picking an existing file needs no runtime permission here. Only the files-enabled
        // setting and an app that can handle the intent are checked.
        val attachPhotoIntent = getSelectionIntent("image/*")
        val packageManager = activity?.packageManager
        if (packageManager != null && attachPhotoIntent.resolveActivity(packageManager) != null) {
            Timber.i("Selecting photo attachment")
            startActivityForResult(attachPhotoIntent, 500, false)
        } else {
            Timber.e("No photo attachment app found")
        }
    }

    private fun selectVideoAttachment() {
        Timber.d("Select video attachment called")
        if (!SelrofenConfig.areFilesEnabled()) {
            val title = getString(R.string.permissions_feature_disabled_title)
            val message = getString(R.string.permissions_feature_disabled_message)
            showAlertDialog(title, message)
            return
        }
        val attachVideoIntent = getSelectionIntent("video/*")
        val packageManager = activity?.packageManager
        if (packageManager != null && attachVideoIntent.resolveActivity(packageManager) != null) {
            Timber.i("Selecting video attachment")
            startActivityForResult(attachVideoIntent, 600, false)
        } else {
            Timber.e("No video attachment app found")
        }
    }

}
