/*
 * Routes requests to open, create or close conversations to the attached view, dropping
 * conversations it should not open. Opening by id looks up the repository entry and gives up if it
 * is missing, still syncing, or a private chat with oneself. Otherwise it forwards to the view
 * with no shared text or URI. Opening by user derives the private-chat id, records whether the
 * repository lacked it, and runs a creation observable. On success it reopens by id on the main
 * thread. The other methods forward straight to the view and do nothing when no view is attached.
 */
package com.selrofen.enterprise.dashboard

import android.content.Context
import android.net.Uri
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.util.CreateConvoObservable
import com.selrofen.enterprise.util.disposeBy
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import timber.log.Timber

class DashboardPresenter(
        private val context: Context,
        private val convoRepository: ConvoRepository
) : BasePresenter<DashboardPresenter.View>() {

    interface View : BaseView {
        fun showConversation(vGroupId: String,
                             messageId: String? = null,
                             sharedText: String? = null,
                             sharedUri: Uri? = null,
                             newConvo: Boolean = false)

        fun startRoomCreateFlow(roomType: SelrofenConvo.RoomType, showContactScreen: Boolean)
        fun getShownConversationId(): String?
        fun closeCreateConversationFlow()
    }

    fun showConversation(vGroupId: String) {
        showConversation(vGroupId, null, false)
    }

    fun showConversation(vGroupId: String, messageId: String?) {
        showConversation(vGroupId, messageId, false)
    }

    fun showConversation(vGroupId: String, messageId: String? = null, newConvo: Boolean = false) {
        // An unknown id ends the call silently, so callers get no signal that nothing was shown.
        val wci = convoRepository[vGroupId] ?: return
        // A syncing conversation is dropped, not queued for later.
        if (wci.isSyncing) return

        // Conversations with oneself are not opened
        if (wci.isPrivateChat && wci.oneToOneUser.user.isSelf) {
            return
        }

        Timber.d("Going into a conversation: $vGroupId")
        // This path never passes shared content, so sharedText and sharedUri are always null.
        view?.showConversation(vGroupId, messageId, null, null, newConvo)
    }

    fun showConversation(user: SelrofenUserInterface) {
        // The user must be a SelrofenUser; any other implementation fails this cast with
        // ClassCastException.
        val id = SelrofenConvo.getVGroupIDForUser(user as SelrofenUser, SelrofenConvo.RoomType.PRIVATE_CHAT)
        // Captured before the creation call runs, so it reflects the repository at request time.
        val isNewConvo = convoRepository[id] == null
        CreateConvoObservable(context, convoRepository)
                .create(user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Goes through the id overload, so the missing, syncing and self-chat checks
                    // still apply after creation.
                    showConversation(id, newConvo = isNewConvo)
                }, { error ->
                    Timber.e(error, "Failed to create conversation")
                }).disposeBy(App.appBag)
    }

    fun startRoomCreateFlow(roomType: SelrofenConvo.RoomType, showContactScreen: Boolean) {
        view?.startRoomCreateFlow(roomType, showContactScreen)
    }

    fun getShownConversationId(): String? {
        return view?.getShownConversationId()
    }

    fun closeCreateConversationFlow() {
        view?.closeCreateConversationFlow()
    }
}
