package com.selrofen.enterprise.search.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.forEach
import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenMsgClass
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.dashboard.SelrofenConvoModel
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.adapter.delegates.DecryptionErrorMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.FileMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.LocationMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.PhotoMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.SafeAdapter
import com.selrofen.enterprise.messages.adapter.delegates.TextMessageAdapter
import com.selrofen.enterprise.messages.adapter.delegates.VoiceMemoAdapter
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.LocationMessageModel
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.messages.model.VoiceMemoModel
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.enterprise.search.ExpandableGroupsListener
import com.selrofen.enterprise.search.SearchResultInteractor
import com.selrofen.enterprise.search.adapter.delegates.ConvoAdapter
import com.selrofen.enterprise.search.adapter.delegates.SearchQueryAdapter
import com.selrofen.enterprise.search.model.GroupSearchModel
import com.selrofen.enterprise.search.viewholder.ConvoViewHolder
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.files.FileManager
import com.selrofen.markdown.MarkdownConfiguration
import com.selrofen.markdown.MarkdownRenderer
import com.selrofen.search.SearchQuery

import java.util.concurrent.TimeUnit

import kotterknife.bindView

/**
 * Adapter used to populate all the results for both recent data and search data.  Extends [MessageAdapter]
 * in order to populate the messages data.  Uses separate delegate adapters to populate the other different
 * data sets, [ConvoAdapter] for conversation list, [GroupSearchAdapter] is used to display the group headers
 * [SearchQueryAdapter] is used to display the last few search queries.
 *
 * Delegate Adapters
 * - [ConvoAdapter] for conversations, used to populate conversation results
 * - [GroupSearchAdapter] used for group header results.  Results are divided up into different groups and
 *   headers.  Ex: Messages, Files, Starred.
 * - [SearchQueryAdapter] used to display history of previous search queries.
 *
 * Does not use multi-select mode and by default set to running in [searchMode].
 */
