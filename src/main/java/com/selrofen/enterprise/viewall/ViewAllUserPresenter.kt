/*
 * Presents a searchable list of users whose data source is picked by mode. submitQuery first emits
 * a state with the progress bar shown, then pushes the query into queryPublisher. attachView
 * subscribes a debounced pipeline to that processor. The pipeline loads the title and users off
 * the main thread and emits the result on the main thread. lastEmittedState and lastQuery are
 * shared by both paths and are used to skip repeated queries. attachView must run before any
 * query, because a PublishProcessor drops items that arrive while it has no subscriber.
 */
package com.selrofen.enterprise.viewall

import android.content.Context
import android.os.Bundle

import com.lanbetro.repository.ConvoRepository
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.viewall.datasources.MessageErrorUserDataSource
import com.selrofen.enterprise.viewall.datasources.ViewAllUserDataSource
import com.selrofen.enterprise.viewall.datasources.ViewAllUserModel
import com.selrofen.repository.MessageRepository
import com.selrofen.session.SessionManager

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

class ViewAllUserPresenter(
    private val context: Context,
    private val mode: ViewAllUserMode,
    private val arguments: Bundle,
    private val sessionManager: SessionManager,
    private val messageRepository: MessageRepository,
    private val convoRepository: ConvoRepository
) :
    BasePresenter<ViewAllUserPresenter.View>() {

    private val queryPublisher: PublishProcessor<String> = PublishProcessor.create()
    /**
     * Starts with an empty query and no items, so the first empty query passes the initial-state
     * check in submitQuery and actually loads.
     */
    private var lastEmittedState: State = State(
        title = "",
        query = "",
        items = listOf()
    )
    /**
     * Tracks the last query sent to the pipeline. It is checked only for non-empty queries, so its
     * empty start value never blocks anything.
     */
    private var lastQuery = ""

    enum class ViewAllUserMode {
        MESSAGE_UPLOAD_ERROR
    }

    data class State(
        val query: String,
        val title: String,
        val items: List<ViewAllUserModel>,
        val showProgressBar: Boolean = false
    )

    /**
     * The when is exhaustive because the enum has a single value. A new mode needs its own branch
     * here.
     */
    private val dataSource: ViewAllUserDataSource = when (mode) {
        ViewAllUserMode.MESSAGE_UPLOAD_ERROR -> MessageErrorUserDataSource(
            context = context,
            messageRepository = messageRepository,
            convoRepository = convoRepository
        )
    }

    interface View : BaseView {
        fun updateState(state: State)
        fun finish()
    }

    override fun attachView(view: View) {
        super.attachView(view)
        // With a 300 ms debounce, typing "a" then "ab" within 300 ms runs loadUsers only for "ab".
        // The earlier progress state stays until that result arrives.
        queryPublisher
            .debounce(300, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .map { Triple(it, dataSource.getTitle(context), dataSource.loadUsers(it)) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                emitNewState(it.first, it.second, it.third, false)
            }, {
                // An error ends the subscription, so no later query would update the list. Closing
                // the screen avoids leaving it stuck.
                Timber.e(it)
                view.finish()
            }).addTo(getActiveUIBag())

        // When the user is not logged in, no initial load happens and the view receives no state
        // here.
        if (sessionManager.isLoggedIn()) {
            refreshUI()
        }
    }

    private fun emitNewState(
        query: String,
        title: String,
        items: List<ViewAllUserModel>,
        showProgressBar: Boolean
    ) {
        lastEmittedState = State(query, title, items, showProgressBar)
        getView()?.updateState(lastEmittedState)
    }

    private fun refreshUI() {
        // Arguments are loaded into the data source before the first query, so loadUsers and
        // getTitle have their inputs.
        dataSource.loadArguments(arguments)
        submitQuery(lastEmittedState.query)
    }

    /**
     * Starts a new search for [query], unless it would only repeat what is already shown:
     * an empty query while the initial non-empty list is displayed, or a non-empty query
     * equal to the last submitted one. In those cases the last state is re-emitted.
     */
    fun submitQuery(query: String) {
        // Initial state already shown
        if (query.isEmpty() && lastEmittedState.query == query && lastEmittedState.items.isNotEmpty()) {
            Timber.d("Ignoring query since we already showing initial state")
            getView()?.updateState(lastEmittedState)
            return
        }

        // Same query already searching or shown
        if (query.isNotEmpty() && lastQuery == query) {
            Timber.d("Ignoring query since we already searching or showing query result")
            getView()?.updateState(lastEmittedState)
            return
        }

        Timber.d("Starting new search query: $query")
        // Recording the query before emitting means a second submitQuery("ab") is skipped and only
        // re-emits the current state.
        lastQuery = query
        // Keep the current items visible while loading
        emitNewState(
            query = query,
            title = dataSource.getTitle(context),
            items = lastEmittedState.items,
            showProgressBar = true
        )
        queryPublisher.onNext(query)
    }
}
