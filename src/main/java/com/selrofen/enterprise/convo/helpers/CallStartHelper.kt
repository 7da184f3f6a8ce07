/*
 * Decides, for one conversation, whether tapping call should rejoin the user's ongoing call, offer
 * to join an active call, open a new call screen or show an explanatory dialog, and sends each
 * outcome to the attached Listener. attachListener resets the subscription bag and starts a
 * background refresh of the conversation's call state. initiateCall runs the device, busy-line and
 * configuration checks; if that refresh is still running, it defers startNewCall through a
 * one-shot callback. startNewCall looks up the newest active call message off the main thread
 * before routing. All Rx work lives in activeUIBag, so detachListener cancels it and clears the
 * shared refresh flags.
 */
package com.selrofen.enterprise.convo.helpers

import android.content.Context

import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.proto.MessageProto
import com.selrofen.util.Optional

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import timber.log.Timber

class CallStartHelper(private val context: Context, private val vGroupID: String, private val conversationRepository: ConvoRepository) {
    companion object {
        /**
         * Minimum gap, in appClock.currentTime units, after a refresh that found an ongoing call
         * before another refresh may run.
         */
        private const val RECHECK_CALL_STATUS = 60L
    }

    interface Listener {
        fun showSelrofenUpgradeDialog()
        fun showJoinActiveCallDialog(vGroupId: String, eventId: String)
        fun routeToOngoingCallScreen(vGroupId: String, eventId: String)
        fun routeToNewCallScreen(convo: SelrofenConvoInterface)
        fun showCallAlertDialog(title: String, message: String)
        fun showCallProgressDialog(message: String? = null)
        fun hideCallProgressDialog()
    }

    /**
     * Set only when a refresh reports an ongoing call, and reset to zero by detachListener.
     */
    private var lastCallStatusCheck = 0L
    private var listener: Listener? = null
    private var activeUIBag = CompositeDisposable()

    /**
     * True while a refresh is in flight; initiateCall reads it to decide whether to wait.
     */
    private var refreshingCallMessages = false
    /**
     * One-shot hook run with the refresh result and then cleared; a second initiateCall during the
     * same refresh replaces the first hook.
     */
    private var refreshedCallMessagesCallback: ((hasCall: Boolean) -> Unit)? = null

    fun attachListener(targetListener: Listener) {
        // Reattaching with a different listener first clears the throttle and refresh state
        // through detachListener, so the refresh below is not skipped.
        if (!activeUIBag.isDisposed && listener != targetListener) {
            detachListener()
        }
        listener = targetListener
        // The old bag is replaced, not reused, because a disposed CompositeDisposable disposes
        // anything added to it afterwards.
        activeUIBag.dispose()
        activeUIBag = CompositeDisposable()
        refreshConversationCallState()
    }

    fun detachListener() {
        activeUIBag.dispose()
        listener = null
        lastCallStatusCheck = 0L
        refreshingCallMessages = false
        refreshedCallMessagesCallback = null
    }

