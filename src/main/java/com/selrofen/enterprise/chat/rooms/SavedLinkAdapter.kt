/*
 * Binds saved links into rows of a saved-items list. Each bind fills the sender and saved-by
 * lines, the options button, and the site, title and description text, then the preview image and
 * favicon. Image and favicon bytes stored inline on the link are decoded right away. When the link
 * has an image meta guid, a decrypted cache file is parsed on an io thread and the bitmaps are
 * applied on the main thread; if that file is absent, a download is started instead. A
 * SavedLinkPreviewTag on the row's itemView records position, guid and loaded state, so later
 * binds skip finished work and late results for a recycled row are dropped.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.util.downloadLinkImageMeta
import com.selrofen.enterprise.util.getAttributeResID
import com.selrofen.enterprise.util.getDrawable
import androidx.core.view.isVisible
import com.selrofen.enterprise.util.showLoadingPreview
import com.selrofen.enterprise.util.stopLoadingPreview
import com.selrofen.enterprise.util.toBitmap
import com.selrofen.files.FileManager
import com.selrofen.proto.LinkProto
import com.selrofen.util.getDecryptedFile
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.FileInputStream
import timber.log.Timber
import com.selrofen.proto.LinkProto.Link

/**
 * Delegate for SavedLinkModel rows inside SavedItemsAdapter. Both layout ids are passed to
 * SavedLinkViewHolder and default to the saved-item container and link content layouts.
 */
