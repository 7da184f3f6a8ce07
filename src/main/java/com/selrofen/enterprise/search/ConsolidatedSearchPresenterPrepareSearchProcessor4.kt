/*
 * Turns each search query into a single SearchResults emission for the owning presenter, choosing
 * one of three branches: star mode, empty query, or text query. Every branch first stores the
 * query and clears both fully-loaded flags, then overwrites the owner's messages, fileMessages and
 * starredMessages lists, so those lists match what is emitted. All lookups run synchronously
 * inside apply. The result is wrapped with Observable.just, so the returned source emits once and
 * completes.
 */
package com.selrofen.enterprise.search

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.dashboard.SelrofenConvoModel
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.toModels
import com.selrofen.enterprise.search.ConsolidatedSearchPresenter.SearchResults
import com.selrofen.enterprise.util.hasScreenshotMeta
import com.selrofen.enterprise.util.highlightText
import com.selrofen.enterprise.util.isVisible
import com.selrofen.search.SelrofenSearchManager

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * Holds no state of its own; every read and write goes through owner, so each call changes the
 * presenter's fields.
 */
@Suppress("ComplexMethod", "LongParameterList")
internal class ConsolidatedSearchPresenterPrepareSearchProcessor4(val owner: ConsolidatedSearchPresenter) : Function<String, ObservableSource<out SearchResults>> {
    override fun apply(query: String): ObservableSource<SearchResults> {
        // searchTerm is set before any lookup, so the owner already holds the new query while the
        // results are built.
        owner.searchTerm = query
        // Both flags are reset for every query, including star mode and the empty query, where the
        // message list stays empty.
        owner.didFullyLoadMessages = false
        owner.didFullyLoadFiles = false
        // Star mode takes precedence over the query text: even an empty query goes here, and only
        // starred messages are returned, newest first.
        if (owner.starMode) {
            // Messages and files are cleared so that in this mode the owner holds only the starred
            // set.
            owner.messages = ArrayList(emptyList<SelrofenMessageInterface>())
            owner.fileMessages = ArrayList(emptyList<SelrofenMessageInterface>())
            owner.starredMessages = owner.searchStarredMessagesInDatabase(query)
            // Sorting happens after conversion because it uses the model's timestamp; toModels
            // receives the owner's display settings.
            val starResultsModels: List<MessageModel> = toModels(owner.context, owner.conversationRepository, owner.messageRepository, owner.appClock, owner.starredMessages, owner.markdownRenderer, owner.alwaysShowMessageDate, owner.numbersOnly, owner.alwaysShowMessageSender, owner.sessionManager).sortedByDescending() { messageModel -> messageModel.timestamp }
            // Arguments are query, messages, files, conversations, starred and saved searches, in
            // that order; only the starred slot is filled here.
            return Observable.just(SearchResults(query, emptyList(), emptyList(), emptyList(), starResultsModels, emptyList()))
        } else if (query.isEmpty()) {
            owner.messages = ArrayList(emptyList<SelrofenMessageInterface>())
            // With no query text, the file list holds the user's own file-share messages that lack
            // screenshot metadata; blockingGet blocks the calling thread until the repository
            // query completes.
            owner.fileMessages = ArrayList(owner.messageRepository.getMessages(null, SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE).filter { it ->
                it.sender.isSelf && !it.hasScreenshotMeta
            }.toList().blockingGet())
            val fileResultsModels = toModels(owner.context, owner.conversationRepository, owner.messageRepository, owner.appClock, owner.fileMessages, owner.markdownRenderer, owner.alwaysShowMessageDate, owner.numbersOnly, owner.alwaysShowMessageSender, owner.sessionManager)
            // Only conversations the user has sent to (lastOutgoingMessageTimestamp above zero)
            // are kept, so a visible conversation with only incoming messages is left out.
            var recentConvoResults: List<SelrofenConvoModel> = owner.conversationRepository.cache.asSequence().filter { convo -> convo.isVisible && !convo.isSyncing && convo.lastOutgoingMessageTimestamp > 0 }.map { convo -> with(owner) { convo.toSelrofenConvoModel() } }.toList()
            // Ordered by the most recent outgoing message, not by the general timestamp used in
            // the text-query branch.
            recentConvoResults = recentConvoResults.sortedByDescending() { it.lastOutgoingMessageTimestamp }
            owner.starredMessages = owner.searchStarredMessagesInDatabase(query)
            val starredResultsModels = toModels(owner.context, owner.conversationRepository, owner.messageRepository, owner.appClock, owner.starredMessages, owner.markdownRenderer, owner.alwaysShowMessageDate, owner.numbersOnly, owner.alwaysShowMessageSender, owner.sessionManager).sortedByDescending() { messageModel -> messageModel.timestamp }
            val db = SelrofenDBAdapter.getDatabase()
            // Saved search entries are read from the database returned by SelrofenDBAdapter and
            // sorted newest first before filling the last slot.
            val searchQueries = SelrofenSearchManager(db).getSearchResults()
            return Observable.just(SearchResults(query, emptyList(), fileResultsModels, recentConvoResults, starredResultsModels, searchQueries.sortedByDescending() { it.timestamp }))
        } else {
            // Messages and files are searched with the query and 6L; starred results are cleared
            // because this branch never shows them.
            owner.messages = owner.searchMessagesInDatabase(query, 6L)
            owner.fileMessages = owner.searchFilesInDatabase(query, 6L)
            owner.starredMessages = ArrayList(emptyList<SelrofenMessageInterface>())
            val messageResultsModels = toModels(owner.context, owner.conversationRepository, owner.messageRepository, owner.appClock, owner.messages, owner.markdownRenderer, owner.alwaysShowMessageDate, owner.numbersOnly, owner.alwaysShowMessageSender, owner.sessionManager)
            val fileResultsModels = toModels(owner.context, owner.conversationRepository, owner.messageRepository, owner.appClock, owner.fileMessages, owner.markdownRenderer, owner.alwaysShowMessageDate, owner.numbersOnly, owner.alwaysShowMessageSender, owner.sessionManager)
            // Conversations are filtered in memory from the repository cache. Each title is
            // highlighted first, and the case-insensitive contains check then runs on that
            // highlighted title.
            var recentConvoResults: List<SelrofenConvoModel> = owner.conversationRepository.cache.asSequence().filter {
                    convo -> convo.isVisible && !convo.isSyncing
            }.map { convo -> with(owner) { convo.toSelrofenConvoModel() } }.map { convo: SelrofenConvoModel ->
                convo.copy(title = convo.title.highlightText(
                        context = owner.context,
                        selfUser = owner.selfSelrofenUser,
                        highlightColor = owner.highlightColor,
                        mentions = listOf(),
                        searchTerm = query
                ))
            }.filter { convo: SelrofenConvoModel -> convo.title.contains(query, ignoreCase = true) }.toList()
            // Sorting by timestamp before splitting keeps each group newest first, because forEach
            // preserves this order.
            recentConvoResults = recentConvoResults.sortedByDescending() { it.timestamp }
            val firstConvos = mutableListOf<SelrofenConvoModel>()
            val otherConvos = mutableListOf<SelrofenConvoModel>()
            // Conversations whose room type value is 1 are listed before all others
            recentConvoResults.forEach { convoModel ->
                if (convoModel.roomType.value == 1) {
                    firstConvos.add(convoModel)
                } else {
                    otherConvos.add(convoModel)
                }
            }
            // Example: sorted A (type 2, time 9), B (type 1, time 5), C (type 1, time 3) becomes
            // B, C, A.
            val orderedConvoResults = ArrayList<SelrofenConvoModel>()
            orderedConvoResults.addAll(firstConvos)
            orderedConvoResults.addAll(otherConvos)
            // Only the message, file and conversation slots are filled; the starred and
            // saved-search slots stay empty for a text query.
            return Observable.just(SearchResults(query, messageResultsModels, fileResultsModels, orderedConvoResults, emptyList(), emptyList()))
        }
    }
}
