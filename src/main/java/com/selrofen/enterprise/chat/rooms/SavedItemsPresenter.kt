/*
 * Loads a group's saved files and links from the file vault and lets the user remove or rename
 * them or copy a link. Each vault call runs on the IO scheduler, and its result is delivered to
 * the attached view on the main thread. Each subscription is added to activeUIBag, so it can be
 * disposed with the UI. Changes to the vault come back as a FileVaultPair, which the view passes
 * on as a control message.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.ClipData
import android.content.Context
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.files.FileVaultPair
import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import org.jetbrains.anko.getClipboardManager

class SavedItemsPresenter(private val context: Context) : BasePresenter<SavedItemsPresenter.SavedItemsView>() {

    /**
     * Shows an empty list unless both fileVault and fileVaultInfo are present. The list is
     * reversed, so the file stored last comes first.
     */
    fun refreshSavedFiles(vGroupID: String) {
        App.appContext.fileVaultManager.getFileVault(vGroupID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    getView()?.removeLoadingItem()
                }
                .map {
                    if (it.fileVault != null && it.fileVaultInfo != null) {
                        it.fileVault!!.filesList.toSavedFilesModels().reversed()
                    } else {
                        emptyList()
                    }
                }
                .subscribe({
                    getView()?.setSavedFiles(it)
                }, {
                    getView()?.handleRefreshError()
                })
                .disposeBy(activeUIBag)
    }

    fun refreshSavedLinks(vGroupID: String) {
        App.appContext.fileVaultManager.getFileVault(vGroupID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    getView()?.removeLoadingItem()
                }
                .map {
                    if (it.fileVault != null && it.fileVaultInfo != null) {
                        it.fileVault!!.linksList
                                .filter { it.hasPageTitle() || it.hasDescription() || it.hasUrl() }
                    } else {
                        emptyList()
                    }
                }
                .map { it.toSavedLinkModels().reversed() }
                .subscribe({
                    getView()?.setSavedLinks(it)
                }, {
                    getView()?.handleRefreshError()
                })
                .disposeBy(activeUIBag)
    }

    /**
     * On success, the updated pair goes to the view. Any failure goes to handleRemoveError.
     */
    fun removeSavedFilesAndLinks(vGroupID: String, savedFiles: ArrayList<MessageProto.MessageBody.File>, savedLinks: ArrayList<LinkProto.Link>) {
        App.appContext.fileVaultManager.removeFilesAndLinksFromFileVault(vGroupID, savedFiles, savedLinks)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The singular message is used only for exactly one file and no links. One
                    // file plus one link, or two files, get the plural message.
                    if (savedLinks.isEmpty() && savedFiles.size == 1) {
                        getView()?.showProgressDialog(context.getString(R.string.saved_items_removing_file))
                    } else {
                        getView()?.showProgressDialog(context.getString(R.string.saved_items_removing_items))
                    }
                }
                .subscribe({
                    getView()?.sendSavedItemsControlMessage(it)
                }, {
                    getView()?.handleRemoveError()
                })
                .disposeBy(activeUIBag)
    }

    /**
     * The file is found by guid and given newFileName. The resulting pair is sent as a control
     * message, just as for removal.
     */
    fun renameSavedFile(vGroupID: String, guid: String, newFileName: String) {
        App.appContext.fileVaultManager.updateExistingFileInFileVault(vGroupID, guid, newFileName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    getView()?.showProgressDialog(context.getString(R.string.saved_items_renaming_file))
                }
                .subscribe({
                    getView()?.sendSavedItemsControlMessage(it)
                }, {
                    getView()?.handleRenameError()
                })
                .disposeBy(activeUIBag)
    }

    fun copyLink(url: String) {
        // The clip is labelled with the app name and holds the raw URL as plain text.
        context.getClipboardManager().primaryClip = ClipData.newPlainText(context.getString(R.string.app_name), url)
        getView()?.showToast(context.getString(R.string.context_menu_copy_link_success))
    }

    /**
     * The view callbacks for loaded lists, per-operation errors, loading cleanup and the messages
     * sent after a vault change.
     */
    interface SavedItemsView : BaseView {
        fun setSavedFiles(savedFiles: List<SavedFilesModel>)
        fun setSavedLinks(savedLinks: List<SavedLinkModel>)

        fun handleRefreshError()
        fun handleRenameError()
        fun handleRemoveError()

        fun removeLoadingItem()
        fun sendSavedItemsControlMessage(fileVaultPair: FileVaultPair)
    }
}
