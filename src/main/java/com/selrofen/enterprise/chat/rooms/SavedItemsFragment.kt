/*
 * Shows one conversation's saved files and saved links in two tabs, and lets master users rename
 * or remove them. onViewCreated reads the group ID, looks up the conversation and wires the list,
 * toolbar and tabs. onStart subscribes to the event bus, attaches the presenter and loads
 * whichever tab is selected; onStop undoes those steps. The presenter answers through
 * setSavedFiles, setSavedLinks and the handle*Error callbacks, which hide the progress bar and
 * recompute the empty view and toolbar menu. Secure room events for this conversation can close
 * the screen, reload the current tab or update the menu.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.messaging.SecureRoomManager
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.views.AdvancedRecyclerView
import com.selrofen.enterprise.views.AttachmentView
import com.selrofen.enterprise.views.SecureTextInputLayout
import com.selrofen.files.FileManager
import com.selrofen.files.FileVaultPair
import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf
import timber.log.Timber

/**
 * Fragment for viewing and managing the Saved Items of a conversation. Contains logic to
 * handle tab selection and processing of the pinned items.
 */
class SavedItemsFragment: ValidSessionFragment(), SavedItemInteractor, SavedItemsPresenter.SavedItemsView{

    /**
     * The ID is stored under the key "vGroupID", which onViewCreated requires, so a fragment
     * created without newInstance fails there with IllegalArgumentException.
     */
    companion object {
        fun newInstance(vGroupId: String): SavedItemsFragment = SavedItemsFragment().apply {
            arguments = bundleOf(
                    "vGroupID" to vGroupId
            )
        }
    }

    /**
     * These three are assigned in onViewCreated and read in onStart, the callbacks and event
     * handling, so they are only usable after the view exists.
     */
    private lateinit var presenter: SavedItemsPresenter
    private lateinit var convo: SelrofenConvoInterface
    private lateinit var vGroupID: String

    /**
     * Set by sendSavedItemsControlMessage; the next list delivered by setSavedFiles or
     * setSavedLinks turns delete mode off and clears it, so selection mode ends only once
     * refreshed data arrives.
     */
    private var hideDeleteMode: Boolean = false

    private val fileManager: FileManager by lazy {
        createFileManager()
    }

    private fun createFileManager(): FileManager = App.appContext.fileManager

    /**
     * One adapter serves both tabs; setItems replaces its contents with files or links. It is
     * created on first access with activity!!, which happens in onViewCreated when it is attached
     * to the list.
     */
    private val adapter: SavedItemsAdapter by lazy {
        SavedItemsAdapter(activity!!, this, fileManager)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_saved_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument or unknown conversation fails fast here rather than leaving the
        // lateinit fields unset.
        vGroupID = arguments?.getString("vGroupID", null)
                ?: throw IllegalArgumentException("Must provide valid vGroupID")
        presenter = SavedItemsPresenter(activity!!)
        convo = App.appContext.convoRepository.get(vGroupID) 
            ?: throw IllegalArgumentException("Convo must not be null")

        // Must run after convo is assigned, because refreshToolbarMenu reads convo.selfUser and
        // adapter.data.
        setupToolbar()
        with(requireView().findViewById<AdvancedRecyclerView>(R.id.savedItemsList)) {
            adapter = this@SavedItemsFragment.adapter
            layoutManager = SmoothScrollLinearLayoutManager(context, false)
            addItemDecoration(DividerItemDecoration(ViewUtil.getDrawable(context, R.drawable.list_divider)))
        }
        // The first data load comes from onStart, which refreshes whichever tab is selected;
        // afterwards the tab listener reloads on each tab change.
        setupTabs()
    }

