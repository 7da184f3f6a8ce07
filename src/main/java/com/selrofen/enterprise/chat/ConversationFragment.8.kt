package com.selrofen.enterprise.chat

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.postDelayed
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.chatblocker.ChatBlockerUpdate
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.helpers.AudioPlayer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
		ConversationPresenter.ConversationView, SuggestionsVisibilityManager, QueryTokenReceiver,
        MentionClickListener, AudioPlayer.AudioPlayerListener, CoachmarksHelper,
        UserProfileDialogFragment.UserProfileHandler, AddRoomMembersFragment.OnContactsSelectedListener {

	private val guardChatBlockerRunning = AtomicBoolean()

	/**
	 * The show and dismiss calls may come from any thread, so they only enqueue here. Processing
	 * is posted to the UI thread.
	 */
	private val guardChatBlockerQueue = ConcurrentLinkedQueue<ChatBlockerUpdate>()
	private var currentGuardChatList = ArrayList<ChatBlockerUpdate>()


	fun finishedProcessingUpdate(refreshUI: Boolean = false) {
		// The flag is cleared before processChatBlockerUpdate is posted again.
		guardChatBlockerRunning.set(false);
		if (refreshUI) {
			requireActivity().runOnUiThread{
				processChatBlockerUpdate()
			}
		}
	}

	private fun processShowChatBlocker() {
		// This snapshot keeps the click listener below bound to the items shown in this pass, even
		// if currentGuardChatList changes later.
		val itemsToShow = ArrayList(currentGuardChatList)
		if (itemsToShow.isEmpty()) {
			// Even with nothing to show, the running flag is cleared and the refresh is posted.
			finishedProcessingUpdate(true)
			return
		}

		dismissKeyboard()
		// The stub only exists until its first inflate. After that the inflated layout takes its
		// place and is found by the guardChatBlock id.
		val inflatedView = if (requireView().findViewById<ViewStub>(R.id.guardChatBlockStub) != null) {
			if (isTablet()) {
				requireView().findViewById<ViewStub>(R.id.guardChatBlockStub).setLayoutResource(R.layout.layout_guard_chat_block_tablet)
			} else {
				requireView().findViewById<ViewStub>(R.id.guardChatBlockStub).setLayoutResource(R.layout.layout_guard_chat_block)
			}
			requireView().findViewById<ViewStub>(R.id.guardChatBlockStub).inflate()
		} else {
			requireView().findViewById<ConstraintLayout>(R.id.message_text_layout).findViewById<View>(R.id.guardChatBlock)
		}

		inflatedView.visibility = View.VISIBLE
		val guardItemsContainer = inflatedView.findViewById<LinearLayout>(R.id.guardItems)
		val disableGuardButton = inflatedView.findViewById<Button>(R.id.disableGuardButton)
		// Reuse existing item views, add missing ones and remove the extra ones
		val itemCount = maxOf(guardItemsContainer.childCount, itemsToShow.size)
		for (index in 0 until itemCount) {
			val hasExistingItem = index < guardItemsContainer.childCount
			val existingView = if (hasExistingItem) {
				guardItemsContainer.getChildAt(index)
			} else {
				null
			}

			if (index < itemsToShow.size) {
				val isLastItem = index == itemsToShow.size - 1
				val item = itemsToShow[index]
				val itemView = bindGuardChatItem(item, itemsToShow.size > 1, !isLastItem, existingView)
				// A recycled row already has a parent. Only newly inflated rows (attachToRoot
				// false) are added.
				if (itemView != null && itemView.parent == null) {
					guardItemsContainer.addView(itemView)
				}
			} else {
				if (existingView?.parent != null) {
					guardItemsContainer.removeView(existingView)
				}
			}
		}

		disableGuardButton.setOnClickListener {
			for (item in itemsToShow) {
				presenter.onDismissedGuardChatBlock(item.id)
				dismissGuardChatBlock(item.id, true)
			}
		}

		// After a 500 ms delay the block is pinned to the parent's top and bottom, so it grows to
		// fill it. ChangeBounds animates that growth over 500 ms, and finishedProcessingUpdate
		// runs 500 ms later, once the animation has ended.
		inflatedView.postOnAnimationDelayed({
			inflatedView.foreground = ContextCompat.getDrawable(requireContext(), R.color.guard_chat_block_overlay)
			val params = inflatedView.layoutParams as ConstraintLayout.LayoutParams
			params.topToTop = ConstraintSet.PARENT_ID
			params.bottomToBottom = ConstraintSet.PARENT_ID
			inflatedView.layoutParams = params

			val transition = ChangeBounds().apply {
				this.duration = 500L
				this.interpolator = OvershootInterpolator(1.1f)
			}

			TransitionManager.beginDelayedTransition(requireView() as ViewGroup, transition)
			(inflatedView.parent as? ConstraintLayout)?.requestLayout()
			inflatedView.postDelayed(500L) {
				finishedProcessingUpdate(true)
			}
		}, 500L)

	}

	private fun processHideChatBlocker(dismissFromButton: Boolean, doneCallback: () -> Unit = {}) {
		val guardView = requireView().findViewById<ConstraintLayout>(R.id.message_text_layout)
				.findViewById<ConstraintLayout>(R.id.guardChatBlock)

		// When no block has been inflated, there is nothing to hide. The flag is cleared with no
		// refresh, and the callback runs at once.
		if (guardView == null) {
			finishedProcessingUpdate()
			doneCallback()
			return
		}

		guardView.postOnAnimationDelayed({
			guardView.foreground = ContextCompat.getDrawable(requireContext(), R.color.transparent)

			val collapsedHeight = guardView.findViewById<View>(R.id.guardSecurityHeader).height
			val params = guardView.layoutParams
			params.height = collapsedHeight
			guardView.layoutParams = params

			val transition = ChangeBounds().apply {
				// Only the collapse animation is shorter for a button dismissal. Hiding still
				// happens after 500 ms.
				this.duration = if (dismissFromButton) 350L else 500L
				this.interpolator = OvershootInterpolator(1.1f)
			}
			TransitionManager.beginDelayedTransition(requireView() as ViewGroup, transition)

			guardView.postDelayed(500L) {
				guardView.visibility = View.GONE
				finishedProcessingUpdate(true)
				doneCallback()
			}
		}, 500L)
	}

	private fun bindGuardChatItem(item: ChatBlockerUpdate, multiItem: Boolean, showDivider: Boolean, recycledView: View?): View? {
		// This returns null once the fragment's view is gone, and the caller then adds nothing.
		val rootView = view ?: return null
		val itemsContainer = rootView.findViewById<LinearLayout>(R.id.guardItems) ?: return null
		val itemView = recycledView ?: LayoutInflater.from(requireContext()).inflate(R.layout.item_guard_chat_blocker, itemsContainer, false)
		val guardSecurityLabel = itemView.findViewById<TextView>(R.id.guardSecurityLabel)
		val guardMessage = itemView.findViewById<TextView>(R.id.guardMessage)
		val guardIcon = itemView.findViewById<ImageView>(R.id.guardIcon)
		val divider = itemView.findViewById<View>(R.id.guardDivider)

		guardSecurityLabel.text = item.title
		guardMessage.text = item.message
		divider.setVisible(showDivider)
		if (item.icon != null) {
			guardIcon.setImageDrawable(item.icon)
			guardIcon.visibility = View.VISIBLE
		} else {
			guardIcon.setImageDrawable(null)
			// With several rows, INVISIBLE keeps the icon's space so the text lines up. A single
			// row drops it.
			guardIcon.visibility = if (multiItem) View.INVISIBLE else View.GONE
		}

		return itemView
	}

	override fun showGuardChatBlock(id: Int, title: String, message: String, icon: Drawable?) {
		val update = ChatBlockerUpdate(id, true, title, message, icon)
		guardChatBlockerQueue.add(update)
		requireActivity().runOnUiThread{
			processChatBlockerUpdate()
		}
	}

	override fun dismissGuardChatBlock(id: Int, fromButtonClick: Boolean) {
		val update = ChatBlockerUpdate(id, false, fromButtonClick = fromButtonClick)
		guardChatBlockerQueue.add(update)
		requireActivity().runOnUiThread{
			processChatBlockerUpdate()
		}
	}

}
