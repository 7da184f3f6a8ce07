/*
 * Loads a room's history of control messages from the repository and hands it to the attached
 * view, either complete or narrowed by one of the FilterType categories. Each public method
 * records its FilterType, asks the repository for a fixed set of control message types, and
 * collects them into a single list off the main thread. It maps the raw messages to
 * RoomHistoryControlModel through toRoomHistoryControlModels and filters on the control action
 * where needed. The result is delivered on the main thread. Every subscription goes into
 * activeUIBag, so disposing that bag cancels pending loads. All view calls use a safe call, so a
 * detached view simply receives nothing.
 */
package com.selrofen.enterprise.chat.rooms

import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.control
import com.selrofen.proto.MessageProto
import com.selrofen.repository.MessageRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

class RoomHistoryPresenter(private val messageRepository: MessageRepository) : BasePresenter<RoomHistoryPresenter.RoomHistoryView>() {

    /**
     * Only this class can write it; it holds the last filter requested, set before the query runs,
     * so it still changes when that query later fails.
     */
    var currentFilterType: FilterType = FilterType.ALL
        private set

    fun refreshRoomHistory(vGroupID: String) {
        currentFilterType = FilterType.ALL
        // toList collects the whole stream, so the view receives one list only after the
        // repository stream completes; the work runs on the io scheduler and results arrive on the
        // main thread.
        messageRepository.getMessagesByType(vGroupID,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_CREATEROOM,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMMEMBERS,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    // This runs only when the subscription is disposed, for example through
                    // activeUIBag, not after normal success or error.
                    view?.removeLoadingItem()
                }
                .map {
                    it.toRoomHistoryControlModels()
                }
                .subscribe({ roomHistoryControlChatModels ->
                    view?.setRoomHistoryItems(roomHistoryControlChatModels)
                }, {
                    // No list reaches the view on failure, so the previously shown items stay as
                    // they were.
                    view?.handleRefreshError()
                })
                .disposeBy(activeUIBag)
    }

    /**
     * Create-room messages are not requested here, so they never appear under this filter.
     */
    fun filterMembersRoomHistory(vGroupID: String) {
        currentFilterType = FilterType.MEMBERS
        messageRepository.getMessagesByType(vGroupID,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMMEMBERS,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    view?.removeLoadingItem()
                }
                .map {
                    it.toRoomHistoryControlModels()
                            .filter {
                                val controlMessage = it.controlMessage.control

                                when {
                                    // A leave action is always kept.
                                    controlMessage.actionCase == MessageProto.MessageBody.Control.ActionCase.LEAVE -> true
                                    controlMessage.actionCase == MessageProto.MessageBody.Control.ActionCase.UPDATE -> {
                                        val controlModifyParams = controlMessage.update
                                        val paramChanges = controlModifyParams.changesList
                                        // An update is kept only if it added or removed members or
                                        // changed MASTERS; for example, an update with 0 added, 0
                                        // deleted and only TITLE changed is dropped.
                                        controlModifyParams.addedMembersCount > 0
                                                || controlModifyParams.deletedMembersCount > 0
                                                || paramChanges.contains(MessageProto.MessageBody.Control.Settings.Identifier.MASTERS)
                                    }
                                    else -> false
                                }
                            }
                }
                .subscribe({ roomMemberHistoryModels ->
                    view?.setRoomHistoryItems(roomMemberHistoryModels)
                }, {
                    view?.handleRefreshError()
                })
                .disposeBy(activeUIBag)
    }

    /**
     * Only modify-params messages are requested, and only update actions can pass the filter; any
     * other action case is discarded.
     */
    fun filterSettingsRoomHistory(vGroupID: String) {
        currentFilterType = FilterType.SETTINGS
        messageRepository.getMessagesByType(vGroupID,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    view?.removeLoadingItem()
                }
                .map {
                    it.toRoomHistoryControlModels()
                            .filter {
                                val controlMessage = it.controlMessage.control
                                when {
                                    controlMessage.actionCase == MessageProto.MessageBody.Control.ActionCase.UPDATE -> {
                                        val controlModifyParams = controlMessage.update
                                        val paramChanges = controlModifyParams.changesList
                                        // An update is kept if its change list contains at least
                                        // one of TITLE, TTL, BOR or DESC, so a MASTERS-only update
                                        // is dropped here.
                                        paramChanges.contains(MessageProto.MessageBody.Control.Settings.Identifier.TITLE)
                                                || paramChanges.contains(MessageProto.MessageBody.Control.Settings.Identifier.TTL)
                                                || paramChanges.contains(MessageProto.MessageBody.Control.Settings.Identifier.BOR)
                                                || paramChanges.contains(MessageProto.MessageBody.Control.Settings.Identifier.DESC)
                                    }
                                    else -> false
                                }
                            }
                }
                .subscribe({ roomSettingsHistoryModels ->
                    view?.setRoomHistoryItems(roomSettingsHistoryModels)
                }, {
                    view?.handleRefreshError()
                })
                .disposeBy(activeUIBag)

    }

    /**
     * This queries the same message type as the settings filter but keeps a different subset, so
     * one update that changes both TITLE and FILEVAULT appears under both filters.
     */
    fun filterSavedItemsRoomHistory(vGroupID: String) {
        currentFilterType = FilterType.SAVED_ITEM
        messageRepository.getMessagesByType(vGroupID,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    view?.removeLoadingItem()
                }
                .map {
                    it.toRoomHistoryControlModels()
                            .filter {
                                val controlMessage = it.controlMessage.control
                                when {
                                    controlMessage.actionCase == MessageProto.MessageBody.Control.ActionCase.UPDATE -> {
                                        val controlModifyParams = controlMessage.update
                                        val paramChanges = controlModifyParams.changesList
                                        // Member counts are ignored here; only a FILEVAULT entry
                                        // in the change list selects the message.
                                        paramChanges.contains(MessageProto.MessageBody.Control.Settings.Identifier.FILEVAULT)
                                    }
                                    else -> false
                                }
                            }
                }
                .subscribe({ roomSavedItems ->
                    view?.setRoomHistoryItems(roomSavedItems)
                }, {
                    view?.handleRefreshError()
                })
                .disposeBy(activeUIBag)

    }

    /**
     * These values match the four entry methods, and refreshRoomHistory resets the value to ALL.
     */
    enum class FilterType {
        ALL, MEMBERS, SETTINGS, SAVED_ITEM
    }

    interface RoomHistoryView : BaseView {

        /**
         * This receives the full replacement list for the current filter, which may be empty when
         * no message matches.
         */
        fun setRoomHistoryItems(roomHistoryItems: List<RoomHistoryControlModel>)

        fun handleRefreshError()

        fun removeLoadingItem()

    }
}
