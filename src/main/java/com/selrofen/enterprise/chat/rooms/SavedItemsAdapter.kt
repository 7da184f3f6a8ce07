/*
 * Shows a list of saved files, photos and links, hands each row to one of three sub-adapters by
 * view type, and adds a delete-selection mode on top. start() subscribes to the file manager's
 * state and progress streams so matching rows get partial refreshes, and stop() disposes those
 * subscriptions. setDeleteMode(true) starts a support ActionMode. Its callback turns on
 * isDeleteMode and rebinds every row, taps on rows then add or remove entries in selectedFiles and
 * selectedLinks, and the remove action passes both lists to the interactor. A top-level extension
 * turns file protos into photo or file models.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.util.setVisible
import com.selrofen.files.FileManager
import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit
import com.lanbetro.config.SelrofenConfig
import com.selrofen.enterprise.messages.model.AttachmentMetaData

class SavedItemsAdapter(
    private val context: Context,
    private val savedItemInteractor: SavedItemInteractor,
    private val fileManager: FileManager
) : DelegateRecyclerAdapter() {
    companion object {
        const val TYPE_FILE = 100
        const val TYPE_PHOTO = 200
        const val TYPE_LINK = 300
    }

    /**
     * Stays null until the first start(). Each subscribe() replaces it with a new composite.
     */
    var fileEventObservers: CompositeDisposable? = null
    val selectedFiles = ArrayList<MessageProto.MessageBody.File>()
    val selectedLinks = ArrayList<LinkProto.Link>()
    /**
     * Maps a guid to the last progress value seen for it. It is written on the main thread by the
     * progress stream.
     */
    val fileProgress = HashMap<String, Long>()
    private var actionMode: ActionMode? = null
    private var isDeleteMode: Boolean = false

    override fun start() {
        super.start()
        subscribe()
    }

    override fun stop() {
        super.stop()
        unsubscribe()
    }

    /**
     * These keys must match the ones registered in init. Any other item type throws.
     */
    override fun getViewType(item: Any): Int {
        return when (item) {
            is SavedFileModel -> {
                TYPE_FILE
            }
            is SavedPhotoModel -> {
                TYPE_PHOTO
            }
            is SavedLinkModel -> {
                TYPE_LINK
            }
            else -> throw IllegalArgumentException("Unknown object: ${item::class.simpleName}")
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val item = data[position]

        // The holder type and the item type must both match before the selection overlay is
        // applied. In every case super.onBindViewHolder then runs with the same arguments.
        if (holder is SavedItemViewHolder && item is SavedFilesModel) {
            bindSavedFileLayout(holder, item)
        } else if (holder is SavedLinkViewHolder && item is SavedLinkModel) {
            bindSavedLinkLayout(holder, item)
        }

        super.onBindViewHolder(holder, position, payloads)
    }

    private fun bindSavedFileLayout(holder: SavedItemViewHolder, item: SavedFilesModel) {
        holder.deleteCheckBox?.setVisible(isDeleteMode)
        if (!isDeleteMode) {
            holder.deleteCheckBox?.isChecked = false
        } else {
            // indexOf tests membership by equality, so the checkbox matches the current selection
            // when a row is rebound.
            holder.deleteCheckBox?.isChecked = selectedFiles.indexOf(item.file) >= 0
            holder.itemView.setOnClickListener {
                // Toggles the item: if it is already selected it is removed and unchecked,
                // otherwise it is added and checked.
                val selected = selectedFiles.indexOf(item.file) >= 0
                holder.deleteCheckBox?.isChecked = selected
                if (selected) {
                    selectedFiles.remove(item.file)
                    holder.deleteCheckBox?.isChecked = false
                } else {
                    selectedFiles.add(item.file)
                    holder.deleteCheckBox?.isChecked = true
                }
            }
        }
    }

    private fun bindSavedLinkLayout(holder: SavedLinkViewHolder, item: SavedLinkModel) {
        holder.deleteCheckBox?.setVisible(isDeleteMode)
        if (!isDeleteMode) {
            holder.deleteCheckBox?.isChecked = false
        } else {
            holder.deleteCheckBox?.isChecked = selectedLinks.indexOf(item.link) >= 0
            holder.itemView.setOnClickListener {
                val selected = selectedLinks.indexOf(item.link) >= 0
                holder.deleteCheckBox?.isChecked = selected
                if (selected) {
                    selectedLinks.remove(item.link)
                    holder.deleteCheckBox?.isChecked = false
                } else {
                    selectedLinks.add(item.link)
                    holder.deleteCheckBox?.isChecked = true
                }
            }
        }
    }

    private fun subscribe() {
        Timber.d("Subscribing to file events")
        fileEventObservers = CompositeDisposable().apply {
            // The guid lookup runs on the io scheduler against a copy of data, so the scan does
            // not read the live list off the main thread.
            add(fileManager.stateEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map { (guid) ->
                    filterGuidIndexed(ArrayList(data), guid)
                        .map { it.first }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // The FILE_STATE payload asks for a partial rebind of each row whose item
                    // matched the guid.
                    for (index in it) notifyItemChanged(index, listOf(MessagePartialUpdate.FILE_STATE))
                }, Consumer {
                    Timber.e(it)
                }))

            // Groups progress events into windows of up to 100 ms or 500 events and drops empty
            // windows. Within a window only the highest value per guid is kept. For example,
            // [(a,10),(a,40),(b,5)] sorts to [(a,40),(a,10),(b,5)], and distinctBy turns that into
            // [(a,40),(b,5)].
            add(fileManager.progressEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .buffer(100, TimeUnit.MILLISECONDS, 500)
                .filter { it.isNotEmpty() }
                .map { progressList ->
                    progressList
                        .sortedByDescending { it.second }
                        .distinctBy { it.first }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map { progressList ->
                    val notificationIndices = ArrayList<Int>()
                    // This step already runs on the main thread, so it records progress and scans
                    // the live data list directly.
                    progressList.forEach {
                        val guid = it.first
                        fileProgress[guid] = it.second
                        filterGuidIndexed(data, guid).forEach { item ->
                            notificationIndices.add(item.first)
                        }
                    }
                    notificationIndices
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    it.forEach { index ->
                        try {
                            // Each notification is wrapped on its own, so one failing index does
                            // not stop the rows after it.
                            notifyItemChanged(index, listOf(MessagePartialUpdate.FILE_STATE))
                        } catch (ex: Exception) { Timber.e(ex) }
                    }
                }, Consumer {
                    Timber.e(it)
                }))
        }
    }

    private fun unsubscribe() {
        // The reference is not cleared here. The next subscribe() overwrites it.
        fileEventObservers?.dispose()
    }

    /**
     * Filters the index and position of items that have the matching guid
     */
    private fun filterGuidIndexed(data: List<Any>, guid: String): List<Pair<Int, Any>> {
        // Pairs each item with its index and returns the matches in list order. A link whose
        // linkImageMeta is null never matches, and neither does any type not listed.
        return data.mapIndexed { index, item -> Pair(index, item) }
            .filter {
                when (it.second) {
                    is SavedFileModel -> guid == (it.second as SavedFileModel).metaData.guid
                    is SavedPhotoModel -> guid == (it.second as SavedPhotoModel).metaData.guid
                    is SavedLinkModel -> guid == (it.second as SavedLinkModel).link.linkImageMeta?.guid
                    else -> false
                }
            }
    }

    /**
     * Enabling only works when context is a BaseActivity, otherwise nothing happens. Disabling
     * finishes the active mode, which leads to onDestroyActionMode resetting the state.
     */
    fun setDeleteMode(deleteModeEnabled: Boolean) {
        if (deleteModeEnabled) {
            (context as? BaseActivity)?.startSupportActionMode(actionModeCallback)
        } else {
            actionMode?.let { it.finish() }
        }
    }

    fun getDeleteMode(): Boolean = isDeleteMode

    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The flag is set before notifyDataSetChanged, so the rebind shows the checkboxes.
            isDeleteMode = true
            actionMode = mode
            menu.add(0, R.id.context_menu_remove, 0, context.getString(R.string.saved_items_context_menu_remove))
            notifyDataSetChanged()
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false signals that the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.context_menu_remove -> {
                    // Passes the live selection lists and leaves the action mode open. Every item
                    // id returns true.
                    savedItemInteractor.removeSavedFilesAndLinks(selectedFiles, selectedLinks)
                    true
                }
                else -> true
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clears the flag and both selections, then rebinds every row so the checkboxes are
            // hidden and unchecked.
            isDeleteMode = false
            selectedFiles.clear()
            selectedLinks.clear()
            actionMode = null
            notifyDataSetChanged()
        }
    }

    /**
     * Each sub-adapter gets this adapter, the interactor, the context and the file manager.
     */
    init {
        addAdapter(TYPE_FILE, SavedFileAdapter(this, savedItemInteractor, context, fileManager))
        addAdapter(TYPE_PHOTO, SavedPhotoAdapter(this, savedItemInteractor, context, fileManager))
        addAdapter(TYPE_LINK, SavedLinkAdapter(this, savedItemInteractor, context, fileManager))
    }
}

fun List<MessageProto.MessageBody.File>.toSavedFilesModels(): List<SavedFilesModel> {
    return map {
        val metadata = it.fileMetadata
        // An image whose size is within the auto-download limit becomes a photo model that carries
        // its image metadata. For example, "image/png" under the limit becomes a photo.
        // "application/pdf", or an image over the limit, becomes a file model.
        if (metadata.mimetype.startsWith("image") && metadata.size <= SelrofenConfig.maxAutoDownloadSize) {
            SavedPhotoModel(it, AttachmentMetaData(it.fileMetadata, it.imageMetadata))
        } else {
            SavedFileModel(it, AttachmentMetaData(it.fileMetadata))
        }
    }
}
