/*
 * Drives a one-to-one chat info screen by loading a conversation by vGroupID from the repository
 * and pushing its single user and its timer values into View. In onStart it registers on the App
 * event bus and subscribes to profile refreshes, and onStop undoes both. onResume and successful
 * message events for this conversation reload it from the repository. Block, star and custom name
 * actions change the user, save it and post a contact backup when a session exists. Timer choices
 * are checked against each other and then saved through updateConvo.
 */
package com.selrofen.enterprise.chat.privatechat

import android.content.Context
import android.text.TextUtils

import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.MessageDownloadManager
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.networking.requests.SetConvoBackupService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.convo.helpers.CallStartHelper
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.networking.requests.RefreshUserProfileService

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

import kotlin.math.max
import kotlin.math.min

/**
 * Presenter for the one-to-one chat info screen. setupSelrofenConvo must run first: most members
 * dereference selrofenConvo and convoUser with !! and throw while they are unset.
 */
class PrivateChatInfoPresenter(private val convoRepository: ConvoRepository, val view: View, private val context: Context, private val vGroupID: String) {

    /**
     * Extends CallStartHelper.Listener so onStart can attach the view itself to callStartHelper.
     */
    interface View : CallStartHelper.Listener {
        fun refreshUserInfo(convoUser: SelrofenUserInterface?)
        fun refreshTTLInfo(ttl: Long, bor: Long)
        fun showInvalidBORDialog()
        fun showInvalidTTLDialog()
        fun showCustomTTLDialog()
        fun showCustomBORDialog()
        fun showMessageTTLDialog(ttl: Long)
        fun showMessageBORDialog(bor: Long)
        fun showBlockUserDialog(isBlocked: Boolean)
        fun finish()
        fun updateToolbarInfo(convoUser: SelrofenUserInterface?)
        fun setupDeleteButton()
        fun askToDeletePrivateChat(vGroupID: String)
        fun launchVerification(convoUser: SelrofenUserInterface?)
        fun dismissProgress()
    }

    /**
     * Stays null until setupSelrofenConvo runs. It is replaced in onResume and by matching message
     * events.
     */
    private var selrofenConvo: SelrofenConvoInterface? = null
    /**
     * Publicly readable so that the view and OnResumeInlinedLetLambda can read it. Only this class
     * assigns it.
     */
    var convoUser: SelrofenUserInterface? = null
        private set
    private val callStartHelper = CallStartHelper(context, vGroupID, convoRepository)
    /**
     * A new bag is made in each onStart because a disposed CompositeDisposable disposes anything
     * added to it later at once.
     */
    private var bag = CompositeDisposable()

    /**
     * The lower bound is 0 only when the configured default burn-on-read is 0; otherwise it is 1.
     */
    val minimumBORValue: Long
        get() = if (SelrofenConfig.defaultBurnOnReadTTL == 0L) 0 else 1

    /**
     * A configured maximum of 0 means no cap. For example, ttl 86400 with max 3600 gives 3600, and
     * with max 0 gives 86400.
     */
    val maximumBORValue: Long
        get() {
            val convoTTL = selrofenConvo!!.ttl
            val maxBORTimer = SelrofenConfig.maxBurnOnReadTTL
            return when {
                maxBORTimer != 0L -> min(convoTTL, maxBORTimer)
                else -> convoTTL
            }
        }
    /**
     * The floor is 60, raised to the current burn-on-read. For example, burn-on-read 300 gives
     * 300, and 0 gives 60.
     */
    val minimumTTLValue: Long
        get() {
            val convoBOR = selrofenConvo!!.burnOnRead
            val defaultValue = 60L
            return max(defaultValue, convoBOR)
        }
    /**
     * When burn-on-read is set, a burn-on-read above the config maximum becomes the ceiling. For
     * example, burn-on-read 120 with maxTTL 3600 gives 3600.
     */
    val maximumTTLValue: Long
        get() {
            val convoBOR = selrofenConvo!!.burnOnRead
            val maxTTL = SelrofenConfig.maxEnvelopeTTL
            return when {
                convoBOR != 0L -> max(convoBOR, maxTTL)
                else -> maxTTL
            }
        }

    /**
     * These values go through CoreUtils.getAdjustedTTL against the config maxima. The raw values
     * go only to the dialogs in showMessageTTLDialog and showMessageBORDialog.
     */
    val currentExpiration: Long
        get() = CoreUtils.getAdjustedTTL(selrofenConvo!!.ttl, SelrofenConfig.maxEnvelopeTTL)

    val currentBor: Long
        get() = CoreUtils.getAdjustedTTL(selrofenConvo!!.burnOnRead, SelrofenConfig.maxBurnOnReadTTL)

