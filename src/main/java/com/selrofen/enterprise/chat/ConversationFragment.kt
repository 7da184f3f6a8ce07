package com.selrofen.enterprise.chat

import android.media.AudioRecord
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.chatblocker.ChatBlockerUpdate
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.di.ChatModule
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.messages.adapter.DateHeaderDiffCallback
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapterDiffCallback
import com.selrofen.enterprise.messages.adapter.RoomHeaderDiffCallback
import com.selrofen.enterprise.messages.model.DateHeader
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.RoomHeaderModel
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.helpers.AudioWavHelper
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
        ConversationPresenter.ConversationView,
        SuggestionsVisibilityManager,
        QueryTokenReceiver,
        MentionClickListener,
        AudioPlayer.AudioPlayerListener,
        CoachmarksHelper,
        UserProfileDialogFragment.UserProfileHandler,
        AddRoomMembersFragment.OnContactsSelectedListener {

    companion object {
        private const val INSTANCE_EXTRA_CAPTURE_URI = "captureUri"
        const val INTENT_EXTRA_NEW_CONVO = "newConvo"
        private const val PAGE_OFFSET = 5
        /**
         * 2 and 16 match AudioFormat.ENCODING_PCM_16BIT and CHANNEL_IN_MONO. At 8000 Hz, mono
         * 16-bit audio is 8000 × 2 = 16,000 bytes per second.
         */
        private const val RECORDER_AUDIO_ENCODING = 2
        private const val RECORDER_CHANNELS = 16
        private const val RECORDER_SAMPLE_RATE = 8000
        private const val RECORDING_MAX_LENGTH = 60000
        /**
         * Every activity and permission request code here is distinct, so a result maps to exactly
         * one action.
         */
        const val REQUEST_CONFIRM_ATTACHMENT = 200
        const val REQUEST_ENABLE_LOCATION = 901
        private const val REQUEST_PERMISSION_PHONE_STATE = 5000
        private const val REQUEST_PERMISSION_RECORD_AUDIO = 3000
        private const val REQUEST_PERMISSION_SELECT_FILE = 2000
        private const val REQUEST_PERMISSION_SHARE_LOCATION = 4000
        private const val REQUEST_PERMISSION_TAKE_PICTURE = 1000
        private const val REQUEST_PERMISSION_TAKE_VIDEO = 1001
        const val REQUEST_QUICK_RESPONSES = 1100
        const val REQUEST_SELECT_FILE = 700
        const val REQUEST_SELECT_PICTURE = 500
        const val REQUEST_SELECT_VIDEO = 600
        const val REQUEST_SEND_LOCATION = 900
        const val REQUEST_SEND_VOICE_MEMO = 800
        const val REQUEST_TAKE_PICTURE = 300
        const val REQUEST_TAKE_VIDEO = 400
        const val REQUEST_VIEW_SETTINGS = 100
        private const val TAG_EXPIRATION_DIALOG = "ExpirationDialog"
    }

    var vGroupID: String = ""
    private var inputNotEmpty = false
    private var maxReached = false
    private var setDraft = false
    private var setButtons: Boolean = false
    private var expirationButtonEnabled: Boolean = false
    private var borButtonEnabled: Boolean = false
    private var isRecording: Boolean = false
    private var isPaused: Boolean = false
    private var isPlaying: Boolean = false
    private var timeWhenPaused: Long = 0
    private var audioFile: File? = null
    private var audioDuration: Long = 0
    private var recordedMillis: Long = 0
    // Jump to the first unread message unless messages need to be unlocked first.
    private var shouldScrollToUnread = !(SelrofenSession.getActiveSession()?.settings?.isUnlockMessagesEnabled ?: true)
    var searchedMessageID: String? = null
    var searching: Boolean = false
    private var scrollToUnreadMessageID: String? = null
    private var scrollToMessageID: String? = null
    var messageListObserver: Disposable? = null
    private var highlightReplyMessageDisposable: Disposable? = null
    private var replyImageDownloadDisposable: Disposable? = null
    private var lowestSecurityLevelLabel: String? = null

    private var guardChatBlockerNeedRefresh = false
    private var currentGuardChatList = ArrayList<ChatBlockerUpdate>()
    private val guardChatBlockerRunning = AtomicBoolean(false)
    private val guardChatBlockerQueue = ConcurrentLinkedQueue<ChatBlockerUpdate>()

    private var showingCoachMarks: Boolean = false
    private var privateChatCoachmarkHelper: CoachmarksHelper? = null

    /**
     * Several supertypes may declare these setters, so the qualified super picks
     * CoachmarksHelper's implementation.
     */
    override fun setConvoFAB(convoFAB: View) {
        super<CoachmarksHelper>.setConvoFAB(convoFAB)
    }

    override fun setRoomFAB(roomFAB: View) {
        super<CoachmarksHelper>.setRoomFAB(roomFAB)
    }

    override fun setUserInfoButton(userInfoButton: View) {
        super<CoachmarksHelper>.setUserInfoButton(userInfoButton)
    }

    override fun createLayoutManager(): LinearLayoutManager {
        // The !! throws if the fragment is not attached to a context.
        return SmoothScrollLinearLayoutManager(context!!, true, 1)
    }

    override fun createAdapter(): MessageAdapter {
        return ChatAdapter(context!!, convoPresenter, fileManager).apply {
            // Each model class gets its own diff callback, so rows of different types are compared
            // by their own rules.
            typeDiffer[RoomHeaderModel::class.java] = RoomHeaderDiffCallback()
            typeDiffer[MessageModel::class.java] = MessageAdapterDiffCallback()
            typeDiffer[DateHeader::class.java] = DateHeaderDiffCallback()
        }
    }

    private var audioRecord: AudioRecord? = null
    private var bufferSize: Int = 0
    private var recordingThread: Thread? = null
    private var audioWavHelper: AudioWavHelper? = null
    private var audio: ByteArray? = null
    private var captureUri: Uri? = null
    private var newConvo: Boolean = false
    private var shareUri: Uri? = null
    private var shareText: String? = null

    /**
     * Built on first access from vGroupID and searchedMessageID. onCreate touches it before the
     * messageID argument is read, so the searched ID reaches the presenter later through
     * setSearchMessageID.
     */
    override val presenter: ConversationPresenter by lazy {
        App.appContext.plus(ChatModule.create(App.appContext, vGroupID, searchedMessageID)).chatPresenter
    }

    private var audioPlayer: AudioPlayer? = null

    private lateinit var convoPresenter: ConversationPresenter

    private var newMessageSnackbar: Snackbar? = null

    private var usernameWarningDialog: AlertDialog? = null

    private var headerModel: RoomHeaderModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("Creating ConversationFragment")
        // This must run before the presenter is first used, because the lazy presenter reads
        // vGroupID. A missing argument throws instead of opening a chat with an empty ID.
        vGroupID = arguments?.getString("vGroupID")
                ?: throw IllegalStateException("No vGroupID provided")

        // Returning here leaves convoPresenter uninitialised, so nothing below may run without an
        // active session.
        if (session == null) {
            activity?.finish()
            return
        }

        convoPresenter = presenter

        // createAdapter always returns a ChatAdapter, so this cast holds.
        val adapter: ChatAdapter = messageAdapter as ChatAdapter

        adapter.setNextPageOffset(PAGE_OFFSET)
        adapter.setOnPageRequestedListener {

            Timber.i("Scrolled to next page. Visible range: (${layoutManager.findFirstCompletelyVisibleItemPosition()}-${layoutManager.findLastCompletelyVisibleItemPosition()})")

            // Tell presenter to load the next page.
            convoPresenter.loadNextPage()
        }

        // Reaching the newest messages makes the new-message snackbar pointless, so it is
        // dismissed.
        adapter.setOnBottomReachedListener {
            Timber.i("User hit bottom")
            newMessageSnackbar?.dismiss()
        }

        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onItemsAdded(positionStart, itemCount)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                onItemsChanged(positionStart, itemCount)
            }
        })

        // Arguments are read only on first creation. After recreation, the share, search and
        // newConvo fields are not refilled here.
        if (savedInstanceState == null) {
            searchedMessageID = arguments?.getString("messageID")
            (messageAdapter as ChatAdapter).setSearchMessageID(searchedMessageID)
            convoPresenter.setSearchMessageID(searchedMessageID)
            shareUri = arguments?.getParcelable("sharedUri")
            shareText = arguments?.getString("sharedText")
            newConvo = arguments?.getBoolean(INTENT_EXTRA_NEW_CONVO) ?: false

            Timber.i("Argument vGroupID: $vGroupID")
            Timber.i("Argument Searched messageID: $searchedMessageID")
            Timber.d("Argument ShareURI: $shareUri")
            // Only whether shared text exists is logged, never its content.
            Timber.d("Argument ShareText: ${if (shareText != null) "<Redacted>" else null}")
            Timber.d("Argument newConvo: $newConvo")

            // Both a searched message and a jump to the first unread message need a target
            // position before the first page arrives.
            if (!searchedMessageID.isNullOrEmpty() || shouldScrollToUnread) {
                setPendingTargetScrollPosition()
            }
        }
    }

    //region Layout
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = if (isTablet()) R.layout.fragment_base_conversation_split_ui else R.layout.fragment_base_conversation
        val rootView = inflater.inflate(layout, container, false)
        val messageListView = super.onCreateView(inflater, rootView.findViewById<ConstraintLayout>(R.id.content), savedInstanceState)!!
        // Add list view to content container.
        messageListView.id = View.generateViewId()
        // At index 0 the list is drawn beneath the other children of the content container.
        rootView.findViewById<ConstraintLayout>(R.id.content).addView(messageListView, 0)
        // Constrain list view between the parent top and the bottom content barrier.
        val set = ConstraintSet()
        // The clone is taken after addView so the set includes the list view. Cloning earlier
        // would drop the new constraints for it.
        set.clone(rootView.findViewById<ConstraintLayout>(R.id.content))
        set.connect(messageListView.id, ConstraintSet.BOTTOM, rootView.findViewById<Barrier>(R.id.bottom_content_barrier).id, ConstraintSet.TOP)
        set.connect(messageListView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        // When the list height is wrap-content, this keeps it inside the top and barrier
        // constraints instead of growing past the barrier.
        set.constrainedHeight(messageListView.id, true)
        set.applyTo(rootView.findViewById<ConstraintLayout>(R.id.content))

        return rootView
    }

}
