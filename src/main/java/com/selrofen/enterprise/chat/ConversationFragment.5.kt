package com.selrofen.enterprise.chat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.chat.ConversationPresenter.ConversationState
import com.selrofen.enterprise.chat.ConversationPresenter.ConversationView
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.customviews.MessageInputEditText
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.messages.model.RoomHeaderModel
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.AdvanceFloatingActionButton
import com.selrofen.files.FileImportResult
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import org.jetbrains.anko.runOnUiThread
import timber.log.Timber

class ConversationFragment : MessageListFragment<ConversationView, ConversationPresenter>(), ConversationView,
    SuggestionsVisibilityManager, QueryTokenReceiver, MentionClickListener, AudioPlayer.AudioPlayerListener,
    CoachmarksHelper, UserProfileDialogFragment.UserProfileHandler, AddRoomMembersFragment.OnContactsSelectedListener {

    private var searching: Boolean = false
    private var shareText: String? = null
    private var shareUri: Uri? = null
    private var audioFile: File? = null
    private var isRecording = false
    private var isPlaying = false
    private var isPaused = false
    private var captureUri: Uri? = null

    private var recordedMillis: Long = 0
    private var audioDuration: Long = 0

    private lateinit var convoPresenter: ConversationPresenter
    private var audioPlayer: AudioPlayer? = null
    private var messageListObserver: Disposable? = null

    private var expirationButtonEnabled = false
    private var borButtonEnabled = false

    private var headerModel: RoomHeaderModel? = null
    private var setButtons = false
    private var setDraft = false

    /**
     * Returns the duration in milliseconds as reported by METADATA_KEY_DURATION. Any failure
     * returns -1, including missing metadata, because parseInt throws on null and that is caught
     * here.
     */
    private fun getAudioDuration(audioFile: File): Long {
        try {
            val mp = MediaMetadataRetriever()
            mp.setDataSource(context, Uri.fromFile(audioFile))
            val duration = Integer.parseInt(mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
            return duration.toLong()
        } catch (ex: Exception) {
            Timber.e(ex)
            return -1
        }
    }

    override fun onStop() {
        super.onStop()
        if (session != null) {
            if (this::convoPresenter.isInitialized) {
                // The input text is saved as the draft before the view is detached. This is
                // skipped when there is no session or the presenter was never initialized.
                convoPresenter.updateDraft(view!!.findViewById<MessageInputEditText>(R.id.messageInput).text.toString())
                convoPresenter.detachView()
            }

            messageListObserver?.dispose()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Deleting the file and clearing the recording and playback flags leaves no memo state
        // behind once the fragment is gone.
        if (audioFile != null) {
            audioFile!!.delete()
            isRecording = false
            isPlaying = false
            isPaused = false
            audioFile = null
        }
    }

    override fun handleSearchMenuExpanded(searchItem: MenuItem, searchView: SearchView) {
        Timber.i("Expanding search menu")
        super.handleSearchMenuExpanded(searchItem, searchView)
        searching = true
        // Search mode switches the adapter and the presenter, and hides the input area until the
        // search collapses.
        messageAdapter.setSearchMode(true)
        convoPresenter.startSearch()

        val messageLayout = view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)
        // The delayed transition must begin before the visibility changes so that Slide animates
        // them.
        TransitionManager.beginDelayedTransition((messageLayout.parent) as ViewGroup, Slide())
        view!!.findViewById<View>(R.id.message_input_divider).setVisible(false)

        view!!.findViewById<ConstraintLayout>(R.id.message_text_layout).setVisible(false)
    }

    override fun handleSearchMenuCollapsed(searchItem: MenuItem, searchView: SearchView) {
        Timber.i("Collapsing search menu")
        super.handleSearchMenuCollapsed(searchItem, searchView)
        searching = false
        messageAdapter.setSearchMode(false)
        convoPresenter.stopSearch()

        val messageLayout = view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)
        TransitionManager.beginDelayedTransition((messageLayout.parent) as ViewGroup, Slide())
        view!!.findViewById<View>(R.id.message_input_divider).setVisible(true)

        view!!.findViewById<ConstraintLayout>(R.id.message_text_layout).setVisible(true)

    }

    fun shareContent(text: String?, data: Uri?) {
        shareText = text
        shareUri = data
        processShareContent()
    }

    private fun processShareContent() {
        // Each pending share value is cleared after use, so calling this again does not re-apply
        // it.
        shareText?.let {
            Timber.i("Setting share text as message input")
            view!!.findViewById<MessageInputEditText>(R.id.messageInput).setText(it)
            shareText = null
        }
        shareUri?.let {
            Timber.i("Confirming share URI as attachment")
            confirmAttachment(it, false, keepDraft = true)
            shareUri = null
        }
    }

    private fun pauseVoiceMemos() {
        if (audioPlayer != null) {
            audioPlayer!!.stop()
        }
        // Recordings shorter than two seconds are discarded
        if (isRecording && recordedMillis < 2000) {
            stopRecording()
            showVoiceMemoTooShort()
        } else if (isRecording) {
            val interruptedVoiceMemoDialogBuilder = AlertDialog.Builder(context!!)
            interruptedVoiceMemoDialogBuilder.setTitle(R.string.voice_memo_interrupted_title)
            interruptedVoiceMemoDialogBuilder.setMessage(R.string.voice_memo_interrupted_message)
            interruptedVoiceMemoDialogBuilder.setPositiveButton(R.string.dialog_button_ok) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            interruptedVoiceMemoDialogBuilder.setNegativeButton(
                    R.string.voice_memo_delete,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            deleteVoiceMemo()
                            dialogInterface.dismiss()
                        }
                    })
            interruptedVoiceMemoDialogBuilder.show()
            stopRecording()
            displayPostRecordLayout()
        }
    }

    /**
     * captureUri is persisted so that a capture result delivered after the fragment is recreated
     * can still find its target.
     */
    override fun saveState(): Bundle {
        val state = super.saveState()
        Timber.d("Persisting state for captureUri: $captureUri")
        state.putParcelable("captureUri", captureUri)
        return state
    }

    override fun restoreState(bundle: Bundle) {
        super.restoreState(bundle)
        captureUri = bundle.getParcelable("captureUri")
        Timber.d("Restored state for captureUri: $captureUri")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.i("Received permission result. Request: $requestCode, permissions: $permissions, results: $grantResults")
        // A request counts as granted only if the results are non-empty and every entry is
        // granted. An empty result array counts as denied.
        val permissionGranted = grantResults.isNotEmpty() && grantResults.find { it != PackageManager.PERMISSION_GRANTED } == null

        // Request 4000 is handled and returned here, before the shared branch, so that a denial
        // shows the location dialog instead of being ignored.
        if (requestCode == 4000) {
            if (permissionGranted) {
                sendCurrentLocation(true)
            } else {
                displayLocationPermissionMissingDialog()
            }
            return
        }

        if (permissionGranted) {
            when (requestCode) {
                1000 -> takePhotoAttachment()
                1001 -> takeVideoAttachment()
                2000 -> selectFileAttachment()
                4000 -> sendCurrentLocation(true)
                5000 -> presenter.initiateCall()
            }
        } else if (requestCode == 5000) {
            showCallStatePermissionDeniedDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        Timber.d("Received activity result. Request: $requestCode, result: $resultCode, data: ${intent?.data}")
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                // Camera results are read from the captureUri stored before launch, not from the
                // intent. If captureUri is null, the result is dropped.
                300 -> captureUri?.let { confirmAttachment(it, true) }
                400 -> captureUri?.let { confirmAttachment(it, true) }
                // These requests carry the picked Uri in intent data. A null Uri there throws.
                500, 600, 700 -> intent?.let { confirmAttachment(it.data!!, false) }
                200 -> {
                    SelrofenAnalytics.logEvent(getString(R.string.countly_send_attach_file))
                    intent?.let {
                        val fileResult: FileImportResult = it.getParcelableExtra("details")!!
                        // Plain files are sent with a duration of 0. Only voice memos (800) send a
                        // real duration.
                        convoPresenter.sendAttachment(fileResult, 0L)
                    }
                }
                800 -> {
                    intent?.let { data ->
                        val fileResult: FileImportResult = data.getParcelableExtra("details")!!
                        convoPresenter.sendAttachment(fileResult, audioDuration)
                        // The local memo file is deleted once it has been handed to the presenter
                        // for sending.
                        deleteVoiceMemo()
                        SelrofenAnalytics.logEvent(getString(R.string.countly_voice_memo))

                    }
                }
                1100 -> {
                    intent?.let {  data ->
                        val quickResponse = data.getStringExtra("quickResponse")!!
                        convoPresenter.sendMessage(quickResponse, emptyList())
                    }
                }
                900 -> {
                    // With no location extra this returns from the whole method, so
                    // super.onActivityResult is skipped in that case.
                    val location = intent?.getParcelableExtra<Location>("location") ?: return
                    convoPresenter.sendLocation(location)
                }
            }

            Activity.RESULT_CANCELED -> {
                // A cancelled result relaunches capture only for request 200 with needsRetake set.
                // isVideo chooses video or photo.
                val needsRetake = intent?.getBooleanExtra("needsRetake", false) ?: false
                if (needsRetake && requestCode == 200) {
                    val isVideo: Boolean = intent?.getBooleanExtra("isVideo", false) ?: false
                    if (isVideo) {
                        takeVideoAttachment()
                    } else if (!isVideo) {
                        takePhotoAttachment()
                    }
                }
            }
        }
        // super runs after the local handling on every path except the early return for a missing
        // location.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun refreshConversation() {
        // Posted to the UI thread so callers on other threads can use it. It does nothing when the
        // fragment has no context.
        context?.let { context ->
            context.runOnUiThread {
                convoPresenter.refreshConversation()
            }
        }
    }

    override fun refreshConversationState(state: ConversationState) {
        // The button flags are stored even when the host is not a BaseActivity. Only the view
        // updates depend on the host.
        expirationButtonEnabled = state.enableExpiration
        borButtonEnabled = state.enableBurnOnRead
        val activity = this@ConversationFragment.activity
        if (activity is BaseActivity) {
            Timber.i("Refreshing convo state")
            view!!.findViewById<Toolbar>(R.id.toolbar).title = state.title

            val messageInput = view!!.findViewById<MessageInputEditText>(R.id.messageInput)
            val messageHintText = state.messageHint
            messageInput.setHint(messageHintText)
            // The stored draft is applied at most once, and only into an empty input with a
            // non-empty draft, so later refreshes never overwrite typed text.
            if (!setDraft && messageInput.text.isEmpty() && state.draft.isNotEmpty()) {
                setDraft = true
                messageInput.setText(state.draft)
            }

            Timber.d("Refreshing options bar")
            // refreshOptionsBar receives false on the first refresh and true on every later one.
            refreshOptionsBar(setButtons)
            setButtons = true
            headerModel = state.roomHeader
            headerModel?.let {
                messageAdapter.updateItem(it)
            }
        }
    }

    override fun refreshFloatingActionButtonState(unreadMentionMessageCount: Int, unreadMessageCount: Int) {
        val unreadMentionFloatingButton = view!!.findViewById<AdvanceFloatingActionButton>(R.id.unreadMentionFloatingButton)
        val scrollDownFloatingButton = view!!.findViewById<AdvanceFloatingActionButton>(R.id.scrollDownFloatingButton)
        unreadMentionFloatingButton.setBadgeNumber(unreadMentionMessageCount)
        scrollDownFloatingButton.setBadgeNumber(unreadMessageCount)
        // findFirstCompletelyVisibleItemPosition gives -1 when no item is fully visible, so that
        // case also counts as the top.
        val atTop = layoutManager.findFirstCompletelyVisibleItemPosition() <= 0

        // The mention button needs unread mentions and a position away from the top. The scroll
        // button depends only on the position.
        if (unreadMentionMessageCount > 0 && !atTop) {
            unreadMentionFloatingButton.show()
        } else {
            unreadMentionFloatingButton.hide()
        }
        if (!atTop) {
            scrollDownFloatingButton.show()
        } else {
            scrollDownFloatingButton.hide()
        }
    }

    override fun updateToolbarSubtitle(convo: SelrofenConvoInterface?) {
        convo ?: return
        // Only non-private conversations are shown with group management.
        val canManageGroup = convo.isPrivateChat().not()
        ViewUtil.setupConvoNetworkStatus(view!!.findViewById<Toolbar>(R.id.toolbar), convo, canManageGroup)
    }

    override fun refreshOptionsMenu() {
        Timber.d("Refreshing options menu")
        activity?.invalidateOptionsMenu()
    }

    override fun showSelrofenUpgradeDialog() {
        super.alertDialogSelrofenUpgrade()
    }
}
