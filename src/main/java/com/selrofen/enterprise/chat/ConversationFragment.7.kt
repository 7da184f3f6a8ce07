package com.selrofen.enterprise.chat

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvoUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.chatblocker.ChatBlockerUpdate
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.mentions.MentionsAdapter
import com.selrofen.enterprise.chat.mentions.UserMention
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.chat.rooms.RoomHistoryActivity
import com.selrofen.enterprise.chat.rooms.RoomHistoryFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.customviews.MessageInputEditText
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.util.setDefaultAnimation
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.views.InactiveUserBannerStyle
import com.selrofen.enterprise.views.NetworkConnectingBannerStyle
import com.selrofen.enterprise.views.NoInternetConnectionBanner
import com.selrofen.enterprise.views.NoRecoverableInternetConnectionBanner
import com.selrofen.enterprise.views.SecurityRiskModeratorBannerStyle
import com.selrofen.enterprise.views.SecurityRiskNonModeratorBannerStyle
import com.selrofen.enterprise.views.UnverifiedUserBannerStyle
import com.selrofen.enterprise.views.UserStatusBannerStyle
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
        ConversationPresenter.ConversationView,
        SuggestionsVisibilityManager,
        QueryTokenReceiver,
        MentionClickListener,
        AudioPlayer.AudioPlayerListener,
        CoachmarksHelper,
        UserProfileDialogFragment.UserProfileHandler,
        AddRoomMembersFragment.OnContactsSelectedListener {

    lateinit var convoPresenter: ConversationPresenter
    private var newConvo = false

    var guardChatBlockerNeedRefresh = false

    private var vGroupID: String? = null

    override fun onQueryReceived(queryToken: QueryToken): List<String> {
        // With no mention list, the suggestion view is left as it was and no buckets are returned.
        val mentionsList = convoPresenter.generateMentionList() ?: return arrayListOf()

            Timber.d("Displaying mention suggestions for query: $queryToken isBotCommand: ${!queryToken.isExplicit}")
            // A non-explicit token is treated as a bot command, so it only suggests bots. An
            // explicit one only suggests non-bot users.
            val suggestions: List<UserMention> = if (queryToken.isExplicit) {
                    UserMention.getSuggestions(mentionsList.filter { !it.isBot }, queryToken, "@")
                } else {
                    UserMention.getSuggestions(mentionsList.filter { it.isBot }, queryToken, "@")
                }

            // substringAfter returns the whole string when it contains no "@".
            val searchTerm = queryToken.tokenString.substringAfter("@")

            view!!.findViewById<RecyclerView>(R.id.mentionsList).swapAdapter(MentionsAdapter(requireContext(), suggestions, this).apply {
                this.searchTerm = searchTerm
            }, true)
            displaySuggestions(suggestions.isNotEmpty())

        // Spyglass uses the returned bucket names to match this query with its results.
        return arrayListOf("contacts")
    }

    override fun onMentionClicked(userMention: UserMention) {
        Timber.d("Mention clicked: ${userMention.alias}")
        view!!.findViewById<MessageInputEditText>(R.id.messageInput).insertMention(userMention)
        // Swap in an empty adapter after inserting, so stale suggestions are cleared.
        view!!.findViewById<RecyclerView>(R.id.mentionsList).swapAdapter(MentionsAdapter(requireContext(), arrayListOf(), this), true)
        displaySuggestions(false)
        view!!.findViewById<MessageInputEditText>(R.id.messageInput).requestFocus()
    }

    /**
     * Banners
     */

    override fun showUserStatusChangedBanner() {
        view?.post {
            bannerManager.showBanner(UserStatusBannerStyle(requireContext()))
        }
    }

    override fun showSecurityRiskModeratorBanner(vgroupID: String, isInactiveBanner: Boolean) {
        view?.post {
            bannerManager.showBanner(SecurityRiskModeratorBannerStyle(requireContext(), vgroupID, isInactiveBanner))
        }
    }

    override fun showSecurityRiskNonModeratorBanner(vgroupID: String, isInactiveBanner: Boolean) {
        view?.post {
            bannerManager.showBanner(SecurityRiskNonModeratorBannerStyle(requireContext(), vgroupID, isInactiveBanner))
        }
    }

    override fun showUnverifiedUserBanner(user: SelrofenUserInterface, convo: SelrofenConvoInterface) {
        view?.post {
            bannerManager.showBanner(UnverifiedUserBannerStyle(requireContext(), user, convo, fragmentManager))
        }
    }

    override fun dismissUnverifiedBanner() {
        bannerManager.hideBanner { it is UnverifiedUserBannerStyle }
    }

    override fun showInactiveUserBanner(user: SelrofenUserInterface, convo: SelrofenConvoInterface) {
        view?.post {
            // The posted block may run after the fragment is detached. requireContext would then
            // throw, so it bails out instead.
            if (context == null) return@post
            bannerManager.showBanner(InactiveUserBannerStyle(requireContext(), user))
        }
    }

    override fun dismissInactiveBanner() {
        bannerManager.hideBanner { it is InactiveUserBannerStyle }
    }

    override fun showConnectingStatusBanner() {
        view?.post {
            // Same detach guard as above: without an activity there is nothing to show the banner
            // in.
            val activity = activity ?: return@post
            bannerManager.showIfNotShown(NetworkConnectingBannerStyle(activity))
        }
    }

    override fun showOfflineStatusBanner(recoverable: Boolean) {
        view?.post {
            val activity = activity ?: return@post
            bannerManager.showIfNotShown(if (recoverable) NoInternetConnectionBanner(activity) else NoRecoverableInternetConnectionBanner(activity))
        }
    }

    override fun dismissNetworkStatusBanner() {
        view?.post {
            bannerManager.hideBannerIfMatchesStyle(NetworkConnectingBannerStyle::class.java, NoInternetConnectionBanner::class.java, NoRecoverableInternetConnectionBanner::class.java)
        }
    }

    override fun showCallInProgressBanner(show: Boolean, eventID: String?) {
        Timber.i("Showing call in progress banner with eventID: $eventID")
        view!!.findViewById<View>(R.id.callInProgressBanner).setVisible(show)
        if (show) {
            // eventID must not be null whenever show is true, or the click will throw.
            view!!.findViewById<View>(R.id.callInProgressBanner).setOnClickListener { routeToOngoingCallScreen(getVGroupID(), eventID!!) }
        } else {
            view!!.findViewById<View>(R.id.callInProgressBanner).setOnClickListener(null)
        }
    }

    override fun showAddModeratorsBanner(show: Boolean) {
        // The banner only appears for a new conversation. Ignore clears newConvo, so later calls
        // keep it hidden.
        if(!newConvo || !show){
            view!!.findViewById<View>(R.id.addModeratorsBanner).setVisible(false)
            view!!.findViewById<View>(R.id.addModeratorsBanner).setOnClickListener(null)
        } else{
            view!!.findViewById<View>(R.id.addModeratorsBanner).setVisible(true)
            view!!.findViewById<View>(R.id.addModeratorsBanner).setOnClickListener { presenter.addModerators() }
            view!!.findViewById<TextView>(R.id.ignoreButton).setOnClickListener {
                newConvo = false
                showAddModeratorsBanner(false)
            }
        }
    }

    /**
     * Add Room Members
     */
    override fun addModerators(vGroupID: String, userIds: ArrayList<String>) {

        if (!isTablet) {
            val frag: Fragment
            frag = AddRoomMembersFragment.addRoomModeratorsInstance(
                    requireContext(),
                    vGroupID,
                    userIds
            )

            // Sets this fragment as the picker's target so it can report the selection back here.
            frag.setTargetFragment(this, 0)

            val viewId = (view?.parent as? View)?.id

            // The picker is added to this fragment's parent container. Without a parent view there
            // is no container id.
            if (viewId == null) {
                Timber.i("Failed to go to ${frag.javaClass.simpleName}")
                return
            }

            fragmentManager?.beginTransaction()?.let {
                it.setDefaultAnimation(isTablet)
                it.add(viewId, frag, frag.javaClass.simpleName)
                it.addToBackStack(frag.javaClass.simpleName)
                it.commit()
            }
        } else {
            // On tablets, show it in the sidebar.
            val sidebar = AddRoomMembersFragment
                    .addRoomModeratorsInstance(
                            requireContext(),
                            vGroupID,
                            userIds
                    )
            loadSidebarFragment(sidebar, true)
        }
    }

    override fun onModeratorsSelected(selectedModerators: ArrayList<SelrofenConvoUser>) {
        if (!isTablet) {
            // Popping with a null name and INCLUSIVE clears the whole back stack, not just the
            // picker.
            fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            closeSideBar()
        }

        // An empty selection only closes the picker.
        if (selectedModerators.isNotEmpty()) {
            showProgressDialog()

            // The presenter call runs off the main thread, after the progress dialog is already
            // up.
            Thread {
                presenter.onSelectedModeratorList(selectedModerators)
            }.start()
        }
    }

    /**
     * Room history
     */
    override fun showRoomHistory(messageID: String) {
        if (!isTablet) {
            // Normal flow, just launch the activity.
            RoomHistoryActivity.startActivity(requireActivity(), vGroupID, messageID)
            activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
        } else {
            val sidebar = RoomHistoryFragment.newInstance(vGroupID, messageID)
            loadSidebarFragment(sidebar, true)
        }
    }

    /**
     *  Chat blocker updates are queued and handled in batches. The running flag makes sure only one pass
     *  works through the queue at a time; updates that arrive meanwhile are ignored by this call and stay
     *  in the queue for the next pass.
     */
    private var currentGuardChatList = ArrayList<ChatBlockerUpdate>()
    private val guardChatBlockerRunning = AtomicBoolean()
    private val guardChatBlockerQueue = ConcurrentLinkedQueue<ChatBlockerUpdate>()

    private fun processChatBlockerUpdate() {
        // While the fragment is not resumed and attached, updates stay queued and nothing is
        // animated.
        if (isResumed && isAdded && !isDetached && !isRemoving) {
            // Setup a mutable list so we can go through the update and modify the list and push that list to be displayed
            if (!guardChatBlockerRunning.compareAndSet(false, true)) {
                Timber.d("Ignoring update since we already animating ")
                return
            }

            // Work on a copy so currentGuardChatList keeps the displayed items until the new list
            // is committed below.
            val newItems = ArrayList(currentGuardChatList)
            var dismissFromButton = false
            var isUpdate = false
            var hasUpdates = false
            do {
                // When the queue is empty, poll returns null and continue jumps to the while
                // check, which ends the loop. An update can land between the isEmpty check and the
                // end of the pass; it stays queued for the next call.
                val update = guardChatBlockerQueue.poll() ?: continue

                val matchedItem = newItems.find { item -> item.id == update.id }
                // An update that hides an id not in the list, or that re-shows an item with the
                // same title and message, changes nothing.
                if (matchedItem != null && !update.showing) {
                    // Remove the item
                    newItems.remove(matchedItem)
                    // Remember whether any removal came from a button press. It only counts if the
                    // list ends up empty.
                    dismissFromButton = dismissFromButton || update.dismissedFromButtonClicked
                    hasUpdates = true
                } else if (matchedItem == null && update.showing) {
                    newItems.add(update)
                    hasUpdates = true
                } else if (matchedItem != null && update.showing) {
                    if (matchedItem.title != update.title || matchedItem.message != update.message) { // we have an update
                        // swap out items
                        newItems.remove(matchedItem)
                        newItems.add(update)
                        isUpdate = true
                    }
                }
            } while (!guardChatBlockerQueue.isEmpty())

            // guardChatBlockerNeedRefresh forces a redisplay even when the queue brought no
            // changes.
            if (guardChatBlockerNeedRefresh || hasUpdates || isUpdate) {
                if (newItems.size > 1) {
                    // sort it
                    newItems.sortBy { it.id }
                }
                currentGuardChatList = newItems
                guardChatBlockerNeedRefresh = false

                // Added or removed items hide the blocker first, then show it again in the hide
                // callback if anything remains. Title or message changes alone go straight to
                // show.
                if (hasUpdates || newItems.isEmpty()) {
                    processHideChatBlocker(dismissFromButton && newItems.isEmpty()) {
                        if (newItems.isNotEmpty()) {
                            processShowChatBlocker()
                        }
                    }
                } else {
                    processShowChatBlocker()
                }
            } else {
                // Nothing to display, so release the flag here. On the hide and show paths above,
                // this method leaves it set.
                guardChatBlockerRunning.set(false)
            }
        } else {
            Timber.d("Ignoring animation since the screen isn't being shown.")
            guardChatBlockerRunning.set(false)
        }
    }
}
