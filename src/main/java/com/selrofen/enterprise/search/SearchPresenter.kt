/*
 * Drives message search on top of MessageListPresenter, which holds the list logic; this class
 * only feeds it search requests and routes taps. A search pushes a Starred update carrying the
 * term into the inherited messageUpdates stream, and clearing pushes a ClearMessages update. While
 * a view is attached the presenter is registered through App.subscribe, and its @Subscribe
 * overrides hand each event type to the base handlers, so attachView and detachView must be
 * paired. Selecting a result resolves the message's conversation and asks the view to open it.
 */
package com.selrofen.enterprise.search

import android.content.Context

import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.messaging.MessageDownloadManager
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.pending.PendingActionUpdateEvent
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.repository.ConvoRepository
import com.selrofen.enterprise.App
import com.selrofen.enterprise.chat.MessageListPresenter
import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.networking.websockets.SwitchboardConnection
import com.selrofen.repository.MessageRepository
import com.selrofen.session.SessionManager
import com.selrofen.util.SelrofenAppClock

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class SearchPresenter(context: Context, appClock: SelrofenAppClock,
                      conversationRepository: ConvoRepository, messageRepository: MessageRepository,
                      secureRoomManager: SecureRoomManager, switchboard: SwitchboardConnection,
                      sessionManager: SessionManager) :
    MessageListPresenter<SearchPresenter.SearchView>(null, context, appClock, conversationRepository,
        messageRepository, secureRoomManager, switchboard, sessionManager), MessageInteractor {
        /**
         * Each result carries its own vGroupID, so rows always show date and sender.
         */
        override val alwaysShowMessageDate = true
        override val alwaysShowMessageSender = true
        override var vGroupID: String? = null
            private set

        private fun getConvo(vGroupID: String): SelrofenConvoInterface? {
            return conversationRepository.get(vGroupID)
        }

        override fun attachView(view: SearchView) {
            super.attachView(view)

            // Any exception from registering is caught and dropped, so attaching the view still
            // completes.
            try {
                App.subscribe(this)
            } catch (ex: Exception) {

            }
        }

        override fun detachView() {
            super.detachView()

            try {
                // Unregistering mirrors attachView, and its failures are likewise ignored.
                App.unsubscribe(this)
            } catch (ex: Exception) {

            }
        }

        override fun selectSearchedMessage(messageModel: MessageModel) {
            // The conversation is found by the message's own group ID; if the repository has none,
            // or no view is attached, the tap does nothing.
            val convo = getConvo(messageModel.vGroupID)

            convo?.let {
                view?.routeToMessage(it, messageModel)
            }
        }

        fun searchStarredMessages(searchTerm: String) {
            Timber.d("Searching for \"$searchTerm\"")
            // The loading state is shown first, and the raw term is sent as given, with no
            // trimming or blank check here.
            view?.onStartLoadingPage()
            messageUpdates.onNext(
                MessageUpdate(
                    MessageUpdate.UpdateAction.Starred,
                    searchTerm,
                    ""
                )
            )
        }

        fun clearSearch() {
            messageUpdates.onNext(
                MessageUpdate(
                    MessageUpdate.UpdateAction.ClearMessages
                )
            )
        }

        /**
         * These overrides only forward to the base handlers; the annotation is what marks each
         * event type on this class for the event bus.
         */
        @Subscribe
        override fun handleSelrofenConfigEvent(event: SelrofenConfig.Event) {
            super.handleSelrofenConfigEvent(event)
        }

        @Subscribe
        override fun handleDownloadMessageServiceEvent(event: MessageDownloadManager.Event) {
            super.handleDownloadMessageServiceEvent(event)
        }

        @Subscribe
        override fun handleUploadMessageServiceEvent(event: UploadMessageService.Event) {
            super.handleUploadMessageServiceEvent(event)
        }

        @Subscribe
        override fun handleSecureRoomManagerEvent(event: SecureRoomManager.Event) {
            super.handleSecureRoomManagerEvent(event)
            // Besides the base handling, secure room events close any progress dialog the view
            // shows.
            view?.dismissProgressDialog()
        }

        @Subscribe
        override fun handlePendingActionUpdateEvent(event: PendingActionUpdateEvent) {
            super.handlePendingActionUpdateEvent(event)
        }

        /**
         * Adds routing to the shared list view so a tapped result opens its conversation at that
         * message.
         */
        interface SearchView : MessageListPresenter.MessageListView {
            fun routeToMessage(convo: SelrofenConvoInterface, message: MessageModel)
        }
}
