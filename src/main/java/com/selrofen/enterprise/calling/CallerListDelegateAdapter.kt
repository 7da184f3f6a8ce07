/*
 * Binds Caller items to caller list rows inside a delegate recycler adapter, filling in the name,
 * the profile image and the mute icon. A bind with no payload sets all three. A bind with payloads
 * refreshes only the parts named by the CallerPartialUpdate values it carries. Tapping the mute
 * icon reports the toggled state to the click listener.
 */
package com.selrofen.enterprise.calling

import android.content.Context
import android.view.ViewGroup

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.inflate

class CallerListDelegateAdapter(private val context: Context, private val clickListener: CallerClickListener,
                                adapter: DelegateRecyclerAdapter) : DelegateAdapter<CallerListViewHolder, Caller>(adapter) {
    override fun onCreateViewHolder(parent: ViewGroup) = CallerListViewHolder(parent.inflate(R.layout.item_caller_list_item))

    override fun onBindViewHolder(holder: CallerListViewHolder, item: Caller, payload: List<Any>) {
        // An empty payload means a full bind, for example a new row or one rebound with no diff
        // details.
        if (payload.isEmpty()) {
            bindNameState(holder, item)
            bindUserImage(holder, item)
            bindAudioState(holder, item)
        } else {
            // Each payload must be a List, otherwise the cast throws. Entries that match none of
            // the three updates fall through the when and are ignored.
            payload.forEach {
                (it as List<*>).forEach { update ->
                    when (update) {
                        CallerPartialUpdate.NAME -> bindNameState(holder, item)
                        CallerPartialUpdate.PROFILE_IMAGE -> bindUserImage(holder, item)
                        CallerPartialUpdate.AUDIO_STATE -> bindAudioState(holder, item)
                    }
                }
            }
        }

    }

    private fun bindNameState(holder: CallerListViewHolder, item: Caller) {
        // The text comes from the user object, not from the Caller's own primaryName field.
        holder.callerName.text = item.user.primaryName
    }

    private fun bindUserImage(holder: CallerListViewHolder, item: Caller) {
        // If the user has a bitmap, it is set and the method returns at once, so the fallback
        // below runs only when userImage is null.
        item.user.userImage
                ?.apply {
                    holder.profileImage.setImageBitmap(this)
                    return
                }

        ViewUtil.setupProfileImageView(
                context,
                null,
                holder.profileImage,
                null,
                item.user,
                false,
                false)
    }

    private fun bindAudioState(holder: CallerListViewHolder, caller: Caller) {
        holder.audioIcon
                .apply {
                    if (caller.isAudioMuted) {
                        setImageResource(R.drawable.ic_caller_mic_muted)
                        // Both branches send the opposite of the captured state. A muted caller's
                        // tap asks for false (unmute), and an unmuted caller's tap asks for true.
                        setOnClickListener { clickListener.onCallerMuteClicked(caller, !caller.isAudioMuted) }
                    } else {
                        setImageResource(R.drawable.ic_caller_mic_unmuted)
                        setOnClickListener { clickListener.onCallerMuteClicked(caller, !caller.isAudioMuted) }
                    }
                }

    }
}
