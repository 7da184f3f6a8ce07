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
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding4.widget.afterTextChangeEvents
import com.linkedin.android.spyglass.mentions.MentionSpanConfig
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.chat.mentions.MentionTokenizer
import com.selrofen.enterprise.chat.mentions.MentionsAdapter
import com.selrofen.enterprise.customviews.MessageInputEditText
import com.selrofen.enterprise.util.getRoomType
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.views.AdvanceFloatingActionButton
import com.selrofen.enterprise.views.AdvancedRecyclerView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.ArrayList
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.find
import org.jetbrains.anko.textColor
import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.wang.avi.AVLoadingIndicatorView
import com.selrofen.enterprise.chat.privatechat.PrivateChatInfoFragment
import com.selrofen.enterprise.chat.reaction.MessageReactionListActivity
import com.selrofen.enterprise.chat.reaction.MessageReactionListFragment
import com.selrofen.enterprise.chat.rooms.SavedItemsActivity
import com.selrofen.enterprise.chat.rooms.SavedItemsFragment
import com.selrofen.enterprise.chat.rooms.SecureRoomInfoFragment
import com.selrofen.enterprise.user.UserProfileActivity
import com.selrofen.enterprise.util.helpers.PermissionManager
import org.jetbrains.anko.bundleOf
import android.app.Activity
import android.os.Build
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import androidx.core.view.GravityCompat
import androidx.transition.TransitionManager
import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.convo.privatechat.PrivateChatInfoActivity
import com.selrofen.enterprise.convo.rooms.SecureRoomInfoActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.utils.HexUtils
import io.reactivex.rxjava3.schedulers.Schedulers
import android.content.pm.PackageManager
import android.location.Location
import android.media.MediaMetadataRetriever
import androidx.appcompat.widget.SearchView
import androidx.transition.Slide
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.chat.ConversationPresenter.ConversationState
import com.selrofen.enterprise.chat.ConversationPresenter.ConversationView
import com.selrofen.files.FileImportResult
import org.jetbrains.anko.runOnUiThread
import android.graphics.Typeface
import com.selrofen.enterprise.calling.CallActivity
import com.selrofen.enterprise.helpers.TimerType
import com.selrofen.enterprise.util.PackageManagerUtil
import com.selrofen.enterprise.util.getVisible
import com.selrofen.enterprise.views.SelectExpirationDialog
import androidx.fragment.app.FragmentManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.lanbetro.selrofen.SelrofenConvoUser
import com.selrofen.enterprise.chat.mentions.UserMention
import com.selrofen.enterprise.chat.rooms.RoomHistoryActivity
import com.selrofen.enterprise.chat.rooms.RoomHistoryFragment
import com.selrofen.enterprise.util.setDefaultAnimation
import com.selrofen.enterprise.views.InactiveUserBannerStyle
import com.selrofen.enterprise.views.NetworkConnectingBannerStyle
import com.selrofen.enterprise.views.NoInternetConnectionBanner
import com.selrofen.enterprise.views.NoRecoverableInternetConnectionBanner
import com.selrofen.enterprise.views.SecurityRiskModeratorBannerStyle
import com.selrofen.enterprise.views.SecurityRiskNonModeratorBannerStyle
import com.selrofen.enterprise.views.UnverifiedUserBannerStyle
import com.selrofen.enterprise.views.UserStatusBannerStyle
import android.graphics.drawable.Drawable
import android.view.ViewStub
import android.view.animation.OvershootInterpolator
import androidx.core.view.postDelayed
import androidx.transition.ChangeBounds
import android.graphics.BitmapFactory
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.LocationMessageModel
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.enterprise.messages.model.VoiceMemoModel
import com.selrofen.enterprise.util.FileUtil
import com.selrofen.enterprise.util.downloadAttachment
import com.selrofen.enterprise.util.visible
import com.selrofen.files.FileState
import java.util.Locale
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import androidx.transition.Fade
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.util.FileType
import com.selrofen.util.getSelectionIntent
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit
import android.content.Context
import android.provider.Settings
import com.lanbetro.selrofen.SelrofenMessage
import com.selrofen.enterprise.location.LocationActivity
import com.selrofen.enterprise.messages.files.FileUploadConfirmationActivity
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.settings.MapRenderStyle
import com.selrofen.enterprise.settings.PreferenceUtil
import android.media.AudioFormat.CHANNEL_IN_MONO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.MediaRecorder
import android.text.Html
import android.text.method.LinkMovementMethod
import java.io.ByteArrayOutputStream
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatTextView
import com.lanbetro.db.SelrofenSecurityLevel
import com.selrofen.enterprise.chat.bottable.BotTableBottomSheetDialog
import com.selrofen.enterprise.dashboard.DashboardPresenter
import com.selrofen.enterprise.messages.model.TableMeta
import com.selrofen.enterprise.messages.model.TableRow
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import java.lang.ref.WeakReference

/**
 * Acts as the presenter's ConversationView and also receives mention queries, audio playback
 * events, coachmark requests, profile-dialog dismissals and moderator picks. The superclass
 * supplies the message list that createLayoutManager and createAdapter configure, plus the
 * layoutManager, messageAdapter and search hooks used throughout.
 */
