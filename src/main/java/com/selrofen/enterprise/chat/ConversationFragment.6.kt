package com.selrofen.enterprise.chat

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.calling.CallActivity
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.helpers.TimerType
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.util.PackageManagerUtil
import com.selrofen.enterprise.util.getVisible
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.enterprise.views.SelectExpirationDialog
import timber.log.Timber

class ConversationFragment :
    MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
    ConversationPresenter.ConversationView,
    SuggestionsVisibilityManager, QueryTokenReceiver, MentionClickListener, AudioPlayer.AudioPlayerListener,
    CoachmarksHelper, UserProfileDialogFragment.UserProfileHandler, AddRoomMembersFragment.OnContactsSelectedListener {

    internal lateinit var convoPresenter: ConversationPresenter

    var vGroupID: String = ""
        private set

    override fun showNetworkErrorDialog() {
        showAlertDialog(
            context!!.getString(R.string.dialog_title_error),
            context!!.getString(R.string.event_string_network_error_occurred), false
        )
    }

    override fun showAttachmentSelectDialog() {
        Timber.d("Showing attachment dialog")
        dismissMessageOptions()
        refreshOptionsBar(true)

        // Add options
        val options = ArrayList<Int>()
        // Photo and video capture are offered only when the device reports a camera.
        if (PackageManagerUtil.checkIfCameraExists(activity)) {
            options.add(R.string.attachment_take_a_photo)
            options.add(R.string.attachment_take_a_video)
        }
        options.add(R.string.attachment_choose_photo_from_gallery)
        options.add(R.string.attachment_choose_video_from_gallery)
        options.add(R.string.attachment_choose_a_file)

        // Option to send location
        if (SelrofenConfig.isLocationEnabled) {
            options.add(R.string.attachment_send_location)
        }

        // Include quick responses option if configured
        val quickResponses = SelrofenConfig.quickResponses
        // Quick responses are listed only when at least one is configured.
        if (!quickResponses.isEmpty()) {
            options.add(R.string.attachment_quick_responses)
        }

        // Build dialog
        val builder = AlertDialog.Builder(context!!)
        // Labels are built from the same list in the same order, so the tapped position maps back
        // to a resource id. Dispatch is by id rather than by position because the camera, location
        // and quick-response entries may be absent.
        builder.setItems(options.map { context?.getString(it) }.toTypedArray(), DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            when (options[which]) {
                R.string.attachment_take_a_photo -> takePhotoAttachment()
                R.string.attachment_take_a_video -> takeVideoAttachment()
                R.string.attachment_choose_photo_from_gallery -> selectPhotoAttachment()
                R.string.attachment_choose_video_from_gallery -> selectVideoAttachment()
                R.string.attachment_choose_a_file -> selectFileAttachment()
                R.string.attachment_send_location -> showShareLocation(true)
                R.string.attachment_quick_responses -> displayQuickResponses()
            }
        })
        builder.show()
    }

    override fun showExpirationDialog(currentExpiration: Long, minExpiration: Long, maxExpiration: Long) {
        Timber.d("Showing expiration dialog")
        dismissMessageOptions()
        refreshOptionsBar(true)

        val fragmentManager = fragmentManager
        // Both timer dialogs share the "ExpirationDialog" tag, so an open expiration or
        // burn-on-read dialog blocks either one from opening again.
        if (fragmentManager?.findFragmentByTag("ExpirationDialog") != null) {
            Timber.e("Expiration dialog is already visible")
            return
        }

        val dialog = SelectExpirationDialog()
        dialog.type = TimerType.TTL
        dialog.currentValue = currentExpiration
        dialog.minValue = minExpiration
        dialog.maxValue = maxExpiration
        // The dialog is dismissed before the presenter is told, so the new value arrives after the
        // picker has closed.
        dialog.callback = { value ->
            dialog.dismiss()
            convoPresenter.setExpiration(value)
        }
        // The null check above only guards the lookup, and this line asserts a non-null fragment
        // manager.
        dialog.show(fragmentManager!!, "ExpirationDialog")
    }

    override fun showBurnOnReadDialog(currentBurnOnRead: Long, minBurnOnRead: Long, maxBurnOnRead: Long) {
        Timber.d("Showing burn on read dialog")
        dismissMessageOptions()
        refreshOptionsBar(true)

        val fragmentManager = fragmentManager
        // This uses the same tag as the expiration dialog, so only one of the two timer dialogs
        // can be shown at a time.
        if (fragmentManager?.findFragmentByTag("ExpirationDialog") != null) {
            Timber.e("Burn on read  dialog is already visible")
            return
        }

        val dialog = SelectExpirationDialog()
        dialog.type = TimerType.BOR
        dialog.currentValue = currentBurnOnRead
        dialog.minValue = minBurnOnRead
        dialog.maxValue = maxBurnOnRead
        dialog.callback = { value ->
            dialog.dismiss()
            convoPresenter.setBurnOnRead(value)
        }
        dialog.show(fragmentManager!!, "ExpirationDialog")
    }

    override fun showJoinActiveCallDialog(vGroupId: String, eventId: String) {
        Timber.i("Showing call select dialog")

        val callMessageView = TextView(context)
        callMessageView.text = this.getString(R.string.call_message_one_call_per_room_exists)
        callMessageView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        callMessageView.textSize = 16f
        callMessageView.setTypeface(null, Typeface.BOLD)
        callMessageView.setPadding(50, 50, 50, 0)

        // Create item ids and labels
        val options = ArrayList<Int>()
        options.add(R.string.call_message_join_convo_call)
        options.add(R.string.button_cancel)

        val builder = AlertDialog.Builder(context!!)
        builder.setCustomTitle(callMessageView)
        builder.setItems(
            options.toIntArray().map {
                context?.getString(it)
            }.toTypedArray(),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The Cancel item has no branch, so tapping it only dismisses the dialog.
                    when (options[which]) {
                        R.string.call_message_join_convo_call -> {
                            Timber.i("User opted to join existing call")
                            routeToOngoingCallScreen(vGroupId, eventId)
                        }
                    }
                    // The dialog is dismissed after the join route is started, whichever item was
                    // tapped.
                    dialog?.dismiss()
                }

            })
        builder.show()
    }

    private fun showCallStatePermissionExplanationDialog() {
        // The same listener serves both buttons. Only the positive button requests the permission,
        // and either button dismisses the dialog.
        val callback = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> PermissionManager.requestPermissions(
                    this,
                    5000,
                    Manifest.permission.READ_PHONE_STATE
                )
            }
            dialog.dismiss()
        }

        val title = getString(R.string.permission_required)
        // The app name is passed twice to fill both placeholders in the message.
        val message = getString(R.string.permission_call_state_required, getString(R.string.app_name), getString(R.string.app_name))

        showAlert(
            title, message, false,
            getString(R.string.dialog_button_ok), callback,
            getString(R.string.dialog_button_cancel), callback
        )
    }

    private fun showCallStatePermissionDeniedDialog() {
        val callback = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Open the app's settings screen when the settings button is pressed
                    this.requireContext().let {
                        // The "package:" URI opens this app's own details page in system settings.
                        val uri = Uri.parse("package:" + it.packageName)
                        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                }
            }
            dialog.dismiss()
        }

        val title = getString(R.string.permission_denied)
        val message = getString(R.string.permission_call_state_denied)
        showAlert(
            title, message, false,
            getString(R.string.dialog_button_settings), callback,
            getString(R.string.dialog_button_cancel), callback
        )
    }

    override fun showCallAlertDialog(title: String, message: String) {
        showAlertDialog(title, message)
    }

    override fun showCallProgressDialog(message: String) {
        showProgressDialog(message)
    }

    override fun hideCallProgressDialog() {
        dismissProgressDialog()
    }

    override fun routeToOngoingCallScreen(vGroupId: String, eventId: String) {
        // Joining is refused while offline. The message covers both a call that has already ended
        // and a lost connection.
        if (App.appContext.networkMonitor.isConnected()) {
            Timber.i("Routing to ongoing call")
            context!!.startActivity(CallActivity.intentForJoinCall(context!!, vGroupId, eventId))

        } else {
            val title = getString(R.string.dialog_title_network_error)
            val message = getString(R.string.error_meeting_already_ended_or_connectivity_issue)
            showAlert(
                title, message,
                dismissOnTouchOutside = false,
                positiveButtonText = getString(R.string.dialog_button_ok),
                positiveButtonListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
        }
    }

    override fun routeToNewCallScreen(convo: SelrofenConvoInterface) {
        val title = getString(R.string.dialog_title_are_you_sure)
        val positiveButtonText = getString(R.string.button_yes)

        // Handle positive button click
        val positiveListener = DialogInterface.OnClickListener { _, _ ->
            Timber.i("Routing user to call screen")
            // The call is started for this fragment's vGroupID, not for an id read from convo.
            context!!.startActivity(CallActivity.intentForNewCall(context!!, vGroupID))
        }

        // Handle 'no' (Cancel) button click
        val negativeListener = DialogInterface.OnClickListener { _, _ ->
            SelrofenAnalytics.logEvent(getString(R.string.countly_start_call_canceled))
        }

        // A private chat names the other user in the warning, while a room reports how many others
        // would be called.
        if (convo.isPrivateChat) {
            val message = this.getString(R.string.dialog_message_start_call_warning_private, convo.oneToOneUser.user.primaryName)
            showAlertDialog(title, message, true, positiveButtonText, positiveListener, null, negativeListener)

        } else {
            // Warn before calling the other members of a room
            if (convo.allUsers.size > 1) {
                // The count is one less than the total in allUsers, so a room of 4 warns about 3.
                val message = this.getString(R.string.dialog_message_start_call_warning_room, convo.allUsers.size - 1)
                showAlertDialog(title, message, true, positiveButtonText, positiveListener, null, negativeListener)
            } else {
                Timber.i("Routing user to call screen")
                context!!.startActivity(CallActivity.intentForNewCall(context!!, vGroupID))
            }
        }
    }

    override fun exitScreen() {
        Timber.i("Exiting screen")
        // The presenter may call this after the fragment is detached. The guard avoids acting on a
        // missing activity or fragment manager.
        if (!isAdded) {
            return
        }

        // On tablets only this fragment is removed, with a fade-out, and on phones the whole
        // activity is finished.
        if (isTablet) {
            fragmentManager?.beginTransaction()?.setCustomAnimations(0, android.R.anim.fade_out)?.remove(this)?.commit()
        } else {
            activity?.finish()
        }
    }

    override fun closeSideBar() {
        Timber.i("Closing Sub Screen")
        // requireView would throw if the fragment is not attached, so the guard returns early
        // instead.
        if (!isAdded) {
            return
        }

        // If we are on a tablet we need to hide side bar
        if (isTablet) {
            requireView().findViewById<DrawerLayout>(R.id.drawerLayout)?.closeDrawer(GravityCompat.END)
        }
    }

    override fun handleSearchEntered(searchTerm: String) {
        // The base class handles the search term first, then the presenter runs the conversation
        // search.
        super.handleSearchEntered(searchTerm)
        convoPresenter.search(searchTerm)
    }

    override fun displaySuggestions(display: Boolean) {
        Timber.d("Displaying mention suggestions: " + display)
        requireView().findViewById<RecyclerView>(R.id.mentionsList).setVisible(display)
    }

    override fun isDisplayingSuggestions(): Boolean {
        // Visibility is read back from the mentions list itself, so it always matches the last
        // value passed to displaySuggestions.
        return requireView().findViewById<RecyclerView>(R.id.mentionsList).getVisible()
    }
}
