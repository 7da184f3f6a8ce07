package com.selrofen.enterprise.chat.mentions

/**
 * A tap on a suggested user in the mention list.
 */
interface MentionClickListener {
    fun onMentionClicked(userMention: UserMention)
}
