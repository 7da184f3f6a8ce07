package com.selrofen.enterprise.dashboard

import android.graphics.Bitmap

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser

/**
 * A conversation as the global search lists it (built by ConsolidatedSearchPresenter's
 * toSelrofenConvoModel): the title may carry highlight spans for the search term, [timestamp] is the
 * convo's last update and [lastOutgoingMessageTimestamp] orders the recent conversations.
 */
data class SelrofenConvoModel(
        val vGroupID: String,
        val roomType: SelrofenConvo.RoomType,
        val title: CharSequence,
        val oneToOneUser: SelrofenUserInterface?,
        val sender: SelrofenUserInterface,
        val senderName: String?,
        val senderAvatar: Bitmap?,
        val userCount: Int,
        val lastMessage: SelrofenMessageInterface?,
        val date: String,
        val lastMessageText: String?,
        val unreadMessageCount: Int,
        val timestamp: Long,
        val users: List<SelrofenConvoUser>,
        val lastOutgoingMessageTimestamp: Long)
