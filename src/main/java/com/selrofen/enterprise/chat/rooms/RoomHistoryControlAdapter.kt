/*
 * Turns a room-history control message into the detail text shown on its row. Binding reads the
 * message's control body, and only an UPDATE action yields text: added members first, else deleted
 * members, else one sentence per changed setting in the order listed. The text goes into the
 * holder's detail TextView, which is hidden when nothing was built. Holders are created with the
 * container and content layouts passed to the constructor.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.util.control
import com.selrofen.proto.MessageProto

/**
 * roomType picks secure-room or group wording for burn-on-read and expiration changes; for any
 * other type those two settings add no sentence. Both layout parameters default to the
 * room-history container and control-content layouts.
 */
class RoomHistoryControlAdapter(
    roomHistoryAdapter: RoomHistoryAdapter,
    private val context: Context,
    private val roomType: SelrofenConvo.RoomType,
    private val containerLayout: Int = R.layout.layout_room_history_container,
    private val contentLayout: Int = R.layout.layout_room_history_control_content
) : DelegateAdapter<RoomHistoryControlViewHolder, RoomHistoryControlModel>(roomHistoryAdapter) {
    override fun onCreateViewHolder(parent: ViewGroup) = RoomHistoryControlViewHolder(parent, containerLayout, contentLayout)

    override fun onBindViewHolder(holder: RoomHistoryControlViewHolder,
                                  item: RoomHistoryControlModel,
                                  payload: List<Any>) {
        val control = item.controlMessage.control

        // Built up step by step below; it stays empty for any action other than UPDATE, which
        // later hides the detail view.
        var controlMessageDetailText = ""
        when (control.actionCase) {
            MessageProto.MessageBody.Control.ActionCase.UPDATE -> {
                val update = control.update

                // Added members take precedence: deleted members are described only when none were
                // added, and setting changes only when neither list has entries.
                if (update.addedMembersCount > 0) {
                    // Hashes that resolve to no known user are dropped first, so the separators
                    // below are placed by the count of resolved members only.
                    val members = update.addedMembersList.filter { SelrofenUser.getUserWithServerIDHash(it) != null }

                    val and = context.getString(R.string.and)
                    for (i in members.indices) {
                        val member = members[i]
                        controlMessageDetailText += SelrofenUser.getUserWithServerIDHash(member)?.primaryName
                        // Puts ' and ' after the second-to-last name, ', ' after earlier ones and
                        // nothing after the last. With A, B, C: i=0 adds ', ', i=1 adds ' and ',
                        // i=2 adds nothing, giving 'A, B and C'; a single name gets no separator.
                        if (i == members.size - 2) {
                            controlMessageDetailText += " $and "
                        } else if (i != members.size && i != members.size - 1) {
                            controlMessageDetailText += ", "
                        }
                    }
                } else if (update.deletedMembersCount > 0) {
                    // Same joining as for added members, applied to the deleted list.
                    val members = update.deletedMembersList.filter { SelrofenUser.getUserWithServerIDHash(it) != null }

                    val and = context.getString(R.string.and)
                    for (i in members.indices) {
                        val member = members[i]
                        controlMessageDetailText += SelrofenUser.getUserWithServerIDHash(member)?.primaryName
                        if (i == members.size - 2) {
                            controlMessageDetailText += " $and "
                        } else if (i != members.size && i != members.size - 1) {
                            controlMessageDetailText += ", "
                        }
                    }
                } else {
                    val identifiers = update.changesList
                    val settings = update.settings
                    // Each listed identifier adds its own sentence; the title, burn-on-read,
                    // expiration and description cases start a new line when text already exists,
                    // so several changes show one per line.
                    for (identifier in identifiers) {
                        when (identifier) {
                            MessageProto.MessageBody.Control.Settings.Identifier.TITLE -> {
                                if (controlMessageDetailText.isNotEmpty()) {
                                    controlMessageDetailText = "$controlMessageDetailText\n"
                                }
                                controlMessageDetailText += context.getString(R.string.room_history_room_title_changed, settings.title)
                            }
                            MessageProto.MessageBody.Control.Settings.Identifier.BOR -> {
                                if (controlMessageDetailText.isNotEmpty()) {
                                    controlMessageDetailText = "$controlMessageDetailText\n"
                                }
                                // Seconds value; zero selects the off string instead of the
                                // formatted duration.
                                val seconds = settings.bor

                                val ttlLabel = CoreUtils.formatTTLForLabel(context, seconds, true)

                                if (roomType == SelrofenConvo.RoomType.SECURE_ROOM) {
                                    controlMessageDetailText += if (seconds == 0L) context.getString(R.string.room_history_burn_on_read_set_room_off) else context.getString(R.string.room_history_burn_on_read_set_room, ttlLabel)
                                } else if (roomType == SelrofenConvo.RoomType.GROUP_CONVERSATION) {
                                    controlMessageDetailText += if (seconds == 0L) context.getString(R.string.room_history_burn_on_read_set_group_off) else context.getString(R.string.room_history_burn_on_read_set_group, ttlLabel)
                                }
                            }
                            MessageProto.MessageBody.Control.Settings.Identifier.TTL -> {
                                if (controlMessageDetailText.isNotEmpty()) {
                                    controlMessageDetailText = "$controlMessageDetailText\n"
                                }
                                // Same handling as burn-on-read, for the expiration setting: zero
                                // seconds picks the off string.
                                val seconds = settings.ttl

                                val ttlLabel = CoreUtils.formatTTLForLabel(context, seconds, true)

                                if (roomType == SelrofenConvo.RoomType.SECURE_ROOM) {
                                    controlMessageDetailText += if (seconds == 0L) context.getString(R.string.room_history_expiration_set_room_off) else context.getString(R.string.room_history_expiration_set_room, ttlLabel)
                                } else if (roomType == SelrofenConvo.RoomType.GROUP_CONVERSATION) {
                                    controlMessageDetailText += if (seconds == 0L) context.getString(R.string.room_history_expiration_set_group_off) else context.getString(R.string.room_history_expiration_set_group, ttlLabel)
                                }
                            }
                            MessageProto.MessageBody.Control.Settings.Identifier.DESC -> {
                                if (controlMessageDetailText.isNotEmpty()) {
                                    controlMessageDetailText = "$controlMessageDetailText\n"
                                }
                                // An empty description picks the removed string; otherwise the new
                                // text is inserted into the changed string.
                                controlMessageDetailText += if (settings.desc.isEmpty()) context.getString(R.string.room_history_room_description_removed) else context.getString(R.string.room_history_room_description_changed, settings.desc)
                            }
                            MessageProto.MessageBody.Control.Settings.Identifier.MASTERS -> {
                                // Collects primary names of active members flagged master whose
                                // idhash is non-null and resolves to a known user, joined with ',
                                // ' in member-list order; this case assigns the detail text
                                // instead of appending to it.
                                val memberList = update.activeMembersList
                                val masters = ArrayList<String>()

                                memberList
                                    .filter { it.master && it.idhash != null }
                                    .mapNotNull { SelrofenUser.getUserWithServerIDHash(it.idhash) }
                                    .mapTo(masters) { it.primaryName }

                                controlMessageDetailText =
                                        CoreUtils.join(", ", *masters.toTypedArray())
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
            else -> {
            }
        }

        // Both branches set visibility, so a reused holder never keeps the previous row's
        // visibility.
        if (controlMessageDetailText.isNotEmpty()) {
            holder.controlMessageDetailText.visibility = View.VISIBLE
            holder.controlMessageDetailText.text = controlMessageDetailText
        } else {
            holder.controlMessageDetailText.visibility = View.GONE
        }
    }
}
