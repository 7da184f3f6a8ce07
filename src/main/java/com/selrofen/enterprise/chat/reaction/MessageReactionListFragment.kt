/*
 * Shows the reactions to one message as tabs over a ViewPager2, one page per reaction, with two
 * listeners keeping the selected tab and the current page in step. onViewCreated builds the
 * presenter from the argument IDs and makes it the adapter's listener. onResume attaches the
 * presenter and onPause detaches it, so it drives the view only while the fragment is resumed. The
 * presenter calls back into the view methods, and most of them post their UI work to the main
 * thread.
 */
package com.selrofen.enterprise.chat.reaction

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.chat.ConversationPresenter
import com.selrofen.enterprise.di.MessageReactionListModule
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import org.jetbrains.anko.bundleOf

class MessageReactionListFragment : ValidSessionFragment(), MessageReactionListPresenter.MessageReactionsListView {

	/**
	 * Assigned by loadPresenter during onViewCreated, so onResume and onPause depend on that
	 * having run first.
	 */
	lateinit var presenter: MessageReactionListPresenter

	private val adapterMessage by lazy {
		MessageReactionViewPagerAdapter()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
														savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_message_reaction_list, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val convoServerID = arguments?.getString(ConvoServerIdKey) ?: ""
		val messageServerID = arguments?.getString(MessageServerIdKey) ?: ""

		val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
		setupToolbar(toolbar)

		// This must come before the next line, which reads presenter.
		loadPresenter(convoServerID, messageServerID)

		adapterMessage.listener = presenter
		requireView().findViewById<ViewPager2>(R.id.reactionsViewPager).adapter = adapterMessage

		// Swiping is turned off, so the page changes only through tab selection.
		requireView().findViewById<ViewPager2>(R.id.reactionsViewPager).isUserInputEnabled = false

		// Moves the tab to match the page; the position check skips selecting a tab that is
		// already selected.
		requireView().findViewById<ViewPager2>(R.id.reactionsViewPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
			override fun onPageSelected(position: Int) {
				super.onPageSelected(position)

				(requireView().findViewById<TabLayout>(R.id.reactionsTabLayout))?.let {
					if (it.selectedTabPosition != position) {
						it.getTabAt(position)?.select()
					}
				}
			}
		})

		requireView().findViewById<TabLayout>(R.id.reactionsTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabReselected(tab: TabLayout.Tab) {}
			override fun onTabUnselected(tab: TabLayout.Tab) {}

			override fun onTabSelected(tab: TabLayout.Tab) {
				requireView().findViewById<ViewPager2>(R.id.reactionsViewPager)?.currentItem = tab.position
			}
		})

	}

	override fun onResume() {
		super.onResume()

		presenter.attachView(this)
	}

	override fun onPause() {
		super.onPause()

		presenter.detachView()
	}

	private fun setupToolbar(toolbar: Toolbar) {
		ViewUtil.setupToolbarBack(toolbar, activity)
		toolbar.title = getString(R.string.activity_title_reactions)
	}

	private fun loadPresenter(convoServerID: String, messageServerID: String) {
		// onViewCreated can run again for the same fragment instance, and this check keeps the
		// presenter that already exists.
		if (::presenter.isInitialized) {
			return
		}

		// Builds a child graph from the app component, with a module that carries this message's
		// IDs.
		presenter = App.appContext.plus(
			MessageReactionListModule.create(
				App.appContext,
				convoServerID,
				messageServerID
			)
		).messageReactionListPresenter
	}

	override fun showUserProfile(userServerIdHash: String) {
		UserProfileDialogFragment.showDialog(userServerIdHash, childFragmentManager)
	}

	override fun showConversationDeletedAlert() {
		// When the fragment is embedded on a tablet, no alert is shown here.
		if (isTablet() && parentFragment != null) {
			return
		}

		requireActivity().runOnUiThread {
			val listener = DialogInterface.OnClickListener { dialogInterface, _ ->
				dialogInterface.dismiss()
				SelrofenEnterpriseUtil.returnToDashboard(activity)
			}
			showAlertDialog(getString(R.string.room_you_were_removed), "", true, getString(R.string.dialog_button_ok), listener)
		}
	}

	/**
	 * Rebuilds every tab from the new pages while keeping the user's selection by tag. For
	 * example, if the tab tagged "B" was selected and the new list has "B" first, the new first
	 * tab is selected.
	 */
	override fun updateMessageReactionPages(reactionPages: List<Pair<String, List<SelrofenUserInterface>>>) {
		requireActivity().runOnUiThread {
			val selectedTab = requireView().findViewById<TabLayout>(R.id.reactionsTabLayout).selectedTabPosition
			val selectedTabTag = requireView().findViewById<TabLayout>(R.id.reactionsTabLayout).getTabAt(selectedTab)?.tag as? String?
			requireView().findViewById<TabLayout>(R.id.reactionsTabLayout).removeAllTabs()

			reactionPages.forEach {
				requireView().findViewById<TabLayout>(R.id.reactionsTabLayout).addTab(requireView().findViewById<TabLayout>(R.id.reactionsTabLayout).newTab().apply {
					tag = it.first
					// A key "A" with 3 users gives the label "A 3".
					text = "${it.first} ${it.second.size}"
				}, it.first == selectedTabTag)
			}
			// The tabs and the pages come from the same list, so tab positions match page
			// positions.
			adapterMessage.submitList(reactionPages)
		}
	}

	override fun exitScreen() {
		requireActivity().runOnUiThread {
			// On a tablet inside a parent fragment, this closes the parent's sidebar instead of
			// finishing the activity.
			if (isTablet() && parentFragment != null) {
				(parentFragment as? ConversationPresenter.ConversationView)?.closeSideBar()
			} else {
				activity?.finish()
			}
		}
	}

	override fun showMessageDeletedAlert() {
		requireActivity().runOnUiThread {
			val listener = DialogInterface.OnClickListener { dialogInterface, _ ->
				dialogInterface.dismiss()
				// Leaves the screen once the alert is dismissed.
				exitScreen()
				}
			showAlertDialog(getString(R.string.message_has_expired), "", true, getString(R.string.dialog_button_ok), listener)
		}
	}

	/**
	 * Progress is shown inline: the tabs are hidden and the progress bar is shown.
	 */
	override fun showProgressDialog(message: String?) {
		requireActivity().runOnUiThread {
			(requireView().findViewById<TabLayout>(R.id.reactionsTabLayout))?.visibility = View.GONE
			(requireView().findViewById<ProgressBar>(R.id.progressBar))?.visibility = View.VISIBLE
		}
	}

	override fun dismissProgressDialog() {
		requireActivity().runOnUiThread {
			(requireView().findViewById<TabLayout>(R.id.reactionsTabLayout))?.visibility = View.VISIBLE
			(requireView().findViewById<ProgressBar>(R.id.progressBar))?.visibility = View.GONE
		}
	}

	companion object {
		/**
		 * The IDs go into the fragment arguments under private keys, and onViewCreated reads them
		 * back.
		 */
		fun newInstance(convoServerHashID: String, messageServerHashID: String): MessageReactionListFragment {
			return MessageReactionListFragment().apply {
				arguments = bundleOf(
					ConvoServerIdKey to convoServerHashID,
					MessageServerIdKey to messageServerHashID
				)
			}
		}

		private const val ConvoServerIdKey = "ConvoServerID"
		private const val MessageServerIdKey = "MessageServerID"
	}
}