    private fun refreshConversationCallState() {
        // Example: last positive check at 100, now 150 gives 50, not above 60, so no refresh; at
        // 161 the gap is 61 and a refresh runs.
        val canRecheckCalls = (App.appContext.appClock.currentTime - lastCallStatusCheck) > RECHECK_CALL_STATUS
        if (!refreshingCallMessages && canRecheckCalls) {
            refreshingCallMessages = true
            Single.just(vGroupID)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map {
                        // Runs on an io thread; a missing conversation or session counts as no
                        // ongoing call.
                        val convo = conversationRepository[vGroupID]

                        val hasOngoingCall = if (convo != null) {
                            val session = App.appContext.sessionManager.activeSession
                            session?.callManager?.refreshConvoCallState(convo) ?: false
                        } else {
                            false
                        }
                        hasOngoingCall
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnDispose {
                        // Clears the in-flight flag when detach cancels the refresh; otherwise it
                        // would stay true and block later refreshes.
                        refreshingCallMessages = false
                        refreshedCallMessagesCallback = null
                    }
                    .subscribe({ hasOngoingCall ->
                        refreshingCallMessages = false
                        // Runs any callback queued by initiateCall on the main thread.
                        refreshedCallMessagesCallback?.invoke(hasOngoingCall)
                        refreshedCallMessagesCallback = null

                        // Only a positive result starts the throttle window; a negative result
                        // lets the next attach or call attempt refresh at once.
                        if (hasOngoingCall) {
                            lastCallStatusCheck = App.appContext.appClock.currentTime
                        }
                    }, { Timber.e(it) })
                    .disposeBy(activeUIBag)
        }
    }

    fun initiateCall() {
        Timber.i("Attempting to initiate a call")
        // Returns silently, with no dialog, if the conversation or call manager is unavailable.
        val convo = conversationRepository[vGroupID] ?: return
        val session = App.appContext.sessionManager.activeSession
        val callManager = session?.callManager ?: return

        if (!callManager.isCallingSupported) {
            Timber.e("Unable to route to call because calling is not supported on this device")
            showCallingUnsupportedDialog()
            return
        }

        if (callManager.isOnCall) {
            val activeCallVGroupID = callManager.activeCallInfo?.vGroupID
            val activeCallEventID = callManager.activeCallInfo?.eventID

            // Rejoins only when both IDs are non-blank and the active call belongs to this
            // conversation; any other active call shows the in-progress dialog.
            if (activeCallVGroupID?.isNotBlank() == true && activeCallEventID?.isNotBlank() == true && activeCallVGroupID == vGroupID) {
                Timber.i("Routing user back to ongoing call for same convo")
                listener?.routeToOngoingCallScreen(activeCallVGroupID, activeCallEventID)
            } else {
                Timber.e("Unable to route to call because user is on another call or we missing call information")
                showSelrofenCallInProgressDialog()
            }

            return
        } else if (callManager.isOnTelephonyCall) {
            Timber.e("Unable to route to call because user is on a telephone call")
            showPhoneCallInProgressDialog()
            return
        } else if (callManager.isOnExternalVoipCall) {
            Timber.e("Unable to route to call because another VOIP call is in progress")
            showVoipCallInProgressDialog()
            return
        }

        // Room types without a per-type setting have no extra restriction.
        val siteSpecificCallRestrictionAllowed = when (convo.roomType) {
            SelrofenConvo.RoomType.PRIVATE_CHAT -> SelrofenConfig.canStart1To1Call()
            SelrofenConvo.RoomType.GROUP_CONVERSATION -> SelrofenConfig.canStartGroupCall()
            SelrofenConvo.RoomType.SECURE_ROOM -> SelrofenConfig.canStartRoomCall()
            else -> true
        }

        // Both the global switch and the room-type switch must allow calls; otherwise messenger
        // builds offer an upgrade and other builds show the disabled-feature dialog.
        if (SelrofenConfig.canStartCall() && siteSpecificCallRestrictionAllowed) {
            // This may start a refresh or be throttled, so the flag is checked only after the
            // call.
            refreshConversationCallState()

            if (refreshingCallMessages) {
                // The callback ignores hasCall because startNewCall checks for an active call
                // again itself.
                showRefreshingCallStatusDialog()
                // Runs once the pending call state refresh has finished
                refreshedCallMessagesCallback = { hasCall ->
                    listener?.hideCallProgressDialog()
                    startNewCall()
                }
            } else {
                startNewCall()
            }
        } else if (BuildUtils.isMessengerBuild()) {
            listener?.showSelrofenUpgradeDialog()
        } else {
            showCannotStartCallsDialog()
        }
    }

    /**
     * Returns null when the conversation is missing, reports no ongoing call, or there is no
     * active session; non-private chats pass true as the second argument.
     */
    fun getNewestCall(): SelrofenMessageInterface? {
        val convo = conversationRepository[vGroupID] ?: return null

        if (!convo.hasOngoingCall()) {
            return null
        }

        val session = App.appContext.sessionManager.activeSession
        return session?.callManager?.getNewestActiveCallMessage(convo.vGroupID, !convo.isPrivateChat)
    }

    private fun startNewCall() {
        Observable.just(vGroupID)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    Timber.i("Filtering for ongoing call messages")
                    // Wrapped in Optional so a null result can pass through the Rx stream.
                    Optional(getNewestCall())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ optional ->
                    val callMessages = optional.value
                    // Looked up again on the main thread; if the conversation is gone by now,
                    // nothing is shown.
                    val convo = conversationRepository[vGroupID]

                    if (convo == null) {
                        return@subscribe
                    }

                    if (callMessages == null) {
                        Timber.i("Filtered call messages are empty, starting new call")
                        listener?.routeToNewCallScreen(convo)
                    } else {
                        Timber.i("Prompting to join most recent call")
                        try {
                            // The event ID comes from the start info in the protobuf call payload;
                            // if parsing fails, the error is reported and no join dialog appears.
                            val eventID = MessageProto.MessageBody.parseFrom(callMessages.messagePayload).callmessage.startInfo.eventID
                            listener?.showJoinActiveCallDialog(vGroupID, eventID)
                        } catch (ex: Exception) {
                            SelrofenBugReporter.report(ex)
                        }
                    }
                }, {
                    // Failures in the lookup stage are logged and reported at ERROR severity.
                    Timber.e(it)
                    SelrofenBugReporter.report(it, Severity.ERROR)
                })
                .disposeBy(activeUIBag)
    }

    /**
     * Like the other dialog helpers here, this shows nothing when no listener is attached.
     */
    private fun showPhoneCallInProgressDialog() {
        listener?.showCallAlertDialog(
            context.getString(R.string.dialog_title_notice),
            context.getString(R.string.call_message_tele_call_already_in_progress)
        )
    }

    private fun showCallingUnsupportedDialog() {
        listener?.showCallAlertDialog(
            context.getString(R.string.dialog_title_notice),
            context.getString(R.string.call_message_unsupported)
        )
    }

    private fun showSelrofenCallInProgressDialog() {
        // The app name is substituted into the message.
        listener?.showCallAlertDialog(
            context.getString(R.string.dialog_title_notice),
            context.getString(R.string.call_message_selrofen_call_already_in_progress, context.getString(R.string.app_name))
        )
    }

    private fun showVoipCallInProgressDialog() {
        listener?.showCallAlertDialog(
            context.getString(R.string.dialog_title_notice),
            context.getString(R.string.call_message_voip_call_already_in_progress)
        )
    }

    /**
     * Reuses the generic disabled-feature title and message.
     */
    private fun showCannotStartCallsDialog() {
        listener?.showCallAlertDialog(
            context.getString(R.string.permissions_feature_disabled_title),
            context.getString(R.string.permissions_feature_disabled_message)
        )
    }

    /**
     * Stays visible until the deferred callback in initiateCall hides it.
     */
    private fun showRefreshingCallStatusDialog() {
        listener?.showCallProgressDialog(
            context.getString(R.string.call_message_refreshing_status)
        )
    }
}
