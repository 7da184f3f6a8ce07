/*
 * Drives the app's people and room screens end to end under Robolectric, with a signed-in user and
 * a server state object that the tests seed and then inspect. Each test opens real activities,
 * acts on their views as a user would, and polls with waitFor until the device's stores and the
 * server state both show the expected change. Robolectric only records work the app hands to
 * services or job services, so runStartedService and runEnqueuedWork run it at the point the test
 * needs it. setUp adds one directory account before every test, and other accounts come from
 * registerOther with keys.
 */
package com.selrofen.enterprise.people

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.protobuf.ByteString
import com.lanbetro.selrofen.SelrofenInbox
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.dashboard.SelrofenConvoModel
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.search.SearchActivity
import com.selrofen.enterprise.search.adapter.ConsolidatedSearchAdapter
import com.selrofen.proto.ConvoBackupProto
import com.selrofen.proto.MessageProto
import com.selrofen.search.SearchResult
import android.widget.EditText
import com.selrofen.enterprise.App
import com.selrofen.enterprise.convo.privatechat.PrivateChatInfoActivity
import com.selrofen.enterprise.registration.onboarding.InviteNewUsersActivity
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.convo.create.CreateConversationActivity
import com.selrofen.enterprise.settings.BlockedUsersActivity
import com.selrofen.enterprise.status.MyAccountActivity
import com.selrofen.enterprise.user.UserProfileActivity
import com.selrofen.server.ServerState
import com.selrofen.server.UserProfileFields
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.io.File
import com.selrofen.enterprise.convo.rooms.SecureRoomInfoActivity
import com.selrofen.enterprise.chat.rooms.SecureRoomInfoFragment
import android.widget.TextView
import com.selrofen.enterprise.verification.VerificationActivity
import com.selrofen.testing.shownAlert
import com.selrofen.testing.shownDialog
import com.selrofen.testing.shownTexts
import com.selrofen.testing.startConvo
import com.selrofen.testing.startedScreen
import com.selrofen.testing.idle
import com.selrofen.testing.waitFor
import com.selrofen.testing.SignedInTest

