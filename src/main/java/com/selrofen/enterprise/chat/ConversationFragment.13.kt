package com.selrofen.enterprise.chat

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.db.SelrofenSecurityLevel
import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.bottable.BotTableBottomSheetDialog
import com.selrofen.enterprise.chat.chatblocker.ChatBlockerUpdate
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.customviews.MessageInputEditText
import com.selrofen.enterprise.dashboard.DashboardPresenter
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.messages.model.TableMeta
import com.selrofen.enterprise.messages.model.TableRow
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.views.AdvancedRecyclerView
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import java.lang.ref.WeakReference
import org.jetbrains.anko.bundleOf
import timber.log.Timber

class ConversationFragment :
    MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
    ConversationPresenter.ConversationView,
    SuggestionsVisibilityManager,
    QueryTokenReceiver,
    MentionClickListener,
    AudioPlayer.AudioPlayerListener,
    CoachmarksHelper,
    UserProfileDialogFragment.UserProfileHandler,
    AddRoomMembersFragment.OnContactsSelectedListener {

    override val presenter: ConversationPresenter by lazy { ConversationPresenter() }

    companion object {

        fun newInstance(
            vGroupId: String,
            messageID: String? = null,
            shareText: String? = null,
            shareUri: Uri? = null,
            newConvo: Boolean = false
        ) = ConversationFragment().apply {
            // The messageID, sharedText and sharedUri values may be null. The keys must match
            // wherever these arguments are read back.
            arguments = bundleOf(
                Pair("vGroupID", vGroupId),
                Pair("messageID", messageID),
                Pair("sharedText", shareText),
                Pair("sharedUri", shareUri),
                Pair("newConvo", newConvo)
            )
        }
    }

    private var vGroupID: String? = null
    private var isRecording = false
    private var newConvo = false
    private var shareText: String? = null
    private var shareUri: Uri? = null
    private var currentGuardChatList = ArrayList<ChatBlockerUpdate>()

    private var showingCoachMarks = false

    private fun startSelrofenCoachMarks() {
        context?.let { contextLocal ->
            val validCoachmarks = mutableListOf<SelrofenCoachmarkItem>()
            val chatActionsView = activity?.findViewById<View>(R.id.menu_chat_saved_items)

            // The saved-items coachmark needs the toolbar action view to exist. Its flag and
            // preference are turned off before showing, for the same reason as the reaction flags.
            if (chatActionsView != null && presenter.showSettingCoachmark) {
                showingCoachMarks = true
                presenter.showSettingCoachmark = false
                PreferenceUtil.setShouldShowPinnedFilesCoachMarks(contextLocal, false)

                val coachmarkItem = SelrofenCoachmarkItem.DirectItem(
                    WeakReference(chatActionsView),
                    title = getString(R.string.coachmarks_saved_items_title),
                    message = getString(R.string.coachmarks_saved_items_message),
                    highlightColor = ViewUtil.getAttributeColor(context!!, R.attr.primary_7),
                    pulsing = true,
                    pulsingArrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
                )
                validCoachmarks.add(coachmarkItem)
            }

            // Check reaction coachmarks

            var messageWithReactionButton: View? = null
            // Only offered while one of the reaction flags is set. The loop below picks the first
            // attached message row whose holder supports reactions and whose read lock view exists
            // but is hidden.
            if (presenter.showOutboxReactionCoachmark || presenter.showItemAddedReactionCoachmark) {
                requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView)?.let { recyclerView ->
                    for (index in 0..recyclerView.childCount - 1) {
                        val messageItem = recyclerView.getChildAt(index)

                        val messageViewHolder = requireView().findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView)?.getChildViewHolder(messageItem) as? MessageViewHolder

                        val shouldUseReadLockAsCoachmarkContent =
                            messageViewHolder != null &&
                                messageViewHolder.supportsReactions &&
                                messageViewHolder.readLock.let { readLockView ->
                                    readLockView != null && !readLockView.visible
                                }
                        // A holder that is not a MessageViewHolder, or whose read lock is absent
                        // or visible, is passed over.
                        if (shouldUseReadLockAsCoachmarkContent) {
                            messageWithReactionButton = messageItem
                            break
                        }
                    }
                }
            }

            // All reaction flags are cleared before the dialog is shown, so a later
            // restartCoachMarksIfNeeded call cannot offer this coachmark again.
            messageWithReactionButton?.let { messageItem ->
                showingCoachMarks = true
                presenter.showOutboxReactionCoachmark = false
                presenter.showOutboxReactionCoachmarkPending = false
                presenter.showItemAddedReactionCoachmark = false
                PreferenceUtil.setShouldShowReactionMessageCoachMarks(contextLocal, false)

                val coachmarkItem =
                    SelrofenCoachmarkItem.DirectItem(
                        WeakReference(messageItem),
                        title = getString(R.string.coachmarks_room_reaction_title),
                        message = getString(R.string.coachmarks_room_reaction_message),
                        pulsingArrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
                    )
                validCoachmarks.add(coachmarkItem)
            }

            // With nothing to show, showingCoachMarks stays as it was and no dialog opens.
            if (validCoachmarks.isNotEmpty()) {
                val coachmarkDialog = SelrofenCoachmarkDialog(validCoachmarks)
                coachmarkDialog.setListener(object : SelrofenCoachmarkListener {
                    // A skip goes through skipCoachMarks, which either restarts for coachmarks
                    // still pending or shows the skip alert. A normal dismissal resets the guard
                    // and tries the next pending coachmark.
                    override fun onDismissedCoachmark(skipped: Boolean) {
                        super.onDismissedCoachmark(skipped)
                        if (skipped) {
                            skipCoachMarks()
                        } else {
                            showingCoachMarks = false
                            restartCoachMarksIfNeeded()
                        }
                    }
                })
                coachmarkDialog.show(childFragmentManager, SelrofenCoachmarkDialog::class.java.simpleName)
            }
        }
    }

    /**
     * Coachmarks are not started while the end drawer is open.
     */
    override fun startCoachMarks() {
        (requireView().findViewById<DrawerLayout>(R.id.drawerLayout))?.let {
            if (it.isDrawerOpen(GravityCompat.END)) {
                return
            }
        }

        if (activity == null) {
            return
        }

        // The showingCoachMarks guard keeps a second dialog from stacking on one already on
        // screen.
        requireActivity().runOnUiThread {
            if (!showingCoachMarks) {
                startSelrofenCoachMarks()
            }
        }
    }

    override fun skipCoachMarks() {
        showingCoachMarks = false
        if (context != null) {
            if (!restartCoachMarksIfNeeded()) {
                val title = getString(R.string.coachmarks_skip_title)
                val message = getString(R.string.coachmarks_skip_message)
                showAlert(title, message)
            }
        }
    }

    /**
     * Returns true only when a pending flag caused startCoachMarks to be called. skipCoachMarks
     * uses a false result to decide to show the skip alert.
     */
    private fun restartCoachMarksIfNeeded(): Boolean {
        if (context != null) {
            val showOutboxCoachmarks = presenter.showOutboxReactionCoachmark || presenter.showItemAddedReactionCoachmark
            if (presenter.showSettingCoachmark || showOutboxCoachmarks) {
                startCoachMarks()
                return true
            }
        }
        return false
    }

    override fun showLegacyVerificationDialog() {
        val title = getString(R.string.dialog_title_error)
        val message = getString(R.string.dialog_message_video_verification_unsupported)
        showAlert(
            title, message, true, getString(R.string.dialog_button_ok),
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    override fun showTableBottomSheet(tableMeta: TableMeta) {
        BotTableBottomSheetDialog(
            tableMeta,
            object : BotTableBottomSheetDialog.ActionListener {

                override fun onTableItemClicked(item: TableRow) {
                    // A null or blank table response is logged and dropped rather than sent as an
                    // empty message.
                    if (item.response.isNullOrBlank()) {
                        Timber.e("Table response was not sent since response was empty.")
                    } else {
                        presenter.sendMessage(item.response, emptyList())
                    }
                }
            }
        ).show(
            childFragmentManager,
            BotTableBottomSheetDialog::class.java.simpleName
        )
    }

    override fun openConversation(vGroupID: String, initialText: String?) {
        activity?.let { activity ->
            if (vGroupID == this.vGroupID) {
                // A blank initialText leaves the current input text untouched.
                if (!initialText.isNullOrBlank()) {
                    requireView().findViewById<MessageInputEditText>(R.id.messageInput).setText(initialText)
                }
                // Focus and the soft keyboard are only requested when there are no chat blocker
                // updates.
                if (currentGuardChatList.isEmpty()) {
                    val messageInput = requireView().findViewById<MessageInputEditText>(R.id.messageInput)
                    messageInput.requestFocus()
                    messageInput.setSelection(messageInput.text?.length ?: 0)
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT)
                }
            } else {
                // On a tablet whose activity is a DashboardPresenter.View, the other conversation
                // opens inside that activity. Otherwise a new ConversationActivity is started.
                if (isTablet() && activity is DashboardPresenter.View) {
                    activity.showConversation(
                        vGroupID,
                        initialText = if (!initialText.isNullOrBlank()) initialText else null
                    )
                } else {
                    val intent = ConversationActivity.intentFor(
                        activity, vGroupID,
                        initialText = if (!initialText.isNullOrBlank()) initialText else null
                    )
                    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                    activity.startActivity(intent)
                }
            }
        }
    }

    override fun showGuardToolbar(lowestSecurityLevel: SelrofenSecurityLevel?) {
        requireActivity().runOnUiThread {
            // A null level leaves the toolbar subtitle and icon unchanged.
            lowestSecurityLevel?.let { secLevel ->
                // Will show sec label in toolbar if we're in a guard room
                val label = secLevel.label
                val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
                // The label is set before the colour is parsed, so a bad colour still leaves the
                // subtitle text in place, just without the tag icon.
                toolbar.subtitle = label
                val bgColor = secLevel.bgColor

                try {
                    // Color.parseColor throws on a string it cannot read. The catch below logs the
                    // error and skips the icon.
                    val color = Color.parseColor(bgColor)
                    var appcompatTV: AppCompatTextView? = null
                    // The first AppCompatTextView child is taken as the anchor, and the child
                    // right after it is treated as the subtitle view.
                    for (i in 0 until toolbar.childCount) {
                        if (toolbar.getChildAt(i) is AppCompatTextView) {
                            appcompatTV = toolbar.getChildAt(i) as AppCompatTextView
                            break
                        }
                    }

                    if (appcompatTV != null) {
                        val indexOfChild = toolbar.indexOfChild(appcompatTV) + 1
                        // Guards against the anchor being the last child, which would make the
                        // next index out of range.
                        if (indexOfChild < toolbar.childCount) {
                            val subtitleTextView = toolbar.getChildAt(indexOfChild) as? AppCompatTextView

                            subtitleTextView?.let {
                                it.setCompoundDrawablesWithIntrinsicBounds(
                                    ViewUtil.getDrawable(context!!, R.drawable.tag, color, true),
                                    null, null, null
                                )
                                // The padding of 4 is converted through ContextUtils.toDp rather
                                // than applied as raw pixels.
                                it.compoundDrawablePadding = ContextUtils.toDp(context!!, 4)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Timber.d("Error parsing guard color for toolbar")
                }
            }
        }
    }

    /**
     * The maximum must be set before progress updates arrive so the bar fills in proportion to
     * maxDuration.
     */
    override fun onAudioStarted(maxDuration: Int) {
        requireActivity().runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.audio_progress)?.let {
                it.setMax(maxDuration)
            }
        }
    }

    override fun onAudioProgress(progress: Int) {
        requireActivity().runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.audio_progress)?.let {
                it.setProgress(progress)
                requireView().findViewById<TextView>(R.id.audio_duration_text).text = getTimeString(progress.toLong())
            }
        }
    }

    override fun onAudioError() {
        requireActivity().runOnUiThread {
            showAlert(
                getString(R.string.voice_memo_error_title),
                getString(R.string.voice_memo_error_message), false,
                getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )

            // Recording is stopped before the memo is deleted, so the file is no longer being
            // written when it is removed.
            if (isRecording) {
                stopRecording()
            }

            deleteVoiceMemo()
        }
    }

    override fun onContactsSelected(selectedUsers: List<SelrofenUserInterface>) {
    }
}
