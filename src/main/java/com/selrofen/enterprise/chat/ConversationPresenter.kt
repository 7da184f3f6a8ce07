/*
 * Drives the chat screen for one conversation, found by its vGroupID in the conversation
 * repository, and pushes everything it decides to a ConversationView. attachView wires up the
 * event-bus subscription, the repository listener and several Rx streams, all collected in
 * activeUIBag; detachView undoes the bus and repository parts. Outgoing text, attachments,
 * locations, edits and mentions are turned into UploadMessageParams and handed to
 * UploadMessageService. Expiration and burn-on-read changes go through SecureRoomManager, and the
 * replies come back through handleSecureRoomManagerEvent. The banners and guard blocks are checked
 * again whenever user status, connection, download, upload or room events arrive, and a
 * search-mode flag stops paging and download and upload handling while it is set.
 */
package com.selrofen.enterprise.chat

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri

import com.linkedin.android.spyglass.mentions.MentionSpan
import com.lanbetro.SelrofenCore
import com.lanbetro.config.VerificationMode
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.db.SelrofenSecurityLevel
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.MessageDownloadManager
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.pending.PendingActionUpdateEvent
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.networking.requests.SearchContactService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.repository.Repository
import com.lanbetro.selrofen.FileParams
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.mentions.UserMention
import com.selrofen.enterprise.convo.helpers.CallStartHelper
import com.selrofen.enterprise.helpers.ScreenshotManager
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.RoomHeaderModel
import com.selrofen.enterprise.messages.model.TableMeta
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.StringUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenUtil
import com.selrofen.enterprise.util.containsMultipleCharSets
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.getCallEventId
import com.selrofen.enterprise.util.getControl
import com.selrofen.enterprise.util.getExpirationHint
import com.selrofen.enterprise.util.getMaxAllowedBurnOnRead
import com.selrofen.enterprise.util.getMaxAllowedExpiration
import com.selrofen.enterprise.util.getMessage
import com.selrofen.enterprise.util.getMinAllowedBurnOnRead
import com.selrofen.enterprise.util.getMinAllowedExpiration
import com.selrofen.enterprise.util.getText
import com.selrofen.enterprise.util.runOnUiThread
import com.selrofen.files.FileImportResult
import com.selrofen.files.FileManager
import com.selrofen.files.FileVaultManager
import com.selrofen.messaging.AudioMessageDeleteEvent
import com.selrofen.networking.NetworkStatus
import com.selrofen.networking.NetworkStatusMonitor
import com.selrofen.networking.requests.RefreshUserProfileService
import com.selrofen.networking.websockets.DeviceSyncEvent
import com.selrofen.networking.websockets.SwitchboardConnection
import com.selrofen.proto.MessageProto
import com.selrofen.registration.LoginManager
import com.selrofen.repository.MessageRepository
import com.selrofen.search.SearchResult
import com.selrofen.session.SessionManager
import com.selrofen.status.UserStatusManager
import com.selrofen.switchboard.ConnectionStatus
import com.selrofen.util.FileType
import com.selrofen.util.Optional
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.domain

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.Triple

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * The presenter looks up the conversation again with getConvo() on every call rather than caching
 * it, so each method sees the repository's latest copy, and each one returns or does nothing once
 * the conversation is gone.
 */
