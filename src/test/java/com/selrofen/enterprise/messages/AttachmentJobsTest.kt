package com.selrofen.enterprise.messages

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.chat.ConversationFragment
import com.selrofen.enterprise.messages.files.FileUploadConfirmationActivity
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.enterprise.settings.MapRenderStyle
import com.selrofen.networking.model.CreateAccountRequest
import com.selrofen.proto.MessageProto
import com.selrofen.registration.SelrofenRegistrationManager
import com.selrofen.registration.model.DeviceData
import com.selrofen.registration.model.UserData
import com.selrofen.testing.SignedInApp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog

/** Attachments and message actions in a DM, from a signed-in app. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AttachmentJobsTest {
    private lateinit var signedIn: SignedInApp
    private val screens = ArrayList<ActivityController<*>>()

    /** The documents a picker hands back, by path: display name, type and bytes. */
    class PickedFiles : ContentProvider() {
        companion object { val docs = HashMap<String, Triple<String, String, ByteArray>>() }
        override fun onCreate() = true
        override fun getType(uri: Uri) = docs[uri.path]?.second
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { docs[uri.path]?.let { addRow(arrayOf<Any>(it.first, it.third.size)) } }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        signedIn = SignedInApp()
    }

    @After
    fun tearDown() {
        // Closed as the user leaves them: a live screen keeps its EventBus listeners for later tests.
        screens.asReversed().forEach { it.pause().stop().destroy() }
        signedIn.close()
    }

    private fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Registers a second account on the server with keys made by the same crypto, as its own device would. */
    private fun registerOther(username: String): String {
        signedIn.registerOther(username)
        return signedIn.server.state.accountByName(username)!!.usernameHash
    }

    /** A DM with a second account made on the server, opened as the user opens it. */
    private fun openDm(): Pair<ConversationActivity, ConversationFragment> {
        val bob = SelrofenUser.createUserFromInfo(registerOther("bob.jones"), "bob.jones")
        var vGroupID: String? = null
        val app = App.appContext.context
        ConversationActivity.startConvoCallback(app, bob) { vGroupID = it }
        assertTrue(idleUntil { vGroupID != null })
        val activity = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.intentFor(app, vGroupID!!)).setup().also { screens.add(it) }.get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        return activity to fragment
    }

    /** The messages the server holds for bob's device in [vGroupID]. */
    private fun queuedForBob(vGroupID: String) = signedIn.server.state.accountByName("bob.jones")!!
        .let { signedIn.server.state.activeDevices(it) }.flatMap { it.queue }.filter { it.vGroupID == vGroupID }

    /** Taps the attachment button and [option] in its menu. */
    private fun chooseAttachment(activity: ConversationActivity, option: Int) {
        activity.findViewById<View>(R.id.attachmentButton).performClick()
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val items = (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
        menu.performItemClick(null, items.indexOf(activity.getString(option)), 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Picks [content] as [name] through the attachment menu's [option] (the picker is an app that
     * answers [pickType]), confirms it on FileUploadConfirmationActivity and hands its result back to the chat.
     */
    private fun pickAndSend(option: Int, pickType: String, name: String, type: String, content: ByteArray): Pair<ConversationActivity, ConversationFragment> {
        val picked = Uri.parse("content://test.picker/documents/$name")
        PickedFiles.docs[picked.path!!] = Triple(name, type, content)
        Robolectric.buildContentProvider(PickedFiles::class.java).create("test.picker")
        shadowOf(App.appContext.context.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(content) }
        val picker = ComponentName("test.picker", "test.picker.Pick")
        shadowOf(App.appContext.context.packageManager).apply {
            addActivityIfNotPresent(picker)
            addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE); addDataType(pickType)
            })
        }
        val (activity, fragment) = openDm()

        // The attachment button offers the choices; the picker answers with the chosen document.
        chooseAttachment(activity, option)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val confirmIntent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FileUploadConfirmationActivity::class.java.name, confirmIntent.intent.component?.className)
        val confirm = Robolectric.buildActivity(FileUploadConfirmationActivity::class.java, confirmIntent.intent).setup().also { screens.add(it) }.get()
        val button = confirm.findViewById<View>(R.id.confirmButton)
        assertTrue(idleUntil { button.visibility == View.VISIBLE })
        button.performClick()
        val result = shadowOf(confirm)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(activity).receiveResult(confirmIntent.intent, Activity.RESULT_OK, result.resultIntent)
        return activity to fragment
    }

    /** Waits for the file message in the chat's database and on the server for bob; its file is uploaded encrypted. */
    private fun assertFileSent(vGroupID: String, plain: ByteArray): MessageProto.MessageBody.File {
        val messages = App.appContext.messageRepository
        fun sent() = messages.getMessages(vGroupID).toList().blockingGet().singleOrNull { it.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE }
        assertTrue(idleUntil { sent()?.sentState == SelrofenMessage.SentState.SENT && queuedForBob(vGroupID).isNotEmpty() })
        val file = sent()!!.secureFileTransferMessage
        val stored = signedIn.server.state.files[file.fileMetadata.guid]!!.data
        assertTrue(stored.isNotEmpty() && java.util.Collections.indexOfSubList(stored.toList(), plain.take(16)) < 0)
        assertEquals(plain.size.toLong(), file.fileMetadata.size)
        return file
    }

    @Test
    fun sendFilePickedFromContentUri() {
        val content = "meeting notes: room 4, 10:00".toByteArray()
        val (_, fragment) = pickAndSend(R.string.attachment_choose_a_file, "*/*", "notes.txt", "text/plain", content)
        assertEquals("notes.txt", assertFileSent(fragment.vGroupID, content).fileMetadata.name)
    }

    @Test
    fun sendPhotoFromGallery() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val (_, fragment) = pickAndSend(R.string.attachment_choose_photo_from_gallery, "image/*", "beach.png", "image/png", png)
        val file = assertFileSent(fragment.vGroupID, png)
        assertEquals("image/png", file.fileMetadata.mimetype)
        assertEquals(40L, file.imageMetadata.width)
    }

    @Test
    fun sendCurrentLocationAsLink() {
        val app = App.appContext.context
        // Locations shown as links (the settings' map style choice), so the chat asks for the current location itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_key_location_render_type), MapRenderStyle.LINKS.value.toString()).commit()
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val (activity, fragment) = openDm()

        chooseAttachment(activity, R.string.attachment_send_location)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.8566; longitude = 2.3522 })

        val messages = App.appContext.messageRepository
        fun sent() = messages.getMessages(fragment.vGroupID).toList().blockingGet().singleOrNull { it.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION }
        assertTrue(idleUntil { sent()?.sentState == SelrofenMessage.SentState.SENT && queuedForBob(fragment.vGroupID).isNotEmpty() })
        assertEquals(48.8566, sent()!!.location.latitude, 1e-6)
        assertEquals(2.3522, sent()!!.location.longitude, 1e-6)
    }
}
