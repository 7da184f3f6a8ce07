package com.selrofen.enterprise.dashboard.adapter

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser

/**
 * A compact model for a messages Conversation(Space)
 */
class SelrofenConvoCompactModel(
  override val vGroupID: String,
  override val roomType: SelrofenConvo.RoomType,
  override val title: String,
  override val hasOONUsers:Boolean,
  override val pinned: Boolean,
  override val updateDate: String?,
  override val userCount: Int,
  override val unreadMessageCount: Int,
  override val unreadMentionCount: Int,
  override val lastUpdateTimestamp: Long,
  override val lastMessage: SelrofenMessageInterface?,
  override val users: List<SelrofenConvoUser>,
  override val sender: SelrofenUserInterface
) : SelrofenConvoModel(
  vGroupID,
  roomType,
  title,
  hasOONUsers,
  pinned,
  updateDate,
  userCount,
  unreadMessageCount,
  unreadMentionCount,
  lastUpdateTimestamp,
  lastMessage,
  users,
  sender
){

  /**
   * Both overrides only delegate to SelrofenConvoModel, so equality and hash stay consistent. All
   * properties passed to it are compared there, not here.
   */
  override fun equals(other: Any?): Boolean {
    return super.equals(other)
  }

  override fun hashCode(): Int {
    return super.hashCode()
  }
}