    override fun onStart() {
        super.onStart()
        // While started, the fragment receives SecureRoomManager events and presenter callbacks go
        // to this view.
        App.subscribe(this)
        presenter.attachView(this)
        adapter.start()

        // Position 0 is the files tab and 1 the links tab, matching the order setupTabs adds them;
        // any other position loads nothing.
        if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 0) {
            refreshSavedFiles()
        } else if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 1) {
            refreshSavedLinks()
        }
    }

    /**
     * Mirrors onStart so no bus events reach handleSecureRoomManagerEvent while the fragment is
     * stopped.
     */
    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
        presenter.detachView()
        adapter.stop()
    }


    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.title_saved_items)
        ViewUtil.setupToolbarBack(requireView().findViewById(R.id.toolbar), activity)
        refreshToolbarMenu()
    }

    private fun setupTabs() {
        val tab1 = requireView().findViewById<TabLayout>(R.id.tabs).newTab()
        tab1.setCustomView(R.layout.layout_tab)
        tab1.text = getString(R.string.saved_items_files)
        requireView().findViewById<TabLayout>(R.id.tabs).addTab(tab1)

        val tab2 = requireView().findViewById<TabLayout>(R.id.tabs).newTab()
        tab2.setCustomView(R.layout.layout_tab)
        tab2.text = getString(R.string.saved_items_links)
        requireView().findViewById<TabLayout>(R.id.tabs).addTab(tab2)

        requireView().findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                return // intentionally left blank
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                return // intentionally left blank
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    refreshSavedFiles()
                } else if (tab.position == 1) {
                    refreshSavedLinks()
                }
            }

        })

        // Makes the files tab the selected one, so the first refresh loads files.
        requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.select()
    }

    /**
     * Clearing before inflating keeps repeated calls from stacking duplicate menu items and resets
     * the click listener each time.
     */
    private fun refreshToolbarMenu() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar) ?: return
        toolbar.menu?.clear()
        toolbar.inflateMenu(R.menu.menu_pinned_files)
        toolbar.setOnMenuItemClickListener { onMenuItemClicked(it) }
        val deleteFileIcon = toolbar.menu.findItem(R.id.unpin_item)
        val unwrappedIcon = deleteFileIcon.icon
        // mutate gives this icon its own drawable state, so the color filter does not tint other
        // users of the same drawable resource.
        unwrappedIcon.mutate()
        unwrappedIcon.setColorFilter(ViewUtil.getAttributeColor(toolbar.context, R.attr.header_p2), PorterDuff.Mode.SRC_ATOP)
        // The unpin action appears only for a master user with at least one item; a null selfUser
        // or an empty list hides it.
        deleteFileIcon.isVisible = convo.selfUser?.isMaster == true && adapter.data.isNotEmpty()
    }

    /**
     * The small progress bar always shows, but the full loading layout appears only when the list
     * is empty and no empty message is showing, e.g. on first open; with items already listed,
     * they stay visible during the reload.
     */
    private fun refreshSavedFiles() {
        requireActivity().runOnUiThread {
            addLoadingItem()
            requireView().findViewById<LinearLayout>(R.id.loadingLayout).visible = adapter.data.isEmpty()
                    && requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility == View.GONE
            dismissProgressDialog()
        }
        // The presenter call runs on the caller's thread, outside the posted UI block.
        presenter.refreshSavedFiles(vGroupID)
    }

    private fun refreshSavedLinks() {
        requireActivity().runOnUiThread {
            addLoadingItem()
            requireView().findViewById<LinearLayout>(R.id.loadingLayout).visible = adapter.data.isEmpty()
                    && requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility == View.GONE
            dismissProgressDialog()
        }
        presenter.refreshSavedLinks(vGroupID)
    }

    /**
     * Presenter callback for the files tab: ends a pending delete mode, replaces the list, then
     * recomputes the empty state and menu.
     */
    override fun setSavedFiles(savedFiles: List<SavedFilesModel>) {
        if (hideDeleteMode) {
            adapter.setDeleteMode(false)
            hideDeleteMode = false
        }
        removeLoadingItem()
        adapter.setItems(savedFiles)
        refreshEmptyView()
    }

    /**
     * The current items stay in the adapter; only the progress bar and empty state are updated
     * before the alert.
     */
    override fun handleRefreshError() {
        removeLoadingItem()
        refreshEmptyView()
        showAlert(getString(R.string.saved_items_error_refresh_title), getString(R.string.saved_items_error_message))
    }

    override fun setSavedLinks(savedLinks: List<SavedLinkModel>) {
        if (hideDeleteMode) {
            adapter.setDeleteMode(false)
            hideDeleteMode = false
        }
        removeLoadingItem()
        adapter.setItems(savedLinks)
        refreshEmptyView()
    }

    /**
     * An empty selection simply leaves delete mode without calling the presenter. Otherwise delete
     * mode stays on until new data arrives or handleRemoveError turns it off.
     */
    override fun removeSavedFilesAndLinks(savedFiles: ArrayList<MessageProto.MessageBody.File>, savedLinks: ArrayList<LinkProto.Link>) {
        if (savedFiles.isEmpty() && savedLinks.isEmpty()) {
            adapter.setDeleteMode(false)
        } else {
            requireActivity().runOnUiThread {
                addLoadingItem()
            }
            presenter.removeSavedFilesAndLinks(vGroupID, savedFiles, savedLinks)
        }
    }

    /**
     * Flags that the next list delivered should end delete mode.
     */
    override fun sendSavedItemsControlMessage(fileVaultPair: FileVaultPair) {
        hideDeleteMode = true
        App.appContext.secureRoomManager.sendSavedItemsControlMessage(vGroupID, fileVaultPair)
    }

    override fun handleRemoveError() {
        adapter.setDeleteMode(false)
        dismissProgressDialog()
        removeLoadingItem()
        refreshEmptyView()
        showAlert(getString(R.string.saved_items_error_remove_title), getString(R.string.saved_items_error_message))
    }

    override fun handleRenameError() {
        dismissProgressDialog()
        removeLoadingItem()
        refreshEmptyView()
        showAlert(getString(R.string.saved_items_error_rename_title), getString(R.string.saved_items_error_message))
    }

    /**
     * The empty message takes two parts, who can save items and what kind of conversation this is.
     * A conversation that is both a group and a secure room gets the group wording; one that is
     * neither keeps its existing text.
     */
    private fun refreshEmptyView() {
        if (convo.isGroupConversation) {
            requireView().findViewById<TextView>(R.id.savedItemsEmptyText).text =
                    String.format(getString(R.string.saved_items_empty_message),
                            getString(R.string.saved_items_empty_message_conversation_members),
                            getString(R.string.saved_items_empty_message_group))
        } else if (convo.isSecureRoom) {
            requireView().findViewById<TextView>(R.id.savedItemsEmptyText).text =
                    String.format(getString(R.string.saved_items_empty_message),
                            getString(R.string.saved_items_empty_message_moderators),
                            getString(R.string.saved_items_empty_message_room))
        }

        // The empty layout tracks the adapter alone, and its title follows the selected tab: files
        // for 0, links for 1.
        requireView().findViewById<LinearLayout>(R.id.emptyLayout).visible = adapter.data.isEmpty()
        if (requireView().findViewById<LinearLayout>(R.id.emptyLayout).visible) {
            if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 0) {
                requireView().findViewById<TextView>(R.id.emptyViewTitle).text = getString(R.string.saved_items_empty_files)
            } else if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 1) {
                requireView().findViewById<TextView>(R.id.emptyViewTitle).text = getString(R.string.saved_items_empty_links)
            }
        }
        // Every caller ends loading here, so the full loading layout is hidden and the unpin icon
        // updates as items appear or disappear.
        requireView().findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
        refreshToolbarMenu()
    }

    private fun addLoadingItem() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun removeLoadingItem() {
        // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
    }

    /**
     * The URL opens only if some activity can handle ACTION_VIEW for it; otherwise nothing
     * happens.
     */
    override fun navigateToUrl(url: String) {
        activity?.let {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            if (intent.resolveActivity(it.packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    /**
     * Opens a rename dialog pre-filled with the current name, with the cursor at the end.
     */
    fun showRenameFileDialog(item: SavedFilesModel) {
        context?.let {
            val dialogBuilder = AlertDialog.Builder(it)
            val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_text_input, null)

            val editText = dialogView.findViewById<EditText>(R.id.dialogInputEditText)
            val inputTextLayout = dialogView.findViewById<SecureTextInputLayout>(R.id.textInputLayout)
            val fileName = item.file.fileMetadata.name

            editText.setSingleLine()
            inputTextLayout.setHint(getString(R.string.saved_items_file_name))
            editText.setText(fileName)
            editText.setSelection(editText.text.length)
            dialogBuilder.setTitle(R.string.saved_items_rename_file)
            dialogBuilder.setView(dialogView)
            dialogBuilder.setPositiveButton(this.getString(R.string.dialog_button_rename)) { dialog, _ ->
                var newFileName = editText.text.toString().trim { char -> char <= ' ' }
                // The original extension is appended when the new name lacks it: "report.pdf"
                // renamed to "summary" becomes "summary.pdf", and "summary.txt" becomes
                // "summary.txt.pdf". A name without a dot has an empty extension, so nothing is
                // added.
                val originalExtension = fileName.substringAfterLast('.', "")
                val newExtension = newFileName.substringAfterLast('.', "")
                // keep the original file extension
                if (originalExtension.isNotEmpty() && originalExtension != newExtension) {
                    newFileName = "$newFileName.$originalExtension"
                }
                // An unchanged name, such as "report.pdf" kept as is, closes the dialog without a
                // presenter call.
                if (fileName != newFileName) {
                    presenter.renameSavedFile(vGroupID, item.file.fileMetadata.guid, newFileName)
                }
                dialog.dismiss()
            }
            dialogBuilder.setNegativeButton(this.getString(R.string.dialog_button_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            dialogBuilder.create().show()
        }
    }

    /**
     * Only home reports the click as handled; unpin_item turns on delete mode but still returns
     * false.
     */
    private fun onMenuItemClicked(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.unpin_item -> adapter.setDeleteMode(true)
        }
        return false
    }

    /**
     * If an AttachmentView tagged "AttachmentView" sits on the window's root view, back removes it
     * and reports handled instead of leaving the screen.
     */
    override fun onBackPressed(): Boolean {
        activity?.window?.decorView?.rootView?.findViewWithTag<AttachmentView>("AttachmentView")?.apply {
            (activity?.window?.decorView?.rootView as? ViewGroup)?.removeView(this)
            return true
        }
        return super.onBackPressed()
    }

    /**
     * Open and export call the row's own click and long-click handlers, so they behave exactly
     * like tapping or long-pressing the row. The popup listener tints the options button with the
     * accent color while the menu is open.
     */
    @Suppress("DEPRECATION")
    override fun showFileOptions(holder: SavedFileViewHolder, item: SavedFileModel) {
        val anchorView = holder.optionsButton!!
        val selfUser = convo.selfUser
        SmartOptionDialogBuilder().apply {
            setPopupListener { view, opened ->
                val color = if (opened) {
                    ViewUtil.getAttributeColor(view.context, R.attr.colorAccent)
                } else {
                    ViewUtil.getAttributeColor(view.context, R.attr.primary_6)
                }
                (view as? ImageView)?.imageTintList = ColorStateList.valueOf(color)
            }
            addSimpleOption(0, R.string.saved_items_open_file) {
                holder.fileContent?.callOnClick()
            }
            addSimpleOption(0, R.string.saved_items_export_file) {
                holder.fileContent?.performLongClick()
            }
            // Rename and remove are offered only to master users, the same check that shows the
            // unpin action.
            if (selfUser?.isMaster == true) {
                addSimpleOption(0, R.string.saved_items_rename_file) {
                    // showRenameFileDialog takes a SavedFilesModel, so the item is cast to that
                    // type.
                    showRenameFileDialog(item as SavedFilesModel)
                }
                addSimpleOption(0, R.string.saved_items_remove_file) {
                    // A single removal goes straight to the presenter, without delete mode or the
                    // progress bar that removeSavedFilesAndLinks shows.
                    presenter.removeSavedFilesAndLinks(vGroupID, arrayListOf(item.file), arrayListOf())
                }
            }
        }.show(anchorView.context, anchorView)
    }

    /**
     * Same menu as showFileOptions, but open and export act on the row's photo container.
     */
    @Suppress("DEPRECATION")
    override fun showPhotoOptions(holder: SavedPhotoViewHolder, item: SavedPhotoModel) {
        val anchorView = holder.optionsButton!!
        val selfUser = convo.selfUser
        SmartOptionDialogBuilder().apply {
            setPopupListener { view, opened ->
                val color = if (opened) {
                    ViewUtil.getAttributeColor(view.context, R.attr.colorAccent)
                } else {
                    ViewUtil.getAttributeColor(view.context, R.attr.primary_6)
                }
                (view as? ImageView)?.imageTintList = ColorStateList.valueOf(color)
            }
            addSimpleOption(0, R.string.saved_items_open_file) {
                holder.photoContainer?.callOnClick()
            }
            addSimpleOption(0, R.string.saved_items_export_file) {
                holder.photoContainer?.performLongClick()
            }
            if (selfUser?.isMaster == true) {
                addSimpleOption(0, R.string.saved_items_rename_file) {
                    showRenameFileDialog(item as SavedFilesModel)
                }
                addSimpleOption(0, R.string.saved_items_remove_file) {
                    presenter.removeSavedFilesAndLinks(vGroupID, arrayListOf(item.file), arrayListOf())
                }
            }
        }.show(anchorView.context, anchorView)
    }

    /**
     * Links offer copy through the presenter and no rename; removal is again for master users only
     * and passes an empty file list.
     */
    @Suppress("DEPRECATION")
    override fun showLinkOptions(holder: SavedLinkViewHolder, item: SavedLinkModel) {
        val anchorView = holder.optionsButton!!
        val selfUser = convo.selfUser
        SmartOptionDialogBuilder().apply {
            setPopupListener { view, opened ->
                val color = if (opened) {
                    ViewUtil.getAttributeColor(view.context, R.attr.colorAccent)
                } else {
                    ViewUtil.getAttributeColor(view.context, R.attr.primary_6)
                }
                (view as? ImageView)?.imageTintList = ColorStateList.valueOf(color)
            }
            addSimpleOption(0, R.string.saved_items_open_link) {
                holder.linkContent?.callOnClick()
            }
            addSimpleOption(0, R.string.saved_items_copy_link) {
                presenter.copyLink(item.link.url)
            }
            if (selfUser?.isMaster == true) {
                addSimpleOption(0, R.string.saved_items_remove_link) {
                    presenter.removeSavedFilesAndLinks(vGroupID, arrayListOf(), arrayListOf(item.link))
                }
            }
        }.show(anchorView.context, anchorView)
    }

    /**
     * Handles room events only when they carry a room operation for this conversation that
     * succeeded with a known operation. The work is posted to the UI thread because every branch
     * touches views.
     */
    @Subscribe
    fun handleSecureRoomManagerEvent(event: SecureRoomManager.Event) {
        val roomOperation = event.roomOperation ?: return
        if (roomOperation.vGroupID != vGroupID) {
            return
        }
        Timber.i("Received secure room event")

        requireActivity().runOnUiThread {
            if (roomOperation.success && roomOperation.operation != null) {
                when (roomOperation.operation) {
                    SecureRoomManager.Operation.DELETE_ROOM -> {
                        // The room no longer exists, so the hosting activity is closed.
                        activity?.finish()
                    }
                    SecureRoomManager.Operation.CHANGE_PROPERTIES -> {
                        // Properties can change who may unpin, so the menu updates; the list
                        // reloads only when the event carries file vault info.
                        refreshToolbarMenu()
                        if (event.roomOperation.fileVaultInfo != null) {
                            // check selected tabs & refresh appropriate tab
                            val tabLayout = requireView().findViewById<TabLayout>(R.id.tabs)
                            when (tabLayout.selectedTabPosition) {
                                0 -> {
                                    refreshSavedFiles()
                                }
                                1 -> {
                                    refreshSavedLinks()
                                }
                                else -> return@runOnUiThread
                            }
                        }
                    }
                    // Role changes can grant or remove master status, which controls the unpin
                    // action and the options menus.
                    SecureRoomManager.Operation.CHANGE_ROLES -> {
                        // if the user's roles changed, refresh the toolbar menu to update the UI
                        refreshToolbarMenu()
                    }
                    else -> return@runOnUiThread
                }
            }
        }
    }
}
