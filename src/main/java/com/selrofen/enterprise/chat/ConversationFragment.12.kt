package com.selrofen.enterprise.chat

import android.graphics.PorterDuff
import android.media.AudioFormat.CHANNEL_IN_MONO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.interfaces.SelrofenUserInterface
import com.wang.avi.AVLoadingIndicatorView
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.LocationMessageModel
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.enterprise.messages.model.VoiceMemoModel
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.helpers.AudioWavHelper
import com.selrofen.util.FileType
import android.content.DialogInterface
import java.io.ByteArrayOutputStream
import java.io.File
import timber.log.Timber

class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
    ConversationPresenter.ConversationView,
    SuggestionsVisibilityManager,
    QueryTokenReceiver,
    MentionClickListener,
    AudioPlayer.AudioPlayerListener,
    CoachmarksHelper,
    UserProfileDialogFragment.UserProfileHandler,
    AddRoomMembersFragment.OnContactsSelectedListener {
    private var audioRecord: AudioRecord? = null
    private var bufferSize  = 0
    private var recordingThread: Thread? = null
    private var audio: ByteArray? = null
    private var isRecording = false
    private var audioFile: File? = null
    private var audioWavHelper: AudioWavHelper? = null
    private var audioPlayer: AudioPlayer? = null
    private lateinit var convoPresenter: ConversationPresenter
    private var isPlaying = false
    private var isPaused = false
    private var timeWhenPaused: Long = 0
    private var usernameWarningDialog: AlertDialog? = null

    private fun markMessagesRead() {
        val messages = messageAdapter.data
        val message = messages.firstOrNull { it is MessageModel } as? MessageModel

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

    private fun startRecording() {
        // Audio is 16-bit mono PCM at 8000 Hz, and the same rate must be passed to rawToWave
        // below. One second of audio is 8000 × 2 = 16000 bytes. bufferSize is also the chunk size
        // the reader thread uses.
        bufferSize = AudioRecord.getMinBufferSize(8000, CHANNEL_IN_MONO, ENCODING_PCM_16BIT)
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, 8000, CHANNEL_IN_MONO, ENCODING_PCM_16BIT, bufferSize)
        audioRecord!!.startRecording()
        isRecording = true
        // AudioRecord.read blocks, so capture runs on its own thread. The loop there ends once
        // stopRecording clears isRecording.
        recordingThread = Thread({ recordAudioFile() }, "VoiceMemo Thread")
        recordingThread!!.start()
    }

    private fun recordAudioFile() {

        val output: ByteArrayOutputStream
        try {
            audioFile = convoPresenter.generateSecureFile(FileType.AUDIO)
        } catch (e: Exception) {
            Timber.e(e)
            onAudioError()
            return
        }

        output = ByteArrayOutputStream()
        audio = ByteArray(bufferSize)
        // This polls isRecording, which is set false from another thread by stopRecording.
        while (isRecording) {
            val read = audioRecord!!.read(audio!!, 0, bufferSize)
            // read returns 0 or a negative error code when nothing was captured. Only positive
            // counts are appended.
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

        try {
            output.close()
        } catch (e: Exception) {
            Timber.e(e)
            onAudioError()
            return
        }

        audioWavHelper = AudioWavHelper()
        // This wraps the collected raw PCM in a WAV header at the capture rate. audioFile is
        // replaced by the helper's result, and that is what playRecording plays.
        audioFile = audioWavHelper!!.rawToWave(8000, output, audioFile, this)
    }

    internal fun stopRecording() {
        if (audioRecord != null) {
            // The flag is cleared before stop() so the reader loop can end instead of reading from
            // a stopped recorder.
            isRecording = false
            audioRecord!!.stop()
            audioRecord!!.release()
            audioRecord = null
            recordingThread = null
            audioWavHelper = null
        }

        // The recording UI is hidden even when no recorder was active.
        view!!.findViewById<AVLoadingIndicatorView>(R.id.recording_indicator).hide()
        view!!.findViewById<Chronometer>(R.id.record_chronometer).stop()
        view!!.findViewById<RelativeLayout>(R.id.mid_voice_record_layout).setVisible(false)
    }

    private fun playRecording() {
        if (audioFile != null) {
            audioPlayer = AudioPlayer.getInstance(context, Uri.fromFile(audioFile), this)

            audioPlayer!!.play()
        }
    }

    override fun onAudioStopped() {
        audioPlayer?.stop()

        // This callback is not assumed to arrive on the main thread, so view updates are posted to
        // it.
        requireActivity().runOnUiThread {
            isPlaying = false
            isPaused = false
            view!!.findViewById<ProgressBar>(R.id.audio_progress).progress = 0
            // After playback ends, the label goes back to showing the full memo length.
            view!!.findViewById<TextView>(R.id.audio_duration_text).text = getTimeString(getAudioDuration(audioFile))
            view!!.findViewById<ImageView>(R.id.playback_button).setImageDrawable(ViewUtil.getDrawable(context!!, R.drawable.btn_voice_memo_play))
            view!!.findViewById<ImageButton>(R.id.sendButton).isEnabled = true
            view!!.findViewById<ImageButton>(R.id.sendButton).setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.chat_input_button_active), PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun playbackButtonClicked() {
        val thePlayer = audioPlayer
        // There are three states. Playing goes to paused, paused resumes, and anything else starts
        // from the beginning. Send is disabled only while audio is playing.
        if (thePlayer != null && isPlaying) {
            isPlaying = false
            isPaused = true
            view!!.findViewById<ImageView>(R.id.playback_button).setImageDrawable(ViewUtil.getDrawable(context!!, R.drawable.btn_voice_memo_play))
            view!!.findViewById<ImageButton>(R.id.sendButton).isEnabled = true
            view!!.findViewById<ImageButton>(R.id.sendButton).setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.chat_input_button_active), PorterDuff.Mode.SRC_ATOP)
            // This stores the progress bar's position at the moment of pausing. A fresh start
            // resets it to 0.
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

    override fun showUserSpoofWarning(users: List<SelrofenUserInterface>) {
        // The support link is built as HTML so that Html.fromHtml turns it into a clickable span.
        val url = "<a href=\"${getString(R.string.support_url_homograph_attacks)}\">" +
                "${getString(R.string.dialog_title_homograph_attacks)}</a>"
        val formattedMsg =
                if (users.size == 1) {
                    // Aliases are HTML-escaped before being placed in markup, so characters in a
                    // name show as text rather than formatting. One user and several users use
                    // different strings.
                    getString(R.string.dialog_message_spoofed_username, Html.escapeHtml(users[0].userAlias), url)
                } else {
                    getString(R.string.dialog_message_spoofed_usernames,
                            users.joinToString { Html.escapeHtml(it.userAlias) }, url)
                }
        val spannedMessage = Html.fromHtml(formattedMsg)
        // Any earlier warning is dismissed first, so repeated calls leave only one dialog open.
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


    override fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
        super.onProfileDialogDismissed(changeMade, serverIDHash)
        // Messages are reloaded whether or not changeMade is true.
        convoPresenter.refreshMessages()
    }

    override fun showEditMessageErrorDialog() {
        val title = getString(R.string.dialog_title_edit_message_error)
        val message = getString(R.string.dialog_message_edit_message_error)
        showAlert(title, message, true,
                getString(R.string.dialog_button_ok), DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            // The event is logged only while the fragment still has a context. If it has detached,
            // nothing is logged.
            context?.let {
                SelrofenAnalytics.logEvent(it.getString(R.string.countly_edit_message_error))
            }
        })
    }
}
