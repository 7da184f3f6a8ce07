/*
 * Describes one mention candidate for the mention library and makes it parcelable. The companion
 * builds the candidate list, which is a synthetic all-members entry followed by every conversation
 * user except the self user, and filters it against a typed query token. Parcel writing and
 * reading must keep the same field order: id, primaryName, alias, image, then the bot flag as 1 or
 * 0.
 */
package com.selrofen.enterprise.chat.mentions

import android.content.Context
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.linkedin.android.spyglass.mentions.Mentionable
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvoUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.SelrofenUtil

data class UserMention(val id: Int, val primaryName: String,
                       val alias: String, val image: Bitmap?,
                       val isBot: Boolean) : Mentionable {

    companion object {
        /**
         * Sentinel id marking the all-members entry; the adapter and the display text both check
         * for it.
         */
        const val MENTION_ID_ALL = -1234

        @JvmField
        val CREATOR: Parcelable.Creator<UserMention> = object : Parcelable.Creator<UserMention> {
            override fun createFromParcel(source: Parcel): UserMention {
                return UserMention(source)
            }

            override fun newArray(size: Int): Array<UserMention?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The returned list always starts with the all-members entry (no image, not a bot),
         * followed by the users in convoUsers order.
         */
        fun getUserMentions(context: Context, convoUsers: List<SelrofenConvoUser>): List<UserMention> {
            val mentions = mutableListOf<UserMention>()

            mentions.add(UserMention(MENTION_ID_ALL,
                    context.getString(R.string.mention_all_users),
                    SelrofenUtil.getNotificationMentionName(context.getString(R.string.notification_mention_all_lowercase)),
                    null,
                    false))

            convoUsers.forEach {
                if (!it.user.isSelf) {
                    mentions.add(UserMention(it.user))
                }
            }

            return mentions
        }

        fun getSuggestions(mentions: List<UserMention>, queryToken: QueryToken, mentionKeyword: String): List<UserMention> {
            // Text after the first keyword; for example "@jo" with "@" gives "jo". If the keyword
            // is absent, the whole token is used.
            val searchQuery = queryToken.tokenString.substringAfter(mentionKeyword)
            // Matches on name or alias ignoring case, so "jo" keeps "John" or alias "jordan". An
            // empty query keeps every entry, and the result is ordered by primaryName.
            return mentions.filter { it.primaryName.contains(searchQuery, ignoreCase = true) || it.alias.contains(searchQuery, ignoreCase = true) }
                    .sortedBy { it.primaryName }
        }
    }

    constructor(user: SelrofenUserInterface) : this(user.id, user.primaryName, user.userAlias, user.userImage, user.isBot)

    /**
     * Reads in the order writeToParcel writes; a null string is read back as empty.
     */
    constructor(source: Parcel) : this (
            source.readInt(),
            source.readString() ?: "",
            source.readString() ?: "",
            source.readParcelable<Bitmap>(Bitmap::class.java.classLoader),
            source.readInt() == 1)

    override fun getSuggestibleId(): Int {
        return id
    }

    override fun getSuggestiblePrimaryText(): String {
        return primaryName
    }

    /**
     * NONE shows nothing. The all-members entry shows its alias, which is already formatted, while
     * other entries format primaryName.
     */
    override fun getTextForDisplayMode(mode: Mentionable.MentionDisplayMode): String {
        return when(mode) {
            Mentionable.MentionDisplayMode.NONE -> ""
            else -> if (suggestibleId == MENTION_ID_ALL) {
                alias
            } else {
                SelrofenUtil.getNotificationMentionName(primaryName)
            }
        }
    }

    /**
     * Deleting into a mention removes the whole mention at once.
     */
    override fun getDeleteStyle(): Mentionable.MentionDeleteStyle {
        return Mentionable.MentionDeleteStyle.FULL_DELETE
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeInt(id)
            writeString(primaryName)
            writeString(alias)
            writeParcelable(image, flags)
            writeInt(if (isBot) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
