/*
 * Shows either the raw files under the app's data directory or the file-share messages in one
 * adapter, and lets the user delete encrypted file storage. onStart subscribes to the file
 * manager's state events and loads messages; the options menu switches the list between the two
 * modes, each clearing the adapter first. refreshUI recomputes counts and sizes by comparing the
 * encrypted directory against the messages now in the adapter, so its figures depend on which mode
 * is showing. Streams are added to activeUIBag, while bulk deletes run through doAsync and return
 * to the UI thread to dismiss progress and refresh.
 */
package com.selrofen.enterprise.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.customviews.SuppressedLinearLayoutManager
import com.selrofen.enterprise.util.fileMeta
import com.selrofen.enterprise.util.formatAsSize
import com.selrofen.enterprise.views.AdvancedRecyclerView
import com.selrofen.files.FileManager
import com.selrofen.repository.MessageRepository
import com.selrofen.util.getDecryptedFileDirectory
import com.selrofen.util.getEncryptedFile
import com.selrofen.util.getEncryptedFileDirectory
import com.selrofen.util.getTemporaryFileDirectory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import timber.log.Timber

class FileManagementFragment : BaseFragment(), FileClickListener {
  private val convoRepository : ConvoRepository by lazy { createConvoRepository() }
  private val messageRepository : MessageRepository by lazy { createMessageRepository() }
  internal val fileManager : FileManager by lazy { createFileManager() }
  /**
   * The adapter holds both FileInfo rows and message rows; context!! means the first access must
   * happen while the fragment is attached.
   */
  internal val adapter : FileManagementAdapter by lazy { FileManagementAdapter(context!!, convoRepository, fileManager, this) }
  /**
   * Formats as 12-hour hours:minutes.seconds with an AM/PM marker, then month/day/year, in the
   * device locale.
   */
  private val modifiedDateFormat = SimpleDateFormat("hh:mm.ssa MM/dd/yyyy", Locale.getDefault())

  // The app-wide instances, shared with the rest of the app
  private fun createConvoRepository(): ConvoRepository = App.appContext.convoRepository
  private fun createMessageRepository(): MessageRepository = App.appContext.messageRepository
  private fun createFileManager(): FileManager = App.appContext.fileManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Without this, onCreateOptionsMenu is never called and the mode switch is unreachable.
    setHasOptionsMenu(true);
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_file_management, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<LinearLayout>(R.id.deleteUnusedButton).setOnClickListener { cleanupUnusedFiles() }
    view.findViewById<LinearLayout>(R.id.deleteAllButton).setOnClickListener { deleteAllFiles() }

    view.findViewById<AdvancedRecyclerView>(R.id.fileList).apply {
        layoutManager = SuppressedLinearLayoutManager(context)
        adapter = this@FileManagementFragment.adapter
    }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    inflater.inflate(R.menu.menu_file_management, menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when(item.itemId) {
      R.id.show_all_files -> refreshFiles()
      R.id.show_all_messages -> refreshMessages()
    }

    // The super result is returned even for handled items, so handling here does not mark the item
    // as consumed.
    return super.onOptionsItemSelected(item)
  }

  override fun onStart() {
      super.onStart()

      // Runs on every start, so each start adds another event subscription and reloads messages
      // from scratch.
      subscribeToFileEvents()
      refreshMessages()
  }

  override fun onDestroy() {
      super.onDestroy()

      // Locked decrypted files are kept; only unlocked ones are removed when the fragment is
      // destroyed.
      fileManager.cleanupDecryptedFiles(includeLockedFiles = false)
  }

  // Files list

