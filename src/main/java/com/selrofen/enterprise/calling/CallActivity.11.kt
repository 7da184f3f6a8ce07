package com.selrofen.enterprise.calling

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.calling.CallError
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.SelrofenCallManager
import com.selrofen.calling.connection.CallState
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class CallActivity : ValidSessionActivity(), SelrofenCallEventListener, ContactsFragment.OnContactsSelectedListener, IVideoPlayer.OnFrameChangedListener, CoachmarksHelper, CallerListFragment.Callback {

    internal lateinit var convo: SelrofenConvoInterface

    private var eventID: String? = null

    private var lastSeenUIUpdate: CallUIUpdate? = null

    private val callerAdapter by lazy {
        // Passed as a function reference, so the adapter reads the lazy camera check only when it
        // needs it.
        CallerAdapter(this, this::hasCamera)
    }

    private val hasCamera by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

	private var callerListFragmentSheet: BottomSheetDialog? = null

    override fun onCallerListCloseClicked() {
        if (isTablet()) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.END)
        } else {
			callerListFragmentSheet?.dismiss()
        }
    }

    override fun onCallerMuteClicked(userID: String, mute: Boolean) {
        // With no active call the click does nothing.
        callManager.activeCall?.let { call ->
            val isSelf = userID == call.state.selfParticipant?.userID

            // Other callers can only be muted, never unmuted
            if (!mute && !isSelf) {
                return
            }

            // Our own mute toggles the local audio stream instead of a server-side mute.
            if (isSelf) {
                if (mute) {
                    call.stopAudioStream()
                } else {
                    call.startAudioStream()
                }
            } else {
                call.forceMuteAudio(userID)
                // The userID "all" goes through the same force-mute path as one caller; only it is
                // logged to analytics.
                if (userID == "all") {
                    SelrofenAnalytics.logEvent(getString(R.string.countly_call_mute_all))
                }
            }
        }
    }

    private fun showCallerListFragment() {

        if (isTablet()) {

            // Reuse an attached fragment instead of replacing it, so the list is not rebuilt each
            // time the drawer opens.
            if (supportFragmentManager.findFragmentByTag(CallerListFragment::class.java.simpleName) == null) {
                Timber.d("Adding caller list fragment")

                val fragment = CallerListFragment()
                fragment.setIsNavDrawerOpen(true)
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.sidebar, fragment, fragment::class.simpleName)
                        .commit()
            } else {
                supportFragmentManager.findFragmentByTag(CallerListFragment::class.java.simpleName)?.let {
                    (it as CallerListFragment).setIsNavDrawerOpen(true)
                }
            }

            if (!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(GravityCompat.END)) {
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.END)
            }

			// The fragment may not be resumed yet, in which case this refresh is skipped.
			lastSeenUIUpdate?.let { refreshCallerListFragment(it) }

		} else {
			// On phones we open the bottom sheet if it exists, otherwise open a new one
			callerListFragmentSheet?.show() ?: let {
				val dialog = BottomSheetDialog(this)
				val contentView = dialog.layoutInflater.inflate(R.layout.call_bottom_sheet_list, null)
				dialog.setContentView(contentView)
				// Runs on every show, so the sheet is re-expanded and its list refreshed each time
				// it reappears.
				dialog.setOnShowListener { dialogInterface: DialogInterface ->
					val sheetDialog = dialogInterface as BottomSheetDialog
					// In order to expand the bottom sheet to full height we have to do this
					val bottomSheet = sheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
					bottomSheet?.let {
						val behavior = BottomSheetBehavior.from(bottomSheet)
						// Without full height and the expanded state the sheet opens only at its
						// peek height.
						bottomSheet.layoutParams = bottomSheet.layoutParams.apply {
							height = ViewGroup.LayoutParams.MATCH_PARENT
						}
						behavior.state = BottomSheetBehavior.STATE_EXPANDED
					}

					// Update list if we can
					lastSeenUIUpdate?.let { refreshCallerListFragment(it) }
				}
				dialog.show()

				callerListFragmentSheet = dialog
			}
        }
    }

	private fun refreshCallerListFragment(state: CallUIUpdate) {
		supportFragmentManager.findFragmentByTag(CallerListFragment::class.java.simpleName)?.let { fragment ->
			if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
				(fragment as CallerListFragment).updateCallerList(state)
			}
		}
	}

    override fun onCallStateUpdated(state: CallState) {

    }

    private fun CallError.toErrorString(wasKicked: Boolean): String {
        val messageID = when (this) {
            CallError.UNSUPPORTED -> R.string.call_message_unsupported
            CallError.NETWORK_ERROR -> R.string.event_string_network_error_occurred
            CallError.USER_ON_CALL -> R.string.call_message_selrofen_call_already_in_progress
            CallError.USER_ON_PHONE_CALL -> R.string.call_message_tele_call_already_in_progress
            CallError.USER_ON_VOIP_CALL -> R.string.call_message_voip_call_already_in_progress
            CallError.CALL_NOT_ACTIVE -> R.string.call_message_call_already_ended
            CallError.JOINED_FROM_OTHER_DEVICE -> R.string.call_message_user_switched_device
            CallError.MAX_USERS_JOINED -> R.string.error_max_users_on_call
            CallError.MAX_DEVICES_JOINED -> R.string.error_max_users_for_account
            CallError.SERVER_SHUTTING_DOWN -> R.string.call_message_call_shutting_down
            CallError.SSO_REAUTH -> R.string.call_message_sso_reauth
            CallError.MISSED_CALL -> R.string.call_message_missed_call
            // Only UNKNOWN_ERROR depends on wasKicked; any value not listed, such as NO_ERROR,
            // gets the generic connect message.
            CallError.UNKNOWN_ERROR -> if (wasKicked) R.string.call_message_unknown_error_kicked else R.string.call_message_unknown_error_connect
            else -> R.string.call_message_unknown_error_connect
        }
        return getString(messageID)
    }

    /**
     * Checks run in order and the first failure is returned, so an unsupported device reports
     * UNSUPPORTED even while on a phone call. NO_ERROR means every check passed.
     */
    private fun canJoinCall(): CallError {
        if (!callManager.isCallingSupported()) {
            Timber.e("Calling is not supported")
            return CallError.UNSUPPORTED
        }

        if (callManager.isOnTelephonyCall()) {
            Timber.e("User is already on a Telephony call")
            return CallError.USER_ON_PHONE_CALL
        }

        if (callManager.isOnExternalVoipCall()) {
            Timber.e("User is already on a Voip call")
            return CallError.USER_ON_VOIP_CALL
        }

        return CallError.NO_ERROR
    }

    /**
     * Sticky so an end event posted before this activity registers is still delivered; it is
     * removed at once so it is not delivered again to later subscribers.
     */
    @Subscribe(sticky = true)
    internal fun handleCallEndedEvent(event: SelrofenCallManager.CallEndEvent) {
        App.removeStickyEvent(event)

        // Events for other calls are ignored, and so is every event while eventID is null.
        if (event.eventID == eventID) {
            if (event.callError != CallError.NO_ERROR) {
                showCallErrorDialog(event.callError)
            } else if (!convo.isPrivateChat && event.endedByHost && !event.userIsHost) {
                Timber.d("Showing meeting ended dialog")
                val title = getString(R.string.dialog_title_meeting_end)
                val message = getString(R.string.dialog_message_meeting_end)

                val listener = DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    finish()
                }

                showAlert(title, message, true, getString(android.R.string.ok), listener)
            } else {
                finish()
            }
        }
    }

    companion object {
        private fun intentFor(context: Context, vGroupID: String, answerPendingCall: Boolean, startNewCall: Boolean, eventID: String?): Intent {
            return Intent(context, CallActivity::class.java).apply {
                putExtra(KEY_VGROUP_ID, vGroupID)
                putExtra(KEY_ANSWER_PENDING_CALL, answerPendingCall)
                putExtra(KEY_START_NEW_CALL, startNewCall)
                putExtra(KEY_EVENT_ID, eventID)
                // NEW_TASK lets callers start this from a non-activity context; SINGLE_TOP and
                // REORDER_TO_FRONT bring an existing instance forward rather than stacking a
                // second call screen.
                flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
        }

        @JvmStatic
        fun intentForAnswerCall(context: Context, vGroupID: String) = intentFor(context, vGroupID, true, false, null)

        @JvmStatic
        fun intentForNewCall(context: Context, vGroupID: String) = intentFor(context, vGroupID, false, true, null)

        /**
         * Only joining passes an event ID, which handleCallEndedEvent matches against.
         */
        @JvmStatic
        fun intentForJoinCall(context: Context, vGroupID: String, eventID: String) = intentFor(context, vGroupID, false, false, eventID)

        const val KEY_VGROUP_ID = "vGroupID"
        const val KEY_ANSWER_PENDING_CALL = "answerPendingCall"
        const val KEY_START_NEW_CALL = "startNewCall"
        const val KEY_EVENT_ID = "eventID"

    }

    data class CallUIUpdate(
        val convo: SelrofenConvoInterface,
        val state: CallState,
        val selfCaller: Caller?,
        val activeCaller: Caller?,
        val callers: List<Caller>,
        val existingCallers: List<Any>)
}
