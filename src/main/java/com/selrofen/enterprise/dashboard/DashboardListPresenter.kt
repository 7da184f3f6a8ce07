/*
 * Drives one dashboard list, either rooms or direct messages, by turning repository conversations
 * into sorted, grouped row models and handing them to an attached view. Every change becomes an
 * UpdateAction on a processor: a full refresh from attachView, a preference change or an event, or
 * a single added, updated or removed conversation from the repository listener. One chain applies
 * each action to the cached updatedConvos list on an IO thread, sorts it, splits it into unread,
 * pinned and other sections with headers, and delivers the rows plus an unread total on the main
 * thread. Pin, leave and delete requests send room operations, show a progress dialog and remember
 * the target vGroupID so the matching SecureRoomManager event can dismiss it.
 */
package com.selrofen.enterprise.dashboard

import android.content.Context
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.repository.Repository
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.dashboard.adapter.DashboardDividerModel
import com.selrofen.enterprise.dashboard.adapter.DashboardHeaderModel
import com.selrofen.enterprise.dashboard.adapter.SelrofenConvoCompactModel
import com.selrofen.enterprise.dashboard.adapter.SelrofenConvoExtendedModel
import com.selrofen.enterprise.dashboard.adapter.SelrofenConvoModel
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.canDeleteConvo
import com.selrofen.enterprise.util.canLeaveConvo
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.getRoomType
import com.selrofen.networking.requests.RefreshUserProfileService
import com.selrofen.proto.ConvoPrivatePropertiesProto
import com.selrofen.repository.MessageRepository
import com.selrofen.session.SessionManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.runOnUiThread
import timber.log.Timber

/**
 * Acts as a repository event listener only between attachView and detachView, because those two
 * methods add and remove it; actions queued while detached still update the cache but reach no
 * view.
 */
