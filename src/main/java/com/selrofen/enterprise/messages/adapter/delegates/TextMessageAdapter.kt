/*
 * Binds text chat messages into recycled view holders for a delegate-driven message list: the body
 * text with search highlighting and markdown, a reply preview row, link preview cards and bot
 * action chips. A full bind runs all four binders, while a partial-update payload runs only the
 * binders it names. Reply thumbnails and link preview images load asynchronously with RxJava,
 * either from an already decrypted file or by waiting on file-manager state events after starting
 * a download. Results arrive on the main thread, and subscriptions are disposed with the hosting
 * activity's UI bag, so the adapter context and image view contexts must be a BaseActivity.
 * Recycled views are guarded against stale results by a weak map from reply preview view to
 * attachment guid and by a LinkPreviewTag on each link card.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.SpannableString
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.enterprise.messages.viewholder.TextMessageViewHolder
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.FileUtil
import com.selrofen.enterprise.util.StringUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.asText
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.downloadAttachment
import com.selrofen.enterprise.util.downloadLinkImageMeta
import com.selrofen.enterprise.util.loadImageAttachmentPreview
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.showLoadingPreview
import com.selrofen.enterprise.util.stopLoadingPreview
import com.selrofen.enterprise.util.toBitmap
import com.selrofen.files.FileManager
import com.selrofen.files.FileState
import com.selrofen.markdown.MarkdownRenderer
import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto
import com.selrofen.util.getDecryptedFile
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import timber.log.Timber
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Locale
import java.util.Stack
import java.util.WeakHashMap

/**
 * Delegate that handles TextMessageModel items for the shared MessageAdapter, which supplies the
 * search term and search mode. Both layouts can be overridden, so one binder can serve other
 * bubble and content layouts.
 */