class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
        ConversationPresenter.ConversationView,
        SuggestionsVisibilityManager,
        QueryTokenReceiver,
        MentionClickListener,
        AudioPlayer.AudioPlayerListener,
        CoachmarksHelper,
        UserProfileDialogFragment.UserProfileHandler,
        AddRoomMembersFragment.OnContactsSelectedListener {

    /**
     * Request codes come in two families: activity results, from 100 to 1100 plus 901, and
     * permission results, from 1000 to 5000. onActivityResult dispatches on the first family and
     * onRequestPermissionsResult on the second, so any new code must differ from every other code
     * handled by the same method.
     */
    companion object {
        /**
         * Holds the same text as the literal key used by saveState and restoreState for
         * captureUri.
         */
        private const val INSTANCE_EXTRA_CAPTURE_URI = "captureUri"
        /**
         * Key read in onCreate for the new-conversation flag; it has the same text as the
         * "newConvo" key written by newInstance.
         */
        const val INTENT_EXTRA_NEW_CONVO = "newConvo"
        /**
         * Handed to ChatAdapter.nextPageOffset in onCreate, next to the listener that asks the
         * presenter for the next page.
         */
        private const val PAGE_OFFSET = 5
        private const val RECORDER_AUDIO_ENCODING = 2
        private const val RECORDER_CHANNELS = 16
        /**
         * Sample rate used by startRecording. At 8000 mono 16-bit samples per second, one second
         * of memo is 16,000 bytes kept in memory by recordAudioFile, so a one-minute memo is about
         * 960,000 bytes before the WAV wrapper is added.
         */
        private const val RECORDER_SAMPLE_RATE = 8000
        private const val RECORDING_MAX_LENGTH = 60000
        /**
         * Result of the confirmation screen for ordinary attachments. On RESULT_OK it carries a
         * FileImportResult under "details"; on RESULT_CANCELED with needsRetake it makes the
         * camera relaunch.
         */
        const val REQUEST_CONFIRM_ATTACHMENT = 200
        /**
         * Request code used when the system location settings screen is opened from
         * displayLocationDisabledDialog.
         */
        const val REQUEST_ENABLE_LOCATION = 901
        /**
         * Permission request codes. When a request is granted, onRequestPermissionsResult reruns
         * the action that asked for the permission; phone-state and share-location also handle
         * denial.
         */
        private const val REQUEST_PERMISSION_PHONE_STATE = 5000
        private const val REQUEST_PERMISSION_RECORD_AUDIO = 3000
        private const val REQUEST_PERMISSION_SELECT_FILE = 2000
        private const val REQUEST_PERMISSION_SHARE_LOCATION = 4000
        private const val REQUEST_PERMISSION_TAKE_PICTURE = 1000
        private const val REQUEST_PERMISSION_TAKE_VIDEO = 1001
        /**
         * Its result carries the chosen text under "quickResponse", which is sent as a plain
         * message with no mentions.
         */
        const val REQUEST_QUICK_RESPONSES = 1100
        /**
         * The three picker codes share one branch in onActivityResult, which reads the chosen
         * content URI from intent.data.
         */
        const val REQUEST_SELECT_FILE = 700
        const val REQUEST_SELECT_PICTURE = 500
        const val REQUEST_SELECT_VIDEO = 600
        /**
         * Result of LocationActivity; the picked Location comes back under the "location" extra.
         */
        const val REQUEST_SEND_LOCATION = 900
        /**
         * Confirmation result for a voice memo; unlike REQUEST_CONFIRM_ATTACHMENT it sends
         * audioDuration and then deletes the local memo.
         */
        const val REQUEST_SEND_VOICE_MEMO = 800
        /**
         * Camera results return no URI. The file is found through captureUri, which was set just
         * before the camera was launched.
         */
        const val REQUEST_TAKE_PICTURE = 300
        const val REQUEST_TAKE_VIDEO = 400
        const val REQUEST_VIEW_SETTINGS = 100
        /**
         * Holds the same text as the tag under which both timer dialogs are shown, so an open
         * expiration dialog also blocks the burn-on-read dialog, and the reverse.
         */
        private const val TAG_EXPIRATION_DIALOG = "ExpirationDialog"
    

        /**
         * Packs the arguments under the keys onCreate reads. vGroupId is required, since onCreate
         * throws without it. The other values are read only on a fresh create, so they are not
         * applied again after recreation.
         */
        fun newInstance(
            vGroupId: String,
            messageID: String? = null,
            shareText: String? = null,
            shareUri: Uri? = null,
            newConvo: Boolean = false
        ) = ConversationFragment().apply {
            arguments = bundleOf(
                Pair("vGroupID", vGroupId),
                Pair("messageID", messageID),
                Pair("sharedText", shareText),
                Pair("sharedUri", shareUri),
                Pair("newConvo", newConvo)
            )
        }
    }

    /**
     * Assigned once in onCreate from the arguments. The lazy presenter reads it, so nothing may
     * touch presenter before onCreate has set it.
     */
    var vGroupID: String = ""
        private set
    /**
     * Last blank or non-blank state seen by the input's text watcher. The watcher's filter
     * compares against it, so only changes of that state swap the send and record buttons.
     */
    internal var inputNotEmpty = false
    internal var maxReached = false
    /**
     * Makes sure the stored draft is written into the input at most once, on the first state
     * refresh that finds the input empty.
     */
    private var setDraft = false
    /**
     * False only until the first refreshConversationState. That first refresh shows the bar
     * expanded, and every later refresh passes true and collapses it.
     */
    private var setButtons: Boolean = false
    /**
     * Copies of the ConversationState flags. refreshOptionsBar uses these two fields to choose
     * which of the four option buttons are visible.
     */
    private var expirationButtonEnabled: Boolean = false
    private var borButtonEnabled: Boolean = false
    //VOICE MEMO VARIABLES
    private var isRecording: Boolean = false
    /**
     * Together with isPlaying, this selects the branch taken in playbackButtonClicked: playing
     * leads to pause, paused leads to resume, and neither starts playback from the beginning.
     */
    private var isPaused: Boolean = false
    private var isPlaying: Boolean = false
    /**
     * Progress value, in the progress bar's units, saved when playback is paused; it is reset to 0
     * when playback starts fresh and in deleteVoiceMemo.
     */
    private var timeWhenPaused: Long = 0
    /**
     * Written on the recording thread: first the secure file from the presenter, then the file
     * returned by the WAV helper. deleteVoiceMemo and onDestroy delete it from disk and clear it.
     */
    internal var audioFile: File? = null
    /**
     * Duration sent with a voice-memo attachment when REQUEST_SEND_VOICE_MEMO returns RESULT_OK.
     */
    internal var audioDuration: Long = 0
    /**
     * pauseVoiceMemos compares it with 2000 to decide whether an interrupted recording is too
     * short to keep; deleteVoiceMemo resets it to 0.
     */
    internal var recordedMillis: Long = 0
    // Jump to the first unread message unless messages need to be unlocked first.
    private var shouldScrollToUnread = !(SelrofenSession.getActiveSession()?.settings?.isUnlockMessagesEnabled ?: true)
    // Message ID set when the search is dismissed
    var searchedMessageID: String? = null
    /**
     * True while the search action view is expanded. addHeaders then leaves out the room header,
     * and the adapter is in search mode.
     */
    var searching: Boolean = false
    /**
     * Pending scroll targets. onItemsAdded and onItemsChanged retry them on every list change and
     * clear each one only once scrollToSelectedMessage finds the message.
     */
    private var scrollToUnreadMessageID: String? = null
    private var scrollToMessageID: String? = null
    /**
     * Subscription to the presenter's message stream; it is created in onStart and disposed in
     * onStop.
     */
    var messageListObserver: Disposable? = null
    /**
     * Two-second timer that clears message highlights; highlightMessage disposes the old one
     * before starting a new one.
     */
    private var highlightReplyMessageDisposable: Disposable? = null
    /**
     * Waits for a replied-to photo to be reported Decrypted; dismissReplyView disposes it.
     */
    private var replyImageDownloadDisposable: Disposable? = null
    /**
     * Set through setLowestSecurityLevelLabel. While it is non-null, confirmAttachment shows a
     * warning titled with this label before any attachment that did not come from a share.
     */
    private var lowestSecurityLevelLabel: String? = null

    /**
     * Set by onPause when a chat-blocker pass was cut short. The next pass then redraws even if
     * the queue brings no changes, and clears the flag.
     */
    internal var guardChatBlockerNeedRefresh = false
    /**
     *  Chat blocker updates are queued and handled in batches. The running flag makes sure only one pass
     *  works through the queue at a time; updates that arrive meanwhile are ignored by this call and stay
     *  in the queue for the next pass.
     */
    private var currentGuardChatList = ArrayList<ChatBlockerUpdate>()
    /**
     * Claimed with compareAndSet at the start of a blocker pass. It is released by
     * finishedProcessingUpdate, by onPause, or when a pass finds nothing to do or the screen isn't
     * showing.
     */
    private val guardChatBlockerRunning = AtomicBoolean(false)
    /**
     * A concurrent queue lets showGuardChatBlock and dismissGuardChatBlock enqueue from any thread
     * before they post the processing pass to the UI thread.
     */
    private val guardChatBlockerQueue = ConcurrentLinkedQueue<ChatBlockerUpdate>()

    /**
     * Prevents a second coachmark dialog from starting. It is set when marks are shown and cleared
     * on dismissal or skip.
     */
    private var showingCoachMarks: Boolean = false
    /**
     * Holds the sidebar info fragment when it implements CoachmarksHelper. Its coachmarks start
     * once the drawer has opened, and the reference is dropped when the drawer closes.
     */
    private var privateChatCoachmarkHelper: CoachmarksHelper? = null

    /**
     * These three overrides call CoachmarksHelper's own implementation explicitly. Kotlin requires
     * the super<...> qualifier when more than one supertype declares the same member.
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

    /**
     * Position 0 is the newest message throughout this class: new messages, scrollToLastMessage
     * and the snackbar action all target 0.
     */
    override fun createLayoutManager(): LinearLayoutManager {
        return SmoothScrollLinearLayoutManager(context!!, true, 1)
    }

    /**
     * Registers one diff callback per item class. The adapter can then diff room headers, messages
     * and date headers, which are the item kinds that addHeaders produces.
     */
    override fun createAdapter(): MessageAdapter {
        return ChatAdapter(context!!, convoPresenter, fileManager).apply {
            typeDiffer[RoomHeaderModel::class.java] = RoomHeaderDiffCallback()
            typeDiffer[MessageModel::class.java] = MessageAdapterDiffCallback()
            typeDiffer[DateHeader::class.java] = DateHeaderDiffCallback()
        }
    }

    /**
     * Created in startRecording and read in a loop by the recording thread; stopRecording stops
     * and releases it.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Minimum buffer size reported by AudioRecord for 8000 Hz mono 16-bit. It also sets the size
     * of each read chunk in recordAudioFile.
     */
    private var bufferSize: Int = 0
    /**
     * Joined in stopRecording, so the WAV file is complete before anyone measures or plays it.
     */
    private var recordingThread: Thread? = null
    private var audioWavHelper: AudioWavHelper? = null
    /**
     * Reusable read buffer owned by the recording thread, sized to bufferSize.
     */
    private var audio: ByteArray? = null
    /**
     * Output URI handed to the camera app. It is kept in saved state because the fragment can be
     * recreated while the camera runs, and it is cleared once the confirmation screen has been
     * started.
     */
    private var captureUri: Uri? = null
    /**
     * Read from the arguments on a fresh create. The add-moderators banner shows only while it is
     * true, and its Ignore button clears it.
     */
    private var newConvo: Boolean = false
    /**
     * Pending share content; processShareContent applies each value and then nulls it, so a later
     * onStart does not apply it again.
     */
    private var shareUri: Uri? = null
    private var shareText: String? = null

    /**
     * Built on first access from a DI module keyed by vGroupID and searchedMessageID. On a fresh
     * create, onCreate reaches it before the messageID argument is read, so the search ID is
     * handed over afterwards through convoPresenter.searchMessageID.
     */
    override val presenter: ConversationPresenter by lazy {
        App.appContext.plus(ChatModule.create(App.appContext, vGroupID, searchedMessageID)).chatPresenter
    }

    /**
     * Created in playRecording for the current audioFile; stopped and nulled by deleteVoiceMemo.
     */
    private var audioPlayer: AudioPlayer? = null

    /**
     * The same instance as presenter, assigned in onCreate. onCreate returns early when there is
     * no session, so the lifecycle methods check isInitialized before using it.
     */
    internal lateinit var convoPresenter: ConversationPresenter

    /**
     * Built in onViewCreated as an indefinite snackbar. It is dismissed when the user reaches the
     * bottom or taps its action.
     */
    private var newMessageSnackbar: Snackbar? = null

    /**
     * Kept so that a new spoof warning first dismisses the old one and only one is ever shown.
     */
    private var usernameWarningDialog: AlertDialog? = null

    /**
     * Room header from the last state refresh. addHeaders appends it after all messages, which
     * places it at the oldest end of the list.
     */
    private var headerModel: RoomHeaderModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("Creating ConversationFragment")
        // A missing vGroupID makes creation fail at once instead of opening a chat with no
        // conversation.
        vGroupID = arguments?.getString("vGroupID")
                ?: throw IllegalStateException("No vGroupID provided")

        // With no session the host activity is closed and convoPresenter stays uninitialized;
        // onStart then finishes the activity again, and the other lifecycle methods skip their
        // presenter work.
        if (session == null) {
            activity?.finish()
            return
        }

        // This first access builds the lazy presenter, which needs the vGroupID set above.
        convoPresenter = presenter

        // createAdapter always returns a ChatAdapter, so this cast cannot fail.
        val adapter: ChatAdapter = messageAdapter as ChatAdapter

        adapter.nextPageOffset = PAGE_OFFSET
        // Fires when scrolling nears the end of the loaded data; the presenter loads older
        // messages, which come back through messageModelUpdates.
        adapter.onPageRequestedListener = {

            Timber.i("Scrolled to next page. Visible range: (${layoutManager.findFirstCompletelyVisibleItemPosition()}-${layoutManager.findLastCompletelyVisibleItemPosition()})")

            // Tell presenter to load the next page.
            convoPresenter.loadNextPage()
        }

        // Reaching the bottom means the newest messages are in view, so the new-message snackbar
        // is no longer needed.
        adapter.onBottomReachedListener = {
            Timber.i("User hit bottom")
            newMessageSnackbar?.dismiss()
        }

        // Inserts and range changes feed the scroll logic that looks for pending target messages;
        // removals and moves are not observed.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onItemsAdded(positionStart, itemCount)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                onItemsChanged(positionStart, itemCount)
            }
        })

        // Arguments are applied only on a fresh create. After recreation the share content, search
        // target and newConvo flag are not read again.
        if (savedInstanceState == null) {
            searchedMessageID = arguments?.getString("messageID")
            (messageAdapter as ChatAdapter).searchMessageID = searchedMessageID
            // The presenter was already built without this ID, so both the adapter and the
            // presenter receive it here.
            convoPresenter.searchMessageID = searchedMessageID
            shareUri = arguments?.getParcelable("sharedUri")
            shareText = arguments?.getString("sharedText")
            newConvo = arguments?.getBoolean(INTENT_EXTRA_NEW_CONVO) ?: false

            Timber.i("Argument vGroupID: $vGroupID")
            Timber.i("Argument Searched messageID: $searchedMessageID")
            Timber.d("Argument ShareURI: $shareUri")
            // Shared text is logged only as present or absent, never with its content.
            Timber.d("Argument ShareText: ${if (shareText != null) "<Redacted>" else null}")
            Timber.d("Argument newConvo: $newConvo")

            // Registers a pending target scroll, so the list waits for the searched or first
            // unread message instead of settling on the newest one; scrollToMessageIfNotShown
            // clears it once the target is on screen.
            if (!searchedMessageID.isNullOrEmpty() || shouldScrollToUnread) {
                setPendingTargetScrollPosition()
            }
        }
    }

    //region Layout
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Tablets use the split layout, which contains the drawer layout and sidebar used by the
        // tablet branches below.
        val layout = if (isTablet()) R.layout.fragment_base_conversation_split_ui else R.layout.fragment_base_conversation
        val rootView = inflater.inflate(layout, container, false)
        val messageListView = super.onCreateView(inflater, rootView.findViewById<ConstraintLayout>(R.id.content), savedInstanceState)!!
        // Add list view to content container.
        messageListView.id = View.generateViewId()
        // Adding at index 0 draws the list beneath the other children of the content layout. The
        // ID generated above is needed because ConstraintSet connects views only by ID.
        rootView.findViewById<ConstraintLayout>(R.id.content).addView(messageListView, 0)
        // Constrain list view between the parent top and the bottom content barrier.
        val set = ConstraintSet()
        // The set is cloned from the live layout, so only the two connections below change and the
        // existing constraints stay.
        set.clone(rootView.findViewById<ConstraintLayout>(R.id.content))
        set.connect(messageListView.id, ConstraintSet.BOTTOM, rootView.findViewById<Barrier>(R.id.bottom_content_barrier).id, ConstraintSet.TOP)
        set.connect(messageListView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        // Constrained height keeps the list from growing past the bottom barrier when its content
        // is taller than the space.
        set.constrainedHeight(messageListView.id, true)
        set.applyTo(rootView.findViewById<ConstraintLayout>(R.id.content))

        return rootView
    }

    /**
     * Phones get a back button on the toolbar; tablets do not. When the guard feature is off, the
     * subtitle becomes a "tap for info" hint chosen by room type; otherwise showGuardToolbar sets
     * it.
     */
    private fun setupToolbar() {
        if (!isTablet)
            ViewUtil.setupToolbarBack(requireView().findViewById<Toolbar>(R.id.toolbar), activity)
        setupToolbarMenu()

        // Private chats and group conversations have their own hints; every other room type gets
        // the room hint.
        if (!SelrofenConfig.isGuardEnabled()) {
            val roomType = vGroupID.getRoomType()
            requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = when (roomType) {
                SelrofenConvo.RoomType.PRIVATE_CHAT -> getString(R.string.tap_for_info_contact)
                SelrofenConvo.RoomType.GROUP_CONVERSATION -> getString(R.string.tap_for_info_group)
                else -> getString(R.string.tap_for_info_room)
            }
        }
    }

    /**
     * Wires every control of the input bar, the floating buttons, the mentions list and the
     * new-message snackbar. It returns early without a session because onCreate has already
     * finished the activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (session == null) return

        val contentView = view.findViewById<ConstraintLayout>(R.id.content)

        setupToolbar()
        setupRightSidebar()

        view.findViewById<MessageInputEditText>(R.id.messageInput)
            .setImageInputCallback(object : MessageInputEditText.ImageInputCallback {
                override fun handleSelectedImage(contentUri: Uri, mimeType: String?, fileName: String?) {
                    confirmAttachment(contentUri, false, false, mimeType, fileName)
                }
            })

        // Pending message options are dismissed first; the sheet learns which conversation it
        // serves from the "groupID" argument.
        view.findViewById<ImageView>(R.id.optionsButton).setOnClickListener {
            dismissMessageOptions()
            val dialog = OptionsBottomSheetFragment()
            val args = Bundle()
            args.putString("groupID", vGroupID)
            dialog.arguments = args
            dialog.show(activity?.supportFragmentManager!!, "Options")
        }

        // The presenter decides what happens on this tap; it may call back
        // showAttachmentSelectDialog.
        view.findViewById<ImageView>(R.id.attachmentButton).setOnClickListener { convoPresenter.onAttachmentButtonClicked() }

        // Playback is stopped and an active recording is finalised before the timer dialog opens;
        // the same applies to the burn-on-read button below.
        view.findViewById<ImageView>(R.id.expirationButton).setOnClickListener {
            pauseVoiceMemos()
            convoPresenter.onExpirationButtonClicked()
        }

        view.findViewById<ImageView>(R.id.borButton).setOnClickListener {
            pauseVoiceMemos()
            convoPresenter.onBurnOnReadButtonClicked()
        }

        // Passes each event to the button's own handler, so clicks and long presses still fire,
        // then consumes it. When the finger lifts during a recording, the recording stops: a memo
        // under 2000 ms is discarded, and a longer one moves to the preview. A failed duration
        // read returns -1, which also counts as too short.
        view.findViewById<ImageView>(R.id.voice_record_button).setOnTouchListener { buttonView, event ->
            buttonView.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP) {
                if (isRecording) {
                    stopRecording()
                    if (getAudioDuration(audioFile) < 2000) {
                        showVoiceMemoTooShort()
                    } else {
                        displayPostRecordLayout()
                    }
                }
            }
            true
        }

        // Tapping or focusing the input collapses the option buttons so the text field gets the
        // room.
        view.findViewById<MessageInputEditText>(R.id.messageInput).setOnClickListener { refreshOptionsBar(true) }
        view.findViewById<MessageInputEditText>(R.id.messageInput).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) refreshOptionsBar(true)
        }

        // Only the key-up of Enter is consumed: it sends non-blank text and does nothing for blank
        // text. Key-down events, Enter's included, return false and pass through.
        view.findViewById<MessageInputEditText>(R.id.messageInput).setOnKeyListener { _, keyCode, keyEvent ->
            val sendKeyPressed = keyCode == KeyEvent.KEYCODE_ENTER && (keyEvent?.action == KeyEvent.ACTION_UP)
            val inputBox = view.findViewById<MessageInputEditText>(R.id.messageInput)
            if (sendKeyPressed) {
                if (inputBox.text.isNotBlank()) {
                    inputBox.submitMessage()
                }
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }

        view.findViewById<ImageButton>(R.id.sendButton).setOnClickListener(SendOrRecordClickListener(view, this))

        view.findViewById<ImageView>(R.id.delete_button).setOnClickListener { deleteVoiceMemo() }
        view.findViewById<ImageView>(R.id.playback_button).setOnClickListener { playbackButtonClicked() }

        // A plain tap never starts recording. It only shows an alert: files disabled, a call in
        // progress, or how to record; recording starts from the long-press handler below.
        view.findViewById<ImageView>(R.id.voice_record_button).setOnClickListener {
            dismissMessageOptions()
            if (!SelrofenConfig.areFilesEnabled()) {
                this.showAlertDialog(getString(R.string.permissions_feature_disabled_title), getString(R.string.permissions_feature_disabled_message))
            } else {
                if (App.appContext.sessionManager.activeSession?.callManager?.isOnCall == true) {
                    this.showAlert(getString(R.string.voice_memo_call_active_title), getString(R.string.voice_memo_call_active_message))
                    return@setOnClickListener
                }
                this.showAlert(getString(R.string.voice_memo_tap_title), getString(R.string.voice_memo_tap_message))
            }
        }

        // A long press starts recording unless files are disabled or a call is active. The press
        // is consumed in every case.
        view.findViewById<ImageView>(R.id.voice_record_button).setOnLongClickListener {
            if (!SelrofenConfig.areFilesEnabled()) {
                this.showAlertDialog(getString(R.string.permissions_feature_disabled_title), getString(R.string.permissions_feature_disabled_message))
            } else {
                if (App.appContext.sessionManager.activeSession?.callManager?.isOnCall == true) {
                    this.showAlert(getString(R.string.voice_memo_call_active_title), getString(R.string.voice_memo_call_active_message))
                    return@setOnLongClickListener true
                }
                recordVoiceMemo()
            }
            return@setOnLongClickListener true
        }

        // The mention button jumps to the oldest unread message that mentions the user;
        // refreshFloatingActionButtonState controls its badge and visibility.
        val unreadMentionFloatingActionButton = view.findViewById<AdvanceFloatingActionButton>(R.id.unreadMentionFloatingButton)
        ViewUtil.setupUnreadMentionFloatingButtonView(unreadMentionFloatingActionButton)
        unreadMentionFloatingActionButton.setOnClickListener {
            scrollToUnreadMentionMessage()
        }

        val scrollDownFloatingActionButton = view.findViewById<AdvanceFloatingActionButton>(R.id.scrollDownFloatingButton)
        ViewUtil.setupScrollDownFloatingButtonView(scrollDownFloatingActionButton)
        scrollDownFloatingActionButton.setOnClickListener {
            scrollToLastMessage()
        }

        // The send button starts tinted as active but hidden, with the record button shown, which
        // matches an empty input.
        view.findViewById<ImageButton>(R.id.sendButton).setColorFilter(
            ViewUtil.getAttributeColor(view.context, R.attr.chat_input_button_active),
            PorterDuff.Mode.SRC_ATOP
        )
        view.findViewById<ImageButton>(R.id.sendButton).setVisible(false)
        view.findViewById<ImageView>(R.id.voice_record_button).setVisible(true)

        // Swaps the send and record buttons when the input flips between blank and non-blank. The
        // filter drops events that keep the same state, such as typing a second letter.
        view.findViewById<MessageInputEditText>(R.id.messageInput).afterTextChangeEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .filter { event -> inputNotEmpty != event.view.text.isNotBlank() }
            .subscribe { event ->
                inputNotEmpty = event.view.text.isNotBlank()
                // only update the UI when there isn't an active voice recording -- otherwise, hide everything
                if (!isRecording && view.findViewById<View>(R.id.post_voice_record_layout).visibility != View.VISIBLE) {
                    if (inputNotEmpty) {
                        view.findViewById<ImageButton>(R.id.sendButton).setVisible(true)
                        view.findViewById<ImageView>(R.id.voice_record_button).setVisible(false)
                    } else {
                        view.findViewById<ImageButton>(R.id.sendButton).setVisible(false)
                        view.findViewById<ImageView>(R.id.voice_record_button).setVisible(true)
                    }
                } else {
                    view.findViewById<ImageButton>(R.id.sendButton).setVisible(false)
                    view.findViewById<ImageView>(R.id.voice_record_button).setVisible(false)
                }
            }

        // Mentions are set up only outside private chats, so in a private chat the mentions list
        // never gets an adapter or a tokenizer.
        if (vGroupID.getRoomType() != SelrofenConvo.RoomType.PRIVATE_CHAT) {
            val config = MentionSpanConfig.Builder()
                .setMentionTextColor(ContextCompat.getColor(view.context, R.color.chat_mention_text_color))
                .setMentionTextBackgroundColor(
                    ViewUtil.getAttributeColor(view.context, R.attr.chat_mention_text_background_color)
                )
                .setSelectedMentionTextColor(ContextCompat.getColor(view.context, R.color.chat_mention_text_selected_color))
                .setSelectedMentionTextBackgroundColor(
                    ContextCompat.getColor(view.context, R.color.chat_mention_text_selected_background_color)
                )
                .build()
            view.findViewById<MessageInputEditText>(R.id.messageInput).apply {
                setTokenizer(MentionTokenizer())
                setMentionSpanConfig(config)
                setSuggestionsVisibilityManager(this@ConversationFragment)
                setQueryTokenReceiver(this@ConversationFragment)
            }

            val mentionsList = view.findViewById<RecyclerView>(R.id.mentionsList)
            mentionsList.layoutManager = LinearLayoutManager(mentionsList.context, LinearLayoutManager.VERTICAL, false)
            mentionsList.adapter = MentionsAdapter(mentionsList.context, ArrayList(), this)
            val divider = ViewUtil.getDrawable(mentionsList.context, R.drawable.list_divider)
            mentionsList.addItemDecoration(DividerItemDecoration(divider))
        }

        // Anchored to the message list and shown until it is dismissed. Its action scrolls to
        // position 0, the newest message, and then hides it.
        newMessageSnackbar = Snackbar.make(
            contentView.findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView),
            getString(R.string.snackbar_new_messages_new),
            Snackbar.LENGTH_INDEFINITE
        ).setAction(
            getString(R.string.snackbar_new_message_action),
            View.OnClickListener {
                requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView).smoothScrollToPosition(0)
                newMessageSnackbar?.dismiss()
            })

        // Background, text colour and size are applied from theme attributes after creation,
        // because Snackbar.make uses the default style.
        newMessageSnackbar?.view?.backgroundColor = ViewUtil.getAttributeColor(newMessageSnackbar!!.context, R.attr.chat_p7)
        newMessageSnackbar?.view?.find<TextView>(R.id.snackbar_text)?.textColor =
            ViewUtil.getAttributeColor(newMessageSnackbar!!.context, R.attr.chat_p4)
        newMessageSnackbar?.view?.find<TextView>(R.id.snackbar_text)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        newMessageSnackbar?.view?.find<TextView>(R.id.snackbar_action)?.textColor =
            ViewUtil.getAttributeColor(newMessageSnackbar!!.context, R.attr.colorAccent)
        newMessageSnackbar?.view?.find<TextView>(R.id.snackbar_action)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }

    /**
     * Tablets only. The info screen is built lazily when the user starts dragging the closed
     * drawer, and everything in childFragmentManager is removed when the drawer closes.
     */
    private fun setupRightSidebar(){

        if (!isTablet()) {
            return
        }
        val drawerListener = object : DrawerLayout.DrawerListener{

            override fun onDrawerStateChanged(newState: Int) {
                val isOpen = requireView().findViewById<DrawerLayout>( R.id.drawerLayout).isDrawerOpen(Gravity.END /*8388613*/)
                // A drag that starts from the closed state means the user is opening the drawer.
                // The fragment is loaded with open=false because the drag itself opens it.
                if (!isOpen && newState == DrawerLayout.STATE_DRAGGING) {
                    // open
                    val fragment = createConversationInfoScreen()
                    if (fragment is CoachmarksHelper) {
                        privateChatCoachmarkHelper = fragment
                    }
                    loadSidebarFragment(fragment, false)
                }
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            // The sidebar fragment's coachmarks start only after the drawer has finished opening,
            // so their targets are on screen.
            override fun onDrawerOpened(drawerView: View) {
                privateChatCoachmarkHelper?.startCoachMarks()
            }

            // On close, the sidebar is emptied, the keyboard hidden and this screen's remaining
            // coachmarks restarted; startCoachMarks refuses to run while the drawer is open.
            override fun onDrawerClosed(drawerView: View) {
                privateChatCoachmarkHelper = null
                clearSideBar()
                dismissKeyboard()
                restartCoachMarksIfNeeded()
            }
        }

        // A transparent scrim leaves the chat undimmed and visible while the sidebar is open.
        requireView().findViewById<DrawerLayout>( R.id.drawerLayout).setScrimColor(Color.TRANSPARENT)
        requireView().findViewById<DrawerLayout>( R.id.drawerLayout).addDrawerListener(drawerListener)
        // Running the close handler once at setup starts with an empty sidebar and a reset
        // coachmark reference.
        drawerListener.onDrawerClosed(requireView().findViewById<DrawerLayout>( R.id.drawerLayout))

    }

    /**
     * Private chats get the contact info screen; every other room type gets the room info screen.
     * Both receive vGroupID as an argument.
     */
    private fun createConversationInfoScreen(): Fragment {
        return when (vGroupID.getRoomType()) {
            SelrofenConvo.RoomType.PRIVATE_CHAT -> PrivateChatInfoFragment().apply { arguments = bundleOf("vGroupID" to vGroupID) }
            else -> SecureRoomInfoFragment().apply { arguments = bundleOf("vGroupID" to vGroupID) }
        }
    }

    /**
     * Phones open a separate activity with a slide animation; tablets load the list into the
     * sidebar and open the drawer.
     */
    override fun openMessageReactionList(vGroupId: String, messageId: String) {
        if (!isTablet()) {
            MessageReactionListActivity.startActivity(activity!!, vGroupId, messageId)
            activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
            return
        }
        val rightSidebarFragment = MessageReactionListFragment.newInstance(vGroupId, messageId)
        loadSidebarFragment(rightSidebarFragment, true)
    }

    /**
     * The same split as the reaction list: an activity on phones, the sidebar on tablets.
     */
    private fun openConversationSaveItems() {
        if (!isTablet()) {
            SavedItemsActivity.showSavedItems(requireContext(), vGroupID)
            activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
        } else {
            val rightSidebarFragment = SavedItemsFragment.newInstance(vGroupID)
            loadSidebarFragment(rightSidebarFragment, true)
        }
    }

    override fun openUserProfile(userIdHash: String) {
        if (!isTablet()) {
            UserProfileActivity.startActivity(requireContext(), userIdHash)
            activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
            return
        }
        loadSidebarFragment(UserProfileDialogFragment.newInstance(userIdHash, true), true)
    }

    /**
     * Removes every fragment held by childFragmentManager in one transaction; the coachmark and
     * table dialogs shown through that manager are removed as well.
     */
    private fun clearSideBar() {
        childFragmentManager.beginTransaction().apply {
            childFragmentManager.fragments.forEach { remove(it) }
            commit()
        }
    }

    /**
     * replace swaps the sidebar content and tags it with the class's simple name. With open=false
     * the drawer stays wherever the user's drag leaves it.
     */
    private fun loadSidebarFragment(fragment: Fragment, open: Boolean) {
        childFragmentManager.beginTransaction().replace(R.id.sidebar, fragment, fragment::class.simpleName)
                .commit()
        if (open){
            requireView().findViewById<DrawerLayout>( R.id.drawerLayout).openDrawer(Gravity.END/*8388613*/)
        }

    }

    // --- Voice Memos ---

    private fun showVoiceMemoTooShort() {

        // Shows the alert, resets the chronometer to zero, then deletes the file and restores the
        // normal input through deleteVoiceMemo.
        showAlert(getString(R.string.voice_memo_too_short_title),
                getString(R.string.voice_memo_too_short_message), false,
                getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        val chronometer = requireView().findViewById<Chronometer>( R.id.record_chronometer)
        chronometer.base = SystemClock.elapsedRealtime()

        deleteVoiceMemo()

    }

    /**
     * Switches to the preview state: progress 0, the duration read from the file, the play icon,
     * the record button hidden and send shown as active. For example, a 65,000 ms file shows
     * 01:05.
     */
    fun displayPostRecordLayout() {
        requireView().findViewById<LinearLayout>( R.id.post_voice_record_layout).setVisible(true)
        requireView().findViewById<ProgressBar>( R.id.audio_progress).apply { progress = 0 }
        requireView().findViewById<TextView>( R.id.audio_duration_text).text = getAudioDuration(audioFile).getTimeString()
        requireView().findViewById<Chronometer>( R.id.record_chronometer).apply { base = SystemClock.elapsedRealtime() }
        requireView().findViewById<ImageView>( R.id.playback_button).apply {
            setImageDrawable(ViewUtil.getDrawable(requireContext(), R.drawable.btn_voice_memo_play))
        }
        requireView().findViewById<ImageView>( R.id.voice_record_button).apply {
            setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_icon_tint))
        }
        (requireView().findViewById<ImageView>( R.id.voice_record_button) as View).setVisible((false))
        (requireView().findViewById<ImageButton>( R.id.sendButton) as ImageButton).setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_button_active), PorterDuff.Mode.SRC_ATOP)
        (requireView().findViewById<ImageButton>( R.id.sendButton) as View).setVisible(true)
    }

    /**
     * Formats milliseconds as mm:ss. 125,400 gives 02:05; minutes wrap at 60, so 3,600,000 gives
     * 00:00; the -1 of a failed duration read also gives 00:00, since integer division truncates
     * toward zero.
     */
    private fun Long.getTimeString(): String {
        val seconds = (this / 1000) % 60
        val minutes = (this / 60000) % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    /**
     * Sends the typed text with its mention spans, then empties the input.
     */
    private fun MessageInputEditText.submitMessage() {
        // Mention spans are sent with the raw text, so the presenter receives the position and
        // target of each mention.
        convoPresenter.sendMessage(text.toString(), mentionsText.mentionSpans)
        setText("")
    }

    @SuppressLint("RestrictedApi")
    fun deleteVoiceMemo() {
        // Recording flags and the helper are reset only when a file exists. The player, the
        // counters and the input bar are reset in every case, with the attachment button enabled
        // again.
        if(audioFile != null){
            audioFile!!.delete()
            isRecording = false
            isPlaying = false
            isPaused = false
            audioFile = null
            audioWavHelper = null
        }

        // The player is stopped before it is dropped, so no callback keeps playing the deleted
        // file.
        if(audioPlayer != null){
            audioPlayer!!.stop()
            audioPlayer = null
        }

        // Counters go back to zero so the next recording's too-short check starts from nothing.
        recordedMillis = 0
        timeWhenPaused = 0
        (requireView().findViewById<LinearLayout>( R.id.post_voice_record_layout) as View).setVisible(false)
        (requireView().findViewById<RelativeLayout>( R.id.mid_voice_record_layout) as View).setVisible(false)
        (requireView().findViewById<MessageInputEditText>( R.id.messageInput) as View).setVisible(true)
        (requireView().findViewById<ImageButton>( R.id.sendButton) as View).setVisible(false)
        (requireView().findViewById<ImageView>( R.id.voice_record_button) as View).setVisible(true)
        requireView().findViewById<ImageView>( R.id.voice_record_button).setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_icon_tint), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>( R.id.attachmentButton).apply {
            isEnabled = true
            setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_icon_tint), PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * With microphone permission: disable attachments, show the recording layout, start the
     * chronometer from now and begin capture. Without it: offer the app settings when the
     * permission was permanently declined, otherwise ask for it.
     */
    private fun recordVoiceMemo() {
        if (PermissionManager.hasPermission(activity, *PermissionManager.RECORD_AUDIO)) {
            requireView().findViewById<ImageView>( R.id.attachmentButton).apply {
                isEnabled = false
                drawable.setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_button_inactive), PorterDuff.Mode.SRC_ATOP)
            }
            requireView().findViewById<AVLoadingIndicatorView>( R.id.recording_indicator).smoothToShow()

            (requireView().findViewById<RelativeLayout>( R.id.mid_voice_record_layout) as View).setVisible(true)
            (requireView().findViewById<LinearLayout>( R.id.post_voice_record_layout) as View).setVisible(false)
            (requireView().findViewById<MessageInputEditText>( R.id.messageInput) as View).setVisible(false)
            requireView().findViewById<ImageView>( R.id.voice_record_button).apply {
                setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_button_active), PorterDuff.Mode.SRC_ATOP)
            }

            // The option buttons collapse while the recording layout takes the input row.
            refreshOptionsBar(true)
            // keeps track of how long the current memo has been recording
            requireView().findViewById<Chronometer>( R.id.record_chronometer).onChronometerTickListener = VoiceMemoChronometerListener(this)
            requireView().findViewById<Chronometer>( R.id.record_chronometer).apply {
                base = SystemClock.elapsedRealtime()

            }
            requireView().findViewById<Chronometer>( R.id.record_chronometer).start()

            // Capture starts after the UI switch. The touch listener's ACTION_UP check reads
            // isRecording, which startRecording also sets.
            startRecording()
            isRecording = true

        } else {
            // When the system won't show the permission prompt again, the only remedy is the app's
            // settings screen, so a dialog offers to open it.
            if (PermissionManager.isPermanentlyDeclined(activity, Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.dialog_title_enable_permissions))
                        .setMessage(String.format(getString(R.string.voice_memo_permanent_denial_message), getString(R.string.app_name)))
                        .setPositiveButton(getString(R.string.dialog_button_settings)) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            // Opens this package's details page in the system settings;
                            // FLAG_ACTIVITY_NEW_TASK puts it in its own task.
                            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context?.packageName))
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                        .setNegativeButton(getString(R.string.button_cancel)) { dialogInterface, _ -> dialogInterface.dismiss() }
                        .setOnCancelListener { dialogInterface -> dialogInterface.dismiss() }
                        .show()

            } else {
                PermissionManager.requestPermissions(this, REQUEST_PERMISSION_RECORD_AUDIO, *PermissionManager.RECORD_AUDIO)
            }
        }
    }

    /**
     * On tablets this toggles the sidebar: it closes an open drawer, and otherwise loads the info
     * screen and opens it. On phones it starts the info activity that matches the room type.
     */
    private fun openConversationSettings() {
        val roomType = this.vGroupID.getRoomType()
        if (isTablet) {
            if (requireView().findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.END)) {
                requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()

            } else {
                val fragment = createConversationInfoScreen()
                if (fragment is CoachmarksHelper) {
                    privateChatCoachmarkHelper = fragment
                }
                loadSidebarFragment(fragment, open = true)
            }

        } else {
            if (roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) {
                val intent = Intent(context, PrivateChatInfoActivity::class.java).apply {
                    putExtra("vGroupID", vGroupID)
                }
                context?.startActivity(intent)
                activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
            } else {
                val intent = Intent(context, SecureRoomInfoActivity::class.java).apply {
                    putExtra("vGroupID", vGroupID)
                }
                context?.startActivity(intent)
                activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
            }
        }
    }

    /**
     * Inflates the room-type menu, then the debug menu in alpha builds and the beta menu in alpha
     * or beta builds. It then wires tints and listeners on the toolbar's own menu.
     */
    private fun setupToolbarMenu() {
        Timber.d("Creating conversation options menu")
        if (this.vGroupID.getRoomType() == SelrofenConvo.RoomType.PRIVATE_CHAT) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_conversation_private_chat)
        } else {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_conversation_rooms)
        }

        // Menus are inflated into the same toolbar menu, so the later ones append their items to
        // it.
        if (BuildUtils.isAlphaVariant) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_conversation_debug)
        }

        if (BuildUtils.isAlphaVariant || BuildUtils.isBetaVariant) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_conversation_beta)
        }

        // The search stands in this toolbar too, the chat's one bar, whose other items it hides
        // while searching; the activity's own bar stays hidden.
        setHasOptionsMenu(false)
        // Calls onCreateOptionsMenu directly with the toolbar's menu, so items the superclass adds
        // appear in this toolbar.
        onCreateOptionsMenu(requireView().findViewById<Toolbar>(R.id.toolbar).menu, requireActivity().menuInflater)

        requireView().findViewById<Toolbar>(R.id.toolbar).menu?.let { menu ->
            menu.findItem(R.id.menu_chat_settings)?.icon?.apply {
                mutate()
                setColorFilter(
                        ViewUtil.getAttributeColor(context!!, R.attr.header_p2),
                        PorterDuff.Mode.SRC_ATOP)
            }

            menu.findItem(R.id.menu_chat_saved_items)?.icon?.apply {
                mutate()
                setColorFilter(
                        ViewUtil.getAttributeColor(context!!, R.attr.header_p2),
                        PorterDuff.Mode.SRC_ATOP)
            }

            menu.findItem(R.id.menu_chat_call)?.also {
                it.icon?.apply {
                    mutate()
                    setColorFilter(
                            ViewUtil.getAttributeColor(context!!, R.attr.header_p2),
                            PorterDuff.Mode.SRC_ATOP)
                }
                // The call icon turns grey when calls are disabled overall or for this room type.
                // The item stays clickable, and the click handler decides what happens.
                if (!SelrofenConfig.canStartCall()) {
                    it.setIcon(R.drawable.btn_call_menu_grey)
                } else {
                    when (this.vGroupID.getRoomType()) {
                        SelrofenConvo.RoomType.PRIVATE_CHAT -> {
                            if (!SelrofenConfig.canStart1To1Call()) {
                                it.setIcon(R.drawable.btn_call_menu_grey)
                            }
                        }
                        SelrofenConvo.RoomType.SECURE_ROOM -> {
                            if (!SelrofenConfig.canStartRoomCall()) {
                                it.setIcon(R.drawable.btn_call_menu_grey)
                            }
                        }
                        SelrofenConvo.RoomType.GROUP_CONVERSATION -> {
                            if (!SelrofenConfig.canStartGroupCall()) {
                                it.setIcon(R.drawable.btn_call_menu_grey)
                            }
                        }
                    }
                }
            }
            // Toolbar item clicks go to onMenuItemSelected, and a tap anywhere else on the toolbar
            // opens the conversation settings.
            requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
                onMenuItemSelected(it)
            }
            requireView().findViewById<Toolbar>(R.id.toolbar).setOnClickListener {
                openConversationSettings()
            }
        }
    }

    /**
     * Handles toolbar items and returns false for each of them, including the ones it handles.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Calls need a network connection. On Android 12 (S) and later, READ_PHONE_STATE is
            // checked first: permanently declined leads to the settings dialog, not granted to an
            // explanation whose OK requests it, and granted to the call.
            R.id.menu_chat_call -> {
                dismissMessageOptions()
                if (App.appContext.networkMonitor.isConnected()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!ContextUtils.hasPermission(requireContext(), Manifest.permission.READ_PHONE_STATE)) {
                            if (PermissionManager.isPermanentlyDeclined(requireActivity() as Activity, Manifest.permission.READ_PHONE_STATE)) {
                                showCallStatePermissionDeniedDialog()
                                return true
                            }
                            showCallStatePermissionExplanationDialog()
                        } else {
                            presenter.initiateCall()
                        }
                    } else {
                        presenter.initiateCall()
                    }

                } else {
                    showAlert(
                            getString(R.string.dialog_title_network_error),
                            getString(R.string.error_meeting_already_ended_or_connectivity_issue),
                            false,
                            getString(R.string.dialog_button_ok),
                            DialogInterface.OnClickListener { _, _ -> })
                }
            }
            R.id.menu_chat_saved_items -> {
                SelrofenAnalytics.logEvent(getString(R.string.countly_clicked_saved_items_menu))
                dismissMessageOptions()
                openConversationSaveItems()
            }
            R.id.menu_chat_settings -> {
                dismissMessageOptions()
                openConversationSettings()
            }
            R.id.menu_debug_create_batch -> {
                dismissMessageOptions()
                convoPresenter.sendDebugMessageBatch()
            }
            R.id.menu_debug_send_batch -> {
                dismissMessageOptions()
                convoPresenter.sendDebugMessageBatch(true)
            }
            // Comes from the alpha-only debug menu. It lists each member with its transitive key
            // in hex; Save parses the hex (an empty field clears the key), writes the member back
            // into the convo and repository, then asks the presenter to recheck keys.
            R.id.menu_debug_update_keys -> {
                dismissMessageOptions()
                val selrofen = App.appContext.convoRepository
                val convo = selrofen.get(vGroupID)!!
                val users = convo.allUsers
                val inflater = LayoutInflater.from(context)
                val view = inflater.inflate(R.layout.layout_debug_transitive_keys, null, false)
                val dialog = AlertDialog.Builder(context!!)
                        .setView(view)
                        .setNegativeButton(R.string.dialog_button_cancel) { _, _ -> }
                        .setOnCancelListener { }
                        .create()
                // One row per member is inflated into the dialog's list; each Save button captures
                // its own convoUser.
                for (convoUser in users) {
                    val user: SelrofenUserInterface = convoUser.user
                    val cell = inflater.inflate(R.layout.layout_debug_transitive_keys_cell, view.findViewById<LinearLayout>(R.id.list), false)
                    val usernameText: TextView = cell.findViewById(R.id.usernameText)
                    usernameText.text = user.primaryName
                    val keyInput = cell.findViewById<EditText>(R.id.keyInput)
                    keyInput.setText(convoUser.transitiveKey?.let { HexUtils.toHexString(it) } ?: "")
                    val saveButton = cell.findViewById<Button>(R.id.saveButton)
                    saveButton.setOnClickListener {
                        val newKey = cell.findViewById<EditText>(R.id.keyInput)
                        val input = newKey.text.toString()
                        // An empty field sets the key to null instead of parsing an empty hex
                        // string.
                        val key = if (input.isNotEmpty()) HexUtils.fromHex(input) else null
                        convoUser.transitiveKey = key
                        convo.updateUser(convoUser)
                        selrofen.add(convo)
                        dialog.dismiss()
                        convoPresenter.checkTransitiveKeys()
                    }
                    view.findViewById<LinearLayout>(R.id.list).addView(cell)
                }
                dialog.show()
            }
            // Only dismisses message options; search expansion is handled by
            // handleSearchMenuExpanded.
            R.id.menu_search -> {
                dismissMessageOptions()
            }
        }
        return false
    }

    /**
     * Back is consumed by the first handler that applies: the superclass, an open showcase bubble,
     * an open tablet drawer, then visible mention suggestions. Otherwise it returns false and the
     * host handles it.
     */
    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) {
            return true
        }

        activity?.let {
            if (BubbleShowCase.skipIfFound(it as Activity)) {
                return true
            }
        }

        if (isTablet && this.requireView().findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.END)) {
            this.requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            return true
        }

        return if (isDisplayingSuggestions()) {
            displaySuggestions(false)
            true
        } else {
            false
        }
    }

    /**
     * Subscribes to message updates, attaches the view, then applies pending share content. The
     * subscription exists before attachView, and the share content uses the view created earlier.
     */
    override fun onStart() {
        super.onStart()

        // start listening to presenter data
        if (session != null && this::convoPresenter.isInitialized) {
            // listen for data updates
            messageListObserver =
                    convoPresenter.messageModelUpdates
                            .toObservable()
                            .observeOn(Schedulers.io())
                            .map { list -> addHeaders(list) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { items -> (messageAdapter as DelegateRecyclerAdapter).setItems(items) }

            // attach the presenter to ourself
            convoPresenter.attachView(this)

            // Share content from the arguments is applied here rather than in onCreate, because
            // the input view exists only from onViewCreated.
            processShareContent()

        } else {
            // Without a session or presenter the screen cannot work, so the host is closed.
            activity?.finish()
        }
    }

    /**
     * Resumes screenshot detection and runs a chat-blocker pass on the UI thread, which also picks
     * up a pass that onPause cut short.
     */
    override fun onResume() {
        super.onResume()

        if (session != null && this::convoPresenter.isInitialized) {
            convoPresenter.resumeScreenshotDetection()
        }

        requireActivity().runOnUiThread {
            processChatBlockerUpdate()
        }
    }

    /**
     * Stops voice memos and pauses screenshot detection. A running blocker pass is marked for
     * refresh and its flag released, so the pass from onResume can start and redraw.
     */
    override fun onPause() {
        super.onPause()

        pauseVoiceMemos()

        if (session != null && this::convoPresenter.isInitialized) {
            convoPresenter.pauseScreenshotDetection()
        }

        if (guardChatBlockerRunning.get()) {
            guardChatBlockerNeedRefresh = true
        }
        guardChatBlockerRunning.set(false)

        // Ends running transitions on the content layout, so any blocker animation jumps to its
        // end state.
        requireView().findViewById<ConstraintLayout?>(R.id.content)?.let {
            TransitionManager.endTransitions(it)
        }
    }

    /**
     * Reads the duration metadata in milliseconds. A null file, an unreadable file or missing
     * metadata makes the parse throw, and the method then returns -1; the retriever is released in
     * every case.
     */
    internal fun getAudioDuration(audioFile: File?): Long {
        val mp = MediaMetadataRetriever()
        try {
            mp.setDataSource(context, Uri.fromFile(audioFile))
            return Integer.parseInt(mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).toLong()
        } catch (ex: Exception) {
            Timber.e(ex)
            return -1
        } finally {
            mp.release()
        }
    }

    /**
     * Saves the input text as the draft and detaches the view, then disposes the message stream.
     * onStop runs before onDestroyView, so the view is still present.
     */
    override fun onStop() {
        super.onStop()
        if (session != null) {
            if (this::convoPresenter.isInitialized) {
                // The draft is saved before detachView, while the presenter is still bound to this
                // view.
                convoPresenter.updateDraft(view!!.findViewById<MessageInputEditText>(R.id.messageInput).text.toString())
                convoPresenter.detachView()
            }

            messageListObserver?.dispose()
        }
    }

    /**
     * Deletes any unsent memo file, so recordings left in preview do not remain on disk.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (audioFile != null) {
            audioFile!!.delete()
            isRecording = false
            isPlaying = false
            isPaused = false
            audioFile = null
        }
    }

    /**
     * Puts the adapter and presenter into search mode and slides the input bar away. With
     * searching true, the next addHeaders leaves out the room header.
     */
    override fun handleSearchMenuExpanded(searchItem: MenuItem, searchView: SearchView) {
        Timber.i("Expanding search menu")
        super.handleSearchMenuExpanded(searchItem, searchView)
        searching = true
        messageAdapter.searchMode = true
        convoPresenter.startSearch()

        val messageLayout = view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)
        TransitionManager.beginDelayedTransition((messageLayout.parent) as ViewGroup, Slide())
        view!!.findViewById<View>(R.id.message_input_divider).setVisible(false)

        view!!.findViewById<ConstraintLayout>(R.id.message_text_layout).setVisible(false)
    }

    /**
     * Reverses the expansion and slides the input bar back in. A searchedMessageID stored by
     * dismissSearch is then scrolled to in onItemsAdded.
     */
    override fun handleSearchMenuCollapsed(searchItem: MenuItem, searchView: SearchView) {
        Timber.i("Collapsing search menu")
        super.handleSearchMenuCollapsed(searchItem, searchView)
        searching = false
        messageAdapter.searchMode = false
        convoPresenter.stopSearch()

        val messageLayout = view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)
        TransitionManager.beginDelayedTransition((messageLayout.parent) as ViewGroup, Slide())
        view!!.findViewById<View>(R.id.message_input_divider).setVisible(true)

        view!!.findViewById<ConstraintLayout>(R.id.message_text_layout).setVisible(true)

    }

    /**
     * Receives share content while the screen already exists and applies it at once.
     */
    fun shareContent(text: String?, data: Uri?) {
        shareText = text
        shareUri = data
        processShareContent()
    }

    /**
     * Shared text replaces the input. A shared URI goes to confirmation with fromShare=true, which
     * skips the security-label warning. Each value is cleared after use.
     */
    private fun processShareContent() {
        shareText?.let {
            Timber.i("Setting share text as message input")
            view!!.findViewById<MessageInputEditText>(R.id.messageInput).setText(it)
            shareText = null
        }
        shareUri?.let {
            Timber.i("Confirming share URI as attachment")
            confirmAttachment(it, false, fromShare = true)
            shareUri = null
        }
    }

    /**
     * Stops playback. An active recording is either discarded when under 2000 ms were recorded, or
     * stopped and kept in preview behind a dialog that offers to delete it.
     */
    private fun pauseVoiceMemos() {
        if (audioPlayer != null) {
            audioPlayer!!.stop()
        }
        // Recordings shorter than two seconds are discarded
        if (isRecording && recordedMillis < 2000) {
            stopRecording()
            showVoiceMemoTooShort()
        } else if (isRecording) {
            // The dialog's OK keeps the stopped memo for preview, and its Delete discards it
            // through deleteVoiceMemo.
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
            // The dialog is shown before the recording is stopped; the preview layout then appears
            // behind it.
            interruptedVoiceMemoDialogBuilder.show()
            stopRecording()
            displayPostRecordLayout()
        }
    }

    /**
     * Adds captureUri to the superclass state, so a camera result that arrives after recreation
     * still finds its output file.
     */
    override fun saveState(): Bundle {
        val state = super.saveState()
        Timber.d("Persisting state for captureUri: $captureUri")
        state.putParcelable("captureUri", captureUri)
        return state
    }

    /**
     * Restores captureUri from the same key saveState used.
     */
    override fun restoreState(bundle: Bundle) {
        super.restoreState(bundle)
        captureUri = bundle.getParcelable("captureUri")
        Timber.d("Restored state for captureUri: $captureUri")
    }

    /**
     * Turns each permission result into the action that asked for it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.i("Received permission result. Request: $requestCode, permissions: $permissions, results: $grantResults")
        // Counts as granted only if at least one result exists and none is a denial; an empty
        // array, as returned for an interrupted request, counts as denied.
        val permissionGranted = grantResults.isNotEmpty() && grantResults.find { it != PackageManager.PERMISSION_GRANTED } == null

        // REQUEST_PERMISSION_SHARE_LOCATION is handled and returned here, before the shared branch,
        // so that a denial shows the location dialog instead of being ignored.
        if (requestCode == REQUEST_PERMISSION_SHARE_LOCATION) {
            if (permissionGranted) {
                sendCurrentLocation(true)
            } else {
                displayLocationPermissionMissingDialog()
            }
            return
        }

        // A grant reruns the original action. Among denials only the phone-state request gets a
        // dialog here; other denials do nothing.
        if (permissionGranted) {
            when (requestCode) {
                REQUEST_PERMISSION_TAKE_PICTURE -> takePhotoAttachment()
                REQUEST_PERMISSION_TAKE_VIDEO -> takeVideoAttachment()
                REQUEST_PERMISSION_SELECT_FILE -> selectFileAttachment()
                REQUEST_PERMISSION_SHARE_LOCATION -> sendCurrentLocation(true)
                REQUEST_PERMISSION_PHONE_STATE -> presenter.initiateCall()
            }
        } else if (requestCode == REQUEST_PERMISSION_PHONE_STATE) {
            showCallStatePermissionDeniedDialog()
        }
    }

    /**
     * RESULT_OK dispatches by request code, and RESULT_CANCELED matters only for a retake. super
     * is called after the handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        Timber.d("Received activity result. Request: $requestCode, result: $resultCode, data: ${intent?.data}")
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                // The camera writes to captureUri, so a lost URI means the photo or video cannot
                // be found and nothing is sent.
                REQUEST_TAKE_PICTURE -> captureUri?.let { confirmAttachment(it, true) }
                REQUEST_TAKE_VIDEO -> captureUri?.let { confirmAttachment(it, true) }
                // The picker returns the chosen content in intent.data, which then goes through
                // confirmation as an existing file (isNew false).
                REQUEST_SELECT_PICTURE, REQUEST_SELECT_VIDEO, REQUEST_SELECT_FILE -> intent?.let { confirmAttachment(it.data!!, false) }
                // Each confirmed attachment logs an analytics event before it is sent.
                REQUEST_CONFIRM_ATTACHMENT -> {
                    SelrofenAnalytics.logEvent(getString(R.string.countly_send_attach_file))
                    intent?.let {
                        val fileResult: FileImportResult = it.getParcelableExtra("details")!!
                        // Plain files are sent with a duration of 0. Only voice memos
                        // (REQUEST_SEND_VOICE_MEMO) send a real duration.
                        convoPresenter.sendAttachment(fileResult, 0L)
                    }
                }
                // After sending, the local memo is deleted and the input bar restored to text
                // mode.
                REQUEST_SEND_VOICE_MEMO -> {
                    intent?.let { data ->
                        val fileResult: FileImportResult = data.getParcelableExtra("details")!!
                        convoPresenter.sendAttachment(fileResult, audioDuration)
                        deleteVoiceMemo()
                        SelrofenAnalytics.logEvent(getString(R.string.countly_voice_memo))

                    }
                }
                // A quick response is sent as plain text with no mention spans.
                REQUEST_QUICK_RESPONSES -> {
                    intent?.let {  data ->
                        val quickResponse = data.getStringExtra("quickResponse")!!
                        convoPresenter.sendMessage(quickResponse, emptyList())
                    }
                }
                // A result without a location extra sends nothing.
                REQUEST_SEND_LOCATION -> {
                    val location = intent?.getParcelableExtra<Location>("location") ?: return
                    convoPresenter.sendLocation(location)
                }
            }

            Activity.RESULT_CANCELED -> {
                // A cancelled result relaunches capture only for REQUEST_CONFIRM_ATTACHMENT with
                // needsRetake set. isVideo chooses video or photo.
                val needsRetake = intent?.getBooleanExtra("needsRetake", false) ?: false
                // The confirmation screen asks for a retake through these extras; isVideo chooses
                // which capture to relaunch.
                if (needsRetake && requestCode == REQUEST_CONFIRM_ATTACHMENT) {
                    val isVideo: Boolean = intent?.getBooleanExtra("isVideo", false) ?: false
                    if (isVideo) {
                        takeVideoAttachment()
                    } else if (!isVideo) {
                        takePhotoAttachment()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Posts the refresh to the UI thread, so it may be called from any thread; with no context,
     * while detached, nothing happens.
     */
    override fun refreshConversation() {
        context?.let { context ->
            context.runOnUiThread {
                convoPresenter.refreshConversation()
            }
        }
    }

    /**
     * Applied only while hosted by a BaseActivity. Title and hint come from the state. The draft
     * is written once, and only into an empty input, so typed text is never overwritten.
     */
    override fun refreshConversationState(state: ConversationState) {
        expirationButtonEnabled = state.enableExpiration
        borButtonEnabled = state.enableBurnOnRead
        val activity = this@ConversationFragment.activity
        if (activity is BaseActivity) {
            Timber.i("Refreshing convo state")
            view!!.findViewById<Toolbar>(R.id.toolbar).title = state.title

            val messageInput = view!!.findViewById<MessageInputEditText>(R.id.messageInput)
            messageInput.setHint(state.messageHint)
            // setDraft is set before setText, so later refreshes never reapply the draft, even
            // after the user clears the input.
            if (!setDraft && messageInput.text.isEmpty() && state.draft.isNotEmpty()) {
                setDraft = true
                messageInput.setText(state.draft)
            }

            Timber.d("Refreshing options bar")
            // The first call passes false and expands the bar; from then on setButtons is true and
            // refreshes collapse it.
            refreshOptionsBar(setButtons)
            setButtons = true
            headerModel = state.roomHeader
            // The room header is updated in place in the adapter and also kept for the next
            // addHeaders run.
            headerModel?.let {
                messageAdapter.updateItem(it)
            }
        }
    }

    /**
     * Sets the badges, then shows each button only when the user is away from the newest message.
     * For example, with the first fully visible item at 7 and 2 unread mentions both buttons show;
     * at 0 both hide.
     */
    override fun refreshFloatingActionButtonState(unreadMentionMessageCount: Int, unreadMessageCount: Int) {
        val unreadMentionFloatingButton = view!!.findViewById<AdvanceFloatingActionButton>(R.id.unreadMentionFloatingButton)
        val scrollDownFloatingButton = view!!.findViewById<AdvanceFloatingActionButton>(R.id.scrollDownFloatingButton)
        unreadMentionFloatingButton.setBadgeNumber(unreadMentionMessageCount)
        scrollDownFloatingButton.setBadgeNumber(unreadMessageCount)
        // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible, which
        // also counts as at the top.
        val atTop = layoutManager.findFirstCompletelyVisibleItemPosition() <= 0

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

    /**
     * Private chats pass canManageGroup=false; every other kind of convo passes true.
     */
    override fun updateToolbarSubtitle(convo: SelrofenConvoInterface?) {
        convo ?: return
        val canManageGroup = convo.isPrivateChat().not()
        ViewUtil.setupConvoNetworkStatus(view!!.findViewById<Toolbar>(R.id.toolbar), convo, canManageGroup)
    }

    /**
     * Rebuilds the activity's options menu; the toolbar menu built in setupToolbarMenu is not
     * affected.
     */
    override fun refreshOptionsMenu() {
        Timber.d("Refreshing options menu")
        activity?.invalidateOptionsMenu()
    }

    /**
     * Delegates to the superclass's upgrade dialog.
     */
    override fun showSelrofenUpgradeDialog() {
        super.alertDialogSelrofenUpgrade()
    }

    override fun showNetworkErrorDialog() {
        showAlertDialog(
            context!!.getString(R.string.dialog_title_error),
            context!!.getString(R.string.event_string_network_error_occurred), false
        )
    }

    /**
     * The options list holds string resource IDs used both as row labels and as the switch key, so
     * its order is the order of the rows. The camera rows appear only when a camera exists;
     * location and quick responses appear only when configured.
     */
    override fun showAttachmentSelectDialog() {
        Timber.d("Showing attachment dialog")
        dismissMessageOptions()
        refreshOptionsBar(true)

        // Add options
        val options = ArrayList<Int>()
        // Example: on a device with no camera and nothing else configured, the dialog lists the
        // gallery photo, gallery video and file rows only.
        if (PackageManagerUtil.checkIfCameraExists(activity)) {
            options.add(R.string.attachment_take_a_photo)
            options.add(R.string.attachment_take_a_video)
        }
        options.add(R.string.attachment_choose_photo_from_gallery)
        options.add(R.string.attachment_choose_video_from_gallery)
        options.add(R.string.attachment_choose_a_file)

        // Option to send location
        if (SelrofenConfig.isLocationEnabled) {
            options.add(R.string.attachment_send_location)
        }

        // Include quick responses option if configured
        val quickResponses = SelrofenConfig.quickResponses
        if (!quickResponses.isEmpty()) {
            options.add(R.string.attachment_quick_responses)
        }

        // Build dialog
        val builder = AlertDialog.Builder(context!!)
        // which is the index of the tapped row, and options[which] maps it back to the resource
        // ID.
        builder.setItems(options.map { context?.getString(it) }.toTypedArray(), DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            when (options[which]) {
                R.string.attachment_take_a_photo -> takePhotoAttachment()
                R.string.attachment_take_a_video -> takeVideoAttachment()
                R.string.attachment_choose_photo_from_gallery -> selectPhotoAttachment()
                R.string.attachment_choose_video_from_gallery -> selectVideoAttachment()
                R.string.attachment_choose_a_file -> selectFileAttachment()
                // Location from this dialog always allows live sharing.
                R.string.attachment_send_location -> showShareLocation(true)
                R.string.attachment_quick_responses -> displayQuickResponses()
            }
        })
        builder.show()
    }

    /**
     * Does nothing if a dialog tagged "ExpirationDialog" is already showing. Otherwise the picked
     * value goes to ExpirationSelectionHandler together with the current value and the bounds.
     */
    override fun showExpirationDialog(currentExpiration: Long, minExpiration: Long, maxExpiration: Long) {
        Timber.d("Showing expiration dialog")
        dismissMessageOptions()
        refreshOptionsBar(true)

        val fragmentManager = fragmentManager
        // The same tag is used by the burn-on-read dialog, so either open dialog blocks the other.
        if (fragmentManager?.findFragmentByTag("ExpirationDialog") != null) {
            Timber.e("Expiration dialog is already visible")
            return
        }

        val dialog = SelectExpirationDialog()
        dialog.type = TimerType.TTL
        dialog.currentValue = currentExpiration
        dialog.minValue = minExpiration
        dialog.maxValue = maxExpiration
        // The dialog is dismissed before the handler runs, so the handler never sees it still on
        // screen.
        dialog.callback = { value ->
            dialog.dismiss()
            ExpirationSelectionHandler(dialog, this, currentExpiration, minExpiration, maxExpiration)(value)
        }
        dialog.show(fragmentManager!!, "ExpirationDialog")
    }

    /**
     * Same flow as showExpirationDialog, with the BOR timer type and BurnOnReadSelectionHandler,
     * and under the same tag.
     */
    override fun showBurnOnReadDialog(currentBurnOnRead: Long, minBurnOnRead: Long, maxBurnOnRead: Long) {
        Timber.d("Showing burn on read dialog")
        dismissMessageOptions()
        refreshOptionsBar(true)

        val fragmentManager = fragmentManager
        if (fragmentManager?.findFragmentByTag("ExpirationDialog") != null) {
            Timber.e("Burn on read  dialog is already visible")
            return
        }

        val dialog = SelectExpirationDialog()
        dialog.type = TimerType.BOR
        dialog.currentValue = currentBurnOnRead
        dialog.minValue = minBurnOnRead
        dialog.maxValue = maxBurnOnRead
        dialog.callback = { value ->
            dialog.dismiss()
            BurnOnReadSelectionHandler(dialog, this, currentBurnOnRead, minBurnOnRead, maxBurnOnRead)(value)
        }
        dialog.show(fragmentManager!!, "ExpirationDialog")
    }

    /**
     * A two-row dialog under a bold custom title. Only the join row acts; either row dismisses the
     * dialog.
     */
    override fun showJoinActiveCallDialog(vGroupId: String, eventId: String) {
        Timber.i("Showing call select dialog")

        val callMessageView = TextView(context)
        callMessageView.text = this.getString(R.string.call_message_one_call_per_room_exists)
        callMessageView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        callMessageView.textSize = 16f
        callMessageView.setTypeface(null, Typeface.BOLD)
        callMessageView.setPadding(50, 50, 50, 0)

        // Create item ids and labels
        val options = ArrayList<Int>()
        // As in the attachment dialog, resource IDs serve as both labels and switch keys.
        options.add(R.string.call_message_join_convo_call)
        options.add(R.string.button_cancel)

        val builder = AlertDialog.Builder(context!!)
        builder.setCustomTitle(callMessageView)
        builder.setItems(
            options.toIntArray().map {
                context?.getString(it)
            }.toTypedArray(),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    when (options[which]) {
                        R.string.call_message_join_convo_call -> {
                            Timber.i("User opted to join existing call")
                            routeToOngoingCallScreen(vGroupId, eventId)
                        }
                    }
                    dialog?.dismiss()
                }

            })
        builder.show()
    }

    /**
     * One listener serves both buttons: only the positive button requests READ_PHONE_STATE, and
     * every button dismisses. The result returns through REQUEST_PERMISSION_PHONE_STATE.
     */
    private fun showCallStatePermissionExplanationDialog() {
        val callback = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> PermissionManager.requestPermissions(
                    this,
                    REQUEST_PERMISSION_PHONE_STATE,
                    Manifest.permission.READ_PHONE_STATE
                )
            }
            dialog.dismiss()
        }

        val title = getString(R.string.permission_required)
        val message = getString(R.string.permission_call_state_required, getString(R.string.app_name), getString(R.string.app_name))

        showAlert(
            title, message, false,
            getString(R.string.dialog_button_ok), callback,
            getString(R.string.dialog_button_cancel), callback
        )
    }

    /**
     * The positive button opens this package's details page in the system settings, the only place
     * to grant a permission that was permanently declined.
     */
    private fun showCallStatePermissionDeniedDialog() {
        val callback = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Open the app's settings screen when the settings button is pressed
                    this.requireContext().let {
                        val uri = Uri.parse("package:" + it.packageName)
                        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                }
            }
            dialog.dismiss()
        }

        val title = getString(R.string.permission_denied)
        val message = getString(R.string.permission_call_state_denied)
        showAlert(
            title, message, false,
            getString(R.string.dialog_button_settings), callback,
            getString(R.string.dialog_button_cancel), callback
        )
    }

    override fun showCallAlertDialog(title: String, message: String) {
        showAlertDialog(title, message)
    }

    override fun showCallProgressDialog(message: String?) {
        showProgressDialog(message)
    }

    override fun hideCallProgressDialog() {
        dismissProgressDialog()
    }

    /**
     * Joins an existing call only while connected; offline it shows a modal network error.
     */
    override fun routeToOngoingCallScreen(vGroupId: String, eventId: String) {
        if (App.appContext.networkMonitor.isConnected()) {
            Timber.i("Routing to ongoing call")
            context!!.startActivity(CallActivity.intentForJoinCall(context!!, vGroupId, eventId))

        } else {
            val title = getString(R.string.dialog_title_network_error)
            val message = getString(R.string.error_meeting_already_ended_or_connectivity_issue)
            showAlert(
                title, message,
                modal = true,
                positiveText = getString(R.string.dialog_button_ok),
                positiveListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
        }
    }

    /**
     * Asks for confirmation before a call. A private chat names the other user; a room with more
     * than one member states how many others are called; a room with a single member calls at
     * once.
     */
    override fun routeToNewCallScreen(convo: SelrofenConvoInterface) {
        val title = getString(R.string.dialog_title_are_you_sure)
        val positiveButtonText = getString(R.string.button_yes)

        // Handle positive button click
        val positiveListener = DialogInterface.OnClickListener { _, _ ->
            Timber.i("Routing user to call screen")
            context!!.startActivity(CallActivity.intentForNewCall(context!!, vGroupID))
        }

        // Handle 'no' (Cancel) button click
        val negativeListener = DialogInterface.OnClickListener { _, _ ->
            SelrofenAnalytics.logEvent(getString(R.string.countly_start_call_canceled))
        }

        if (convo.isPrivateChat) {
            val message = this.getString(R.string.dialog_message_start_call_warning_private, convo.oneToOneUser.user.primaryName)
            showAlertDialog(title, message, true, positiveButtonText, positiveListener, null, negativeListener)

        } else {
            // Warn before calling the other members of a room
            if (convo.allUsers.size > 1) {
                // The count leaves out the caller: 5 members gives 4.
                val message = this.getString(R.string.dialog_message_start_call_warning_room, convo.allUsers.size - 1)
                showAlertDialog(title, message, true, positiveButtonText, positiveListener, null, negativeListener)
            } else {
                Timber.i("Routing user to call screen")
                context!!.startActivity(CallActivity.intentForNewCall(context!!, vGroupID))
            }
        }
    }

    /**
     * Ignored when the fragment is not added. On tablets the fragment removes itself with a
     * fade-out, leaving the host in place; on phones the activity finishes.
     */
    override fun exitScreen() {
        Timber.i("Exiting screen")
        if (!isAdded) {
            return
        }

        if (isTablet) {
            // Enter animation 0 means none; only the removal fades.
            fragmentManager?.beginTransaction()?.setCustomAnimations(0, android.R.anim.fade_out)?.remove(this)?.commit()
        } else {
            activity?.finish()
        }
    }

    /**
     * Closes the tablet drawer; on phones there is no sidebar, so nothing happens.
     */
    override fun closeSideBar() {
        Timber.i("Closing Sub Screen")
        if (!isAdded) {
            return
        }

        // If we are on a tablet we need to hide side bar
        if (isTablet) {
            requireView().findViewById<DrawerLayout>(R.id.drawerLayout)?.closeDrawer(GravityCompat.END)
        }
    }

    /**
     * Runs the superclass's handling first, then starts the presenter's search for the term.
     */
    override fun handleSearchEntered(searchTerm: String) {
        super.handleSearchEntered(searchTerm)
        convoPresenter.search(searchTerm)
    }

    /**
     * The mentions list's visibility is the only record of whether suggestions are shown;
     * isDisplayingSuggestions reads it back.
     */
    override fun displaySuggestions(display: Boolean) {
        Timber.d("Displaying mention suggestions: " + display)
        requireView().findViewById<RecyclerView>(R.id.mentionsList).setVisible(display)
    }

    override fun isDisplayingSuggestions(): Boolean {
        return requireView().findViewById<RecyclerView>(R.id.mentionsList).getVisible()
    }

    /**
     * Explicit query tokens suggest members who are not bots, implicit ones only bots, both
     * matched with "@" as the prefix. Each query replaces the adapter and shows the list only when
     * there are matches. When the presenter has no mention list, an empty list is returned and the
     * suggestions stay as they were.
     */
    override fun onQueryReceived(queryToken: QueryToken): List<String> {
        val mentionsList = convoPresenter.generateMentionList() ?: return arrayListOf()

            Timber.d("Displaying mention suggestions for query: $queryToken isBotCommand: ${!queryToken.isExplicit}")
            val suggestions: List<UserMention> = if (queryToken.isExplicit) {
                    UserMention.getSuggestions(mentionsList.filter { !it.isBot }, queryToken, "@")
                } else {
                    UserMention.getSuggestions(mentionsList.filter { it.isBot }, queryToken, "@")
                }

            // Example: the token "@ali" gives "ali", which the adapter receives as its searchTerm.
            val searchTerm = queryToken.tokenString.substringAfter("@")

            // swapAdapter with true discards the old adapter's recycled views, since rows from the
            // previous query are not reused.
            view!!.findViewById<RecyclerView>(R.id.mentionsList).swapAdapter(MentionsAdapter(requireContext(), suggestions, this).apply {
                this.searchTerm = searchTerm
            }, true)
            displaySuggestions(suggestions.isNotEmpty())

        return arrayListOf("contacts")
    }

    /**
     * Inserts the mention span, empties and hides the list, then returns focus to the input so
     * typing can go on.
     */
    override fun onMentionClicked(userMention: UserMention) {
        Timber.d("Mention clicked: ${userMention.alias}")
        view!!.findViewById<MessageInputEditText>(R.id.messageInput).insertMention(userMention)
        view!!.findViewById<RecyclerView>(R.id.mentionsList).swapAdapter(MentionsAdapter(requireContext(), arrayListOf(), this), true)
        displaySuggestions(false)
        view!!.findViewById<MessageInputEditText>(R.id.messageInput).requestFocus()
    }

    /**
     * Banners
     */

    override fun showUserStatusChangedBanner() {
        // Banner calls are posted to the view, so they run on the UI thread after layout; without
        // a view nothing is shown.
        view?.post {
            bannerManager.showBanner(UserStatusBannerStyle(requireContext(), vGroupID))
        }
    }

    override fun showSecurityRiskModeratorBanner(vgroupID: String, isInactiveBanner: Boolean) {
        view?.post {
            bannerManager.showBanner(SecurityRiskModeratorBannerStyle(requireContext(), vgroupID, isInactiveBanner))
        }
    }

    override fun showSecurityRiskNonModeratorBanner(vgroupID: String, isInactiveBanner: Boolean) {
        view?.post {
            bannerManager.showBanner(SecurityRiskNonModeratorBannerStyle(requireContext(), vgroupID, isInactiveBanner))
        }
    }

    override fun showUnverifiedUserBanner(user: SelrofenUserInterface, convo: SelrofenConvoInterface) {
        view?.post {
            bannerManager.showBanner(UnverifiedUserBannerStyle(requireContext(), user, convo, fragmentManager))
        }
    }

    override fun dismissUnverifiedBanner() {
        bannerManager.hideBanner { it is UnverifiedUserBannerStyle }
    }

    override fun showInactiveUserBanner(user: SelrofenUserInterface, convo: SelrofenConvoInterface) {
        view?.post {
            // The posted block can run after the fragment is detached, so requireContext would
            // throw; the context check returns first.
            if (context == null) return@post
            bannerManager.showBanner(InactiveUserBannerStyle(requireContext(), user))
        }
    }

    override fun dismissInactiveBanner() {
        bannerManager.hideBanner { it is InactiveUserBannerStyle }
    }

    /**
     * showIfNotShown avoids stacking a second connecting banner when status updates repeat.
     */
    override fun showConnectingStatusBanner() {
        view?.post {
            val activity = activity ?: return@post
            bannerManager.showIfNotShown(NetworkConnectingBannerStyle(activity))
        }
    }

    override fun showOfflineStatusBanner(recoverable: Boolean) {
        view?.post {
            val activity = activity ?: return@post
            bannerManager.showIfNotShown(if (recoverable) NoInternetConnectionBanner(activity) else NoRecoverableInternetConnectionBanner(activity))
        }
    }

    /**
     * Hides whichever of the three network banner styles is showing.
     */
    override fun dismissNetworkStatusBanner() {
        view?.post {
            bannerManager.hideBannerIfMatchesStyle(NetworkConnectingBannerStyle::class.java, NoInternetConnectionBanner::class.java, NoRecoverableInternetConnectionBanner::class.java)
        }
    }

    /**
     * A tap joins the call with eventID, which must be non-null whenever show is true.
     */
    override fun showCallInProgressBanner(show: Boolean, eventID: String?) {
        Timber.i("Showing call in progress banner with eventID: $eventID")
        view!!.findViewById<View>(R.id.callInProgressBanner).setVisible(show)
        if (show) {
            view!!.findViewById<View>(R.id.callInProgressBanner).setOnClickListener { routeToOngoingCallScreen(vGroupID, eventID!!) }
        } else {
            view!!.findViewById<View>(R.id.callInProgressBanner).setOnClickListener(null)
        }
    }

    /**
     * Shown only for a new conversation and when asked. Ignore clears newConvo, so later calls
     * keep it hidden.
     */
    override fun showAddModeratorsBanner(show: Boolean) {
        if(!newConvo || !show){
            view!!.findViewById<View>(R.id.addModeratorsBanner).setVisible(false)
            view!!.findViewById<View>(R.id.addModeratorsBanner).setOnClickListener(null)
        } else{
            view!!.findViewById<View>(R.id.addModeratorsBanner).setVisible(true)
            view!!.findViewById<View>(R.id.addModeratorsBanner).setOnClickListener { presenter.addModerators() }
            view!!.findViewById<TextView>(R.id.ignoreButton).setOnClickListener {
                newConvo = false
                showAddModeratorsBanner(false)
            }
        }
    }

    /**
     * Add Room Members
     */
    override fun addModerators(vGroupID: String, userIds: ArrayList<String>) {

        // On phones the picker is added into this fragment's parent container and put on the back
        // stack, with this fragment as target so onModeratorsSelected gets the result. Tablets
        // load it in the sidebar.
        if (!isTablet) {
            val frag: Fragment
            frag = AddRoomMembersFragment.addRoomModeratorsInstance(
                    requireContext(),
                    vGroupID,
                    userIds
            )

            frag.setTargetFragment(this, 0)

            // If the view has no parent view there is no container to add to, so the attempt is
            // logged and dropped.
            val viewId = (view?.parent as? View)?.id

            if (viewId == null) {
                Timber.i("Failed to go to ${frag.javaClass.simpleName}")
                return
            }

            fragmentManager?.beginTransaction()?.let {
                it.setDefaultAnimation(isTablet)
                it.add(viewId, frag, frag.javaClass.simpleName)
                it.addToBackStack(frag.javaClass.simpleName)
                it.commit()
            }
        } else {
            // On tablets, show it in the sidebar.
            val sidebar = AddRoomMembersFragment
                    .addRoomModeratorsInstance(
                            requireContext(),
                            vGroupID,
                            userIds
                    )
            loadSidebarFragment(sidebar, true)
        }
    }

    /**
     * Closes the picker first, then, if anything was picked, shows a progress dialog and hands the
     * list to the presenter on a new thread, off the UI thread.
     */
    override fun onModeratorsSelected(selectedModerators: ArrayList<SelrofenConvoUser>) {
        if (!isTablet) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack of this fragment
            // manager, not only the picker.
            fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            closeSideBar()
        }

        if (selectedModerators.isNotEmpty()) {
            showProgressDialog()

            Thread {
                presenter.onSelectedModeratorList(selectedModerators)
            }.start()
        }
    }

    /**
     * Room history
     */
    override fun showRoomHistory(messageID: String) {
        // Phones open room history as an activity with a slide; tablets load it into the sidebar.
        if (!isTablet) {
            // Normal flow, just launch the activity.
            RoomHistoryActivity.startActivity(requireActivity(), vGroupID, messageID)
            activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
        } else {
            val sidebar = RoomHistoryFragment.newInstance(vGroupID, messageID)
            loadSidebarFragment(sidebar, true)
        }
    }

    /**
     * Runs only while resumed and attached. It drains the queue into a copy of the current list:
     * hiding a known id removes it, showing an unknown id adds it, and showing a known id with a
     * new title or message replaces it; other updates change nothing. Example: current [2], queue
     * "show 1, hide 2" gives [1] with hasUpdates, so the block collapses and re-expands.
     */
    private fun processChatBlockerUpdate() {
        if (isResumed && isAdded && !isDetached && !isRemoving) {
            // Setup a mutable list so we can go through the update and modify the list and push that list to be displayed
            if (!guardChatBlockerRunning.compareAndSet(false, true)) {
                Timber.d("Ignoring update since we already animating ")
                return
            }

            // Works on a copy, so currentGuardChatList changes only when the pass commits.
            val newItems = ArrayList(currentGuardChatList)
            var dismissFromButton = false
            var isUpdate = false
            var hasUpdates = false
            do {
                // In a do-while, continue jumps to the condition, so an empty queue ends the loop
                // after one empty poll.
                val update = guardChatBlockerQueue.poll() ?: continue

                val matchedItem = newItems.find { item -> item.id == update.id }
                if (matchedItem != null && !update.showing) {
                    // Remove the item
                    newItems.remove(matchedItem)
                    // A removal made by the button's click is remembered; it shortens the collapse
                    // animation, but only if nothing is left afterwards.
                    dismissFromButton = dismissFromButton || update.dismissedFromButtonClicked
                    hasUpdates = true
                } else if (matchedItem == null && update.showing) {
                    newItems.add(update)
                    hasUpdates = true
                } else if (matchedItem != null && update.showing) {
                    if (matchedItem.title != update.title || matchedItem.message != update.message) { // we have an update
                        // swap out items
                        newItems.remove(matchedItem)
                        newItems.add(update)
                        isUpdate = true
                    }
                }
            } while (!guardChatBlockerQueue.isEmpty())

            // needRefresh from onPause forces a redraw even when the queue brought no change.
            if (guardChatBlockerNeedRefresh || hasUpdates || isUpdate) {
                if (newItems.size > 1) {
                    // sort it
                    newItems.sortBy { it.id }
                }
                currentGuardChatList = newItems
                guardChatBlockerNeedRefresh = false

                // Additions or removals, or an empty list, first collapse the block, then
                // re-expand it if items remain. Changes of content only redraw without collapsing.
                if (hasUpdates || newItems.isEmpty()) {
                    processHideChatBlocker(dismissFromButton && newItems.isEmpty()) {
                        if (newItems.isNotEmpty()) {
                            processShowChatBlocker()
                        }
                    }
                } else {
                    processShowChatBlocker()
                }
            } else {
                // Nothing changed, so the flag is released and the next update can start a pass.
                guardChatBlockerRunning.set(false)
            }
        } else {
            Timber.d("Ignoring animation since the screen isn't being shown.")
            // The flag is released here too, so updates queued while hidden are handled by the
            // pass in onResume.
            guardChatBlockerRunning.set(false)
        }
    }

	/**
	 * Ends a pass by releasing the flag. With refreshUI another pass runs on the UI thread to pick
	 * up updates queued during the animation.
	 */
	fun finishedProcessingUpdate(refreshUI: Boolean = false) {
		guardChatBlockerRunning.set(false);
		if (refreshUI) {
			requireActivity().runOnUiThread{
				processChatBlockerUpdate()
			}
		}
	}

	/**
	 * Shows every item in currentGuardChatList in the blocker overlay, then expands it over the
	 * message area with an animation and ends the pass.
	 */
	private fun processShowChatBlocker() {
		val itemsToShow = ArrayList(currentGuardChatList)
		if (itemsToShow.isEmpty()) {
			// An empty list has nothing to show, so the pass ends and a new one checks the queue.
			finishedProcessingUpdate(true)
			return
		}

		// The keyboard is hidden before the block covers the input.
		dismissKeyboard()
		// After its first inflate the stub leaves the hierarchy, so later calls find the inflated
		// view by its guardChatBlock ID instead.
		val inflatedView = if (requireView().findViewById<ViewStub>(R.id.guardChatBlockStub) != null) {
			if (isTablet()) {
				requireView().findViewById<ViewStub>(R.id.guardChatBlockStub).setLayoutResource(R.layout.layout_guard_chat_block_tablet)
			} else {
				requireView().findViewById<ViewStub>(R.id.guardChatBlockStub).setLayoutResource(R.layout.layout_guard_chat_block)
			}
			requireView().findViewById<ViewStub>(R.id.guardChatBlockStub).inflate()
		} else {
			requireView().findViewById<ConstraintLayout>(R.id.message_text_layout).findViewById<View>(R.id.guardChatBlock)
		}

		inflatedView.visibility = View.VISIBLE
		val guardItemsContainer = inflatedView.findViewById<LinearLayout>(R.id.guardItems)
		val disableGuardButton = inflatedView.findViewById<Button>(R.id.disableGuardButton)
		// Reuse existing item views, add missing ones and remove the extra ones
		val itemCount = maxOf(guardItemsContainer.childCount, itemsToShow.size)
		// Example: with 3 child views and 2 items, indices 0 and 1 rebind and index 2 removes the
		// third child; with 1 child and 3 items, index 0 rebinds and indices 1 and 2 inflate and
		// append.
		for (index in 0 until itemCount) {
			val hasExistingItem = index < guardItemsContainer.childCount
			val existingView = if (hasExistingItem) {
				guardItemsContainer.getChildAt(index)
			} else {
				null
			}

			if (index < itemsToShow.size) {
				val isLastItem = index == itemsToShow.size - 1
				val item = itemsToShow[index]
				// With more than one item the icon slot is kept for alignment, and every item but
				// the last gets a divider.
				val itemView = bindGuardChatItem(item, itemsToShow.size > 1, !isLastItem, existingView)
				// Recycled views already have a parent, so only newly inflated views are added.
				if (itemView != null && itemView.parent == null) {
					guardItemsContainer.addView(itemView)
				}
			} else {
				// Removing at itemsToShow.size each time drops the trailing extras one by one.
				if (guardItemsContainer.childCount > itemsToShow.size) {
					guardItemsContainer.removeViewAt(itemsToShow.size)
				}
			}
		}

		// The button dismisses every shown item through the presenter and through the queue,
		// marked as a button click so the final collapse uses the shorter animation.
		disableGuardButton.setOnClickListener {
			for (item in itemsToShow) {
				presenter.onDismissedGuardChatBlock(item.id)
				dismissGuardChatBlock(item.id, true)
			}
		}

		// Runs 500 ms after the next animation frame, once the freshly bound items have been laid
		// out.
		inflatedView.postOnAnimationDelayed({
			inflatedView.foreground = ContextCompat.getDrawable(requireContext(), R.color.guard_chat_block_overlay)
			// Constraining top and bottom to the parent stretches the block over the message area;
			// the ChangeBounds transition started below animates that change.
			val params = inflatedView.layoutParams as ConstraintLayout.LayoutParams
			params.topToTop = ConstraintSet.PARENT_ID
			params.bottomToBottom = ConstraintSet.PARENT_ID
			inflatedView.layoutParams = params

			val transition = ChangeBounds().apply {
				this.duration = 500L
				this.interpolator = OvershootInterpolator(1.1f)
			}

			TransitionManager.beginDelayedTransition(requireView() as ViewGroup, transition)
			(inflatedView.parent as? ConstraintLayout)?.requestLayout()
			// The pass ends 500 ms later, matching the transition's length, and then rechecks the
			// queue.
			inflatedView.postDelayed(500L) {
				finishedProcessingUpdate(true)
			}
		}, 500L)

	}

	/**
	 * Collapses the block to the height of its header, then hides it and ends the pass.
	 * doneCallback lets the caller chain a re-show once the collapse has finished.
	 */
	private fun processHideChatBlocker(dismissFromButton: Boolean, doneCallback: () -> Unit = {}) {
		val guardView = requireView().findViewById<ConstraintLayout>(R.id.message_text_layout)
				.findViewById<ConstraintLayout>(R.id.guardChatBlock)

		// When no block was ever inflated there is nothing to collapse, so the pass ends at once
		// and the callback runs.
		if (guardView == null) {
			finishedProcessingUpdate()
			doneCallback()
			return
		}

		guardView.postOnAnimationDelayed({
			guardView.foreground = ContextCompat.getDrawable(requireContext(), R.color.transparent)

			// The header's current height becomes the collapsed height, so the animation shrinks
			// the block down to its header row.
			val collapsedHeight = guardView.findViewById<View>(R.id.guardSecurityHeader).height
			val params = guardView.layoutParams
			params.height = collapsedHeight
			guardView.layoutParams = params

			val transition = ChangeBounds().apply {
				// A button dismissal that empties the list collapses in 350 ms instead of 500 ms,
				// while the completion below still waits 500 ms.
				this.duration = if (dismissFromButton) 350L else 500L
				this.interpolator = OvershootInterpolator(1.1f)
			}
			TransitionManager.beginDelayedTransition(requireView() as ViewGroup, transition)

			// After the animation the block is hidden and the pass ends with a refresh;
			// doneCallback then re-shows the block if items remain.
			guardView.postDelayed(500L) {
				guardView.visibility = View.GONE
				finishedProcessingUpdate(true)
				doneCallback()
			}
		}, 500L)
	}

	/**
	 * Fills one item row, reusing recycledView when given and inflating a new row otherwise.
	 */
	private fun bindGuardChatItem(item: ChatBlockerUpdate, multiItem: Boolean, showDivider: Boolean, recycledView: View?): View? {
		// Returns null when the view or container is gone; the caller then adds nothing.
		val rootView = view ?: return null
		val itemsContainer = rootView.findViewById<LinearLayout>(R.id.guardItems) ?: return null
		val itemView = recycledView ?: LayoutInflater.from(requireContext()).inflate(R.layout.item_guard_chat_blocker, itemsContainer, false)
		val guardSecurityLabel = itemView.findViewById<TextView>(R.id.guardSecurityLabel)
		val guardMessage = itemView.findViewById<TextView>(R.id.guardMessage)
		val guardIcon = itemView.findViewById<ImageView>(R.id.guardIcon)
		val divider = itemView.findViewById<View>(R.id.guardDivider)

		guardSecurityLabel.text = item.title
		guardMessage.text = item.message
		divider.setVisible(showDivider)
		// Without an icon, multi-item lists keep the icon's space (INVISIBLE) so the text lines
		// up, and a single item removes it (GONE).
		if (item.icon != null) {
			guardIcon.setImageDrawable(item.icon)
			guardIcon.visibility = View.VISIBLE
		} else {
			guardIcon.setImageDrawable(null)
			guardIcon.visibility = if (multiItem) View.INVISIBLE else View.GONE
		}

		return itemView
	}

	/**
	 * Queues the show request and runs a pass on the UI thread, so it can be called from any
	 * thread.
	 */
	override fun showGuardChatBlock(id: Int, title: String, message: String, icon: Drawable?) {
		val update = ChatBlockerUpdate(id, true, title, message, icon)
		guardChatBlockerQueue.add(update)
		requireActivity().runOnUiThread{
			processChatBlockerUpdate()
		}
	}

	/**
	 * Queues a hide for this id; fromButtonClick decides the length of the final collapse.
	 */
	override fun dismissGuardChatBlock(id: Int, fromButtonClick: Boolean) {
		val update = ChatBlockerUpdate(id, false, dismissedFromButtonClicked = fromButtonClick)
		guardChatBlockerQueue.add(update)
		requireActivity().runOnUiThread{
			processChatBlockerUpdate()
		}
	}

    /**
     * Shows the reply preview above the input, or above the blocker when it is visible, then fills
     * it by message type: the decrypted image for photos, an icon and label for voice memos, files
     * and locations, the text for text messages, and blank for anything else. A tap scrolls to the
     * original message; the close button stops replying.
     */
    override fun showReplyView(message: MessageModel) {
        val messageTextLayout = view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)
        //placing the reply above the guard chat banner when the banner is shown
        val guardLayout = messageTextLayout.findViewById<ConstraintLayout>(R.id.guardChatBlock)
        val constraintSet = ConstraintSet()
        constraintSet.clone(messageTextLayout)
        val replyLayout = view!!.findViewById<View>(R.id.replyLayout)
        // The reply bar is re-anchored on every call, because the blocker can appear or vanish
        // between replies.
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
        // Tapping the preview scrolls to and highlights the original message through the
        // presenter.
        replyLayout.setOnClickListener {
            presenter.scrollToMessage(message.messageID)
        }
        replyLayout.findViewById<TextView>(R.id.replySenderText).text = message.senderName
        replyLayout.findViewById<ImageView>(R.id.replyCloseButton).setOnClickListener { convoPresenter.stopReplying() }
        if (message is PhotoMessageModel) {
            // Returns early when detached; by then the header and the click handlers are already
            // set.
            val res = context?.resources ?: return
            replyLayout.findViewById<TextView>(R.id.replyFileExtensionText).visibility = View.GONE
            replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.VISIBLE
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).apply {
                visibility = View.VISIBLE

                val params = layoutParams
                params?.width = res.getDimensionPixelSize(R.dimen.reply_image_preview_width)
                params?.height = res.getDimensionPixelSize(R.dimen.reply_image_preview_height)
                setImageDrawable(null)
            }.also { imageView ->
                // shows the decrypted photo in the preview once it is available
                val displayImage: () -> Unit = {
                    replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.GONE
                    val decryptedFile = ContextUtils.getDecryptedFile(imageView.context, message.metaData)
                    if (decryptedFile != null) {
                        imageView.setImageBitmap(BitmapFactory.decodeFile(decryptedFile.absolutePath))
                    }
                }
                // Uses the decrypted file when it is already on disk; otherwise it waits for the
                // file manager to report this guid as Decrypted, then downloads.
                if (context?.let { c -> ContextUtils.getDecryptedFile(c, message.metaData) }?.exists() == true) {
                    displayImage()
                } else {
                    if (!SelrofenConfig.areFilesEnabled()) {
                        return
                    }
                    // The subscription is made before the download starts, so the Decrypted event
                    // is not missed.
                    replyImageDownloadDisposable = fileManager.stateEvents()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .filter { it.first == message.metaData.guid && it.second == FileState.Decrypted }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ displayImage() }, Throwable::printStackTrace)

                    // Requests the download and decryption of this attachment.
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
            // Live means the message has an expiry, not -1, that still lies in the future. For
            // example, an expiry one minute ahead shows the live icon and text; a past expiry or
            // -1 shows the last-location ones.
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
            // Text replies hide the image and its spinner and show the message text itself.
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).visibility = View.GONE
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).setImageDrawable(null)
            replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.GONE
            replyLayout.findViewById<TextView>(R.id.replyFileExtensionText).visibility = View.GONE
            replyLayout.findViewById<TextView>(R.id.replyContentText).text = message.text
        } else {
            // Any other message type blanks the content line and hides the image, so nothing from
            // a previous reply remains.
            replyLayout.findViewById<TextView>(R.id.replyFileExtensionText).visibility = View.GONE
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).visibility = View.GONE
            replyLayout.findViewById<ImageView>(R.id.replyImagePreview).setImageDrawable(null)
            replyLayout.findViewById<ProgressBar>(R.id.replyImageLoadingView).visibility = View.GONE
            replyLayout.findViewById<TextView>(R.id.replyContentText).text = ""
        }
    }

    /**
     * Stops waiting for a photo's decryption, then hides the preview and clears its texts, so a
     * later reply starts blank.
     */
    override fun dismissReplyView() {
        replyImageDownloadDisposable?.dispose()

        val replyLayout = requireView().findViewById<View>(R.id.replyLayout)!!
        replyLayout.setVisible(false)

        val replySenderText = replyLayout.findViewById<TextView>(R.id.replySenderText)
        replySenderText.text = ""
        val replyMessageText = replyLayout.findViewById<TextView>(R.id.replyContentText)
        replyMessageText.text = ""
    }

    /**
     * Shows the edit bar. For text messages it loads the text into the input with the cursor at
     * the end; the close button is handled by EditCloseClickListener.
     */
    override fun showEditView(message: MessageModel) {
        val editLayout = requireView().findViewById<View>(R.id.editLayout)
        editLayout.setVisible(true)
        editLayout.setOnClickListener { presenter.scrollToMessage(message.messageID) }

        val closeButton = editLayout.findViewById<ImageView>(R.id.editCloseButton)
        closeButton.setOnClickListener(EditCloseClickListener(editLayout, this, message))

        // Only text messages fill the input; for other types the bar shows without editable text.
        if (message is TextMessageModel) {
            val editText = requireView().findViewById<View>(R.id.editLayout).findViewById<TextView>(R.id.editMessage)
            editText.text = message.text
            val messageInput = requireView().findViewById<MessageInputEditText>(R.id.messageInput)
            messageInput.setText(message.text)
            messageInput.setSelection(message.text.length)
        }
    }

    /**
     * Clears the input together with the bar, so the edited text is not sent again as a new
     * message.
     */
    override fun dismissEditView() {
        // Clear message text field
        requireView().findViewById<MessageInputEditText>(R.id.messageInput).setText("")

        // Hide edit view
        val editLayout = requireView().findViewById<View>(R.id.editLayout)
        editLayout.setVisible(false)
    }

    /**
     * Highlights the message, stores it as the pending target and registers a pending scroll;
     * onItemsAdded and onItemsChanged then scroll once it is loaded.
     */
    override fun setScrollMessageID(messageID: String) {
        Timber.d("Setting scroll message ID: $messageID")
        scrollToMessageID = messageID
        highlightMessage(messageID)
        setPendingTargetScrollPosition()
    }

    /**
     * Stores the first unread message as a target that is scrolled to with the center offset.
     */
    override fun setScrollUnreadMessageID(messageID: String) {
        Timber.d("Setting scroll unread message ID: $messageID")
        scrollToUnreadMessageID = messageID
        setPendingTargetScrollPosition()
    }

    /**
     * Sets the ordinary or the mention highlight ID, then clears both after two seconds.
     */
    private fun highlightMessage(messageID: String, mentionMessage: Boolean = false) {
        if (mentionMessage) {
            messageAdapter.highlightMentionMessageID = messageID
        } else {
            messageAdapter.highlightMessageID = messageID
        }
        // A new highlight disposes the previous timer, so the two seconds restart from now.
        highlightReplyMessageDisposable?.dispose()
        // The timer is also tied to activeUIBag, and doOnEvent nulls the field, whether the timer
        // succeeds or fails.
        highlightReplyMessageDisposable = Single.timer(2, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnEvent { _, _ ->
                Timber.d("Nulling out highlight reply disposable")
                highlightReplyMessageDisposable?.dispose()
                highlightReplyMessageDisposable = null
            }
            .subscribe({
                Timber.d("Removing reply highlight from adapter")
                messageAdapter.highlightMessageID = null
                messageAdapter.highlightMentionMessageID = null
            }, { throwable ->
                Timber.e(throwable)
            })
            .disposeBy(activeUIBag)
    }

    /** Insert unread messages header / date headers for new days */
    private fun addHeaders(list: List<Any>): List<Any> {
        val headerList = mutableListOf<Any>()
        // The unread marker is wanted only when the presenter's initial read timestamp is not
        // negative, its initial unread count is positive and the list is not empty.
        var displayMarker =
            presenter.initialLastMessageReadTimestamp >= 0 &&
                    presenter.initialConvoUnreadMessageCount > 0 &&
                    list.isNotEmpty()
        for ((index, _) in list.withIndex()) {
            val item: Any = list.elementAt(index)
            val messageModel = item as? MessageModel

            // The first message before the last read one gets the unread count on the entry just
            // ahead of it. Example: items [m3, m2 dateVisible, m1] with m1 the first read message;
            // before m1 the list is [m3, m2, DateHeader], so that header takes the count.
            if (messageModel != null && displayMarker && presenter.isMessageBeforeLastRead(messageModel)) {
                // Add unread message header and stop marker from appearing for next messages.
                if (headerList.isNotEmpty()) {
                    // Reusing a DateHeader avoids two headers in a row between the unread and read
                    // messages.
                    val unreadHeader = headerList.last() as? DateHeader
                    if (unreadHeader != null) {
                        // Date header on top here, so mutate it to become the unread header
                        unreadHeader.unreadMessageCount = presenter.initialConvoUnreadMessageCount
                    } else {
                        // No date header above, so add new one that serves as unread header
                        headerList.add(DateHeader(unreadMessageCount = presenter.initialConvoUnreadMessageCount))
                    }
                }
                // The marker is placed once. If the very first item is already read, headerList is
                // still empty, so no marker is added and the flag turns off all the same.
                displayMarker = false
            }

            // Every original item is kept in order; headers are only inserted between them.
            headerList.add(item)

            // A blank date never creates a header, even when dateVisible is set.
            if (messageModel != null && messageModel.dateVisible && messageModel.date.isNotBlank()) {
                headerList.add(DateHeader(messageModel.date))
            }
        }

        // No read message was found, so all are unread and the marker goes at the oldest end,
        // again reusing a trailing DateHeader.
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

        // While searching, the result list has no room header.
        if (!searching) {
            headerModel?.let { model ->
                Timber.d("Adding room header to beginning of message list")
                headerList.add(model)
            }
        }

        return headerList
    }

    /**
     * Stores the target for onItemsAdded before collapsing the search, which leads to
     * handleSearchMenuCollapsed.
     */
    override fun dismissSearch(messageID: String) {
        searchedMessageID = messageID
        // Hide search and eventually open searched message
        searchMenuItem?.collapseActionView()
    }

    /**
     * Animates the messaging options bar. If [collapse] is true and expiration or BOR is enabled,
     * only the options button is shown.
     */
    internal fun refreshOptionsBar(collapse: Boolean) {
        Timber.d("Refreshing options bar. collapse: $collapse, expiration: $expirationButtonEnabled, bor: $borButtonEnabled")
        val messageLayout = requireView().findViewById<ConstraintLayout>(R.id.message_text_layout)
        // A 200 ms fade animates whichever buttons appear or vanish below.
        TransitionManager.beginDelayedTransition(
            messageLayout,
            Fade().apply { duration = 200 }
        )

        // With neither timer only the attachment button shows. With collapse only the options
        // button shows. Otherwise the attachment button shows together with each enabled timer
        // button.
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

    /**
     * Files must be enabled. With camera permission, a fresh secure URI from the presenter becomes
     * EXTRA_OUTPUT, and read and write access is granted to every app that can handle the capture.
     */
    private fun takePhotoAttachment() {
        Timber.i("Take photo attachment called")
        if (!SelrofenConfig.areFilesEnabled()) {
            val title = getString(R.string.permissions_feature_disabled_title)
            val message = getString(R.string.permissions_feature_disabled_message)
            showAlertDialog(title, message)
            return
        }
        if (PermissionManager.hasPermission(activity, *PermissionManager.TAKE_PICTURE)) {
            // captureUri is stored before launch because the result intent does not carry it back.
            captureUri = convoPresenter.generateSecureFileUri(FileType.IMAGE)
            val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            pictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // Access is granted to each matching package, because the camera app writes to the URI
            // directly and the flags on the intent may not reach it.
            val resList: List<ResolveInfo>? = activity?.packageManager?.queryIntentActivities(pictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
            resList?.forEach { resolve ->
                Timber.d("Adding read/write permission for URI")
                activity?.grantUriPermission(resolve.activityInfo.packageName,
                    captureUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            val packageManager = activity?.packageManager
            // Launches only when an app can handle the intent; otherwise it logs and does nothing.
            if (packageManager != null && pictureIntent.resolveActivity(packageManager) != null) {
                Timber.d("Starting picture taking intent")
                // REQUEST_TAKE_PICTURE, REQUEST_TAKE_VIDEO, REQUEST_SELECT_PICTURE and REQUEST_SELECT_VIDEO
                // tell the results of the four flows apart. Each must stay
                // unique and match the result handling.
                startActivityForResult(pictureIntent, REQUEST_TAKE_PICTURE, false)
            } else Timber.e("No activity found for taking pictures")
        } else {
            Timber.i("Requesting permission to take a picture")
            // REQUEST_PERMISSION_TAKE_PICTURE and REQUEST_PERMISSION_TAKE_VIDEO tell the photo and
            // video permission results apart. They must stay
            // distinct from each other and from the activity request codes.
            PermissionManager.requestPermissions(this, REQUEST_PERMISSION_TAKE_PICTURE, *PermissionManager.TAKE_PICTURE)
        }
    }

    /**
     * Same flow as takePhotoAttachment, with the video capture action, the video permission set
     * and REQUEST_TAKE_VIDEO.
     */
    private fun takeVideoAttachment() {
        Timber.i("Take video attachment called")
        if (!SelrofenConfig.areFilesEnabled()) {
            val title = getString(R.string.permissions_feature_disabled_title)
            val message = getString(R.string.permissions_feature_disabled_message)
            showAlertDialog(title, message)
            return
        }
        if (PermissionManager.hasPermission(activity, *PermissionManager.RECORD_VIDEO)) {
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
                startActivityForResult(videoIntent, REQUEST_TAKE_VIDEO, false)
            }
        } else {
            Timber.i("Requesting permission to take a video")
            PermissionManager.requestPermissions(this, REQUEST_PERMISSION_TAKE_VIDEO, *PermissionManager.RECORD_VIDEO)
        }
    }

    /**
     * Files must be enabled. It opens a picker limited to images, and the result URI returns in
     * intent.data under REQUEST_SELECT_PICTURE.
     */
    private fun selectPhotoAttachment() {
        Timber.d("Select photo attachment called")
        if (!SelrofenConfig.areFilesEnabled()) {
            val title = getString(R.string.permissions_feature_disabled_title)
            val message = getString(R.string.permissions_feature_disabled_message)
            showAlertDialog(title, message)
            return
        }
        val attachPhotoIntent = getSelectionIntent("image/*")
        val packageManager = activity?.packageManager
        if (packageManager != null && attachPhotoIntent.resolveActivity(packageManager) != null) {
            Timber.i("Selecting photo attachment")
            startActivityForResult(attachPhotoIntent, REQUEST_SELECT_PICTURE, false)
        } else {
            Timber.e("No photo attachment app found")
        }
    }

    /**
     * Same as selectPhotoAttachment, limited to video and returned under REQUEST_SELECT_VIDEO.
     */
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
            startActivityForResult(attachVideoIntent, REQUEST_SELECT_VIDEO, false)
        } else {
            Timber.e("No video attachment app found")
        }
    }

    /**
     * Same flow for any file, through getSelectionIntent without a MIME argument, returned under
     * REQUEST_SELECT_FILE.
     */
    private fun selectFileAttachment() {
        Timber.d("Select file attachment called")

        if (!SelrofenConfig.areFilesEnabled()) {
            val errorTitle = getString(R.string.permissions_feature_disabled_title)
            val errorMessage = getString(R.string.permissions_feature_disabled_message)
            showAlertDialog(errorTitle, errorMessage)
            return
        }

        val intent = getSelectionIntent()
        val packageManager = activity?.packageManager
        if (packageManager != null && intent.resolveActivity(packageManager) != null) {
            Timber.i("Selecting file attachment")
            startActivityForResult(intent, REQUEST_SELECT_FILE, false)
        } else {
            Timber.e("No file attachment app found")
        }
    }

    /**
     * The chosen text comes back under REQUEST_QUICK_RESPONSES.
     */
    private fun displayQuickResponses() {
        val intent = Intent(context, QuickResponsesActivity::class.java)
        startActivityForResult(intent, REQUEST_QUICK_RESPONSES)
    }

    /**
     * Opens the map picker when maps are enabled and the style isn't LINKS; otherwise it asks for
     * confirmation and then sends the current location directly.
     */
    override fun showShareLocation(enableLiveLocationShare: Boolean) {
        val mapRenderStyle = PreferenceUtil.getMapRenderStyle(context!!)
        // The picker receives the conversation and whether live sharing may be offered.
        if (SelrofenConfig.areLocationMapsEnabled() && mapRenderStyle != MapRenderStyle.LINKS) {
            val locationSelectActivity = Intent(context, LocationActivity::class.java).apply {
                putExtra("vGroupID", vGroupID)
                putExtra("liveShareAllowed", enableLiveLocationShare)
            }
            startActivityForResult(locationSelectActivity, REQUEST_SEND_LOCATION)
        } else {
            val errorTitle = getString(R.string.location_confirm_location_title)
            val errorMessage = getString(R.string.location_confirm_message)
            showAlert(errorTitle, errorMessage, false, getString(R.string.dialog_button_send),
                    DialogInterface.OnClickListener { dialog, which -> sendCurrentLocation(true) }, getString(R.string.dialog_button_cancel),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        }
    }

    /**
     * Posted to the view, so nothing runs once the view is gone.
     */
    private fun sendCurrentLocation(showSettingsPrompt: Boolean) {
        view?.post(SendCurrentLocationRunnable(this, showSettingsPrompt))
    }

    /**
     * Explains that location permission is missing and offers the app's settings page; both
     * buttons dismiss the dialog.
     */
    internal fun displayLocationPermissionMissingDialog() {
        val locationAppSettingDialog = DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                //Open Settings to change permission
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context?.packageName}"))
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                //Returns to the app when the user leaves the settings
                startActivityForResult(intent, REQUEST_PERMISSION_SHARE_LOCATION)
            }
            dialog.dismiss()
        }

        //Show a popup to enable the permission
        val title = getString(R.string.location_disabled_title)
        val message = getString(R.string.location_permission_message)
        showAlert(title, message, false, getString(R.string.dialog_button_settings),
                locationAppSettingDialog, getString(R.string.dialog_button_cancel),
                locationAppSettingDialog)
    }

    /**
     * Offers the system location settings when location services are off; both buttons dismiss the
     * dialog.
     */
    internal fun displayLocationDisabledDialog() {
        val locationSettingsDialog = DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                //Returns to the app when the user leaves the settings
                startActivityForResult(intent, REQUEST_ENABLE_LOCATION)
            }
            dialog.dismiss()
        }

        val title = getString(R.string.location_disabled_title)
        val message = getString(R.string.location_disabled_message)
        showAlert(title, message, false, getString(R.string.dialog_button_settings),
                locationSettingsDialog, getString(R.string.dialog_button_cancel),
                locationSettingsDialog)
    }

    /**
     * Shows that the location could not be read; OK only closes the alert.
     */
    internal fun displayLocationError() {
        Timber.d("Unable to retrieve location")
        val displayErrorListener = DialogInterface.OnClickListener { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        val title = getString(R.string.dialog_title_error)
        val message = getString(R.string.error_unable_to_retrieve_location)
        showAlertDialog(title, message, false, getString(R.string.dialog_button_ok), displayErrorListener)
    }

    /**
     * Sends every attachment to FileUploadConfirmationActivity. While a lowest security label is
     * set, attachments that did not come from a share show a warning first, and its Continue
     * proceeds.
     */
    internal fun confirmAttachment(uri: Uri, isNew: Boolean, bypassConfirm: Boolean = false, fileName: String? = null,
                                  mimeType: String? = null, isVoiceMemo: Boolean = false, fromShare: Boolean = false) {
        val fileAttachmentData = ConfirmFileAttachmentData(uri, isNew, bypassConfirm, fileName, mimeType, isVoiceMemo)
        // Shared content bypasses the warning and goes straight to the confirmation screen.
        if (lowestSecurityLevelLabel != null && !fromShare) {
            showSentinelAlertDialog(lowestSecurityLevelLabel!!, fileAttachmentData)
        } else {
            startFileConfirmationScreen(fileAttachmentData)
        }
    }

    /**
     * Passes the URI, name, MIME type and flags to the confirmation screen.
     */
    private fun startFileConfirmationScreen(fileAttachmentData: ConfirmFileAttachmentData) {
        Timber.d("Confirming attachment with uri: ${fileAttachmentData.uri}, fileName: ${fileAttachmentData.fileName}, mimeType: ${fileAttachmentData.mimeType}")
        val intent = Intent(activity, FileUploadConfirmationActivity::class.java).apply {
            data = fileAttachmentData.uri
            putExtra("fileName", fileAttachmentData.fileName)
            putExtra("mimeType", fileAttachmentData.mimeType)
            putExtra("isNew", fileAttachmentData.isNew)
            putExtra("bypassConfirm", fileAttachmentData.bypassConfirm)
        }
        // Voice memos come back under REQUEST_SEND_VOICE_MEMO, so their duration is sent;
        // everything else comes back under REQUEST_CONFIRM_ATTACHMENT.
        if (fileAttachmentData.isVoiceMemo) {
            startActivityForResult(intent, REQUEST_SEND_VOICE_MEMO)
        } else {
            startActivityForResult(intent, REQUEST_CONFIRM_ATTACHMENT)
        }
        // captureUri is cleared because the URI now travels in the intent; a later camera launch
        // sets a new one.
        captureUri = null
    }

    /**
     * The warning's title is the security label; Continue opens the confirmation screen and Cancel
     * drops the attachment.
     */
    fun showSentinelAlertDialog(lowestSecurityLevelLabel: String, fileAttachmentData: ConfirmFileAttachmentData) {
        val continueClickListener = DialogInterface.OnClickListener { _, _ ->
            startFileConfirmationScreen(fileAttachmentData)
        }

        val errorMessage = getString(R.string.guard_chat_block_message)
        showAlert(lowestSecurityLevelLabel, errorMessage,
                positiveText = getString(R.string.dialog_button_continue),
                positiveListener = continueClickListener,
                negativeText = getString(R.string.dialog_button_cancel),
                negativeListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    /**
     * Stores the label that confirmAttachment checks; null turns the warning off.
     */
    override fun setLowestSecurityLevelLabel(lowestSecurityLevelLabel: String?) {
        this.lowestSecurityLevelLabel = lowestSecurityLevelLabel
    }

    /**
     * Decides where the list should go after an insert.
     */
    private fun onItemsAdded(positionStart: Int, count: Int) {
        // Computed before the post, while the first visible position still shows where the user
        // was: true only when items were inserted at 0 and the user was at position 0.
        val scrollToNewMessage = positionStart == 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
        requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView).post {
            // Pending targets come first, in this order: explicit scroll ID, search ID, unread ID
            // (centered), first unread, then following new messages.
            if (!scrollToMessageID.isNullOrEmpty()) {
                if (scrollToSelectedMessage(scrollToMessageID!!)) {
                    scrollToMessageID = null
                }
            } else if (!searchedMessageID.isNullOrEmpty()) {
                if (scrollToSelectedMessage(searchedMessageID!!)) {
                    searchedMessageID = null
                }
            } else if (!scrollToUnreadMessageID.isNullOrEmpty()) {
                if (scrollToSelectedMessage(scrollToUnreadMessageID!!, centerOffset = true)) {
                    scrollToUnreadMessageID = null
                }
            } else if (shouldScrollToUnread) {
                scrollToUnreadMessage()
            } else if (scrollToNewMessage) {
                //Mark the message as read immediately if the user is already at the bottom of the view
                findAndMarkMessageRead(0)
                //Scroll to the bottom
                requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView).scrollToPosition(0)
                // The user is at the newest message, so both badges are reset and the floating
                // buttons hide.
                refreshFloatingActionButtonState(0, 0)
            }
        }
        // A reaction coachmark is scheduled when one is not already pending, the preference allows
        // it and the newest message from the presenter has been SENT.
        if (!presenter.showOutboxReactionCoachmarkPending && context != null && PreferenceUtil.shouldShowReactionMessageCoachMarks(context!!) && presenter.messages.isNotEmpty()) {
            val message = presenter.messages[0]
            if (message.sentState == SelrofenMessage.SentState.SENT) {
                presenter.showItemAddedReactionCoachmark = true
                showDelayedCoachMarks()
            }
        }
    }

    /**
     * Waits 800 ms so the list can settle, then hides the keyboard and starts the coachmarks.
     */
    override fun showDelayedCoachMarks() {
        requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView)?.postDelayed({
            dismissKeyboard()
            startCoachMarks()
        }, 800L)
    }

    /**
     * Retries only the explicit and unread targets, synchronously; search targets are handled on
     * inserts.
     */
    private fun onItemsChanged(positionStart: Int, count: Int) {
        if (!scrollToMessageID.isNullOrEmpty()) {
            if (scrollToSelectedMessage(scrollToMessageID!!)) {
                scrollToMessageID = null
            }
        } else if (!scrollToUnreadMessageID.isNullOrEmpty()) {
            if (scrollToSelectedMessage(scrollToUnreadMessageID!!, centerOffset = true)) {
                scrollToUnreadMessageID = null
            }
        }
    }

    /**
     * Turns off any pending unread jump, so new inserts don't pull the list back, then
     * smooth-scrolls to the newest message.
     */
    private fun scrollToLastMessage() {
        Timber.i("Scrolling to last message")
        shouldScrollToUnread = false
        smoothScrollToPosition(0)
    }

    /**
     * Finds the last matching adapter item, which is the oldest, since position 0 is the newest.
     * It returns true when the item is found, whether it needed a scroll or was already visible,
     * and false leaves the caller's pending target for the next change. Example: a match at 12
     * with 3–9 visible scrolls to 12; with 10–15 visible it only clears the pending target scroll.
     */
    private fun scrollToMessageIfNotShown(mentionMessage: Boolean = false,
                                          centerOffset: Boolean = false, target: (MessageModel) -> Boolean): Boolean {

        // Any targeted scroll cancels the initial unread jump.
        shouldScrollToUnread = false
        //We want to scroll to the last message with target
        val messageIndex = messageAdapter.data.indexOfLast { it is MessageModel && target(it) }

        // Is there message that need to scroll to?
        if (0 <= messageIndex) {
            // Mention targets are highlighted with the mention style before scrolling.
            if (mentionMessage) {
                val messageModel = messageAdapter.data[messageIndex] as MessageModel
                highlightMessage(messageModel.messageID, true)
            }

            // Is the message already visible?
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            Timber.d("Scroll index = $messageIndex, visible range: $firstVisibleItem-$lastVisibleItem")
            // The range runs from the first partly visible item to the last fully visible one.
            if (firstVisibleItem <= messageIndex && messageIndex <= lastVisibleItem) {
                //The item is already shown so finish scrolling to it
                clearPendingTargetScrollPosition()
            } else {
                Timber.i("Scrolling to position $messageIndex")
                //Only smooth scroll for unread mentions
                if (mentionMessage) {
                    smoothScrollToPosition(messageIndex)
                } else {
                    directScrollToPosition(messageIndex, centerOffset)
                }
            }
            // Returns true after a scroll too, so the caller clears its target without waiting for
            // the scroll to finish.
            return true
        }
        Timber.d("Message Target not found")
        return false
    }

    /**
     * The last match is the oldest unread message, which is where reading resumes.
     */
    private fun scrollToUnreadMessage(): Boolean {
        Timber.i("Scrolling to unread message")
        return scrollToMessageIfNotShown(target = { it.readState == ReadState.UNREAD })
    }

    /**
     * The center offset is used only for unread targets; search and explicit targets pass false.
     */
    private fun scrollToSelectedMessage(messageID: String, centerOffset: Boolean = false): Boolean {
        Timber.i("Scrolling to searched message")
        return scrollToMessageIfNotShown(centerOffset = centerOffset, target = { it.messageID == messageID })
    }

    /**
     * Targets the oldest unread text message that mentions the user, scrolled to smoothly and
     * highlighted.
     */
    private fun scrollToUnreadMentionMessage(): Boolean {
        Timber.i("Scrolling to unread mention message")
        return scrollToMessageIfNotShown(mentionMessage = true, target = { it.readState == ReadState.UNREAD && it is TextMessageModel && it.isUserMention })
    }

    /**
     * Unread messages are counted with filterIsInstance, among message items only, before the
     * position comparison.
     */
    private fun showNewMessageSnackbar() {
        // Do we have any unread messages
        val messageUnreadIndex = messageAdapter.data.filterIsInstance<MessageModel>().indexOfFirst { it.readState == ReadState.UNREAD }
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
        Timber.d("Unread index = $messageUnreadIndex, visible range: $firstVisibleItem-$lastVisibleItem")
        // Show the snackbar only if the unread message is not visible
        if (messageUnreadIndex != -1 && (firstVisibleItem > messageUnreadIndex || messageUnreadIndex > lastVisibleItem)) {
            Timber.i("Showing new message snackbar")
            newMessageSnackbar?.show()
        }
    }

    /**
     * Uses the first message item, the newest: it is marked read through the presenter, or the
     * unread count is cleared when the list holds no messages.
     */
    private fun markMessagesRead() {
        val messages = messageAdapter.data
        // Headers are skipped, so the first item found is the newest real message.
        val message = messages.firstOrNull { it is MessageModel } as? MessageModel

        // Only these five message types are checked for an unread state.
        val onScreenMessages = messages.filter { msg ->
            when(msg){
                is TextMessageModel,
                is PhotoMessageModel,
                is FileMessageModel,
                is VoiceMemoModel,
                is LocationMessageModel -> true
                else -> false
            }
        }.map { it as MessageModel }

        val unread = onScreenMessages.any { msg -> msg.readState == ReadState.UNREAD }

        // Without auto-unlock, nothing is marked read while any message is still unread
        if (!unread || autoUnlock) {
            if (message == null) {
                convoPresenter.clearUnreadMessageCount()
            } else {
                convoPresenter.readMessage(message)
            }
        }
    }

    /**
     * Opens the microphone at 8000 Hz, mono, 16-bit, with the minimum buffer, and starts a named
     * thread that reads until isRecording turns false.
     */
    private fun startRecording() {
        bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLE_RATE, CHANNEL_IN_MONO, ENCODING_PCM_16BIT)
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLE_RATE, CHANNEL_IN_MONO, ENCODING_PCM_16BIT, bufferSize)
        audioRecord!!.startRecording()
        isRecording = true
        // Reading runs on its own thread, since AudioRecord.read blocks until data arrives.
        recordingThread = Thread({ recordAudioFile() }, "VoiceMemo Thread")
        recordingThread!!.start()
    }

    /**
     * Runs on the recording thread: it gets the secure output file, copies PCM chunks into memory
     * while isRecording is true, then has AudioWavHelper write them as a WAV file, whose result
     * replaces audioFile. Any failure reports through onAudioError and ends the thread.
     */
    private fun recordAudioFile() {

        val output: ByteArrayOutputStream
        try {
            // The secure file comes from the presenter; failing to get one ends the recording
            // before any audio is read.
            audioFile = convoPresenter.generateSecureFile(FileType.AUDIO)
        } catch (e: Exception) {
            Timber.e(e)
            onAudioError()
            return
        }

        output = ByteArrayOutputStream()
        audio = ByteArray(bufferSize)
        // The loop ends when stopRecording sets isRecording to false and stops the recorder.
        while (isRecording) {
            val read = audioRecord!!.read(audio!!, 0, bufferSize)
            // read returns 0 or a negative error code when nothing was read; those chunks are
            // skipped.
            if (read > 0) {
                try {
                    output.write(audio!!, 0, read)
                } catch (e: Exception) {
                    Timber.e(e)
                    onAudioError()
                    return
                }

            }
        }

        // Closing a ByteArrayOutputStream has no effect on its data, which is still passed to the
        // WAV helper below.
        try {
            output.close()
        } catch (e: Exception) {
            Timber.e(e)
            onAudioError()
            return
        }

        // The helper gets the sample rate and the whole in-memory PCM stream, and returns the
        // finished file.
        audioWavHelper = AudioWavHelper()
        audioFile = audioWavHelper!!.rawToWave(RECORDER_SAMPLE_RATE, output, audioFile, this)
    }

    /**
     * Stops and releases the recorder after the recording thread has written its file, then resets
     * the recording UI. Without an active recorder only the UI is reset.
     */
    internal fun stopRecording() {
        if (audioRecord != null) {
            // Clearing the flag first ends the thread's read loop once stop() returns the read in
            // progress.
            isRecording = false
            audioRecord!!.stop()
            // stop() ends the read in progress; the thread then writes the WAV file, which callers
            // measure, so it is waited for before the recorder is released.
            recordingThread?.join()
            audioRecord!!.release()
            audioRecord = null
            recordingThread = null
            audioWavHelper = null
        }

        // The indicator, the chronometer and the recording layout reset on every call, even when
        // no recorder was open.
        view!!.findViewById<AVLoadingIndicatorView>(R.id.recording_indicator).hide()
        view!!.findViewById<Chronometer>(R.id.record_chronometer).stop()
        view!!.findViewById<RelativeLayout>(R.id.mid_voice_record_layout).setVisible(false)
    }

    /**
     * Creates a player for the current file and starts it; without a file nothing plays.
     */
    private fun playRecording() {
        if (audioFile != null) {
            audioPlayer = AudioPlayer.getInstance(context, Uri.fromFile(audioFile), this)

            audioPlayer!!.play()
        }
    }

    /**
     * Stops the player, then resets the preview on the UI thread: progress 0, full duration, play
     * icon and send enabled again. runOnUiThread lets the callback arrive from any thread.
     */
    override fun onAudioStopped() {
        audioPlayer?.stop()

        requireActivity().runOnUiThread {
            isPlaying = false
            isPaused = false
            view!!.findViewById<ProgressBar>(R.id.audio_progress).progress = 0
            view!!.findViewById<TextView>(R.id.audio_duration_text).text = getAudioDuration(audioFile).getTimeString()
            view!!.findViewById<ImageView>(R.id.playback_button).setImageDrawable(ViewUtil.getDrawable(context!!, R.drawable.btn_voice_memo_play))
            view!!.findViewById<ImageButton>(R.id.sendButton).isEnabled = true
            view!!.findViewById<ImageButton>(R.id.sendButton).setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.chat_input_button_active), PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Three states: playing leads to pause, which saves the progress in timeWhenPaused; paused
     * leads to resume; neither starts from the beginning. Send is disabled and greyed while
     * playing, so a memo cannot be sent mid-playback.
     */
    private fun playbackButtonClicked() {
        val thePlayer = audioPlayer
        if (thePlayer != null && isPlaying) {
            isPlaying = false
            isPaused = true
            view!!.findViewById<ImageView>(R.id.playback_button).setImageDrawable(ViewUtil.getDrawable(context!!, R.drawable.btn_voice_memo_play))
            view!!.findViewById<ImageButton>(R.id.sendButton).isEnabled = true
            view!!.findViewById<ImageButton>(R.id.sendButton).setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.chat_input_button_active), PorterDuff.Mode.SRC_ATOP)
            // The progress value at pause is kept; a fresh start resets it to 0.
            timeWhenPaused = view!!.findViewById<ProgressBar>(R.id.audio_progress).progress.toLong()
            thePlayer.pause()
        } else if (thePlayer != null && isPaused) {
            isPlaying = true
            isPaused = false
            view!!.findViewById<ImageView>(R.id.playback_button).setImageDrawable(ViewUtil.getDrawable(context!!, R.drawable.btn_voice_memo_pause))
            view!!.findViewById<ImageButton>(R.id.sendButton).isEnabled = false
            view!!.findViewById<ImageButton>(R.id.sendButton).setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.chat_input_button_inactive), PorterDuff.Mode.SRC_ATOP)
            thePlayer.resume()
        } else {
            isPlaying = true
            isPaused = false
            view!!.findViewById<ImageView>(R.id.playback_button).setImageDrawable(ViewUtil.getDrawable(context!!, R.drawable.btn_voice_memo_pause))
            view!!.findViewById<ImageButton>(R.id.sendButton).isEnabled = false
            view!!.findViewById<ImageButton>(R.id.sendButton).setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.chat_input_button_inactive), PorterDuff.Mode.SRC_ATOP)
            timeWhenPaused = 0L
            playRecording()
        }
    }

    /**
     * Warns that some members' names may imitate others and offers to block them.
     */
    override fun showUserSpoofWarning(users: List<SelrofenUserInterface>) {
        val url = "<a href=\"${getString(R.string.support_url_homograph_attacks)}\">" +
                "${getString(R.string.dialog_title_homograph_attacks)}</a>"
        val formattedMsg =
                if (users.size == 1) {
                    // Aliases are HTML-escaped before they go into the HTML string, so only the
                    // help link is markup.
                    getString(R.string.dialog_message_spoofed_username, Html.escapeHtml(users[0].userAlias), url)
                } else {
                    getString(R.string.dialog_message_spoofed_usernames,
                            users.joinToString { Html.escapeHtml(it.userAlias) }, url)
                }
        // The formatted string is parsed as HTML, so the anchor becomes a clickable span.
        val spannedMessage = Html.fromHtml(formattedMsg)
        // Any earlier warning is dismissed first, so only one is on screen.
        usernameWarningDialog?.dismiss()
        usernameWarningDialog = AlertDialog.Builder(context!!)
                .setTitle(getString(R.string.dialog_title_warning))
                .setMessage(spannedMessage)
                .setPositiveButton(getString(R.string.dialog_button_block)) { _, _ ->
                    convoPresenter.onUserSpoofDialogBlock(users)
                }
                .setNegativeButton(getString(R.string.dialog_button_ok)) { _, _ ->
                    convoPresenter.onUserSpoofDialogCancel()
                }
                .show().apply {
                    (findViewById<View>(android.R.id.message) as? TextView)
                            ?.movementMethod = LinkMovementMethod.getInstance()
                }
    }

    /**
     * After the superclass handles the dismissal, messages are reloaded so any change made in the
     * profile shows in the list.
     */
    override fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
        super.onProfileDialogDismissed(changeMade, serverIDHash)
        convoPresenter.refreshMessages()
    }

    /**
     * OK dismisses the error and logs an analytics event while a context exists.
     */
    override fun showEditMessageErrorDialog() {
        val title = getString(R.string.dialog_title_edit_message_error)
        val message = getString(R.string.dialog_message_edit_message_error)
        showAlert(title, message, true,
                getString(R.string.dialog_button_ok), DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            context?.let {
                SelrofenAnalytics.logEvent(it.getString(R.string.countly_edit_message_error))
            }
        })
    }

    /**
     * Builds up to two coachmarks: saved items, when its menu view exists and the presenter asks
     * for it, and reactions, on the first visible message that supports reactions and whose read
     * lock is hidden. Each mark shown clears its presenter flags and preference so it isn't
     * repeated. Dismissal restarts any remaining marks; skipping goes to skipCoachMarks.
     */
    private fun startSelrofenCoachMarks() {
        context?.let { contextLocal ->
            val validCoachmarks = mutableListOf<SelrofenCoachmarkItem>()
            val chatActionsView = activity?.findViewById<View>(R.id.menu_chat_saved_items)

            // The menu item's view is found through the activity, because the toolbar lives inside
            // this fragment's view within it.
            if (chatActionsView != null && presenter.showSettingCoachmark) {
                showingCoachMarks = true
                presenter.showSettingCoachmark = false
                PreferenceUtil.setShouldShowPinnedFilesCoachMarks(contextLocal, false)

                val coachmarkItem = SelrofenCoachmarkItem.DirectItem(
                    WeakReference(chatActionsView),
                    title = getString(R.string.coachmarks_saved_items_title),
                    description = getString(R.string.coachmarks_saved_items_message),
                    targetViewBackgroundColor = ViewUtil.getAttributeColor(context!!, R.attr.primary_7),
                    enableBounceAnimation = true,
                    arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
                )
                validCoachmarks.add(coachmarkItem)
            }

            // Check reaction coachmarks

            var messageWithReactionButton: View? = null
            // Only children of the list are searched, so the reaction mark needs a suitable
            // message on screen.
            if (presenter.showOutboxReactionCoachmark || presenter.showItemAddedReactionCoachmark) {
                requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView)?.let { recyclerView ->
                    for (index in 0..recyclerView.childCount - 1) {
                        val messageItem = recyclerView.getChildAt(index)

                        val messageViewHolder = requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView)?.getChildViewHolder(messageItem) as? MessageViewHolder

                        // Messages without reaction support, or with a visible read lock, are
                        // passed over.
                        val shouldUseReadLockAsCoachmarkContent =
                            messageViewHolder != null &&
                                messageViewHolder.supportsReactions &&
                                messageViewHolder.readLock.let { readLockView ->
                                    readLockView != null && !readLockView.visible
                                }
                        if (shouldUseReadLockAsCoachmarkContent) {
                            messageWithReactionButton = messageItem
                            break
                        }
                    }
                }
            }

            // Showing the reaction mark clears all three reaction flags and the preference
            // together, whichever of them triggered it.
            messageWithReactionButton?.let { messageItem ->
                showingCoachMarks = true
                presenter.showOutboxReactionCoachmark = false
                presenter.showOutboxReactionCoachmarkPending = false
                presenter.showItemAddedReactionCoachmark = false
                PreferenceUtil.setShouldShowReactionMessageCoachMarks(contextLocal, false)

                val coachmarkItem =
                    SelrofenCoachmarkItem.DirectItem(
                        WeakReference(messageItem),
                        title = getString(R.string.coachmarks_room_reaction_title),
                        description = getString(R.string.coachmarks_room_reaction_message),
                        arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
                    )
                validCoachmarks.add(coachmarkItem)
            }

            if (validCoachmarks.isNotEmpty()) {
                val coachmarkDialog = SelrofenCoachmarkDialog(validCoachmarks)
                // A skipped dismissal goes to skipCoachMarks; a normal one frees the slot and lets
                // remaining marks start.
                coachmarkDialog.setListener(object : SelrofenCoachmarkListener {
                    override fun onDismissedCoachmark(skipped: Boolean) {
                        super.onDismissedCoachmark(skipped)
                        if (skipped) {
                            skipCoachMarks()
                        } else {
                            showingCoachMarks = false
                            restartCoachMarksIfNeeded()
                        }
                    }
                })
                coachmarkDialog.show(childFragmentManager, SelrofenCoachmarkDialog::class.java.simpleName)
            }
        }
    }

    /**
     * Not started while the tablet drawer is open, since the sidebar runs its own marks, nor when
     * detached. The start is posted to the UI thread and skipped while a coachmark dialog is up.
     */
    override fun startCoachMarks() {
        (requireView().findViewById<DrawerLayout>(R.id.drawerLayout))?.let {
            if (it.isDrawerOpen(GravityCompat.END)) {
                return
            }
        }

        if (activity == null) {
            return
        }

        // The showingCoachMarks check runs inside the posted block, so it sees the latest value
        // when the block runs.
        requireActivity().runOnUiThread {
            if (!showingCoachMarks) {
                startSelrofenCoachMarks()
            }
        }
    }

    /**
     * Restarts any remaining coachmarks; only when none remain does it show the skip notice.
     */
    override fun skipCoachMarks() {
        showingCoachMarks = false
        if (context != null) {
            if (!restartCoachMarksIfNeeded()) {
                val title = getString(R.string.coachmarks_skip_title)
                val message = getString(R.string.coachmarks_skip_message)
                showAlert(title, message)
            }
        }
    }

    /**
     * Returns true when a settings or reaction flag was still set and a start was requested; false
     * when none remain or without a context.
     */
    private fun restartCoachMarksIfNeeded(): Boolean {
        if (context != null) {
            val showOutboxCoachmarks = presenter.showOutboxReactionCoachmark || presenter.showItemAddedReactionCoachmark
            if (presenter.showSettingCoachmark || showOutboxCoachmarks) {
                startCoachMarks()
                return true
            }
        }
        return false
    }

    /**
     * Video verification is not supported here; OK just closes the alert.
     */
    override fun showLegacyVerificationDialog() {
        val title = getString(R.string.dialog_title_error)
        val message = getString(R.string.dialog_message_video_verification_unsupported)
        showAlert(
            title, message, true, getString(R.string.dialog_button_ok),
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    /**
     * Shows the table in a bottom sheet; tapping a row sends its response text as a plain message.
     */
    override fun showTableBottomSheet(tableMeta: TableMeta) {
        BotTableBottomSheetDialog(
            tableMeta,
            object : BotTableBottomSheetDialog.ActionListener {

                override fun onTableItemClicked(item: TableRow) {
                    // Blank or missing responses are logged and not sent.
                    if (item.response.isNullOrBlank()) {
                        Timber.e("Table response was not sent since response was empty.")
                    } else {
                        presenter.sendMessage(item.response, emptyList())
                    }
                }
            }
        ).show(
            childFragmentManager,
            BotTableBottomSheetDialog::class.java.simpleName
        )
    }

    /**
     * For the same conversation, it puts the optional text into the input and, when no blocker is
     * shown, focuses it and opens the keyboard. Another conversation opens in place on the tablet
     * dashboard, or otherwise as a new conversation activity.
     */
    override fun openConversation(vGroupID: String, initialText: String?) {
        activity?.let { activity ->
            if (vGroupID == this.vGroupID) {
                if (!initialText.isNullOrBlank()) {
                    requireView().findViewById<MessageInputEditText>(R.id.messageInput).setText(initialText)
                }
                // While a blocker covers the input there is nowhere to type, so focus and keyboard
                // are skipped.
                if (currentGuardChatList.isEmpty()) {
                    val messageInput = requireView().findViewById<MessageInputEditText>(R.id.messageInput)
                    messageInput.requestFocus()
                    messageInput.setSelection(messageInput.text?.length ?: 0)
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT)
                }
            } else {
                // Tablets hosted by the dashboard switch the shown conversation instead of
                // stacking a new activity.
                if (isTablet() && activity is DashboardPresenter.View) {
                    activity.showConversation(
                        vGroupID,
                        sharedText = if (!initialText.isNullOrBlank()) initialText else null
                    )
                } else {
                    val intent = ConversationActivity.intentFor(
                        activity, vGroupID, null,
                        if (!initialText.isNullOrBlank()) initialText else null
                    )
                    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Sets the toolbar subtitle to the security label and puts a tag icon, tinted with the level's
     * colour, on the subtitle view. A null level changes nothing.
     */
    override fun showGuardToolbar(lowestSecurityLevel: SelrofenSecurityLevel?) {
        requireActivity().runOnUiThread {
            lowestSecurityLevel?.let { secLevel ->
                // Will show sec label in toolbar if we're in a guard room
                val label = secLevel.label
                val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
                toolbar.subtitle = label
                val bgColor = secLevel.bgColor

                try {
                    // parseColor throws on a malformed string; the catch below then leaves the
                    // label without its icon.
                    val color = Color.parseColor(bgColor)
                    var appcompatTV: AppCompatTextView? = null
                    // The subtitle view is taken to be the AppCompatTextView directly after the
                    // first one among the toolbar's children.
                    for (i in 0 until toolbar.childCount) {
                        if (toolbar.getChildAt(i) is AppCompatTextView) {
                            appcompatTV = toolbar.getChildAt(i) as AppCompatTextView
                            break
                        }
                    }

                    // Without such a following view the label shows with no icon.
                    if (appcompatTV != null) {
                        val indexOfChild = toolbar.indexOfChild(appcompatTV) + 1
                        if (indexOfChild < toolbar.childCount) {
                            val subtitleTextView = toolbar.getChildAt(indexOfChild) as? AppCompatTextView

                            subtitleTextView?.let {
                                it.setCompoundDrawablesWithIntrinsicBounds(
                                    ViewUtil.getDrawable(context!!, R.drawable.tag, color, true),
                                    null, null, null
                                )
                                it.compoundDrawablePadding = ContextUtils.toDp(context!!, 4)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Timber.d("Error parsing guard color for toolbar")
                }
            }
        }
    }

    /**
     * The progress bar's maximum becomes the track length reported by the player.
     */
    override fun onAudioStarted(maxDuration: Int) {
        requireActivity().runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.audio_progress)?.let {
                it.setMax(maxDuration)
            }
        }
    }

    /**
     * Progress is in milliseconds, so the same value drives both the bar and the mm:ss text.
     */
    override fun onAudioProgress(progress: Int) {
        requireActivity().runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.audio_progress)?.let {
                it.setProgress(progress)
                requireView().findViewById<TextView>(R.id.audio_duration_text).text = progress.toLong().getTimeString()
            }
        }
    }

    /**
     * Can come from the recording thread or the player. On the UI thread it shows the error, stops
     * an active recording and deletes the memo, so the input bar returns to text mode.
     */
    override fun onAudioError() {
        requireActivity().runOnUiThread {
            showAlert(
                getString(R.string.voice_memo_error_title),
                getString(R.string.voice_memo_error_message), false,
                getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )

            // The recorder is stopped before the delete, so the file is no longer being written
            // when it is removed.
            if (isRecording) {
                stopRecording()
            }

            deleteVoiceMemo()
        }
    }

    /**
     * Moderator picks arrive through onModeratorsSelected; this contact callback does nothing
     * here.
     */
    override fun onContactsSelected(selectedUsers: List<SelrofenUserInterface>) {
    }
}
