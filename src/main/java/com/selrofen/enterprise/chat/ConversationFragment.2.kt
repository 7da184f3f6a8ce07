package com.selrofen.enterprise.chat

import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding4.widget.afterTextChangeEvents
import com.linkedin.android.spyglass.mentions.MentionSpanConfig
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.mentions.MentionTokenizer
import com.selrofen.enterprise.chat.mentions.MentionsAdapter
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.customviews.MessageInputEditText
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.util.getRoomType
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.views.AdvanceFloatingActionButton
import com.selrofen.enterprise.views.AdvancedRecyclerView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.ArrayList
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.find
import org.jetbrains.anko.textColor

class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
    ConversationPresenter.ConversationView,
    SuggestionsVisibilityManager, QueryTokenReceiver,
    MentionClickListener, AudioPlayer.AudioPlayerListener, CoachmarksHelper,
    UserProfileDialogFragment.UserProfileHandler, AddRoomMembersFragment.OnContactsSelectedListener {

    /**
     * Set when a recording starts; read on release only while isRecording is true.
     */
    private lateinit var audioFile: File
    private var inputNotEmpty = false
    private var isRecording = false
    private var newMessageSnackbar: Snackbar? = null

    /**
     * Must be set before onViewCreated, because the toolbar setup, the options sheet and the
     * mentions check all read it.
     */
    private lateinit var vGroupID: String

    private fun setupToolbar() {
        // Tablets get no back navigation on this toolbar.
        if (!isTablet)
            ViewUtil.setupToolbarBack(requireView().findViewById<Toolbar>(R.id.toolbar), activity)
        setupToolbarMenu()

        // With Guard enabled the subtitle is left untouched.
        if (!SelrofenConfig.isGuardEnabled()) {
            val roomType = getRoomType(vGroupID)
            requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = when (roomType) {
                SelrofenConvo.RoomType.PRIVATE_CHAT -> getString(R.string.tap_for_info_contact)
                SelrofenConvo.RoomType.GROUP_CONVERSATION -> getString(R.string.tap_for_info_group)
                else -> getString(R.string.tap_for_info_room)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a session the fragment returns here, before any listener, toolbar subtitle or
        // mentions setup runs, so the views stay unbound.
        if (session == null) return

        val contentView = view.findViewById<ConstraintLayout>(R.id.content)

        setupToolbar()
        setupRightSidebar()

        view.findViewById<MessageInputEditText>(R.id.messageInput)
            .setImageInputCallback(object : MessageInputEditText.ImageInputCallback {
                override fun handleSelectedImage(contentUri: Uri, mimeType: String?, fileName: String?) {
                    confirmAttachment(contentUri, false, false, mimeType, fileName)
                }
            })

        // Open message options are dismissed before the sheet is shown. The group ID goes to the
        // sheet under the "groupID" key.
        view.findViewById<ImageView>(R.id.optionsButton).setOnClickListener {
            dismissMessageOptions()
            val dialog = OptionsBottomSheetFragment()
            val args = Bundle()
            args.putString("groupID", vGroupID)
            dialog.arguments = args
            // Throws if the fragment is no longer attached to an activity.
            dialog.show(activity?.supportFragmentManager!!, "Options")
        }

        view.findViewById<ImageView>(R.id.attachmentButton).setOnClickListener { convoPresenter.onAttachmentButtonClicked() }

        view.findViewById<ImageView>(R.id.expirationButton).setOnClickListener {
            // Voice memo playback is paused before the expiration or burn-on-read choice opens.
            pauseVoiceMemos()
            convoPresenter.onExpirationButtonClicked()
        }

        view.findViewById<ImageView>(R.id.borButton).setOnClickListener {
            pauseVoiceMemos()
            convoPresenter.onBurnOnReadButtonClicked()
        }

        // The event is passed to the view's own touch handling first so that the click and
        // long-click listeners below still fire; returning true then consumes every event. Release
        // only ends a recording once one has started, and a file shorter than 2000 by
        // getAudioDuration is rejected instead of offered for sending.
        view.findViewById<ImageView>(R.id.voice_record_button).setOnTouchListener { buttonView, event ->
            buttonView.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP) {
                if (isRecording) {
                    stopRecording()
                    if (getAudioDuration(audioFile) < 2000) {
                        showVoiceMemoTooShort()
                    } else {
                        displayPostRecordLayout()
                    }
                }
            }
            true
        }

        view.findViewById<MessageInputEditText>(R.id.messageInput).setOnClickListener { refreshOptionsBar(true) }
        view.findViewById<MessageInputEditText>(R.id.messageInput).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) refreshOptionsBar(true)
        }

        // Only the Enter key-up is consumed; its key-down and every other key return false and
        // keep their default handling. Blank input is swallowed without sending.
        view.findViewById<MessageInputEditText>(R.id.messageInput).setOnKeyListener { _, keyCode, keyEvent ->
            val sendKeyPressed = keyCode == KeyEvent.KEYCODE_ENTER && (keyEvent?.action == KeyEvent.ACTION_UP)
            val inputBox = view.findViewById<MessageInputEditText>(R.id.messageInput)
            if (sendKeyPressed) {
                if (inputBox.text.isNotBlank()) {
                    inputBox.submitMessage()
                }
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }

        view.findViewById<ImageButton>(R.id.sendButton).setOnClickListener {
            val inputBox = requireView().findViewById<MessageInputEditText>(R.id.messageInput)
            if (inputBox.text.isNotBlank()) {
                inputBox.submitMessage()
            }
        }

        view.findViewById<ImageView>(R.id.delete_button).setOnClickListener { deleteVoiceMemo() }
        view.findViewById<ImageView>(R.id.playback_button).setOnClickListener { playbackButtonClicked() }

        // A plain tap only explains how to record; recording starts from the long press below.
        // Both paths refuse when files are disabled or a call is active.
        view.findViewById<ImageView>(R.id.voice_record_button).setOnClickListener {
            dismissMessageOptions()
            if (!SelrofenConfig.areFilesEnabled()) {
                this.showAlertDialog(getString(R.string.permissions_feature_disabled_title), getString(R.string.permissions_feature_disabled_message))
            } else {
                if (App.appContext.sessionManager.activeSession?.callManager?.isOnCall() == true) {
                    this.showAlert(getString(R.string.voice_memo_call_active_title), getString(R.string.voice_memo_call_active_message))
                    return@setOnClickListener
                }
                this.showAlert(getString(R.string.voice_memo_tap_title), getString(R.string.voice_memo_tap_message))
            }
        }

        view.findViewById<ImageView>(R.id.voice_record_button).setOnLongClickListener {
            if (!SelrofenConfig.areFilesEnabled()) {
                this.showAlertDialog(getString(R.string.permissions_feature_disabled_title), getString(R.string.permissions_feature_disabled_message))
            } else {
                if (App.appContext.sessionManager.activeSession?.callManager?.isOnCall() == true) {
                    this.showAlert(getString(R.string.voice_memo_call_active_title), getString(R.string.voice_memo_call_active_message))
                    return@setOnLongClickListener true
                }
                recordVoiceMemo()
            }
            return@setOnLongClickListener true
        }

        val unreadMentionFloatingActionButton = view.findViewById<AdvanceFloatingActionButton>(R.id.unreadMentionFloatingButton)
        ViewUtil.setupUnreadMentionFloatingButtonView(unreadMentionFloatingActionButton)
        unreadMentionFloatingActionButton.setOnClickListener {
            scrollToUnreadMentionMessage()
        }

        val scrollDownFloatingActionButton = view.findViewById<AdvanceFloatingActionButton>(R.id.scrollDownFloatingButton)
        ViewUtil.setupScrollDownFloatingButtonView(scrollDownFloatingActionButton)
        scrollDownFloatingActionButton.setOnClickListener {
            scrollToLastMessage()
        }

        // SRC_ATOP tints only the icon's drawn pixels with the theme's active colour.
        view.findViewById<ImageButton>(R.id.sendButton).setColorFilter(
            ViewUtil.getAttributeColor(view.context, R.attr.chat_input_button_active),
            PorterDuff.Mode.SRC_ATOP
        )
        // Starting state matches inputNotEmpty being false: empty input shows the record button,
        // not send.
        view.findViewById<ImageButton>(R.id.sendButton).setVisible(false)
        view.findViewById<ImageView>(R.id.voice_record_button).setVisible(true)

        view.findViewById<MessageInputEditText>(R.id.messageInput).afterTextChangeEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .filter { event -> inputNotEmpty != event.view.text.isNotBlank() }
            .subscribe { event ->
                inputNotEmpty = event.view.text.isNotBlank()
                // only update the UI when there isn't an active voice recording -- otherwise, hide everything
                if (!isRecording && view.findViewById<View>(R.id.postRecordLayout).visibility != View.VISIBLE) {
                    if (inputNotEmpty) {
                        view.findViewById<ImageButton>(R.id.sendButton).setVisible(true)
                        view.findViewById<ImageView>(R.id.voice_record_button).setVisible(false)
                    } else {
                        view.findViewById<ImageButton>(R.id.sendButton).setVisible(false)
                        view.findViewById<ImageView>(R.id.voice_record_button).setVisible(true)
                    }
                } else {
                    view.findViewById<ImageButton>(R.id.sendButton).setVisible(false)
                    view.findViewById<ImageView>(R.id.voice_record_button).setVisible(false)
                }
            }

        // Mention tokenizing and the suggestions list are set up only for group conversations and
        // rooms. In private chats the mentions list gets no layout manager or adapter.
        if (getRoomType(vGroupID) != SelrofenConvo.RoomType.PRIVATE_CHAT) {
            val config = MentionSpanConfig.Builder()
                .setMentionTextColor(ContextCompat.getColor(view.context, R.color.chat_mention_text_color))
                .setMentionTextBackgroundColor(
                    ViewUtil.getAttributeColor(view.context, R.attr.chat_mention_text_background_color)
                )
                .setSelectedMentionTextColor(ContextCompat.getColor(view.context, R.color.chat_mention_text_selected_color))
                .setSelectedMentionTextBackgroundColor(
                    ContextCompat.getColor(view.context, R.color.chat_mention_text_selected_background_color)
                )
                .build()
            view.findViewById<MessageInputEditText>(R.id.messageInput).apply {
                setTokenizer(MentionTokenizer())
                setMentionSpanConfig(config)
                setSuggestionsVisibilityManager(this@ConversationFragment)
                setQueryTokenReceiver(this@ConversationFragment)
            }

            val mentionsList = view.findViewById<RecyclerView>(R.id.mentionsList)
            mentionsList.layoutManager = LinearLayoutManager(mentionsList.context, LinearLayoutManager.VERTICAL, false)
            // The adapter starts empty and is filled as query tokens arrive.
            mentionsList.adapter = MentionsAdapter(mentionsList.context, ArrayList(), this)
            val divider = ViewUtil.getDrawable(mentionsList.context, R.drawable.list_divider)
            mentionsList.addItemDecoration(DividerItemDecoration(divider))
        }

        // LENGTH_INDEFINITE never times out, so the action both scrolls the list to position 0 and
        // dismisses the snackbar itself.
        newMessageSnackbar = Snackbar.make(
            contentView.findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView),
            getString(R.string.snackbar_new_messages_new),
            Snackbar.LENGTH_INDEFINITE
        ).setAction(
            getString(R.string.snackbar_new_message_action),
            View.OnClickListener {
                requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView).smoothScrollToPosition(0)
                newMessageSnackbar?.dismiss()
            })

        // The !! cannot fail here because newMessageSnackbar was assigned just above. Text and
        // action colours come from theme attributes so the snackbar follows the chat theme.
        newMessageSnackbar?.view?.backgroundColor = ViewUtil.getAttributeColor(newMessageSnackbar!!.context, R.attr.chat_p7)
        newMessageSnackbar?.view?.find<TextView>(R.id.snackbar_text)?.textColor =
            ViewUtil.getAttributeColor(newMessageSnackbar!!.context, R.attr.chat_p4)
        newMessageSnackbar?.view?.find<TextView>(R.id.snackbar_text)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        newMessageSnackbar?.view?.find<TextView>(R.id.snackbar_action)?.textColor =
            ViewUtil.getAttributeColor(newMessageSnackbar!!.context, R.attr.colorAccent)
        newMessageSnackbar?.view?.find<TextView>(R.id.snackbar_action)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }
}
