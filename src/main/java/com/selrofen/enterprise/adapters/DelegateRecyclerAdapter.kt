/*
 * Keeps a heterogeneous item list for a RecyclerView and hands each item to a delegate registered
 * for its view type, which creates and binds its holders. setItems applies transitions between
 * empty and non-empty lists at once; any other replacement becomes an UpdateRequest carrying a
 * generation number and a snapshot of the current list, diffed on an io thread and applied on the
 * main thread by latchResult. The generation counter makes latchResult drop results overtaken by a
 * later setItems, and a snapshot mismatch causes a re-diff. Diffed updates arrive only while the
 * subscription made by start is live, because a PublishProcessor drops items sent while nobody is
 * subscribed. A scroll listener added on attach reports reaching the bottom and asks for the next
 * page near the end.
 */
package com.selrofen.enterprise.adapters

import android.util.SparseArray
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

abstract class DelegateRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // bumped on every list change so stale diff results are dropped
    private var currentGeneration = 0
    /**
     * Set by start and stop; while true the scroll listener requests no pages and latchResult
     * skips the done callback, though it still applies the list.
     */
    var isCancelled: Boolean = false
    /**
     * Set true here when a page is requested; nothing in this class sets it back to false, so the
     * caller must reset it before another page can be requested.
     */
    var isLoadingPage = false
    private var recyclerView: RecyclerView? = null
    private var updateListener: Disposable? = null
    var data = ArrayList<Any>()
        private set
    /**
     * Keyed by the value getViewType returns; every such value needs a delegate registered through
     * addAdapter before binding, since the lookups below do not handle a missing entry.
     */
    val adapters = SparseArray<DelegateAdapter<RecyclerView.ViewHolder, Any>>()
    private val updates: PublishProcessor<UpdateRequest> = PublishProcessor.create()
    /**
     * Diff callbacks per item class, looked up first by exact class and then by the first
     * registered supertype found in HashMap iteration order.
     */
    val typeDiffer = hashMapOf<Class<*>, DiffUtil.ItemCallback<*>>()
    /**
     * Called from start when the list is empty and from the scroll listener near the end of the
     * list.
     */
    var onPageRequestedListener: () -> Unit = {}
    var onBottomReachedListener: () -> Unit = {}
    //Requests new page when this far from bottom
    var nextPageOffset: Int = 20

    /**
     * Remembers the view and attaches the paging scroll listener to it.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        recyclerView?.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(scrollListener)
        // Only forget the stored view if it is the one being detached.
        if (this.recyclerView === recyclerView) {
            this.recyclerView = null
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return adapters[viewType].onCreateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An empty payload list makes the delegate do a full bind.
        onBindViewHolder(holder, position, arrayListOf())
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The view type is recomputed from the item, so getViewType must return the same value it
        // returned when the holder was created.
        val adapter = adapters[getItemViewType(position)]
        val item = data[position]

        @Suppress("UNCHECKED_CAST")
        adapter.onBindViewHolder(holder, item, payloads)
    }

    override fun getItemViewType(position: Int): Int {
        return data[position].run {
            getViewType(this)
        }
    }

    abstract fun getViewType(item: Any): Int

    override fun getItemCount(): Int = data.size

    /**
     * Must run before diffed setItems calls; it disposes any earlier subscription first, so only
     * one diff pipeline is live at a time.
     */
    open fun start() {
        isCancelled = false
        if (data.size == 0) {
            // attempt an initial page
            onPageRequestedListener()
        }

        updateListener?.dispose()
        // The diff runs on an io thread; results are observed on the main thread, where data is
        // read and replaced.
        updateListener = updates
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                computeDiff(it)
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    latchResult(it)
                }, {
                    Timber.e(it)
                }
            )
    }

    open fun stop() {
        isCancelled = true
        updateListener?.dispose()
    }

    fun <ViewHolder : RecyclerView.ViewHolder, Model : Any> addAdapter(
        type: Int,
        adapter: DelegateAdapter<ViewHolder, Model>
    ) {
        // The delegate is stored type-erased; getViewType must return this type only for items of
        // the delegate's Model class, or the bind cast fails.
        @Suppress("UNCHECKED_CAST")
        adapters.put(type, adapter as DelegateAdapter<RecyclerView.ViewHolder, Any>)
    }

    /**
     * The default position 0 inserts at the top of the list.
     */
    open fun add(item: Any, position: Int = 0) {
        data.add(position, item)
        notifyItemInserted(position)
    }

    fun addAll(items: List<Any>) {
        val position = data.size
        data.addAll(items)
        notifyItemRangeInserted(position, items.size)
    }

    fun addAll(items: List<Any>, position: Int) {
        data.addAll(position, items)
        notifyItemRangeInserted(position, items.size)
    }

    /**
     * Removes only the first item equal to the argument.
     */
    open fun remove(item: Any) {
        val index = data.indexOf(item)
        if (index >= 0) {
            data.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    open fun removeAll(items: List<Any>) {
        // Every equal item is removed, so a full refresh is sent instead of per-position
        // notifications.
        if (data.removeAll(items)) {
            notifyDataSetChanged()
        }
    }

    open fun updateItem(item: Any) {
        // The slot is found by equals, so the new item must equal the stored one to be updated.
        data.indexOf(item)
            .takeIf {
                it >= 0
            }?.let {
                data[it] = item
                val newIndex = data.indexOf(item)
                if (newIndex == it) {
                    notifyItemChanged(it)
                } else {
                    notifyItemMoved(it, newIndex)
                    notifyItemChanged(newIndex)
                }
            }
    }

    /**
     * Empty-to-non-empty and non-empty-to-empty are applied synchronously and still bump the
     * generation, which invalidates any diff in flight. Other cases, including empty to empty, go
     * through the diff pipeline, where the callback runs later and only if the adapter is not
     * cancelled.
     */
    open fun <T : Any> setItems(items: List<T>, callback: () -> Unit = {}) {
        if (data.isEmpty() && items.isNotEmpty()) {
            currentGeneration++
            this.data = ArrayList(items)
            notifyItemRangeInserted(0, items.size)
            callback.invoke()
        } else if (data.isNotEmpty() && items.isEmpty()) {
            currentGeneration++
            val previousSize = this.data.size
            this.data = ArrayList()
            notifyItemRangeRemoved(0, previousSize)
            callback.invoke()
        } else {
            val localGeneration = ++currentGeneration

            // The snapshot is copied so that later main-thread edits to data cannot change the
            // list being diffed.
            updates.onNext(UpdateRequest(items, localGeneration, callback, ArrayList(data)))
        }
    }

    fun <T : Any> setItems(list: List<T>) = setItems(list) {}

    /**
     * Returns a copy, so callers cannot change the adapter's list without notifications.
     */
    fun getAll(): List<Any> {
        return ArrayList(data)
    }

    fun <Model> getAll(viewType: Int): List<Model> {
        @Suppress("UNCHECKED_CAST")
        return ArrayList(data).filter {
            getViewType(it) == viewType
        }.map {
            it as Model
        }
    }

    fun <Model> getAll(clazz: Class<Model>): List<Model> {
        @Suppress("UNCHECKED_CAST")
        return ArrayList(data).filter {
            // Exact class match, so subclasses of clazz are excluded.
            it::class.java == clazz
        }.map {
            it as Model
        }
    }

    private data class UpdateRequest(
        val newList: List<Any>,
        val runGeneration: Int,
        val doneCallback: () -> Unit,
        val prevList: List<Any>
    )

    /**
     * Carries prevList so latchResult can detect edits made while the diff ran.
     */
    private data class UpdateResult(
        val newList: List<Any>,
        val diffResult: DiffUtil.DiffResult,
        val runGeneration: Int,
        val doneCallback: () -> Unit,
        val prevList: List<Any>
    )

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            //Check for requesting more messages
            (recyclerView.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
                val firstCompleteVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition()
                // In a reversed layout position 0 sits at the bottom, so the bottom is reached
                // when item 0 is completely visible.
                if (layoutManager.reverseLayout) {
                    if (firstCompleteVisiblePos == 0) {
                        onBottomReachedListener()
                    }
                } else {
                    if (layoutManager.findLastCompletelyVisibleItemPosition() == data.size - 1) {
                        onBottomReachedListener()
                    }
                }

                if (!isLoadingPage && !isCancelled) {
                    // Example: with 100 items and nextPageOffset 20, a page is requested once the
                    // last completely visible position is 79 or more.
                    layoutManager.findLastCompletelyVisibleItemPosition().let { lastVisibleItem ->
                        if (data.isNotEmpty() && lastVisibleItem >= data.size - 1 - nextPageOffset) {
                            // Set before calling the listener so that further scroll events do not
                            // request the same page again.
                            isLoadingPage = true
                            onPageRequestedListener()
                        }
                    }
                }
            }
            super.onScrolled(recyclerView, dx, dy)
        }
    }

    fun indexOf(item: Any): Int {
        return data.indexOf(item)
    }

    fun contains(item: Any): Boolean {
        return data.contains(item)
    }

    fun clear() {
        val count = data.size
        data.clear()
        // Uses the count taken before clearing; the generation is not bumped here.
        notifyItemRangeRemoved(0, count)
    }

    /**
     * Runs on an io thread and reads only the two request lists and typeDiffer.
     */
    private fun computeDiff(request: UpdateRequest): UpdateResult {
        // This is a snapshot of the list taken on the main thread when the request was made. The
        // result describes the change from this snapshot to newList.
        val prevList = request.prevList
        val newList = request.newList
        val diffRes = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = prevList.size

            override fun getNewListSize() = newList.size

            // Items of different classes never match. Otherwise an exact-class callback is tried
            // first, then a supertype callback, and without either the items match when their
            // hashCodes are equal.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val prevItem = prevList[oldItemPosition]
                val newItem = newList[newItemPosition]
                if (prevItem::class.java != newItem::class.java) {
                    return false
                }

                val clazz = prevItem::class.java as Class<Any>
                val checked = typeDiffer[clazz] as? DiffUtil.ItemCallback<Any>
                // The trailing return exits areItemsTheSame with the hashCode comparison when no
                // callback is registered.
                val res = checked ?: typeDiffer.entries.find {
                    it.key.isAssignableFrom(clazz)
                }?.value as DiffUtil.ItemCallback<Any>? ?: return prevItem.hashCode() == newItem.hashCode()
                return res.areItemsTheSame(prevItem, newItem)
            }

            // Same lookup as above, but with no callback the contents match by equals.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val prevItem = prevList[oldItemPosition]
                val newItem = newList[newItemPosition]
                if (prevItem::class.java != newItem::class.java) return false

                val clazz = prevItem::class.java as Class<Any>
                val checked = typeDiffer[clazz] as? DiffUtil.ItemCallback<Any>
                val res = checked ?: typeDiffer.entries.find {
                    it.key.isAssignableFrom(clazz)
                }?.value as? DiffUtil.ItemCallback<Any> ?: return prevItem == newItem
                return res.areContentsTheSame(prevItem, newItem)
            }

            // With no registered callback this returns null, which leads to a full rebind of the
            // changed item.
            override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                val prevItem = prevList[oldItemPosition]
                val newItem = newList[newItemPosition]
                if (prevItem::class.java != newItem::class.java) return false

                val clazz = prevItem::class.java as Class<Any>
                val checked = typeDiffer[clazz] as? DiffUtil.ItemCallback<Any>
                val res = checked ?: typeDiffer.entries.find {
                    it.key.isAssignableFrom(clazz)
                }?.value as? DiffUtil.ItemCallback<Any> ?: return null
                return res.getChangePayload(prevItem, newItem)
            }
        })

        return UpdateResult(
            request.newList,
            diffRes,
            request.runGeneration,
            request.doneCallback,
            request.prevList
        )
    }

    /**
     * Runs on the main thread, the same thread that mutates data.
     */
    private fun latchResult(result: UpdateResult) {
        // Example: setItems(A) takes generation 5 and setItems(B) takes 6; when A's result arrives
        // the current generation is 6, so it is dropped.
        if (result.runGeneration == currentGeneration) {
            // If the list changed while the diff ran, the diff is computed again from the current list.
            if (data != result.prevList) {
                // The generation is kept, so the re-diff is applied unless another setItems bumps
                // the counter first.
                updates.onNext(UpdateRequest(result.newList, result.runGeneration, result.doneCallback, ArrayList(data)))
                return
            }
            // The list is replaced before dispatching so that binds triggered by the dispatch read
            // the new items.
            this.data = ArrayList(result.newList)
            result.diffResult.dispatchUpdatesTo(this)
            if (!isCancelled) {
                result.doneCallback()
            }
        }
    }

    /**
     * Registered under the exact class; the lookups also apply it to subclasses.
     */
    fun <T> addDiffCallbackHandler(clazz: Class<T>, callback: DiffUtil.ItemCallback<in T>) {
        typeDiffer[clazz] = callback
    }

    /**
     * Same lookup order as computeDiff: exact class first, then the first matching supertype.
     */
    fun <T> getDiffCallbackHandler(clazz: Class<T>): DiffUtil.ItemCallback<in T>?
        = typeDiffer[clazz] as? DiffUtil.ItemCallback<in T> ?: typeDiffer.entries.find {
            it.key.isAssignableFrom(clazz)
        }?.value as? DiffUtil.ItemCallback<in T>
}