class DashboardListPresenter(
        private val context: Context,
        private val listType: ListType,
        private val convoRepository: ConvoRepository,
        private val messageRepository: MessageRepository,
        private val secureRoomManager: SecureRoomManager,
        private val sessionManager: SessionManager)
    : BasePresenter<DashboardListPresenter.View>(), Repository.RepositoryEventListener<SelrofenConvoInterface> {

    companion object {

        /**
         * Puts pinned conversations first, then newest lastUpdateTimestamp first. Example: two
         * unpinned rows stamped 100 and 200 give 1 for (100, 200), so the 200 row sorts ahead.
         */
        private val convoSortByDateComparator = Comparator<SelrofenConvoModel> { o1, o2 ->
            return@Comparator when {
                o1.pinned && !o2.pinned -> -1
                !o1.pinned && o2.pinned -> 1
                // Returning 1 when o1 is older is what makes this order descending by time.
                o1.lastUpdateTimestamp < o2.lastUpdateTimestamp -> 1
                o1.lastUpdateTimestamp == o2.lastUpdateTimestamp -> 0
                else -> -1
            }
        }

        /**
         * Puts conversations with unread messages first and pinned ones next, then orders by title
         * with String.compareTo, which is case-sensitive. An unread, unpinned row therefore sorts
         * above a pinned row with nothing unread.
         */
        private val convoSortByNameComparator = Comparator<SelrofenConvoModel> { o1, o2 ->
            return@Comparator when {
                o1.hasUnreadMessages && !o2.hasUnreadMessages -> -1
                !o1.hasUnreadMessages && o2.hasUnreadMessages -> 1
                o1.pinned && !o2.pinned -> -1
                !o1.pinned && o2.pinned -> 1
                // Natural ordering
                else -> o1.title.compareTo(o2.title)
            }
        }

    }

    interface View : BaseView {

        /**
         * Gives access to the parent dashboard presenter, which owns conversation display and the
         * room creation flow; it may be null, so every use here is null-safe.
         */
        val dashboardPresenter: DashboardPresenter?

        fun onDashboardListUpdated(data: List<Any>)

        /**
         * A null vGroupID is passed through when the parent presenter has no shown conversation.
         */
        fun setSelectedConvo(vGroupID: String?)

        fun showClearAllConfirmation()

        /**
         * The three booleans are computed in onConvoLongClicked from the active call and from the
         * conversation's leave and delete permissions.
         */
        fun showConvoOptionsDialog(
                convo: SelrofenConvoModel,
                isOnCall: Boolean,
                canLeave: Boolean,
                canDelete: Boolean)

        /**
         * Receives the sum of unreadMessageCount over every conversation in this list, pinned ones
         * included.
         */
        fun updateUnreadIndicator(unreadCount: Int)

    }

    enum class ListType {

        ROOMS,
        DMS;

        /**
         * Maps the list type to the room type used when the FAB starts room creation.
         */
        fun toRoomType(): SelrofenConvo.RoomType {
            return when (this) {
                ROOMS -> SelrofenConvo.RoomType.SECURE_ROOM
                DMS -> SelrofenConvo.RoomType.PRIVATE_CHAT
            }
        }

    }

    enum class SortMode(val value: Int) {

        TIME(0),
        NAME(1);

        companion object {

            /**
             * Any stored value with no matching entry falls back to TIME; for example, 5 yields
             * TIME.
             */
            @JvmStatic fun fromValue(value: Int): SortMode =
                    values().firstOrNull { it.value == value } ?: TIME

        }

    }

    /**
     * One message on convoUpdateProcessor. REFRESH carries no conversation; UPDATE and DELETE
     * require one, because the chain dereferences it with !!.
     */
    private data class UpdateAction(
            val action: Action,
            val convo: SelrofenConvoInterface? = null) {

        enum class Action {

            REFRESH,
            UPDATE,
            DELETE,

        }

    }

    /**
     * Set when markAllConvosRead finishes while no view is attached, so the next attachView can
     * close the progress dialog that was left open.
     */
    private var needsProgressDismissal = false
    /**
     * Holds the vGroupID of the pin, leave or delete request now in progress;
     * onSecureRoomServiceEvent reacts only to events for this ID and then clears it.
     */
    private var pendingActionVGroupID: String? = null
    /**
     * Read by toSelrofenConvoModel on the IO thread each time a row is built, so a change only
     * shows after a refresh.
     */
    private var useCompactUI: Boolean = false
    /**
     * Every list change goes through this processor. Because the chain observes on one IO worker,
     * actions are applied one at a time, in the order they were emitted.
     */
    private val convoUpdateProcessor = PublishProcessor.create<UpdateAction>()
    /**
     * This is resolved on first use, since the self user is read only when a room row
     * needs the fallback user.
     */
    private val selfUser by lazy { SelrofenUser.getSelfUser() }
    /**
     * Cache of the current rows, mutated only inside the processor chain. UPDATE and DELETE edit
     * it in place, and only REFRESH rebuilds it from the repository.
     */
    private val updatedConvos = mutableListOf<SelrofenConvoModel>()
    /**
     * Starts as TIME; init replaces it from preferences before the chain is built.
     */
    private var sortMode = SortMode.TIME

    init {
        // Loads the stored preferences without saving them back and without a refresh, since no
        // view is attached yet and attachView refreshes anyway.
        setSortingMode(PreferenceUtil.getDashboardSortingPreference(context), refresh = false, savePref = false)

        setUseCompactUI(PreferenceUtil.useCompactDashboardUI(context), refresh = false, savePref = false)

        // Builds the single pipeline that turns update actions into view rows; the subscription
        // lasts as long as the presenter.
        convoUpdateProcessor
                .observeOn(Schedulers.io())
                .map {
                    Timber.d("Processing update action $it")

                    // Applies the action to updatedConvos before the whole list is re-sorted and
                    // regrouped below.
                    when (it.action) {
                        UpdateAction.Action.REFRESH -> {
                            // ROOMS merges the secure room list with group conversations, while
                            // DMS uses only private chats.
                            updatedConvos.clear()
                            when (listType) {
                                DashboardListPresenter.ListType.ROOMS -> {
                                    updatedConvos.addAll(convoRepository.secureRoomList.map { toSelrofenConvoModel(it) })
                                    updatedConvos.addAll(convoRepository.groupConversationsList.map { toSelrofenConvoModel(it) })
                                }
                                DashboardListPresenter.ListType.DMS -> {
                                    updatedConvos.addAll(convoRepository.privateChatList.map { toSelrofenConvoModel(it) })
                                }
                            }
                        }
                        UpdateAction.Action.UPDATE -> {
                            val newConvo = toSelrofenConvoModel(it.convo!!)
                            // This relies on SelrofenConvoModel equality to find the entry for the
                            // same conversation. When nothing matches, the model is appended,
                            // which is also how onItemAdded inserts new conversations.
                            val oldConvoIndex = updatedConvos.indexOf(newConvo)
                            if (oldConvoIndex > -1) {
                                updatedConvos.removeAt(oldConvoIndex)
                                updatedConvos.add(oldConvoIndex, newConvo)
                            } else {
                                updatedConvos.add(newConvo)
                            }
                        }
                        UpdateAction.Action.DELETE -> {
                            // Deletion also relies on model equality, so a conversation missing
                            // from the cache is ignored.
                            val convoToDelete = toSelrofenConvoModel(it.convo!!)
                            val chatRoomIndex = updatedConvos.indexOf(convoToDelete)
                            if (chatRoomIndex > -1) {
                                updatedConvos.removeAt(chatRoomIndex)
                            }
                        }
                    }
                    // sortMode is read here on the IO thread, so a change made by setSortingMode
                    // applies from the next processed action.
                    val comparator = when (sortMode) {
                        SortMode.TIME -> convoSortByDateComparator
                        SortMode.NAME -> convoSortByNameComparator
                    }
                    updatedConvos.sortWith(comparator)

                    val outputList = mutableListOf<Any>()

                    // Count the total unread regardless of pinned
                    val totalUnread = updatedConvos.fold(0, { total, it -> total + it.unreadMessageCount })

                    // Sections are filled from the already sorted list, so each section keeps the
                    // sort order.
                    val pinned = mutableListOf<SelrofenConvoModel>()
                    val unreadConvos = mutableListOf<SelrofenConvoModel>()
                    val otherConvos = mutableListOf<SelrofenConvoModel>()

                    updatedConvos.forEach { convo ->
                        when {
                            // Pinned takes precedence, so a pinned conversation with unread
                            // messages appears under the pinned header and not the unread one.
                            convo.pinned -> pinned += convo
                            convo.hasUnreadMessages -> unreadConvos += convo
                            else -> otherConvos += convo
                        }
                    }

                    // Example: unread A, pinned B and other C give header(unread), A, divider,
                    // header(pinned), B, header(rooms or dms), C.
                    if (unreadConvos.size > 0) {
                        val header = context.getString(R.string.dashboard_header_unread)
                        outputList += DashboardHeaderModel(header, true)
                        outputList.addAll(unreadConvos)
                        // The divider is added only when another section follows the unread one.
                        if (pinned.isNotEmpty() || otherConvos.isNotEmpty()) {
                            outputList += DashboardDividerModel()
                        }
                    }
                    if (pinned.size > 0) {
                        val header = context.getString(R.string.dashboard_header_pinned)
                        // The pinned header carries the unread flag only when unread messages
                        // exist but none are in an unread section, meaning all of them are in
                        // pinned rows. Example: unreadConvos is empty and B holds 3 unread, so the
                        // flag is true.
                        val showUnreadLabel = totalUnread > 0 && unreadConvos.isEmpty()
                        outputList += DashboardHeaderModel(header, showUnreadLabel)
                        outputList.addAll(pinned)
                    }
                    if (otherConvos.size > 0) {
                        // The rooms or DMs header appears only when an earlier section exists; a
                        // list with only ordinary conversations has no headers.
                        if (outputList.isNotEmpty()) {
                            val header = when (listType) {
                                DashboardListPresenter.ListType.ROOMS -> context.getString(R.string.dashboard_header_rooms)
                                DashboardListPresenter.ListType.DMS -> context.getString(R.string.dashboard_header_dms)
                            }
                            outputList += DashboardHeaderModel(header, false)
                        }
                        outputList.addAll(otherConvos)
                    }

                    // Pairs the rows with the unread total so both reach the main thread together.
                    return@map Pair(outputList, totalUnread)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.i("Updated with ${it.first.size}")
                    // view may be null after detachView, in which case the result is dropped,
                    // though updatedConvos keeps the change.
                    view?.onDashboardListUpdated(it.first)
                    view?.updateUnreadIndicator(it.second)
                }, {
                    // An error ends this subscription, so later actions on the processor are no
                    // longer delivered to the view.
                    SelrofenBugReporter.report(it)
                })
    }

    override fun attachView(view: DashboardListPresenter.View) {
        super.attachView(view)

        Timber.i("Attaching view")
        // Registers this presenter so the @Subscribe handlers below receive events; detachView
        // unregisters it along with the repository listener.
        App.subscribe(this)
        convoRepository.addEventListener(this)

        // Restores the highlighted row from whatever conversation the parent presenter is showing.
        view.setSelectedConvo(view.dashboardPresenter?.getShownConversationId())

        // A user profile event triggers a full refresh; the subscription is disposed with
        // activeUIBag.
        RefreshUserProfileService.userProfileEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onRefresh()
                }, {
                    SelrofenBugReporter.report(it)
                })
                .disposeBy(activeUIBag)

        // A full rebuild is needed on attach, because repository changes made while detached were
        // not received.
        refreshConvos()

        // Closes a dialog from markAllConvosRead that finished while no view was attached.
        if (needsProgressDismissal) {
            needsProgressDismissal = false
            view.dismissProgressDialog()
        }
    }

    override fun detachView() {
        super.detachView()

        App.unsubscribe(this)
        convoRepository.removeEventListener(this)
    }

    fun onFABClicked() {
        // Starts creation of a room of the type this list shows; the second argument is always
        // false here.
        view?.dashboardPresenter?.startRoomCreateFlow(listType.toRoomType(), false)
    }

    fun onConvoClicked(convoModel: SelrofenConvoModel) {
        // When there is no active session the hash is null and the membership check below is
        // skipped.
        val hashOfOwnUser = sessionManager.activeSession?.usernameHash
        val hashesOfMembers = convoModel.users.map { it.serverIDHash }
        // Blocks opening a conversation whose member hashes do not include the user's own hash.
        if (hashOfOwnUser != null && !hashesOfMembers.contains(hashOfOwnUser)) {
            Timber.e("User is not allowed to enter the chat, they are not part of the membership")
            return
        }
        view?.setSelectedConvo(convoModel.vGroupID)
        view?.dashboardPresenter?.showConversation(convoModel.vGroupID)
    }

    fun onConvoLongClicked(convoModel: SelrofenConvoModel) {
        // Looks up the live conversation, because the row model may be stale; a missing
        // conversation shows no dialog.
        val convoInterface = convoRepository.get(convoModel.vGroupID) ?: return

        // Check if the user is on a call for this conversation
        val callManager = sessionManager.activeSession?.callManager
        // True only when a call is active and that call belongs to this conversation.
        val isCurrentCall = callManager != null && callManager.isOnCall &&
                callManager.activeCallInfo?.vGroupID == convoInterface.vGroupID

        view?.showConvoOptionsDialog(
                convo = convoModel,
                isOnCall = isCurrentCall,
                canLeave = convoInterface.canLeaveConvo(),
                canDelete = convoInterface.canDeleteConvo())
    }

    fun setUseCompactUI(useCompactUI: Boolean) {
        setUseCompactUI(useCompactUI, refresh = true, savePref = true)
    }

    /**
     * This only acts when the value actually changes. A refresh rebuilds every row, because
     * toSelrofenConvoModel picks the compact or extended model from this flag.
     */
    private fun setUseCompactUI(useCompactUI: Boolean, refresh: Boolean = false, savePref: Boolean = true) {
        val isChangingUI = this.useCompactUI != useCompactUI
        this.useCompactUI = useCompactUI
        if (isChangingUI) {
            if (savePref) {
                PreferenceUtil.setUseCompactDashboardUI(context, useCompactUI)
            }
            if (refresh) {
                refreshConvos()
            }
        }
    }

    fun setSortingMode(sortMode: SortMode) {
        setSortingMode(sortMode, refresh = true, savePref = true)
    }

    /**
     * Does nothing when the mode is unchanged, so no preference write and no refresh happen.
     */
    private fun setSortingMode(sortMode: SortMode, refresh: Boolean = false, savePref: Boolean = true) {
        if (this.sortMode != sortMode) {
            this.sortMode = sortMode
            if (savePref) {
                PreferenceUtil.setDashboardSortingPreference(context, sortMode)
            }
            if (refresh) {
                refreshConvos()
            }
        }
    }

    fun updatePinConvo(convoModel: SelrofenConvoModel, pin: Boolean) {
        // Returns early when the row already shows the requested pin state, so no operation or
        // dialog is started.
        if (convoModel.pinned == pin) return

        val convo = convoRepository.get(convoModel.vGroupID) ?: return

        // Recorded before the operation is sent, so onSecureRoomServiceEvent can match the result
        // to this request.
        pendingActionVGroupID = convo.vGroupID
        val progressMessage = if (convo.isPrivateChat) R.string.dialog_message_updating_convo
        else R.string.dialog_message_updating_room
        view?.showProgressDialog(context.getString(progressMessage))

        // The pin flag is sent as private properties to the user's own member entry;
        // toSelrofenConvoModel reads it back from privatePropertiesPayload.
        val properties = ConvoPrivatePropertiesProto.ConvoPrivateProperties.newBuilder()
                .setPinned(pin)
                .build()
        val roomOperation = SecureRoomManager.RoomOperation.Builder()
                .setvGroupID(convo.vGroupID)
                .setOperation(SecureRoomManager.Operation.CHANGE_PRIVATE_PROPERTIES)
                .setRecipients(listOf(convo.selfUser))
                .setPrivateProperties(properties)
                .build()
        secureRoomManager.processRoomOperationEvent(roomOperation)
    }

    fun leaveConvo(convoModel: SelrofenConvoModel) {
        val convo = convoRepository.get(convoModel.vGroupID) ?: return
        // Uses the same permission check that decides canLeave for the options dialog.
        if (!convo.canLeaveConvo()) return

        pendingActionVGroupID = convo.vGroupID
        view?.showProgressDialog(context.getString(R.string.dialog_message_leaving_room))
        val roomOperation = SecureRoomManager.RoomOperation.Builder()
                .setvGroupID(convo.vGroupID)
                .setOperation(SecureRoomManager.Operation.LEAVE_ROOM)
                .build()
        secureRoomManager.processRoomOperationEvent(roomOperation)
    }

    fun deleteConvo(convoModel: SelrofenConvoModel) {
        val convo = convoRepository.get(convoModel.vGroupID) ?: return
        if (!convo.canDeleteConvo()) return

        pendingActionVGroupID = convo.vGroupID
        // Private chats are deleted by sending a message through UploadMessageService, while other
        // rooms go through a DELETE_ROOM operation.
        if (convo.isPrivateChat) {
            view?.showProgressDialog(context.getString(R.string.dialog_message_deleting))
            UploadMessageService.sendDeletePrivateChatMessage(context, convo.vGroupID)
        } else {
            view?.showProgressDialog(context.getString(R.string.dialog_message_deleting_room))
            val roomOperation = SecureRoomManager.RoomOperation.Builder()
                    .setvGroupID(convo.vGroupID)
                    .setOperation(SecureRoomManager.Operation.DELETE_ROOM)
                    .build()
            secureRoomManager.processRoomOperationEvent(roomOperation)
        }
    }

    fun onClearAllMessagesClicked() {
        view?.showClearAllConfirmation()
    }

    fun markAllConvosRead() {
        Timber.i("Marking all messages as read from the UI")
        // The app clock's current time is the cut-off passed to the repository.
        val currentTime = App.appContext.appClock.currentTime
        // The subscription is held by App.appBag and not by the view, so it continues after
        // detachView.
        val disposable = messageRepository.markAllConvosRead(currentTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view?.showProgressDialog() }
                .doOnTerminate {
                    // Runs on the main thread because of the observeOn above; with no view, the
                    // dismissal is left for the next attachView.
                    if (view != null) {
                        view?.dismissProgressDialog()
                    } else {
                        needsProgressDismissal = true
                    }
                }
                .subscribe({}, {
                    SelrofenBugReporter.report(it)
                })
        disposable.disposeBy(App.appBag)
    }

    private fun refreshConvos() {
        // REFRESH is queued like any other action, so it runs after the actions already emitted.
        convoUpdateProcessor.onNext(UpdateAction(UpdateAction.Action.REFRESH))
    }

    override fun onRefresh() {
        refreshConvos()
    }

    override fun onItemAdded(convo: SelrofenConvoInterface) {
        onItemUpdated(convo)
    }

    override fun onItemUpdated(convo: SelrofenConvoInterface) {
        // Filters repository events to this list: ROOMS takes only non-private conversations and
        // DMS only private chats.
        if (listType == ListType.ROOMS && convo.isPrivateChat) return
        if (listType == ListType.DMS && !convo.isPrivateChat) return

        convoUpdateProcessor.onNext(UpdateAction(UpdateAction.Action.UPDATE, convo))
    }

    override fun onItemRemoved(convo: SelrofenConvoInterface) {
        if (listType == ListType.ROOMS && convo.isPrivateChat) return
        if (listType == ListType.DMS && !convo.isPrivateChat) return

        convoUpdateProcessor.onNext(UpdateAction(UpdateAction.Action.DELETE, convo))
    }

    /**
     * Contact backup events can change names and users shown in rows, so the whole list is
     * rebuilt.
     */
    @Subscribe
    internal fun onContactBackupEvent(event: SelrofenContactMan.ContactBackupEvent) {
        refreshConvos()
    }

    @Subscribe
    internal fun onSelrofenConfigEvent(event: SelrofenConfig.Event) {
        refreshConvos()
    }

    /**
     * Being sticky, this handler also receives the last posted event when the presenter registers.
     */
    @Subscribe(sticky = true)
    internal fun onSecureRoomServiceEvent(event: SecureRoomManager.Event) {
        // Moves the handling to the main thread before touching the view and
        // pendingActionVGroupID.
        context.runOnUiThread {
            // Events for other conversations, or arriving when nothing is pending, leave the
            // dialog untouched.
            if (event.roomOperation.vGroupID == pendingActionVGroupID) {
                pendingActionVGroupID = null
                view?.dismissProgressDialog()

                // Show an error message if updating the private properties failed
                if (!event.success &&
                        event.roomOperation.operation == SecureRoomManager.Operation.CHANGE_PRIVATE_PROPERTIES) {
                    // The error text is chosen from the room type derived from the event's
                    // vGroupID, not from the repository.
                    val roomType = event.roomOperation.vGroupID.getRoomType()
                    val errorMessage = if (roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) R.string.dialog_message_failed_to_update_convo
                    else R.string.dialog_message_failed_to_update_room
                    view?.showError(context.getString(errorMessage))
                }
            }
        }
    }

    /**
     * The model class is picked from useCompactUI when the row is built, so rows already in
     * updatedConvos keep their class until a refresh replaces them.
     */
    private fun toSelrofenConvoModel(convoInterface: SelrofenConvoInterface): SelrofenConvoModel =
        if (useCompactUI) toSelrofenConvoCompactModel(convoInterface) else toSelrofenConvoExtendedModel(convoInterface)

    private fun toSelrofenConvoCompactModel(convoInterface: SelrofenConvoInterface): SelrofenConvoCompactModel {
        // Any exception while reading the private chat user or the room name gives a fixed
        // fallback title, after logging the member hashes and aliases.
        val title = try {
            if (convoInterface.isPrivateChat) {
                convoInterface.oneToOneUser.user.primaryName
            } else {
                convoInterface.name
            }
        } catch (e: Exception) {
            Timber.d("Unable to generate convo name. Users: " + convoInterface.allUsers.map { Pair(it.serverIDHash, it.user.userAlias) }.joinToString(","))
            Timber.e(e)
            "Error Generating Group Name"
        }

        // If the chat room is a group chat, then use the news sender's vCard or in the instance where the new chat room has no messages,
        // then use self user
        // Otherwise, use the other private chat person
        val lastUserVisibleMessage = convoInterface.lastUserVisibleMessage
        // Private chats show the other person, rooms show the sender of the last visible message,
        // and a room with no such message falls back to the lazily loaded self user.
        val user = if (convoInterface.isPrivateChat) convoInterface.oneToOneUser.user
        else if (lastUserVisibleMessage != null) lastUserVisibleMessage.sender
        else selfUser as SelrofenUserInterface
        // A date is shown only when there is a last visible message, and for rooms only when the
        // room is not syncing; otherwise it is null.
        val date = if (lastUserVisibleMessage != null && (convoInterface.isPrivateChat || !convoInterface.isSyncing)) {
            SelrofenMessage.getDateForLastMessage(context, lastUserVisibleMessage, true)
        } else {
            null
        }
        val allUsers = convoInterface.allUsers
        val hasOfflineUsers = allUsers.any { !it.user.isInNetwork }
        // No payload, or a payload without the pinned field, gives false; pinned is true only when
        // the field is present and set.
        val pinned = convoInterface.privatePropertiesPayload?.let {
            val properties = ConvoPrivatePropertiesProto.ConvoPrivateProperties.parseFrom(it)
            return@let properties.hasPinned() && properties.pinned
        } ?: false

        return SelrofenConvoCompactModel(
                convoInterface.vGroupID,
                convoInterface.roomType,
                title,
                hasOfflineUsers,
                pinned,
                date,
                convoInterface.allUsers.size,
                convoInterface.unreadMessageCount,
                convoInterface.unreadMentionMessageCount,
                convoInterface.lastUpdateTimestamp,
                lastUserVisibleMessage,
                allUsers,
                user)
    }

    /**
     * Derives the title, user, date, offline flag and pinned state by the same rules as
     * toSelrofenConvoCompactModel, and passes the same arguments in the same order, differing only
     * in the model class it returns.
     */
    private fun toSelrofenConvoExtendedModel(convoInterface: SelrofenConvoInterface): SelrofenConvoExtendedModel {
        val title = try {
            if (convoInterface.isPrivateChat) {
                convoInterface.oneToOneUser.user.primaryName
            } else {
                convoInterface.name
            }
        } catch (e: Exception) {
            Timber.d("Unable to generate convo name. Users: " + convoInterface.allUsers.map { Pair(it.serverIDHash, it.user.userAlias) }.joinToString(","))
            Timber.e(e)
            "Error Generating Group Name"
        }

        // If the chat room is a group chat, then use the news sender's vCard or in the instance where the new chat room has no messages,
        // then use self user
        // Otherwise, use the other private chat person
        val lastUserVisibleMessage = convoInterface.lastUserVisibleMessage
        // The chosen user decides which person the extended row represents, following the rule in
        // the comment above.
        val user = if (convoInterface.isPrivateChat) convoInterface.oneToOneUser.user
        else if (lastUserVisibleMessage != null) lastUserVisibleMessage.sender
        else selfUser as SelrofenUserInterface
        val date = if (lastUserVisibleMessage != null && (convoInterface.isPrivateChat || !convoInterface.isSyncing)) {
            SelrofenMessage.getDateForLastMessage(context, lastUserVisibleMessage, true)
        } else {
            null
        }
        val allUsers = convoInterface.allUsers
        val hasOfflineUsers = allUsers.any { !it.user.isInNetwork }
        val pinned = convoInterface.privatePropertiesPayload?.let {
            val properties = ConvoPrivatePropertiesProto.ConvoPrivateProperties.parseFrom(it)
            return@let properties.hasPinned() && properties.pinned
        } ?: false

        return SelrofenConvoExtendedModel(
                convoInterface.vGroupID,
                convoInterface.roomType,
                title,
                hasOfflineUsers,
                pinned,
                date,
                convoInterface.allUsers.size,
                convoInterface.unreadMessageCount,
                convoInterface.unreadMentionMessageCount,
                convoInterface.lastUpdateTimestamp,
                lastUserVisibleMessage,
                allUsers,
                user)
    }

}
