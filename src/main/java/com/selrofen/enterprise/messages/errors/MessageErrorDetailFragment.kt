/*
 * Shows one message together with the per-user error rows that MessageErrorPresenter supplies for
 * it, and lets the user manage, report, resend, delete or view all of them. The message ID arrives
 * in the fragment arguments set by newInstance. onViewCreated builds the presenter and both
 * adapters from App.appContext services, and onStart and onStop attach and detach the presenter
 * and start and stop both adapters. The presenter pushes each State into updateState, which
 * refills both lists and decides whether deleting means recalling. Row clicks from
 * MessageErrorAdapter either go to the presenter or open another screen.
 */
package com.selrofen.enterprise.messages.errors

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.BaseFragmentStarterActivity
import com.selrofen.enterprise.chat.ChatAdapter
import com.selrofen.enterprise.messages.EmptyMessageInteractor
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.enterprise.status.UserStatusManagementActivity
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.viewall.ViewAllUserFragment
import com.selrofen.files.FileManager
import com.selrofen.proto.MessageProto

import org.jetbrains.anko.bundleOf

import timber.log.Timber

class MessageErrorDetailFragment : BaseFragment(), MessageErrorPresenter.View, MessageErrorClickListener {

    /**
     * -1 marks a missing ID; onViewCreated closes the screen on it before any lateinit field below
     * is assigned.
     */
    private var messageId: Int = -1
    // Sent outgoing messages are recalled rather than deleted
    private var isRecallMessage: Boolean = false

    /**
     * These stay unassigned when the ID is missing, which is why onStart and onStop check
     * isInitialized before touching them.
     */
    private lateinit var presenter: MessageErrorPresenter
    private lateinit var messageAdapter: MessageAdapter
    private lateinit var messageErrorAdapter: MessageErrorAdapter

    companion object {
        /**
         * Argument key, written by newInstance and read back in onViewCreated with -1 as the
         * default.
         */
        const val MESSAGE_ID = "ARG_MESSAGE_ID"
        fun newInstance(messageId: Int): MessageErrorDetailFragment {
            return MessageErrorDetailFragment().apply {
                arguments = bundleOf(MESSAGE_ID to messageId)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_error_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null arguments and a missing key both end up as -1.
        messageId = arguments?.getInt(MESSAGE_ID, -1) ?: -1
        if (messageId == -1) {
            Timber.e("Must provide message ID")
            // Returning here keeps the presenter and adapters uninitialized, and the lifecycle
            // guards then skip them.
            finish()
            return
        }

        setupToolbar()

        val app = App.appContext
        presenter = MessageErrorPresenter(
                view.context,
                messageId,
                app.sessionManager,
                app.secureRoomManager,
                app.messageRepository,
                app.convoRepository,
                app.appClock)

        messageAdapter = MessageAdapter(view.context, app.fileManager)
        // Profile clicks inside the error rows are handled through this fragment's
        // childFragmentManager rather than the activity's manager.
        messageErrorAdapter = MessageErrorAdapter(this, object: UserProfileClickHelper {
            override fun getFragmentManager(): FragmentManager = childFragmentManager
        })

        val messageRecyclerView: RecyclerView = requireView().findViewById(R.id.messageList)
        messageRecyclerView.adapter = messageAdapter
        messageRecyclerView.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)

        val userRecyclerView: RecyclerView = requireView().findViewById(R.id.userList)
        // The item decoration is added only to the user list; the message list has none.
        userRecyclerView.addItemDecoration(MessageErrorItemDecoration(view.context))
        userRecyclerView.adapter = messageErrorAdapter
        userRecyclerView.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        ViewUtil.setupToolbarBack(toolbar, requireActivity())

        val title: Toolbar = requireView().findViewById(R.id.toolbar)
        title.title = getString(R.string.activity_title_message_error_details)
    }


    override fun onStart() {
        super.onStart()
        if (::presenter.isInitialized) {
            presenter.attachView(this)
        }

        if (::messageAdapter.isInitialized) {
            messageAdapter.start()
        }

        if (::messageErrorAdapter.isInitialized) {
            messageErrorAdapter.start()
        }
    }

    override fun onStop() {
        super.onStop()
        // Detaching in onStop mirrors attachView in onStart, so the presenter is attached only
        // between those two calls.
        if (::presenter.isInitialized) {
            presenter.detachView()
        }

        if (::messageAdapter.isInitialized) {
            messageAdapter.stop()
        }

        if (::messageErrorAdapter.isInitialized) {
            messageErrorAdapter.stop()
        }
    }

    override fun updateState(state: MessageErrorPresenter.State) {
        // Example: an outgoing message (inbox false) in SENT state sets the flag to true; an inbox
        // message, or an outgoing one in any other send state, sets it to false. The delete dialog
        // reads this flag later, so it follows the latest state.
        isRecallMessage = !state.messageModel.inbox && state.messageModel.sendState == SendState.SENT
        // The message list always holds exactly this one model.
        messageAdapter.setItems(listOf(state.messageModel))
        messageErrorAdapter.setItems(state.messageAdapterData)
    }

    override fun onMessageErrorManageClicked(vGroupID: String) {
        val intent = Intent(requireActivity(), UserStatusManagementActivity::class.java).apply {
            // The group ID is passed under a literal extra key.
            putExtra("vgroupID", vGroupID)
        }

        startActivity(intent)
    }

    override fun onMessageErrorReportClicked() {
        presenter.reportErrors()
    }

    override fun onMessageErrorResendClicked() {
        presenter.resendMessage()
    }

    override fun onMessageErrorDeleteClicked() {
        // Only the warning text differs; in both cases Yes calls presenter.deleteMessage and
        // Cancel just dismisses the dialog.
        val msg = if (isRecallMessage) {
            R.string.msg_recall
        } else {
            R.string.msg_delete
        }
        this.showAlertDialog(getString(R.string.dialog_title_warning), getString(msg), true,
                getString(R.string.button_yes), DialogInterface.OnClickListener { _, _ -> presenter.deleteMessage() },
                getString(R.string.button_cancel), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
    }

    override fun onMessageErrorViewAllClicked(
        inboxMessage: Boolean,
        errorCode: MessageProto.MessageBody.UploadError.ErrorCode
    ) {
        // Passes the stored messageId along with the clicked group's inbox flag and error code;
        // the new screen opens only when the host is a BaseFragmentStarterActivity, and otherwise
        // the click does nothing.
        val viewAllUserFragment = ViewAllUserFragment.newMessageErrorInstance(this.messageId, inboxMessage, errorCode)
        (activity as? BaseFragmentStarterActivity)?.switchSubScreen(viewAllUserFragment)
    }

    override fun finish() {
        // In its own MessageErrorDetailActivity the whole activity closes; in any other host a
        // back press is issued instead, so only this screen is left.
        if (activity is MessageErrorDetailActivity) {
            activity?.finish()
        } else {
            activity?.onBackPressed()
        }
    }

    // Shows the single message without its options menu
    private class MessageAdapter(context: Context, fileManager: FileManager): ChatAdapter(context, EmptyMessageInteractor(), fileManager) {
        /**
         * The options layout is hidden only for holders that support more options; other holders
         * are left as they are.
         */
        override fun bindMessageOptionsLayout(holder: MessageViewHolder, item: MessageModel) {
            if (holder.supportsMoreOptions) {
                holder.optionsLayout?.visibility = View.GONE
            }
        }
    }
}
