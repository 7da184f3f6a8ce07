/*
 * Ensures a private one-to-one conversation exists for a user, and completes once the repository
 * holds it. On subscribe it derives the user's vGroupID. If the repository already contains that
 * vGroupID, the Completable completes at once. Otherwise it adds a new conversation and listens to
 * the repository until a conversation with that vGroupID is added or updated, which uploads a
 * conversation backup and completes.
 */
package com.selrofen.enterprise.util

import android.content.Context

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.networking.requests.SetConvoBackupService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.repository.Repository
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenUser

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers

class CreateConvoObservable(private val context: Context, private val repository: ConvoRepository) : Repository.RepositoryEventListener<SelrofenConvoInterface> {
    /**
     * Set on each subscription and read by the listener callbacks, so one instance serves one
     * subscription at a time.
     */
    private lateinit var observableEmitter: CompletableEmitter
    private lateinit var vGroupID : String

    fun create(user: SelrofenUserInterface): Completable {
        return Completable.create {
            observableEmitter = it
            // The cast requires a SelrofenUser; any other implementation throws here, and
            // Completable.create delivers that as onError.
            vGroupID = SelrofenConvo.getVGroupIDForUser(user as SelrofenUser, SelrofenConvo.RoomType.PRIVATE_CHAT)
            if(repository.contains(vGroupID) ){
                observableEmitter.onComplete()
            } else {
                val convo = SelrofenConvo.createOneToOneConvo(user)
                // The listener is registered before add, so an event raised while add runs still
                // reaches onItemAdded.
                repository.addEventListener(this)
                repository.add(convo)
            }
        }.subscribeOn(Schedulers.io())
                .doFinally { repository.removeEventListener(this) }
    }

    override fun onRefresh() {

    }

    override fun onItemAdded(convo: SelrofenConvoInterface) {
        if (convo.vGroupID == vGroupID) {
            SetConvoBackupService.uploadConvoBackup(context)
            observableEmitter.onComplete()
        }
    }

    /**
     * An update to the matching conversation also counts as success, with the same backup upload
     * as an add.
     */
    override fun onItemUpdated(convo: SelrofenConvoInterface) {
        if (convo.vGroupID == vGroupID) {
            SetConvoBackupService.uploadConvoBackup(context)
            observableEmitter.onComplete()
        }
    }

    override fun onItemRemoved(convo: SelrofenConvoInterface) {

    }
}
