package com.selrofen.enterprise.messages

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.chat.ConversationFragment
import com.selrofen.enterprise.messages.files.FileUploadConfirmationActivity
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.imagecaching.CachingManager
import com.selrofen.registration.LoginDetails
import com.selrofen.testing.SignedInTest
import com.selrofen.testing.idle
import com.selrofen.testing.shownAlert
import com.selrofen.testing.startConvo
import com.selrofen.testing.waitFor
import com.selrofen.util.getDecryptedFileDirectory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The rules under the attachment and message-action jobs: the network's upload size, a file's type, a reaction's toggle, a shown image. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AttachmentRulesTest : SignedInTest(cleanUp = {
    // The network's permissions stay in the process's config: back to the defaults.
    SelrofenConfig.loadConfig("{}", false)
}) {
    /** A DM with bob (a second account on the server), opened as the user opens it. */
    private fun openDm(): Pair<ConversationActivity, ConversationFragment> {
        signedIn.registerOther("bob.reed")
        signedIn.awaitSwitchboard()
        val bob = SelrofenUser.createUserFromInfo(signedIn.server.state.accountByName("bob.reed")!!.usernameHash, "bob.reed")
        val activity = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, startConvo(bob)))
        idle()
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
    }

    private val bobQueue get() = signedIn.server.state.accountByName("bob.reed")!!.devices.single().queue

    /** The upload confirmation for [content] picked as [name] (of the picker's [type]), as the chat opens it for a picked document. */
    private fun confirmScreen(name: String, type: String, content: ByteArray): Pair<Intent, FileUploadConfirmationActivity> {
        val uri = Uri.parse("content://test.picker/documents/$name")
        AttachmentJobsTest.PickedFiles.docs[uri.path!!] = Triple(name, type, content)
        Robolectric.buildContentProvider(AttachmentJobsTest.PickedFiles::class.java).create("test.picker")
        shadowOf(signedIn.app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(content) }
        val intent = Intent(signedIn.app, FileUploadConfirmationActivity::class.java).setData(uri)
            .putExtra(FileUploadConfirmationActivity.EXTRA_IS_NEW, false).putExtra(FileUploadConfirmationActivity.EXTRA_BYPASS_CONFIRM, false)
        return intent to screens.open(FileUploadConfirmationActivity::class.java, intent)
    }

    @Test
    fun fileOverTheNetworksUploadSizeIsRefused() {
        // The administrator limits uploads to 1 KiB; the limit comes with the next login.
        signedIn.server.state.networkPermissions.addProperty(SelrofenConfig.KEY_maxUploadSize, 1024)
        assertTrue(App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet().success)
        assertEquals(1024L, SelrofenConfig.maxUploadSize)

        val (_, screen) = confirmScreen("scan.pdf", "application/pdf", ByteArray(4096) { it.toByte() })
        // Refused with the limit in megabytes; nothing is kept, and OK returns to the chat with nothing to send.
        val message = screen.getString(R.string.error_max_upload_filesize, 1024 / (1024.0 * 1024.0))
        fun alert() = shownAlert(message)
        waitFor { alert() != null }
        assertTrue(signedIn.app.getDecryptedFileDirectory().listFiles().orEmpty().none { it.name.endsWith("scan.pdf") })
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals(null, shadowOf(screen).resultIntent?.getParcelableExtra<android.os.Parcelable>(FileUploadConfirmationActivity.RESULT_DETAILS))
    }

    @Test
    fun unlabelledImageIsSentAsTheTypeItDecodesAs() {
        val (_, chat) = openDm()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The picker calls it a byte stream: the screen offers it as a file, and the chat sends it.
        val (_, screen) = confirmScreen("IMG_0042", "application/octet-stream", png)
        val confirm = screen.findViewById<TextView>(R.id.confirmButton)
        waitFor { confirm.visibility == View.VISIBLE && confirm.text.toString() == screen.getString(R.string.button_choose) }
        confirm.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        chat.onActivityResult(ConversationFragment.REQUEST_CONFIRM_ATTACHMENT, Activity.RESULT_OK, shadowOf(screen).resultIntent)

        // The decoder reads it as an image: it goes with the image's size.
        fun sent() = App.appContext.messageRepository.getMessages(chat.vGroupID).toList().blockingGet()
            .singleOrNull { it.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE }
        waitFor { sent()?.sentState == SelrofenMessage.SentState.SENT && bobQueue.isNotEmpty() }
        val file = sent()!!.secureFileTransferMessage
        assertEquals(24L, file.imageMetadata.width)
        assertEquals(12L, file.imageMetadata.height)
    }

    @Test
    fun sameReactionTwiceTakesItBack() {
        val (activity, chat) = openDm()
        activity.findViewById<EditText>(R.id.messageInput).setText("Ship it?")
        idle()
        activity.findViewById<View>(R.id.sendButton).performClick()
        fun message() = chat.messageAdapter.data.filterIsInstance<TextMessageModel>().single { it.text == "Ship it?" }
        waitFor { chat.messageAdapter.data.any { it is TextMessageModel && it.sendState == SendState.SENT } }
        val emoji = activity.resources.getStringArray(R.array.message_reaction_emojis).first()
        val me = com.lanbetro.selrofen.SelrofenSession.getActiveSession()!!.usernameHash
        fun mine() = message().reactions.any { it.identifier == emoji && it.users.any { user -> user.key == me } }
        fun reactionsToBob() = bobQueue.count { it.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE.value }

        // The first choice adds alice's reaction, the same choice again takes it back; bob gets both.
        chat.presenter.updateReaction(message().messageID, emoji)
        waitFor { mine() && reactionsToBob() == 1 }
        chat.presenter.updateReaction(message().messageID, emoji)
        waitFor { !mine() && reactionsToBob() == 2 }
    }

    @Test
    fun reboundImageViewKeepsTheImageItWasLastGiven() {
        fun png(name: String, width: Int, height: Int) = java.io.File(signedIn.app.cacheDir, name).apply {
            writeBytes(ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        }
        fun shown(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap?.let { it.width to it.height }
        val wide = png("wide.png", 30, 10)
        val tall = png("tall.png", 10, 30)
        val images = CachingManager.with(signedIn.app)
        // the tall image is in the memory cache once a view has shown it
        val first = ImageView(signedIn.app)
        images.load(tall).into(first)
        waitFor { shown(first) == 10 to 30 }

        // a recycled row starts loading the wide image, then is bound to the cached tall one
        val row = ImageView(signedIn.app)
        images.load(wide).into(row)
        images.load(tall).into(row)
        assertEquals(10 to 30, shown(row))
        // the wide image's load ends (a view asking for it then finds it cached): the row still shows the tall one
        waitFor { ImageView(signedIn.app).let { probe -> images.load(wide).into(probe); shown(probe) == 30 to 10 } }
        idle(200)
        assertEquals(10 to 30, shown(row))
    }
}
