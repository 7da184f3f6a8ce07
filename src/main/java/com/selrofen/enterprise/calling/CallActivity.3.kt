package com.selrofen.enterprise.calling

import android.Manifest
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.customviews.SuppressedLinearLayoutManager
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.enterprise.util.setVisible
import kotlinx.android.synthetic.main.activity_call.*
import org.jetbrains.anko.backgroundColor
import timber.log.Timber

/**
 * Call screen: joins the active call, wires the call controls and lays out the active caller view.
 * Caller list, contact picker and call events all report back to this activity.
 */
class CallActivity : ValidSessionActivity(), SelrofenCallEventListener, ContactsFragment.OnContactsSelectedListener, IVideoPlayer.OnFrameChangedListener, CoachmarksHelper, CallerListFragment.Callback {
    lateinit var convo: SelrofenConvoInterface
    /**
     * Null until the first call UI update arrives. Opening the drawer replays it into the caller
     * list, and skips the refresh while it is still null.
     */
    private var lastSeenUIUpdate: CallUIUpdate? = null

    private fun initializeUI() {
        window.apply {
            // These flags let the call screen appear over the lock screen, wake the display and
            // keep it on while the call is shown.
            addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        supportActionBar?.setTitle(convo.name)

        updateChromeTaskName(getString(R.string.call_task_name, convo.name))

        val layoutManager = SuppressedLinearLayoutManager(
            callerList.context,
            RecyclerView.HORIZONTAL,
            false
        )
        callerList.apply {
            setLayoutManager(layoutManager)
            adapter = callerAdapter
            setHasFixedSize(true)
            setItemViewCacheSize(-1)
        }

        callStatusTitleText.text = if (convo.isPrivateChat) convo.oneToOneUser.user.primaryName else getString(R.string.call_message_meeting_started)
        callStatusMessageText.text = getString(R.string.call_status_connecting)
        callButtonAddToCall.setOnClickListener {
            // The admin policy is checked first, so a disabled feature never reaches the re-auth
            // check or the picker.
            if (!SelrofenConfig.canAddtoCall()) {
                Timber.e("Unable to invite contacts, admin has video disabled")
                showFeatureDisabledDialog()
                return@setOnClickListener
            }

            if (didBypassReauthentication) {
                showToast(getString(R.string.message_requires_auth), Toast.LENGTH_SHORT)
                return@setOnClickListener
            }

            ContactsFragment().apply {
                // This needs an active call; a null activeCall throws here.
                val currentCall = callManager.activeCall!!

                // Current participants go in as preselected contacts. They are copied into an
                // ArrayList because putStringArrayList only accepts one.
                val participantIDs = ArrayList(currentCall.state.participants.map { it.value.userID })
                arguments = Bundle().apply {
                    putString("titleText", this@CallActivity.getString(R.string.call_message_add_to_call_title))
                    putString("selectButtonText", this@CallActivity.getString(R.string.call_message_add_to_call_button_text))
                    putSerializable("contactSelectMode", ContactsFragment.SelectMode.Multi)
                    // Int.MAX_VALUE means no practical limit on how many contacts can be picked.
                    putInt("maxSelectedUsers", Int.MAX_VALUE)
                    putStringArrayList("selectedContacts", participantIDs)
                }
            }.also {
                // The picker is laid over the whole content view and added to the back stack, so
                // Back removes it and returns to the call.
                supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, it, it::class.simpleName)
                    .addToBackStack(null)
                    .commit()
            }
        }

        callButtonEndCall.setOnClickListener {
            callManager.disconnectFromActiveCall()
        }
        callButtonVideoEnable.setOnClickListener {
            val currentCall = callManager.activeCall ?: return@setOnClickListener
            val selfParticipant = currentCall.state.selfParticipant ?: return@setOnClickListener

            // A participant who is not allowed to publish only gets an alert; no stream is
            // touched.
            if (!selfParticipant.allowedToPublish) {
                showAlert(
                    getString(R.string.dialog_title_broadcast_call),
                    getString(R.string.dialog_message_broadcast_only_mode),
                    false,
                    getString(R.string.dialog_button_ok),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                )
                return@setOnClickListener
            }

            // In audio-only mode, video starts only if the user confirms with the switch button.
            // Cancel just closes the dialog.
            if (currentCall.state.audioOnlyMode) {
                showAlert(
                    getString(R.string.call_message_switch_to_video),
                    "",
                    false,
                    getString(R.string.dialog_button_switch),
                    DialogInterface.OnClickListener { _, _ -> currentCall.startVideoStream() },
                    getString(R.string.dialog_button_cancel),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                )
                return@setOnClickListener
            }

            // This is a toggle: muted video starts streaming, otherwise video stops.
            val videoMuted = selfParticipant.isVideoMuted
            if (videoMuted) {
                // Admin policy is checked before the camera permission, so a disabled feature
                // never triggers a permission prompt.
                if (!SelrofenConfig.canStartVideo()) {
                    Timber.e("Unable to start video stream, admin has video disabled")
                    showFeatureDisabledDialog()
                    return@setOnClickListener
                }

                // Without the permission this tap never starts the stream. A permanently declined
                // permission gets the explanatory dialog, since the system will not prompt again;
                // otherwise the permission is requested.
                if (!ContextUtils.hasPermission(this, Manifest.permission.CAMERA)) {
                    if (PermissionManager.isPermanentlyDeclined(this, Manifest.permission.CAMERA)) {
                        showPermissionRequiredDialog(false, false)
                    } else {
                        Timber.i("Requesting video permission")
                        // The request code (1021 for camera, 1011 for microphone) tells the
                        // permission results apart.
                        PermissionManager.requestPermissions(this, 1021, Manifest.permission.CAMERA)
                    }
                    return@setOnClickListener
                }

                currentCall.startVideoStream()
            } else if (!videoMuted) {
                currentCall.stopVideoStream()
            }
        }
        callButtonAudioEnable.setOnClickListener {
            val currentCall = callManager.activeCall ?: return@setOnClickListener
            val selfParticipant = currentCall.state.selfParticipant ?: return@setOnClickListener

            if (!selfParticipant.allowedToPublish) {
                showAlert(
                    getString(R.string.dialog_title_broadcast_call),
                    getString(R.string.dialog_message_broadcast_only_mode),
                    false,
                    getString(R.string.dialog_button_ok),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                )
                return@setOnClickListener
            }

            val audioMuted = selfParticipant.isAudioMuted
            // Unmuting audio checks only the microphone permission; there is no admin policy check
            // as there is for video.
            if (audioMuted) {
                if (!ContextUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    if (PermissionManager.isPermanentlyDeclined(this, Manifest.permission.RECORD_AUDIO)) {
                        showPermissionRequiredDialog(false, false)
                    } else {
                        Timber.i("Requesting audio permission")
                        PermissionManager.requestPermissions(this, 1011, Manifest.permission.RECORD_AUDIO)
                    }
                    return@setOnClickListener
                }

                currentCall.startAudioStream()
            } else if (!audioMuted) {
                currentCall.stopAudioStream()
            }
        }
        callButtonMore.setOnClickListener {
            showMoreBottomSheetSelection()
        }

        callStatusCancelCallButton.setOnClickListener {
            Timber.i("Cancelling missed call")
            finish()
        }
        callStatusEndCallButton.setOnClickListener {
            Timber.i("Disconnecting from call")
            callManager.disconnectFromActiveCall()
        }
        callStatusRetryCallButton.setOnClickListener {
            Timber.i("Retrying missed call")
            connectToCall()
        }

        if (isTablet) {
            val drawerListener = object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {
                    when {
                        // When a closed drawer starts being dragged, the caller list is shown so
                        // it is ready as the drawer opens.
                        !drawerLayout.isDrawerOpen(Gravity.END) && newState == DrawerLayout.STATE_DRAGGING -> {
                            showCallerListFragment()
                        }
                        // When an open drawer starts moving (dragging or settling), the caller
                        // list is told it is no longer open.
                        drawerLayout.isDrawerOpen(Gravity.END) && newState != DrawerLayout.STATE_IDLE -> {
                            val callerListFragment = supportFragmentManager.findFragmentByTag(CallerListFragment::class.java.simpleName)

                            (callerListFragment as CallerListFragment?)?.setIsNavDrawerOpen(false)
                        }
                    }
                }

                override fun onDrawerClosed(drawerView: View) {
                    dismissKeyboard()
                }

                override fun onDrawerOpened(drawerView: View) {
                    lastSeenUIUpdate?.let { refreshCallerListFragment(it) }
                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    // noop
                }
            }
            drawerLayout.apply {
                // A transparent scrim keeps the call video undimmed behind the drawer.
                setScrimColor(Color.TRANSPARENT)
                addDrawerListener(drawerListener)
                // This runs the closed-drawer handling once at setup, as if the drawer had just
                // closed.
                drawerListener.onDrawerClosed(this)
            }
        }

