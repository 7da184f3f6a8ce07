package com.selrofen.enterprise.messages

import android.Manifest
import android.app.AlarmManager
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.net.Uri
import android.view.MotionEvent
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.selrofen.enterprise.location.LocationActivity
import com.selrofen.enterprise.location.LocationFragment
import com.selrofen.enterprise.location.StopLiveLocationReceiver
import com.selrofen.enterprise.messages.files.FileUploadConfirmationActivity
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.chat.ConversationFragment
import com.selrofen.enterprise.chat.reaction.MessageReactionListActivity
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.proto.MessageProto.MessageBody
import org.junit.Assert.assertTrue
import org.junit.Test
import com.selrofen.testing.alertText
import org.junit.Assert.assertFalse
import java.util.concurrent.TimeUnit
import android.os.Looper
import android.view.ViewRootImpl
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.selrofen.testing.idle
import com.selrofen.testing.shownAlert
import com.selrofen.testing.shownTexts
import com.selrofen.testing.startConvo
import com.selrofen.testing.waitFor
import com.selrofen.testing.SignedInTest
import com.lanbetro.selrofen.SelrofenConvo

/** Message actions from a message's options in a DM (reply, react, star, copy), voice memos and live location, from a signed-in app. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class MessageActionsJobsTest : SignedInTest() {

    private val bobDevice get() = signedIn.server.state.accountByName("bob.stone")!!.devices.single()

    /** The DM with bob (a second account on the server), opened as the user opens it. */
    private fun openDm(): Pair<ConversationActivity, ConversationFragment> {
        signedIn.registerOther("bob.stone")
        val bob = SelrofenUser.createUserFromInfo(signedIn.server.state.accountByName("bob.stone")!!.usernameHash, "bob.stone")
        val activity = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, startConvo(bob)))
        idle(100)
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
    }

    private fun send(activity: ConversationActivity, text: String) {
        activity.findViewById<EditText>(R.id.messageInput).setText(text)
        idle(100)
        activity.findViewById<ImageButton>(R.id.sendButton).performClick()
    }

    /**
     * Taps the options button of the row showing [text] and [option] in the options sheet (asked
     * again until the row, rebound with the message's current state, offers it).
     */
    private fun chooseOption(activity: ConversationActivity, chat: ConversationFragment, text: String, option: String) {
        val recycler = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messageRecyclerView)
        fun sheets() = ShadowDialog.getShownDialogs().filterIsInstance<com.google.android.material.bottomsheet.BottomSheetDialog>().filter { it.isShowing }
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == option -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        waitFor {
            sheets().forEach { it.dismiss() }
            idle(100)
            val position = chat.messageAdapter.data.indexOfFirst { it is TextMessageModel && it.text == text }
            val row = recycler.findViewHolderForAdapterPosition(position) as? com.selrofen.enterprise.messages.viewholder.MessageViewHolder
            row?.optionsButtonLayout?.performClick()
            idle(100)
            var target = sheets().firstNotNullOfOrNull { find(it.window!!.decorView) }
            while (target != null && !target.isClickable) target = target.parent as? View
            target?.performClick() != null
        }
        idle(100)
    }

    @Test
    fun replyReactStarAndCopyASentMessage() {
        val (activity, chat) = openDm()
        send(activity, "Hello Bob")
        fun texts() = chat.messageAdapter.data.filterIsInstance<TextMessageModel>()
        fun original() = texts().single { it.text == "Hello Bob" }
        waitFor { texts().size == 1 && original().sendState == SendState.SENT }
        val messages = App.appContext.messageRepository
        fun stored(id: String) = messages.getMessage(id).blockingGet().value!!

        // Reply, from the message's options: the next text carries the original's id to bob.
        chooseOption(activity, chat, "Hello Bob", activity.getString(R.string.button_reply_to_message))
        send(activity, "Hi again")
        waitFor {
            val reply = texts().singleOrNull { it.text == "Hi again" }
            reply?.sendState == SendState.SENT && bobQueued(SelrofenMsgType.SELROFEN_MSGTYPE_TXT).size == 2 &&
                MessageBody.parseFrom(stored(reply.messageID).messagePayload).inReplyTo == original().messageID
        }

        // A reaction (the options' first emoji) reaches bob and stands on the message, and the reaction list shows who chose it.
        val emoji = activity.resources.getStringArray(R.array.message_reaction_emojis).first()
        chooseOption(activity, chat, "Hello Bob", emoji)
        waitFor {
            bobQueued(SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE).isNotEmpty() &&
                original().reactions.any { it.identifier == emoji && it.users.isNotEmpty() }
        }
        chooseOption(activity, chat, "Hello Bob", activity.getString(R.string.button_reactions))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MessageReactionListActivity::class.java.name, started.component?.className)
        val list = screens.open(MessageReactionListActivity::class.java, started)
        waitFor { shownTexts(list.window.decorView).any { "alice.martin" in it } }

        // Star: the message is starred in the database.
        chooseOption(activity, chat, "Hello Bob", activity.getString(R.string.button_star_message))
        waitFor { stored(original().messageID).isStarred }

        // Copy: the text is on the clipboard.
        chat.presenter.copyMessages(listOf(original()))
        val clipboard = signedIn.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip.toString(), clipboard.primaryClip!!.getItemAt(0).text.contains("Hello Bob"))
    }

    /** The messages the server holds for bob's device. */
    private fun bobQueued(type: SelrofenMsgType) = bobDevice.queue.filter { it.messageType == type.value }

    private fun storedOfClass(vGroupID: String, msgClass: SelrofenMsgClass) =
        App.appContext.messageRepository.getMessages(vGroupID).toList().blockingGet().filter { it.msgClass == msgClass }

    /**
     * The microphone: a tone at the rate of real time (8000 samples/s, 16-bit mono, in 10 ms reads) for [seconds]; then its
     * read holds until the recorder is stopped, as a device's, and comes back empty 300 ms later (an app not waiting for the
     * recording thread has gone on by then). Returns the count of bytes fed.
     */
    private fun microphone(seconds: Int): AtomicInteger {
        val captured = AtomicInteger()
        ShadowAudioRecord.setSourceProvider { recorder -> object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                if (captured.get() >= seconds * 16000) {
                    while (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) Thread.sleep(10)
                    Thread.sleep(300)
                    return 0
                }
                Thread.sleep(10)
                val n = minOf(size, 160) and 1.inv()
                for (i in 0 until n / 2) {
                    val sample = (Math.sin((captured.get() / 2 + i) * 0.35) * 8000).toInt()
                    buffer[offset + 2 * i] = sample.toByte()
                    buffer[offset + 2 * i + 1] = (sample shr 8).toByte()
                }
                captured.addAndGet(n)
                return n
            }
        } }
        return captured
    }

    @Test
    fun voiceMemoRecordedFromTheMicIsSentAndPlays() {
        shadowOf(signedIn.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val captured = microphone(3)
        // The media framework plays the memo.
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> synchronized(players) { players.add(player) } }
        val (activity, chat) = openDm()

        // Hold the record button, then let go after three seconds of sound.
        val record = activity.findViewById<View>(R.id.voice_record_button)
        record.performLongClick()
        fun memo() = chat.field("audioFile") as File?
        waitFor { memo() != null && captured.get() >= 48000 }
        val file = memo()!!
        // The media framework reads the memo's length from the file as it is on disk at that moment (16 bytes a
        // millisecond after the 44-byte WAV header; none from a file not yet written).
        @Suppress("UNCHECKED_CAST")
        val lengths = ShadowMediaMetadataRetriever::class.java.getDeclaredField("metadata").apply { isAccessible = true }.get(null) as MutableMap<DataSource, Map<Int, String>>
        lengths[DataSource.toDataSource(signedIn.app, Uri.fromFile(file))] = object : HashMap<Int, String>() {
            override fun get(key: Int) = file.length().takeIf { it > 44 }?.let { ((it - 44) / 16).toString() }
        }
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The recording is written as a WAV file of three seconds and offered for sending.
        assertTrue(activity.findViewById<View>(R.id.post_voice_record_layout).isShown)
        assertEquals("00:03", activity.findViewById<TextView>(R.id.audio_duration_text).text.toString())

        activity.findViewById<View>(R.id.sendButton).performClick()
        val confirm = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FileUploadConfirmationActivity::class.java.name, confirm.intent.component?.className)
        val confirmation = screens.open(FileUploadConfirmationActivity::class.java, confirm.intent)
        waitFor { confirmation.isFinishing }
        shadowOf(activity).receiveResult(confirm.intent, shadowOf(confirmation).resultCode, shadowOf(confirmation).resultIntent)

        // The memo is sent as an audio file to bob, uploaded to the server's file storage.
        waitFor {
            val sent = storedOfClass(chat.vGroupID, SelrofenMsgClass.SELROFEN_MSGCLASS_FILE).singleOrNull()
            sent?.sentState == SelrofenMessage.SentState.SENT && sent.secureFileTransferMessage.audioMetadata.duration == 3000L &&
                signedIn.server.state.files[sent.secureFileTransferMessage.fileMetadata.guid] != null &&
                bobQueued(SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE).isNotEmpty()
        }

        // Its row in the chat plays it.
        waitFor {
            activity.findViewById<View>(R.id.playback_layout)?.performClick()
            synchronized(players) { players.any { it.isPlaying } }
        }
    }

    /** A voice memo held past its one-minute limit stops there: the recording ends, and the memo is offered with the notice why. */
    @Test
    fun voiceMemoStopsAtItsLimit() {
        shadowOf(signedIn.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                return minOf(size, 160)
            }
        })
        val (activity, _) = openDm()
        // The window shows, as the window manager tells a device's app (Robolectric keeps it hidden, where a chronometer does not tick).
        (activity.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
        activity.findViewById<View>(R.id.voice_record_button).performLongClick()
        idle()
        // The record button is held for 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        assertTrue(activity.findViewById<View>(R.id.post_voice_record_layout).isShown)
        assertFalse(activity.findViewById<View>(R.id.mid_voice_record_layout).isShown)
        assertEquals(activity.getString(R.string.voice_memo_too_long_message), alertText())
    }

    /** A voice memo let go of under two seconds is discarded with the too-short notice, which stays once the recording thread ends. */
    @Test
    fun voiceMemoTooShortNoticeStays() {
        shadowOf(signedIn.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone's read in progress ends only after the button is let go.
        microphone(0)
        val (activity, chat) = openDm()
        val record = activity.findViewById<View>(R.id.voice_record_button)
        record.performLongClick()
        waitFor { chat.field("audioFile") != null }
        val thread = chat.field("recordingThread") as Thread
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        thread.join()
        idle()
        assertEquals(activity.getString(R.string.voice_memo_too_short_message), alertText())
    }

    /** The open chat's own [name] field (the voice memo's file, its recording thread). */
    private fun ConversationFragment.field(name: String): Any? =
        ConversationFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Stands in for Google Maps' renderer (Play services don't run here): every call answers with a default. */
    private fun <T> mapStandIn(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        val r = method.returnType
        when {
            method.name == "equals" -> proxy === args?.get(0)
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "asBinder" -> null
            r == Boolean::class.javaPrimitiveType -> false
            r == Int::class.javaPrimitiveType -> 0
            r == Float::class.javaPrimitiveType -> 0f
            r == Double::class.javaPrimitiveType -> 0.0
            r == Long::class.javaPrimitiveType -> 0L
            r.isInterface -> mapStandIn(r)
            else -> null
        }
    })

    private fun chooseAttachment(activity: ConversationActivity, option: Int) {
        activity.findViewById<View>(R.id.attachmentButton).performClick()
        idle(100)
        val menu = shownAlert { it.listView != null }!!.listView
        val items = (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
        menu.performItemClick(null, items.indexOf(activity.getString(option)), 0)
        idle(100)
    }

    /** Opens the location screen from the chat's attachment menu, its map shown, at a GPS fix. */
    private fun openLocationScreen(activity: ConversationActivity): Pair<android.content.Intent, LocationActivity> {
        chooseAttachment(activity, R.string.attachment_send_location)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name, started.intent.component?.className)
        val screen = screens.open(LocationActivity::class.java, started.intent)
        (screen.supportFragmentManager.findFragmentById(R.id.mapFragment) as LocationFragment).onMapReady(GoogleMap(mapStandIn(IGoogleMapDelegate::class.java)))
        return started.intent to screen
    }

    private fun here() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.8566; longitude = 2.3522; accuracy = 10f; time = System.currentTimeMillis()
    }

    @Test
    fun currentAndLiveLocationSharedFromTheMapThenLiveStopsAtItsTime() {
        val app = signedIn.app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        CameraUpdateFactory.zza(mapStandIn(ICameraUpdateFactoryDelegate::class.java))
        val (activity, chat) = openDm()
        fun sentLocations() = storedOfClass(chat.vGroupID, SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION)

        // Current location: the fix enables sharing; the chosen point goes back to the chat, which sends it.
        val (intent, screen) = openLocationScreen(activity)
        val share = screen.findViewById<View>(R.id.confirmShareStaticLocationButton)
        waitFor { locations.simulateLocation(here()); idle(100); share.isEnabled && share.isShown }
        share.performClick()
        assertTrue(screen.isFinishing)
        shadowOf(activity).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        waitFor { sentLocations().singleOrNull()?.sentState == SelrofenMessage.SentState.SENT && bobQueued(SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE).size == 1 }
        assertEquals(48.8566, sentLocations().single().location.latitude, 1e-6)

        // Live location for an hour (the preselected time), confirmed in its dialog.
        val (_, live) = openLocationScreen(activity)
        waitFor { locations.simulateLocation(here()); idle(100); live.findViewById<View>(R.id.confirmShareLiveLocationButton).isEnabled }
        live.findViewById<View>(R.id.confirmShareLiveLocationButton).performClick()
        assertTrue(live.findViewById<View>(R.id.sendLiveLocationButton).isShown)
        live.findViewById<View>(R.id.sendLiveLocationButton).performClick()
        fun confirmDialog() = shownAlert { it.getButton(DialogInterface.BUTTON_POSITIVE)?.text == live.getString(R.string.dialog_button_continue) }
        waitFor { idle(100); confirmDialog() != null }
        confirmDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val hour = App.appContext.appClock.currentTime + 3600
        // The live updates' first fix moves the share (an edit); it is at the server before the stop, which it would
        // otherwise race (the fixes after it come too fast for the updates' interval and are dropped).
        waitFor {
            locations.simulateLocation(here())
            live.isFinishing && bobQueued(SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE).size == 2 &&
                alarms.scheduledAlarms.any { Math.abs(it.triggerAtTime / 1000 - hour) < 120 } &&
                bobQueued(SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE).size == 1
        }
        val liveMessage = sentLocations().single { it.location.shareExpiration > 0 }
        assertTrue(Math.abs(liveMessage.location.shareExpiration - hour) < 120)

        // At its time the alarm stops it: bob gets the edit that ends the share, and none stays active.
        alarms.fireAlarm(alarms.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == StopLiveLocationReceiver::class.java.name
        })
        waitFor {
            locations.simulateLocation(here())
            bobQueued(SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE).size == 2 &&
                !App.appContext.locationManager.isLiveLocationActive(chat.vGroupID).blockingGet()
        }
    }

    /** bob (registered now) sends [text] to alice; the DM is opened once it has arrived. */
    private lateinit var bobContext: com.selrofen.crypto.ContextGenResult

    private fun openDmWithTextFromBob(text: MessageBody.Text): Pair<ConversationActivity, ConversationFragment> {
        bobContext = signedIn.registerOther("bob.stone")
        val alice = SelrofenUser.getSelfUser()
        val vGroupID = SelrofenConvo.getVGroupIDForUser(SelrofenUser.createUserFromInfo(bobDevice.account.usernameHash, "bob.stone"),
            SelrofenConvo.RoomType.PRIVATE_CHAT)
        val body = MessageBody.newBuilder().setText(text).setSenderUserName("bob.stone").addTargetUsers("alice.martin")
            .addTargetUsersv2(MessageBody.User.newBuilder().setUserid(alice.serverIdHash).setUsername("alice.martin"))
            .build().toByteArray()
        assertTrue(!signedIn.sendToSelf(bobContext, "bob.stone", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_TXT, body).hasErrorCode())
        waitFor { App.appContext.convoRepository.get(vGroupID)?.unreadMessageCount == 1 }
        val activity = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, vGroupID))
        idle()
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
    }

    /** Taps the positive button of the shown warning whose message is [message]. */
    private fun confirmWarning(message: String) {
        fun dialog() = shownAlert(message)
        waitFor { dialog() != null }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun receivedMessageDeletedLocallyFromItsOptions() {
        val (activity, chat) = openDmWithTextFromBob(MessageBody.Text.newBuilder().setText("Lunch at noon?").build())
        fun received() = chat.messageAdapter.data.filterIsInstance<TextMessageModel>().singleOrNull { it.text == "Lunch at noon?" }
        waitFor { received() != null }
        val id = received()!!.messageID

        // Delete, from its options (bob's message can't be recalled), confirmed: gone from the chat and the database, bob's device keeps it.
        chooseOption(activity, chat, "Lunch at noon?", activity.getString(R.string.button_delete))
        confirmWarning(activity.getString(R.string.msg_delete))
        waitFor { received() == null && App.appContext.messageRepository.getMessage(id).blockingGet().value == null }
        assertTrue(bobQueued(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE).isEmpty())
    }

    @Test
    fun linkInAMessageCopiedAndOpened() {
        val url = "https://example.org/plan"
        val link = com.selrofen.proto.LinkProto.Link.newBuilder().setUrl(url).setSiteName("Example").setPageTitle("The plan").build()
        val (activity, chat) = openDmWithTextFromBob(MessageBody.Text.newBuilder().setText("Plan: $url").addLinks(link).build())
        val recycler = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messageRecyclerView)
        fun preview(): View? = (0 until (recycler.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { i ->
            recycler.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.linkTitle)?.takeIf { it.isShown && it.text == "The plan" }
        }?.parent as View?
        waitFor { preview() != null }
        fun sheets() = ShadowDialog.getShownDialogs().filterIsInstance<com.google.android.material.bottomsheet.BottomSheetDialog>().filter { it.isShowing }
        fun find(view: View, text: String): View? = when {
            view is TextView && view.text.toString() == text -> generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.isClickable }
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
            else -> null
        }
        /** Taps [option] in the preview's options sheet. */
        fun linkOption(option: String) = waitFor {
            sheets().forEach { it.dismiss() }
            preview()?.findViewById<View>(R.id.linkOptions)?.performClick()
            idle()
            sheets().firstNotNullOfOrNull { find(it.window!!.decorView, option) }?.performClick() != null
        }

        // Copy link: the address is on the clipboard.
        linkOption(activity.getString(R.string.button_copy_link))
        val clipboard = signedIn.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Open: a tap on the preview hands the address to the browser.
        val browser = android.content.ComponentName("test.browser", "test.browser.Browse")
        shadowOf(signedIn.app.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        shadowOf(activity).clearNextStartedActivities()
        preview()!!.performClick()
        val view = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(url, view.dataString)
    }

    @Test
    fun linkPreviewArrivingWithTheEditIsDrawnInTheOpenChat() {
        val url = "https://example.org/agenda"
        val text = MessageBody.Text.newBuilder().setText("Agenda: $url").build()
        val (activity, chat) = openDmWithTextFromBob(text)
        val recycler = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messageRecyclerView)
        fun row() = chat.messageAdapter.data.indexOfFirst { it is TextMessageModel }.let { recycler.findViewHolderForAdapterPosition(it)?.itemView }
        waitFor("bob's message shown") { row() != null }
        val id = chat.messageAdapter.data.filterIsInstance<TextMessageModel>().single().messageID
        // Bob corrects the message while alice has the chat open; the edit brings the new text with its link's preview.
        val link = com.selrofen.proto.LinkProto.Link.newBuilder().setUrl("$url-v2").setSiteName("Example").setPageTitle("The agenda").build()
        val edit = MessageBody.newBuilder().setEditContent(MessageBody.EditContent.newBuilder().setMessageID(id)
            .setText(MessageBody.Text.newBuilder().setText("Agenda: $url-v2").addLinks(link))).setIsContentEdited(true)
            .setSenderUserName("bob.stone").build().toByteArray()
        assertTrue(!signedIn.sendToSelf(bobContext, "bob.stone", chat.vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE, edit).hasErrorCode())
        waitFor("the preview drawn") { row()?.findViewById<TextView>(R.id.linkTitle)?.let { it.isShown && it.text == "The agenda" } == true }
        // Its time is marked as edited.
        waitFor("the Edited mark") { row()?.findViewById<TextView>(R.id.messageTimeText)?.text?.startsWith(activity.getString(R.string.message_edited_label)) == true }
    }

    @Test
    fun webAddressInATextOpensInTheBrowser() {
        val url = "https://example.org/minutes"
        val (activity, chat) = openDmWithTextFromBob(MessageBody.Text.newBuilder().setText("Minutes: $url").build())
        val recycler = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messageRecyclerView)
        fun text() = chat.messageAdapter.data.indexOfFirst { it is TextMessageModel }
            .let { recycler.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.messageText) }
        waitFor("bob's message shown") { text()?.text?.toString() == "Minutes: $url" }
        // The address is a link; a tap on it hands it to the browser.
        val link = (text()!!.text as android.text.Spanned).let { it.getSpans(0, it.length, android.text.style.URLSpan::class.java) }.single()
        assertEquals(url, link.url)
        shadowOf(activity).clearNextStartedActivities()
        link.onClick(text()!!)
        assertEquals(url, generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }.dataString)
    }

    /**
     * The chat's row showing [text]. The list is measured and laid out here: once a long press has started the
     * action mode, the list's own next layout pass does not come under Robolectric, and the other rows stay unbound.
     */
    private fun rowOf(activity: ConversationActivity, chat: ConversationFragment, text: String): View? {
        val recycler = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messageRecyclerView)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 2000)
        val position = chat.messageAdapter.data.indexOfFirst { it is TextMessageModel && it.text == text }
        return recycler.findViewHolderForAdapterPosition(position)?.itemView
    }

    @Test
    fun twoMessagesSelectedByLongPressDeletedTogether() {
        val (activity, chat) = openDm()
        send(activity, "First note")
        fun texts() = chat.messageAdapter.data.filterIsInstance<TextMessageModel>()
        waitFor { texts().singleOrNull()?.sendState == SendState.SENT }
        send(activity, "Second note")
        waitFor { texts().size == 2 && texts().all { it.sendState == SendState.SENT } }
        val ids = texts().map { it.messageID }

        // A long press starts the selection with the pressed message; a tap adds the other.
        waitFor { rowOf(activity, chat, "First note")?.performLongClick() == true }
        waitFor { chat.messageAdapter.selectedMessages.size == 1 }
        waitFor { rowOf(activity, chat, "Second note")?.performClick(); chat.messageAdapter.selectedMessages.size == 2 }

        // The action mode's delete, confirmed: both leave the chat and the database.
        waitFor { activity.window.decorView.findViewById<View>(R.id.context_menu_delete)?.performClick() == true }
        confirmWarning(activity.getString(R.string.msg_delete_multiple))
        val stored = App.appContext.messageRepository
        waitFor { texts().isEmpty() && ids.all { stored.getMessage(it).blockingGet().value == null } }
    }

    /** A room alice creates (its moderator) with [member], as the new-room screen makes it: its vGroupID. */
    private fun createRoomWith(member: SelrofenUser): String {
        val create = screens.open(com.selrofen.enterprise.convo.create.CreateConversationActivity::class.java,
            Intent(signedIn.app, com.selrofen.enterprise.convo.create.CreateConversationActivity::class.java)
                .putExtra(com.selrofen.enterprise.convo.create.CreateConversationActivity.EXTRA_ROOM_TYPE, SelrofenConvo.RoomType.SECURE_ROOM.value))
        idle()
        create.findViewById<EditText>(R.id.roomName).setText("Team")
        create.supportFragmentManager.fragments.filterIsInstance<com.selrofen.enterprise.chat.create.CreateConversationFragment>()
            .single().onContactsSelected(listOf(member))
        var vGroupID: String? = null
        waitFor("the room") {
            vGroupID = com.selrofen.testing.startedScreen(create, ConversationActivity::class.java)?.getStringExtra("vGroupID") ?: vGroupID
            vGroupID != null
        }
        return vGroupID!!
    }

    @Test
    fun linkSavedByTheRoomsModeratorGoesToItsFileVault() {
        val danaContext = signedIn.registerOther("dana.price")
        val danaHash = signedIn.server.state.accountByName("dana.price")!!.usernameHash
        val vGroupID = createRoomWith(SelrofenUser.createUserFromInfo(danaHash, "dana.price")!!.apply { save() })
        // Dana, a member, sends a text with a link preview into the room.
        val url = "https://example.org/roadmap"
        val link = com.selrofen.proto.LinkProto.Link.newBuilder().setUrl(url).setSiteName("Example").setPageTitle("The roadmap").build()
        val body = MessageBody.newBuilder().setText(MessageBody.Text.newBuilder().setText("Roadmap: $url").addLinks(link))
            .setSenderUserName("dana.price").addTargetUsers("alice.martin")
            .addTargetUsersv2(MessageBody.User.newBuilder().setUserid(SelrofenUser.getSelfUser().serverIdHash).setUsername("alice.martin"))
            .build().toByteArray()
        assertTrue(!signedIn.sendToSelf(danaContext, "dana.price", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_TXT, body).hasErrorCode())

        // Alice, the moderator, saves it from the preview's options.
        val activity = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, vGroupID))
        val recycler = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messageRecyclerView)
        fun preview(): View? = (0 until (recycler.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { i ->
            recycler.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.linkTitle)?.takeIf { it.isShown && it.text == "The roadmap" }
        }?.parent as View?
        val save = activity.getString(R.string.button_save_link_room)
        fun sheets() = ShadowDialog.getShownDialogs().filterIsInstance<com.google.android.material.bottomsheet.BottomSheetDialog>().filter { it.isShowing }
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == save -> generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.isClickable }
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        waitFor("the save option of dana's link") {
            sheets().forEach { it.dismiss() }
            preview()?.findViewById<View>(R.id.linkOptions)?.performClick()
            idle()
            sheets().firstNotNullOfOrNull { find(it.window!!.decorView) }?.performClick() != null
        }

        // The room's file vault, with the link stamped as alice's, goes to the server, and its new version to dana.
        val server = signedIn.server.state
        waitFor("the saved link on the server and told to dana") {
            val vault = App.appContext.fileVaultManager.getFileVault(vGroupID).blockingGet()
            vault.fileVault?.linksList?.singleOrNull { it.url == url }?.pinnedByUser == server.accountByName("alice.martin")!!.usernameHash &&
                server.files.containsKey(vault.fileVaultInfo!!.guid) &&
                server.accountByName("dana.price")!!.devices.single().queue.any { it.vGroupID == vGroupID &&
                    it.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS.value }
        }
    }

    /** In a room, a name typed after "@" that only starts with the @all text ("Thanks @Alla") sends no @all mention. */
    @Test
    fun wordStartingWithTheAllMentionSendsNoAllMention() {
        signedIn.registerOther("dana.price")
        val danaHash = signedIn.server.state.accountByName("dana.price")!!.usernameHash
        val vGroupID = createRoomWith(SelrofenUser.createUserFromInfo(danaHash, "dana.price")!!.apply { save() })
        val activity = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, vGroupID))
        idle(100)
        val chat = activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        send(activity, "Thanks @Alla")
        fun sent() = chat.messageAdapter.data.filterIsInstance<TextMessageModel>().singleOrNull { it.text.toString() == "Thanks @Alla" }
        waitFor { sent()?.sendState == SendState.SENT }
        val stored = App.appContext.messageRepository.getMessage(sent()!!.messageID).blockingGet().value!!
        assertEquals(emptyList<String>(), MessageBody.parseFrom(stored.messagePayload).text.mentionListList.map { it.userid })
    }

    @Test
    fun liveLocationStopInAChatWithNoShareEnds() {
        val (_, chat) = openDm()
        // Nothing is shared live in the DM (as when a stop comes after its share has ended): the stop has no edit to
        // send, and ends.
        assertTrue(App.appContext.locationManager.stopLiveLocation(chat.vGroupID).blockingAwait(10, TimeUnit.SECONDS))
    }
}
