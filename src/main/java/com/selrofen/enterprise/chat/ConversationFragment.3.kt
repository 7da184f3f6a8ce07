package com.selrofen.enterprise.chat

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.selrofen.SelrofenConvo
import com.wang.avi.AVLoadingIndicatorView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.privatechat.PrivateChatInfoFragment
import com.selrofen.enterprise.chat.reaction.MessageReactionListActivity
import com.selrofen.enterprise.chat.reaction.MessageReactionListFragment
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.chat.rooms.SavedItemsActivity
import com.selrofen.enterprise.chat.rooms.SavedItemsFragment
import com.selrofen.enterprise.chat.rooms.SecureRoomInfoFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.customviews.MessageInputEditText
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.user.UserProfileActivity
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.getRoomType
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.helpers.AudioWavHelper
import com.selrofen.enterprise.util.helpers.PermissionManager
import java.io.File
import org.jetbrains.anko.bundleOf

class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(), ConversationPresenter.ConversationView,
        SuggestionsVisibilityManager, QueryTokenReceiver, MentionClickListener, AudioPlayer.AudioPlayerListener,
        CoachmarksHelper, UserProfileDialogFragment.UserProfileHandler,
        AddRoomMembersFragment.OnContactsSelectedListener {

    private var vGroupID: String? = null

    //VOICE MEMO VARIABLES
    private var isRecording = false
    private var isPlaying = false
    private var isPaused = false


    var audioFile: File? = null
    private var audioWavHelper: AudioWavHelper? = null
    private var audioPlayer: AudioPlayer? = null

    private var timeWhenPaused: Long = 0
    var recordedMillis: Long = 0

    private var privateChatCoachmarkHelper: CoachmarksHelper? = null
    private fun setupRightSidebar(){

        // Phones get no drawer listener. The callers below open full activities instead of the
        // sidebar.
        if (!isTablet()) {
            return
        }
        val drawerListener = object : DrawerLayout.DrawerListener{

            override fun onDrawerStateChanged(newState: Int) {
                val isOpen = requireView().findViewById<DrawerLayout>( R.id.drawerLayout).isDrawerOpen(Gravity.END /*8388613*/)
                // The info screen is built only when the user starts dragging a closed drawer.
                // Drawers opened through loadSidebarFragment already hold their own fragment, and
                // dragging an open drawer must not replace it.
                if (!isOpen && newState == DrawerLayout.STATE_DRAGGING) {
                    // open
                    val fragment = createConversationInfoScreen()
                    // Only info screens that implement CoachmarksHelper are kept, so
                    // onDrawerOpened can start their coach marks.
                    if (fragment is CoachmarksHelper) {
                        privateChatCoachmarkHelper = fragment
                    }
                    loadSidebarFragment(fragment, false)
                }
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerOpened(drawerView: View) {
                privateChatCoachmarkHelper?.startCoachMarks()
            }

            override fun onDrawerClosed(drawerView: View) {
                // Dropped on close so that a drawer later opened for reactions, saved items or a
                // profile does not start stale coach marks.
                privateChatCoachmarkHelper = null
                clearSideBar()
                dismissKeyboard()
                restartCoachMarksIfNeeded()
            }
        }

        // A transparent scrim leaves the conversation undimmed while the sidebar is open.
        requireView().findViewById<DrawerLayout>( R.id.drawerLayout).scrimColor = Color.TRANSPARENT
        requireView().findViewById<DrawerLayout>( R.id.drawerLayout).addDrawerListener(drawerListener)
        // Runs the close handler once at setup so the sidebar starts empty, no coach-mark helper
        // is held and the keyboard is dismissed, as if the drawer had just closed.
        drawerListener.onDrawerClosed(requireView().findViewById<DrawerLayout>( R.id.drawerLayout))

    }


    private fun createConversationInfoScreen(): Fragment {
        // Private chats get the private-chat info screen. Every other room type falls back to the
        // secure-room info screen.
        return when (vGroupID.getRoomType()) {
            SelrofenConvo.RoomType.PRIVATE_CHAT -> PrivateChatInfoFragment().apply { arguments = bundleOf("vGroupID" to vGroupID) }
            else -> SecureRoomInfoFragment().apply { arguments = bundleOf("vGroupID" to vGroupID) }
        }
    }

    override fun openMessageReactionList(vGroupId: String, messageId: String) {
        if (!isTablet()) {
            MessageReactionListActivity.startActivity(activity!!, vGroupId, messageId)
            activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
            return
        }
        val rightSidebarFragment = MessageReactionListFragment.newInstance(vGroupId, messageId)
        loadSidebarFragment(rightSidebarFragment, true)
    }

    private fun openConversationSaveItems() {
        if (!isTablet()) {
            SavedItemsActivity.showSavedItems(requireContext(), vGroupID)
            activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
        } else {
            val rightSidebarFragment = SavedItemsFragment.newInstance(vGroupID)
            loadSidebarFragment(rightSidebarFragment, true)
        }
    }

    override fun openUserProfile(userIdHash: String) {
        if (!isTablet()) {
            UserProfileActivity.startActivity(requireContext(), userIdHash)
            activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
            return
        }
        loadSidebarFragment(UserProfileDialogFragment.newInstance(userIdHash, true), true)
    }

    private fun clearSideBar() {
        childFragmentManager.beginTransaction().apply {
            // Removes every child fragment, not only the one in R.id.sidebar, in a single
            // transaction.
            childFragmentManager.fragments.forEach { remove(it) }
            commit()
        }
    }

    private fun loadSidebarFragment(fragment: Fragment, open: Boolean) {
        // The fragment's simple class name is its tag. Each call replaces whatever the sidebar
        // held.
        childFragmentManager.beginTransaction().replace(R.id.sidebar, fragment, fragment::class.simpleName)
                .commit()
        if (open){
            requireView().findViewById<DrawerLayout>( R.id.drawerLayout).openDrawer(Gravity.END/*8388613*/)
        }

    }

    // --- Voice Memos ---


    private fun showVoiceMemoTooShort() {

        showAlert(getString(R.string.voice_memo_too_short_title),
                getString(R.string.voice_memo_too_short_message), false,
                getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        val chronometer = requireView().findViewById<Chronometer>( R.id.record_chronometer)
        // Resets the visible timer to 00:00 before the short memo is discarded.
        chronometer.base = SystemClock.elapsedRealtime()

        deleteVoiceMemo()


    }

    fun displayPostRecordLayout() {
        requireView().findViewById<LinearLayout>( R.id.post_voice_record_layout).setVisible(true)
        // Playback progress starts at zero for each finished recording.
        requireView().findViewById<ProgressBar>( R.id.audio_progress).apply { progress = 0 }
        // The duration shown comes from the saved file, not from the chronometer.
        requireView().findViewById<TextView>( R.id.audio_duration_text).text = getAudioDuration(audioFile).getTimeString()
        requireView().findViewById<Chronometer>( R.id.record_chronometer).apply { base = SystemClock.elapsedRealtime() }
        requireView().findViewById<ImageView>( R.id.playback_button).apply {
            setImageDrawable(ViewUtil.getDrawable(requireContext(), R.drawable.btn_voice_memo_play))
        }
        requireView().findViewById<ImageView>( R.id.voice_record_button).apply {
            setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_icon_tint))
        }
        (requireView().findViewById<ImageView>( R.id.voice_record_button) as View).setVisible((false))
        (requireView().findViewById<ImageButton>( R.id.sendButton) as ImageButton).setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_button_active), PorterDuff.Mode.SRC_ATOP)
        (requireView().findViewById<ImageButton>( R.id.sendButton) as View).setVisible(true)
    }



    /**
     * Formats milliseconds as mm:ss. Minutes wrap at 60 and hours are dropped. For example, 125000
     * ms gives "02:05", and 3725000 ms (1 h 2 min 5 s) also gives "02:05".
     */
    private fun Long.getTimeString(): String {
        val seconds = (this / 1000) % 60
        val minutes = (this / 60000) % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    @SuppressLint("RestrictedApi")
    fun deleteVoiceMemo() {
        // The recording flags and the helper are reset only when a file exists. The timing fields
        // below are reset on every call.
        if(audioFile != null){
            audioFile!!.delete()
            isRecording = false
            isPlaying = false
            isPaused = false
            audioFile = null
            audioWavHelper = null
        }

        // The player is stopped even when there was no file, so playback never outlives a deleted
        // memo.
        if(audioPlayer != null){
            audioPlayer!!.stop()
            audioPlayer = null
        }

        // Zeroed so the next recording starts counting from nothing.
        recordedMillis = 0
        timeWhenPaused = 0
        (requireView().findViewById<LinearLayout>( R.id.post_voice_record_layout) as View).setVisible(false)
        (requireView().findViewById<RelativeLayout>( R.id.mid_voice_record_layout) as View).setVisible(false)
        (requireView().findViewById<MessageInputEditText>( R.id.messageInput) as View).setVisible(true)
        (requireView().findViewById<ImageButton>( R.id.sendButton) as View).setVisible(false)
        (requireView().findViewById<ImageView>( R.id.voice_record_button) as View).setVisible(true)
        requireView().findViewById<ImageView>( R.id.voice_record_button).setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_icon_tint), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>( R.id.attachmentButton).apply {
            isEnabled = true
            setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_icon_tint), PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun recordVoiceMemo() {
        // Without permission, nothing is recorded and no voice UI is changed.
        if (PermissionManager.hasPermission(activity, *PermissionManager.RECORD_AUDIO)) {
            requireView().findViewById<ImageView>( R.id.attachmentButton).apply {
                isEnabled = false
                // The attachment button is disabled and greyed while recording. deleteVoiceMemo
                // re-enables it and restores its tint.
                drawable.setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_button_inactive), PorterDuff.Mode.SRC_ATOP)
            }
            requireView().findViewById<AVLoadingIndicatorView>( R.id.recording_indicator).smoothToShow()

            (requireView().findViewById<RelativeLayout>( R.id.mid_voice_record_layout) as View).setVisible(true)
            (requireView().findViewById<LinearLayout>( R.id.post_voice_record_layout) as View).setVisible(false)
            (requireView().findViewById<MessageInputEditText>( R.id.messageInput) as View).setVisible(false)
            requireView().findViewById<ImageView>( R.id.voice_record_button).apply {
                setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.chat_input_button_active), PorterDuff.Mode.SRC_ATOP)
            }

            refreshOptionsBar(true)
            // keeps track of how long the current memo has been recording
            requireView().findViewById<Chronometer>( R.id.record_chronometer).onChronometerTickListener = Chronometer.OnChronometerTickListener { chronometer ->
                recordedMillis = SystemClock.elapsedRealtime() - chronometer.base
            }
            // The base is set to now just before start(), so elapsed time counts from zero for
            // this memo.
            requireView().findViewById<Chronometer>( R.id.record_chronometer).apply {
                base = SystemClock.elapsedRealtime()

            }
            requireView().findViewById<Chronometer>( R.id.record_chronometer).start()

            // isRecording is set only after startRecording returns. If it throws, the flag stays
            // false while the recording UI is already shown.
            startRecording()
            isRecording = true

        } else {
            // Once the permission is permanently declined, a request would show nothing, so the
            // user is sent to this app's system settings instead.
            if (PermissionManager.isPermanentlyDeclined(activity, Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.dialog_title_enable_permissions))
                        .setMessage(String.format(getString(R.string.voice_memo_permanent_denial_message), getString(R.string.app_name)))
                        .setPositiveButton(getString(R.string.dialog_button_settings)) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context?.packageName))
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            // The settings screen is started in a new task rather than on top of
                            // this one.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                        .setNegativeButton(getString(R.string.button_cancel)) { dialogInterface, _ -> dialogInterface.dismiss() }
                        .setOnCancelListener { dialogInterface -> dialogInterface.dismiss() }
                        .show()

            } else {
                // 3000 is the request code for the record audio permission
                PermissionManager.requestPermissions(this, 3000, *PermissionManager.RECORD_AUDIO)
            }
        }
    }

}