class ConsolidatedSearchAdapter(context: Context,
                                messageInteractor: MessageInteractor,
                                fileManager: FileManager,
                                private val searchResultInteractor: SearchResultInteractor,
                                val groupExpandListener: ExpandableGroupsListener) : MessageAdapter(context, messageInteractor, fileManager) {

    /**
     * Multi-select is turned off for this adapter.
     */
    override protected var enableMultiSelect = false
    /**
     * This adapter starts out in search mode.
     */
    override var searchMode = true

    /**
     * Keeps a reference to the [MarkdownRenderer] to use for colorizing/styling the search matches
     */
    private val markdownRenderer: MarkdownRenderer

    /**
     * Constructor, stores a reference to the markdown renderer and registers the delegate adapters for each
     * view type, starting with the [SafeAdapter].
     */
    init {
        // Built before any delegate is registered, because the text message delegate registered
        // below receives this same renderer instance.
        markdownRenderer = MarkdownRenderer(MarkdownConfiguration(ViewUtil.getAttributeColor(context, R.attr.primary_7),
                ViewUtil.getAttributeColor(context, R.attr.utility_1)))

        // The safe delegate is registered first, under view type -1.
        addAdapter(TYPE_UNKNOWN, SafeAdapter(this))

        // Message view types are registered explicitly here. bindMessageLayout compares
        // holder.itemViewType against 200, 300 and 700, so changing a number here means changing
        // those checks too.
        addAdapter(TYPE_DECRYPTION_ERROR, DecryptionErrorMessageAdapter(this, R.layout.layout_message_search_container))
        addAdapter(TYPE_TEXT, TextMessageAdapter(this, context, messageInteractor, fileManager, markdownRenderer, R.layout.layout_message_search_container, R.layout.layout_message_content_text))
        addAdapter(TYPE_FILE, FileMessageAdapter(this, context, fileManager, R.layout.layout_message_search_container, R.layout.layout_message_search_content_file))
        addAdapter(TYPE_PHOTO, PhotoMessageAdapter(this, context, fileManager, R.layout.layout_message_search_container, R.layout.layout_message_search_content_photo))
        addAdapter(TYPE_VOICE_MEMO, VoiceMemoAdapter(this, context, fileManager, R.layout.layout_message_search_container, R.layout.layout_message_search_content_voice_memo))
        addAdapter(TYPE_LOCATION, LocationMessageAdapter(this, context, R.layout.layout_message_search_container, R.layout.layout_message_content_location))

        // These three types must stay distinct from the message view types above, or one delegate
        // would replace another.
        addAdapter(TYPE_CONVO, ConvoAdapter(this, context))
        addAdapter(TYPE_GROUP, GroupSearchAdapter(this))
        addAdapter(TYPE_SEARCH_QUERY, SearchQueryAdapter(this, searchResultInteractor))
    }

    /**
     * Override for [onCreateViewHolder], calls super and does nothing additional for the [MessageViewHolder].
     * [ConvoViewHolder] has a [View.OnClickListener] set on its item view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The registered delegate for viewType builds the holder. Only conversation rows get extra
        // wiring here.
        val holder = super.onCreateViewHolder(parent, viewType)

        if (holder is ConvoViewHolder) {
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // adapterPosition is negative while the holder is not bound to a position, for
                    // example during removal. data may also have shrunk since the bind, so both
                    // bounds are checked before indexing.
                    if (holder.adapterPosition < 0 || holder.adapterPosition >= data.size) {
                        return
                    }

                    // This cast relies on getViewType mapping only SelrofenConvoModel items to
                    // TYPE_CONVO, the type whose delegate creates ConvoViewHolder.
                    val convo = data[holder.adapterPosition] as SelrofenConvoModel

                    /**
                     * Only a search term or search mode hands the selected conversation to the
                     * [searchResultInteractor].
                     */
                    if (searchTerm.isNotEmpty() || searchMode) {
                        searchResultInteractor.selectSearchedConvo(convo)
                    }
                }
            })
        }

        return holder
    }

    /**
     * Returns the view type for each item, hands off only a portion to the super, and uses different
     * view types for conversation, group and search queries.
     */
    override fun getViewType(item: Any): Int {
        // Non-message models are matched first. Anything else is passed to super, so it must be a
        // type the message adapter can classify.
        return when (item) {
            is SelrofenConvoModel -> TYPE_CONVO
            is GroupSearchModel -> TYPE_GROUP
            is SearchQuery -> TYPE_SEARCH_QUERY
            else -> super.getViewType(item)
        }
    }

    /**
     * Override for binding the message layout, sets the icon for the file based on if the file is a
     * voice memo or file.
     */
    override fun bindMessageLayout(holder: MessageViewHolder, item: MessageModel) {
        // Photos (type 200) are file-class messages too, but they never show the file icon. File
        // is 300 and voice memo is 700, matching the registrations in init.
        if (item.messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE && holder.itemViewType != TYPE_PHOTO) {
            if (holder.itemViewType == TYPE_FILE) {
                holder.fileIcon?.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_file_rest, ViewUtil.getAttributeResID(context, R.attr.primary_1)))
            } else if (holder.itemViewType == TYPE_VOICE_MEMO) {
                holder.fileIcon?.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_search_voice_memo, ViewUtil.getAttributeResID(context, R.attr.primary_1)))
            }
            // Shown for every file-class message except photos, even when neither branch above set
            // a drawable.
            holder.fileIcon?.setVisible(true)
        } else {
            holder.fileIcon?.setVisible(false)
        }
    }

    /**
     * Sets the date in the format of date and then timestamp.
     */
    override fun bindMessageDate(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsDateHeader) {
            // The timestamp is read as seconds. A message at 15:07 gives "3:07 PM", so the line
            // reads "<date> - 3:07 PM".
            val time = SelrofenEnterpriseUtil.formatTimestamp(item.timestamp, TimeUnit.SECONDS, "h:mm a")
            holder.date?.text = item.date + " - " + time
        }
    }

    /**
     * Sets sender information for both convo name and sender name.
     */
    override fun bindMessageSender(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsSenderInfo) {
            // Results from many conversations are mixed together, so each row names its
            // conversation as well as its sender.
            holder.senderRoom?.text = item.convoName
            holder.senderName?.text = item.senderName
        }
    }

    /**
     * Handles the read state of messages.  Unread messages are hidden behind the lock view until clicked.
     * Read (or auto unlocked) messages are shown, unless their feature type is disabled.
     */
    override fun bindMessageReadState(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsUnlocking) {
            // autoUnlock treats every message as read. A disabled feature is checked only for
            // readable messages, so unread ones still show the unlock prompt.
            if (item.readState == ReadState.READ || autoUnlock) {
                if ((item is FileMessageModel && !SelrofenConfig.areFilesEnabled()) ||
                        (item is PhotoMessageModel && !SelrofenConfig.areFilesEnabled()) ||
                        (item is VoiceMemoModel && !SelrofenConfig.areFilesEnabled()) ||
                        (item is LocationMessageModel && !SelrofenConfig.isLocationEnabled())) {
                    // INVISIBLE rather than GONE keeps the content's space in the layout, so the
                    // row size is the same whether it is locked or not.
                    holder.messageContent.forEach {
                        it.visibility = View.INVISIBLE
                    }

                    holder.readLock?.setVisible(true)
                    holder.lockText?.text = context.getString(R.string.permissions_feature_disabled_message)
                } else {
                    holder.messageContent.forEach {
                        it.visibility = View.VISIBLE
                    }

                    holder.readLock?.setVisible(false)
                }

                // Holders are recycled. Without clearing this, a listener left from an earlier
                // unread item would still mark that other item read.
                holder.readLock?.setOnClickListener(null)
            } else if (item.readState == ReadState.UNREAD) {
                // Read states other than READ and UNREAD leave whatever the holder showed last.
                holder.messageContent.forEach {
                    it.visibility = View.INVISIBLE
                }

                holder.readLock?.setVisible(true)
                holder.lockText?.text = context.getString(R.string.msg_click_to_unlock)

                // The listener captures the item bound right now. The next bind of this holder
                // either replaces it or clears it.
                holder.readLock?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        messageInteractor.readMessage(item)
                    }
                })
            }
        }
    }

    /**
     * Binds the message star state
     */
    override fun bindMessageStarState(holder: MessageViewHolder, item: MessageModel) {
        if (holder.supportsStar) {
            holder.messageStarIcon?.setVisible(item.isStarred)
        }
    }

    /**
     * Overridden to do nothing for search results instead of the [MessageAdapter] version of the method.
     */
    override fun bindMessageErrorView(holder: MessageViewHolder, item: MessageModel) {
    }

    /**
     * Overridden to do nothing for search results instead of the [MessageAdapter] version of the method.
     */
    override fun bindMessageExpiration(holder: MessageViewHolder, item: MessageModel) {
    }

    /**
     * Overridden to do nothing for search results instead of the [MessageAdapter] version of the method.
     */
    override fun bindMessageOptionsLayout(holder: MessageViewHolder, item: MessageModel) {
    }

    /**
     * Overridden to do nothing for search results instead of the [MessageAdapter] version of the method.
     */
    override fun bindMessageReactions(holder: MessageViewHolder, item: MessageModel) {
    }

    /**
     * Overridden to do nothing for search results instead of the [MessageAdapter] version of the method.
     */
    override fun bindMessageSentState(holder: MessageViewHolder, item: MessageModel) {
    }

    /**
     * Overridden to do nothing for search results instead of the [MessageAdapter] version of the method.
     */
    override fun bindMessageTimestamp(holder: MessageViewHolder, item: MessageModel) {
    }

    /**
     * Removes all group items matching the content for messages, using message display name
     */
    fun removeGroupsForMessages() {
        // Groups are identified only by their displayed, localized name. Headers must be created
        // from these same string resources, or they will not match.
        val messageDisplayName = context.getString(R.string.consolidated_search_group_messages)

        getAll().forEach {
            if (it is GroupSearchModel && it.groupName == messageDisplayName) {
                remove(it)
            }
        }
    }

    /**
     * Removes all group items matching content for files, checks both the recent files display name
     * and the regular files display name.
     */
    fun removeGroupsForFiles() {
        val fileDisplayName = context.getString(R.string.consolidated_search_group_files)
        val recentDisplayName = context.getString(R.string.consolidated_search_group_recent_files)

        getAll().forEach {
            if (it is GroupSearchModel && (it.groupName == fileDisplayName || it.groupName == recentDisplayName)) {
                remove(it)
            }
        }
    }

    /**
     * Removes all group items matching the content for starred items.  Checks all the types of starred items,
     * so for messages, files, and starred.
     */
    fun removeGroupsForStarred() {
        // Starred results reuse the plain messages and files group names, so this also removes
        // those regular headers.
        val messageDisplayName = context.getString(R.string.consolidated_search_group_messages)
        val fileDisplayName = context.getString(R.string.consolidated_search_group_files)
        val starredDisplayName = context.getString(R.string.consolidated_search_group_recent_starred)

        getAll().forEach {
            if (it is GroupSearchModel && (it.groupName == messageDisplayName || it.groupName == fileDisplayName || it.groupName == starredDisplayName)) {
                remove(it)
            }
        }
    }

    /**
     * Updates the group header items for messages and files based on the passed in message results.
     *
     * If a group was truncated but its results now fit within [GROUP_PREVIEW_SIZE], the group is collapsed
     * and its size updated so the "show all/less" portion is no longer shown.  Otherwise, if there are no
     * results for the group, the group header is removed.
     */
    fun updateGroupsForMessages(messageResults: ArrayList<MessageModel>) {
        /**
         * Local variables to keep track of the count from the passed in messages, separated into different lists
         * based on file versus messages.
         */
        val messages = ArrayList<MessageModel>()
        val files = ArrayList<MessageModel>()

        /**
         * Loop through each result from the passed in message results.  Check to sort into each of the local
         * different list/groups based on message type.
         */
        messageResults.forEach {
            // Every file-class message counts toward the files group, including photos and voice
            // memos, which are file-class as bindMessageLayout shows.
            if (it.messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                files.add(it)
            } else {
                messages.add(it)
            }
        }

        /**
         * Keep reference to the different display names for just the messages, files, and then the recent files.
         */
        val messageDisplayName = context.getString(R.string.consolidated_search_group_messages)
        val fileDisplayName = context.getString(R.string.consolidated_search_group_files)
        val fileRecentDisplayName = context.getString(R.string.consolidated_search_group_recent_files)

        /**
         * Loops through each of the items in this adapters list.
         */
        getAll().forEach {
            /**
             * Any items that are of type [GroupSearchModel] which are for the groups, we need to check each
             * to determine if they should be updated or removed.
             */
            if (it is GroupSearchModel) {
                /**
                 * For messages, check if items in the page are still more than 5, which is the display threshold
                 * for still keeping a header and "show more" button.
                 */
                if (it.groupName == messageDisplayName) {
                    /**
                     * If the actual page of items is now less than or equal to the threshold of 5, we need
                     * to turn off the expanded/collapsed and show all/less portion of the UI since we're no
                     * longer truncating the list.
                     */
                    if (it.groupSize > GROUP_PREVIEW_SIZE && messages.size <= GROUP_PREVIEW_SIZE && messages.isNotEmpty()) {
                        // Example: a header with groupSize 12 and now 4 file-free results becomes
                        // collapsed with groupSize 4, and on rebind its show all/less text is
                        // hidden. An empty result skips this branch, so the header is removed
                        // below whatever its previous size.
                        it.isExpanded = false
                        it.groupSize = messages.size
                        updateItem(it)
                    } else if (messages.isEmpty()) {
                        /**
                         * If there are no messages, no need to still show the group header item, so remove the item
                         * from the list entirely.
                         */
                        remove(it)
                    }
                } else if (it.groupName == fileDisplayName || it.groupName == fileRecentDisplayName) {
                    /**
                     * Same as previous comment block, but for files, instead only remove the "show more/less"
                     * UI if the count drops below threshold,
                     */
                    if (it.groupSize > GROUP_PREVIEW_SIZE && files.size <= GROUP_PREVIEW_SIZE && files.isNotEmpty()) {
                        // Same rule for the files and recent files headers, counted from the files
                        // list.
                        it.isExpanded = false
                        it.groupSize = files.size
                        updateItem(it)
                    } else if (files.isEmpty()) {
                        /**
                         * Again, if there are no results, remove the group header item entirely.  No sense in
                         * showing it if there are no higher level items underneath.
                         */
                        remove(it)
                    }
                }
            }
        }
    }

    /**
     * [GroupSearchAdapter] used to manage group information.
     *
     * - [onBindViewHolder] Updates the text of the group/header title.  Also determines whether or not the
     * "show all/less" portion is shown along with what the text currently displays based on if the group
     * is expanded/collapsed or not.
     */
    inner class GroupSearchAdapter(adapter: DelegateRecyclerAdapter) : DelegateAdapter<GroupSearchViewHolder, GroupSearchModel>(adapter) {
        override fun onCreateViewHolder(parent: ViewGroup): GroupSearchViewHolder {
            return GroupSearchViewHolder(parent.inflate(R.layout.layout_search_group_item))
        }

        override fun onBindViewHolder(holder: GroupSearchViewHolder, item: GroupSearchModel, payload: List<Any>) {
            holder.groupTitle.text = item.groupName
            // A group that fits the preview but is still marked expanded is reset to collapsed
            // during bind, so the model changes here as well as the view.
            if (item.groupSize <= GROUP_PREVIEW_SIZE && item.isExpanded) {
                holder.expandText.visibility = View.GONE
                holder.expandText.text = context.getString(R.string.consolidated_search_show_all)
                item.isExpanded = false

                // Holders are recycled, so a listener left from a larger group must be cleared.
                holder.itemView.setOnClickListener(null)
            } else if (item.groupSize <= GROUP_PREVIEW_SIZE) {
                holder.expandText.visibility = View.GONE
                holder.itemView.setOnClickListener(null)
            } else {
                holder.expandText.visibility = View.VISIBLE
                // The listener captures the item being bound. Toggling flips the model, tells
                // groupExpandListener to load or drop the extra rows, then rebinds the header.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (item.isExpanded) {
                            holder.expandText.text = context.getString(R.string.consolidated_search_show_all)
                            item.isExpanded = false
                            groupExpandListener.collapseGroup(item)
                        } else {
                            holder.expandText.text = context.getString(R.string.consolidated_search_show_less)
                            item.isExpanded = true
                            groupExpandListener.expandGroup(item)
                        }

                        // The rebind runs the text selection below again, so the text set inside
                        // this listener only covers the time until that rebind.
                        notifyItemChanged(indexOf(item))
                    }
                })
            }

            // This runs after every branch above and decides the final label, overriding any text
            // those branches set.
            if (item.isExpanded) {
                holder.expandText.text = context.getString(R.string.consolidated_search_show_less)
            } else {
                holder.expandText.text = context.getString(R.string.consolidated_search_show_all)
            }
        }
    }

    /**
     * Static const values for the view types of the various items used in the [ConsolidatedSearchAdapter]
     */
    companion object {
        /**
         * These values sit well apart from the message view types registered in init (-100 to 800)
         * and from -1.
         */
        const val TYPE_CONVO = 9000
        const val TYPE_GROUP = 10000
        const val TYPE_SEARCH_QUERY = 11000

        /**
         * limit of items per group
         */
        const val GROUP_PREVIEW_SIZE = 5
    }

    /**
     * [ViewHolder] used to represent a group title and the expand/collapse UI for showing less data.
     */
    inner class GroupSearchViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        /**
         * bindView looks the view up lazily on first access and then reuses it for this holder.
         */
        val groupTitle: TextView by bindView(R.id.group_title)
        val expandText: TextView by bindView(R.id.show_all_less_text)
    }
}
