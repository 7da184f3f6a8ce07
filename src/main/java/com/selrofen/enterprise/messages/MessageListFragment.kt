/*
 * An abstract fragment that shows a conversation's messages in a RecyclerView and turns user
 * actions on them into presenter calls. Subclasses supply the layout manager, the adapter and the
 * presenter. Lifecycle callbacks start, pause and stop the adapter, and while the fragment is
 * started a clock subscription redraws expiry state on the visible rows. Taps on a message or a
 * link preview open a popup option dialog; the fragment remembers which message that dialog
 * belongs to so it can refresh or dismiss it later. Search menu text is passed to the adapter,
 * scroll positions go to the presenter for read marking, and animations show the result of
 * reaction actions.
 */
package com.selrofen.enterprise.messages

import android.animation.Animator
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding4.widget.afterTextChangeEvents
import com.lanbetro.messaging.pending.PendingAction
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.chat.MessageListPresenter
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.errors.MessageErrorDetailActivity
import com.selrofen.enterprise.messages.model.FailState
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.runDelayedOnUiThread
import com.selrofen.enterprise.views.AdvancedRecyclerView
import com.selrofen.enterprise.views.AttachmentView
import com.selrofen.files.FileManager
import com.selrofen.proto.LinkProto
import com.selrofen.session.Session
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Generic over the view and presenter types, and also implements the view interface itself.
 * Subclasses must provide createLayoutManager, createAdapter and presenter. The layout manager and
 * adapter are built lazily on first access, which happens in onViewCreated.
 */
abstract class MessageListFragment<UI : MessageListPresenter.MessageListView, Presenter : MessageListPresenter<UI>> : ValidSessionFragment(), MessageListPresenter.MessageListView {

    companion object {
        /**
         * Sentinel for targetScrollPosition meaning no scroll target: every scroll event is
         * reported to the presenter. dismissMessageOptions also treats any id not above this value
         * as "dismiss whatever is open".
         */
        const val NO_TARGET = -1
        /**
         * Sentinel for a scroll target that is not yet known. Visible positions are never
         * negative, so this value is never inside the visible range and scroll reports stay
         * blocked until clearPendingTargetScrollPosition runs.
         */
        const val PENDING_TARGET = -2
    }

    /**
     * Called from the "reactions" option in the message dialog, with the message's vGroupID and
     * messageID.
     */
    abstract fun openMessageReactionList(vGroupId: String, messageId: String)

    protected var searchMenuItem: MenuItem? = null
    protected var searchView: SearchView? = null
    /**
     * Read once in onViewCreated; when true the list gets a divider decoration between rows.
     */
    protected open var searchMode: Boolean = false

    /**
     * Created in onStart and disposed in onStop, so clock ticks only redraw rows while the
     * fragment is started.
     */
    private var appClockListener: Disposable? = null
    /**
     * Holds the debounced search-text subscription made when the search menu expands;
     * handleSearchMenuCollapsed disposes it.
     */
    protected var searchDisposable: Disposable? = null


    /**
     * Id of the message whose option dialog is open, or null. The dialog's dismiss listener resets
     * it. onRefreshMessageOptions and dismissMessageOptions compare against it so they only act on
     * the dialog that matches.
     */
    private var smartOptionDialogId: Int? = null
    private var smartOptionDialog: SmartOptionDialogBuilder.Dialog? = null
    /**
     * Holds NO_TARGET, PENDING_TARGET or the adapter position a programmatic scroll is heading to.
     * The scroll listener reads it to decide whether to report positions.
     */
    private var targetScrollPosition: Int = NO_TARGET

    /**
     * Captured when the fragment is constructed. When it is null, view setup, adapter lifecycle
     * calls and file cleanup are all skipped.
     */
    val session: Session? = SelrofenSession.getActiveSession()
    /**
     * Also read once at construction. It is false when there is no session or the setting is
     * absent, and it lets findAndMarkMessageRead mark messages even while unread messages remain.
     */
    val autoUnlock: Boolean = SelrofenSession.getActiveSession()?.settings?.isUnlockMessagesEnabled ?: false

