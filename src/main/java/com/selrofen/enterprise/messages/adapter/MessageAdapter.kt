/*
 * Base RecyclerView adapter for a message list. It maps each item to a view-type code so the
 * delegate adapters can pick a layout, and it binds message rows either fully or partly, depending
 * on the payloads sent with each change. It also turns taps and long presses into an action-mode
 * multi-select. Between start() and stop() it listens to the file manager's state and progress
 * events and refreshes only the rows whose photo, file or voice memo guid matches. Subclasses
 * supply the bindMessage* hooks, which onBindViewHolder calls by payload.
 */
package com.selrofen.enterprise.messages.adapter

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.messages.adapter.delegates.VoiceMemoAdapter
import com.selrofen.enterprise.messages.model.CallMessageModel
import com.selrofen.enterprise.messages.model.ControlMessageModel
import com.selrofen.enterprise.messages.model.DateHeader
import com.selrofen.enterprise.messages.model.DecryptionErrorMessageModel
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.LocationMessageModel
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.ScreenshotMessageModel
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.enterprise.messages.model.VerificationMessageModel
import com.selrofen.enterprise.messages.model.VoiceMemoModel
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.files.FileManager

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

abstract class MessageAdapter(
  val context: Context,
  val messageInteractor: MessageInteractor,
  protected val fileManager: FileManager
) : DelegateRecyclerAdapter() {

  companion object {
    /**
     * Returned by getViewType for any item that matches none of the branches.
     */
    const val TYPE_UNKNOWN = -1

    /**
     * Decryption errors and date headers use negative codes, and message content uses positive
     * codes, so the two ranges never collide.
     */
    const val TYPE_DECRYPTION_ERROR = -100
    const val TYPE_DECRYPTION_ERROR_CONTROL = -200
    const val TYPE_DECRYPTION_ERROR_VERIFICATION = -300
    const val TYPE_DATE_HEADER = -400

    const val TYPE_TEXT = 100
    const val TYPE_PHOTO = 200
    const val TYPE_FILE = 300
    const val TYPE_CALL = 400
    const val TYPE_CONTROL = 500
    const val TYPE_VERIFICATION = 600
    const val TYPE_VOICE_MEMO = 700
    const val TYPE_LOCATION = 800
    const val TYPE_SCREENSHOT = 900
  }

  /**
   * While this is true, or while searchTerm is non-empty, a plain tap outside multi-select passes
   * the message to selectSearchedMessage.
   */
  open var searchMode: Boolean = false
  /**
   * This is read only in bindMultiSelect when a holder is created, so changing it affects only
   * holders created afterwards.
   */
  protected open var enableMultiSelect = true

  /**
   * Set in onCreateActionMode. It is finished when the last selected message is tapped off.
   */
  private var actionMode: ActionMode? = null
  private var fileEventObservers: CompositeDisposable? = null
  /**
   * True from onCreateActionMode until onDestroyActionMode. It switches a tap from search
   * selection to toggling selection.
   */
  private var multiSelect = false

  /**
   * Holds messages in the order they were tapped. Toggling finds entries with indexOf, so a match
   * depends on the models' equals.
   */
  val selectedMessages = ArrayList<MessageModel>()
  /**
   * Read once when the adapter is constructed. It is false when there is no active session.
   */
  val autoUnlock = SelrofenSession.getActiveSession()?.settings?.isUnlockMessagesEnabled ?: false
  val presenceEnabled = SelrofenConfig.isPresenceEnabled && PreferenceUtil.isPresenceEnabled(context)
  /**
   * Latest progress per file guid. The progress pipeline writes it on an io thread before it posts
   * the matching row refresh.
   */
  val fileProgress = HashMap<String, Long>()

  /**
   * Rebinds every row with a SEARCH_TERM payload. The when in onBindViewHolder has no case for it,
   * so only bindMessageLayout and super.onBindViewHolder act on it.
   */
  var searchTerm: String = ""
    set(value) {
      field = value
      notifyItemRangeChanged(0, data.size, listOf(MessagePartialUpdate.SEARCH_TERM))
    }

  /**
   * Both highlight setters rebind every row with SELECTED_STATE, which reruns bindMessageLayout.
   */
  var highlightMessageID: String? = null
    set(value) {
      field = value
      notifyItemRangeChanged(0, data.size, listOf(MessagePartialUpdate.SELECTED_STATE))
    }

  var highlightMentionMessageID: String? = null
    set(value) {
      field = value
      notifyItemRangeChanged(0, data.size, listOf(MessagePartialUpdate.SELECTED_STATE))
    }

  /**
   * Hooks implemented by subclasses. onBindViewHolder calls all of them on a full bind, and only
   * the matching subset on a partial bind.
   */
  abstract fun bindMessageLayout(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageDate(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageSender(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageSentState(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageReadState(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageTimestamp(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageExpiration(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageErrorView(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageOptionsLayout(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageStarState(holder: MessageViewHolder, item: MessageModel)
  abstract fun bindMessageReactions(holder: MessageViewHolder, item: MessageModel)

  /**
   * Branches are tested in order, so the first type that matches wins. A decryption error is split
   * by its message class: control and key-validation classes get their own codes, and every other
   * class falls back to TYPE_DECRYPTION_ERROR.
   */
  override fun getViewType(item: Any): Int {
    return when (item) {
      is DecryptionErrorMessageModel -> {
        when (item.messageClass) {
          SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL -> TYPE_DECRYPTION_ERROR_CONTROL
          SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION -> TYPE_DECRYPTION_ERROR_VERIFICATION
          else -> TYPE_DECRYPTION_ERROR
        }
      }
      is DateHeader -> TYPE_DATE_HEADER
      is TextMessageModel -> TYPE_TEXT
      is PhotoMessageModel -> TYPE_PHOTO
      is FileMessageModel -> TYPE_FILE
      is CallMessageModel -> TYPE_CALL
      is ControlMessageModel -> TYPE_CONTROL
      is VerificationMessageModel -> TYPE_VERIFICATION
      is VoiceMemoModel -> TYPE_VOICE_MEMO
      is LocationMessageModel -> TYPE_LOCATION
      is ScreenshotMessageModel -> TYPE_SCREENSHOT
      else -> TYPE_UNKNOWN
    }
  }

  /**
   * Listeners are attached once per created holder, not on each bind. That is why the click
   * handler looks up adapterPosition at click time instead of capturing a position.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return super.onCreateViewHolder(parent, viewType).also {
      if (it is MessageViewHolder) {
        bindMultiSelect(it)
      }
    }
  }

  /**
   * bindMessageLayout runs on every bind. With no payloads, every hook runs. Otherwise each
   * payload is cast to a List, so every partial update must be sent as a list. For example,
   * notifyItemChanged(i, listOf(STAR_STATE)) reruns the layout, the options and the star state.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
    val item = data[position]
    if (holder is MessageViewHolder && item is MessageModel) {
      bindMessageLayout(holder, item)
      if (payloads.isEmpty()) {
        bindMessageDate(holder, item)
        bindMessageSender(holder, item)
        bindMessageSentState(holder, item)
        bindMessageReadState(holder, item)
        bindMessageTimestamp(holder, item)
        bindMessageExpiration(holder, item)
        bindMessageErrorView(holder, item)
        bindMessageOptionsLayout(holder, item)
        bindMessageStarState(holder, item)
        bindMessageReactions(holder, item)
      } else {
        payloads.forEach {
          // A payload that is not a List throws ClassCastException here.
          val list = it as List<*>
          list.forEach { payload ->
            when (payload) {
              MessagePartialUpdate.SELECTED_STATE -> bindMessageLayout(holder, item)
              MessagePartialUpdate.DATE -> bindMessageDate(holder, item)
              MessagePartialUpdate.SENDER -> bindMessageSender(holder, item)
              MessagePartialUpdate.SEND_STATE -> {
                bindMessageSentState(holder, item)
                bindMessageExpiration(holder, item)
                bindMessageErrorView(holder, item)
              }
              MessagePartialUpdate.READ_STATE -> {
                bindMessageReadState(holder, item)
                bindMessageOptionsLayout(holder, item)
                bindMessageReactions(holder, item)
              }
              MessagePartialUpdate.TIMESTAMP -> bindMessageTimestamp(holder, item)
              MessagePartialUpdate.EXPIRATION -> bindMessageExpiration(holder, item)
              MessagePartialUpdate.OPTIONS -> bindMessageOptionsLayout(holder, item)
              MessagePartialUpdate.STAR_STATE -> {
                bindMessageOptionsLayout(holder, item)
                bindMessageStarState(holder, item)
              }
              MessagePartialUpdate.REACTIONS -> {
                bindMessageOptionsLayout(holder, item)
                bindMessageReactions(holder, item)
              }
              else -> {
              }
            }
          }
        }
      }
    }

    // Always called, so the delegate adapters also bind, including rows that are not MessageModel.
    super.onBindViewHolder(holder, position, payloads)
  }

  /**
   * Subscribes to file events whenever the adapter is started.
   */
  override fun start() {
    super.start()
    subscribe()
  }

  /**
   * Disposes the file-event subscriptions registered by subscribe.
   */
  override fun stop() {
    super.stop()
    unsubscribe()
  }

  /**
   * Looks up the voice memo delegate by its view-type key. This does nothing if that key holds no
   * VoiceMemoAdapter.
   */
  fun pause() {
    // voice memo playback is handled by the voice memo delegate adapter
    (adapters[TYPE_VOICE_MEMO] as? VoiceMemoAdapter)?.pauseVoiceMemos()
  }

  fun stopVoiceMemoByGuid(guid: String) {
    (adapters[TYPE_VOICE_MEMO] as? VoiceMemoAdapter)?.stopVoiceMemoByGuid(guid)
  }

  /**
   * A tap either toggles selection or selects a search result. A long press starts the action mode
   * and then selects the pressed row.
   */
  private fun bindMultiSelect(holder: RecyclerView.ViewHolder) {
    holder.itemView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // ignore clicks on holders without a valid position
        if (holder.adapterPosition < 0) {
          return
        }
        // ignore positions beyond the current data
        if (holder.adapterPosition >= data.size) {
          return
        }
        // The cast assumes the tapped row holds a MessageModel.
        val item = data[holder.adapterPosition] as MessageModel

        // Removing the last selected message finishes the action mode. Its onDestroyActionMode
        // then clears multiSelect and the selection.
        if (multiSelect) {
          val index = selectedMessages.indexOf(item)
          if (index >= 0) {
            selectedMessages.removeAt(index)
            if (selectedMessages.isEmpty()) {
              actionMode?.finish()
            }
          } else {
            selectedMessages.add(item)
          }

          notifyItemChanged(holder.adapterPosition, listOf(MessagePartialUpdate.SELECTED_STATE))
        } else if (searchTerm.isNotEmpty() || searchMode) {
          messageInteractor.selectSearchedMessage(item)
        }
      }
    })

    if (enableMultiSelect) {
      holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
        override fun onLongClick(v: View?): Boolean {
          // The action mode is started first so that the callback sets multiSelect. The synthetic
          // click that follows then adds this row to the selection instead of taking the search
          // path. Returning true consumes the long press.
          if (context is BaseActivity) {
            context.startSupportActionMode(actionModeCallback)
            holder.itemView.callOnClick()
          }

          return true
        }
      })
    }
  }

  private val actionModeCallback = object : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
      actionMode = mode
      multiSelect = true

      menu.add(Menu.NONE, R.id.context_menu_delete, 0, context.getString(R.string.context_menu_delete))
      menu.add(Menu.NONE, R.id.context_menu_copy, 1, context.getString(R.string.context_menu_copy))
      // The debug copy entry is added only when the build is not the production variant.
      if (!BuildUtils.isProductionVariant()) menu.add(Menu.NONE, R.id.context_menu_copy_debug, 2, context.getString(R.string.context_menu_copy_debug))

      return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
      // Returning false reports that the menu did not change.
      return false
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
      when (item.itemId) {
        R.id.context_menu_copy -> {
          messageInteractor.copyMessages(selectedMessages)
        }
        R.id.context_menu_copy_debug -> {
          messageInteractor.copyMessages(selectedMessages, true)
        }
        R.id.context_menu_delete -> {
          messageInteractor.deleteMessages(selectedMessages)
        }
      }

      // Any item click ends the mode, including an unrecognized id. The selection is cleared in
      // onDestroyActionMode only after the interactor call returns.
      mode.finish()

      return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
      multiSelect = false

      // A full refresh runs only if something was selected, so every row redraws without its
      // selected state.
      val selection = selectedMessages.isNotEmpty()
      selectedMessages.clear()
      if (selection) {
        notifyDataSetChanged()
      }
    }
  }

  /**
   * Each call builds a new CompositeDisposable and stores it in fileEventObservers, which
   * unsubscribe disposes.
   */
  private fun subscribe() {
    Timber.d("Subscribing to file events")

    val disposable = CompositeDisposable()

    // listen for file events from the file manager, determine which files changed and only update those

    disposable.add(
      fileManager.stateEvents()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .map {
          // The first element of a state event is the file guid used to find matching rows.
          val guid = it.first

          // The io thread scans a copy of data. The indexes it finds are notified later on the
          // main thread.
          ArrayList(data)
            .filterGuidIndexed(guid)
            .map { pair -> pair.first }
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          it.forEach { index ->
            notifyItemChanged(index, listOf(MessagePartialUpdate.FILE_STATE))
          }
        }) {
          Timber.e(it)
        }
    )

    disposable.add(
      // buffer progress events and post a single update per file
      fileManager.progressEvents()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .buffer(100, TimeUnit.MILLISECONDS, 500)
        .filter { it.isNotEmpty() }
        .map { it.reversed().distinctBy { item -> item.first } }
        .map {
          ArrayList<Int>().also { indexes ->
            it.forEach { item ->
              val guid = item.first
              val progress = item.second

              // The progress is stored before the row is notified, so the rebind can read the
              // newest value.
              fileProgress[guid] = progress

              ArrayList(data).filterGuidIndexed(guid).forEach { pair ->
                indexes.add(pair.first)
              }
            }
          }
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          it.forEach { index ->
            try {
              notifyItemChanged(index, listOf(MessagePartialUpdate.FILE_STATE))
            } catch (ex: Exception) {
              Timber.e(ex)
            }
          }
        }) {
          Timber.e(it)
        }
    )

    fileEventObservers = disposable
  }

  private fun unsubscribe() {
    // Stops both file-event streams. It does nothing if subscribe never ran.
    fileEventObservers?.dispose()
  }

  /**
   * Returns (index, item) pairs for every photo, file and voice memo whose metaData.guid equals
   * guid. Other item types never match. If several rows share a guid, all of them are returned.
   */
  private fun List<Any>.filterGuidIndexed(guid: String): List<Pair<Int, Any>> {
    return this.withIndex()
      .map { Pair(it.index, it.value) }
      .filter { pair ->
        when (val item = pair.second) {
          is PhotoMessageModel -> guid == item.metaData.guid
          is FileMessageModel -> guid == item.metaData.guid
          is VoiceMemoModel -> guid == item.metaData.guid
          else -> false
        }
      }
  }

}
