package com.selrofen.enterprise.calling

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.calling.CallError
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.connection.CallState
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.util.disposeBy
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

class CallActivity : ValidSessionActivity(), SelrofenCallEventListener, ContactsFragment.OnContactsSelectedListener,
    IVideoPlayer.OnFrameChangedListener, CoachmarksHelper, CallerListFragment.Callback {

    /**
     * lateinit: reading this before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var convo: SelrofenConvoInterface

    var joiningNewCall = false
    private var showingKickedDialog = false

    var updateDisposable: Disposable? = null

    private val callerComparator = CallerComparator()

    override fun onContactsSelected(selectedUsers: List<SelrofenUserInterface>) {
        // The invite runs on the io scheduler, and the result is handled on the main thread.
        Single.just(selectedUsers)
            .subscribeOn(Schedulers.io())
            .map {
                callManager.inviteUsersToConnectedCall(selectedUsers.map { it.getServerIdHash() })
                // The self user is passed on for the toast text, which names the inviter.
                return@map SelrofenUser.getSelfUser()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ selfUser ->
                supportFragmentManager.popBackStack()
                // Names are joined with a bare comma, and a single invitee uses its own string.
                val selectedNames = selectedUsers.map { it.primaryName }.joinToString(",")
                val toastMsg = if (selectedUsers.size == 1) {
                    getString(
                        R.string.call_message_add_to_call_dialog_msg_single,
                        selectedNames,
                        selfUser.primaryName
                    )
                } else {
                    getString(
                        R.string.call_message_add_to_call_dialog_msg,
                        selectedNames,
                        selfUser.primaryName
                    )
                }
                showToast(toastMsg)
            }, { e ->
                Timber.e(e)
                // The contact picker is popped on failure too, so it never stays open after an
                // invite attempt.
                supportFragmentManager.popBackStack()
                showToast(getString(R.string.call_message_unable_to_invite_users))
            }).disposeBy(App.appBag)
    }

    override fun onCallConnecting() {
        Timber.i("Call is connecting")
        // Call events can arrive off the main thread, so every UI change is posted with
        // runOnUiThread.
        runOnUiThread {
            dismissProgressDialog()
            showConnectingUI()
        }
    }

    override fun onCallReconnecting(state: CallState) {
        Timber.i("Call is reconnecting")
        runOnUiThread {
            showProgressDialog(getString(R.string.call_status_reconnecting))
        }
    }

    override fun onCallConnected(state: CallState) {
        Timber.i("Call was connected")
        runOnUiThread {
            dismissProgressDialog()
            // More than one participant means someone else has joined; a lone participant keeps
            // the connected-but-waiting UI.
            if (state.participants.size > 1) {
                showActiveCallUI(state)
            } else {
                showConnectedUI(state)
            }
        }
    }

    override fun onCallDisconnected(state: CallState, callError: CallError) {
        Timber.i("Call was disconnected with error ${callError.name}")

        runOnUiThread {
            dismissProgressDialog()
            // A disconnect while switching calls reconnects instead of closing; the flag is
            // cleared first so the next disconnect is handled normally, and the old update
            // subscription is dropped.
            if (joiningNewCall) {
                joiningNewCall = false
                updateDisposable?.dispose()
                connectToCall(true)
                return@runOnUiThread
            }

            // While the kicked dialog is showing, that dialog decides how the screen closes, so
            // this disconnect does nothing more.
            if (showingKickedDialog) return@runOnUiThread
            // Only a disconnect with NO_ERROR finishes the activity directly; any error shows a
            // dialog instead.
            if (callError != CallError.NO_ERROR) {
                showCallErrorDialog(callError)
                return@runOnUiThread
            }
            finish()
        }
    }

    override fun onCallEnded(state: CallState, callError: CallError) {
        Timber.i("Call was ended with error ${callError.name}")
        runOnUiThread(CallEndedRunnable(this, callError, state))
    }

    override fun onCallMissed(state: CallState) {
        Timber.d("Call was missed")
        runOnUiThread {
            showCallMissedUI()
        }
    }

    override fun onCallFailed(callError: CallError) {
        Timber.i("Call failed: " + callError.name)
        runOnUiThread(CallFailedRunnable(this, callError))
    }

    override fun onAudioInitError(ex: Exception) {
        runOnUiThread(AudioInitErrorRunnable(this))
    }

    override fun onAudioPlayerError(ex: Exception) {
        runOnUiThread {
            showAlert(
                title = getString(R.string.dialog_title_error),
                message = getString(R.string.call_error_unable_to_init_audio_player),
                false,
                positiveButtonText = getString(R.string.dialog_button_ok),
                clickListener = AudioPlayerErrorClickListener
            )
        }
    }

    override fun onVideoInitError(ex: Exception) {
        runOnUiThread {
            showAlert(
                title = getString(R.string.dialog_title_error),
                message = getString(R.string.call_error_unable_to_init_video),
                false,
                positiveButtonText = getString(R.string.dialog_button_ok),
                clickListener = VideoInitErrorClickListener
            )
        }
    }

    override fun onAdminDisabledCalling() {
        runOnUiThread(AdminDisabledCallingRunnable(this))
    }

    override fun onAdminDisabledVideo() {
        runOnUiThread {
            showAlert(
                title = getString(R.string.permissions_feature_disabled_title),
                message = getString(R.string.call_status_admin_disabled_video),
                true,
                positiveButtonText = getString(android.R.string.ok),
                clickListener = AdminDisabledVideoClickListener
            )
        }
    }

    private fun mapCallStateToUIState(state: CallState): CallUIUpdate {
        val participants = ArrayList(state.participants.values)
        val callers = ArrayList<Caller>()

        participants.forEach { participant ->
            val callUser = callManager.getCallUser(participant)

            val caller = Caller(
                participant.userID,
                participant,
                callUser,
                callUser.primaryName,
                callUser.userImage,
                participant.isAudioMuted,
                participant.isVideoMuted,
                participant.hasVideoFrame,
                participant.isOnHold,
                participant.isActiveSpeaker,
                participant.isScreensharing,
                participant.uploadBandwidth,
                participant.downloadBandwidth,
                participant.isCongested
            )
            callers.add(caller)
        }

        callers.sortWith(callerComparator)

        // Several callers may match, so callerComparator order decides which one wins.
        val activeScreenSharer = callers.firstOrNull { !it.user.isSelf && it.isScreenSharing }

        val activeSpeakerCaller = callers.firstOrNull { !it.user.isSelf && it.isActiveSpeaker }

        // sortedWith returns a new list, so callers keeps its callerComparator order.
        val sortedListMediaFrames = callers.sortedWith(CallerSortedByComparator())
        var activeVideoCaller = sortedListMediaFrames.firstOrNull { !it.user.isSelf }

        // Prefer a remote screen sharer, then a remote active speaker, then the first remote caller
        if (callers.size > 1) {
            activeVideoCaller = activeScreenSharer ?: activeSpeakerCaller ?: activeVideoCaller
            if (activeVideoCaller == null) {
                // Reached only when no caller passes the not-self test; size > 1 guarantees that
                // index 1 exists.
                activeVideoCaller = callers[1]
                Timber.e("Falling back to 1st caller as active speaker")
            }
        } else {
            // With a single caller there is no remote video to feature.
            activeVideoCaller = null
        }

        // Marks the chosen caller as speaking so it is highlighted even when it was picked as a
        // screen sharer or as the fallback.
        activeVideoCaller?.isActiveSpeaker = true

        // Snapshot of the adapter list before the update, so the new state can be compared against
        // what was shown.
        val previousCallers = ArrayList(callerAdapter.data)

        val selfCaller = callers.firstOrNull { it.user.isSelf }

        return CallUIUpdate(convo, state, selfCaller, activeVideoCaller, callers, previousCallers)
    }

}
