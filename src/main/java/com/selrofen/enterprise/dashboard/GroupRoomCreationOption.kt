/*
 * Builds the action that starts group-conversation creation. On phones it launches
 * CreateConversationActivity with the room type's value as an extra. On tablets it shows
 * CreateConversationFragment in the activity's right sidebar instead. Both paths turn off the
 * contact screen.
 */
package com.selrofen.enterprise.dashboard

import android.content.Context
import android.content.Intent
import android.view.View

import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.enterprise.chat.create.CreateConversationFragment
import com.selrofen.enterprise.convo.create.CreateConversationActivity

/**
 * Starts the creation flow for a group chat
 */
internal fun GroupRoomCreationOption(context: Context, activity: DashboardListActivity, anchorView: View): () -> Unit = {
  if (!activity.isTablet) {
    val intent = Intent(context, CreateConversationActivity::class.java)
    intent.putExtra("roomType", SelrofenConvo.RoomType.GROUP_CONVERSATION.value)
    // This matches the false argument given to the fragment on tablets, so both layouts skip the
    // contact screen.
    intent.putExtra("showContactScreen", false)
    activity.startActivity(intent)
  } else {
    val createConversationFragment = CreateConversationFragment.newInstance(SelrofenConvo.RoomType.GROUP_CONVERSATION, false)
    activity.showRightSidebarFragment(createConversationFragment)
  }
}