        activeCallerShadowView.setVisible(true)

        // The bandwidth icon is pinned to the container's top-right corner: its left constraint is
        // cleared and its right edge is tied to the parent.
        val badwidthIndicatorMargin = resources.getDimensionPixelSize(R.dimen.active_caller_bandwidth_margin)
        activeCallerBandwidthIcon.apply {
            (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                0,
                badwidthIndicatorMargin,
                badwidthIndicatorMargin,
                0
            )
            // Each ConstraintSet clones the container's current constraints. Earlier applyTo calls
            // therefore carry into later ones, and the order of these blocks matters.
            ConstraintSet().apply {
                clone(activeCallerContainer)
                clear(id, ConstraintSet.LEFT)
                connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                applyTo(activeCallerContainer)
            }
        }

        // The muted icon is pinned to the bottom-left corner.
        val mutedIndicatorMargin = resources.getDimensionPixelSize(R.dimen.active_caller_muted_margin)
        activeCallerAudioMutedIcon.apply {
            (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                mutedIndicatorMargin,
                0,
                0,
                mutedIndicatorMargin
            )
            ConstraintSet().apply {
                clone(activeCallerContainer)
                clear(id, ConstraintSet.TOP)
                clear(id, ConstraintSet.RIGHT)
                connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                applyTo(activeCallerContainer)
            }
        }