/**
 * People jobs from a signed-in app: finding another user in the directory, changing my avatar
 * from my account, blocking a user from their profile, the global search over conversations and
 * messages, inviting by email, renaming / setting the expiry from a DM's info screen, starting a DM
 * from a profile, and turning my presence off and on from my account.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class PeopleJobsTest : SignedInTest() {
    /**
     * Created anew by setUp before each test. The server map stores this same object, so tests
     * that add linked IDs to it change the account the server sees.
     */
    private lateinit var bob: ServerState.Account

    /**
     * JUnit runs this before every test, so each test starts with a newly built bob account placed
     * in the server state.
     */
    @Before
    fun setUp() {
        // A second account of the network, as the directory holds it.
        bob = ServerState.Account("b0b5hash00000000000000000000000000000000000000000000000000000000", "bob.stone",
            "", "", null, 0, fullName = "Bob Stone")
        // Keyed by usernameHash, which is the same key the tests use later for directory matches,
        // profile extras and local lookups.
        signedIn.server.state.accounts[bob.usernameHash] = bob
    }

    /** Runs the service [type] the app started, as the system would (Robolectric only records it). */
    private fun <T : android.app.Service> runStartedService(type: Class<T>) {
        // The shadow keeps every startService call of the application in a queue.
        // nextStartedService removes and returns the head of that queue, or null once it is empty.
        val app = shadowOf(signedIn.app)
        var started = app.nextStartedService
        // Drops any earlier starts of other services, so those entries are gone for later calls as
        // well. A start matches by the class name of its component.
        while (started != null && started.component?.className != type.name) started = app.nextStartedService
        // Fails the test when the queue ran out before a start of the wanted service was found.
        assertNotNull(started)
        // Builds a fresh instance from the recorded intent, so its extras reach onStartCommand.
        // The 0 is the flags argument and the 1 is the start id.
        Robolectric.buildService(type, started).create().startCommand(0, 1)
    }

    @Test
    fun directorySearchFindsAnotherUser() {
        // The two extras open the new-conversation screen for a private chat with its contact
        // screen shown. The test then expects exactly one ContactsFragment there.
        val intent = Intent(signedIn.app, CreateConversationActivity::class.java)
            .putExtra(CreateConversationActivity.EXTRA_SHOW_CONTACT_SCREEN, true)
            .putExtra(CreateConversationActivity.EXTRA_ROOM_TYPE, com.lanbetro.selrofen.SelrofenConvo.RoomType.PRIVATE_CHAT.value)
        val activity = screens.open(CreateConversationActivity::class.java, intent)
        idle()
        // Looks one level into each fragment's child manager as well as the top level, since the
        // contacts fragment may be nested. single() fails if no such fragment or several are
        // found.
        val contacts = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<ContactsFragment>().single()
        val toolbar = contacts.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        val item = toolbar.menu.findItem(R.id.search_item_contacts)
        // The search view is the menu item's action view, and it is expanded first, as a tap on
        // the icon would do. setQuery with submit false only changes the text, so the results must
        // come from the text-change path.
        item.expandActionView()
        (item.actionView as SearchView).setQuery("bob", false)
        // Matches on the server ID hash, not on a shown name. Items that are not search results
        // fall out at the as? cast.
        fun found() = contacts.adapter.data.any { (it as? SearchResult)?.serverIDHash == bob.usernameHash }
        // Polls until the asynchronous directory lookup has filled the adapter. The label appears
        // in the failure message.
        waitFor("bob in the results") { found() }
    }

    @Test
    fun dashboardContactsNetworkTabListsTheDirectory() {
        // Built and set up directly with Robolectric, then added to screens so the shared helper
        // still tracks it.
        val dashboard = Robolectric.buildActivity(com.selrofen.enterprise.dashboard.DashboardListActivity::class.java).setup().also { screens.add(it) }.get()
        // Setting the selected item id switches to the contacts tab, as a tap would.
        dashboard.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.tab_contacts
        idle()
        val contacts = dashboard.supportFragmentManager.fragments.filterIsInstance<ContactsFragment>().single()
        // Index 1 is the second tab, which the test treats as the network list. Its tab view is
        // both measured and clicked.
        val network = contacts.requireView().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs).getTabAt(1)!!.view
        // The tab lies below the dashboard's bar, where a finger reaches it.
        val appBar = dashboard.findViewById<View>(R.id.appbar)
        // getLocationInWindow fills x and y, and index 1 keeps the y. So tab and bar are the top
        // edges of the two views in window coordinates.
        val (tab, bar) = listOf(network, appBar).map { view -> IntArray(2).also { view.getLocationInWindow(it) }[1] }
        // The tab's top must not lie above the bar's bottom edge. With the bar at y 0 and height
        // 56, a tab at y 56 passes and a tab at y 40 fails.
        assertTrue("tab at $tab, bar at $bar", tab >= bar + appBar.height)
        network.performClick()
        waitFor("bob in the network list") { contacts.adapter.data.any { (it as? SearchResult)?.serverIDHash == bob.usernameHash } }
    }

    @Test
    fun myAccountAvatarReachesServer() {
        // Opens my account screen, where the avatar is changed.
        val activity = screens.open(MyAccountActivity::class.java)
        idle()
        // Writes an 8 by 8 ARGB PNG into the cache directory, so the returned URI points to a real
        // image that can be decoded.
        val image = File(signedIn.app.cacheDir, "me.png").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        // A gallery to pick from.
        val pick = com.selrofen.util.getSelectionIntent("image/*")
        // Registers an activity for the selection intent so that the pick can resolve to a
        // handler.
        shadowOf(signedIn.app.packageManager).addResolveInfoForIntent(pick,
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply {
                packageName = "com.example.gallery"; name = "Gallery" } })
        // The edit button opens an alert that lists the image sources.
        activity.findViewById<View>(R.id.editProfileImageButton).performClick()
        val dialog = shownAlert()!!
        // Clicks position 1, the second entry of the alert's list. The test relies on this entry
        // to start an activity for a result.
        dialog.listView.performItemClick(null, 1, 1)
        idle()
        // The recorded request is answered with RESULT_OK and the file's URI, as a picker would
        // return it.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        idle()
        // The upload runs in a started service, so it is run here after the result has been
        // handled.
        runStartedService(com.selrofen.networking.requests.SetUserProfileService::class.java)
        // Checks both ends: the image field in the server profile and the raw image of the stored
        // self user.
        waitFor("the avatar on the server") { signedIn.server.state.accountByName("alice.martin")!!.profile[UserProfileFields.IMAGE] != null }
        waitFor("the avatar on the self user") { SelrofenUser.getSelfUser().userImageRaw != null }
    }

    /** Bob's profile screen (as the directory or a chat opens it) with its row [row] tapped. */
    private fun tapOnBobsProfile(row: Int): UserProfileActivity {
        // The profile screen reads which account to show from the userHash extra.
        val intent = Intent(signedIn.app, UserProfileActivity::class.java).putExtra("userHash", bob.usernameHash)
        val profile = screens.open(UserProfileActivity::class.java, intent)
        idle()
        // Clicks the given row on the opened screen. Callers then handle the dialog or screen that
        // the row starts.
        profile.findViewById<View>(row).performClick()
        return profile
    }

    @Test
    fun blockingFromProfileFillsBlockListAndUnblockingUndoesIt() {
        // Saves bob locally first, so the profile has a stored user whose blocked flag can change.
        SelrofenUser.createUserFromInfo(bob.usernameHash, bob.username)!!.save()
        tapOnBobsProfile(R.id.blockLayout)
        shownAlert()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Reads the user back from storage, so the flag must have been saved and not only shown.
        assertTrue(SelrofenUser.getUserWithServerIDHash(bob.usernameHash)!!.isBlocked)
        val alice = signedIn.server.state.accountByName("alice.martin")!!
        // The block also makes the app upload the contact backup to the server account.
        waitFor("the contact backup on the server") { alice.contactBackup != null }
        val blocked = screens.open(BlockedUsersActivity::class.java)
        idle()
        val list = blocked.findViewById<RecyclerView>(R.id.blockedUsersList)
        assertNotNull(list)
        // An adapter that is not attached yet counts as zero rows, so the poll simply continues.
        waitFor("bob in the block list") { (list.adapter?.itemCount ?: 0) > 0 }
        // Unblocking from the profile undoes it in the backup.
        fun bobBlockedInBackup() = com.selrofen.proto.ContactBackupProto.ContactBackup.parseFrom(
            com.lanbetro.selrofen.SelrofenSession.activeSessionDecodeUserBackup(alice.contactBackup!!))
            .contactsList.single { it.idHash == bob.usernameHash }.blocked
        // The helper decodes the backup on every call, because the server account object is
        // updated in place. single() fails if the backup lacks bob's entry or lists it twice.
        assertTrue(bobBlockedInBackup())
        // The same row acts as a toggle. Tapped again and confirmed on a blocked user, it
        // unblocks.
        tapOnBobsProfile(R.id.blockLayout)
        shownAlert()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls the server backup rather than local storage, so the unblock has to reach the
        // server.
        waitFor("the unblock in the contact backup") { !bobBlockedInBackup() }
    }

    @Test
    fun globalSearchFindsConversationAndMessage() {
        val bobUser = SelrofenUser.createUserFromInfo(bob.usernameHash, bob.username)!!
        bobUser.save()
        // startConvo returns the private chat's vGroupID, and the message below is stored under
        // it.
        val vGroupID = startConvo(bobUser)
        // A message from bob, stored as the app stores a restored one.
        val body = MessageProto.MessageBody.newBuilder()
            .setText(MessageProto.MessageBody.Text.newBuilder().setText("Lunch at noon?")).build()
        // The sender is the account hash as UTF-8 bytes, and the content is the serialized body.
        // The timestamp is the current millisecond clock multiplied by 1000.
        val backup = ConvoBackupProto.ConvoBackup.Message.newBuilder().setIdentifier("m1")
            .setUserSender(ByteString.copyFromUtf8(bob.usernameHash)).setMessageType(SelrofenMsgType.SELROFEN_MSGTYPE_TXT.value)
            .setTimestamp(System.currentTimeMillis() * 1000).setContent(body.toByteString()).build()
        // save() reports success as a Boolean. A failed insert therefore stops the test here
        // instead of ending as a search timeout.
        assertTrue(SelrofenInbox(vGroupID, backup, Long.MAX_VALUE).save())

        val activity = screens.open(SearchActivity::class.java)
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.results_list)
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // The search field is the action view of the toolbar's search item.
        val search = toolbar.menu.findItem(R.id.menu_search).actionView as SearchView
        // Reads the adapter on each call, because every search replaces its data.
        fun results() = (list.adapter as ConsolidatedSearchAdapter).data
        // The query is in lower case while the stored text starts with a capital, so this step
        // expects the message search to ignore case.
        search.setQuery("lunch", false)
        waitFor("the message among the results") { results().any { (it as? MessageModel)?.messageID == "m1" } }
        // The second query finds the chat by the other member's name. The chat is matched by its
        // vGroupID among the conversation models.
        search.setQuery("bob", false)
        waitFor("the conversation among the results") { results().any { (it as? SelrofenConvoModel)?.vGroupID == vGroupID } }
    }
    @Test
    fun inviteByEmailReachesServer() {
        val activity = screens.open(InviteNewUsersActivity::class.java)
        idle()
        // Choosing the email option shows the address input used next.
        activity.findViewById<View>(R.id.emailLayout).performClick()
        idle()
        activity.findViewById<EditText>(R.id.emailInput).setText("carol@example.com")
        activity.findViewById<View>(R.id.inviteButton).performClick()
        // The server keeps invitations as a map from address to the inviter's username hash. The
        // entry must point at the signed-in account.
        waitFor("the invitation on the server") { signedIn.server.state.invitations["carol@example.com"] == signedIn.server.state.accountByName("alice.martin")!!.usernameHash }
    }

    /**
     * Runs the work the app enqueued for the job service [type], as the system's job scheduler
     * would (Robolectric only records the job, and JobIntentService keeps the scheduler of the
     * first test's application for later ones).
     */
    private fun <T : androidx.core.app.JobIntentService> runEnqueuedWork(type: Class<T>) {
        // A fresh instance is built and created. The enqueued intent itself is never used, so the
        // work must not depend on its extras.
        val service = Robolectric.buildService(type).create().get()
        // onHandleWork is protected, hence the reflection. getDeclaredMethod finds it only when
        // the given class itself declares the override, and throws otherwise.
        type.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            .invoke(service, Intent(signedIn.app, type))
    }

    @Test
    fun dmInfoRenamesAndSetsExpiry() {
        val bobUser = SelrofenUser.createUserFromInfo(bob.usernameHash, bob.username)!!
        bobUser.save()
        val vGroupID = startConvo(bobUser)
        // The info screen reads its conversation from the vGroupID extra.
        val intent = Intent(signedIn.app, PrivateChatInfoActivity::class.java).putExtra("vGroupID", vGroupID)
        val activity = screens.open(PrivateChatInfoActivity::class.java, intent)
        idle()
        // Rename: a custom name for bob, kept in the contact backup on the server.
        activity.findViewById<View>(R.id.editUsernameButton).performClick()
        val rename = shownAlert()!!
        // Types the new name into the rename dialog's input, then confirms with the positive
        // button.
        rename.findViewById<EditText>(R.id.dialog_text_input_box)!!.setText("Bobby")
        rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Reads the custom name from the stored user, so it must have been saved locally.
        assertEquals("Bobby", SelrofenUser.getUserWithServerIDHash(bob.usernameHash)!!.customName)
        val alice = signedIn.server.state.accountByName("alice.martin")!!
        waitFor("the contact backup on the server") { alice.contactBackup != null }
        // Expiry: the first option of the sheet, kept in the conversation backup on the server.
        activity.findViewById<View>(R.id.expirationEditLayout).performClick()
        idle()
        // The !! fails the test when shownDialog finds no bottom sheet dialog.
        val sheet = shownDialog { it is com.google.android.material.bottomsheet.BottomSheetDialog }!!
        // The option rows are the children of the first view inside the sheet's design container.
        val options = sheet.findViewById<android.view.ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)!!
            .getChildAt(0) as android.view.ViewGroup
        // Child 0 is the first option.
        options.getChildAt(0).performClick()
        idle()
        // The ttl is read from the conversation repository. Any positive value passes, since the
        // exact duration is not checked.
        val ttl = App.appContext.convoRepository.get(vGroupID)!!.ttl
        assertTrue(ttl > 0)
        // Clearing the stored backup means the non-null value read later can only come from the
        // upload run next.
        alice.convoBackup = null
        // The conversation backup upload is a job service, so it is run here by hand.
        runEnqueuedWork(com.lanbetro.networking.requests.SetConvoBackupService::class.java)
        // The backup is deciphered with the active session's crypto context before it is parsed.
        val context = com.lanbetro.selrofen.SelrofenSession.getActiveSession()!!.cryptoContext
        val backup = ConvoBackupProto.ConvoBackup.parseFrom(
            com.selrofen.sdk.SelrofenCryptoExtensions.decipherRemote(context, alice.convoBackup!!))
        // The uploaded settings must carry the same ttl the repository holds. single() needs
        // exactly one entry for this chat.
        assertEquals(ttl, backup.convosList.single { it.vGroupID == vGroupID }.settings.ttl)
    }


    /** Registers another account with keys, made by the app's own registration classes as its device would. */
    private fun registerOther(username: String): String {
        // The account's hash is read back from the server state, and the !! fails if registration
        // left no account under that name.
        signedIn.registerOther(username)
        return signedIn.server.state.accountByName(username)!!.usernameHash
    }

    /** [username]'s account with keys on the server ([registerOther]), saved on the device as a contact. */
    private fun savedContact(username: String): SelrofenUser = SelrofenUser.createUserFromInfo(registerOther(username), username)!!.apply { save() }

    @Test
    fun verifyingUserMarksVerified() {
        // The saved contact's serverIdHash is used both for the screen's extra and for the later
        // lookup.
        val danaHash = savedContact("dana.price").serverIdHash
        val intent = Intent(signedIn.app, VerificationActivity::class.java).putExtra("userHash", danaHash)
        val activity = screens.open(VerificationActivity::class.java, intent)
        // The screen fetches her signing key from the server and shows the code to compare.
        val code = activity.findViewById<TextView>(R.id.verificationCode)
        // The code is only usable once it is both visible and non-empty, which happens after the
        // key fetch returns.
        waitFor("the verification code") { code.visibility == View.VISIBLE && code.text.isNotEmpty() }
        activity.findViewById<View>(R.id.verifyButton).performClick()
        // Reads isVerified from storage, so the verification must have been saved.
        waitFor("dana verified") { SelrofenUser.getUserWithServerIDHash(danaHash)!!.isVerified }
    }

    /** A room "Team" with [members], made from the new-room screen; its vGroupID. */
    private fun createRoom(vararg members: SelrofenUser): String {
        // Opens the new-conversation screen with the secure room type and without the
        // contact-screen extra.
        val create = screens.open(CreateConversationActivity::class.java, Intent(signedIn.app, CreateConversationActivity::class.java)
            .putExtra(CreateConversationActivity.EXTRA_ROOM_TYPE, com.lanbetro.selrofen.SelrofenConvo.RoomType.SECURE_ROOM.value))
        idle()
        // The name is set before the members are handed over. After that the test only waits for
        // the chat screen.
        create.findViewById<EditText>(R.id.roomName).setText("Team")
        // Passes the members straight to the fragment's selection callback instead of ticking rows
        // in a list.
        create.supportFragmentManager.fragments.filterIsInstance<com.selrofen.enterprise.chat.create.CreateConversationFragment>()
            .single().onContactsSelected(members.toList())
        var vGroupID: String? = null
        waitFor("the room") {
            // The elvis keeps an ID that an earlier poll found, in case a later poll gets null.
            // The loop ends once a ConversationActivity start has carried a vGroupID.
            vGroupID = startedScreen(create, com.selrofen.enterprise.chat.ConversationActivity::class.java)?.getStringExtra("vGroupID") ?: vGroupID
            vGroupID != null
        }
        // Non-null here, since the predicate only returned true after setting it.
        return vGroupID!!
    }

    /** The room info screen of [vGroupID], as the room's menu opens it. */
    private fun openRoomInfo(vGroupID: String): SecureRoomInfoActivity {
        // Opens the screen with the room's vGroupID extra, then idles so the member list can load.
        val info = screens.open(SecureRoomInfoActivity::class.java, Intent(signedIn.app, SecureRoomInfoActivity::class.java).putExtra("vGroupID", vGroupID))
        idle()
        return info
    }

    /** Long-presses the member row showing [alias] in the room info's member list and picks the sheet's option [option]. */
    private fun memberOption(info: Activity, alias: String, option: Int) {
        waitFor("$alias's row") {
            // Looked up again on every poll, since the members fragment may not be in place at the
            // first one.
            val list = info.findViewById<View>(R.id.roomMembersFragmentContainer).findViewById<RecyclerView>(R.id.membersList)
            // Measuring and laying the list out into a 1000 by 2000 box lets the RecyclerView bind
            // its rows, so childCount reflects them.
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            val row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.contactAlias)?.text?.toString() == alias }
            // performLongClick returns whether the press was handled. A missing row gives false,
            // so the poll tries again.
            row?.performLongClick() ?: false
        }
        val sheet = shownDialog { it is com.google.android.material.bottomsheet.BottomSheetDialog }!!
        // The option rows are the children of the first view inside the sheet's design container.
        val options = sheet.findViewById<android.view.ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0) as android.view.ViewGroup
        // Options are matched by title text from the string resource, so their order does not
        // matter. single() fails if no row or several rows carry that title.
        val text = signedIn.app.getString(option)
        (0 until options.childCount).map { options.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.titleTextView)?.text?.toString() == text }.performClick()
        idle()
    }

    @Test
    fun roomInfoRemovesMemberAndLeaves() {
        val dana = savedContact("dana.price")
        val erin = savedContact("erin.fox")
        // Both hashes are kept for the server and device checks that follow.
        val (danaHash, erinHash) = dana.serverIdHash to erin.serverIdHash
        val vGroupID = createRoom(dana, erin)
        val server = signedIn.server.state
        // Without the room the member list is null, and null is not true, so the poll continues.
        waitFor("the room on the server") { server.conversations[vGroupID]?.containsAll(listOf(danaHash, erinHash)) == true }
        val info = openRoomInfo(vGroupID)
        // Removing erin: a membership change control message to the room (erin's device gets it too).
        memberOption(info, "erin.fox", R.string.room_member_bottom_sheet_remove_from_room)
        // Returns null when the conversation is not found, which fails both the == false and the
        // == true comparisons.
        fun inRoomOnDevice(hash: String) = com.lanbetro.selrofen.SelrofenConvo.getSelrofenConvoWithVGroupID(vGroupID)?.allUsers?.any { it.serverIDHash == hash }
        // All must hold at once: erin gone on the device, dana still there, and a member-change
        // control message queued on at least one of erin's server devices.
        waitFor("erin out of the room on the device and told through the server") {
            inRoomOnDevice(erinHash) == false && inRoomOnDevice(danaHash) == true &&
                server.accountByName("erin.fox")!!.devices.any { d -> d.queue.any { it.vGroupID == vGroupID &&
                    it.messageType == com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMMEMBERS.value } }
        }
        // Leaving: the sole moderator first makes dana a moderator, then leaves from room info.
        memberOption(info, "dana.price", R.string.room_member_bottom_sheet_make_moderator)
        // isMaster on dana's stored membership is the moderator flag, and the test waits for it
        // before leaving.
        waitFor("dana a moderator") {
            com.lanbetro.selrofen.SelrofenConvo.getSelrofenConvoWithVGroupID(vGroupID)?.getUser(danaHash)?.isMaster == true
        }
        val leave = info.findViewById<View>(R.id.leaveRoomButton)
        // The button's visibility is polled, because the test waits for the role change before it
        // can leave.
        waitFor("the leave button") { leave.visibility == View.VISIBLE }
        leave.performClick()
        idle()
        // The warning is an AlertDialogFragment tagged with its class's simple name. Its dialog's
        // positive button confirms the leave.
        val confirm = (info as androidx.fragment.app.FragmentActivity).supportFragmentManager
            .findFragmentByTag(com.selrofen.enterprise.base.dialog.AlertDialogFragment::class.java.simpleName) as androidx.fragment.app.DialogFragment
        (confirm.dialog as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val aliceHash = server.accountByName("alice.martin")!!.usernameHash
        // The server entry must still exist, with dana and without alice. The !! is only reached
        // after the first clause has found the entry, because && stops at a false.
        waitFor("alice out of the room on the server and the room gone from the device") {
            server.conversations[vGroupID]?.contains(aliceHash) == false && server.conversations[vGroupID]!!.contains(danaHash) &&
                com.lanbetro.selrofen.SelrofenConvo.getSelrofenConvoWithVGroupID(vGroupID) == null &&
                App.appContext.convoRepository.get(vGroupID) == null
        }
    }

    @Test
    fun roomInfoAddsMemberOnServer() {
        val dana = savedContact("dana.price")
        val erin = savedContact("erin.fox")
        // The room starts with dana alone, so erin is the member added below.
        val vGroupID = createRoom(dana)
        // Room info: the add-members icon opens the picker (its button says Add, as on Add moderators), erin is picked.
        val info = openRoomInfo(vGroupID)
        info.findViewById<View>(R.id.addMembersIcon).performClick()
        idle()
        // single() requires exactly one room info fragment in the activity's manager.
        val fragment = info.supportFragmentManager.fragments.filterIsInstance<SecureRoomInfoFragment>().single()
        // The picker is expected in the info fragment's parent manager, not among its own
        // children.
        assertTrue(fragment.parentFragmentManager.fragments.any { it is com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment })
        // The picker's action label must be the plain Add string.
        assertEquals(signedIn.app.getString(R.string.button_add), info.findViewById<TextView>(R.id.addMembersText).text.toString())
        // Hands erin to the info fragment's selection callback, as the picker would on Add.
        fragment.onContactsSelected(listOf(erin))
        waitFor("erin in the room on the server") { signedIn.server.state.conversations[vGroupID]!!.contains(erin.serverIdHash) }
        waitFor("erin in the room on the device") {
            // Each repository member wraps a user, whose hash is compared here.
            App.appContext.convoRepository.get(vGroupID)!!.allUsers.any { it.user.serverIdHash == erin.serverIdHash }
        }
    }

    @Test
    fun profileStartsDm() {
        // The profile needs a saved local user to start the chat with.
        SelrofenUser.createUserFromInfo(bob.usernameHash, bob.username)!!.save()
        val profile = tapOnBobsProfile(R.id.startConvoLayout)
        // Keeps a match once found, so that later polls returning null do not lose it.
        var started: Intent? = null
        // (Other screens may be started first: a screen started over a second after the login asks for the
        // server login again, as Robolectric's boot clock stands still; see startedScreen.)
        waitFor("the conversation screen") { started = started ?: startedScreen(profile, com.selrofen.enterprise.chat.ConversationActivity::class.java); started != null }
        // The started intent carries the new chat's vGroupID.
        val vGroupID = started!!.getStringExtra("vGroupID")!!
        // The started chat must have the ID that getVGroupIDForUser gives for this user and the
        // private chat type.
        assertEquals(com.lanbetro.selrofen.SelrofenConvo.getVGroupIDForUser(SelrofenUser.getUserWithServerIDHash(bob.usernameHash) as SelrofenUser,
            com.lanbetro.selrofen.SelrofenConvo.RoomType.PRIVATE_CHAT), vGroupID)
        // The chat must also be stored in the repository, not only opened.
        assertNotNull(App.appContext.convoRepository.get(vGroupID))
    }

    @Test
    fun myAccountTurnsPresenceOffAndOnOnServer() {
        val alice = signedIn.server.state.accountByName("alice.martin")!!
        // The presence the app sends once the switchboard connects.
        waitFor("the first presence on the server") { App.appContext.switchboard.isConnected() && alice.presence != null }
        val activity = screens.open(MyAccountActivity::class.java)
        idle()
        val row = activity.findViewById<View>(R.id.showMyStatusLayout)
        // The row acts as a toggle. The first tap must set DISABLED on the server and the second
        // must set ACTIVE.
        row.performClick()
        waitFor("presence off on the server") { alice.presence == com.selrofen.proto.SwitchboardProto.SwitchboardMessage.Presence.Status.DISABLED }
        row.performClick()
        waitFor("presence on on the server") { alice.presence == com.selrofen.proto.SwitchboardProto.SwitchboardMessage.Presence.Status.ACTIVE }
    }

    @Test
    fun contactFinderFindsUserByPhoneNumber() {
        // The registered account's hash is what identifies him in the results.
        val frankHash = registerOther("frank.lee")
        // Frank linked his mobile number to his account (as linkExternalID.php keeps it).
        signedIn.server.state.accountByName("frank.lee")!!.externalIDs.add(com.google.gson.JsonObject().apply {
            addProperty("linkID", FRANK_PHONE); addProperty("type", "1"); addProperty("active", "1") })
        val intent = Intent(signedIn.app, CreateConversationActivity::class.java)
            .putExtra(CreateConversationActivity.EXTRA_SHOW_CONTACT_SCREEN, true)
            .putExtra(CreateConversationActivity.EXTRA_ROOM_TYPE, com.lanbetro.selrofen.SelrofenConvo.RoomType.PRIVATE_CHAT.value)
        val activity = screens.open(CreateConversationActivity::class.java, intent)
        idle()
        val contacts = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<ContactsFragment>().single()
        // A phone number typed and submitted in the contacts search is looked up with the contact finder. The typed
        // text's directory search answers too: its list, if it comes after the finder's answer, is shown without
        // him, and the user submits the number again.
        val item = contacts.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.search_item_contacts)
        item.expandActionView()
        val search = item.actionView as SearchView
        // Typing without submitting starts the directory search for the text.
        search.setQuery(FRANK_PHONE, false)
        fun shown() = contacts.adapter.data.any { (it as? SearchResult)?.serverIDHash == frankHash }
        // On each failed poll the number is submitted again and the contact search service that
        // the submit started is run. If no such start was recorded, runStartedService fails the
        // test.
        waitFor("frank found by his number") {
            if (!shown()) {
                search.setQuery(FRANK_PHONE, true)
                runStartedService(com.lanbetro.networking.requests.SearchContactService::class.java)
                // Gives the service's answer time to reach the list before the next check.
                idle(1000)
            }
            // Success also needs the lookup to have stored him as a local user.
            shown() && SelrofenUser.getUserWithServerIDHash(frankHash) != null
        }
    }

    @Test
    fun unverifiedUserBannerLeadsToVerification() {
        val dana = savedContact("dana.price")
        val danaHash = dana.serverIdHash
        // The banner is looked for in this private chat.
        val vGroupID = startConvo(dana)
        // The app validates her keys (as before a first message) and keeps her signing key.
        com.lanbetro.selrofen.SelrofenUserValidator(arrayOf(dana), null, true, true, true).let {
            it.processServerResponse(it.makeServerCall(0).body()!!.bytes()) }
        // Her account was reset (a new signing key): the server's status says so and the app marks her failed.
        signedIn.server.state.account(danaHash)!!.publicSigningKey = signedIn.server.state.account(registerOther("dana.new"))!!.publicSigningKey
        var refreshed = false
        // The callback only sets the flag that the next wait polls.
        App.appContext.sessionManager.activeSession!!.userStatusManager.refreshUsers(
            listOf(SelrofenUser.getUserWithServerIDHash(danaHash)!!), false, true) { refreshed = true }
        waitFor("her status refreshed") { refreshed }
        // isFailed is the stored result of the key mismatch.
        assertTrue(SelrofenUser.getUserWithServerIDHash(danaHash)!!.isFailed)
        val chat = screens.open(com.selrofen.enterprise.chat.ConversationActivity::class.java, com.selrofen.enterprise.chat.ConversationActivity.intentFor(signedIn.app, vGroupID))
        val verifyText = signedIn.app.getString(R.string.button_verify)
        var verify: android.widget.Button? = null
        // Counts only when the primary button is shown with the verify label and the title is the
        // unverified-user header.
        waitFor("the unverified user banner") {
            verify = chat.findViewById<android.widget.Button>(R.id.primaryButton)
            verify?.isShown == true && verify!!.text.toString() == verifyText &&
                chat.findViewById<TextView>(R.id.titleText)?.text?.toString() == signedIn.app.getString(R.string.header_unverified_banner)
        }
        verify!!.performClick()
        // The click must have started the verification screen, and its userHash extra must name
        // dana.
        val started = startedScreen(chat, VerificationActivity::class.java)!!
        assertEquals(danaHash, started.getStringExtra("userHash"))
        // The verification screen it opens resolves her.
        val verification = screens.open(VerificationActivity::class.java, started)
        val code = verification.findViewById<TextView>(R.id.verificationCode)
        waitFor("the verification code") { code.visibility == View.VISIBLE && code.text.isNotEmpty() }
        verification.findViewById<View>(R.id.verifyButton).performClick()
        // Verifying must both set the verified flag and clear the failed mark.
        waitFor("dana verified") { SelrofenUser.getUserWithServerIDHash(danaHash)!!.let { it.isVerified && !it.isFailed } }
    }

    @Test
    fun memberStatusBannerLeadsToAcceptingTheChange() {
        val danaHash = registerOther("dana.price")
        val vGroupID = createRoom(SelrofenUser.createUserFromInfo(danaHash, "dana.price")!!.apply { save() })
        // The administrator suspends dana; the room alice moderates, opened, finds the change and keeps it pending.
        signedIn.server.state.accountByName("dana.price")!!.suspended = true
        val chat = screens.open(com.selrofen.enterprise.chat.ConversationActivity::class.java, com.selrofen.enterprise.chat.ConversationActivity.intentFor(signedIn.app, vGroupID))
        val title = signedIn.app.getString(R.string.header_user_status_changed_banner)
        // The title must be shown and carry the status-changed header text.
        waitFor("the member-status banner") { chat.findViewById<TextView>(R.id.titleText)?.let { it.isShown && it.text.toString() == title } == true }
        // Walks up from the click text, starting with itself, to the nearest view with a click
        // listener, and clicks that view. first() throws if none has a listener.
        chat.findViewById<View>(R.id.clickText).let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        idle()
        // Opens the management screen from the intent the banner started. The !! fails if nothing
        // was started.
        val screen = screens.open(com.selrofen.enterprise.status.UserStatusManagementActivity::class.java,
            startedScreen(chat, com.selrofen.enterprise.status.UserStatusManagementActivity::class.java)!!)
        val list = screen.findViewById<RecyclerView>(R.id.statusList)
        // Lays out the list on each call so that the rows exist.
        fun rows(): List<List<String>> {
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            // Returns each row's shown texts in row order, one list per row.
            return (0 until list.childCount).map { shownTexts(list.getChildAt(it)) }
        }
        // Her row, under the pending changes, accepted: she is shown among the room's inactive users.
        waitFor("dana's pending change") { rows().any { "dana.price" in it && screen.getString(R.string.button_confirm) in it } }
        (0 until list.childCount).map { list.getChildAt(it) }.single { "dana.price" in shownTexts(it) }.findViewById<View>(R.id.confirmButton).performClick()
        // After the confirm, the first row's first text must be the inactive-users header and the
        // second row must hold dana. No row may still show a confirm label, and the stored user
        // must be inactive and hidden.
        waitFor("dana shown inactive") {
            val shown = rows()
            shown[0][0] == screen.getString(R.string.user_management_header_inactive_users) && "dana.price" in shown[1] &&
                shown.none { screen.getString(R.string.button_confirm) in it } &&
                SelrofenUser.getUserWithServerIDHash(danaHash)!!.let { !it.isActive && it.isHidden }
        }
    }

    /** The phone's contacts provider as the test fills it: phone rows and e-mail rows, each a map of column to value. */
    class PhoneBook : android.content.ContentProvider() {
        /**
         * Rows for phone queries. Each map takes column names to values, and values may be null.
         */
        val phones = ArrayList<Map<String, String?>>()
        /**
         * Rows for queries whose URI starts with the email content URI.
         */
        val emails = ArrayList<Map<String, String?>>()
        /**
         * Returns true, so the provider counts as created.
         */
        override fun onCreate() = true
        /**
         * Answers contacts queries from the two lists the test fills.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): android.database.Cursor {
            // Picks email rows by URI prefix and phone rows for every other URI. Selection,
            // arguments and sort order are ignored, so every row of the chosen list comes back.
            val rows = if (uri.toString().startsWith(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) emails else phones
            // The cursor has exactly the requested columns, and a column that a row lacks gets
            // null. A null projection throws at the !!.
            return android.database.MatrixCursor(projection!!).apply { rows.forEach { row -> addRow(projection.map { row[it] }) } }
        }
        /**
         * Reports no type.
         */
        override fun getType(uri: Uri): String? = null
        /**
         * Insert stores nothing and returns null.
         */
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        /**
         * Delete removes nothing and reports zero rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        /**
         * Update changes nothing and reports zero rows.
         */
        override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun contactFinderMatchesPhoneContactAfterFirstLogin() {
        // Bob linked his mobile number to his account; the phone book holds him under it, as typed.
        bob.externalIDs.add(com.google.gson.JsonObject().apply {
            // The linked number and the phone book entry are written in different formats, so the
            // match depends on how the finder compares numbers.
            addProperty("linkID", "+15551230000"); addProperty("type", "1"); addProperty("active", "1") })
        // Creating the provider with the contacts authority makes the app's resolver queries for
        // contacts reach this phone book.
        Robolectric.buildContentProvider(PhoneBook::class.java).create(android.content.pm.ProviderInfo().apply {
            authority = android.provider.ContactsContract.AUTHORITY }).get().phones.add(mapOf(
            android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID to "7",
            android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME to "Bob at work",
            android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER to "(555) 123-0000"))
        // The registration screen's first login, without the contacts permission: the contact finder is offered.
        val controller = Robolectric.buildActivity(com.selrofen.enterprise.registration.RegistrationActivity::class.java).setup()
        screens.add(controller)
        val registration = controller.get()
        // Calls the screen's login with firstLogin set. Since the contacts permission is not
        // granted yet, the test expects the contact finder to follow.
        registration.login(com.selrofen.registration.LoginDetails(firstLogin = true), false)
        var finder: com.selrofen.enterprise.registration.onboarding.ContactFinderFragment? = null
        // Waits for a finder fragment that has a view. An instance whose view does not exist yet
        // is skipped.
        waitFor("the contact finder") {
            finder = registration.supportFragmentManager.fragments
                .filterIsInstance<com.selrofen.enterprise.registration.onboarding.ContactFinderFragment>().firstOrNull { it.view != null }
            finder != null
        }
        // "Find contacts": the system asks for the permission and the user allows it.
        finder!!.requireView().findViewById<View>(R.id.findContactsButton).performClick()
        // The last permission request must ask for READ_CONTACTS and nothing else.
        val request = shadowOf(registration).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        // Grants the permission in the shadow application before delivering the result, so later
        // permission checks pass too.
        shadowOf(signedIn.app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        registration.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        idle()
        // Granting the permission moves on to the dashboard.
        assertNotNull(startedScreen(registration, com.selrofen.enterprise.dashboard.DashboardListActivity::class.java))
        // The registration screen closes; the contact finder runs in the background.
        controller.pause().stop().destroy()
        runEnqueuedWork(com.selrofen.networking.requests.ContactFinderService::class.java)
        // The notification shadow is read to check what the finder posted.
        val notifications = shadowOf(signedIn.app.getSystemService(android.app.NotificationManager::class.java))
        // Needs the stored user with the account's username as alias and marked new. It also needs
        // a notification under the finder's tag and id whose text contains the phone book's
        // display name.
        waitFor("bob stored as a new contact and the contacts-found notification") {
            SelrofenUser.getUserWithServerIDHash(bob.usernameHash)?.let { it.userAlias == bob.username && it.isNew } == true &&
                notifications.getNotification("ContactFinderNotification", -50)?.extras
                    ?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.contains("Bob at work") == true
        }
    }

    @Test
    fun inviteFromPhoneContactsReachesServer() {
        // Created with the contacts authority, so the invite screen's queries reach it.
        val phoneBook = Robolectric.buildContentProvider(PhoneBook::class.java).create(android.content.pm.ProviderInfo().apply {
            authority = android.provider.ContactsContract.AUTHORITY }).get()
        // Carol has two addresses in the phone book, Dan one.
        listOf("9" to "carol@example.com", "9" to "carol@home.example", "10" to "dan@example.com").forEach { (id, email) ->
            phoneBook.emails.add(mapOf(
                android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID to id,
                android.provider.ContactsContract.CommonDataKinds.Email.DISPLAY_NAME to if (id == "9") "Carol Reed" else "Dan Hart",
                android.provider.ContactsContract.CommonDataKinds.Email.DATA1 to email)) }
        // Granted up front, so the screen can read the phone book without asking.
        shadowOf(signedIn.app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        val activity = Robolectric.buildActivity(InviteNewUsersActivity::class.java).setup().also { screens.add(it) }.get()
        idle()
        // Opens the list of phone contacts.
        activity.findViewById<View>(R.id.contactsLayout).performClick()
        idle()
        // The phone book's addresses are listed, one row each; Carol's first is ticked.
        val list = activity.findViewById<RecyclerView>(R.id.nativeContactList)
        // Lays out the list on every call and returns the row views in display order.
        fun rows(): List<View> { list.measure(0, 0); list.layout(0, 0, 1000, 2000); return (0 until list.childCount).map { list.getChildAt(it) } }
        fun ticked() = rows().map { it.findViewById<android.widget.CheckBox>(R.id.contactCheckbox).isChecked }
        // Three rows, one per email address, even though two of them share a contact.
        waitFor("the rows") { rows().size == 3 }
        rows()[0].performClick()
        // A search for her keeps the tick on that address alone.
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        (toolbar.menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("carol", false)
        // The search leaves only carol's two addresses.
        waitFor("carol's rows") { rows().size == 2 }
        // The tick survives filtering and stays on the one address.
        assertEquals(listOf(true, false), ticked())
        // Her second address ticked too: both are invited.
        rows()[1].performClick()
        activity.findViewById<View>(R.id.inviteButton).performClick()
        val alice = signedIn.server.state.accountByName("alice.martin")!!.usernameHash
        // Both addresses must map to the inviter's hash. The unticked contact is not checked.
        waitFor("the invitations on the server") { listOf("carol@example.com", "carol@home.example").all { signedIn.server.state.invitations[it] == alice } }
    }

    /** The room info screen of [vGroupID], started. */
    private fun roomInfo(vGroupID: String): SecureRoomInfoActivity =
        Robolectric.buildActivity(SecureRoomInfoActivity::class.java, Intent(signedIn.app, SecureRoomInfoActivity::class.java)
            .putExtra("vGroupID", vGroupID)).setup().also { screens.add(it) }.get().also { idle() }

    /** Confirms the warning [screen] shows in its alert dialog fragment. */
    private fun confirmAlert(screen: androidx.fragment.app.FragmentActivity) {
        // The cast throws when no fragment carries that tag, so the caller must have opened the
        // warning first.
        val confirm = screen.supportFragmentManager
            .findFragmentByTag(com.selrofen.enterprise.base.dialog.AlertDialogFragment::class.java.simpleName) as androidx.fragment.app.DialogFragment
        (confirm.dialog as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun roomInfoRemovesModerator() {
        val danaHash = registerOther("dana.price")
        // Dana becomes a room member, and her single device receives the room's control messages.
        val vGroupID = createRoom(SelrofenUser.createUserFromInfo(danaHash, "dana.price")!!.apply { save() })
        val info = roomInfo(vGroupID)
        // Null while the room or her membership cannot be found.
        fun danaModerator() = com.lanbetro.selrofen.SelrofenConvo.getSelrofenConvoWithVGroupID(vGroupID)?.getUser(danaHash)?.isMaster
        memberOption(info, "dana.price", R.string.room_member_bottom_sheet_make_moderator)
        // The member list shows her as a moderator once it is refreshed.
        waitFor("dana a moderator in the member list") {
            // Found again and laid out on every poll, so the rows reflect the refreshed list.
            val list = info.findViewById<View>(R.id.roomMembersFragmentContainer).findViewById<RecyclerView>(R.id.membersList)
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            // Needs both the stored flag and a row for her with the moderator label visible.
            danaModerator() == true && (0 until list.childCount).map { list.getChildAt(it) }.any {
                it.findViewById<TextView>(R.id.contactAlias)?.text?.toString() == "dana.price" && it.findViewById<View>(R.id.moderatorText).visibility == View.VISIBLE }
        }
        // Opens her member sheet again to remove the role.
        memberOption(info, "dana.price", R.string.room_member_bottom_sheet_remove_moderator)
        // Her only device must have at least two room-parameter control messages, one per role
        // change. single() requires exactly one device.
        waitFor("dana no longer a moderator, and told through the server") {
            danaModerator() == false && signedIn.server.state.accountByName("dana.price")!!.devices.single().queue.count { it.vGroupID == vGroupID &&
                it.messageType == com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS.value } >= 2
        }
    }

    @Test
    fun roomInfoSetsMentionsOnlyNotifications() {
        val danaHash = registerOther("dana.price")
        val vGroupID = createRoom(SelrofenUser.createUserFromInfo(danaHash, "dana.price")!!.apply { save() })
        val info = roomInfo(vGroupID)
        // A new room's switch starts unchecked.
        val switch = info.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.notificationsSwitch)
        assertTrue(!switch.isChecked)
        switch.performClick()
        // Both the stored mode and the caption must show mentions only.
        waitFor("mentions only in the room's record") {
            App.appContext.convoRepository.get(vGroupID)?.notificationMode == com.lanbetro.selrofen.NotificationMode.MENTIONS &&
                info.findViewById<TextView>(R.id.notificationsCaption).text.toString() == signedIn.app.getString(R.string.room_info_notification_me)
        }
    }

    @Test
    fun roomHistoryShowsTheRoomsChanges() {
        val danaHash = registerOther("dana.price")
        val erinHash = registerOther("erin.fox")
        val vGroupID = createRoom(SelrofenUser.createUserFromInfo(danaHash, "dana.price")!!.apply { save() })
        val info = roomInfo(vGroupID)
        // Adds erin through the info fragment's selection callback, as the add-members picker
        // would.
        info.supportFragmentManager.fragments.filterIsInstance<SecureRoomInfoFragment>().single()
            .onContactsSelected(listOf(SelrofenUser.createUserFromInfo(erinHash, "erin.fox")!!.apply { save() }))
        waitFor("erin in the room") { App.appContext.convoRepository.get(vGroupID)!!.allUsers.any { it.user.serverIdHash == erinHash } }
        info.findViewById<View>(R.id.roomHistoryLayout).performClick()
        idle()
        // single() needs exactly one history fragment to have been opened.
        val history = info.supportFragmentManager.fragments.filterIsInstance<com.selrofen.enterprise.chat.rooms.RoomHistoryFragment>().single()
        val list = history.requireView().findViewById<RecyclerView>(R.id.roomHistoryList)
        // Keeps the control models' message types from the list's data. Both the room creation and
        // the member change must be among them.
        waitFor("the creation and erin's addition in the history") {
            (list.adapter as com.selrofen.enterprise.adapters.DelegateRecyclerAdapter).data
                .filterIsInstance<com.selrofen.enterprise.chat.rooms.RoomHistoryControlModel>().map { it.controlMessage.messageType }
                .containsAll(listOf(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_CREATEROOM, SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMMEMBERS))
        }
    }

    @Test
    fun roomInfoDeletesRoom() {
        val danaHash = registerOther("dana.price")
        val vGroupID = createRoom(SelrofenUser.createUserFromInfo(danaHash, "dana.price")!!.apply { save() })
        val info = roomInfo(vGroupID)
        val delete = info.findViewById<View>(R.id.deleteRoomButton)
        // The delete button's visibility is polled before the click.
        waitFor("the delete button") { delete.visibility == View.VISIBLE }
        delete.performClick()
        idle()
        confirmAlert(info)
        // The room must be gone from both stores on the device, and a delete-room control message
        // must be queued on dana's single device.
        waitFor("the room gone from the device and its deletion sent to dana") {
            com.lanbetro.selrofen.SelrofenConvo.getSelrofenConvoWithVGroupID(vGroupID) == null && App.appContext.convoRepository.get(vGroupID) == null &&
                signedIn.server.state.accountByName("dana.price")!!.devices.single().queue.any { it.vGroupID == vGroupID &&
                    it.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_DELETEROOM.value }
        }
    }

    @Test
    fun dmInfoFavoritesAndDeletesChat() {
        val danaHash = registerOther("dana.price")
        val dana = SelrofenUser.createUserFromInfo(danaHash, "dana.price")!!.apply { save() }
        val vGroupID = startConvo(dana)
        val info = Robolectric.buildActivity(PrivateChatInfoActivity::class.java, Intent(signedIn.app, PrivateChatInfoActivity::class.java)
            .putExtra("vGroupID", vGroupID)).setup().also { screens.add(it) }.get()
        idle()
        // The star in the toolbar: dana a favorite in the contact backup on the server.
        val toolbar = info.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // Runs the toolbar's favorite action by its id, as a tap on the star would.
        toolbar.menu.performIdentifierAction(R.id.menu_favorite, 0)
        val alice = signedIn.server.state.accountByName("alice.martin")!!
        // Decodes the latest contact backup on each call. Gives null while there is no backup or
        // no single entry for dana.
        fun danaInBackup() = alice.contactBackup?.let { com.selrofen.proto.ContactBackupProto.ContactBackup.parseFrom(
            com.lanbetro.selrofen.SelrofenSession.activeSessionDecodeUserBackup(it)).contactsList.singleOrNull { c -> c.idHash == danaHash } }
        waitFor("dana a favorite in the contact backup") { danaInBackup()?.starred == true }
        // Delete chat: after the warning, the conversation is gone from the device.
        info.findViewById<View>(R.id.deletePrivateChatButton).performClick()
        idle()
        confirmAlert(info)
        // Kept once found, since later polls may not see the dashboard start again.
        var dashboard: Intent? = null
        waitFor("the conversation gone from the device, the user told and back on the dashboard") {
            dashboard = dashboard ?: startedScreen(info, com.selrofen.enterprise.dashboard.DashboardListActivity::class.java)
            // All must hold: the chat gone from the repository and the conversation store, the
            // dashboard started, and the latest toast being the chat-deleted text.
            App.appContext.convoRepository.get(vGroupID) == null && com.lanbetro.selrofen.SelrofenConvo.getSelrofenConvoWithVGroupID(vGroupID) == null &&
                dashboard != null && org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == signedIn.app.getString(R.string.private_chat_deleted)
        }
    }

    @Test
    fun fileSavedToRoomIsInItsSavedItems() {
        // Dana's context is kept so the file can be sent from her side.
        val danaContext = signedIn.registerOther("dana.price")
        val danaHash = signedIn.server.state.accountByName("dana.price")!!.usernameHash
        val vGroupID = createRoom(SelrofenUser.createUserFromInfo(danaHash, "dana.price")!!.apply { save() })
        // Dana shares a file in the room.
        val metadata = MessageProto.MessageBody.File.Metadata.newBuilder().setName("agenda.txt").setMimetype("text/plain").setSize(12)
            .setComment("").setGuid("agenda-guid").setDomain("").setKey(ByteString.copyFrom(ByteArray(32) { it.toByte() })).setFileHash("0").build()
        // The body names dana as sender and alice as the only target, both by name and by hash.
        val body = MessageProto.MessageBody.newBuilder().setFile(MessageProto.MessageBody.File.newBuilder().setFileMetadata(metadata))
            .setSenderUserName("dana.price").addTargetUsers("alice.martin")
            .addTargetUsersv2(MessageProto.MessageBody.User.newBuilder().setUserid(SelrofenUser.getSelfUser().serverIdHash).setUsername("alice.martin"))
            .build().toByteArray()
        // The send result must carry no error code.
        assertTrue(!signedIn.sendToSelf(danaContext, "dana.price", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE, body).hasErrorCode())
        // The room's moderator saves it from the file's options in the chat.
        val chat = Robolectric.buildActivity(com.selrofen.enterprise.chat.ConversationActivity::class.java,
            com.selrofen.enterprise.chat.ConversationActivity.intentFor(signedIn.app, vGroupID)).setup().also { screens.add(it) }.get()
        // The conversation fragment holds the message adapter, which is used to find the file's
        // position.
        val fragment = chat.supportFragmentManager.fragments.filterIsInstance<com.selrofen.enterprise.chat.ConversationFragment>().single()
        val recycler = chat.findViewById<RecyclerView>(R.id.messageRecyclerView)
        val save = signedIn.app.getString(R.string.button_save_file_room)
        // Depth-first search for the first TextView showing the save label. Returns null when none
        // is found.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == save -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        waitFor("the save option of dana's file") {
            // Closes dialogs left open by an earlier poll, so the search below only sees the menu
            // this poll opens.
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
            // Finds the file message by its guid. The result is -1 when absent, which gives no
            // view holder and so no click.
            val position = fragment.messageAdapter.data.indexOfFirst { (it as? com.selrofen.enterprise.messages.model.FileMessageModel)?.metaData?.guid == metadata.guid }
            (recycler.findViewHolderForAdapterPosition(position) as? com.selrofen.enterprise.messages.viewholder.MessageViewHolder)?.optionsButtonLayout?.performClick()
            idle()
            // Searches each shown dialog's decor view for the save label.
            var target = ShadowDialog.getShownDialogs().filter { it.isShowing }.firstNotNullOfOrNull { find(it.window!!.decorView) }
            // Climbs from the label to its nearest clickable ancestor, since the label itself may
            // not take clicks.
            while (target != null && !target.isClickable) target = target.parent as? View
            // performClick returns a Boolean, so the result is non-null exactly when a target was
            // found and clicked.
            target?.performClick() != null
        }
        // The room's file vault goes to the server, and its new version to the room's members.
        val server = signedIn.server.state
        waitFor("the saved items on the server and told to dana") {
            // blockingGet waits for the vault lookup on the polling thread.
            val vault = App.appContext.fileVaultManager.getFileVault(vGroupID).blockingGet()
            // The vault must list the file, and the server must hold a file under the vault's
            // guid. Dana must also have a room-parameter message queued.
            vault.fileVault?.filesList?.any { it.fileMetadata.guid == metadata.guid } == true && server.files.containsKey(vault.fileVaultInfo!!.guid) &&
                server.accountByName("dana.price")!!.devices.single().queue.any { it.vGroupID == vGroupID &&
                    it.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS.value }
        }
        // Room info's saved items list it.
        val info = roomInfo(vGroupID)
        // Opens the saved items fragment.
        info.findViewById<View>(R.id.savedItemsLayout).performClick()
        idle()
        val saved = info.supportFragmentManager.fragments.filterIsInstance<com.selrofen.enterprise.chat.rooms.SavedItemsFragment>().single()
        // The fragment's root view must have its toolbar as the first child.
        assertEquals(R.id.toolbar, (saved.requireView() as android.view.ViewGroup).getChildAt(0).id)
        val list = saved.requireView().findViewById<RecyclerView>(R.id.savedItemsList)
        waitFor("agenda.txt among the saved items") {
            (list.adapter as com.selrofen.enterprise.adapters.DelegateRecyclerAdapter).data
                .any { (it as? com.selrofen.enterprise.chat.rooms.SavedFilesModel)?.file?.fileMetadata?.name == "agenda.txt" }
        }
        // The room's empty text is not shown over the listed file.
        assertFalse(saved.requireView().findViewById<TextView>(R.id.savedItemsEmptyText).isShown)
    }

    @Test
    fun contactFinderMatchesPhoneContactByItsFirstNumber() {
        // Bob linked his mobile number to his account; the phone book holds him with it and, after it, his home number.
        bob.externalIDs.add(com.google.gson.JsonObject().apply {
            addProperty("linkID", "+15551230000"); addProperty("type", "1"); addProperty("active", "1") })
        val phoneBook = Robolectric.buildContentProvider(PhoneBook::class.java).create(android.content.pm.ProviderInfo().apply {
            authority = android.provider.ContactsContract.AUTHORITY }).get()
        // Both numbers are stored under the same contact ID, with the linked number first.
        for (number in listOf("(555) 123-0000", "(555) 987-6543")) phoneBook.phones.add(mapOf(
            android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID to "7",
            android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME to "Bob at work",
            android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER to number))
        // The contacts permission allowed, the finder starts as the contacts screen starts it.
        shadowOf(signedIn.app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        // start is what the contacts screen calls. It enqueues the job, which is then run by hand.
        com.selrofen.networking.requests.ContactFinderService.start(signedIn.app)
        runEnqueuedWork(com.selrofen.networking.requests.ContactFinderService::class.java)
        waitFor("bob found by his mobile number and stored as a new contact") {
            // isNew marks a contact the finder has just stored.
            SelrofenUser.getUserWithServerIDHash(bob.usernameHash)?.isNew == true
        }
    }

    private companion object {
        /**
         * Used for both the account's linked ID and the typed query, so the two always hold the
         * same number.
         */
        const val FRANK_PHONE = "+15551230000"
    }
}