class ConversationPresenter(
        override val vGroupID: String,
        searchMessageID: String?,
        context: Context,
        appClock: SelrofenAppClock,
        conversationRepository: ConvoRepository,
        messageRepository: MessageRepository,
        secureRoomManager: SecureRoomManager,
        switchboard: SwitchboardConnection,
        private val fileManager: FileManager,
        private val screenshotManager: ScreenshotManager,
        private val userStatusManager: UserStatusManager,
        private val networkMonitor: NetworkStatusMonitor,
        private val loginManager: LoginManager,
        private val fileVaultManager: FileVaultManager,
        private val sessionManager: SessionManager
) : MessageListPresenter<ConversationPresenter.ConversationView>(searchMessageID, context,
        appClock, conversationRepository, messageRepository, secureRoomManager, switchboard, sessionManager) {

    /**
     * Starts calls and finds the newest call event for this vGroupID; the view is attached to it
     * as its listener for as long as the view is attached here.
     */
    private val callStartHelper = CallStartHelper(context, vGroupID, conversationRepository)

    /**
     * Set to true when this device's own change to the file-vault room setting comes back through
     * handleSecureRoomManagerEvent, just before coach marks start.
     */
    var showSettingCoachmark = false
    /**
     * Set to true after a successful upload whose outbox message is SENT while reaction coach
     * marks are still enabled, just before coach marks start.
     */
    var showOutboxReactionCoachmark = false
    /**
     * Set to true on every successful upload, whether or not coach marks are then started.
     */
    var showOutboxReactionCoachmarkPending = false
    /**
     * Read by the repository listener to decide whether delayed coach marks should follow a
     * conversation update; nothing in this class sets it to true.
     */
    var showItemAddedReactionCoachmark = false

    /**
     * While true, loadNextPage and refreshMessages do nothing, and download and upload events are
     * not passed on to the base class, so live traffic cannot refill the list being used for
     * search results.
     */
    private var searching = false
    /**
     * Unread count taken once at construction, before anything here clears it; it stays 0 when the
     * conversation is not in the repository.
     */
    val initialConvoUnreadMessageCount: Int
    /**
     * Used once: the first loadNextPage with an empty list jumps to the first unread message and
     * then clears this flag.
     */
    private var shouldScrollToOldestUnread: Boolean = true

    /**
     * Only updates for this vGroupID lead to a view refresh; additions and removals of other
     * conversations are ignored, while a full repository refresh always refreshes the view.
     */
    private val convoUpdateListener = object : Repository.RepositoryEventListener<SelrofenConvoInterface> {
        override fun onRefresh() {
            getView()?.refreshConversation()
        }

        override fun onItemUpdated(convo: SelrofenConvoInterface) {
            if (convo.getVGroupID() == vGroupID) {
                Timber.i("Convo was updated in the repository")

                getView()?.refreshConversation()

                // Delayed coach marks need both the in-memory flag and the stored preference, so
                // turning off reaction coach marks stops them even when the flag is set.
                if (showItemAddedReactionCoachmark && PreferenceUtil.shouldShowReactionMessageCoachMarks(context)) {
                    getView()?.showDelayedCoachMarks()
                }
            }
        }

        override fun onItemAdded(convo: SelrofenConvoInterface) {}

        override fun onItemRemoved(convo: SelrofenConvoInterface) {}
    }

    init {
        Timber.i("Initializing ConversationPresenter")
        // Reads the count before attachView runs, so a later clearUnreadMessageCount does not
        // change it.
        val convo = getConvo()
        initialConvoUnreadMessageCount = convo?.getUnreadMessageCount() ?: 0
        // Example: 3 unread gives true, so the first page load scrolls to the oldest unread
        // message; 0 unread gives false and normal paging.
        shouldScrollToOldestUnread = initialConvoUnreadMessageCount > 0
    }

    /**
     * Order matters: super.attachView runs first so getView() returns this view in the helpers
     * called below, and the session check makes the bus, repository and user-status wiring happen
     * only when a session is active.
     */
    override fun attachView(view: ConversationView) {
        super.attachView(view)
        callStartHelper.attachListener(view)

        // Without an active session nothing is registered on the bus or the repository, but the
        // connection, network-banner and screenshot wiring after this block still runs.
        val session = SelrofenSession.getActiveSession()
        if (session != null) {
            Timber.d("Attaching view and adding event listeners")
            // Any exception from registering on the bus is swallowed, so the rest of the attach
            // still runs.
            try {
                App.subscribe(this)
            } catch (e: Exception) {
            }
            conversationRepository.addEventListener(convoUpdateListener)

            refreshConversation()
            // A view coming back to a list that already holds messages only refreshes it; an empty
            // list starts paging, which can go to the first unread message.
            if (messages.isNotEmpty()) {
                Timber.i("Refreshing messages after attach")
                refreshMessages()
            } else {
                Timber.i("Loading page after attach")
                loadNextPage()
            }

            val convo = getConvo()
            if (convo != null) {
                val users = convo.getAllUsers().map {
                    it.getUser()
                }

                // The mixed-character-set check runs until one of the spoof-dialog callbacks marks
                // the conversation as validated; until then it runs again on every attach.
                if (!convo.didValidateUsers()) {
                    Timber.i("Checking users for potentially spoofable names")

                    // Only other users are checked: this user's own alias is never flagged, and a
                    // user is flagged when their alias mixes character sets.
                    val problematicUsers = users.filter {
                        !it.isSelf()
                    }.filter {
                        it.getUserAlias().containsMultipleCharSets()
                    }.toList()

                    if (problematicUsers.isNotEmpty()) {
                        Timber.i("Found users with problematic names")
                        Timber.d("Found users with problematic names: ${problematicUsers.joinToString { it.getUserAlias() }}")

                        SelrofenAnalytics.logEvent(context.getString(R.string.countly_mixed_encoding_found))

                        // The analytics event is logged whenever such users are found, but the
                        // warning dialog appears only when the homograph-warning config is on.
                        if (SelrofenConfig.isHomographWarningEnabled) {
                            view.showUserSpoofWarning(problematicUsers)
                        }
                    }
                }

                // Each status update runs the transitive-key, inactive-user and guard checks again
                // on the main thread and reloads the messages, because all of them depend on user
                // state.
                val userStatusDisposable = userStatusManager.observe()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { statuses ->
                            Timber.i("Updated the status for ${statuses.size} users")
                            // Only a moderator of a secure room is told that statuses changed;
                            // other users still get the re-checks below.
                            if (statuses.isNotEmpty()) {
                                val wci = getConvo()
                                if (wci != null && wci.getSelfUser().isMaster() && wci.isSecureRoom()) {
                                    getView()?.showUserStatusChangedBanner()
                                }
                            }
                            checkTransitiveKeys()
                            checkInactiveUsers()
                            checkGuardChatBlockers()
                            refreshMessages()
                        }

                // Runs on the io scheduler; each event carries a server ID hash, and messages are
                // reloaded only when that hash belongs to a user of this conversation.
                val refreshUserProfileDisposable = RefreshUserProfileService.userProfileEvents()
                    .observeOn(Schedulers.io())
                    .subscribe {
                        val wci = getConvo()
                        if (wci != null && wci.getAllUsers().any { convoUser ->
                                convoUser.getServerIDHash() == it
                        }) {
                            refreshMessages()
                        }
                    }

                // Collected in the active UI bag so both subscriptions belong to the attached
                // view.
                getActiveUIBag().addAll(userStatusDisposable, refreshUserProfileDisposable)

                // Asks the status manager to refresh these users; its results come back through
                // the status subscription above.
                userStatusManager.refreshUsers(users, false)

                checkTransitiveKeys()
                checkGuardChatBlockers()
            }
        }

        // The transitive-key check runs again on each reconnect, because key state can change
        // while the connection is down.
        switchboard.rxDelegate
            .connectionEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { payload ->
                if (payload.connectionStatus == ConnectionStatus.CONNECTED) {
                    checkTransitiveKeys()
                }
            }
            .disposeBy(activeUIBag)

        // combineLatest emits only after both the switchboard status and the login state have
        // emitted at least once; the network status is read inside the combiner, so a network
        // change alone does not refresh the banner.
        Observable.combineLatest(
            switchboard.rxDelegate.status(),
            loginManager.states().toObservable(),
            BiFunction { switchboardStatus: ConnectionStatus, loginState: LoginManager.LoginState ->
                Triple(switchboardStatus, loginState, networkMonitor.status)
            }
        )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ (switchboardStatus, loginState, networkStatus) ->
                onRefreshNetworkBanner(switchboardStatus, loginState, networkStatus)
            }, { error ->
                Timber.e(error)
            }
        )
        .disposeBy(activeUIBag)

        // Shadows the constructor vGroupID with the repository's value, so screenshot detection is
        // registered only when the conversation exists.
        val vGroupID = getConvo()?.getVGroupID()
        if (vGroupID != null) {
            screenshotManager.register(vGroupID)
        }

        // Called last so the call banner reflects the conversation as it is after the refreshes
        // above.
        updateCallInProgressBanner()
    }

    /**
     * Undoes attachView: the bus and repository listener are removed only under an active session,
     * the same condition attachView used, while the screenshot unregistration always happens.
     */
    override fun detachView() {
        super.detachView()
        callStartHelper.detachListener()

        // If the session has ended since attach, the bus and repository listener stay registered.
        val session = SelrofenSession.getActiveSession()
        if (session != null) {
            Timber.d("Detaching view and removing event listeners")
            try {
                App.unsubscribe(this)
            } catch (e: Exception) {
            }
            conversationRepository.removeEventListener(convoUpdateListener)
        }

        screenshotManager.unregister()
    }

    /**
     * Every caller goes through this lookup, so a conversation removed from the repository makes
     * most actions here do nothing.
     */
    private fun getConvo(): SelrofenConvoInterface? = conversationRepository.get(vGroupID)

    /**
     * Resumes detection only while the conversation still exists in the repository.
     */
    fun resumeScreenshotDetection() {
        val vGroupID = getConvo()?.getVGroupID() ?: return
        screenshotManager.resumeDetection()
    }

    fun pauseScreenshotDetection() {
        val vGroupID = getConvo()?.getVGroupID() ?: return
        screenshotManager.pauseDetection()
    }

    /**
     * For a one-to-one chat (neither secure room nor group) the banner follows the peer's failed
     * state; for rooms and groups it follows whether any member, self included, has no transitive
     * key, with separate banners for moderators and other members.
     */
    fun checkTransitiveKeys() {
        val convo = getConvo() ?: return
        // Example: a group with one member whose transitive key is null shows the moderator banner
        // when this user is a master and the non-moderator banner otherwise, both with
        // isInactiveBanner false.
        if (!convo.isSecureRoom() && !convo.isGroupConversation()) {
            val user = convo.getOneToOneUser().getUser()
            if (user.isFailed()) {
                getView()?.showUnverifiedUserBanner(user, convo)
            } else {
                getView()?.dismissUnverifiedBanner()
            }

        } else {
            // Unlike checkInactiveUsers, this check counts this user's own entry as well.
            val anyUsersMissingTransitiveKeys = convo.getAllUsers().any { user ->
                user.getTransitiveKey() == null
            }

            if (anyUsersMissingTransitiveKeys) {
                if (convo.getSelfUser().isMaster()) {
                    Timber.d("Showing moderator banner")

                    getView()?.showSecurityRiskModeratorBanner(convo.getVGroupID(), false)
                } else {
                    Timber.d("Showing non-moderator banner")

                    getView()?.showSecurityRiskNonModeratorBanner(convo.getVGroupID(), false)
                }

            } else {
                Timber.d("Dismissing banner")

                getView()?.dismissUnverifiedBanner()
            }
        }
    }

    /**
     * Same layout as checkTransitiveKeys, but it looks at hidden users and passes isInactiveBanner
     * = true so the view can tell the two banners apart.
     */
    private fun checkInactiveUsers() {
        val convo = getConvo() ?: return
        if (!convo.isSecureRoom() && !convo.isGroupConversation()) {
            val user = convo.getOneToOneUser().getUser()
            if (user.isHidden()) {
                getView()?.showInactiveUserBanner(user, convo)
            } else {
                getView()?.dismissInactiveBanner()
            }

        } else {
            // This user is left out, so only other hidden members trigger the banner.
            val anyUsersHidden = convo.getAllUsers().any { user ->
                !user.getUser().isSelf() && user.getUser().isHidden()
            }

            if (anyUsersHidden) {
                // The moderator version needs a master in a secure room; a master of a plain group
                // gets the non-moderator banner here, unlike in checkTransitiveKeys.
                if (convo.getSelfUser().isMaster() && convo.isSecureRoom()) {
                    Timber.d("Showing moderator banner")

                    getView()?.showSecurityRiskModeratorBanner(convo.getVGroupID(), true)
                } else {
                    Timber.d("Showing non-moderator banner")

                    getView()?.showSecurityRiskNonModeratorBanner(convo.getVGroupID(), true)
                }

            } else {
                Timber.d("Dismissing banner")

                getView()?.dismissInactiveBanner()
            }
        }
    }

    /**
     * Set when the user dismisses the matching guard block and never reset, so each block stays
     * dismissed for the life of this presenter.
     */
    private var acknowledgeSecurityGuardBlock = false
    private var acknowledgeBotGuardBlock = false

    /**
     * Both checks run together every time, so a change to members or settings updates the
     * security-level block and the bot block at once.
     */
    private fun checkGuardChatBlockers() {
        checkUserSecurityLevels()
        checkUserBotRecording()
    }

    /**
     * Compares this device's chosen security level with the lowest level in the conversation and
     * blocks the chat when the conversation sits lower; the level label is cleared on every path
     * that does not show a block.
     */
    private fun checkUserSecurityLevels() {
        if (!SelrofenConfig.isGuardEnabled) {
            getView()?.setLowestSecurityLevelLabel(null)
            return
        }

        // After the user has dismissed the block it is dismissed again here, but the check still
        // runs so the toolbar and label stay current; showSecurityLevelGuardBlock returns early in
        // that state.
        if (acknowledgeSecurityGuardBlock) {
            getView()?.dismissGuardChatBlock(GUARD_BLOCK_ID_SECURITY_LEVEL)
        }

        val convo = getConvo()
        if (convo != null) {
            val allLevels = sessionManager.activeSession?.settings?.getSecurityLevels()

            // A configured ID of 0 means "use the default level" in the lookup below.
            val selectedSecurityId = SelrofenConfig.securityLevelId.toInt()

            // The default level is the one whose level value is 0; without one, the whole
            // comparison is skipped and the block is dismissed.
            val defaultLevel = allLevels?.firstOrNull { it.level == 0 }
            if (defaultLevel != null) {
                // If the configured ID matches no level, myLevel is null and the default-level
                // branch below is taken.
                val myLevel = if (selectedSecurityId == 0) defaultLevel else allLevels?.firstOrNull { it.id == selectedSecurityId }

                val lowestLevel = convo.getLowestSecurityLevel()
                if (lowestLevel != null && myLevel != null) {
                    // Example: this device at level 2 and a member at level 1 gives 1 < 2, so the
                    // toolbar shows level 1 and the chat is blocked; equal or higher levels show
                    // this device's own level and lift the block.
                    if (lowestLevel.level < myLevel.level) {
                        getView()?.showGuardToolbar(lowestLevel)

                        showSecurityLevelGuardBlock(lowestLevel)

                        getView()?.setLowestSecurityLevelLabel(lowestLevel.label ?: "")

                    } else {
                        getView()?.showGuardToolbar(myLevel)

                        getView()?.dismissGuardChatBlock(GUARD_BLOCK_ID_SECURITY_LEVEL)

                        getView()?.setLowestSecurityLevelLabel(null)
                    }

                } else {
                    // When either the conversation's lowest level or this device's level is
                    // unknown, the default level is used for the toolbar, the block and the label.
                    getView()?.showGuardToolbar(defaultLevel)

                    showSecurityLevelGuardBlock(defaultLevel)

                    getView()?.setLowestSecurityLevelLabel(defaultLevel.label ?: "")
                }

                // Returns so the final label reset does not clear the label set above.
                return
            }

            // Reached only when no default level exists; with no conversation at all only the
            // label is cleared.
            getView()?.dismissGuardChatBlock(GUARD_BLOCK_ID_SECURITY_LEVEL)
        }

        getView()?.setLowestSecurityLevelLabel(null)
    }

    /**
     * Blocks the chat when a room or group has a moderator that is a bot; once the user has
     * dismissed this block it is removed and the check stops.
     */
    private fun checkUserBotRecording() {
        if (acknowledgeBotGuardBlock) {
            getView()?.dismissGuardChatBlock(GUARD_BLOCK_ID_BOT)
            return
        }

        val convo = getConvo()
        if (convo != null) {
            // One-to-one chats never get this block; in rooms and groups only members who are both
            // master and bot count.
            val anyBotWithoutTransitiveKey = if (convo.isSecureRoom() || convo.isGroupConversation()) {
                convo.getAllUsers().any { user ->
                    user.isMaster() && user.getUser().isBot()
                }

            } else {
                false
            }

            if (anyBotWithoutTransitiveKey) {
                showBotGuardBlock()
            } else {
                getView()?.dismissGuardChatBlock(GUARD_BLOCK_ID_BOT)
            }
        }
    }

    /**
     * Builds the block from the level's label and background colour; returns at once when that
     * block has already been dismissed.
     */
    private fun showSecurityLevelGuardBlock(lowestSecurityLevel: SelrofenSecurityLevel) {
        if (acknowledgeSecurityGuardBlock) { return }

        val message = context.getString(R.string.guard_chat_block_message)

        // Color.parseColor throws on a colour string it cannot parse; the catch falls back to the
        // untinted tag icon so the block still appears.
        val icon = try {
            val color = Color.parseColor(lowestSecurityLevel.bgColor)
            ViewUtil.getDrawable(context, R.drawable.tag, color, true)

        } catch (e: Exception) {
            Timber.d("Error parsing guard color for chat block")
            ViewUtil.getDrawable(context, R.drawable.tag)
        }

        getView()?.showGuardChatBlock(GUARD_BLOCK_ID_SECURITY_LEVEL, lowestSecurityLevel.label ?: "", message, icon)
    }

    private fun showBotGuardBlock() {
        val title = context.getString(R.string.guard_chat_block_recorder_bot_title)
        val message = context.getString(R.string.guard_chat_block_recorder_bot_message)

        getView()?.showGuardChatBlock(GUARD_BLOCK_ID_BOT, title, message)
    }

    /**
     * Remembers which block the user dismissed, so the later checks remove it instead of showing
     * it again; unknown IDs are ignored.
     */
    fun onDismissedGuardChatBlock(id: Int) {
        when (id) {
            GUARD_BLOCK_ID_SECURITY_LEVEL -> {
                acknowledgeSecurityGuardBlock = true
            }

            GUARD_BLOCK_ID_BOT -> {
                acknowledgeBotGuardBlock = true
            }
        }
    }

    /**
     * Returns the member count, or -1 when the conversation is not in the repository, so callers
     * can tell "missing" from "empty".
     */
    fun getConvoSize(): Int {
        if (getConvo() != null) {
            val convo = getConvo()
            return convo!!.getAllUsers().size
        }

        return -1
    }

    /**
     * Creates a temporary file of the given type and returns it as a shareable Uri; the next
     * method returns a plain File instead.
     */
    fun generateSecureFileUri(fileType: FileType): Uri {
        return fileManager.createTemporarySharedFile(fileType)
    }

    fun generateSecureFile(fileType: FileType): File {
        return fileManager.createTemporaryFile(fileType)
    }

    /**
     * Writes to the repository only when the count is above zero, so calling this with nothing
     * unread stores nothing.
     */
    fun clearUnreadMessageCount() {
        val convo = getConvo()
        if (convo != null) {
            if (convo.getUnreadMessageCount() > 0) {
                Timber.i("Clearing unread count for convo ${convo.getVGroupID()}")
                convo.clearUnreadMessageCount()
                conversationRepository.add(convo)
            }
        }
    }

    /**
     * Holds the DM-button request while the contact search runs; onSearchContactServiceEvent reads
     * it and then clears it, and a later DM button click replaces it.
     */
    private var waitingConvoInfo: ConvoUserStart? = null

    /**
     * Only three button kinds are handled; any other content case is logged and ignored.
     */
    override fun onMessageButtonClicked(messageID: String, button: MessageProto.MessageBody.Text.ButtonMsg.Button) {
        when (button.contentCase) {
            // A message button sends its text into this conversation as if the user had typed it,
            // with no mentions.
            MessageProto.MessageBody.Text.ButtonMsg.Button.ContentCase.MSGBUTTON -> {
                sendMessage(button.msgButton.message, emptyList())
            }
            MessageProto.MessageBody.Text.ButtonMsg.Button.ContentCase.LOCATIONBUTTON -> {
                getView()?.showShareLocation(false)
            }
            // Blank optional texts become null, so the later steps skip them instead of sending or
            // pre-filling an empty string.
            MessageProto.MessageBody.Text.ButtonMsg.Button.ContentCase.DMBUTTON -> {
                waitingConvoInfo = button.dmButton.let { button ->
                    ConvoUserStart(button.idhash, button.userAlias, button.msgToSend.takeIf { !button.msgToSend.isNullOrBlank() }, button.msgToDM.takeIf { !button.msgToDM.isNullOrBlank() })
                }
                // The progress dialog stays up until onSearchContactServiceEvent dismisses it
                // through showInvalidDMUser or the conversation-start callback.
                runOnUiThread {
                    getView()?.showProgressDialog()
                }
                // The search result comes back as a bus event, not as a return value.
                SearchContactService.findContact(context, button.dmButton.userAlias)
            }
            else -> {
                Timber.e("An unsupported button type was clicked: $button")
            }
        }
    }

    override fun onTableButtonClicked(messageID: String, tableMeta: TableMeta) {
        getView()?.showTableBottomSheet(tableMeta)
    }

    fun sendMessage(message: String, mentions: List<MentionSpan>) {
        val convo = getConvo()
        if (convo != null) {
            Timber.d("Preparing to send message")

            val currentDraft = convo.getCurrentDraft()
            // A non-empty draft is cleared before sending so the sent text does not come back as a
            // draft.
            if (!currentDraft.isNullOrEmpty()) {
                clearDraft()
            }

            // TTL and burn-on-read come from the conversation, so each message carries the
            // settings that apply at the moment it is sent.
            val params = UploadMessageParams.Builder()
                    .setvGroupID(convo.getVGroupID())
                    .setRecipients(convo.getAllUsers())
                    .setTtl(convo.getTTL())
                    .setBor(convo.getBurnOnRead())
                    .setReplyMessageID(replyMessageID)
                    .build()

            // Trailing whitespace is removed and then both ends are trimmed; all mention indices
            // below are computed against this trimmed text, e.g. "  hi @all  " becomes "hi @all",
            // with @all starting at 5.
            val text = message.replaceFirst("\\s++$".toRegex(), "").trim()
            if (text.isEmpty()) {
                Timber.e("Unable to send message: Message body is empty")
                return
            }

            // Mentions are matched only against users of this conversation; a span for anyone else
            // adds no user mention.
            val recipients = SelrofenConvoUser.convertToUsers(convo.getAllUsers())

            val mentionsList = arrayListOf<MessageProto.MessageBody.Text.MentionMsg>()
            val mentionsAllList = arrayListOf<Int>()

            // insertedMentionsIndices keeps each user's last end index so repeated mentions of one
            // user are found left to right; insertedNamesIndices keeps the end index of each name
            // inserted so far.
            val insertedMentionsIndices = HashMap<Int, Int>()
            val insertedNamesIndices = HashMap<String, Int>()

            // The localized @all name that spans are compared with, ignoring case.
            val allIdentifier = SelrofenUtil.getNotificationMentionName(context.getString(R.string.notification_mention_all))

            for (span in mentions) {
                Timber.d("Processing user mention: ${span.displayString}")

                val user = recipients.firstOrNull { user -> user.getID() == span.mention.suggestibleId }
                if (user != null) {
                    Timber.d("Mention is for a convo user")

                    // A second mention of the same user is searched for after the end of the
                    // first; if the display string is not found, indexOf gives -1 and that start
                    // index is sent as it is.
                    var startIndex = if (insertedMentionsIndices.containsKey(span.mention.suggestibleId)) {
                        val lastIndex = insertedMentionsIndices[span.mention.suggestibleId]!!
                        text.indexOf(span.displayString, lastIndex)

                    } else {
                        text.indexOf(span.displayString)
                    }

                    // Skip past longer names already inserted that contain this name
                    var latestStartIndex = -1
                    // Example: text "Anna and Ann" with spans Anna then Ann (names used as display
                    // text). Anna lands at 0 to 4. For Ann, indexOf gives 0, but the inserted
                    // "Anna" contains "Ann" and ends at 4, so the search restarts at 4 and finds
                    // 9, giving 9 to 12.
                    for (nameIndex in insertedNamesIndices) {
                        if (nameIndex.key.contains(span.mention.suggestiblePrimaryText)) {
                            if (nameIndex.key != span.mention.suggestiblePrimaryText && nameIndex.value > latestStartIndex) {
                                latestStartIndex = nameIndex.value
                            }
                        }
                    }

                    if (latestStartIndex != -1 && startIndex < latestStartIndex) {
                        startIndex = text.indexOf(span.displayString, latestStartIndex)
                    }

                    // The end index is exclusive: start plus the length of the display string.
                    val endIndex = startIndex + span.displayString.length

                    Timber.d("Inserting mention for ${span.displayString} at index $startIndex to $endIndex")

                    mentionsList += MessageProto.MessageBody.Text.MentionMsg.newBuilder()
                            .setUserid(user.getServerIdHash())
                            .setStartIndex(startIndex.toLong())
                            .setEndIndex(endIndex.toLong())
                            .build()

                    // Both maps store the end index, so the next search for this user or name
                    // starts after this occurrence.
                    insertedMentionsIndices[span.mention.suggestibleId] = endIndex
                    insertedNamesIndices[span.mention.suggestiblePrimaryText] = endIndex
                }

                // An @all span records every occurrence of the string in the text, not only the
                // one the span came from; duplicate start indices are skipped.
                if (span.displayString.equals(allIdentifier, true)) {
                    Timber.i("Processing @all mention")

                    // Each pass moves the search four characters past the last hit. Example: "@all
                    // hi @all" records 0, then 8, then indexOf returns -1 and the loop ends.
                    var searchIndex = 0
                    var startIndex: Int
                    do {
                        startIndex = text.indexOf(span.displayString, searchIndex)
                        if (startIndex > -1 && !mentionsAllList.contains(startIndex)) {
                            mentionsAllList += startIndex
                        }

                        searchIndex = startIndex + 4
                    } while (startIndex >= 0)
                }
            }

            // Private chats skip this step, so plain-text @all there is not turned into a mention.
            if (!convo.isPrivateChat()) {
                // Pick up @all typed as plain text without using the suggestion list
                val mentions = StringUtils.filterRanged(text, arrayOf(allIdentifier), true)
                for (mention in mentions.map { it.second }) {
                    // A match counts only with whitespace or the text edge on both sides; in
                    // "x@all" the character before the match is 'x', so it is skipped.
                    if ((mention.first <= 0 || text[mention.first - 1].isWhitespace()) &&
                            (mention.last >= text.length - 1 || text[mention.last + 1].isWhitespace())) {
                        if (!mentionsAllList.contains(mention.first)) {
                            Timber.i("Adding rogue @all mention with index ${mention.first + 1}")
                            mentionsAllList += mention.first
                        }
                    }
                }
            }

            // Every @all mention has a fixed width of four characters and the literal user ID
            // "@all".
            for (startIndex in mentionsAllList) {
                val endIndex = startIndex + 4
                Timber.i("Inserting mention for @all at index $startIndex to $endIndex")

                mentionsList += MessageProto.MessageBody.Text.MentionMsg.newBuilder()
                        .setUserid("@all")
                        .setStartIndex(startIndex.toLong())
                        .setEndIndex(endIndex.toLong())
                        .build()
            }

            Timber.i("Uploading message")
            SelrofenAnalytics.logEvent(context.getString(R.string.countly_message_sent))

            // Copied to a local so the null check holds for the whole block.
            val editMessageID = this.editMessageID
            if (editMessageID != null) {
                Timber.d("Sending edit message")
                val wmi = messages.firstOrNull { it.getSrvMsgID() == editMessageID }
                if (wmi != null) {
                    val oldText = wmi.getText().getText()
                    // An edit is uploaded only when the text changed and the edited message is
                    // among the loaded messages; otherwise nothing is sent, but edit mode still
                    // ends below.
                    if (oldText != text) {
                        val textMsg = wmi.getText().toBuilder().setText(text).clearMentionList().addAllMentionList(mentionsList).build()
                        SelrofenAnalytics.logEvent(context.getString(R.string.countly_send_edit_message))
                        UploadMessageService.sendEditTextMessage(context, params, wmi.getSrvMsgID(), textMsg)
                    }
                }
            } else {
                UploadMessageService.sendTextMessage(context, params, text, mentionsList)
            }
        }

        // Runs even when the conversation is missing or the text was empty, so reply and edit mode
        // always end after a send attempt.
        stopReplying()
        stopEditing()

        getView()?.dismissMessageOptions()
    }

    private fun showEditMessageError() {
        getView()?.showEditMessageErrorDialog()
    }

    /**
     * Only a successful import is sent; the file parameters record this user's domain and server
     * ID hash and the core clock's current time as upload metadata.
     */
    fun sendAttachment(importResult: FileImportResult, duration: Long) {
        val convo = getConvo()
        if (convo != null) {
            if (!importResult.success) {
                Timber.e("Attachment import failed")
                return
            }

            Timber.d("Attachment import success")

            // The duration is stored as the audio duration whatever the file type.
            val params = FileParams.Builder()
                    .setMimeType(importResult.mimeType)
                    .setFileName(importResult.fileName)
                    .setGuid(importResult.guid)
                    .setDomain(SelrofenUser.getSelfUser().domain())
                    .setAudioDuration(duration)
                    .setUploadedByUser(SelrofenUser.getSelfUser().getServerIdHash())
                    .setUploadedTimestamp(SelrofenCore.coreContext.appClock.currentTime)
                    .build()

            val sendParams = UploadMessageParams.Builder()
                    .setvGroupID(convo.getVGroupID())
                    .setRecipients(convo.getAllUsers())
                    .setTtl(convo.getTTL())
                    .setBor(convo.getBurnOnRead())
                    .setFileEncryptionParams(params)
                    .build()

            Timber.i("Sending attachment message")
            UploadMessageService.sendFileMessage(context, sendParams)
        }
    }

    /**
     * Sends the coordinates into this conversation with the conversation's current TTL and
     * burn-on-read.
     */
    fun sendLocation(location: Location) {
        val convo = getConvo()
        if (convo != null) {
            val params = UploadMessageParams.Builder()
                    .setvGroupID(convo.getVGroupID())
                    .setRecipients(convo.getAllUsers())
                    .setTtl(convo.getTTL())
                    .setBor(convo.getBurnOnRead())
                    .build()

            UploadMessageService.sendLocationMessage(context, params, location.latitude, location.longitude, 0L)
        }
    }

    fun onAttachmentButtonClicked() {
        Timber.i("Attachment button clicked")
        getView()?.showAttachmentSelectDialog()
    }

    /**
     * The dialog gets the current TTL and the conversation's allowed range; the chosen value comes
     * back through onExpirationSelected.
     */
    fun onExpirationButtonClicked() {
        Timber.i("Expiration button clicked")

        val convo = getConvo()
        if (convo != null) {
            Timber.i("Showing view expiration dialog with min: ${convo.getMinAllowedExpiration()}, max: ${convo.getMaxAllowedExpiration()}")

            getView()?.showExpirationDialog(convo.getTTL(), convo.getMinAllowedExpiration(), convo.getMaxAllowedExpiration())
        }
    }

    fun onBurnOnReadButtonClicked() {
        Timber.i("BurnOnRead button clicked")

        val convo = getConvo()
        if (convo != null) {
            Timber.i("Showing view burn on read dialog with min: ${convo.getMinAllowedBurnOnRead()}, max: ${convo.getMaxAllowedBurnOnRead()}")

            getView()?.showBurnOnReadDialog(convo.getBurnOnRead(), convo.getMinAllowedBurnOnRead(), convo.getMaxAllowedBurnOnRead())
        }
    }

    /**
     * Values outside the allowed range are logged and dropped, and a value equal to the current
     * TTL does nothing.
     */
    fun onExpirationSelected(value: Long) {
        Timber.i("Expiration value selected")

        val convo = getConvo()
        if (convo != null) {
            if (convo.getMinAllowedExpiration() > value || convo.getMaxAllowedExpiration() < value) {
                Timber.e("Value $value is outside the valid range. min: ${convo.getMinAllowedExpiration()}, max: ${convo.getMaxAllowedExpiration()}")

            } else {
                Timber.d("Value is within the valid range")

                if (value != convo.getTTL()) {
                    Timber.d("Value was updated")

                    // A private chat stores the new TTL locally and refreshes at once; rooms and
                    // groups send a room operation and wait for its event.
                    if (convo.getRoomType() == SelrofenConvo.RoomType.PRIVATE_CHAT) {
                        Timber.i("Applying value locally to private chat")

                        convo.setTTL(value)
                        conversationRepository.add(convo)
                        refreshConversation()

                    } else {
                        // A secure-room member (not a moderator) may not change the value; the
                        // check comes before the progress dialog so no dialog is left open.
                        if (convo.getRoomType() == SelrofenConvo.RoomType.SECURE_ROOM && convo.getSelfUser().isMember()) {
                            Timber.e("User is not allowed to update this value because of membership")
                            return
                        }

                        // Dismissed in handleSecureRoomManagerEvent when the operation's event for
                        // this conversation arrives.
                        getView()?.showProgressDialog(null)

                        val builder = SecureRoomManager.RoomOperation.Builder()
                        builder.vGroupID = convo.getVGroupID()
                        builder.operation = SecureRoomManager.Operation.CHANGE_PROPERTIES
                        builder.ttl = value
                        // For a group conversation the recipients are only this user; for a secure
                        // room they are left to the builder's defaults.
                        if (convo.getRoomType() == SelrofenConvo.RoomType.GROUP_CONVERSATION) {
                            builder.recipients = arrayListOf(convo.getSelfUser())
                        }
                        val operation = builder.build()

                        Timber.i("Applying expiration change")
                        secureRoomManager.processRoomOperationEvent(operation)
                    }
                }
            }
        }
    }

    /**
     * Same flow as onExpirationSelected, but for burn-on-read: range check, local change for
     * private chats, and a CHANGE_PROPERTIES room operation otherwise.
     */
    fun onBurnOnReadSelected(value: Long) {
        Timber.i("BurnOnRead value selected")

        val convo = getConvo()
        if (convo != null) {
            if (convo.getMinAllowedBurnOnRead() > value || convo.getMaxAllowedBurnOnRead() < value) {
                Timber.e("Value $value is outside the valid range. min: ${convo.getMinAllowedBurnOnRead()}, max: ${convo.getMaxAllowedBurnOnRead()}")

            } else {
                Timber.d("Value is within the valid range")

                if (value != convo.getBurnOnRead()) {
                    if (convo.getRoomType() == SelrofenConvo.RoomType.PRIVATE_CHAT) {
                        Timber.i("Applying value locally to private chat")

                        convo.setBurnOnRead(value)
                        conversationRepository.add(convo)
                        refreshConversation()

                    } else {
                        if (convo.getRoomType() == SelrofenConvo.RoomType.SECURE_ROOM && convo.getSelfUser().isMember()) {
                            Timber.e("User is not allowed to update this value because of membership")
                            return
                        }

                        getView()?.showProgressDialog(null)

                        val builder = SecureRoomManager.RoomOperation.Builder()
                        builder.vGroupID = convo.getVGroupID()
                        builder.operation = SecureRoomManager.Operation.CHANGE_PROPERTIES
                        builder.bor = value
                        if (convo.getRoomType() == SelrofenConvo.RoomType.GROUP_CONVERSATION) {
                            builder.recipients = arrayListOf(convo.getSelfUser())
                        }
                        val dispatchEvent = builder.build()

                        Timber.i("Applying burn on read change")
                        secureRoomManager.processRoomOperationEvent(dispatchEvent)
                    }
                }
            }
        }
    }

    /**
     * Returns null when the conversation is missing, otherwise mention suggestions built from all
     * of its members.
     */
    fun generateMentionList(): List<UserMention>? {
        val convo = getConvo() ?: return null
        Timber.d("Generating user mentions list")
        return UserMention.getUserMentions(context, convo.getAllUsers())
    }

    fun initiateCall() {
        callStartHelper.initiateCall()
    }

    /**
     * With drafts turned off, any stored draft is wiped instead of updated.
     */
    fun updateDraft(draft: String) {
        if (!PreferenceUtil.areDraftsEnabled(context)) {
            clearDraft()
            return
        }

        val convo = getConvo()
        if (convo != null) {
            val sameDraft = convo.getCurrentDraft() == draft
            if (!sameDraft) {
                // Example: stored draft null and new draft "" are not equal, but both mean "no
                // draft", so nothing is written.
                if ((convo.getCurrentDraft().isNullOrEmpty() && draft.isEmpty())) {
                    return
                }

                convo.setCurrentDraft(draft)
                conversationRepository.add(convo)
            }
        }
    }

    /**
     * Stores an empty string, not null, as the cleared draft.
     */
    fun clearDraft() {
        val convo = getConvo()
        if (convo != null) {
            convo.setCurrentDraft("")
            conversationRepository.add(convo)
        }
    }

    /**
     * With send false the messages are only saved (setSaveOnly), not delivered.
     */
    fun sendDebugMessageBatch(send: Boolean = false) {
        val convo = getConvo()
        if (convo != null) {
            // The range is inclusive, so a batch of 20 produces 21 messages, numbered 0 to 20.
            for (i in 0..DEBUG_MESSAGE_BATCH) {
                val params = UploadMessageParams.Builder()
                        .setvGroupID(convo.getVGroupID())
                        .setRecipients(convo.getAllUsers())
                        .setTtl(convo.getTTL())
                        .setBor(convo.getBurnOnRead())
                        .setSaveOnly(!send)
                        .build()

                UploadMessageService.sendTextMessage(context, params, String.format(Locale.US, "Automated Message: %d", i))
            }
        }
    }

    /**
     * Paging stops during search; the first load of an empty list with unread messages jumps to
     * the first unread one instead of loading the newest page.
     */
    override fun loadNextPage() {
        if (searching) {
            Timber.e("Cannot load pages while search is active")
            return
        }

        if (messages.isEmpty() && shouldScrollToOldestUnread) {
            Timber.d("Loading up to last read message")
            shouldScrollToOldestUnread = false
            getView()?.onStartLoadingPage()
            scrollToFirstUnreadMessage()

        } else {
            super.loadNextPage()
        }
    }

    /**
     * Refreshing is blocked during search so live messages do not replace the search results.
     */
    override fun refreshMessages() {
        if (searching) {
            Timber.e("Cannot refresh messages while search is active")
            return
        }

        super.refreshMessages()
    }

    /**
     * Setting the flag before clearing the list stops paging and events from refilling it.
     */
    fun startSearch() {
        Timber.i("Starting search and emptying list")
        searching = true
        messageUpdates.onNext(MessageListPresenter.MessageUpdate(MessageListPresenter.MessageUpdate.UpdateAction.ClearMessages))
    }

    /**
     * Leaves search mode and stores the chosen message ID as searchMessageID; the view dismisses
     * search for that message while the loading indicator shows.
     */
    override fun selectSearchedMessage(messageModel: MessageModel) {
        Timber.i("Scheduling loading page of messages for vGroupID: $vGroupID")
        searching = false
        searchMessageID = messageModel.messageID
        getView()?.onStartLoadingPage()
        getView()?.dismissSearch(messageModel.messageID)
    }

    /**
     * Clears the search results and asks for a fresh batch of messages.
     */
    fun stopSearch() {
        Timber.i("Stopping search mode")
        searching = false

        messageUpdates.onNext(MessageListPresenter.MessageUpdate(MessageListPresenter.MessageUpdate.UpdateAction.ClearMessages))

        Timber.d("Loading batch")
        messageUpdates.onNext(MessageListPresenter.MessageUpdate(MessageListPresenter.MessageUpdate.UpdateAction.LoadBatch))
    }

    /**
     * Config changes can alter titles, menu items and guard settings, so both the conversation and
     * the options menu are refreshed before the base class handles the event.
     */
    @Subscribe
    internal fun onSelrofenConfigEvent(event: SelrofenConfig.Event) {
        Timber.i("SelrofenConfig event received")
        getView()?.refreshConversation()
        getView()?.refreshOptionsMenu()
        super.handleSelrofenConfigEvent(event)
    }

    /**
     * Only deletions in this conversation reach the base class.
     */
    @Subscribe
    internal fun onAudioMessageDeleteEvent(event: AudioMessageDeleteEvent) {
        if (event.vGroupId == vGroupID) {
            super.handleAudioMessageDeleteEvent(event.guid)
        }
    }

    @Subscribe
    internal fun onPendingActionUpdateEvent(event: PendingActionUpdateEvent) {
        super.handlePendingActionUpdateEvent(event)
    }

    /**
     * The key check and the legacy-verification handling run for this conversation even during
     * search; the call banner and the base-class handling are skipped while search is active.
     */
    @Subscribe
    override fun handleDownloadMessageServiceEvent(event: MessageDownloadManager.Event) {
        // All four conditions are needed before the message can be dereferenced with !! on the UI
        // thread.
        if (event.success && event.message != null && getConvo() != null && event.message!!.getVGroupId() == vGroupID) {
            runOnUiThread {
                checkTransitiveKeys()
                // An incoming key-validation message whose video verification is a reply is
                // deleted and answered with the legacy verification dialog.
                if (event.message!!.isInbox() && event.message!!.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION &&
                        event.message!!.getVideoVerificationMessage().isReply()) {
                    event.message!!.delete()
                    getView()?.showLegacyVerificationDialog()
                }
            }
        }

        // The search check comes after the key handling, so banners stay current even while
        // searching.
        if (searching) {
            Timber.e("Ignoring download event because search is active")
            return
        }

        if (event.success && event.message?.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
            updateCallInProgressBanner()
        }

        super.handleDownloadMessageServiceEvent(event)
    }

    /**
     * The key check and coach mark or error handling always run on the UI thread; the call banner
     * and the base-class handling are skipped during search.
     */
    @Subscribe
    override fun handleUploadMessageServiceEvent(event: UploadMessageService.Event) {
        // On success the outbox message is dereferenced with !!, so a successful event must carry
        // it.
        runOnUiThread {
            checkTransitiveKeys()

            if (event.success) {
                showOutboxReactionCoachmarkPending = true

                // Coach marks start only when the preference allows them and the message reached
                // the SENT state; the keyboard is hidden first.
                if (PreferenceUtil.shouldShowReactionMessageCoachMarks(context) && event.outbox!!.getSentState() == SelrofenMessage.SentState.SENT) {
                    showOutboxReactionCoachmark = true
                    getView()?.dismissKeyboard()
                    getView()?.startCoachMarks()
                }
            } else if (event.outbox?.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT && event.outbox!!.getMessage().getIsContentEdited()) {
                showEditMessageError()
            }
        }

        if (searching) {
            Timber.e("Ignoring upload event because search is active")
            return
        }

        if (event.success && event.outbox?.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
            updateCallInProgressBanner()
        }

        super.handleUploadMessageServiceEvent(event)
    }

    /**
     * The first block handles events for the conversation in the repository, whether they
     * succeeded or not; the second handles successful events for the constructor's vGroupID, so it
     * still runs after the conversation has left the repository, e.g. for a deleted room.
     */
    @Subscribe
    override fun handleSecureRoomManagerEvent(event: SecureRoomManager.Event) {
        val convo = getConvo()
        // Any event for this conversation ends the progress dialog opened for expiration or
        // burn-on-read changes.
        if (convo != null && event.roomOperation.vGroupID == convo.getVGroupID()) {
            Timber.i("SecureRoomManager event received for this convo: ${event.roomOperation.operation.name}")

            getView()?.dismissProgressDialog()
            getView()?.refreshConversation()

            // The file-vault coach mark needs a CHANGE_PROPERTIES update that changed the
            // file-vault setting, sent by this user from this app ID, with the coach mark
            // preference still on.
            if (event.roomOperation.operation == SecureRoomManager.Operation.CHANGE_PROPERTIES) {
                val control = event.message!!.getControl()
                if (control.actionCase == MessageProto.MessageBody.Control.ActionCase.UPDATE &&
                    control.update.changesList.contains(MessageProto.MessageBody.Control.Settings.Identifier.FILEVAULT) &&
                        PreferenceUtil.shouldShowPinnedFilesCoachMarks(context) && event.message!!.getSender().isSelf() &&
                        event.message!!.getSenderApp()?.getServerAppID() == App.appContext.sessionManager.activeSession?.appID) {
                    showSettingCoachmark = true
                    getView()?.startCoachMarks()
                }
            }

            super.handleSecureRoomManagerEvent(event)
        }

        // Even with a success flag, events for other conversations are ignored here.
        if (event.success && event.roomOperation.vGroupID == vGroupID) {
            when (event.roomOperation.operation) {
                SecureRoomManager.Operation.CHANGE_MEMBERSHIP -> {
                    // If this user is among the removed users, the removal dialog is shown;
                    // otherwise the member list changed, so the view is refreshed and the guard
                    // blocks are checked again.
                    val selfUser = event.roomOperation.removedUsers.find { user ->
                        user.getServerIDHash() == SelrofenUser.getSelfUser().getServerIdHash()
                    }

                    if (selfUser != null) {
                        showYouBeenRemovedDialog()
                    } else {
                        getView()?.refreshConversation()
                        checkGuardChatBlockers()
                    }
                }

                SecureRoomManager.Operation.CHANGE_PROPERTIES -> {
                    checkGuardChatBlockers()
                }

                // Shown even when the conversation is no longer in the repository, since this
                // block uses the constructor's vGroupID.
                SecureRoomManager.Operation.DELETE_ROOM -> {
                    showRoomDeletedDialog()
                }

                SecureRoomManager.Operation.LEAVE_ROOM -> {
                    runOnUiThread {
                        getView()?.refreshConversation()
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Restored contacts can change names shown in the conversation, so the view is refreshed
     * before the base class handles the event.
     */
    @Subscribe
    internal fun onContactBackupEvent(event: SelrofenContactMan.ContactBackupEvent) {
        Timber.i("ContactBackupEvent event received")
        getView()?.refreshConversation()
        super.handleContactBackupEvent(event)
    }

    /**
     * Sync events for other conversations are dropped, as are all of them once this conversation
     * has left the repository.
     */
    @Subscribe
    internal fun onDeviceSyncEvent(event: DeviceSyncEvent) {
        Timber.i("DeviceSyncEvent event received")
        val convo = getConvo()
        if (convo != null && event.vGroupID == convo.getVGroupID()) {
            super.handleDeviceSyncEvent(event)
        }
    }

    /**
     * Finishes a DM-button request: a successful result for a different alias is ignored, so a
     * wait can outlast searches for other users. Any other event, including a failed one, ends the
     * wait.
     */
    @Subscribe
    internal fun onSearchContactServiceEvent(event: SearchContactService.Event) {
        Timber.i("SearchContactEvent event received")
        // Without a pending DM request the event is ignored.
        val info = waitingConvoInfo ?: return
        // Example: the button asked for alias "b" and a successful result comes back for "c", so
        // the wait continues until a result for "b" or a failure arrives.
        if (event.success && event.result.alias != info.userAlias) {
            return
        }
        waitingConvoInfo = null
        // The pending text is sent into the current conversation before the search result is
        // checked, so it goes out even when the DM cannot be started.
        info.sendWhenReady?.let {
            sendMessage(it, emptyList())
        }
        // Both the alias and the server ID hash must match the button; a different hash is treated
        // like a failed search.
        if (event.success && event.result.serverIDHash == info.userServerId) {
            startConvoWithSearchResult(event.result, info)
        } else {
            showInvalidDMUser()
        }
    }

    /**
     * Uses the known user for this server ID hash, or creates one from the search result, then
     * refuses blocked users, this user, and unverified users when verification is required.
     */
    private fun startConvoWithSearchResult(result: SearchResult, info: ConvoUserStart) {
        var user = SelrofenUser.getUserWithServerIDHash(result.serverIDHash)
        // A new user gets the result's alias, network ID and bot flag, and a username only when
        // the result's username is non-empty.
        if (user == null) {
            user = SelrofenUser.createNewUserWithAlias(result.alias)
            if (result.username?.isNotEmpty() == true) {
                user.setUserName(result.username)
            }
            user.setNetworkID(result.networkID)
            user.setIsBot(result.isBot)
        }

        // In REQUIRED verification mode an unverified user cannot be messaged, even one created
        // just above.
        if (SelrofenConfig.verificationMode == VerificationMode.REQUIRED && !user.isVerified()) {
            showInvalidDMUser()
            return
        }
        if (user.isBlocked() || user.isSelf()) {
            showInvalidDMUser()
            return
        }
        // The callback receives the new conversation's vGroupID, closes the progress dialog and
        // opens that conversation with the button's initial text.
        ConversationActivity.startConvoCallback(context, user, { vGroupId ->
            getView()?.dismissProgressDialog()
            getView()?.openConversation(vGroupId, info.initialConvoText)
        })
    }

    /**
     * Only closes the progress dialog, on the UI thread; no error is shown.
     */
    private fun showInvalidDMUser() {
        runOnUiThread {
            getView()?.dismissProgressDialog()
        }
    }

    /**
     * Rebuilds the view state from the repository, and leaves the screen when the conversation no
     * longer exists.
     */
    fun refreshConversation() {
        Timber.i("Refreshing conversation")

        // The conversation is looked up again below, so the null check is repeated before it is
        // used.
        if (getConvo() == null) {
            Timber.e("Convo is null, exiting screen")

            getView()?.exitScreen()
        } else {
            val convo = getConvo()
            if (convo != null) {

                val title = convo.getName()

                val messageHint = convo.getExpirationHint(context, SelrofenConfig.maxEnvelopeTTL, SelrofenConfig.maxBurnOnReadTTL)

                val draft = if (PreferenceUtil.areDraftsEnabled(context)) {
                    convo.getCurrentDraft()
                } else {
                    null
                }

                // Master status comes from the conversation's masters list, not from this user's
                // role flags.
                val isMaster = convo.getMasters().contains(convo.getSelfUser())
                val enableBurnOnRead = if (convo.isSecureRoom()) isMaster else true
                val enableExpiration = if (convo.isSecureRoom()) isMaster else true

                // Only secure rooms have a header; its last flag is true when this user is the
                // only master.
                val roomHeaderModel = if (convo.isSecureRoom()) {
                    RoomHeaderModel(
                            convo.getVGroupID(),
                            convo.getName(),
                            convo.getDescription(),
                            convo.getTTL(),
                            convo.getBurnOnRead(),
                            isMaster,
                            isMaster && convo.getMasters().size == 1
                    )
                } else {
                    null
                }

                // A private chat with an out-of-network peer counts 1; in every other case,
                // including a private chat whose peer is in the network, every member who is not
                // in the network is counted.
                val outOfNetworkUsersCount = if (convo.isPrivateChat() && !convo.getOneToOneUser().getUser().isInNetwork()) {
                    1
                } else {
                    convo.getAllUsers().count { user -> !user.getUser().isInNetwork() }
                }

                // Example: three members and this user as the only master shows the banner; a
                // second master or a one-member room hides it.
                if (convo.getAllUsers().size > 1 && convo.getMasters().size == 1 && isMaster) {
                    getView()?.showAddModeratorsBanner(true)
                } else {
                    getView()?.showAddModeratorsBanner(false)
                }

                val state = ConversationState(title, messageHint, draft ?: "", enableExpiration, enableBurnOnRead, roomHeaderModel, outOfNetworkUsersCount)

                Timber.d("Refreshing conversation state: $state")
                getView()?.refreshConversationState(state)
                getView()?.refreshFloatingActionButtonState(convo.getUnreadMentionMessageCount(), convo.getUnreadMessageCount())

                // With guard disabled, the toolbar subtitle is updated after four seconds using
                // the repository's copy of the conversation at that moment.
                if (!SelrofenConfig.isGuardEnabled) {
                    val updateSubtitleDisposable = Completable.timer(4000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                getView()?.updateToolbarSubtitle(getConvo())
                            }

                    getActiveUIBag().addAll(updateSubtitleDisposable)
                }
            }
        }
    }

    /**
     * The view gets the server ID hashes of the current masters, so they can be shown as already
     * selected.
     */
    fun addModerators() {
        val convo = getConvo() ?: return

        val selectedList = ArrayList<String>()

        convo.getAllUsers().forEach { user ->
            if (user.isMaster()) {
                selectedList.add(user.getUser().getServerIdHash())
            }
        }

        getView()?.addModerators(convo.getVGroupID(), selectedList)
    }

    /**
     * Blocks every listed user, then marks the conversation as validated so the spoof check in
     * attachView is not repeated; the users are blocked even when the conversation is gone.
     */
    fun onUserSpoofDialogBlock(users: List<SelrofenUserInterface>) {
        Timber.d("Blocking users: ${users.joinToString { it.getUserAlias() }}")

        for (user in users) {
            user.setBlocked(true)
        }

        val convo = getConvo() ?: return
        conversationRepository.apply {
            Timber.i("Marking ${convo.getVGroupID()} as validated")
            convo.setDidValidateUsers(true)
            add(convo)
        }
    }

    /**
     * Marks the conversation as validated without blocking anyone, so the warning does not return
     * on the next attach.
     */
    fun onUserSpoofDialogCancel() {
        val convo = getConvo() ?: return
        conversationRepository.apply {
            Timber.i("Marking ${convo.getVGroupID()} as validated")
            convo.setDidValidateUsers(true)
            add(convo)
        }
    }

    /**
     * The OK button closes the dialog and refreshes the view, which shows the conversation as it
     * is after the removal.
     */
    private fun showYouBeenRemovedDialog() {
        val clickListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            getView()?.refreshConversation()
        }

        runOnUiThread {
            getView()?.showAlertDialog(context.getString(R.string.room_you_were_removed), "", true,
                    context.getString(R.string.dialog_button_ok), clickListener)
        }
    }

    /**
     * Same as the removal dialog but with the room-deleted title and message; view is used here
     * instead of getView().
     */
    private fun showRoomDeletedDialog() {
        val clickListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            getView()?.refreshConversation()
        }

        runOnUiThread {
            view?.showAlertDialog(context.getString(R.string.dialog_title_notice), context.getString(R.string.room_was_deleted), true,
                    context.getString(R.string.dialog_button_ok), clickListener)
        }
    }

    /**
     * Scrolling can mark messages as read, so the floating button's unread and mention counts are
     * redrawn from the conversation.
     */
    override fun onMessageListScrolled(firstVisibleItemPosition: Int) {
        super.onMessageListScrolled(firstVisibleItemPosition)

        val convo = getConvo()
        if (convo != null) {
            getView()?.refreshFloatingActionButtonState(convo.getUnreadMentionMessageCount(), convo.getUnreadMessageCount())
        }
    }

    /**
     * Private chats never show the call banner; a missing conversation does not stop the lookup.
     */
    private fun updateCallInProgressBanner() {
        val convo = getConvo()
        if (convo != null && convo.isPrivateChat()) {
            return
        }
        // The newest call is looked up on the io scheduler and wrapped in Optional, because RxJava
        // 3 does not allow null values in a stream.
        val callInProgressDisposable = Single.just(vGroupID)
                .subscribeOn(Schedulers.io())
                .map {
                    Optional(callStartHelper.getNewestCall())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ activeCallEvent ->
                    val event = activeCallEvent.value
                    if (event != null) {
                        getView()?.showCallInProgressBanner(true, event.getCallEventId())
                    } else {
                        getView()?.showCallInProgressBanner(false)
                    }

                }, { error ->
                    Timber.e(error)
                })

        callInProgressDisposable.disposeBy(activeUIBag)
    }

    /**
     * Chooses one of three banner states from the switchboard status, login state and network
     * status; a CONNECTED switchboard always hides the banner whatever the other two say.
     */
    private fun onRefreshNetworkBanner(switchboardStatus: ConnectionStatus, loginState: LoginManager.LoginState, networkStatus: NetworkStatus) {
        Timber.d("Refreshing network banner visibility. switchboardStatus: ${switchboardStatus.name}  loginState: ${loginState.name}  networkStatus: ${networkStatus.name}")

        // The first matching branch wins, checked in order.
        when {
            (switchboardStatus == ConnectionStatus.CONNECTED) -> {
                view?.dismissNetworkStatusBanner()
            }

            (switchboardStatus != ConnectionStatus.RECONNECTING) &&
            ((loginState == LoginManager.LoginState.DISCONNECTED) ||
            (networkStatus == NetworkStatus.DISCONNECTED)) -> {
                // Example: switchboard DISCONNECTED, login DISCONNECTED, network CONNECTED shows
                // the offline banner with recoverable true; a RECONNECTING switchboard always
                // shows the connecting banner.
                view?.showOfflineStatusBanner(networkStatus == NetworkStatus.CONNECTED)
            }

            else -> {
                view?.showConnectingStatusBanner()
            }
        }
    }

    /**
     * Sends a CHANGE_ROLES operation for the selected users; its result arrives as a
     * SecureRoomManager event like other room changes.
     */
    fun onSelectedModeratorList(selectedModerators: ArrayList<SelrofenConvoUser>) {
        getConvo() ?: return

        val operationBuilder = SecureRoomManager.RoomOperation.Builder()
        val dispatchEvent = operationBuilder.setvGroupID(getConvo()?.getVGroupID())
                .setOperation(SecureRoomManager.Operation.CHANGE_ROLES)
                .setUsers(selectedModerators)
                .build()
        secureRoomManager.processRoomOperationEvent(dispatchEvent)
    }

    /**
     * Tapping a control message opens the room history at that message.
     */
    override fun controlMessageClicked(messageID: String) {
        getView()?.showRoomHistory(messageID)
    }

    /**
     * Everything the presenter can ask of the screen, on top of the message-list and call-start
     * callbacks; presenter methods call it through getView() or view, so a detached view just
     * drops the calls.
     */
    interface ConversationView : MessageListPresenter.MessageListView, CallStartHelper.Listener {

        fun closeSideBar()

        fun refreshConversation()

        fun refreshConversationState(state: ConversationState)

        fun exitScreen()

        fun showUnverifiedUserBanner(user: SelrofenUserInterface, convo: SelrofenConvoInterface)

        fun showInactiveUserBanner(user: SelrofenUserInterface, convo: SelrofenConvoInterface)

        fun showSecurityRiskModeratorBanner(vgroupID: String, isInactiveBanner: Boolean)

        fun showSecurityRiskNonModeratorBanner(vgroupID: String, isInactiveBanner: Boolean)

        fun showAddModeratorsBanner(show: Boolean)

        fun dismissUnverifiedBanner()

        fun dismissInactiveBanner()

        fun showOfflineStatusBanner(recoverable: Boolean)

        fun showConnectingStatusBanner()

        fun dismissNetworkStatusBanner()

        fun showUserStatusChangedBanner()

        fun showCallInProgressBanner(show: Boolean, eventID: String? = null)

        fun showUserSpoofWarning(users: List<SelrofenUserInterface>)

        fun showShareLocation(enableLiveLocationShare: Boolean)

        fun showAttachmentSelectDialog()

        fun showBurnOnReadDialog(currentBurnOnRead: Long, minBurnOnRead: Long, maxBurnOnRead: Long)

        fun showExpirationDialog(currentExpiration: Long, minExpiration: Long, maxExpiration: Long)

        fun dismissSearch(messageID: String)

        fun startCoachMarks()

        fun showDelayedCoachMarks()

        fun refreshFloatingActionButtonState(unreadMentionMessageCount: Int, unreadMessageCount: Int)

        fun showTableBottomSheet(tableMeta: TableMeta)

        fun showGuardChatBlock(id: Int, title: String, message: String, icon: Drawable? = null)

        fun dismissGuardChatBlock(id: Int, fromButtonClick: Boolean = false)

        fun showGuardToolbar(lowestSecurityLevel: SelrofenSecurityLevel?)

        fun updateToolbarSubtitle(convo: SelrofenConvoInterface?)

        fun refreshOptionsMenu()

        fun addModerators(vGroupID: String, userIds: ArrayList<String>)

        fun showRoomHistory(messageID: String)

        fun showEditMessageErrorDialog()

        fun setLowestSecurityLevelLabel(lowestSecurityLevelLabel: String?)

        fun showLegacyVerificationDialog()

        fun showNetworkErrorDialog()

        fun openConversation(vGroupID: String, initialText: String? = null)
    }

    /**
     * Built by refreshConversation on each refresh; draft is "" when drafts are off or none is
     * stored, and roomHeader is null for anything other than a secure room.
     */
    data class ConversationState(
            val title: String = "",
            val messageHint: String = "",
            val draft: String = "",
            val enableExpiration: Boolean = false,
            val enableBurnOnRead: Boolean = false,
            val roomHeader: RoomHeaderModel? = null,
            val outOfNetworkUsersCount: Int = 0
    )

    /**
     * Stores a DM-button request: userServerId must match the search result's hash, sendWhenReady
     * is sent into the current conversation, and initialConvoText is passed to the opened
     * conversation; blank texts are stored as null.
     */
    data class ConvoUserStart(
            val userServerId: String,
            val userAlias: String,
            val sendWhenReady: String? = null,
            val initialConvoText: String? = null
    )

    /**
     * The two guard IDs tell the view's two chat blocks apart when they are shown, dismissed or
     * acknowledged.
     */
    companion object {
        private const val GUARD_BLOCK_ID_SECURITY_LEVEL = 1
        private const val GUARD_BLOCK_ID_BOT = 2

        private const val DEBUG_MESSAGE_BATCH = 20

        private const val RECHECK_CALL_STATUS = 60L
    }
}
