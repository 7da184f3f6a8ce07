/*
 * Binds voice memo rows in a chat list and plays one memo at a time. A tap checks the attachment's
 * file state. A memo that must first be downloaded or decrypted is marked pending, and a later
 * bind that finds the file finished clicks it again to start playback. A decrypted file is played,
 * paused or resumed through a single AudioPlayer. Player callbacks store per-guid audio state and
 * progress in two maps, then ask the adapter to redraw the matching row with an AUDIO_STATE
 * partial update. The callbacks carry no guid, so playingGuid ties them to the memo that started
 * playback.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.ViewGroup
import com.selrofen.enterprise.R
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.model.VoiceMemoModel
import com.selrofen.enterprise.messages.viewholder.VoiceMemoViewHolder
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.downloadAttachment
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.setVisible
import com.selrofen.files.AudioState
import com.selrofen.files.AudioStateListener
import com.selrofen.files.FileManager
import com.selrofen.files.FileState
import java.io.File

/**
 * Takes its layouts as parameters with chat-bubble defaults, and registers itself as the listener
 * for both file-driven audio state and the player's callbacks.
 */
class VoiceMemoAdapter(
    messageAdapter: MessageAdapter,
    context: Context,
    fileManager: FileManager,
    private val containerLayout: Int = R.layout.layout_message_chat_bubble,
    private val contentLayout: Int = R.layout.layout_message_content_voice_memo
) : BaseAttachmentAdapter<VoiceMemoViewHolder, VoiceMemoModel>(messageAdapter, context, fileManager),
    AudioStateListener, AudioPlayer.AudioPlayerListener {

    /**
     * Entries are added lazily with Ready by getAudioState and are never removed.
     */
    private val audioStates: HashMap<String, AudioState> = HashMap() // maps file guid -> audio state
    /**
     * Values are in the same millisecond unit that getTimeString formats; missing entries read as
     * 0.
     */
    private val audioProgress: HashMap<String, Int> = HashMap() // maps file guid -> audio progress
    private var audioPlayer: AudioPlayer? = null
    private var isPlaying: Boolean = false
    private var isPaused: Boolean = false
    /**
     * Empty until the first play; it keeps its value after a stop or error so those final
     * callbacks still update the right row.
     */
    private var playingGuid: String = ""
    /**
     * Set when a tap has to wait for a download or decryption, and cleared by showCompletedState
     * once that memo's file is ready.
     */
    private var pendingGuid: String = ""

    override fun onCreateViewHolder(parent: ViewGroup): VoiceMemoViewHolder {
        val viewHolder = VoiceMemoViewHolder(parent, containerLayout, contentLayout)
        bindClickListeners(viewHolder)
        return viewHolder
    }

    /**
     * An empty payload means a full bind. Otherwise each payload element is a list of
     * MessagePartialUpdate values, and each recognised value rebinds the whole state; unrecognised
     * values are ignored.
     */
    override fun onBindViewHolder(holder: VoiceMemoViewHolder, item: VoiceMemoModel, payload: List<Any>) {
        if (payload.isEmpty()) {
            bindVoiceMemoState(holder, item)
        } else {
            for (list in payload) {
                // Each payload element must be a list, as sent by notifyItemChanged(index,
                // listOf(...)); any other type throws here.
                for (update in list as List<*>) {
                    when {
                        update === MessagePartialUpdate.READ_STATE -> {
                            bindVoiceMemoState(holder, item)
                        }
                        update === MessagePartialUpdate.FILE_STATE -> {
                            bindVoiceMemoState(holder, item)
                        }
                        update === MessagePartialUpdate.AUDIO_STATE -> {
                            bindVoiceMemoState(holder, item)
                        }
                    }
                }
            }
        }
    }

    private fun bindClickListeners(viewHolder: VoiceMemoViewHolder) {
        viewHolder.playbackLayout?.setOnClickListener {
            // A negative position means the holder is no longer tied to a row, so the tap is
            // dropped.
            if (viewHolder.adapterPosition < 0) return@setOnClickListener
            // Assumes every row bound by this delegate holds a VoiceMemoModel.
            val data = adapter.data[viewHolder.adapterPosition] as VoiceMemoModel
            val state: FileState = fileManager.getFileState(data.metaData.guid)
            val file: File = ContextUtils.getDecryptedFile(context, data.metaData)
            // Only NeedsDownload, Encrypted and Decrypted react; taps in any loading, uploading or
            // failed state do nothing.
            when (state) {
                FileState.NeedsDownload -> {
                    pendingGuid = data.metaData.guid
                    // The spinner is shown at once rather than waiting for the next FILE_STATE
                    // rebind.
                    showLoadingState(viewHolder)
                    fileManager.downloadAttachment(context, data.metaData, true)
                }
                FileState.Encrypted -> {
                    pendingGuid = data.metaData.guid
                    showLoadingState(viewHolder)
                    startFileDecryption(data.metaData, false)
                }
                FileState.Decrypted -> {
                    playbackButtonClicked(file, data.metaData.guid)
                }
                else -> {
                }
            }
        }
    }

    private fun bindVoiceMemoState(viewHolder: VoiceMemoViewHolder, data: VoiceMemoModel) {
        val fileState: FileState = fileManager.getFileState(data.metaData.guid)
        val audioState: AudioState = getAudioState(data.metaData.guid)
        // File state decides the indicators and button visibility; audio state, applied second,
        // decides the icon, ring and time text. Encrypting and Uploading count as completed, so a
        // memo being sent stays playable.
        when (fileState) {
            FileState.NeedsDownload -> { showCompletedState(viewHolder, data) }
            FileState.Downloading -> showLoadingState(viewHolder)
            FileState.Encrypting -> showCompletedState(viewHolder, data)
            FileState.Decrypting -> showLoadingState(viewHolder)
            FileState.Encrypted -> showCompletedState(viewHolder, data)
            FileState.Uploading -> showCompletedState(viewHolder, data)
            FileState.Decrypted -> showCompletedState(viewHolder, data)
            FileState.FailedDownload -> showErrorState(viewHolder, data)
            FileState.FailedEncrypting -> showErrorState(viewHolder, data)
            FileState.FailedDecrypting -> showErrorState(viewHolder, data)
            FileState.FailedUpload -> showErrorState(viewHolder, data)
        }
        when (audioState) {
            AudioState.Ready -> {
                showReadyState(viewHolder, data.metaData.audioDuration)
            }
            AudioState.Playing -> {
                showPlayingState(viewHolder, data.metaData.audioDuration, data.metaData.guid)
            }
            AudioState.Paused -> {
                showPausedState(viewHolder, data.metaData.audioDuration)
            }
            AudioState.Stopped -> {
                showStoppedState(viewHolder, data.metaData.audioDuration)
            }
            AudioState.Error -> {
                showAudioErrorState(viewHolder, data.metaData.audioDuration)
            }
        }
    }

    private fun playbackButtonClicked(file: File, guid: String) {
        // Same memo with a live player toggles pause and resume; if that player is neither playing
        // nor paused, the tap does nothing.
        if (audioPlayer != null && guid == playingGuid) {
            // play/pause button has been tapped
            if (audioPlayer?.isPlaying == true) {
                isPlaying = false
                isPaused = true
                audioPlayer?.pause()
                onAudioStateChanged(guid, AudioState.Paused)
            } else if (audioPlayer?.isPaused == true) {
                isPlaying = true
                isPaused = false
                audioPlayer?.resume()
                onAudioStateChanged(guid, AudioState.Playing)
            }
        } else {
            // new message source, kill current player instance (if exists) and start new one
            audioPlayer?.stop()
            // Any other memo, or no player, replaces the current player.
            playingGuid = guid
            isPlaying = true
            isPaused = false
            // Playing is not recorded here; it is set when the player calls back onAudioStarted.
            audioPlayer = AudioPlayer.getInstance(context, Uri.fromFile(file), this)
            audioPlayer!!.play()
        }
    }

    private fun resetAllVoiceMemos() {
        // Returns every other voice memo to Ready with zero progress, so only one row shows
        // playback. Only rows whose state or progress differs are redrawn.
        val voiceMemoData: List<VoiceMemoModel> = adapter.getAll(MessageAdapter.TYPE_VOICE_MEMO)
        for (data in voiceMemoData) {
            if (getAudioState(data.metaData.guid) != AudioState.Ready || getAudioProgress(data.metaData.guid) != 0) {
                audioStates[data.metaData.guid] = AudioState.Ready
                audioProgress[data.metaData.guid] = 0
                adapter.notifyItemChanged(adapter.indexOf(data), listOf(MessagePartialUpdate.AUDIO_STATE))
            }
        }
    }

    private fun showReadyState(viewHolder: VoiceMemoViewHolder, audioDuration: Long) {
        viewHolder.circularProgressBar?.progress = 0
        viewHolder.circularProgressBar?.secondaryProgress = audioDuration.toInt()
        // Ready shows the full length, e.g. 65000 ms as 01:05.
        viewHolder.audioDuration?.text  = getTimeString(audioDuration)
        viewHolder.playbackButton?.setImageDrawable(
            ViewUtil.getDrawable(context,
                R.drawable.ic_play_voice_bubble,
                ViewUtil.getAttributeResID(context, R.attr.chat_p1))
        )
    }

    private fun showPlayingState(viewHolder: VoiceMemoViewHolder, audioDuration: Long, guid: String) {
        // The ring's max is the duration in milliseconds, so progress maps directly: 45000 of
        // 90000 fills half the ring.
        viewHolder.circularProgressBar?.max = audioDuration.toInt()
        val progress: Int = getAudioProgress(guid)
        viewHolder.playbackButton?.setImageDrawable(
            ViewUtil.getDrawable(context,
                R.drawable.ic_pause_voice_bubble,
                ViewUtil.getAttributeResID(context, R.attr.colorAccent))
        )
        viewHolder.circularProgressBar?.progress = progress
        viewHolder.circularProgressBar?.secondaryProgress = audioDuration.toInt()
        // While playing, the text shows elapsed time, not the total.
        viewHolder.audioDuration?.text = getTimeString(progress.toLong())
    }

    private fun showPausedState(viewHolder: VoiceMemoViewHolder, audioDuration: Long) {
        viewHolder.circularProgressBar?.max = audioDuration.toInt()
        viewHolder.playbackButton?.setImageDrawable(
            ViewUtil.getDrawable(context,
                R.drawable.ic_play_voice_bubble,
                ViewUtil.getAttributeResID(context, R.attr.chat_p1))
        )
        // Progress is read for playingGuid, the memo the player last loaded, not for the bound
        // row's guid.
        viewHolder.circularProgressBar?.progress = getAudioProgress(playingGuid)
        viewHolder.circularProgressBar?.secondaryProgress = audioDuration.toInt()
        viewHolder.audioDuration?.text = getTimeString(getAudioProgress(playingGuid).toLong())
    }

    private fun showStoppedState(viewHolder: VoiceMemoViewHolder, audioDuration: Long) {
        viewHolder.circularProgressBar?.max = audioDuration.toInt()
        // Stopping resets the ring and shows the full duration again.
        viewHolder.circularProgressBar?.progress = 0
        viewHolder.circularProgressBar?.secondaryProgress = audioDuration.toInt()
        viewHolder.audioDuration?.text = getTimeString(audioDuration)
        viewHolder.playbackButton?.setImageDrawable(
            ViewUtil.getDrawable(context,
                R.drawable.ic_play_voice_bubble,
                ViewUtil.getAttributeResID(context, R.attr.chat_p1))
        )
    }

    /**
     * The duration text is left as it was.
     */
    private fun showLoadingState(viewHolder: VoiceMemoViewHolder) {
        viewHolder.errorIndicator?.setVisible(false)
        viewHolder.loadingIndicator?.show()
        viewHolder.playbackButton?.setVisible(false)
    }

    private fun showAudioErrorState(viewHolder: VoiceMemoViewHolder, audioDuration: Long) {
        viewHolder.audioDuration?.text = getTimeString(audioDuration)
        viewHolder.errorIndicator?.setVisible(true)
        viewHolder.loadingIndicator?.hide()
        viewHolder.playbackButton?.setVisible(false)
    }

    private fun showCompletedState(viewHolder: VoiceMemoViewHolder, data: VoiceMemoModel) {
        viewHolder.errorIndicator?.setVisible(false)
        viewHolder.loadingIndicator?.hide()
        viewHolder.playbackButton?.setVisible(true)

        // If the current file is marked as pending, set pending guid to empty and launch onClick() event
        if (!TextUtils.isEmpty(pendingGuid) && data.metaData.guid == pendingGuid) {
            pendingGuid = ""
            viewHolder.playbackLayout?.callOnClick()
        }
    }

    private fun showErrorState(viewHolder: VoiceMemoViewHolder, data: VoiceMemoModel) {
        viewHolder.audioDuration?.text = getTimeString((data.metaData.audioDuration))
        viewHolder.errorIndicator?.setVisible(true)
        viewHolder.loadingIndicator?.hide()
        viewHolder.playbackButton?.setVisible(false)
    }

    /**
     * Reading also writes a Ready default, so a memo that was never touched reports Ready.
     */
    fun getAudioState(guid: String): AudioState {
        if (!audioStates.containsKey(guid)) audioStates[guid] = AudioState.Ready
        return audioStates[guid]!!
    }

    /**
     * Reading also writes a 0 default for a guid with no progress yet.
     */
    fun getAudioProgress(guid: String): Int {
        if (!audioProgress.containsKey(guid)) audioProgress[guid] = 0
        return audioProgress[guid]!!
    }

    /**
     * Searches the adapter's voice memos for the guid; if several match, the last index wins. The
     * state is stored even when no row matches, and then no redraw is requested.
     */
    override fun onAudioStateChanged(guid: String, state: AudioState) {
        var index = -1
        val voiceMemoData: List<VoiceMemoModel> = adapter.getAll(MessageAdapter.TYPE_VOICE_MEMO)
        for (data in voiceMemoData) {
            if (data.metaData.guid == guid) {
                index = adapter.indexOf(data)
            }
        }
        audioStates[guid] = state
        if (index != -1) {
            adapter.notifyItemChanged(index, listOf(MessagePartialUpdate.AUDIO_STATE))
        }
    }

    override fun onAudioStarted(maxDuration: Int) {
        resetAllVoiceMemos()
        // maxDuration is not used. The reset must run first, because it would otherwise set the
        // newly playing memo back to Ready.
        onAudioStateChanged(playingGuid, AudioState.Playing)
    }

    /**
     * Nulling the player means the next tap, even on the same memo, takes the new-player branch.
     */
    override fun onAudioStopped() {
        isPlaying = false
        isPaused = false
        audioPlayer?.stop()
        audioPlayer = null
        onAudioStateChanged(playingGuid, AudioState.Stopped)
    }

    override fun onAudioProgress(progress: Int) {
        // Progress is accepted only while Playing and only if it grows: with 3000 stored, 2800 is
        // ignored. Because the reset on start sets progress to 0, a replay starts counting again.
        if (getAudioState(playingGuid) == AudioState.Playing && getAudioProgress(playingGuid) < progress) {
            audioProgress[playingGuid] = progress
            onAudioStateChanged(playingGuid, AudioState.Playing)
        }
    }

    /**
     * Releases the player if one exists, then marks the last played memo as Error so its row shows
     * the error indicator.
     */
    override fun onAudioError() {
        isPlaying = false
        isPaused = false
        audioPlayer?.let {
            it.stop()
            audioPlayer = null
        }
        onAudioStateChanged(playingGuid, AudioState.Error)
    }

    private fun getTimeString(milliseconds: Long): String {
        // 125500 ms gives 125 s, so 5 seconds and 2 minutes, shown as "02:05". Minutes wrap at 60,
        // so 3725000 ms (1 h 2 min 5 s) also shows as "02:05". String.format uses the default
        // locale.
        val seconds: Long = (milliseconds / 1000) % 60
        val minutes: Long = (milliseconds / (1000 * 60)) % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Acts only if the player is actually playing; a paused or missing player is left alone.
     */
    fun pauseVoiceMemos() {
        audioPlayer?.let {
            if (it.isPlaying) {
                it.pause()
                onAudioStateChanged(playingGuid, AudioState.Paused)
                isPlaying = false
                isPaused = true
            }
        }
    }

    /**
     * Stops only if this guid is the one playing; a paused memo with this guid is not stopped.
     */
    fun stopVoiceMemoByGuid(guid: String) {
        audioPlayer?.let {
            if (it.isPlaying && playingGuid == guid) {
                it.stop()
                onAudioStateChanged(playingGuid, AudioState.Stopped)
                audioPlayer = null
                isPlaying = false
                isPaused = false
            }
        }
    }

}
