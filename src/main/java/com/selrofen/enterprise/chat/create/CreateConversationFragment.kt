/*
 * Runs the flow for starting a new room or conversation. It picks a first child screen from its
 * arguments, takes room properties and chosen members back through listener callbacks, and fetches
 * keys for those members on a background thread. It then hands a CREATE_ROOM operation to the
 * secure room manager and waits for a matching event on the event bus before opening the
 * conversation. The createRoom* fields are shared state: the property callbacks set them,
 * onContactsSelected branches on the type, and createRoom reads them all. The order is
 * onViewCreated, then optionally a property callback, then member selection, key fetch,
 * createRoom, and finally onSecureRoomServiceEvent.
 */
package com.selrofen.enterprise.chat.create

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.SecureRoomManager.Operation
import com.lanbetro.messaging.SecureRoomManager.RoomOperation
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvo.RoomType
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenConvoUser.Role
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.BaseLegacyListFragment
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.convo.create.CreateRoomFragment
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.dashboard.DashboardPresenter
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.getRoomType

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf

import timber.log.Timber

/**
 * Hosts the child screens in contentContainer and is their listener for room properties and chosen
 * contacts.
 */
class CreateConversationFragment :
    BaseFragment(),
    CreateRoomFragment.OnCreateRoomFragmentListener,
    CreateNewRoomFragment.OnCreateRoomFragmentListener,
    ContactsFragment.OnContactsSelectedListener,
    AddRoomMembersFragment.OnContactsSelectedListener {

    /**
     * Null when the host is not a DashboardListActivity; showConversation and exitScreen then fall
     * back to starting or finishing activities directly.
     */
    private var dashboardListPresenter: DashboardPresenter? = null
    private val convoRepository by lazy { App.appContext.convoRepository }
    private val secureRoomManager by lazy { App.appContext.secureRoomManager }
    /**
     * Kept so onDestroy can dispose it; each call to fetchKeysAndCreateRoom replaces it.
     */
    private var fetchKeysDisposable: Disposable? = null

    /**
     * Overwritten in onViewCreated from arguments, then by either property callback, and possibly
     * again in createRoom.
     */
    private var createRoomType = SelrofenConvo.RoomType.SECURE_ROOM
    private var createRoomName = ""
    private var createRoomDescription = ""
    /**
     * TTL and burn-on-read stay at the configured defaults unless a property callback runs, as in
     * the group and private start paths.
     */
    private var createRoomTTL = SelrofenConfig.defaultEnvelopeTTL
    private var createRoomBOR = SelrofenConfig.defaultBurnOnReadTTL

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_conversation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if arguments are absent or the lookup yields null, so the fragment must be built
        // through newInstance.
        val type = arguments?.let { RoomType.fromValue(it.getInt(ARGS_ROOM_TYPE)) }
            ?: throw RuntimeException("create RoomType is unknown!")
        createRoomType = type
        val args = arguments ?: throw RuntimeException("missing createRoom menu argument")

        // The contacts flag wins over the room type; the type still decides what
        // onContactsSelected does afterwards.
        val fragment: BaseFragment = if (args.getBoolean(ARGS_CONTACTS_SCREEN)) {
            ContactsFragment.newPrivateChatFromMenuInstance(activity!!)
        } else {
            when (createRoomType) {
                RoomType.SECURE_ROOM -> CreateNewRoomFragment()
                RoomType.GROUP_CONVERSATION -> AddRoomMembersFragment.newGroupInstance(context!!)
                RoomType.PRIVATE_CHAT -> AddRoomMembersFragment.newDirectMessageInstance(context!!)
            }
        }

        // The first screen is replaced without a back-stack entry, so it acts as the root; later
        // screens are pushed with addToBackStack and back returns to it.
        childFragmentManager.beginTransaction().replace(
            R.id.contentContainer,
            fragment,
            fragment.javaClass.simpleName
        ).commit()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unsubscribe in onStop, so room events are handled only while the
        // fragment is started.
        App.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    override fun onDestroy() {
        // Disposing before super stops a pending key fetch from calling back into a destroyed
        // fragment.
        fetchKeysDisposable?.dispose()
        super.onDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves the presenter null for any other host activity.
        dashboardListPresenter = (context as? DashboardListActivity)?.presenter
    }

    /**
     * Null name or description become empty strings. Moderation on gives SECURE_ROOM and off gives
     * GROUP_CONVERSATION, then the contacts picker is pushed.
     */
    override fun onReturnRoomProperties(name: String?, description: String?, ttl: Long, bor: Long, moderationEnabled: Boolean) {
        createRoomName = name ?: ""
        createRoomDescription =  description ?: ""
        createRoomTTL = ttl
        createRoomBOR = bor
        createRoomType = if (moderationEnabled) {
            RoomType.SECURE_ROOM
        } else {
            RoomType.GROUP_CONVERSATION
        }

        // If the fragment is detached, the properties are still stored but no picker is shown.
        activity?.let { activity ->
            val tag = ContactsFragment::class.java.simpleName
            val fragment =
                ContactsFragment.newCreateSecureRoomChatInstance(activity)

            childFragmentManager.beginTransaction().replace(
                R.id.contentContainer,
                fragment,
                tag
            ).addToBackStack(tag).commit()
        }
    }

    /**
     * This overload always yields SECURE_ROOM and moves on to the room-member picker.
     */
    override fun onReturnRoomProperties(name: String, description: String, ttl: Long, bor: Long) {
        createRoomName = name
        createRoomDescription = description
        createRoomTTL = ttl
        createRoomBOR = bor
        createRoomType = RoomType.SECURE_ROOM

        activity?.let { activity ->
            val tag = AddRoomMembersFragment::class.java.simpleName
            val fragment =
                AddRoomMembersFragment.newRoomInstance(activity)

            childFragmentManager.beginTransaction().replace(
                R.id.contentContainer,
                fragment,
                tag
            ).addToBackStack(tag).commit()
        }
    }

    override fun onContactsSelected(selectedUsers: List<SelrofenUserInterface>) {
        when (createRoomType) {
            RoomType.SECURE_ROOM -> {
                showProgressDialog(context!!.getString(R.string.dialog_message_creating_room))
                fetchKeysAndCreateRoom(selectedUsers)
            }
            RoomType.PRIVATE_CHAT -> {
                // first() throws on an empty list; only the first user is used for a private chat.
                val user = selectedUsers.first()
                // The cast throws if the chosen user is not a SelrofenUser.
                val vGroupId = SelrofenConvo.getVGroupIDForUser(user as SelrofenUser, RoomType.PRIVATE_CHAT)
                showConversation(vGroupId, user)
            }
            RoomType.GROUP_CONVERSATION -> {
                // Self is added to the copy so it can be compared with a conversation's full
                // membership.
                val newUsersList = ArrayList<SelrofenUserInterface>(selectedUsers)
                newUsersList.add(SelrofenUser.getSelfUser())
                convoRepository.groupConversationsList.firstOrNull { convo ->
                    val allUsers = SelrofenConvoUser.convertToUsers(convo.allUsers)
                    // Size equality plus containsAll finds an exact match. Example: A and B plus
                    // self is 3 users, so a conversation with A, B, self and C (4 users) does not
                    // match.
                    allUsers.size == newUsersList.size && allUsers.containsAll(newUsersList)
                }?.let {
                    showConversation(it.vGroupID)
                } ?: run {
                    showProgressDialog(context!!.getString(R.string.dialog_message_creating_convo))
                    // The list without self is passed on; createRoom appends the creator itself.
                    fetchKeysAndCreateRoom(selectedUsers)
                }
            }
        }
    }

    /**
     * The branch comes from the room type encoded in vGroupId, not from createRoomType.
     */
    private fun showConversation(vGroupId: String, user: SelrofenUserInterface? = null, newConvo: Boolean = false) {
        val roomType = vGroupId.getRoomType()

        when (roomType) {
            RoomType.SECURE_ROOM, RoomType.GROUP_CONVERSATION -> {
                if (dashboardListPresenter != null) {
                    dashboardListPresenter?.showConversation(vGroupId, newConvo = newConvo)
                } else {
                    ConversationActivity.startConvo(activity!!, vGroupId, null, newConvo)
                    activity?.finish()
                }
            }
            RoomType.PRIVATE_CHAT -> {
                if (dashboardListPresenter != null) {
                    // With a presenter, the private chat is resolved through a callback and shown
                    // in the dashboard instead of finishing the activity.
                    ConversationActivity.startConvoCallback(activity!!, user!!) {
                        dashboardListPresenter?.showConversation(it)
                    }
                    return
                }

                ConversationActivity.startConvo(activity!!, user!!)
                activity?.finish()
            }
            else -> Timber.e("Don't know how to show the conversation: $vGroupId")
        }
    }

    fun exitScreen() {
        // Both a presenter and a tablet layout are needed to close the flow in place; otherwise
        // the app returns to the dashboard.
        if (dashboardListPresenter != null && isTablet()) {
            dashboardListPresenter?.closeCreateConversationFlow()
        } else {
            SelrofenEnterpriseUtil.returnToDashboard(activity)
        }
    }

    private fun fetchKeysAndCreateRoom(selectedUsers: List<SelrofenUserInterface>) {
        Timber.i("Fetching keys before creating room")
        // Keys are fetched on the io scheduler and the result is handled on the main thread. The
        // subscription belongs to this fragment and is disposed in onDestroy.
        fetchKeysDisposable = Observable.just(selectedUsers)
            .subscribeOn(Schedulers.io())
            .map {
                // Runs on the io thread; only its result crosses to the main thread.
                SelrofenEnterpriseUtil.fetchUserKeys(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { validateResult ->
                if (validateResult.isSuccess) {
                    Timber.i("Fetched keys, creating room")
                    createRoom(selectedUsers)
                } else {
                    Timber.e("Failed to fetch keys for users")
                    dismissProgressDialog()

                    val notMigratedUsers = StringBuilder()
                    var notMigratedError = false
                    // errorCodes maps user ids to codes; only NOT_MIGRATED entries are named in
                    // the message.
                    validateResult.errorCodes.forEach { (uid, code) ->
                        if (code.value == NOT_MIGRATED) {
                            notMigratedError = true
                            // Every uid with this code is expected to have an entry in users, or
                            // !! throws.
                            notMigratedUsers.append("${validateResult.users[uid]!!.userAlias}, ")
                        }
                    }

                    // Remove trailing comma and space
                    if (notMigratedUsers.isNotEmpty()) {
                        // Example: "ann, bob, " has its last comma at index 8, so deleting from 8
                        // to the length of 10 leaves "ann, bob".
                        notMigratedUsers.delete(notMigratedUsers.lastIndexOf(","), notMigratedUsers.length)
                    }

                    // Users who are not migrated get a message naming them; every other failure
                    // gets the generic error.
                    if (notMigratedError) {
                        showAlert(
                            title = getString(R.string.dialog_title_error),
                            message = getString(R.string.room_create_error_not_migrated, notMigratedUsers.toString())
                        )
                    } else {
                        showAlert(
                            title = getString(R.string.dialog_title_error),
                            message = getString(R.string.room_create_error)
                        )
                    }
                }
            }
    }

    private fun createRoom(selectedUsers: List<SelrofenUserInterface>) {
        Timber.i("Creating room")

        // A private chat with more than one member is promoted to a group before roles and the
        // operation are built.
        if (createRoomType == RoomType.PRIVATE_CHAT && selectedUsers.size > 1) {
            createRoomType = RoomType.GROUP_CONVERSATION
        }

        // members aren't moderators if a user is creating a room that isn't private or group
        val role = if (createRoomType == RoomType.SECURE_ROOM) Role.MEMBER else Role.MASTER
        val addedUsers = ArrayList<SelrofenConvoUser>()
        for (user in selectedUsers) {
            // Every selected user gets the same role; only the creator is set separately.
            addedUsers.add(SelrofenConvoUser(user.serverIdHash, null, role, user.userSigningKey))
        }

        // Self is appended last; the lists passed in here do not already contain the creator.
        val currentUser = SelrofenUser.getSelfUser()
        // creator of the room is a moderator. They can always edit or delete the room
        addedUsers.add(SelrofenConvoUser(currentUser.serverIdHash, null, Role.MASTER, currentUser.userSigningKey))

        val roomOpBuilder = RoomOperation.Builder()
            .setOperation(SecureRoomManager.Operation.CREATE_ROOM)
            .setName(createRoomName)
            .setDescription(createRoomDescription)
            .setTtl(createRoomTTL)
            .setBor(createRoomBOR)
            .setRoomType(createRoomType)
            .setUsers(addedUsers)
        // Returns without a result; success or failure arrives later through
        // onSecureRoomServiceEvent.
        secureRoomManager.processRoomOperationEvent(roomOpBuilder.build())

        if (createRoomType == RoomType.SECURE_ROOM) {
            // The analytics event follows the final room type after any promotion above.
            SelrofenAnalytics.logEvent(getString(R.string.countly_create_room))
        } else {
            SelrofenAnalytics.logEvent(getString(R.string.countly_start_conversation))
        }
    }

    @Subscribe
    fun onSecureRoomServiceEvent(event: SecureRoomManager.Event) {
        // Only CREATE_ROOM upload events are handled. They are not matched to this fragment's own
        // request, so any such event while started triggers this.
        if (event.roomOperation.operation == Operation.CREATE_ROOM && event.roomOperation.isUpload) {
            // Posted to the UI thread because the dialog and navigation calls below need it;
            // requireActivity throws if the fragment is detached.
            requireActivity().runOnUiThread {
                dismissProgressDialog()

                if (event.success) {
                    val message = event.message
                    // newConvo is true only here, for a conversation just created.
                    showConversation(message.vGroupId, newConvo = true)
                } else {
                    showAlert(
                        title = getString(R.string.dialog_title_error),
                        message = getString(R.string.error_there_was_a_problem_creating_the_room),
                        modal = true,
                        positiveText = getString(android.R.string.ok),
                        positiveListener = DialogInterface.OnClickListener { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            // On failure the message from the event is deleted before leaving the
                            // flow.
                            event.message?.delete()
                            exitScreen()
                        }
                    )
                }
            }
        }
    }

    /**
     * Moderator selection is not used in this flow.
     */
    override fun onModeratorsSelected(selectedModerators: ArrayList<SelrofenConvoUser>) { }

    override fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
        // Forwards the dismissal to every child of either base type so the visible picker can
        // refresh.
        for (fragment in childFragmentManager.fragments) {
            if (fragment is BaseFragment) {
                fragment.onProfileDialogDismissed(changeMade, serverIDHash)
            } else if (fragment is BaseLegacyListFragment) {
                fragment.onProfileDialogDismissed(changeMade, serverIDHash)
            }
        }
    }

    companion object {
        private const val ARGS_ROOM_TYPE = "roomType"
        private const val ARGS_CONTACTS_SCREEN = "showContactScreen"

        // API error code for users whose accounts have not been migrated
        private const val NOT_MIGRATED = 51

        @JvmStatic
        fun newInstance(roomType: RoomType, showContactScreen: Boolean) =
            CreateConversationFragment().apply {
                // The room type is stored as its Int value and read back with getInt; a missing
                // contacts flag reads as false.
                arguments = bundleOf(
                    ARGS_ROOM_TYPE to roomType.value,
                    ARGS_CONTACTS_SCREEN to showContactScreen
                )
            }
    }
}