class TextMessageAdapter(
        private val messageAdapter: MessageAdapter,
        private val context: Context,
        private val messageInteractor: MessageInteractor,
        private val fileManager: FileManager,
        private val markdownRenderer: MarkdownRenderer,
        @LayoutRes private val containerLayout: Int = R.layout.layout_message_chat_bubble,
        @LayoutRes private val contentLayout: Int = R.layout.layout_message_content_text
) : DelegateAdapter<TextMessageViewHolder, TextMessageModel>(messageAdapter) {

    /**
     * Resolved from the application on first use, which is the first text bind, and then passed to
     * the highlighter together with the mentions.
     */
    private val selfUser: SelrofenUserInterface by lazy { App.appContext.selfUser }

    /**
     * One instance is shared by every holder's message text so that links in the text are
     * clickable. It is assigned again whenever selectability is restored, because
     * setTextIsSelectable(true) installs its own movement method.
     */
    private val movementMethod = BetterLinkMovementMethod.newInstance()

    /**
     * Guid of the reply image each reply preview view is currently bound to.
     */
    private val replyImageGuids = WeakHashMap<View, Any?>()

    /**
     * Resolved once from the constructor context's theme and reused for every search highlight.
     */
    private val highlightColor = ViewUtil.getAttributeColor(context, R.attr.search_highlight_color)

    /**
     * The bold face marks preferred bot buttons, including the table chip, and the normal face
     * marks all other buttons. Both are created lazily and shared by every chip.
     */
    private val preferBotButtonTypeface: Typeface by lazy { Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val defaultBotButtonTypeface: Typeface by lazy { Typeface.create(Typeface.DEFAULT, Typeface.NORMAL) }

    /**
     * Builds the holder from the container and content layouts and attaches the shared link
     * movement method.
     */
    override fun onCreateViewHolder(parent: ViewGroup): TextMessageViewHolder {
        val view = TextMessageViewHolder(parent, containerLayout, contentLayout)
        view.messageText?.movementMethod = this.movementMethod

        return view
    }

    override fun onBindViewHolder(
            holder: TextMessageViewHolder,
            item: TextMessageModel,
            payload: List<Any>
    ) {
        // An empty payload means a full bind, so every section is rebound. Otherwise each payload
        // entry must itself be a List of MessagePartialUpdate values, and only the matching
        // sections rebind. For example, [[CONTENT, LINKS]] rebinds the text and the link previews
        // and leaves the reply row and chips untouched.
        if (payload.isEmpty()) {
            bindMessageText(holder, item)
            bindMessageReply(holder, item)
            bindMessageLinkPreviews(holder, item)
            bindMessageButtons(holder, item)
        } else {
            // Unknown update values fall through to the empty else branch and are ignored.
            // SEARCH_TERM rebinds the text only, because the highlighting is computed while
            // binding the text.
            payload.forEach {
                (it as List<*>).forEach { payloadItem ->
                    when (payloadItem) {
                        MessagePartialUpdate.CONTENT -> bindMessageText(holder, item)
                        MessagePartialUpdate.SEARCH_TERM -> bindMessageText(holder, item)
                        MessagePartialUpdate.REPLY -> bindMessageReply(holder, item)
                        MessagePartialUpdate.LINKS -> bindMessageLinkPreviews(holder, item)
                        MessagePartialUpdate.MESSAGE_BUTTON -> bindMessageButtons(holder, item)
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Load the message's content and format any markdown
     */
    private fun bindMessageText(viewHolder: TextMessageViewHolder, item: TextMessageModel) {
        // Highlighting runs first, covering mentions, the adapter's current search term and the
        // item's text cuts. The markdown renderer then formats the resulting spannable, so the
        // highlight spans reach the renderer as input.
        val formattedText = StringUtils.highlightText(
                item.text, context, selfUser, highlightColor,
                item.mentions, messageAdapter.searchTerm, item.textCutList
        )
        val formattedSpannedText = SpannableString.valueOf(formattedText)
        val renderedText = markdownRenderer.format(formattedSpannedText)
        viewHolder.messageText?.text = renderedText

        // Don't make the text selectable while searching
        if (messageAdapter.searchMode) {
            // Selection is turned off in search mode. It is restored only when the view is
            // currently not selectable, which avoids resetting the movement method on every bind.
            viewHolder.messageText?.setTextIsSelectable(false)
        } else if (viewHolder.messageText?.isTextSelectable == false) {
            viewHolder.messageText?.setTextIsSelectable(true)
            // Re-applied because making the text selectable replaced the link movement method.
            viewHolder.messageText?.movementMethod = this.movementMethod
        }
    }

    /**
     * Every reply sub-view is reset first because the holder may still show a previous message's
     * reply. The branch below then shows the attachment, location or plain-text preview. When
     * replyData is null the whole row is hidden, and only the reset runs.
     */
    private fun bindMessageReply(viewHolder: TextMessageViewHolder, item: TextMessageModel) {
        // Reset reply row
        viewHolder.replyLayout?.setVisible(item.replyData != null)
        viewHolder.replyLayout?.setBackgroundResource(R.drawable.message_reply_background)
        viewHolder.replyCloseButton?.setVisible(false)
        viewHolder.replyImagePreview?.setVisible(false)
        // Dropping the mapping ends any pending thumbnail subscription started for this preview
        // view, since that subscription's takeWhile no longer finds its guid.
        viewHolder.replyImagePreview?.let { replyImageGuids.remove(it) }
        viewHolder.replyImageLoadingView?.setVisible(false)
        viewHolder.replyFileExtensionText?.setVisible(false)
        viewHolder.replySenderName?.setVisible(item.replyData?.isAvailable == true)

        // An attachment takes precedence over a location, which takes precedence over plain
        // content text.
        if (item.replyData?.isAvailable == true) {
            viewHolder.replySenderName?.text = item.replyData?.senderName
            viewHolder.replyLayout?.setOnClickListener {
                // The click scrolls the list to the replied-to message by its ID, read from the
                // item captured when the row was bound.
                messageAdapter.messageInteractor.scrollToMessage(item.replyData!!.messageID)
            }
            if (item.replyData.attachmentMetaData != null) {
                bindAttachmentReplyData(viewHolder, item.replyData.attachmentMetaData!!)
            } else if (item.replyData.location != null) {
                bindLocationReplyData(viewHolder, item.replyData.location!!)
            } else {
                viewHolder.replyContent?.text = item.replyData.contentText
            }
        } else if (item.replyData?.isAvailable == false) {
            // An unavailable reply means the original is gone. The sender name is cleared, a
            // "deleted" text is shown and the row stops reacting to clicks.
            viewHolder.replySenderName?.text = ""
            viewHolder.replyContent?.text = context.getString(R.string.message_reply_deleted)
            viewHolder.replyLayout?.setOnClickListener(null)
        }
    }


    /**
     * Picks one of three previews. An image within the auto-download size limit gets a thumbnail.
     * An attachment with a positive audio duration gets a voice-memo icon. Anything else gets a
     * generic file icon plus an uppercase extension badge. The preview view's size switches
     * between the image and icon dimensions because the same ImageView serves all three cases.
     */
    private fun bindAttachmentReplyData(viewHolder: TextMessageViewHolder, attachmentMetaData: AttachmentMetaData) {
        if (attachmentMetaData.mimeType.startsWith("image") && attachmentMetaData.size <= SelrofenConfig.maxAutoDownloadSize) {
            viewHolder.replyContent?.text = attachmentMetaData.name

            viewHolder.replyImageLoadingView?.visibility = View.VISIBLE
            viewHolder.replyImagePreview?.apply {
                layoutParams?.apply {
                    width = resources.getDimensionPixelSize(R.dimen.reply_image_preview_width)
                    height = resources.getDimensionPixelSize(R.dimen.reply_image_preview_height)
                }
                visibility = View.VISIBLE
            }?.let {
                // Wrapped in a lambda so the same load can run immediately or later, when the
                // download reports a state change. The loading view is passed in so the loader can
                // manage it.
                val loadImageAttachment = {
                    it.loadImageAttachmentPreview(attachmentMetaData, 250, viewHolder.replyImageLoadingView)
                }

                val file = ContextUtils.getDecryptedFile(it.context, attachmentMetaData)
                // An already decrypted copy on disk is shown right away, with no download.
                if (file.exists()) {
                    loadImageAttachment.invoke()
                } else {
                    // With files disabled, no download or subscription is started for the
                    // thumbnail.
                    if (!SelrofenConfig.areFilesEnabled()) return@let

                    val baseActivity = it.context as BaseActivity
                    // The guid is recorded before subscribing so that the takeWhile below sees
                    // this view as still bound to this attachment.
                    replyImageGuids[it] = attachmentMetaData.guid
                    // Listens to file-manager state events for this guid and attempts the
                    // thumbnail load on each one, on the main thread. takeWhile ends the stream as
                    // soon as the view is rebound to another guid or its mapping is removed.
                    // Because both the map writes and the check run on the main thread, they do
                    // not race. The activity's UI bag disposes whatever is still active.
                    fileManager.stateEvents()
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .filter { stateEvent -> stateEvent.first == attachmentMetaData.guid }
                            .observeOn(AndroidSchedulers.mainThread())
                            .takeWhile { _ -> replyImageGuids[it] == attachmentMetaData.guid }
                            .subscribe({ loadImageAttachment.invoke() }, { exception -> Timber.e(exception) })
                            .disposeBy(baseActivity.activeUIBag)

                    // The download is started only after the subscription is in place.
                    fileManager.downloadAttachment(it.context, attachmentMetaData, true)
                }
            }
        } else if (attachmentMetaData.audioDuration > 0) {
            // The icon is tinted with the theme's chat input text color, matching the other icon
            // previews.
            val iconColor = ViewUtil.getAttributeResID(context, R.attr.chat_input_text_color)
            viewHolder.replyContent?.text = context.getString(R.string.reply_preview_type_voice_memo)

            viewHolder.replyImagePreview?.apply {
                layoutParams?.apply {
                    width = resources.getDimensionPixelSize(R.dimen.reply_icon_preview_width)
                    height = resources.getDimensionPixelSize(R.dimen.reply_icon_preview_height)
                }
                visibility = View.VISIBLE
            }?.let {
                it.setImageDrawable(ViewUtil.getDrawable(it.context, R.drawable.ic_search_voice_memo_reply, iconColor))
            }
        } else {
            val iconColor = ViewUtil.getAttributeResID(context, R.attr.chat_input_text_color)

            viewHolder.replyContent?.text = attachmentMetaData.name

            // The badge shows the extension that FileUtil derives from the name and MIME type,
            // uppercased in the default locale.
            viewHolder.replyFileExtensionText?.apply {
                visibility = View.VISIBLE
            }?.also { fileExtensionText ->
                fileExtensionText.text = FileUtil.getFileNameExtension(
                        attachmentMetaData.name,
                        attachmentMetaData.mimeType
                ).uppercase(Locale.getDefault())
            }

            viewHolder.replyImagePreview?.apply {
                layoutParams?.apply {
                    width = resources.getDimensionPixelSize(R.dimen.reply_icon_preview_width)
                    height = resources.getDimensionPixelSize(R.dimen.reply_icon_preview_height)
                }
                visibility = View.VISIBLE
            }?.let {
                it.setImageDrawable(ViewUtil.getDrawable(it.context, R.drawable.ic_file_rest, iconColor))
            }
        }
    }

    /**
     * A location whose expiration is -1, or whose expiration time has already passed, counts as a
     * last-known location (type 1). Otherwise it counts as live (type 0). For example, with
     * shareExpiration 5000 and a current time of 4000 the preview is live, and at 5000 it becomes
     * last-known.
     */
    private fun bindLocationReplyData(viewHolder: TextMessageViewHolder, location: MessageProto.MessageBody.Location) {
        val locationType = if (location.shareExpiration == -1L ||
                App.appContext.appClock.currentTime >= location.shareExpiration
        ) 1 else 0

        viewHolder.replyContent?.text = if (locationType == 0)
            context.getString(R.string.reply_preview_type_live_location)
        else
            context.getString(R.string.reply_preview_type_last_location)

        val iconSource = if (locationType == 0) R.drawable.ic_live_location_reply else R.drawable.ic_location_reply
        val iconColor = ViewUtil.getAttributeResID(context, R.attr.chat_input_text_color)

        viewHolder.replyImagePreview?.apply {
            layoutParams?.apply {
                width = resources.getDimensionPixelSize(R.dimen.reply_icon_preview_width)
                height = resources.getDimensionPixelSize(R.dimen.reply_icon_preview_height)
            }
            visibility = View.VISIBLE
        }?.let {
            it.setImageDrawable(ViewUtil.getDrawable(it.context, iconSource, iconColor))
        }
    }

    /**
     * Chips are shown only when all three conditions hold: the sender is a bot, the message is not
     * unread, and the message has either a table or at least one button. For example, a bot
     * message with a table and no buttons shows a single table chip, while the same message while
     * still unread shows none.
     */
    private fun bindMessageButtons(viewHolder: TextMessageViewHolder, item: TextMessageModel) {
        val hasTable = item.tableMeta != null
        val callMessageButtons = item.buttons
        val shouldHideButtonGroup = (!hasTable && callMessageButtons.isNullOrEmpty()) ||
                !item.senderIsBot || item.readState == ReadState.UNREAD

        if (!shouldHideButtonGroup) {
            viewHolder.messageButtonGroup?.apply {
                visibility = View.VISIBLE

                // Detaches every child and keeps the Chip instances in a pool for reuse, while
                // other children are dropped. childCount is re-read after each removal, so the
                // loop ends when the group is empty. Pooled chips left unused after this bind are
                // discarded.
                val chipRecycledPool =
                    LinkedList<Chip>().apply {
                        var i = childCount
                        while (i > 0) {
                            val chip = getChildAt(0)
                            removeView(chip)
                            if (chip is Chip) {
                                add(chip)
                            }
                            i = childCount
                        }
                    }

                val layoutInflater = LayoutInflater.from(context)
                // The table chip always comes first, uses the preferred style and carries the
                // table icon. Its click passes the message ID and table metadata to the
                // interactor.
                if (hasTable) {
                    val tableChip = generateMessageButtonChip(
                        layoutInflater, true, item.tableMeta!!.tableName, this, chipRecycledPool
                    )

                    tableChip.apply {
                        setChipIconResource(R.drawable.ic_bot_table)
                        setOnClickListener { messageInteractor.onTableButtonClicked(item.messageID, item.tableMeta!!) }
                    }

                    addView(tableChip)
                }

                // A button whose asText returns null is skipped. It gets the preferred style only
                // when the preferred field is set and true.
                item.buttons.forEach { button ->
                    button.asText(context)?.let { text ->
                        val preferStyle = button.hasPreferred() && button.preferred
                        val chip = generateMessageButtonChip(
                            layoutInflater, preferStyle, text, this, chipRecycledPool
                        )
                        // The icon is cleared because a pooled chip may be the former table chip,
                        // which still has the table icon.
                        chip.chipIcon = null
                        chip.setOnClickListener { messageInteractor.onMessageButtonClicked(item.messageID, button) }

                        addView(chip)
                    }
                }
            }
        } else {
            // Removing the children here means a later bind that shows chips starts with an empty
            // pool.
            viewHolder.messageButtonGroup?.visibility = View.GONE
            viewHolder.messageButtonGroup?.removeAllViews()
        }
    }

    /**
     * Reuses a pooled chip or inflates a new one without attaching it, since the caller adds it.
     * Equal start and end padding centers the text within the minimum bot text width. For example,
     * with a minimum width of 200px and text measuring 120px, each side gets 40px of padding. Text
     * wider than the minimum gets no padding.
     */
    private fun generateMessageButtonChip(
        layoutInflater: LayoutInflater, preferStyle: Boolean, text: String,
        containerView: ChipGroup, chipRecycledPool: LinkedList<Chip>
    ): Chip {
        val chip = chipRecycledPool.poll() ?: layoutInflater.inflate(
            R.layout.item_message_button_chip,
            containerView,
            false
        ) as Chip

        // The width is measured with the chip's current paint before the text and typeface are
        // applied.
        val padding = Math.max(0.0f, context.resources.getDimensionPixelSize(R.dimen.bot_min_text_width) - chip.paint.measureText(text)) / 2.0f
        chip.text = text
        chip.typeface = if (preferStyle) preferBotButtonTypeface else defaultBotButtonTypeface
        chip.textStartPadding = padding
        chip.textEndPadding = padding
        return chip
    }

    /**
     * Load whatever metadata there is for each link preview if it exists. This will set up
     * each link preview to be configured for the metadata that is available from link scraping.
     */
    private fun bindMessageLinkPreviews(viewHolder: TextMessageViewHolder, item: TextMessageModel) {
        // In search mode the existing preview views are left exactly as they were.
        if (messageAdapter.searchMode) {
            return // don't show link previews while searching
        }

        // List used for holding valid link metadata.
        // Stack used to cache previously created link previews as a form of recycling them.
        val cachedViewStack = Stack<View>()
        // Only links with a page title, a description or a URL get a card.
        val validLinks = item.links
                .filter { it.hasPageTitle() || it.hasDescription() || it.hasUrl() }
        // Children are pushed in order, so the last child ends up on top of the stack.
        viewHolder.linksLayout?.apply {
            // cache the existing views to stack list for later recycling
            for (i in 0 until childCount) {
                cachedViewStack.add(getChildAt(i))
            }
        }

        // Calculate the top margin used between link previews (8dp)
        val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics
        ).toInt()

        // For every link create a link preview if we don't have one cached,
        // if we have one cached use the cached instead of creating a new one.
        while (cachedViewStack.size < validLinks.size) {
            // New cards are inflated until there is one per valid link, and each is appended to
            // the layout and pushed onto the stack. Popping therefore pairs the layout children
            // with the links in order. For example, with existing children A and B and three
            // links, C is inflated and gives [A, B, C]. The reversed indices 2, 1, 0 then pop C, B
            // and A.
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The card is inflated without a parent, so its layout params, including the 8dp top
            // margin, are set explicitly.
            val linkPreviewView = layoutInflater.inflate(R.layout.layout_link_preview, null)
            linkPreviewView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, margin, 0, 0) // set the top margin on the link preview
            }
            cachedViewStack.add(linkPreviewView)
            viewHolder.linksLayout?.addView(linkPreviewView)
        }

        // For every valid link meta data, ensure we have a link preview, then cache the
        // link preview view based on whether or not the tag has the desired index to
        // avoid having to replace the view every time, then load the link meta data.
        val linkIndexes = validLinks.indices
        if (linkIndexes.any()) {
            // The links layout is made visible once there is at least one card to show.
            viewHolder.linksLayout?.visibility = View.VISIBLE

            // The image guid is used only when the link image metadata has both a key and a guid.
            // Without it, no images are fetched and image URLs do not show spinners.
            val linksGuid = item.linkImageMeta?.takeIf {
                it.hasKey() && it.hasGuid()
            }?.let {
                it.guid
            }
            linkIndexes.reversed().forEach { index ->
                val validLink = validLinks[index]
                val linkPreviewLayout = cachedViewStack.pop()

                // do not reload the view everytime, verify the tag is-valid and contains all the data necessary
                val tag = linkPreviewLayout.tag as? LinkPreviewTag
                // A new tag is set only when the card's index or guid changed, which resets loaded
                // to false so the images are applied again. A matching tag keeps loaded, so a card
                // that already has its images does not show a spinner again.
                if (tag == null || tag.linkIndex != index || tag.linkGuid != linksGuid) {
                    linkPreviewLayout.tag = LinkPreviewTag(index, linksGuid)
                }

                // The text, embedded images and click handlers are rebound on every pass, whether
                // or not the tag was replaced.
                bindLinkPreviewBasicData(linkPreviewLayout, validLink, item, linksGuid)
            }

            linksGuid?.let { guid ->
                val linkPreviewsReference = WeakReference<ViewGroup?>(viewHolder.linksLayout)
                val subscriptionCallback = Consumer<HashMap<String, Bitmap?>> { linkImages ->
                    bindLinkImageData(guid, linkImages, validLinks, linkPreviewsReference)
                }

                val linkFile = context.getDecryptedFile(guid)
                // If the decrypted image file already exists, it is parsed on an io thread and
                // applied on the main thread. Otherwise the code waits for this guid to reach
                // FileState.Decrypted and then requests the download. Neither subscription is
                // cancelled on rebind. Stale results are filtered by the guid check against each
                // card's tag.
                if (linkFile.exists()) {
                    Single.just(guid)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .map { loadLinkImageData(guid) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(subscriptionCallback, { Timber.e(it) })
                            .disposeBy((context as BaseActivity).activeUIBag)
                } else {
                    val baseActivity = context as BaseActivity
                    val activeUIBag = baseActivity.activeUIBag
                    fileManager.stateEvents()
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .filter { stateEvent -> stateEvent.first == guid && stateEvent.second == FileState.Decrypted }
                            .map { loadLinkImageData(guid) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(subscriptionCallback, { Timber.e(it) })
                            .disposeBy(activeUIBag)
                    // The non-null assertion holds because a guid is present only when
                    // linkImageMeta passed the key and guid check.
                    fileManager.downloadLinkImageMeta(context, item.linkImageMeta!!).disposeBy(activeUIBag)
                }
            }
        }

        // Clean up any remaining link previews that were recycled,
        // there will only ever be links left at this point if a
        // message has had its links removed.
        while (cachedViewStack.isNotEmpty()) {
            // Whatever is still on the stack is surplus, because the message now has fewer valid
            // links than cards. Each surplus view is detached from its parent.
            val view = cachedViewStack.pop()
            val viewParent = view.parent as? ViewGroup
            viewParent?.removeView(view)
        }
    }

    /**
     * Requires the card's tag to be a LinkPreviewTag, which the caller sets before calling. Fills
     * the site name, falling back to the URL and then to empty text, and fills the title and
     * description. Images are resolved in this order: embedded bytes first, then a spinner while
     * an image URL awaits the guid's image file, otherwise hidden or a placeholder.
     */
    private fun bindLinkPreviewBasicData(
        linkPreviewLayout: View, link: LinkProto.Link, item: TextMessageModel, linkGuid: String?
    ): View {
        val linkPreviewTag = linkPreviewLayout.tag as LinkPreviewTag
        // find each component of the link preview view
        val iconView = linkPreviewLayout.findViewById<ImageView?>(R.id.linkIcon)
        val imageView = linkPreviewLayout.findViewById<ImageView?>(R.id.linkImage)
        val siteNameView = linkPreviewLayout.findViewById<TextView?>(R.id.linkSiteName)
        val titleView = linkPreviewLayout.findViewById<TextView?>(R.id.linkTitle)
        val descriptionView = linkPreviewLayout.findViewById<TextView?>(R.id.linkDescription)
        val optionsView = linkPreviewLayout.findViewById<ImageView?>(R.id.linkOptions)

        // configure the view using the metadata available
        if (link.hasSiteName()) {
            siteNameView?.text = link.siteName
        } else if (link.hasUrl()) {
            siteNameView?.text = link.url
        } else {
            siteNameView?.text = ""
        }

        // A title or description that is present but blank is hidden rather than shown empty.
        if (link.hasPageTitle() && link.pageTitle.isNotBlank()) {
            titleView?.visibility = View.VISIBLE
            titleView?.text = link.pageTitle
        } else {
            titleView?.visibility = View.GONE
        }

        if (link.hasDescription() && link.description.isNotBlank()) {
            descriptionView?.visibility = View.VISIBLE
            descriptionView?.text = link.description
        } else {
            descriptionView?.visibility = View.GONE
        }

        imageView?.let {
            if (link.hasImage()) {
                // Embedded image bytes take precedence. If they do not decode to a bitmap, the
                // image view is hidden.
                it.stopLoadingPreview()
                val imageBitmap = link.image.toBitmap()
                if (imageBitmap == null) {
                    it.visibility = View.GONE
                } else {
                    it.setImageBitmap(imageBitmap)
                    it.visibility = View.VISIBLE
                }
            } else if (link.hasImageUrl() && linkGuid != null) {
                // The spinner is shown only while this tag's images have not been applied. Once
                // loaded, the image set by bindLinkPreviewImages stays.
                if (!(linkPreviewTag.loaded))
                    it.showLoadingPreview()
                it.visibility = View.VISIBLE
            } else {
                it.stopLoadingPreview()
                it.visibility = View.GONE
            }
        }

        iconView?.let {
            if (link.hasFavIcon()) {
                it.stopLoadingPreview()
                val iconBitmap = link.favIcon.toBitmap()
                if (iconBitmap == null) {
                    // An icon that is missing or cannot be decoded falls back to a shape tinted
                    // with the theme's primary_4 color, and the same fallback is used in
                    // bindLinkPreviewImages.
                    it.setImageDrawable(ViewUtil.getDrawable(it.context, R.drawable.shape, ViewUtil.getAttributeResID(it.context, R.attr.primary_4)))
                } else {
                    it.setImageBitmap(iconBitmap)
                }
            } else if (link.hasFavIconUrl() && linkGuid != null) {
                if (!(linkPreviewTag.loaded))
                    it.showLoadingPreview(1)
            } else {
                it.stopLoadingPreview()
                it.setImageDrawable(ViewUtil.getDrawable(it.context, R.drawable.shape, ViewUtil.getAttributeResID(it.context, R.attr.primary_4)))
            }
        }

        // A click on the card opens the link only if it has a URL. Otherwise the click does
        // nothing.
        linkPreviewLayout.setOnClickListener {
            if (link.hasUrl()) {
                messageInteractor.navigateToUrl(link.url)
            }
        }

        // The options menu receives the link, the message's image metadata and the message itself.
        optionsView?.setOnClickListener { view ->
            messageInteractor.showLinkPreviewOptions(view, link, item.linkImageMeta, item as MessageModel)
        }

        return linkPreviewLayout
    }

    /**
     * Applies images fetched from the decrypted file, keyed by the link's favicon and image URLs.
     * A missing icon falls back to the tinted placeholder and the icon stays visible. A missing
     * main image hides the image view. Both spinners are stopped in either case.
     */
    private fun bindLinkPreviewImages(linkPreviewLayout: View, link: LinkProto.Link, images: HashMap<String, Bitmap?>) {
        // find each component of the link preview view
        val iconView = linkPreviewLayout.findViewById<ImageView?>(R.id.linkIcon)
        val imageView = linkPreviewLayout.findViewById<ImageView?>(R.id.linkImage)

        iconView?.let {
            val bitmap = if (link.hasFavIconUrl()) images[link.favIconUrl] else null
            it.stopLoadingPreview()
            if (bitmap == null) {
                it.setImageDrawable(ViewUtil.getDrawable(it.context, R.drawable.shape, ViewUtil.getAttributeResID(it.context, R.attr.primary_4)))
            } else {
                it.setImageBitmap(bitmap)
            }
            it.visibility = View.VISIBLE
        }

        imageView?.let {
            val bitmap = if (link.hasImageUrl()) images[link.imageUrl] else null
            it.stopLoadingPreview()
            it.setImageBitmap(bitmap)
            it.visibility = if (bitmap == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * Runs on the main thread for each finished image load. Only cards whose tag carries the same
     * guid and is not yet loaded get the images. The tag is then marked loaded so later binds do
     * not bring back the spinner. If the layout was collected, nothing happens, and any exception
     * is logged instead of reaching the Rx error path.
     */
    private fun bindLinkImageData(
        linkGuid: String,
        images: HashMap<String, Bitmap?>,
        links: List<LinkProto.Link>,
        linkPreviews: WeakReference<ViewGroup?>
    ) {
        linkPreviews.get()?.let {
            try {
                // Skips the loop when the layout has no children.
                if (it.childCount - 1 >= 0) {
                    (0..it.childCount - 1).forEach { i ->
                        val linkPreviewLayout = it.getChildAt(i)
                        val linkPreviewTag = linkPreviewLayout.tag as? LinkPreviewTag
                        if (linkPreviewTag != null) {
                            val linksSize = links.size
                            val linkIndex = linkPreviewTag.linkIndex
                            if (linkIndex >= 0 && linksSize >= linkIndex)
                                if (linkPreviewTag.linkGuid == linkGuid && !(linkPreviewTag.loaded)
                                ) {
                                    // The card's stored index selects its link from the list that
                                    // was filtered when the subscription was created.
                                    bindLinkPreviewImages(linkPreviewLayout, links[linkPreviewTag.linkIndex], images)
                                    linkPreviewTag.loaded = true
                                }
                        }
                    }
                }
            } catch (ex: Exception) {
                Timber.e(ex)
                Timber.e("Failed to load link image data")
            }
        }
    }

    /**
     * Runs on an io thread. Parses the decrypted LinkImageData file into a map from favicon or
     * image URL to bitmap. When several entries share a URL, the first one wins. A bitmap that
     * fails to decode is stored as null. Opening the stream happens outside the try, so a missing
     * file throws to the caller, where the Rx chain hands the error to its error handler.
     */
    private fun loadLinkImageData(guid: String): HashMap<String, Bitmap?> {
        val hashMap = HashMap<String, Bitmap?>()
        val linkFile = context.getDecryptedFile(guid)
        val linkFileInputStream = FileInputStream(linkFile)
        try {
            val linkImageData = LinkProto.LinkImageData.parseFrom(linkFileInputStream)
            linkImageData?.let { imageData ->
                imageData.dataItemList?.forEach { imageDataItem ->
                    if (imageDataItem.hasFavIconUrl() && imageDataItem.hasFaviconImage()) {
                        if (!hashMap.containsKey(imageDataItem.favIconUrl)) {
                            hashMap[imageDataItem.favIconUrl] = imageDataItem.faviconImage.toBitmap()
                        }
                    }

                    if (imageDataItem.hasImageUrl() && imageDataItem.hasOgImage()) {
                        if (!hashMap.containsKey(imageDataItem.imageUrl)) {
                            hashMap[imageDataItem.imageUrl] = imageDataItem.ogImage.toBitmap()
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // A parse failure is logged, and whatever entries were collected before it are still
            // returned.
            Timber.e(ex)
            Timber.e("Failed to parse LinkImageData: $guid")
        } finally {
            linkFileInputStream.close()
        }
        return hashMap
    }

    /**
     * Stored as a link card's view tag. It records which link index and image guid the card was
     * bound for, and whether the fetched images were already applied. loaded is the only mutable
     * field, set by bindLinkImageData.
     */
    data class LinkPreviewTag(val linkIndex: Int, val linkGuid: String?, var loaded: Boolean = false)
}