    val fileManager: FileManager by lazy { App.appContext.fileManager }
    /**
     * Built by the subclass factory on first access, so createLayoutManager must work by the time
     * onViewCreated runs.
     */
    val layoutManager: LinearLayoutManager by lazy { createLayoutManager() }
    val messageAdapter: MessageAdapter by lazy { createAdapter() }
    /**
     * A single listener instance, built lazily so it can refer to layoutManager and presenter.
     */
    private val scrollListener: RecyclerView.OnScrollListener by lazy { createScrollListener() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("Creating MessageListFragment")

        // Without this call the fragment's onCreateOptionsMenu is never invoked and the search
        // item does not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list is only set up when a session exists; otherwise the inflated layout is left
        // without a layout manager or adapter.
        session?.let { session ->
            val recyclerView = view.findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView)
            // Lets the layout manager prefetch 15 rows ahead when nested inside another scrolling
            // container.
            layoutManager.setInitialPrefetchItemCount(15)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = messageAdapter
            // Tells RecyclerView that adapter content changes do not change its own size, so it
            // can skip a relayout of itself on each change.
            recyclerView.setHasFixedSize(true)
            // Lets long-presses on list rows raise the fragment's context menu.
            registerForContextMenu(recyclerView)

            recyclerView.addOnScrollListener(scrollListener)

            if (searchMode) {
                recyclerView.addItemDecoration(DividerItemDecoration(ViewUtil.getDrawable(recyclerView.context, R.drawable.list_divider)))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        Timber.d("Creating message options menu")

        inflater.inflate(R.menu.menu_search, menu)

        val searchItem = menu.findItem(R.id.menu_search)

        searchItem?.icon?.let { icon ->
            icon.mutate()
            // mutate() gives this icon its own drawable state, so the colour filter does not tint
            // other users of the same drawable resource.
            icon.setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.header_p2), PorterDuff.Mode.SRC_ATOP)
        }