  private fun refreshFiles() {
    // Cleared first so rows from the message mode never mix with the file rows added
    // asynchronously below.
    adapter.clear()

    activity!!.run {
      // Files inside the app's own file directories are left out of the list
      val folders = listOf<File>(getEncryptedFileDirectory(), getDecryptedFileDirectory(), getTemporaryFileDirectory())
      // Compared against the first path segment of each entry: a file in the encrypted directory
      // is named "dirName/file", so substringBefore("/") gives "dirName" and it is dropped. A
      // top-level file whose name equals one of these directory names is dropped too.
      val knownFileDirNames = folders.map { it.name }
      // The tree walk and filter run on the computation scheduler; each surviving entry is
      // appended on the main thread in walk order.
      activeUIBag.add(
              Single.just(filesDir.parentFile).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation())
                      .map { getFilesRecursive(it) }.flattenAsFlowable { it }
                      .filter { !knownFileDirNames.contains(it.name.substringBefore("/")) }
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe { adapter.add(it, adapter.itemCount) }
      )
    }
  }

  // Message list

  private fun refreshMessages() {
    adapter.clear()

    // Posting refreshUI onto the list view queues the summary recalculation behind the main-thread
    // work that added the rows.
    activeUIBag.add(
        messageRepository.getMessages(null, SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation())
            .filter { it.messagePayload?.isNotEmpty() == true } // only messages that carry a payload
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { view!!.findViewById<AdvancedRecyclerView>(R.id.fileList).post { refreshUI() } }
            .subscribe {
              adapter.add(it, adapter.itemCount)
              // This per-row count is temporary; refreshUI overwrites the same text with the
              // total-and-unused string on completion.
              view!!.findViewById<TextView>(R.id.totalFileCountText).text = getString(R.string.file_management_total_files, adapter.itemCount)
            }
    )
  }

  // File events

  private fun subscribeToFileEvents() {
    // Each event's guid is mapped to the index of the matching message row; FileInfo rows never
    // match, and -1 means no row shows that file.
    activeUIBag.add(
        fileManager.stateEvents().subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation())
            .map { (guid, _) ->
              adapter.getAll().indexOfFirst { (it as? SelrofenMessageInterface)?.fileMeta?.guid == guid }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
              // Only a found row is rebound, but the summary is refreshed for every event.
              if (it > -1) adapter.notifyItemChanged(it)
              refreshUI()
            }
    )
  }

  // Misc

  internal fun refreshUI() {
    // Timed only for the debug log at the end.
    val startTime = System.currentTimeMillis()

    context!!.run {
      val encryptedFiles = getEncryptedFileDirectory().listFiles()
      // A file counts as used only when a message in the adapter points at it and it exists on
      // disk. For example, 10 encrypted files and 7 listed messages with existing files yield 10
      // total and 3 unused; in file-list mode no messages are present, so all 10 count as unused.
      val usedEncryptedFiles = adapter.getAll().filterIsInstance<SelrofenMessageInterface>().map { getEncryptedFile(it.fileMeta.guid) }.filter { it.exists() }
      val totalEncryptedFileSize = encryptedFiles.sumOf { it.length() }
      val usedEncryptedFileSize = usedEncryptedFiles.sumOf { it.length() }
      val decryptedFiles = getDecryptedFileDirectory().listFiles()
      val totalDecryptedFileSize = decryptedFiles.sumOf { it.length() }

      view!!.findViewById<TextView>(R.id.totalFileCountText).text =
          getString(R.string.file_management_total_files_unused, encryptedFiles.size, encryptedFiles.size - usedEncryptedFiles.size)
      view!!.findViewById<TextView>(R.id.totalFileSizeText).text =
          getString(R.string.file_management_total_size, totalEncryptedFileSize.formatAsSize(), (totalEncryptedFileSize - usedEncryptedFileSize).formatAsSize())
      view!!.findViewById<TextView>(R.id.totalTempFileSizeText).text =
          getString(R.string.file_management_temp_size, totalDecryptedFileSize.formatAsSize())

      // The delete-unused action is offered only when the unused count computed above is positive.
      if (encryptedFiles.size - usedEncryptedFiles.size > 0) view!!.findViewById<LinearLayout>(R.id.deleteUnusedButton).visibility = View.VISIBLE
      else view!!.findViewById<LinearLayout>(R.id.deleteUnusedButton).visibility = View.GONE
    }
    Timber.d("Completed refresh in ${System.currentTimeMillis() - startTime}ms")
  }

  // Click handlers

  override fun onDeleteFilesClicked(message : SelrofenMessageInterface) {
    fileManager.deleteFiles(message.fileMeta.guid, true)
    refreshUI()
  }

  override fun onViewMessageClicked(message: SelrofenMessageInterface) {
    // Opens the conversation by the message's group ID and server message ID.
    ConversationActivity.startConvo(context!!, message.vGroupId, message.srvMsgID)
  }

  // Bulk actions

  private fun cleanupUnusedFiles() {
    showProgressDialog()
    doAsync {
      // Used guids come from every file-share message in the repository, not from the adapter, so
      // this can differ from the unused count shown by refreshUI. blockingGet is acceptable here
      // because doAsync runs off the main thread.
      val usedGuids = messageRepository.getMessages(null, SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE).map { it.fileMeta.guid }.toList().blockingGet()
      // Encrypted files are matched by file name against guids; any file whose name is not a known
      // guid is selected.
      val filesToDelete = context!!.getEncryptedFileDirectory().listFiles().filter { it.name !in usedGuids }
      // The list is fixed before the dialog appears, so confirming deletes exactly these files
      // even if the directory changes meanwhile.
      val unmapSize = filesToDelete.size
      val bytesFreed = filesToDelete.sumOf { it.length() }
      uiThread {
        dismissProgressDialog()
        if (filesToDelete.isNotEmpty()) {
          showAlert(getString(R.string.file_management_title_delete_unused),
                    getString(R.string.file_management_message_delete_unused, unmapSize, bytesFreed.formatAsSize()),
                    false,
                    getString(R.string.button_confirm), DialogInterface.OnClickListener { _, _ ->
                      showProgressDialog()
                      doAsync {
                        filesToDelete.forEach { it.delete() }
                        uiThread {
                          dismissProgressDialog()
                          refreshUI()
                          // Every row is rebound because any message's file may have been among
                          // those deleted.
                          adapter.notifyItemRangeChanged(0, adapter.itemCount)
                        }
                      }
                    },
                    getString(R.string.dialog_button_cancel), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
          )
        } else {
          showAlert(getString(R.string.file_management_title_delete_unused),
                    getString(R.string.file_management_message_no_unused_files),
                    false,
                    getString(R.string.dialog_button_ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
          )
        }
      }
    }
  }

  private fun deleteAllFiles() {
    // The message string takes the app name in three placeholders.
    val appName = getString(R.string.app_name)
    showAlert(getString(R.string.file_management_title_delete_all),
              getString(R.string.file_management_message_delete_all, appName, appName, appName),
              false,
              getString(R.string.button_confirm), DialogInterface.OnClickListener { _, _ ->
                showProgressDialog()
                doAsync {
                  // Runs on the doAsync background thread; only the summary is refreshed
                  // afterwards, with no explicit rebind of rows.
                  fileManager.deleteAllFiles()
                  uiThread {
                    dismissProgressDialog()
                    refreshUI()
                  }
                }
              },
              getString(R.string.dialog_button_cancel), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
    )
  }

  // Private

  private fun getFilesRecursive(folder : File, prependFolderName : Boolean = false) : List<FileInfo> {
    val out = mutableListOf<FileInfo>()
    // A non-directory yields an empty list, which also stops the recursion at leaves.
    if (!folder.isDirectory()) return out
    for (file in folder.listFiles()) {
      // Nested calls always prepend, but only the immediate parent's name: root/a/b/c.txt is
      // listed as "b/c.txt".
      if (file.isDirectory()) out.addAll(getFilesRecursive(file, prependFolderName = true))
      else {
        val name = if (prependFolderName) "${file.parentFile.name}/${file.name}" else file.name
        // Uses the shared format, so the date string follows the pattern of modifiedDateFormat.
        val dateStr = modifiedDateFormat.format(Date(file.lastModified()))
        val sizeStr = file.length().formatAsSize()

        out.add(FileInfo(name, dateStr, sizeStr))
      }
    }
    return out
  }
}
