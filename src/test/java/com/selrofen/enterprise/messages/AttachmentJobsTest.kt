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
import android.provider.OpenableColumns
import android.view.View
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
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.enterprise.settings.MapRenderStyle
import com.selrofen.proto.MessageProto
import com.google.protobuf.ByteString
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.messages.viewholder.FileMessageViewHolder
import com.selrofen.enterprise.messages.viewholder.PhotoMessageViewHolder
import com.selrofen.files.FileState
import com.selrofen.files.SelrofenFileEncryptor
import com.selrofen.networking.NetworkCipher
import com.selrofen.networking.SelrofenFileProxyAPI
import com.selrofen.sdk.SelrofenSDKCipher
import com.selrofen.util.getDecryptedFile
import com.selrofen.util.getEncryptedFile
import com.selrofen.server.ServerState
import com.selrofen.utils.Base64Utils
import java.io.File
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.selrofen.testing.shownAlert
import com.selrofen.testing.shownDialog
import com.selrofen.testing.shownTexts
import com.selrofen.testing.startConvo
import com.selrofen.testing.idle
import com.selrofen.testing.waitFor
import com.selrofen.testing.SignedInTest

/** Attachments and message actions in a DM, from a signed-in app. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AttachmentJobsTest : SignedInTest() {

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

    /** Registers a second account on the server with keys made by the same crypto, as its own device would. */
    private fun registerOther(username: String): String {
        signedIn.registerOther(username)
        return signedIn.server.state.accountByName(username)!!.usernameHash
    }

    /** A DM with a second account made on the server, opened as the user opens it. */
    private fun openDm(): Pair<ConversationActivity, ConversationFragment> {
        val bob = SelrofenUser.createUserFromInfo(registerOther("bob.jones"), "bob.jones")
        val activity = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(App.appContext.context, startConvo(bob)))
        idle()
        // Robolectric's elapsed-time clock stands still while the wall clock runs, so on a slow machine the app's clock-tamper check
        // may send the opening screen to authentication: only what the job starts later is looked at.
        shadowOf(activity).clearNextStartedActivities()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        return activity to fragment
    }

    /** The messages the server holds for bob's device in [vGroupID]. */
    private fun queuedForBob(vGroupID: String) = signedIn.server.state.accountByName("bob.jones")!!
        .let { signedIn.server.state.activeDevices(it) }.flatMap { it.queue }.filter { it.vGroupID == vGroupID }

    /** Taps the attachment button and [option] in its menu. */
    private fun chooseAttachment(activity: ConversationActivity, option: Int) {
        activity.findViewById<View>(R.id.attachmentButton).performClick()
        val menu = shownAlert { it.listView != null }!!.listView
        val items = (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
        menu.performItemClick(null, items.indexOf(activity.getString(option)), 0)
        idle()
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
        val confirm = screens.open(FileUploadConfirmationActivity::class.java, confirmIntent.intent)
        val button = confirm.findViewById<View>(R.id.confirmButton)
        waitFor { button.visibility == View.VISIBLE }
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
        waitFor { sent()?.sentState == SelrofenMessage.SentState.SENT && queuedForBob(vGroupID).isNotEmpty() }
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

    /** A 40x30 blue picture, as PNG bytes. */
    private fun bluePng() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun sendPhotoFromGallery() {
        val png = bluePng()
        val (_, fragment) = pickAndSend(R.string.attachment_choose_photo_from_gallery, "image/*", "beach.png", "image/png", png)
        val file = assertFileSent(fragment.vGroupID, png)
        assertEquals("image/png", file.fileMetadata.mimetype)
        assertEquals(40L, file.imageMetadata.width)
        // The open chat's row follows the file to the id the server gave it and shows the picture.
        waitFor("the photo shown in its row") { (row(fragment) { it is PhotoMessageModel && it.metaData.guid == file.fileMetadata.guid } as? PhotoMessageViewHolder)
            ?.imageContentView?.let { it.isShown && it.drawable != null } == true }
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
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val (activity, fragment) = openDm()

        chooseAttachment(activity, R.string.attachment_send_location)
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        waitFor("the location request") {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).any { shadowOf(locationManager).getLocationRequests(it).isNotEmpty() }
        }
        // Both the GPS and the network provider have a fix: one Send sends one location.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(locationManager).simulateLocation(Location(provider).apply { latitude = 48.8566; longitude = 2.3522 })
        }

        val messages = App.appContext.messageRepository
        fun sent() = messages.getMessages(fragment.vGroupID).toList().blockingGet().filter { it.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION }
        waitFor { sent().any { it.sentState == SelrofenMessage.SentState.SENT } && queuedForBob(fragment.vGroupID).isNotEmpty() }
        idle(1000)
        assertEquals(1, sent().size)
        assertEquals(1, queuedForBob(fragment.vGroupID).count { it.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE.value })
        assertEquals(48.8566, sent().single().location.latitude, 1e-6)
        assertEquals(2.3522, sent().single().location.longitude, 1e-6)
    }

    /** bob's device's session cipher (his registered refresh key, as the server knows it), as the app's cipher is for alice. */
    private class DeviceCipher(private val appID: String, private val key: ByteArray) : NetworkCipher {
        private val sdk = SelrofenSDKCipher()
        override val registrationJsonID = ""
        override val sessionJsonID get() = appID
        override fun cipherRegistration(plainText: String) = throw UnsupportedOperationException()
        override fun decipherRegistration(cipherText: ByteArray) = throw UnsupportedOperationException()
        override fun cipherSession(plainText: String) = Base64Utils.toBase64String(sdk.cipherSessionData(plainText, key)!!)
        override fun decipherSession(cipherText: ByteArray) = sdk.decipherSessionData(cipherText, key)!!
    }

    /**
     * bob's device sends [content] as the file [name] to alice, as the app's upload path does: the file encrypted
     * with a new key, uploaded through the file proxy under bob's session, then the file message in their DM.
     */
    private fun receiveFileFromBob(name: String, type: String, content: ByteArray): Pair<String, MessageProto.MessageBody.File.Metadata> {
        val bobContext = signedIn.registerOther("bob.jones")
        val bobDevice = signedIn.server.state.accountByName("bob.jones")!!.devices.single()
        val core = App.appContext
        val encryptor = SelrofenFileEncryptor()
        val plain = File.createTempFile("plain", ".txt").apply { writeBytes(content) }
        val encrypted = File.createTempFile("enc", ".bin")
        val key = encryptor.generateDecryptionKey()
        assertTrue(encryptor.encryptFile(plain, encrypted, key))
        val api = SelrofenFileProxyAPI.create()
        assertTrue(api.initializeProxy(core.networkClient, core.networkClient.httpClient, core.networkClient.config.server.baseURL,
            DeviceCipher(bobDevice.appID, bobDevice.sessionKey!!), true))
        val uploaded = api.uploadFile(bobDevice.account.usernameHash, bobDevice.appID, bobDevice.deviceID, bobDevice.sessionID, encrypted) { _, _ -> }.blockingGet()
        val metadata = MessageProto.MessageBody.File.Metadata.newBuilder().setName(name).setMimetype(type).setSize(content.size.toLong())
            .setComment("").setGuid(uploaded.guid).setDomain(uploaded.domain).setKey(ByteString.copyFrom(key))
            .setFileHash(encryptor.hashFile(encrypted)).build()

        val alice = SelrofenUser.getSelfUser()
        val vGroupID = SelrofenConvo.getVGroupIDForUser(SelrofenUser.createUserFromInfo(bobDevice.account.usernameHash, "bob.jones"),
            SelrofenConvo.RoomType.PRIVATE_CHAT)
        val body = MessageProto.MessageBody.newBuilder().setFile(MessageProto.MessageBody.File.newBuilder().setFileMetadata(metadata))
            .setSenderUserName("bob.jones").addTargetUsers("alice.martin")
            .addTargetUsersv2(MessageProto.MessageBody.User.newBuilder().setUserid(alice.serverIdHash).setUsername("alice.martin"))
            .build().toByteArray()
        assertTrue(!signedIn.sendToSelf(bobContext, "bob.jones", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE, body).hasErrorCode())
        return vGroupID to metadata
    }

    /** The file row of the chat for [guid]. */
    private fun fileRow(fragment: ConversationFragment, guid: String) =
        row(fragment) { it is FileMessageModel && it.metaData.guid == guid } as? FileMessageViewHolder

    /** The DM once bob's message has arrived, opened as the user opens it. */
    private fun openReceived(vGroupID: String): Pair<ConversationActivity, ConversationFragment> {
        waitFor { App.appContext.convoRepository.get(vGroupID)?.unreadMessageCount == 1 }
        val activity = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(App.appContext.context, vGroupID))
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
    }

    @Test
    fun receivedFileIsDownloadedAndDecryptedOnTap() {
        val content = "budget 2027: draft 3".toByteArray()
        val (vGroupID, metadata) = receiveFileFromBob("budget.txt", "text/plain", content)
        val (activity, fragment) = openReceived(vGroupID)
        val app = App.appContext.context
        val files = App.appContext.fileManager

        // Not on the device yet: the first tap downloads the encrypted file, the row then offers to open it.
        waitFor { fileRow(fragment, metadata.guid)?.fileNameText?.text?.toString() == "budget.txt" }
        assertEquals(FileState.NeedsDownload, files.getFileState(metadata.guid))
        fileRow(fragment, metadata.guid)!!.messageContent.performClick()
        waitFor { files.getFileState(metadata.guid) == FileState.Encrypted &&
            fileRow(fragment, metadata.guid)?.fileActionText?.text?.toString() == activity.getString(R.string.file_tap_to_open) }
        // The second tap decrypts it: the same bytes bob sent.
        fileRow(fragment, metadata.guid)!!.messageContent.performClick()
        val decrypted = app.getDecryptedFile(metadata)
        waitFor { files.getFileState(metadata.guid) == FileState.Decrypted && decrypted.exists() && decrypted.readBytes().contentEquals(content) }
    }


    @Test
    fun receivedFileChangedOnTheServerIsNotKept() {
        val (vGroupID, metadata) = receiveFileFromBob("budget.txt", "text/plain", "budget 2027: draft 3".toByteArray())
        // The stored file's last byte changes on the server: its hash no longer matches the one bob's message gives.
        val stored = signedIn.server.state.files[metadata.guid]!!
        signedIn.server.state.files[metadata.guid] = ServerState.StoredFile(stored.guid, stored.ownerHash,
            stored.data.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() })
        val (_, fragment) = openReceived(vGroupID)
        waitFor { fileRow(fragment, metadata.guid) != null }
        fileRow(fragment, metadata.guid)!!.messageContent.performClick()
        // The download is refused: nothing kept, the row offers the download again.
        val files = App.appContext.fileManager
        waitFor { files.getFileState(metadata.guid) == FileState.FailedDownload && !App.appContext.context.getEncryptedFile(metadata.guid).exists() &&
            fileRow(fragment, metadata.guid)?.fileDownloadButton?.visibility == View.VISIBLE }
    }
    /** The row of the first message of the chat that [matches], looked up anew (rows go stale under the paused looper). */
    private fun row(fragment: ConversationFragment, matches: (Any) -> Boolean): MessageViewHolder? {
        val index = fragment.messageAdapter.data.indexOfFirst(matches)
        if (index < 0) return null
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.messageRecyclerView)
        return list.findViewHolderForAdapterPosition(index) as? MessageViewHolder
    }

    @Test
    fun sentFileIsSavedToTheDevice() {
        val content = "minutes of 12 May".toByteArray()
        val (activity, fragment) = pickAndSend(R.string.attachment_choose_a_file, "*/*", "minutes.txt", "text/plain", content)
        val guid = assertFileSent(fragment.vGroupID, content).fileMetadata.guid

        // A long press on the file offers to export it; the user confirms the warning.
        shadowOf(activity).clearNextStartedActivities()
        waitFor { fileRow(fragment, guid) != null }
        fileRow(fragment, guid)!!.messageContent.performLongClick()
        idle()
        val warning = shownAlert { it.findViewById<android.widget.TextView>(android.R.id.message)?.text == activity.getString(R.string.msg_export_warning) }!!
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val exportIntent = shadowOf(activity).nextStartedActivity
        assertEquals(ExportFileActivity::class.java.name, exportIntent.component?.className)

        // The export screen asks the system where to save; the picker answers with a new document.
        val export = screens.open(ExportFileActivity::class.java, exportIntent)
        val create = generateSequence { shadowOf(export).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CREATE_DOCUMENT } // past a clock-check login (see openDm)
        assertEquals("minutes.txt", create.intent.getStringExtra(Intent.EXTRA_TITLE))
        val document = Uri.parse("content://test.documents/document/minutes.txt")
        val written = ByteArrayOutputStream()
        shadowOf(export.contentResolver).registerOutputStream(document, written)
        shadowOf(export).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(document))
        waitFor { export.isFinishing && written.toByteArray().contentEquals(content) }
        // The notification tells of it and opens the saved document.
        val shade = export.getSystemService(android.app.NotificationManager::class.java)
        waitFor("the export's notification") { shade.activeNotifications.any { it.tag == "FileExportCompletedNotification" &&
            shadowOf(it.notification.contentIntent).savedIntent.data == document && shade.getNotificationChannel(it.notification.channelId) != null } }
    }

    @Test
    fun failedMessageShowsItsErrorDetails() {
        val (activity, fragment) = openDm()
        // The server refuses bob while he is suspended: the upload's recipient validation fails the message.
        signedIn.server.state.accountByName("bob.jones")!!.suspended = true
        activity.findViewById<android.widget.EditText>(R.id.messageInput).setText("Are you there?")
        idle()
        activity.findViewById<View>(R.id.sendButton).performClick()
        val isFailed = { it: Any -> it is com.selrofen.enterprise.messages.model.TextMessageModel && it.sendState == SendState.FAILED }
        waitFor { row(fragment, isFailed) != null }

        // The message's options offer its info, which opens the error details.
        row(fragment, isFailed)!!.optionsButtonLayout!!.performClick()
        idle()
        val options = shownDialog { it is com.google.android.material.bottomsheet.BottomSheetDialog }!!
        shownViews(options.window!!.decorView).first { (it as? android.widget.TextView)?.text == activity.getString(R.string.button_message_info) }
            .let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        val detailIntent = shadowOf(activity).nextStartedActivity
        assertEquals(com.selrofen.enterprise.messages.errors.MessageErrorDetailActivity::class.java.name, detailIntent.component?.className)
        val detail = screens.open(com.selrofen.enterprise.messages.errors.MessageErrorDetailActivity::class.java, detailIntent)
        // The message and its error: the send left no upload errors (the core's upload-error records are off), so the connection error.
        waitFor { shownTexts(detail.window.decorView).containsAll(listOf("Are you there?", detail.getString(R.string.message_info_title_connection_error))) }
    }

    private fun shownViews(view: View): List<View> = if (!view.isShown) emptyList() else
        listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shownViews(g.getChildAt(it)) } } ?: emptyList())

    /** Settings → beta features → "Manage files" (the beta screen opened as the preference library opens a nested screen). */
    private fun openManageFiles(): Activity {
        screens.close()  // the user leaves the chat, whose started picture rows would fetch a deleted picture again
        val settings = screens.open(com.selrofen.enterprise.settings.SettingsActivity::class.java)
        idle()
        val root = settings.supportFragmentManager.findFragmentById(R.id.container) as androidx.preference.PreferenceFragmentCompat
        assertTrue(settings.onPreferenceStartScreen(root, root.findPreference(settings.getString(R.string.pref_screen_beta_features))!!))
        idle()
        val beta = settings.supportFragmentManager.findFragmentById(R.id.container) as com.selrofen.enterprise.settings.BetaFeaturesFragment
        beta.findPreference<androidx.preference.Preference>(settings.getString(R.string.pref_key_manage_files))!!.performClick()
        val started = generateSequence { shadowOf(settings).nextStartedActivity }  // past a clock-check login (see openDm)
            .first { it.component?.className == com.selrofen.enterprise.settings.FileManagementActivity::class.java.name }
        return screens.open(com.selrofen.enterprise.settings.FileManagementActivity::class.java, started)
    }

    /** The Manage files row of the file [name], looked up anew. */
    private fun managedRow(manage: Activity, name: String) = manage.findViewById<RecyclerView>(R.id.fileList).let { list ->
        (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) as? com.selrofen.enterprise.settings.BaseFileManagementViewHolder }
            .singleOrNull { it.fileNameText.text.toString() == name }
    }

    @Test
    fun sentPictureIsListedInFileManagementAndItsFilesDeleted() {
        val png = bluePng()
        val (_, fragment) = pickAndSend(R.string.attachment_choose_photo_from_gallery, "image/*", "beach.png", "image/png", png)
        val guid = assertFileSent(fragment.vGroupID, png).fileMetadata.guid
        val manage = openManageFiles()

        // The picture's row shows it with its chat; its delete removes the file from the device and the row then offers the download.
        waitFor { managedRow(manage, "beach.png")?.let { it.convoNameText.text == "Chat: bob.jones" && it.deleteButton.visibility == View.VISIBLE &&
            (it.contentView as android.widget.ImageView).drawable != null } == true }
        managedRow(manage, "beach.png")!!.deleteButton.performClick()
        waitFor { !App.appContext.context.getEncryptedFile(guid).exists() && managedRow(manage, "beach.png")?.downloadButton?.visibility == View.VISIBLE }
    }

    @Test
    fun sentFileIsListedInFileManagementAndItsFilesDeleted() {
        val content = "roster for June".toByteArray()
        val (_, fragment) = pickAndSend(R.string.attachment_choose_a_file, "*/*", "roster.txt", "text/plain", content)
        val guid = assertFileSent(fragment.vGroupID, content).fileMetadata.guid
        val app = App.appContext.context
        assertTrue(app.getEncryptedFile(guid).exists())
        val manage = openManageFiles()

        // The screen lists the sent file's message with its file on the device, and counts it as used.
        fun fileRow() = managedRow(manage, "roster.txt")
        fun text(id: Int) = manage.findViewById<android.widget.TextView>(id).text.toString()
        waitFor { fileRow()?.deleteButton?.visibility == View.VISIBLE && fileRow()!!.convoNameText.text == "Chat: bob.jones" &&
            text(R.id.totalFileCountText) == manage.getString(R.string.file_management_total_files_unused, 1, 0) }

        // Its delete button removes the file from the device: the row then offers the download, and no file is counted.
        fileRow()!!.deleteButton.performClick()
        waitFor { !app.getEncryptedFile(guid).exists() && App.appContext.fileManager.getFileState(guid) == FileState.NeedsDownload &&
            fileRow()?.downloadButton?.visibility == View.VISIBLE && fileRow()!!.deleteButton.visibility == View.GONE &&
            text(R.id.totalFileCountText) == manage.getString(R.string.file_management_total_files_unused, 0, 0) }

        // The download brings it back; Delete all → Confirm removes it again and the row offers the download at once.
        fileRow()!!.downloadButton.performClick()
        waitFor { app.getEncryptedFile(guid).exists() && fileRow()?.deleteButton?.visibility == View.VISIBLE }
        manage.findViewById<View>(R.id.deleteAllButton).performClick()
        idle()
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !app.getEncryptedFile(guid).exists() && fileRow()?.downloadButton?.visibility == View.VISIBLE && fileRow()!!.deleteButton.visibility == View.GONE &&
            text(R.id.totalFileCountText) == manage.getString(R.string.file_management_total_files_unused, 0, 0) }
    }

    @Test
    fun manageFilesListingAllFilesDeletesAll() {
        val manage = openManageFiles()
        // Show all files lists the app's stored files instead of the file messages; Delete all → Confirm then recounts.
        shadowOf(manage).clickMenuItem(R.id.show_all_files)
        waitFor { (manage.findViewById<RecyclerView>(R.id.fileList).adapter?.itemCount ?: 0) > 0 }
        manage.findViewById<View>(R.id.deleteAllButton).performClick()
        idle()
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { manage.findViewById<android.widget.TextView>(R.id.totalFileCountText).text.toString() ==
            manage.getString(R.string.file_management_total_files_unused, 0, 0) }
    }
}
