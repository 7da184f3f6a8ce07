/*
 * Lists the device's contacts as one checkable row per email address, filters them by a search
 * query, and hands the checked addresses to the host activity for inviting. On start it loads
 * contacts if READ_CONTACTS is held. Otherwise it shows a permission dialog, unless the permission
 * is permanently declined. The dialog's callback either requests the permission or opens app
 * settings, and a granted result triggers a load. Contacts are fetched once into contactList, and
 * each refresh re-filters that cache and rebuilds rows whose checked state comes from
 * selectedContacts.
 */
package com.selrofen.enterprise.registration.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanbetro.selrofen.contacts.Contact
import com.lanbetro.selrofen.contacts.ContactFetcher
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.contacts.ContactFinderPermissionDialog
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.enterprise.views.AdvancedRecyclerView

import timber.log.Timber

class InviteNativeContactsFragment : BaseFragment(), NativeContactClickListener, SearchView.OnQueryTextListener, ContactFinderPermissionDialog.Callback {

    /**
     * Lazy, so one adapter lives as long as the fragment instance and is reattached each time the
     * view is recreated in onViewCreated.
     */
    private val adapter by lazy { NativeContactsAdapter(this) }
    /**
     * Sorted cache of email contacts, filled only while empty in refreshNativeContacts and never
     * cleared here. Contacts added on the device while this fragment lives therefore do not show
     * up.
     */
    private val contactList = mutableListOf<Contact>()
    /**
     * Keyed by email, as each address has its own row and checkbox, so every checked address of a
     * contact is invited.
     */
    private val selectedContacts = HashMap<String, NativeContact>()

