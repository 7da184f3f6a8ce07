package com.selrofen.enterprise.chat

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.google.android.material.snackbar.Snackbar
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenMessage
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.location.LocationActivity
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.messages.files.FileUploadConfirmationActivity
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.settings.MapRenderStyle
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.views.AdvancedRecyclerView
import com.selrofen.util.getSelectionIntent
import timber.log.Timber

class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(), ConversationPresenter.ConversationView,
        SuggestionsVisibilityManager, QueryTokenReceiver, MentionClickListener, AudioPlayer.AudioPlayerListener, CoachmarksHelper, UserProfileDialogFragment.UserProfileHandler, AddRoomMembersFragment.OnContactsSelectedListener {

    private var vGroupID: String? = null
    private var captureUri: Uri? = null
    private var shouldScrollToUnread = false

    private var scrollToMessageID: String? = null
    var searchedMessageID: String? = null
    private var scrollToUnreadMessageID: String? = null
    private var newMessageSnackbar: Snackbar? = null
    private var lowestSecurityLevelLabel: String? = null

    private fun selectFileAttachment() {
        Timber.d("Select file attachment called")

        if (!SelrofenConfig.areFilesEnabled()) {
            val errorTitle = getString(R.string.permissions_feature_disabled_title)
            val errorMessage = getString(R.string.permissions_feature_disabled_message)
            showAlertDialog(errorTitle, errorMessage)
            return
        }

        val intent = getSelectionIntent()
        val packageManager = activity?.packageManager
        if (packageManager != null && intent.resolveActivity(packageManager) != null) {
            Timber.i("Selecting file attachment")
            startActivityForResult(intent, 700, false)
        } else {
            Timber.e("No file attachment app found")
        }
    }

    private fun displayQuickResponses() {
        val intent = Intent(context, QuickResponsesActivity::class.java)
        startActivityForResult(intent, 1100)
    }

    override fun showShareLocation(enableLiveLocationShare: Boolean) {
        val mapRenderStyle = PreferenceUtil.getMapRenderStyle(context!!)
        if (SelrofenConfig.areLocationMapsEnabled() && mapRenderStyle != MapRenderStyle.LINKS) {
            val locationSelectActivity = Intent(context, LocationActivity::class.java).apply {
                putExtra("vGroupID", vGroupID)
                putExtra("liveShareAllowed", enableLiveLocationShare)
            }
            startActivityForResult(locationSelectActivity, 900)
        } else {
            val errorTitle = getString(R.string.location_confirm_location_title)
            val errorMessage = getString(R.string.location_confirm_message)
            showAlert(errorTitle, errorMessage, false, getString(R.string.dialog_button_send),
                    DialogInterface.OnClickListener { dialog, which -> sendCurrentLocation(true) }, getString(R.string.dialog_button_cancel),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        }
    }

    private fun sendCurrentLocation(showSettingsPrompt: Boolean) {
        view?.post {
            val context = context ?: return@post
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (showSettingsPrompt) {
                    displayLocationPermissionMissingDialog()
                } else {
                    displayLocationError()
                }
                return@post
            }

            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            if (!gpsEnabled && !networkEnabled) {
                if (showSettingsPrompt) {
                    displayLocationDisabledDialog()
                } else {
                    displayLocationError()
                }
            } else {
                val locationListener = object : android.location.LocationListener {
                    override fun onLocationChanged(location: Location) {
                        presenter.sendLocationMessage(location, null, SEND_LOCATION_MESSAGE_TYPE.CURRENT_LOCATION)
                    }

                    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                    }

                    override fun onProviderEnabled(provider: String) {
                    }

                    override fun onProviderDisabled(provider: String) {
                    }
                }
                try {
                    if (networkEnabled) {
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null)
                    }

                    if (gpsEnabled) {
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null)
                    }
                } catch (e: Exception) {
                    // avoid crash: LocationManager api can be unpredictable
                    Timber.e("Location request resulted in a crash")
                    displayLocationError()
                }
            }
        }
    }

    internal fun displayLocationPermissionMissingDialog() {
        val locationAppSettingDialog = DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                //Open Settings to change permission
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context?.packageName}"))
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                //Returns to the app when the user leaves the settings
                startActivityForResult(intent, 4000)
            }
            dialog.dismiss()
        }

        //Show a popup to enable the permission
        val title = getString(R.string.location_disabled_title)
        val message = getString(R.string.location_permission_message)
        showAlert(title, message, false, getString(R.string.dialog_button_settings),
                locationAppSettingDialog, getString(R.string.dialog_button_cancel),
                locationAppSettingDialog)
    }

    internal fun displayLocationDisabledDialog() {
        val locationSettingsDialog = DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                //Returns to the app when the user leaves the settings
                startActivityForResult(intent, 901)
            }
            dialog.dismiss()
        }

        val title = getString(R.string.location_disabled_title)
        val message = getString(R.string.location_disabled_message)
        showAlert(title, message, false, getString(R.string.dialog_button_settings),
                locationSettingsDialog, getString(R.string.dialog_button_cancel),
                locationSettingsDialog)
    }

    internal fun displayLocationError() {
        Timber.d("Unable to retrieve location")
        val displayErrorListener = DialogInterface.OnClickListener { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        val title = getString(R.string.dialog_title_error)
        val message = getString(R.string.error_unable_to_retrieve_location)
        showAlertDialog(title, message, false, getString(R.string.dialog_button_ok), displayErrorListener)
    }

    private fun confirmAttachment(uri: Uri?, isNew: Boolean, bypassConfirm: Boolean = false, fileName: String? = null,
                                  mimeType: String? = null, isVoiceMemo: Boolean = false, fromShare: Boolean = false) {
        val fileAttachmentData = ConfirmFileAttachmentData(uri, isNew, bypassConfirm, fileName, mimeType, isVoiceMemo)
        if (lowestSecurityLevelLabel != null && !fromShare) {
            showSentinelAlertDialog(lowestSecurityLevelLabel!!, fileAttachmentData)
        } else {
            startFileConfirmationScreen(fileAttachmentData)
        }
    }

    private fun startFileConfirmationScreen(fileAttachmentData: ConfirmFileAttachmentData) {
        Timber.d("Confirming attachment with uri: ${fileAttachmentData.uri}, fileName: ${fileAttachmentData.fileName}, mimeType: ${fileAttachmentData.mimeType}")
        val intent = Intent(activity, FileUploadConfirmationActivity::class.java).apply {
            data = fileAttachmentData.uri
            putExtra("fileName", fileAttachmentData.fileName)
            putExtra("mimeType", fileAttachmentData.mimeType)
            putExtra("isNew", fileAttachmentData.isNew)
            putExtra("bypassConfirm", fileAttachmentData.bypassConfirm)
        }
        if (fileAttachmentData.isVoiceMemo) {
            startActivityForResult(intent, 800)
        } else {
            startActivityForResult(intent, 200)
        }
        captureUri = null
    }

    fun showSentinelAlertDialog(lowestSecurityLevelLabel: String, fileAttachmentData: ConfirmFileAttachmentData) {
        val continueClickListener = DialogInterface.OnClickListener { _, _ ->
            startFileConfirmationScreen(fileAttachmentData)
        }

        val errorMessage = getString(R.string.guard_chat_block_message)
        showAlertDialog(lowestSecurityLevelLabel, errorMessage, yesOnLeft = true,
                yesText = getString(R.string.dialog_button_continue),
                yesListener = continueClickListener,
                noText = getString(R.string.dialog_button_cancel),
                noListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    override fun setLowestSecurityLevelLabel(lowestSecurityLevelLabel: String?) {
        this.lowestSecurityLevelLabel = lowestSecurityLevelLabel
    }

    private fun onItemsAdded(positionStart: Int, count: Int) {
        val scrollToNewMessage = positionStart == 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
        requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView).post {
            if (!scrollToMessageID.isNullOrEmpty()) {
                if (scrollToSelectedMessage(scrollToMessageID!!)) {
                    scrollToMessageID = null
                }
            } else if (!searchedMessageID.isNullOrEmpty()) {
                if (scrollToSelectedMessage(searchedMessageID!!)) {
                    searchedMessageID = null
                }
            } else if (!scrollToUnreadMessageID.isNullOrEmpty()) {
                if (scrollToSelectedMessage(scrollToUnreadMessageID!!, centerOffset = true)) {
                    scrollToUnreadMessageID = null
                }
            } else if (shouldScrollToUnread) {
                scrollToUnreadMessage()
            } else if (scrollToNewMessage) {
                //Mark the message as read immediately if the user is already at the bottom of the view
                findAndMarkMessageRead(0)
                //Scroll to the bottom
                requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView).scrollToPosition(0)
                refreshFloatingActionButtonState(0, 0)
            }
        }
        if (!presenter.showOutboxReactionCoachmarkPending && context != null && PreferenceUtil.shouldShowReactionMessageCoachMarks(context!!) && presenter.messages.isNotEmpty()) {
            val message = presenter.messages[0] as SelrofenMessageInterface
            if (message.sentState == SelrofenMessage.SentState.SENT) {
                presenter.showItemAddedReactionCoachmark = true
                showDelayedCoachMarks()
            }
        }
    }

    override fun showDelayedCoachMarks() {
        requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView)?.postDelayed({
            dismissKeyboard()
            startCoachMarks()
        }, 800L)
    }

    private fun onItemsChanged(positionStart: Int, count: Int) {
        if (!scrollToMessageID.isNullOrEmpty()) {
            if (scrollToSelectedMessage(scrollToMessageID!!)) {
                scrollToMessageID = null
            }
        } else if (!scrollToUnreadMessageID.isNullOrEmpty()) {
            if (scrollToSelectedMessage(scrollToUnreadMessageID!!, centerOffset = true)) {
                scrollToUnreadMessageID = null
            }
        }
    }

    private fun scrollToLastMessage() {
        Timber.i("Scrolling to last message")
        shouldScrollToUnread = false
        smoothScrollToPosition(0)
    }

    private fun scrollToMessageIfNotShown(mentionMessage: Boolean = false,
                                          centerOffset: Boolean = false, target: (MessageModel) -> Boolean): Boolean {

        shouldScrollToUnread = false
        //We want to scroll to the last message with target
        val messageIndex = messageAdapter.data.indexOfLast { it is MessageModel && target(it) }

        // Is there message that need to scroll to?
        if (0 <= messageIndex) {
            if (mentionMessage) {
                val messageModel = messageAdapter.data[messageIndex] as MessageModel
                highlightMessage(messageModel.messageID, true)
            }

            // Is the message already visible?
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            Timber.d("Scroll index = $messageIndex, visible range: $firstVisibleItem-$lastVisibleItem")
            if (firstVisibleItem <= messageIndex && messageIndex <= lastVisibleItem) {
                //The item is already shown so finish scrolling to it
                clearPendingTargetScrollPosition()
            } else {
                Timber.i("Scrolling to position $messageIndex")
                //Only smooth scroll for unread mentions
                if (mentionMessage) {
                    smoothScrollToPosition(messageIndex)
                } else {
                    directScrollToPosition(messageIndex, centerOffset)
                }
            }
            return true
        }
        Timber.d("Message Target not found")
        return false
    }

    private fun scrollToUnreadMessage(): Boolean {
        Timber.i("Scrolling to unread message")
        return scrollToMessageIfNotShown(target = { it.readState == ReadState.UNREAD })
    }

    private fun scrollToSelectedMessage(messageID: String, centerOffset: Boolean = false): Boolean {
        Timber.i("Scrolling to searched message")
        return scrollToMessageIfNotShown(centerOffset = centerOffset, target = { it.messageID == messageID })
    }

    private fun scrollToUnreadMentionMessage(): Boolean {
        Timber.i("Scrolling to unread mention message")
        return scrollToMessageIfNotShown(mentionMessage = true, target = { it.readState == ReadState.UNREAD && it.isMention })
    }

    private fun showNewMessageSnackbar() {
        // Do we have any unread messages
        val messageUnreadIndex = messageAdapter.data.filterIsInstance<MessageModel>().indexOfFirst { it.readState == ReadState.UNREAD }
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
        Timber.d("Unread index = $messageUnreadIndex, visible range: $firstVisibleItem-$lastVisibleItem")
        // Show the snackbar only if the unread message is not visible
        if (messageUnreadIndex != -1 && (firstVisibleItem > messageUnreadIndex || messageUnreadIndex > lastVisibleItem)) {
            Timber.i("Showing new message snackbar")
            newMessageSnackbar?.show()
        }
    }
}