        // The search item's action view is cast to SearchView; initializeSearch attaches the
        // expand and query listeners to it.
        searchItem?.let { initializeSearch(it, it.actionView as SearchView) }

    }

    /**
     * Returns true when back was consumed by closing a full-screen attachment view. Otherwise it
     * defers to the base class.
     */
    override fun onBackPressed(): Boolean {
        // The attachment view is found by its "AttachmentView" tag anywhere under the window's
        // root view, not inside this fragment's own layout.
        val attachmentView = activity?.window?.decorView?.rootView?.findViewWithTag<AttachmentView>("AttachmentView")
        // check if the attachment view is on screen
        attachmentView?.let {
            val rootView = activity?.window?.decorView?.rootView as? ViewGroup
            // remove the attachment view
            rootView?.removeView(attachmentView)
            return true
        }
        return super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        session?.let {
            // Clock ticks are subscribed on the IO scheduler and handled on the main thread,
            // because handleAppClockTick touches the adapter and layout manager.
            appClockListener = App.appContext.appClock.subscribe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        handleAppClockTick()
                    }
            messageAdapter.start()
        }
    }

    override fun onPause() {
        super.onPause()
        session?.let {
            messageAdapter.pause()
        }
    }

    override fun onStop() {
        super.onStop()
        Timber.d("Stopping MessageListFragment")
        session?.let {
            appClockListener?.dispose()
            messageAdapter.stop()
        }

        // Runs even without a session, so an open option dialog never outlives the started state.
        dismissMessageOptions()
    }

    override fun onDestroy() {
        super.onDestroy()
        session?.let {
            Timber.i("Cleaning up decrypted files")
            // Runs only when a session exists. The false argument is passed through to the file
            // manager unchanged.
            fileManager.cleanupDecryptedFiles(false)
        }
    }

    // region Page Loading

    override fun onStartLoadingPage() {
        Timber.i("Started loading page")
        // Pairs with onEndLoadingPage, which hides the progress bar again.
        addLoadingItem()
    }

    override fun onEndLoadingPage(allPagesLoaded: Boolean) {
        Timber.i("Finished loading page. Loaded all pages: $allPagesLoaded")
        // After the last page, the adapter's page listener is swapped for a no-op so scrolling no
        // longer asks for pages. Otherwise the isLoadingPage flag is reset so the adapter may ask
        // for the next page.
        if (allPagesLoaded) {
            // Unsubscribe from further page requests
            Timber.d("Removing page listener")
            messageAdapter.onPageRequestedListener = {}
        } else {
            // Set the flag to allow for further page loads
            messageAdapter.isLoadingPage = false
        }

        removeLoadingItem()
    }

    /**
     * Builds the popup from the show flags in a fixed order: reactions, reaction list, star, pin,
     * resend, edit, reply, info, delete. Only the flagged options are added. The message id is
     * stored first so later refresh and dismiss calls can match this dialog.
     */
    override fun showMessageOptions(anchorView: View, message: MessageModel, showMessageInfo: Boolean, showStar: Boolean, showPin: Boolean, showEdit: Boolean, showReply: Boolean, showReactions: Boolean, showReactionsList: Boolean, showResend: Boolean, showRecall: Boolean, showDelete: Boolean, roomType: SelrofenConvo.RoomType) {
        Timber.d("Showing message options for ${message.id}: showStar $showStar, showPin $showPin, showReply: $showReply, showReact: $showReactions, showReactionsList $showReactionsList, showResend $showResend, showRecall $showRecall, showDelete $showDelete")
        smartOptionDialogId = message.id
        val builder = SmartOptionDialogBuilder()
        builder.setDismissListener {
            smartOptionDialogId = null
            smartOptionDialog = null
        }
        // Tints the anchor's icon with the accent colour while the popup is showing (isOnStart)
        // and back to primary_1 afterwards. It prefers the adaptiveIcon view and falls back to
        // addReactionImageView.
        builder.setPopupListener { anchor, isOnStart ->
            val color = if (isOnStart) {
                ViewUtil.getAttributeColor(anchor.context, R.attr.colorAccent)
            } else {
                ViewUtil.getAttributeColor(anchor.context, R.attr.primary_1)
            }
            val adaptiveIcon = anchor.findViewById<ImageView>(R.id.adaptiveIcon)
            if (adaptiveIcon != null) {
                adaptiveIcon.imageTintList = ColorStateList.valueOf(color)
                return@setPopupListener
            }
            anchor.findViewById<ImageView>(R.id.addReactionImageView)?.imageTintList =
                    ColorStateList.valueOf(color)
        }

        if (showReactions) {
            val myUserHash = SelrofenSession.getActiveSession()?.usernameHash
            val activity = activity!!
            // Each configured emoji becomes (emoji, whether the current user's username hash is
            // among its reacting users, whether that reaction is loading). For example, an emoji
            // nobody used yields (emoji, false, false), and one the user added that is still
            // pending yields (emoji, true, true).
            val reactionOptions = activity.resources.getStringArray(R.array.message_reaction_emojis).map { reaction ->
                val found = message.reactions.firstOrNull { it.identifier == reaction }
                val myUserReaction = found?.users?.let { users ->
                    users.isNotEmpty() && users.any { it.key == myUserHash }
                } == true
                return@map Triple(reaction, myUserReaction, found?.loading ?: false)
            }
            builder.addReactionsOption(reactionOptions) {
                // The chosen emoji goes to the presenter with the message's messageID, not its
                // numeric id.
                presenter.updateReaction(message.messageID, it)
            }
        }

        if (showReactionsList) {
            builder.addSimpleOption(R.drawable.ic_reaction_smile, R.string.button_reactions) {
                // Only opens the list while the fragment is attached to an activity.
                activity?.let {
                    openMessageReactionList(message.vGroupID, message.messageID)
                }
            }
        }

        if (showStar) {
            // Both the icon and the label follow the current starred state, so the same option
            // stars or unstars.
            builder.addSimpleOption(if (message.isStarred) R.drawable.ic_star_bubble_selected else R.drawable.ic_star_bubble_unselected, if (message.isStarred) R.string.button_unstar_message else R.string.button_star_message) {
                presenter.starMessage(message)
            }
        }

        if (showPin) {
            // Secure rooms get the "save to room" label; every other room type gets the
            // conversation label.
            val pinTextId = when (roomType) {
                SelrofenConvo.RoomType.SECURE_ROOM -> R.string.button_save_file_room
                else -> R.string.button_save_file_conversation
            }
            builder.addSimpleOption(R.drawable.ic_save_to_room, pinTextId) {
                presenter.saveFile(message)
            }
        }

        if (showResend) {
            builder.addSimpleOption(R.drawable.ic_resend_grey, R.string.button_resend_message) {
                presenter.resendMessage(message)
            }
        }

        if (showEdit) {
            builder.addSimpleOption(R.drawable.icon_small_edit, R.string.button_edit_message) {
                presenter.startEditing(message)
            }
        }

        if (showReply) {
            builder.addSimpleOption(R.drawable.ic_reply, R.string.button_reply_to_message) {
                presenter.startReplying(message)
            }
        }

        if (showMessageInfo) {
            builder.addSimpleOption(R.drawable.ic_error_outline_white_24dp, R.string.button_message_info) {
                // Suspended-account failures get a simple alert instead of the error detail
                // screen, which is opened with the message's numeric id.
                if (message.failState == FailState.SuspendedError) {
                    showAlertDialog("", getString(R.string.error_message_failed_due_suspension), true, getString(R.string.dialog_button_ok), DialogInterface.OnClickListener { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    })
                } else {
                    activity?.let { MessageErrorDetailActivity.start(it, message.id) }
                }
            }
        }

        // A single critical option covers both cases. When both flags are set, recall is chosen
        // over delete.
        if (showDelete || showRecall) {
            builder.addSimpleCriticalOption(R.drawable.ic_delete, R.string.button_delete) {
                if (showRecall) {
                    presenter.recallMessage(message)
                } else {
                    presenter.deleteMessage(message)
                }
            }
        }

        // The handle is kept so onRefreshMessageOptions and dismissMessageOptions can reach the
        // live dialog.
        smartOptionDialog = builder.show(activity!!, anchorView)
    }

    /**
     * Same pattern as showMessageOptions but for a link preview. Copy is always offered and save
     * only when showSaveLink is set. It shares the same dialog fields, so only one option dialog
     * is tracked at a time.
     */
    override fun showLinkPreviewOptions(anchorView: View,
                                        link: LinkProto.Link,
                                        linkImageMeta: LinkProto.LinkImageMeta?,
                                        message: MessageModel,
                                        showSaveLink: Boolean,
                                        roomType: SelrofenConvo.RoomType) {
        Timber.d("Showing link preview options for ${message.id}")
        smartOptionDialogId = message.id
        val builder = SmartOptionDialogBuilder()
        builder.setDismissListener {
            smartOptionDialogId = null
            smartOptionDialog = null
        }
        builder.setPopupListener { anchor, isOnStart ->
            val color =
                    if (isOnStart) {
                        ViewUtil.getAttributeColor(anchor.context, R.attr.colorAccent)
                    } else {
                        ViewUtil.getAttributeColor(anchor.context, R.attr.primary_1)
                    }
            anchor.findViewById<ImageView>(R.id.adaptiveIcon)?.imageTintList = ColorStateList.valueOf(color)
        }

        builder.addSimpleOption(R.drawable.copy_icon, R.string.button_copy_link) {
            presenter.copyLink(link.url)
        }

        if (showSaveLink) {
            val pinTextId = when (roomType) {
                SelrofenConvo.RoomType.SECURE_ROOM -> R.string.button_save_link_room
                else -> R.string.button_save_link_conversation
            }
            builder.addSimpleOption(R.drawable.ic_save_to_room, pinTextId) {
                presenter.saveLink(link, linkImageMeta, message)
            }
        }

        smartOptionDialog = builder.show(activity!!, anchorView)
    }

    override fun onRefreshMessageOptions(message: MessageModel) {
        // Only refreshes the dialog that belongs to this message. A refresh for any other id, or
        // with no open dialog, is ignored.
        if (smartOptionDialogId == null || smartOptionDialogId != message.id) {
            return
        }

        Timber.d("Refreshing message options for id: ${message.id}")
        smartOptionDialog?.let { dialog ->
            if (dialog.hasReactionOption()) {
                val myUserHash = SelrofenSession.getActiveSession()?.usernameHash
                val activity = activity!!
                val reactionOptions = activity.resources.getStringArray(R.array.message_reaction_emojis).map { reaction ->
                    val found = message.reactions.firstOrNull { it.identifier == reaction }
                    val myUserReaction = found?.users?.let { users ->
                        users.isNotEmpty() && users.any { it.key == myUserHash }
                    } == true

                    return@map Triple(reaction, myUserReaction, found?.loading ?: false)
                }
                smartOptionDialog?.refreshReactionsOption(reactionOptions)
            }
        }
    }

    override fun dismissMessageOptions(id: Int?) {
        Timber.d("Dismissing message options for id: $id")
        // A null id or one not above NO_TARGET dismisses unconditionally. Any other id dismisses
        // only its own dialog: with a dialog open for id 7, dismissMessageOptions(9) returns early
        // and dismissMessageOptions(7) closes it.
        if (id != null && id > NO_TARGET && smartOptionDialogId != id) {
            return
        }

        smartOptionDialog?.dismiss()
    }

    override fun navigateToUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        activity?.let {
            // The view intent is only started when some installed activity can handle it;
            // otherwise nothing happens.
            if (intent.resolveActivity(it.packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    // endregion

    // region Search

    private fun initializeSearch(searchItem: MenuItem, searchView: SearchView) {
        // Stored so subclasses can reach the search item and view later.
        this.searchMenuItem = searchItem
        this.searchView = searchView


        (searchView.findViewById<View>(R.id.search_bar) as? LinearLayout)?.layoutTransition = LayoutTransition()

        // Without this the SearchView caps its expanded width and would not fill the toolbar.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.queryHint = getString(R.string.conversation_search_hint)
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                handleSearchMenuExpanded(searchItem, searchView)
                // Returning true allows the expand or collapse to proceed after the handler runs.
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                handleSearchMenuCollapsed(searchItem, searchView)
                return true
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting only hides the keyboard by clearing focus. Returning false leaves the
                // SearchView's default submit handling in place.
                searchView.clearFocus()
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Every keystroke is also forwarded immediately to onQueryChange, which does
                // nothing unless a subclass overrides it. The debounced path in
                // handleSearchMenuExpanded is separate from this one.
                onQueryChange(newText)
                return false
            }
        })
    }

    /**
     * Hook for subclasses that need the raw, undebounced query text.
     */
    protected open fun onQueryChange(newText: String?) {}

    protected open fun handleSearchMenuExpanded(searchItem: MenuItem, searchView: SearchView) {

        (searchView.findViewById<View>(R.id.search_src_text) as? EditText)?.let {
            // Text changes are debounced by 200 ms before reaching handleSearchEntered on the main
            // thread. Typing "abc" with under 200 ms between keys produces a single call with
            // "abc".
            searchDisposable =
                    it.afterTextChangeEvents()
                            .debounce(200, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                val newText = it.view.text.toString()
                                handleSearchEntered(newText)
                            }
        }

        // hide menu options other than the search item
        menu?.let { menu ->
            for (i in 0 until menu.size()) {
                val menuItem = menu.getItem(i)
                if (searchItem.itemId != menuItem.itemId) {
                    menuItem.isVisible = false
                }
            }
        }

    }


    protected open fun handleSearchEntered(searchTerm: String) {
        // The adapter's searchTerm drives what the list shows for the query.
        messageAdapter.searchTerm = searchTerm
    }

    protected open fun handleSearchMenuCollapsed(searchItem: MenuItem, searchView: SearchView) {
        // An empty term returns the adapter to its normal listing before the text subscription is
        // disposed.
        messageAdapter.searchTerm = ""
        searchDisposable?.dispose()

        // show previously hidden menu options
        menu?.let { menu ->
            for (i in 0 until menu.size()) {
                val menuItem = menu.getItem(i)
                if (searchItem.itemId != menuItem.itemId) {
                    menuItem.isVisible = true
                }
            }
        }
    }

    // endregion

    protected open fun handleAppClockTick() {
        // With no rows there is nothing to redraw, and the visible range would not be meaningful.
        if (messageAdapter.itemCount == 0) {
            return
        }

        try {
            val start: Int
            val end: Int

            // With at most 10 items, every row is refreshed. Otherwise only the visible window is,
            // e.g. first visible 40 and last visible 47 gives notifyItemRangeChanged(40, 8). The
            // EXPIRATION payload lets the adapter do a partial rebind instead of a full one.
            if (messageAdapter.itemCount <= 10) {
                start = 0
                end = messageAdapter.itemCount
            } else {
                start = layoutManager.findFirstVisibleItemPosition()
                end = layoutManager.findLastVisibleItemPosition() + 1
            }
            messageAdapter.notifyItemRangeChanged(start, (end - start), listOf(MessagePartialUpdate.EXPIRATION))
        } catch (e: Exception) {

        }
    }

    /**
     * Needs the fragment's view, because it uses view!!; it must only be called between
     * onViewCreated and onDestroyView.
     */
    open fun addLoadingItem() {
        Timber.i("Showing progress bar")
        if (view!!.findViewById<ProgressBar>(R.id.progressBar).visibility != View.VISIBLE) {
            view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }
    }

    open fun removeLoadingItem() {
        Timber.i("Hiding progress bar")
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the list does not
        // shift when it hides.
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
    }

    // region Scrolling

    private fun createScrollListener(): RecyclerView.OnScrollListener {
        // Scroll positions are reported to the presenter, which drives read marking. While a
        // target is set, reports are held back until the target row is on screen. For example,
        // with target 30, a visible range of 10..20 reports nothing, while 25..32 reports 25 and
        // clears the target.
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val bottomPosition = layoutManager.findLastVisibleItemPosition()
                val topPosition = layoutManager.findFirstVisibleItemPosition()
                if (targetScrollPosition != NO_TARGET) {
                    // wait until the target is smooth scrolled to otherwise mark the room
                    // as read if scrolling to the bottom.
                    if (targetScrollPosition in topPosition..bottomPosition) {
                        presenter.onMessageListScrolled(topPosition)
                        if (targetScrollPosition != NO_TARGET) {
                            Timber.d("Clearing pending target scroll position since target is being shown")
                            targetScrollPosition = NO_TARGET
                        }
                    }

                } else {
                    presenter.onMessageListScrolled(topPosition)
                }
            }
        }
    }

    /**
     * Blocks scroll reports until clearPendingTargetScrollPosition, for when a scroll target will
     * be decided later.
     */
    protected fun setPendingTargetScrollPosition() {
        Timber.d("Setting pending target scroll position to PENDING_TARGET")
        targetScrollPosition = PENDING_TARGET
    }

    /**
     * Has no effect unless the target is PENDING_TARGET, so a real position target set by a scroll
     * call is left alone. When it does clear, it reports the current top position at once so the
     * presenter catches up.
     */
    protected fun clearPendingTargetScrollPosition() {
        if (targetScrollPosition == PENDING_TARGET) {
            Timber.d("Clearing pending target scroll position and emitting current position")
            presenter.onMessageListScrolled(layoutManager.findFirstVisibleItemPosition())
            targetScrollPosition = NO_TARGET
        }
    }

    /**
     * The target is set before scrolling starts, so the intermediate onScrolled events during the
     * smooth scroll are not reported.
     */
    protected fun smoothScrollToPosition(position: Int) {
        Timber.d("Setting pending target scroll position to $position")
        targetScrollPosition = position
        view!!.findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView).smoothScrollToPosition(position)
    }

    /**
     * Jumps straight to a position. With centerOffset the row's top is placed half the list height
     * down, so a 1000 px tall list gives an offset of 500. The target is set first, as in
     * smoothScrollToPosition.
     */
    protected fun directScrollToPosition(position: Int, centerOffset: Boolean) {
        Timber.d("Setting pending target scroll position to $position")
        targetScrollPosition = position
        val offset = if (centerOffset) {
            layoutManager.height / 2
        } else {
            0
        }
        layoutManager.scrollToPositionWithOffset(position, offset)
    }

    override fun findAndMarkMessageRead(newestViewedMessagePosition: Int) {
        // do a sanity check before using the position to make sure we have only valid items
        val adapterCount = messageAdapter.data.size

        // if the position is out of range, log it and skip marking
        if (newestViewedMessagePosition < 0 || newestViewedMessagePosition >= adapterCount) {
            Timber.e("Unable to mark message as read. Newest position: $newestViewedMessagePosition, adapter size: $adapterCount, adapter count: ${messageAdapter.itemCount}")
            return
        }

        // Marking happens only when autoUnlock is on or no MessageModel in the adapter is still
        // unread.
        val hasUnreadMessages = messageAdapter.data.any { it is MessageModel && it.readState == ReadState.UNREAD }
        if (autoUnlock || !hasUnreadMessages) {
            // Takes the items from the given position to the end and marks the first MessageModel
            // among them. For data [header, A, B] and position 0, A is marked. Non-message rows at
            // the position are skipped.
            val previousMessages = messageAdapter.data.subList(newestViewedMessagePosition, messageAdapter.data.size)
            val readMessage = previousMessages.firstOrNull { item -> item is MessageModel } as? MessageModel
            readMessage?.let {
                Timber.d("Marking Message Read: $newestViewedMessagePosition - ${it.messageID}")
                presenter.readMessage(it)
            }
        }
    }

    // endregion
    override fun animatePendingActionResult(messageID: String, actionType: PendingAction.ActionType, targetId: String?, success: Boolean) {
        // Returns without doing anything when there is no activity or the fragment is not added,
        // or it is detached, because the animations look up views in the fragment's view.
        activity?.let {
            if (!isAdded || isDetached) {
                return@let
            }

            // A successful add only needs a refresh. A successful remove pulses the chip before
            // refreshing, and either failure shakes the count. The reaction cases need a non-null
            // targetId, and every other action type just refreshes the message.
            when (actionType) {
                PendingAction.ActionType.ADD_REACTION -> {
                    if (success) {
                        presenter.refreshMessage(messageID)
                    } else {
                        animateReactionFailed(messageID, targetId!!)
                    }
                }
                PendingAction.ActionType.REMOVE_REACTION -> {
                    if (success) {
                        animateReactionRemoved(messageID, targetId!!)
                    } else {
                        animateReactionFailed(messageID, targetId!!)
                    }
                }
                else -> presenter.refreshMessage(messageID)
            }
        }
    }

    private fun animateReactionRemoved(messageId: String, reactionId: String) {
        // Reaction chips are tagged "messageId::reactionId", which is how a single chip is found
        // inside the list.
        val tagToFind = "$messageId::$reactionId"
        val reactionView = view!!.findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView).findViewWithTag<ViewGroup>(tagToFind)
        val adaptiveIcon = reactionView?.findViewById<TextView>(R.id.reactionIcon)
        val countText = reactionView?.findViewById<TextView>(R.id.countText)
        val loadingView = reactionView?.findViewById<View>(R.id.loadingView)

        // A count that is missing or not a positive integer (for example "" gives 0) makes the
        // code skip the animation and just refresh, as does any missing child view.
        val countNum = countText?.text?.toString()?.toIntOrNull() ?: 0
        if (countNum <= 0 || reactionView == null || adaptiveIcon == null || countText == null || loadingView == null) {
            presenter.refreshMessage(messageId)
            return
        }

        // Scales the icon to 0.85 and back: 250 ms each way with REVERSE and one repeat, 500 ms in
        // all.
        val reactionAnim = ObjectAnimator.ofPropertyValuesHolder(adaptiveIcon,
                PropertyValuesHolder.ofFloat("scaleX", 0.85f),
                PropertyValuesHolder.ofFloat("scaleY", 0.85f))

        reactionAnim.duration = 250
        reactionAnim.repeatMode = ObjectAnimator.REVERSE
        reactionAnim.repeatCount = 1

        reactionAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // Both end and cancel re-enable the chip and refresh, so the message is redrawn even
            // if the animation is interrupted.
            override fun onAnimationEnd(animation: Animator?) {
                Timber.d("Ending Message Reaction Removed animation for: $messageId on $reactionId")
                reactionView.isEnabled = true
                presenter.refreshMessage(messageId)
            }

            override fun onAnimationCancel(animation: Animator?) {
                Timber.d("Canceling Message Reaction Removed animation for: $messageId on $reactionId")
                reactionView.isEnabled = true
                presenter.refreshMessage(messageId)
            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })

        // The chip is disabled for the length of the animation so it cannot be tapped again while
        // it plays.
        reactionView.isEnabled = false

        adaptiveIcon.clearAnimation()
        countText.clearAnimation()

        countText.visibility = View.VISIBLE
        // Swaps the loading spinner back to the count before animating.
        loadingView.visibility = View.GONE

        Timber.d("Starting Message Reaction Removed animation for: $messageId on $reactionId")
        reactionAnim.start()
    }

    /**
     * Shows a failed reaction by bouncing the chip's count back into place in the error colour,
     * then refreshing the message. It falls back to a plain refresh when the chip or any of its
     * child views cannot be found.
     */
    private fun animateReactionFailed(messageId: String, reactionId: String) {
        val tagToFind = "$messageId::$reactionId"
        val reactionView = view!!.findViewById<AdvancedRecyclerView>(R.id.messageRecyclerView).findViewWithTag<ViewGroup>(tagToFind)
        val adaptiveIcon = reactionView?.findViewById<TextView>(R.id.reactionIcon)
        val countText = reactionView?.findViewById<TextView>(R.id.countText)
        val loadingView = reactionView?.findViewById<View>(R.id.loadingView)

        if (reactionView == null || adaptiveIcon == null || countText == null || loadingView == null) {
            presenter.refreshMessage(messageId)
            return
        }

        // Spring property over translationY; a null target reads as 0 and writes are ignored.
        val propY = object : FloatPropertyCompat<TextView>("translationY") {
            override fun getValue(`object`: TextView?): Float {
                return `object`?.translationY ?: 0f
            }

            override fun setValue(`object`: TextView?, value: Float) {
                `object`?.translationY = value
            }
        }

        // Springs translationY to 0. Stiffness 1500 with a damping ratio of 0.2 makes the count
        // overshoot and bounce a few times before it settles.
        val countAnim = SpringAnimation(countText, propY, 0f)
        countAnim.spring.stiffness = 1500f
        countAnim.spring.dampingRatio = 0.2f

        countAnim.addEndListener { animation, canceled, value, velocity ->
            runDelayedOnUiThread(if (canceled) 0L else 500L) {
                Timber.d("Ending Message Reaction Fail animation for: $messageId on $reactionId")
                reactionView.isEnabled = true
                countText.setTextColor(ViewUtil.getAttributeColor(countText.context, R.attr.primary_1))
                presenter.refreshMessage(messageId)
            }
        }

        reactionView.isEnabled = false

        adaptiveIcon.clearAnimation()
        countText.clearAnimation()
        // Starts the count 25 px above its resting place, so the spring pulls it down into
        // position.
        countText.translationY = -25f
        countText.setTextColor(countText.context.resources.getColor(R.color.error_text_color))
        countText.visibility = View.VISIBLE
        loadingView.visibility = View.GONE

        Timber.d("Starting Message Reaction Fail animation for: $messageId on $reactionId")
        countAnim.start()
    }

    override fun stopVoiceMemoByGuid(guid: String) {
        // Delegates to the adapter, which owns the voice memo players.
        messageAdapter.stopVoiceMemoByGuid(guid)
    }

    /**
     * Called lazily through the layoutManager property; it must not depend on state set after
     * onViewCreated.
     */
    abstract fun createLayoutManager(): LinearLayoutManager
    abstract fun createAdapter(): MessageAdapter
    /**
     * Every menu, scroll and animation path calls into this presenter, so it must be available
     * from onViewCreated onwards.
     */
    abstract val presenter: Presenter
}
