package com.selrofen.enterprise.messages.errors

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.messages.model.DecryptionErrorMessageModel
import com.selrofen.enterprise.messages.model.FailState
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.model.toModels
import com.selrofen.enterprise.util.asSentErrorFields
import com.selrofen.enterprise.util.asUserErrorFields
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.message
import com.selrofen.enterprise.util.isReportable
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.markdown.MarkdownConfiguration
import com.selrofen.markdown.MarkdownRenderer
import com.selrofen.proto.MessageProto.MessageBody.UploadError
import com.selrofen.proto.MessageProto.MessageBody.UploadError.ErrorCode
import com.selrofen.repository.MessageRepository
import com.selrofen.session.SessionManager
import com.selrofen.util.SelrofenAppClock

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import timber.log.Timber

@SuppressLint("CheckResult")
class MessageErrorPresenter(
    private val context: Context,
    private val messageID: Int,
    private val sessionManager: SessionManager,
    private val secureRoomManager: SecureRoomManager,
    private val messageRepository: MessageRepository,
    private val convoRepository: ConvoRepository,
    private val appClock: SelrofenAppClock
) : BasePresenter<MessageErrorPresenter.View>() {

    private val markdownRenderer: MarkdownRenderer by lazy {
        val markdownConfiguration = MarkdownConfiguration(
            ViewUtil.getAttributeColor(context, R.attr.primary_7),
            ViewUtil.getAttributeColor(context, R.attr.utility_1)
        )
        MarkdownRenderer(markdownConfiguration)
    }

    override fun attachView(view: View) {
        super.attachView(view)
        if (sessionManager.isLoggedIn()) {
            refreshUI()
        }
    }

    private fun computeErrorData(convo: SelrofenConvoInterface, messageModel: MessageModel): List<Any> {
        val result: MutableList<Any> = ArrayList()
        val dataMap: MutableMap<UploadError.ErrorCode, AdvanceError> = HashMap()
        val dataMapWithUsers: MutableMap<ErrorCode, AdvanceError> = HashMap()

        val reportersList: List<String> =
            convo.getAllUsers().filter { it.isMaster() }.mapNotNull { it.getServerIDHash() }

        for (error in messageModel.errors) {
            if (error.usersList.isEmpty()) {
                //we want to see all errors here that are not associated with a user. Just show the first one
                if (!dataMap.containsKey(error.errorCode)) {
                    val errorText = error.errorCode.asSentErrorFields(context, messageModel.inbox)
                    dataMap[error.errorCode] = AdvanceError(error.errorCode, errorText.first, errorText.second)
                }
            } else {
                for (user in error.usersList) {
                    //first, locate the proper error item, which is keyed off custom error code or overall error code
                    val errorCode = if (user.hasErrorCode()) user.errorCode else error.errorCode
                    val errorData = dataMapWithUsers.getOrPut(errorCode) {
                        val errorText = errorCode.asUserErrorFields(context, messageModel.inbox)
                        AdvanceError(errorCode, errorText.first, errorText.second)
                    }

                    // Add the user in if we don't already have it
                    if (errorData.users.none { it.getServerIdHash() == user.idHash }) {
                        errorData.users.add(
                                SelrofenUser.getUserWithServerIDHash(user.idHash)
                                    ?: continue // In-case the user can't be found, we stop trying to find them
                        )
                    }
                }
            }
        }

        val hasDecryptionErrorCode = dataMap.containsKey(ErrorCode.DECRYPTION_ERROR)
                || dataMapWithUsers.containsKey(ErrorCode.DECRYPTION_ERROR)

        val isDecryptionError = messageModel is DecryptionErrorMessageModel
                || messageModel.failState == FailState.DecryptionError
                || hasDecryptionErrorCode

        if (isDecryptionError && !hasDecryptionErrorCode) {
            val error = ErrorCode.DECRYPTION_ERROR.asSentErrorFields(context, messageModel.inbox)
            result.add(
                MessageError(
                    messageModel.vGroupID,
                    error.first,
                    error.second,
                    emptyList(),
                    reportersList,
                    ErrorCode.DECRYPTION_ERROR,
                    isInbox = messageModel.inbox
                )
            )
        }

        result.addAll(
            dataMap.values
                .map {
                    MessageError(
                        vGroupID = messageModel.vGroupID,
                        title = it.title,
                        description = it.description,
                        users = it.users.sortedWith(SelrofenUser.selrofenUserInterfaceComparator),
                        convoMods = reportersList,
                        uploadError = it.uploadError,
                        isInbox = messageModel.inbox
                    )
                }
        )
        result.addAll(
            dataMapWithUsers.values
                .map {
                    MessageError(
                        vGroupID = messageModel.vGroupID,
                        title = it.title,
                        description = it.description,
                        users = it.users.sortedWith(SelrofenUser.selrofenUserInterfaceComparator),
                        convoMods = reportersList,
                        uploadError = it.uploadError,
                        isInbox = messageModel.inbox
                    )
                }
        )


        // If we got no data back from the send state then it must just be a connection error
        if (result.isEmpty()) {
            result.add(
                MessageError(
                    messageModel.vGroupID,
                    context.getString(R.string.message_info_title_connection_error),
                    context.getString(R.string.api_error_network)
                )
            )
        }

        // Sort the entries, with users first.
        if (result.size > 1) {
            result.sortBy {
                if (it is MessageError) {
                    if (it.users.isNotEmpty()) {
                        "0_" + it.title.lowercase(Locale.getDefault())
                    } else {
                        "1_" + it.title.lowercase(Locale.getDefault())
                    }
                } else {
                    "0"
                }
            }
        }

        if (isDecryptionError) {
            result.add(MessageErrorActionType.REPORT_ERROR)
        } else if (messageModel.errors.any { it.isReportable() }) {
            result.add(MessageErrorActionType.REPORT_ERROR)
        }

        if (!messageModel.inbox && !isDecryptionError && messageModel.sendState != SendState.SENT) {
            result.add(MessageErrorActionType.RESEND_MESSAGE)
        }

        result.add(MessageErrorActionType.DELETE_MESSAGE)
        return result
    }

    private fun refreshUI() {
        Single.just(messageID)
            .subscribeOn(Schedulers.computation())
            .flatMap { messageRepository.getMessage(it) }
            .map { it.value ?: throw Exception("Unable to find message") }
            .map { selrofenMessage ->
                val wci = convoRepository.get(selrofenMessage.getVGroupId())!!
                val model = toModels(
                    context,
                    convoRepository,
                    messageRepository,
                    appClock,
                    listOf(selrofenMessage),
                    markdownRenderer,
                    true,
                    false,
                    true,
                    sessionManager
                ).first()

                State(
                    model,
                    computeErrorData(wci, model),
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { view?.updateState(it) },
                { throwable ->
                    Timber.e(throwable)
                    view?.finish()
                }
            )
            .disposeBy(activeUIBag)
    }

    fun reportErrors() {
        Single.just(messageID)
            .subscribeOn(Schedulers.computation())
            .flatMap { messageRepository.getMessage(it) }
            .map { it.value ?: throw Exception("Unable to find message") }
            .map { message ->
                val session = sessionManager.activeSession ?: throw Exception("User is not logged in")
                val subject = "${context.getString(R.string.app_name)} Message Error Report"
                val body = StringBuilder().apply {
                    appendLine()
                    appendLine()
                    appendLine()
                    appendLine("Do not edit below this line")
                    appendLine("================================")
                    appendLine("User ID: ${session.usernameHash}")
                    appendLine("App ID: ${session.appID}")
                    appendLine("Message ID: ${message.getSrvMsgID()}")
                    appendLine("Message type: ${message.getMessageType()}")

                    if (message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR) {
                        append("Decryption Error: ")
                        appendLine()
                        append(message.message.decryptionError.debugMessage)
                        appendLine()
                    } else if (message.message.uploadErrorsList.isNotEmpty()) {
                        append("Upload Errors: ")
                        appendLine()
                        message.message.uploadErrorsList.map { it.debugMessage }.forEach {
                            append(it)
                            appendLine()
                        }
                    }
                }.toString()
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.selrofen_support_email)))
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_TEXT, body)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                Intent.createChooser(intent, context.getString(R.string.button_report_message_error))
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { intent ->
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                    } else {
                        view?.showToast(context.getString(R.string.file_no_app_to_handle_request))
                    }
                },
                {
                    Timber.e(it)
                    view?.showToast(context.getString(R.string.message_error_unable_to_generate_report))
                }
            )
            .disposeBy(activeUIBag)
    }

    fun deleteMessage() {
        Single.just(messageID)
            .subscribeOn(Schedulers.computation())
            .flatMap { messageRepository.getMessage(it) }
            .map { wMessage ->
                val message = wMessage.value ?: throw Exception("Unable to find message")

                when {
                    message.getSender().isSelf() && message.getSentState() == SelrofenMessage.SentState.SENT -> {
                        Timber.i("Recalling from other devices: ${message.getID()}")
                        view?.showProgressDialog(context.getString(R.string.dialog_message_deleting_message))
                        secureRoomManager.processRoomOperationEvent(
                            SecureRoomManager.RoomOperation.Builder()
                                .setMessageServerID(message.getSrvMsgID())
                                .setvGroupID(message.getVGroupId())
                                .setOperation(SecureRoomManager.Operation.RECALL_MESSAGE)
                                .build()
                        )
                    }
                    message.getSentState() == SelrofenMessage.SentState.SENT -> {
                        Timber.i("Deleting from other devices: ${message.getID()}")
                        view?.showProgressDialog(context.getString(R.string.dialog_message_deleting_message))
                        secureRoomManager.processRoomOperationEvent(
                            SecureRoomManager.RoomOperation.Builder()
                                .setMessageServerID(message.getSrvMsgID())
                                .setvGroupID(message.getVGroupId())
                                .setOperation(SecureRoomManager.Operation.DELETE_MESSAGE)
                                .build()
                        )
                    }
                    else -> {
                        Timber.i("Deleting local message: ${message.getID()}")
                        message.delete()
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { view?.finish() },
                {
                    Timber.e(it)
                    view?.showToast(context.getString(R.string.message_error_message_default))
                }
            )
    }

    fun resendMessage() {
        Single.just(messageID)
            .subscribeOn(Schedulers.computation())
            .flatMap { messageRepository.getMessage(it) }
            .map { wMessage ->
                val message = wMessage.value ?: throw Exception("Unable to find message")
                if (message.getSentState() == SelrofenMessage.SentState.UNSENT) {
                    Timber.i("Resending message with ID ${message.getID()} for vGroupID ${message.getVGroupId()}")
                    UploadMessageService.resendMessage(
                        context,
                        message.getVGroupId(),
                        message.getID()
                    )
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { view?.finish() },
                {
                    Timber.e(it)
                    view?.showToast(context.getString(R.string.message_error_message_default))
                }
            )
    }

    data class State(
        val messageModel: MessageModel,
        val messageAdapterData: List<Any>,
    )

    data class AdvanceError(
        val uploadError: ErrorCode,
        val title: String,
        val description: String,
        val users: ArrayList<SelrofenUserInterface> = arrayListOf()
    )

    interface View : BaseView {

        fun finish()

        fun updateState(state: State)
    }
}
