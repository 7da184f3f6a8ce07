/*
 * Tests three rule sets through fakes built with java.lang.reflect.Proxy: the merge of two search
 * sources, SecureRoomManager's permission check on faked rooms and users, and
 * RoomHistoryPresenter's history filters fed by a faked repository and view. Each proxy answers
 * only the methods named in its handler and throws UnsupportedOperationException for any other, so
 * a new call made by the code under test fails the test instead of returning a silent default. The
 * history test points RxAndroid's main thread scheduler at a single background thread and resets
 * it afterwards.
 */
package com.selrofen.enterprise.people

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.SecureRoomManager.Operation
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenConvo.RoomType
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.chat.rooms.RoomHistoryControlModel
import com.selrofen.enterprise.chat.rooms.RoomHistoryPresenter
import com.selrofen.proto.MessageProto
import com.selrofen.proto.MessageProto.MessageBody.Control
import com.selrofen.repository.MessageRepository
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.LinkedBlockingQueue
import com.lanbetro.selrofen.SelrofenConvoUser
import com.selrofen.search.SearchResult
import com.selrofen.search.SearchResultMixer
import com.selrofen.search.SearchResultRepository
import io.reactivex.rxjava3.core.Observable
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The rules under the people jobs: how search results from several sources are merged and ranked,
 * and who may change a room (members, moderators, leaving, deleting).
 */
class PeopleRulesTest {

    /**
     * A search repository that returns the same fixed list whatever the query, either wrapped in a
     * one-item Observable by submitQuery or directly by performSearch.
     */
    private class Source(private val results: List<SearchResult>) : SearchResultRepository() {
        override fun submitQuery(query: String): Observable<List<SearchResult>> = Observable.just(results)
        override fun performSearch(query: String) = results
    }

    @Test
    fun searchKeepsOneResultPerUserHighestPriorityFirstAndTheFirstSourceOnTies() {
        // Dana, erin and bob come from the cache. Dana and erin are also in the server list, with
        // carl only there, so the merge has to choose between two copies for dana and erin.
        val cache = Source(listOf(SearchResult("dana", "d", "dana", priority = 0), SearchResult("erin", "e", "erin", priority = 1, favorite = true),
            SearchResult("bob", "b", "bob", priority = 0)))
        val server = Source(listOf(SearchResult("dana", "d", "dana", priority = 2, inNetwork = true), SearchResult("erin", "e", "erin", priority = 1),
            SearchResult("carl", "c", "carl", priority = 3)))
        // The timeout makes a stream that never emits fail after 10 seconds instead of blocking
        // blockingFirst forever.
        val results = SearchResultMixer().search("x", cache, server).timeout(10, TimeUnit.SECONDS).blockingFirst()
        // Traced by priority: carl 3, dana 2 (the server's 2 beats the cache's 0), erin 1 (a tie
        // between the sources), bob 0. That gives the order c, d, e, b.
        assertEquals(listOf("c", "d", "e", "b"), results.map { it.serverIDHash })
        // dana's higher-priority server result replaced the cached one; erin's tie kept the cached one.
        assertEquals(true, results[1].inNetwork)
        assertEquals(true, results[2].favorite)
    }