    private var searchMenuItem: MenuItem? = null
    /**
     * Kept lower-cased by onQueryTextChange, so the match in refreshNativeContacts compares lower
     * case with lower case.
     */
    private var searchQuery: String = ""
    /**
     * Set in onAttach only when the host implements InviteContactsCallback. Otherwise it stays
     * null and the invite button does nothing.
     */
    private var callback: InviteContactsCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the search action never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invite_native_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AdvancedRecyclerView>(R.id.nativeContactList).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@InviteNativeContactsFragment.adapter
            addItemDecoration(DividerItemDecoration(ViewUtil.getDrawable(context, R.drawable.list_divider)))
        }

        requireView().findViewById<Button>(R.id.inviteButton).setOnClickListener {
            // Sends one email per selected address, so never more than MAX_INVITE_COUNT.
            callback?.onContactsSelected(selectedContacts.values.map { it.email })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_invite_search, menu)

        // The icon is mutated before tinting so the colour filter changes this drawable only, not
        // the state shared with other uses of the same resource.
        searchMenuItem = menu.findItem(R.id.menu_search)!!.also {
            it.icon.mutate()
            it.icon.setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.header_p2), PorterDuff.Mode.SRC_ATOP)
        }
        (searchMenuItem!!.actionView as SearchView).apply {
            // Lets the expanded SearchView take the full toolbar width instead of its default cap.
            maxWidth = Int.MAX_VALUE
            queryHint = getString(R.string.search_contacts)
            setOnQueryTextListener(this@InviteNativeContactsFragment)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InviteContactsCallback) {
            callback = context
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults, as from a cancelled request, also passes all{}. That is harmless,
        // because refreshNativeContacts re-checks the permission itself.
        if (requestCode == PERMISSION_REQUEST_CONTACTS && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            refreshNativeContacts()
        }
    }

    override fun onStart() {
        super.onStart()
        adapter.start()

        (requireActivity() as ValidSessionActivity).supportActionBar?.apply {
            setHomeAsUpIndicator(ViewUtil.getAttributeResID(requireContext(), R.attr.homeAsUpIndicator))
            title = getString(R.string.activity_title_invite_contacts)
        }

        when {
            // If the permission is permanently declined, neither branch runs, nothing is shown and
            // the list stays empty until the user acts. Otherwise the dialog reappears on every
            // start while access is missing.
            PermissionManager.hasPermission(context, Manifest.permission.READ_CONTACTS) -> refreshNativeContacts()
            !PermissionManager.isPermanentlyDeclined(activity, Manifest.permission.READ_CONTACTS) -> ContactFinderPermissionDialog.create().show(childFragmentManager, null)
        }
    }

    override fun onStop() {
        super.onStop()
        adapter.stop()
    }

    override fun onNativeContactClicked(nativeContact: NativeContact, isChecked: Boolean): Boolean {
        Timber.d("Clicked native contact: ${nativeContact.name}, isChecked: $isChecked")

        when {
            isChecked -> {
                // The limit counts addresses, not people: a contact with three checked emails uses
                // three of the 50. With 50 already checked, the next check shows the alert and
                // returns false without touching the selection.
                if (selectedContacts.size >= MAX_INVITE_COUNT) {
                    showAlert(getString(R.string.dialog_title_notice), getString(R.string.dialog_message_max_invites_reached, MAX_INVITE_COUNT))
                    return false
                }

                // Re-checking an address already present overwrites the same key, so the count
                // does not grow.
                selectedContacts[nativeContact.email] = nativeContact
            }
            else -> selectedContacts.remove(nativeContact.email)
        }

        requireView().findViewById<Button>(R.id.inviteButton).apply {
            // Recomputed on every accepted click, so unchecking the last address disables the
            // button again.
            isEnabled = selectedContacts.isNotEmpty()
        }

        return true
    }

    override fun onEnableContactFinderClicked() {
        when {
            PermissionManager.hasPermission(context, Manifest.permission.READ_CONTACTS) -> refreshNativeContacts()
            // The result comes back through onRequestPermissionsResult under
            // PERMISSION_REQUEST_CONTACTS.
            !PermissionManager.isPermanentlyDeclined(activity, Manifest.permission.READ_CONTACTS) -> PermissionManager.requestPermissions(this, PERMISSION_REQUEST_CONTACTS, Manifest.permission.READ_CONTACTS)
            else -> {
                // Permission permanently declined: send the user to the app's system settings
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context?.packageName)).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }.let {
                    startActivity(it)
                }
            }
        }
    }

    override fun onQueryTextChange(query: String): Boolean  {
        // Lower-cased with the default locale. Each keystroke re-filters the cached list with no
        // new fetch.
        searchQuery = query.toLowerCase()
        refreshNativeContacts()
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Filtering already happened in onQueryTextChange, so submit only drops focus from the
        // search field.
        searchMenuItem?.actionView?.clearFocus()
        return true
    }

    private fun refreshNativeContacts() {
        // Calls from the search listener do nothing until access is granted.
        if (PermissionManager.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            if (contactList.isEmpty()) {
                contactList.addAll(ContactFetcher.getInstance().emailContact.sortedWith(Contact.contactComparator))
            }

            val filteredList = mutableListOf<Contact>()
            // A contact matches when the query is a substring of its name, display name or any of
            // its emails. For example, the query "ex" keeps a contact whose only address contains
            // "example", and then every address of that contact gets a row.
            contactList.forEach { contact ->
                if (contact.name.toLowerCase().contains(searchQuery) ||
                    contact.displayName.toLowerCase().contains(searchQuery) ||
                    contact.emails.any { it.toLowerCase().contains(searchQuery) }) {
                    filteredList.add(contact)
                }
            }

            // One list entry per email address of each matching contact
            val nativeContacts = mutableListOf<List<NativeContact>>()
            filteredList.forEach { contact ->
                val contactEmails = mutableListOf<NativeContact>()
                // The checked state is read from selectedContacts, so selections survive
                // filtering. An address hidden by the filter stays selected and is still invited.
                contact.emails.forEach { email ->
                    contactEmails.add(NativeContact(contact.id, contact.name, email, selectedContacts.containsKey(email)))
                }
                nativeContacts.add(contactEmails)
            }

            // Rows keep the contacts' sorted order, with each contact's addresses in their stored
            // order.
            adapter.setItems(nativeContacts.flatten())
        }
    }

    companion object {
        /**
         * Must match the code checked in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_CONTACTS = 1000
        private const val MAX_INVITE_COUNT = 50
    }
}