    /**
     * If the repository has no conversation for vGroupID, the view is finished and convoUser stays
     * null.
     */
    fun setupSelrofenConvo() {
        selrofenConvo = convoRepository[vGroupID]
        if (selrofenConvo == null) {
            view.finish()
            return
        }
        setConvoUser()
    }

    private fun setConvoUser() {
        convoUser = selrofenConvo!!.oneToOneUser.user
        // An empty alias finishes the view, but convoUser keeps the user already assigned. The
        // three refreshes below run only for users with an alias.
        if (TextUtils.isEmpty(convoUser!!.userAlias)) {
            view.finish()
            return
        }
        view.refreshUserInfo(convoUser)
        view.refreshTTLInfo(currentExpiration, currentBor)
        view.setupDeleteButton()
    }

    fun onStart() {
        // Registering here makes the @Subscribe handlers below receive events until onStop.
        App.subscribe(this)
        callStartHelper.attachListener(view)
        bag = CompositeDisposable()
        bag.add(RefreshUserProfileService.userProfileEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event ->
                    if (event == convoUser!!.serverIdHash) {
                        convoUser!!.refreshFromDB()
                        view.refreshUserInfo(convoUser)
                    }
                }, Timber::e))
    }

    /**
     * Mirrors onStart. Disposing bag ends the profile subscription.
     */
    fun onStop() {
        callStartHelper.detachListener()
        App.unsubscribe(this)
        bag.dispose()
    }

    fun onResume() {
        // The conversation is looked up again by its own vGroupID. If it is gone, selrofenConvo
        // becomes null and nothing is refreshed.
        selrofenConvo = convoRepository[selrofenConvo!!.vGroupID]
        selrofenConvo?.let {
            convoUser = selrofenConvo!!.oneToOneUser.user
            convoUser?.let {
                view.refreshUserInfo(it)
            }
            // TTL info is refreshed even when the conversation has no user.
            view.refreshTTLInfo(currentExpiration, currentBor)
        }
    }

    fun onBlockButtonClicked() {
        view.showBlockUserDialog(convoUser!!.isBlocked)
    }

    fun toggleBlockUser() {
        // Starring and blocking are kept exclusive, so any star is cleared first, whichever way
        // the toggle goes.
        if (convoUser!!.getIsStarred()) {
            convoUser!!.setIsStarred(false)
        }
        // A bot always ends up unblocked. Otherwise the flag flips: blocked becomes unblocked, and
        // unblocked becomes blocked.
        val blockUser = !convoUser!!.isBlocked && !convoUser!!.isBot
        convoUser!!.isBlocked = blockUser
        convoUser!!.save()
        // With no active session, or a session with no contactManager, the user is still saved but
        // no backup is posted.
        val session = SelrofenSession.getActiveSession()
        if (session != null) {
            val contactManager = session.contactManager
            contactManager?.postBackupIfNeeded()
        }
        view.refreshUserInfo(convoUser)
    }

    fun onFavoriteIconClicked() {
        // The block is cleared before the star flips, which keeps starred and blocked from both
        // being set.
        if (convoUser!!.isBlocked) {
            convoUser!!.isBlocked = false
        }
        convoUser!!.setIsStarred(!convoUser!!.getIsStarred())
        convoUser!!.save()
        val session = SelrofenSession.getActiveSession()
        if (session != null) {
            val contactManager = session.contactManager
            contactManager?.postBackupIfNeeded()
        }
        view.refreshUserInfo(convoUser)
    }

    fun onSecurityVerificationButtonClicked() {
        view.launchVerification(convoUser)
    }

    /**
     * Shared by both timer updates: it stamps the app clock time, writes the conversation through
     * add, and then uploads a conversation backup.
     */
    private fun updateConvo() {
        selrofenConvo!!.lastUpdateTimestamp = App.appContext.appClock.currentTime
        convoRepository.add(selrofenConvo!!)
        SetConvoBackupService.uploadConvoBackup(context)
    }

    fun setCustomName(customName: String) {
        // Storing null when the name is empty or equals userName or userAlias avoids a redundant
        // override. For example, entering the current userName clears customName.
        if (TextUtils.isEmpty(customName) || customName == convoUser!!.userName || customName == convoUser!!.userAlias)
            convoUser!!.customName = null
        else
            convoUser!!.customName = customName
        convoUser!!.save()
        val session = SelrofenSession.getActiveSession()
        if (session != null) {
            val contactManager = session.contactManager
            contactManager?.postBackupIfNeeded()
        }
        view.refreshUserInfo(convoUser)
    }

    fun showMessageTTLDialog() {
        view.showMessageTTLDialog(selrofenConvo!!.ttl)
    }

    fun showMessageBORDialog() {
        view.showMessageBORDialog(selrofenConvo!!.burnOnRead)
    }

    /**
     * CUSTOM_TIMER opens the custom dialog, and an unchanged value is ignored. With burn-on-read
     * 300, a TTL of 300 is rejected and 600 is saved. With burn-on-read 0, any TTL is saved.
     */
    fun ttlMessageTimerSelected(selectedTTL: Long) {
        if (selectedTTL == CUSTOM_TIMER) {
            view.showCustomTTLDialog()
            return
        }
        if (selectedTTL == selrofenConvo!!.ttl) {
            return
        }
        val convoBOR = selrofenConvo!!.burnOnRead
        if (convoBOR > 0 && selectedTTL <= convoBOR) {
            view.showInvalidTTLDialog()
        } else {
            updateConvoTTL(selectedTTL)
        }
    }

    /**
     * Zero is always accepted. A value is rejected only when TTL is positive and the value is at
     * least TTL. For example, with ttl 600, a value of 600 is invalid and 300 is saved.
     */
    fun borMessageTimerSelected(selectedBOR: Long) {
        if (selectedBOR == CUSTOM_TIMER) {
            view.showCustomBORDialog()
            return
        }
        if (selectedBOR == selrofenConvo!!.burnOnRead) {
            return
        }
        val ttlTimer = selrofenConvo!!.ttl
        if (ttlTimer > 0 && selectedBOR != 0L && selectedBOR >= ttlTimer) {
            view.showInvalidBORDialog()
        } else {
            updateConvoBOR(selectedBOR)
        }
    }

    /**
     * Stores the value without the checks in borMessageTimerSelected. The view shows the new
     * timers before the conversation is persisted.
     */
    fun updateConvoBOR(selectedBOR: Long) {
        selrofenConvo!!.burnOnRead = selectedBOR
        view.refreshTTLInfo(currentExpiration, currentBor)
        updateConvo()
    }

    /**
     * Like updateConvoBOR, this skips the checks in ttlMessageTimerSelected.
     */
    fun updateConvoTTL(selectedTTL: Long) {
        selrofenConvo!!.ttl = selectedTTL
        view.refreshTTLInfo(currentExpiration, currentBor)
        updateConvo()
    }

    fun askToDeletePrivateChat() {
        view.askToDeletePrivateChat(selrofenConvo!!.vGroupID)
    }

    /*
     * Only refreshes the user info fields when the profile info has actually changed
     */
    fun onProfileDialogDismissed(hasChanged : Boolean) {
        if(hasChanged) {
            view.refreshUserInfo(convoUser)
            view.updateToolbarInfo(convoUser)
        }
    }

    @Subscribe
    fun onConvoMessageReceived(event: MessageDownloadManager.Event) {
        // Failed downloads and messages for other conversations are ignored. Without
        // ThreadMode.MAIN, this runs on the thread that posted the event.
        if (event.success && event.message != null && event.message!!.getVGroupId() == selrofenConvo!!.vGroupID) {
            selrofenConvo = convoRepository[selrofenConvo!!.vGroupID]
            view.refreshTTLInfo(currentExpiration, currentBor)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSecureRoomServiceEvent(event: SecureRoomManager.Event) {
        // Progress is dismissed for every room event, whatever its outcome or operation. Only a
        // successful DELETE_ROOM leaves the screen.
        view.dismissProgress()
        if (event.success && event.roomOperation.operation == SecureRoomManager.Operation.DELETE_ROOM) {
            SelrofenEnterpriseUtil.privateChatDeletedMessageAndGoToDashboard(context)
        }
    }


    @Subscribe
    fun onAppConfigChanged(event: SelrofenConfig.Event) {
        // The limits and adjusted values read SelrofenConfig, so the TTL info is recomputed along
        // with the user display.
        if(event.success) {
            view.refreshUserInfo(convoUser)
            view.updateToolbarInfo(convoUser)
            view.refreshTTLInfo(currentExpiration, currentBor)
        }
    }

    @Subscribe
    fun onContactBackupEvent(event: SelrofenContactMan.ContactBackupEvent) {
        // Unlike the other handlers, this one refreshes without checking for success.
        Timber.d("Received Contact backup event")
        view.refreshUserInfo(convoUser)
        view.updateToolbarInfo(convoUser)
    }

    fun onToolbarStateChanged(expanded: Boolean) {
        // The expanded flag is only logged. The toolbar gets the same user either way.
        Timber.d("Toolbar changed state: Expanded = $expanded")
        view.updateToolbarInfo(convoUser)
    }

    fun initiateCall() {
        // The result reaches the view through the listener attached in onStart.
        Timber.d("Trying to start a call from private chat info fragment")
        callStartHelper.initiateCall()
    }

    companion object {
        /**
         * A sentinel that the timer selection methods treat as "open the custom dialog" rather
         * than as a timer value.
         */
        const val CUSTOM_TIMER = -1L
    }
}