class SavedLinkAdapter(private val savedItemsAdapter: SavedItemsAdapter,
                       private val savedItemInteractor: SavedItemInteractor,
                       private val context: Context,
                       private val fileManager: FileManager,
                       @LayoutRes private val containerLayout: Int = R.layout.layout_saved_item_container,
                       @LayoutRes private val contentLayout: Int = R.layout.layout_saved_item_content_link
)
    : DelegateAdapter<SavedLinkViewHolder, SavedLinkModel>(savedItemsAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup): SavedLinkViewHolder {
        val holder = SavedLinkViewHolder(parent, containerLayout, contentLayout)
        // Listeners are attached once per holder. They read the current item by adapterPosition at
        // tap time, so binds never need to replace them.
        bindClickListeners(holder)

        return holder
    }

    /**
     * The payload is ignored, so every bind redraws all parts. The image step runs last because it
     * may return early once the tag says loaded.
     */
    override fun onBindViewHolder(holder: SavedLinkViewHolder, item: SavedLinkModel, payload: List<Any>) {
        bindLinkMetadata(holder, item.link)
        bindLinkOptions(holder, item)
        bindLinkBasicData(holder, item)
        bindLinkImage(holder, item)
    }

    private fun bindLinkBasicData(holder: SavedLinkViewHolder, item: SavedLinkModel) {
        val link = item.link

        // Site name wins over URL. With neither, a recycled view keeps the text from its previous
        // bind.
        if (link.hasSiteName()) {
            holder.linkSiteName?.text = link.siteName
        } else if (link.hasUrl()) {
            holder.linkSiteName?.text = link.url
        }

        if(link.hasPageTitle()) {
            holder.linkTitle?.visibility = View.VISIBLE
            holder.linkTitle?.text = link.pageTitle
        } else {
            holder.linkTitle?.visibility = View.GONE
        }

        if (link.hasDescription()) {
            holder.linkDescription?.visibility = View.VISIBLE
            holder.linkDescription?.text = link.description
        } else {
            holder.linkDescription?.visibility = View.GONE
        }
    }

    @SuppressWarnings("ComplexMethod")
    private fun bindLinkImage(holder: SavedLinkViewHolder, item: SavedLinkModel) {
        val link = item.link
        // Guid is null unless image meta exists and its guid is non-blank, so a missing guid and a
        // blank guid compare alike against the tag.
        val linkImageGuid = if(link.hasLinkImageMeta() && !link.linkImageMeta.guid.isNullOrBlank()) link.linkImageMeta.guid else null
        val linkIndex = holder.adapterPosition
        var linkTag = holder.itemView.tag as? SavedLinkPreviewTag

        // The tag is replaced when position or guid differ. For example, a row recycled from
        // position 3 to 7 gets a fresh tag with loaded false.
        if (linkTag == null || linkTag.linkIndex != linkIndex || linkTag.linkGuid != linkImageGuid) {
            linkTag = SavedLinkPreviewTag(linkIndex, linkImageGuid, false)
            holder.itemView.tag = linkTag
        }

        // Once loaded, the bitmaps already on the views stay; there is no re-decode and no new
        // subscription.
        if (linkTag.loaded) { return }

        holder.linkImage?.let { linkImage ->
            if (link.hasImage()) {
                linkImage.stopLoadingPreview()

                val imageBytes = link.image
                val image = imageBytes.toBitmap()
                // Marked loaded even when decoding fails, so a bad inline image is hidden and not
                // retried on every bind, unless the favicon still waits on the image meta.
                linkTag.loaded = linkImageGuid.isNullOrBlank() || link.hasFavIcon() || !link.hasFavIconUrl()

                if (image == null) {
                    linkImage.visibility = View.GONE
                } else {
                    linkImage.setImageBitmap(image)
                    linkImage.visibility = View.VISIBLE
                }
            } else if (link.hasImageUrl()) {

                // With an image URL but no meta guid, nothing will load the image, so the view is
                // hidden. With a guid, a loading preview shows until bindLinkImageLoaded replaces
                // it.
                if(!linkImageGuid.isNullOrBlank()) {
                    linkImage.showLoadingPreview()
                    linkImage.visibility = View.VISIBLE
                } else {
                    linkImage.stopLoadingPreview()
                    linkImage.visibility = View.GONE
                }

            } else {
                linkImage.stopLoadingPreview()
                linkImage.visibility = View.GONE
            }
        }

        holder.linkIcon?.let { linkIcon ->

            if (link.hasFavIcon()) {
                linkIcon.stopLoadingPreview()

                val iconBytes = link.favIcon
                val iconBitmap = iconBytes.toBitmap()

                if (iconBitmap == null) {
                    with(linkIcon.context) {
                        linkIcon.setImageDrawable(getDrawable(R.drawable.shape, getAttributeResID(R.attr.primary_4)))
                    }
                } else {
                    linkIcon.setImageBitmap(iconBitmap)
                }
            } else if(link.hasFavIconUrl() && !linkImageGuid.isNullOrBlank() && SelrofenConfig.areLinkPreviewsEnabled()) {
                linkIcon.showLoadingPreview()
            } else {
                linkIcon.stopLoadingPreview()

                with(linkIcon.context) {
                    linkIcon.setImageDrawable(getDrawable(R.drawable.shape, getAttributeResID(R.attr.primary_4)))
                }
            }
        }

        // This also runs when the inline image set loaded earlier in this same call. Its async
        // result is then discarded by the loaded check in bindLinkImageLoaded.
        if (!linkImageGuid.isNullOrBlank()) {
            // Whichever value a branch yields, the subscription or the result of
            // downloadLinkImageMeta, is added to the parent adapter's fileEventObservers. The add
            // is skipped when that list is null.
            val linkImageEvent = if (context.getDecryptedFile(linkImageGuid).exists()) {
                Single.just(linkImageGuid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map { loadLinkImageData(linkImageGuid, link) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // linkIndex and link are the values captured at bind time, not re-read
                            // from the holder.
                            val loadedData = SavedLinkLoadedData(linkIndex, link, it.first, it.second)
                            bindLinkImageLoaded(holder, loadedData)
                        }) { Timber.e(it) }
            } else {
                fileManager.downloadLinkImageMeta(context, link.linkImageMeta)
            }
            savedItemsAdapter.fileEventObservers?.add(linkImageEvent)
        }
    }

    /**
     * Applies async bitmaps only while the row still shows the same link, meaning the tag exists,
     * is not loaded, and its position and guid match.
     */
    private fun bindLinkImageLoaded(holder: SavedLinkViewHolder, loadedData: SavedLinkLoadedData) {
        val link = loadedData.link
        val linkImageGuid = if(link.hasLinkImageMeta() && !link.linkImageMeta.guid.isNullOrBlank()) link.linkImageMeta.guid else null
        val linkTag = holder.itemView.tag as? SavedLinkPreviewTag

        // Example: the holder is rebound to a link with another guid before the io work ends. The
        // guids then differ and the old bitmaps are not painted.
        if (linkTag == null || linkTag.loaded || linkTag.linkIndex != holder.adapterPosition || linkTag.linkGuid != linkImageGuid) { return }

        // The image is replaced only when the link had no inline bytes, so an inline image set by
        // bindLinkImage is kept.
        if (link.hasImageUrl() && !link.hasImage()) {
            holder.linkImage?.let { linkImage ->
                linkImage.stopLoadingPreview()

                if (loadedData.ogImage == null) {
                    linkImage.visibility = View.GONE
                } else {
                    linkImage.visibility = View.VISIBLE
                    linkImage.setImageBitmap(loadedData.ogImage)
                }
            }
        }

        if (link.hasFavIconUrl()) {
            holder.linkIcon?.let { linkIcon ->
                linkIcon.stopLoadingPreview()

                if (loadedData.favIcon == null) {
                    with(linkIcon.context) {
                        linkIcon.setImageDrawable(getDrawable(R.drawable.shape, getAttributeResID(R.attr.primary_4)))
                    }
                } else {
                    linkIcon.setImageBitmap(loadedData.favIcon)
                }
            }
        }

        // The row is marked loaded even when both bitmaps are null, so a cache miss is not
        // reparsed on every rebind.
        linkTag.loaded = true
    }

    private fun bindLinkOptions(holder: SavedLinkViewHolder, item: SavedLinkModel) {
        // The options button is hidden in delete mode, but its listener is still set.
        holder.optionsButton?.isVisible = !savedItemsAdapter.getDeleteMode()
        holder.optionsButton?.setOnClickListener { savedItemInteractor.showLinkOptions(holder, item) }
    }

    @SuppressWarnings("ComplexMethod")
    private fun bindLinkMetadata(holder: SavedLinkViewHolder, link: LinkProto.Link) {

        // Sender line needs both user and timestamp. INVISIBLE rather than GONE keeps the row's
        // layout space, and an unknown user hides both texts the same way.
        if (link.hasOriginallySentByUser() && link.hasOriginallySentTimestamp()) {
            val sender = link.originallySentByUser.let { SelrofenUser.getUserWithServerIDHash(it) }

            if(sender != null) {
                holder.senderNameText?.visibility = View.VISIBLE
                holder.senderTimeText?.visibility = View.VISIBLE

                holder.senderNameText?.text = sender.primaryName
                holder.senderTimeText?.text = link.originallySentTimestamp
                        .let { CoreUtils.formatTimestamp(it, true, false) }
            } else {
                holder.senderNameText?.visibility = View.INVISIBLE
                holder.senderTimeText?.visibility = View.INVISIBLE
            }
        } else {
            holder.senderNameText?.visibility = View.INVISIBLE
            holder.senderTimeText?.visibility = View.INVISIBLE
        }

        if (link.hasPinnedByUser() && link.hasPinnedTimestamp()) {
            val savedBy = link.pinnedByUser.let { SelrofenUser.getUserWithServerIDHash(it) }

            if(savedBy != null) {
                holder.savedText?.visibility = View.VISIBLE

                val savedByName = savedBy.primaryName
                // The formatted time is lowercased and compared with the today and yesterday
                // strings. A match uses the template that takes the time first; any other time
                // uses saved_by, which takes the name first.
                val savedTime = link.pinnedTimestamp.let { CoreUtils.formatTimestamp(it, true, false) }.toLowerCase()
                if (savedTime.equals(context.getString(R.string.today), ignoreCase = true)
                        || savedTime.equals(context.getString(R.string.Yesterday), ignoreCase = true)) {
                    holder.savedText?.text = context.getString(R.string.saved_items_saved_today_yesterday, savedTime, savedByName)
                } else {
                    holder.savedText?.text = context.getString(R.string.saved_items_saved_by, savedByName, savedTime)
                }
            } else {
                holder.savedText?.visibility = View.GONE
            }
        } else {
            holder.savedText?.visibility = View.GONE
        }
    }

    /**
     * Parses the decrypted meta file as a LinkImageDataItem and decodes only bitmaps whose cached
     * URL equals the link's current URL, so a cache for a changed URL yields null. A parse failure
     * is logged and leaves both null. The stream is closed in finally, and the pair holds the
     * favicon first, then the image.
     */
    private fun loadLinkImageData(linkImageMetaGuid: String, link: LinkProto.Link): Pair<Bitmap?, Bitmap?> {
        var ogImage: Bitmap? = null
        var favIcon: Bitmap? = null
        val file = context.getDecryptedFile(linkImageMetaGuid)
        val stream = FileInputStream(file)
        var imageDataItem: LinkProto.LinkImageDataItem

        try {
            imageDataItem = LinkProto.LinkImageDataItem.parseFrom(stream)

            // Only use the cached favicon if it belongs to the link's favicon URL
            if (link.hasFavIconUrl() && imageDataItem.hasFavIconUrl() && link.favIconUrl == imageDataItem.favIconUrl) {
                imageDataItem.faviconImage?.toBitmap().let { bitmap -> favIcon = bitmap }
            }

            // Only use the cached image if it belongs to the link's image URL
            if (link.hasImageUrl() && imageDataItem.hasImageUrl() && link.imageUrl == imageDataItem.imageUrl) {
                imageDataItem.ogImage?.toBitmap().let { bitmap -> ogImage = bitmap }
            }
        } catch (e: Exception) {
            Timber.e(e)
            Timber.e("Failed to parse linkImageDataItem: $linkImageMetaGuid")
        } finally {
            stream.close()
        }
        return Pair(favIcon, ogImage)
    }

    private fun bindClickListeners(holder: SavedLinkViewHolder) {
        holder.linkContent?.setOnClickListener {
            if (!savedItemsAdapter.getDeleteMode()) {
                // The model is fetched by the position at tap time. The cast assumes that position
                // holds a SavedLinkModel.
                val link = savedItemsAdapter.data[holder.adapterPosition] as SavedLinkModel

                if(link.link.hasUrl()) {
                    savedItemInteractor.navigateToUrl(link.link.url)
                }
            } else {
                // In delete mode the tap is forwarded to the row's own click, so the content area
                // behaves like the rest of the row.
                holder.itemView.performClick()
            }
        }
    }
}

/**
 * One SavedLinkModel per Link, in the same order; an empty list gives an empty list.
 */
fun List<Link>.toSavedLinkModels(): List<SavedLinkModel> = map { SavedLinkModel(it) }