        // The name text sits right of the muted icon and is aligned to its top and bottom. It
        // relies on the icon's constraints being applied first.
        val nameTextMargin = resources.getDimensionPixelSize(R.dimen.active_caller_name_margin)
        activeCallerNameText.apply {
            (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                nameTextMargin,
                0,
                0,
                nameTextMargin
            )
            ConstraintSet().apply {
                clone(activeCallerContainer)
                clear(id, ConstraintSet.LEFT)
                clear(id, ConstraintSet.BOTTOM)
                connect(id, ConstraintSet.LEFT, activeCallerAudioMutedIcon.id, ConstraintSet.RIGHT)
                connect(id, ConstraintSet.BOTTOM, activeCallerAudioMutedIcon.id, ConstraintSet.BOTTOM)
                connect(id, ConstraintSet.TOP, activeCallerAudioMutedIcon.id, ConstraintSet.TOP)
                applyTo(activeCallerContainer)
            }
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        // getDimension already returns pixels, so the size is set in px; using sp would scale it a
        // second time.
        activeCallerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.active_caller_name_text_size))
        activeCallerNameText.gravity = Gravity.NO_GRAVITY
        activeCallerNameText.setTextColor(ContextCompat.getColor(this, R.color.primary_2))
        activeCallerNameText.backgroundColor = ContextCompat.getColor(this, android.R.color.transparent)
        // Shadow with a 2px radius, offset 1px down and none sideways.
        activeCallerNameText.setShadowLayer(
            2.0f,
            0.0f,
            1.0f,
            ContextCompat.getColor(this, R.color.calling_text_shadow_color)
        )
    }

}
