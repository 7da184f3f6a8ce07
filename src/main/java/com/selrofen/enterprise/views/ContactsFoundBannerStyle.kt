/*
 * A slim, clickable banner whose title counts the phone contacts found on the network. Its click
 * switches the main screen to the contacts tab.
 */
package com.selrofen.enterprise.views

import android.app.Activity
import android.content.Context
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.R

/**
 * Tells that people from the phone's contacts were found on the network. Tapping it opens the
 * contacts tab.
 */
class ContactsFoundBannerStyle(
    private val context: Context,
    private val contacts: List<SelrofenUserInterface>
) : BannerStyle.Slim() {

    /**
     * contacts.size both picks the plural form and fills in the number, e.g. 3 contacts gives the
     * "other" form with 3.
     */
    override val title: String
        get() = context.resources.getQuantityString(R.plurals.banner_contacts_found, contacts.size, contacts.size)

    override val isClickable: Boolean
        get() = true

    override val clickText: String
        get() = context.getString(R.string.button_tap_to_view)

    /**
     * Only works when the context is an Activity holding the bottom navigation; otherwise a tap
     * does nothing.
     */
    override val clickAction: () -> Unit = {
        (context as? Activity)?.findViewById<BottomNavigationView>(R.id.bottomNavigation)?.selectedItemId = R.id.tab_contacts
    }
}