    /**
     * A user whose only answer is its id hash. Any other getter read by hasPermission throws.
     */
    private fun user(hash: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SelrofenUserInterface::class.java)) { _, method, _ ->
        if (method.name == "getServerIdHash") hash else throw UnsupportedOperationException(method.name)
    } as SelrofenUserInterface

    /** A room of [type] whose members are [roles] by id hash. */
    private fun room(type: RoomType, vararg roles: Pair<String, SelrofenConvoUser.Role>, syncing: Boolean = false): SelrofenConvoInterface {
        // getUser compares args[0] with each member's serverIDHash and returns null when nothing
        // matches, which is how "stranger" is absent from the room. getMasters returns a new
        // ArrayList of the members whose isMaster is true.
        val members = roles.map { SelrofenConvoUser(it.first, "room", it.second, null) }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SelrofenConvoInterface::class.java)) { _, method, args ->
            when (method.name) {
                "getUser" -> members.firstOrNull { it.serverIDHash == args[0] }
                "getMasters" -> ArrayList(members.filter { it.isMaster })
                "isSyncing" -> syncing
                "getRoomType" -> type
                "isSecureRoom" -> type == RoomType.SECURE_ROOM
                "isGroupConversation" -> type == RoomType.GROUP_CONVERSATION
                else -> throw UnsupportedOperationException(method.name)
            }
        } as SelrofenConvoInterface
    }

    /**
     * With removing set, the operation carries one removed member "x"; otherwise the removed list
     * is empty. That list is the only difference between adding and removing in the group test.
     */
    private fun allowed(convo: SelrofenConvoInterface?, who: String, operation: Operation, removing: Boolean = false) =
        SecureRoomManager.hasPermission(convo, user(who), SecureRoomManager.RoomOperation.Builder().setOperation(operation)
            .setRemovedUsers(if (removing) listOf(SelrofenConvoUser("x", "room", SelrofenConvoUser.Role.MEMBER, null)) else emptyList()).build())

    @Test
    fun onlyModeratorsChangeASecureRoomAndTheLastModeratorCannotLeave() {
        val master = SelrofenConvoUser.Role.MASTER
        val member = SelrofenConvoUser.Role.MEMBER
        val oneModerator = room(RoomType.SECURE_ROOM, "mod" to master, "member" to member)
        // Every one of the four operations is checked with a removal, for the moderator and for
        // the plain member of the same room.
        for (operation in listOf(Operation.CHANGE_MEMBERSHIP, Operation.CHANGE_ROLES, Operation.CHANGE_PROPERTIES, Operation.DELETE_ROOM)) {
            assertEquals("moderator $operation", true, allowed(oneModerator, "mod", operation, removing = true))
            assertEquals("member $operation", false, allowed(oneModerator, "member", operation, removing = true))
        }
        assertEquals(true, allowed(oneModerator, "member", Operation.LEAVE_ROOM))
        // The sole master of the room is refused LEAVE_ROOM. With a second master, at the next
        // line, the same user may leave.
        assertEquals(false, allowed(oneModerator, "mod", Operation.LEAVE_ROOM))
        assertEquals(true, allowed(room(RoomType.SECURE_ROOM, "mod" to master, "mod2" to master), "mod", Operation.LEAVE_ROOM))
        // Someone not in the room may do nothing, a room being recovered lets everything through.
        assertEquals(false, allowed(oneModerator, "stranger", Operation.LEAVE_ROOM))
        // A null room refuses LEAVE_ROOM, yet CREATE_ROOM below is allowed with a null room.
        assertEquals(false, allowed(null, "mod", Operation.LEAVE_ROOM))
        // Because the room is syncing, a plain member may remove someone, which the same room
        // refuses otherwise.
        assertEquals(true, allowed(room(RoomType.SECURE_ROOM, "member" to member, syncing = true), "member", Operation.CHANGE_MEMBERSHIP, removing = true))
        assertEquals(true, allowed(null, "anyone", Operation.CREATE_ROOM))
    }

    @Test
    fun groupMembersAddButNeverRemoveAndDmsAreOnlyDeleted() {
        val group = room(RoomType.GROUP_CONVERSATION, "a" to SelrofenConvoUser.Role.MEMBER, "b" to SelrofenConvoUser.Role.MEMBER)
        assertEquals(true, allowed(group, "a", Operation.CHANGE_MEMBERSHIP))
        // The same member who may add is refused as soon as the operation carries a removed user.
        assertEquals(false, allowed(group, "a", Operation.CHANGE_MEMBERSHIP, removing = true))
        assertEquals(false, allowed(group, "a", Operation.CHANGE_ROLES))
        assertEquals(true, allowed(group, "a", Operation.LEAVE_ROOM))
        assertEquals(false, allowed(group, "a", Operation.DELETE_ROOM))
        // In a private chat, DELETE_ROOM is the only one of the checked operations that passes.
        val dm = room(RoomType.PRIVATE_CHAT, "a" to SelrofenConvoUser.Role.MEMBER, "b" to SelrofenConvoUser.Role.MEMBER)
        assertEquals(true, allowed(dm, "a", Operation.DELETE_ROOM))
        assertEquals(false, allowed(dm, "a", Operation.CHANGE_MEMBERSHIP))
        assertEquals(false, allowed(dm, "a", Operation.CHANGE_PROPERTIES))
    }

    /** A stored control message of [type] whose payload is [control]. */
    private fun controlMessage(type: SelrofenMsgType, control: Control) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SelrofenMessageInterface::class.java)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "getMessageType" -> type
                "getMessagePayload" -> MessageProto.MessageBody.newBuilder().setControl(control).build().toByteArray()
                "toString" -> "$type $control"
                else -> throw UnsupportedOperationException(method.name)
            }
        } as SelrofenMessageInterface

    @Test
    fun roomHistoryFiltersKeepMemberSettingAndSavedItemChangesApart() {
        // Builds a Control update listing the changed setting identifiers. It adds one added
        // member only when added is given.
        fun update(vararg changes: Control.Settings.Identifier, added: String? = null) = Control.newBuilder()
            .setUpdate(Control.State.newBuilder().addAllChanges(changes.toList()).apply { added?.let { addAddedMembers(it) } }).build()
        val created = controlMessage(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_CREATEROOM, update(Control.Settings.Identifier.TITLE))
        val added = controlMessage(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMMEMBERS, update(added = "erin"))
        val left = controlMessage(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM, Control.newBuilder().setLeave(Control.Leave.getDefaultInstance()).build())
        val renamed = controlMessage(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS, update(Control.Settings.Identifier.TITLE))
        val moderators = controlMessage(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS, update(Control.Settings.Identifier.MASTERS))
        val saved = controlMessage(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS, update(Control.Settings.Identifier.FILEVAULT))
        // The order of this list is the order the repository emits, and the order each expected
        // list below keeps.
        val stored = listOf(created, added, left, renamed, moderators, saved)
        // Answers only getMessagesByType. It reads args[1] as the array of wanted types and emits
        // the stored messages of those types in stored order.
        val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MessageRepository::class.java)) { _, method, args ->
            if (method.name != "getMessagesByType") throw UnsupportedOperationException(method.name)
            @Suppress("UNCHECKED_CAST") val types = (args[1] as Array<SelrofenMsgType>).toList()
            Flowable.fromIterable(stored.filter { it.messageType in types })
        } as MessageRepository
        // Carries each list the view receives across threads. poll waits up to 10 seconds and
        // returns null on timeout, so assertEquals fails instead of hanging.
        val shown = LinkedBlockingQueue<List<SelrofenMessageInterface>>()
        // Records only setRoomHistoryItems, unwrapping each model to its control message. Any
        // other view call returns null.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RoomHistoryPresenter.RoomHistoryView::class.java)) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            if (method.name == "setRoomHistoryItems") shown.add((args[0] as List<RoomHistoryControlModel>).map { it.controlMessage }) else null
        } as RoomHistoryPresenter.RoomHistoryView
        // Both handlers must be set before the presenter is built, so that its main thread work
        // runs on Schedulers.single without an Android looper.
        RxAndroidPlugins.setInitMainThreadSchedulerHandler { Schedulers.single() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.single() }
        try {
            val presenter = RoomHistoryPresenter(repository).apply { attachView(view) }
            presenter.refreshRoomHistory("room")
            // The fake messages compare by identity, so this equality holds only if the presenter
            // hands back the same message objects it received.
            assertEquals(stored, shown.poll(10, TimeUnit.SECONDS))
            presenter.filterMembersRoomHistory("room")
            // The members filter keeps the added member, the leave and the MASTERS change. It
            // drops the room creation even though that is a control message.
            assertEquals(listOf(added, left, moderators), shown.poll(10, TimeUnit.SECONDS))
            presenter.filterSettingsRoomHistory("room")
            // Of the two TITLE changes, only the one in MODIFYROOMPARAMS counts as a setting.
            // FILEVAULT and MASTERS changes fall to the other filters.
            assertEquals(listOf(renamed), shown.poll(10, TimeUnit.SECONDS))
            presenter.filterSavedItemsRoomHistory("room")
            assertEquals(listOf(saved), shown.poll(10, TimeUnit.SECONDS))
        } finally {
            // Runs in finally so the replaced schedulers never leak into other tests, even when an
            // assertion fails.
            RxAndroidPlugins.reset()
        }
    }
}
