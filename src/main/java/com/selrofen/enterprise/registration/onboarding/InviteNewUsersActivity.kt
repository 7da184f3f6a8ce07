/*
 * Runs the invite flow: a selection screen, then an email-entry or contacts screen pushed onto the
 * back stack, then a server request with the chosen addresses and a completion dialog. Fragments
 * report back through the callback interfaces this activity implements. onContactsSelected makes
 * the request on an io thread, handles the result on the main thread and ties the subscription to
 * activeUIBag. Every call to finish also sets a stored "showInviteScreen" flag to false.
 */
package com.selrofen.enterprise.registration.onboarding

import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.networking.requests.SearchContactService
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.networking.model.InviteProUsersRequest
import com.selrofen.util.logNetworkError
import com.selrofen.util.toSelrofenAPICode
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_invite_new_users.*
import timber.log.Timber

class InviteNewUsersActivity : ValidSessionActivity(), InviteContactsCallback, InviteNewUsersFragment.InviteNewUsersSelector, InviteUsersCompletedDialog.Listener {

    companion object {
        /**
         * InviteNewEmailsFragment stops adding rows and shows an alert once this many rows hold
         * valid addresses.
         */
        const val MAX_NUM_INVITES = 50
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_invite_new_users)

        // Resizes the window for the soft keyboard, so the layout shrinks instead of being covered
        // when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the current screen, and adding the
        // selection fragment again would replace it.
        if (savedInstanceState == null) {
            showSelectionFragment()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow acts like Back: it pops the email or contacts screen, or leaves the
            // activity from the selection screen.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()

        dismissKeyboard()
    }

    override fun finish() {
        super.finish()

        // Runs on every finish, including skip and done, and is written synchronously with commit.
        SharedPreferencesHelper.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("showInviteScreen", false)
                .commit()
    }

    private fun showSelectionFragment() {
        // This screen is not added to the back stack, so Back from here leaves the activity.
        supportFragmentManager.beginTransaction()
                .replace(R.id.content, InviteNewUsersFragment(), InviteNewUsersFragment::class.java.simpleName)
                .commit()
    }

    private fun showEmailFragment() {
        // Added to the back stack, so Back or popBackStack returns to the selection screen.
        supportFragmentManager.beginTransaction()
                .replace(R.id.content, InviteNewEmailsFragment(), InviteNewEmailsFragment::class.java.simpleName)
                .addToBackStack(null)
                .commit()
    }

    private fun showContactsFragment() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.content, InviteNativeContactsFragment(), InviteNativeContactsFragment::class.java.simpleName)
                .addToBackStack(null)
                .commit()
    }

    // region Callbacks

    override fun onInviteByEmailSelected() {
        showEmailFragment()
    }

    override fun onInviteContactsSelected() {
        showContactsFragment()
    }

    override fun onContactsSelected(emails: List<String>) {
        Timber.d("Sending invite to ${emails.joinToString()}")

        val request = InviteProUsersRequest(emails)

        App.appContext
                .networkClient
                .selrofenRestAPI
                .inviteProUsers(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The progress dialog appears when the subscription starts and is dismissed in
                    // both the success and error handlers.
                    showProgressDialog()
                }
                .subscribe({ response ->
                    dismissProgressDialog()

                    // An API error code only shows an error: no searches, no analytics event and
                    // no completion dialog.
                    if (response.toSelrofenAPICode().isError()) {
                        showError(response.toSelrofenAPICode().toString(this))
                        return@subscribe
                    }

                    // For every invited user that already exists, search for them
                    for (invitedUser in response.invitedUsers.filter { it.existingUser }) {
                        Timber.d("Searching for ${invitedUser.email} as an existing user")

                        // Starts a contact lookup only for addresses the response marks as
                        // belonging to existing users.
                        SearchContactService.findContact(this, invitedUser.email)
                    }

                    SelrofenAnalytics.logEvent(getString(R.string.countly_pro_invites_sent))

                    // The dialog's buttons come back to onAddMore and onFinished below.
                    InviteUsersCompletedDialog.newInstance()
                            .show(supportFragmentManager, InviteUsersCompletedDialog::class.java.simpleName)
                }, { error ->
                    dismissProgressDialog()

                    error.logNetworkError()

                    // Any request failure shows the same generic network error after it is logged.
                    showError(getString(R.string.event_string_network_error_occurred))
                })
                .disposeBy(activeUIBag)
    }

    override fun onSkipSelected() {
        SelrofenAnalytics.logEvent(getString(R.string.countly_pro_invites_skipped))

        finish()
    }

    // endregion

    // region Completed dialog listener

    override fun onAddMore(inviteUsersCompletedDialog: InviteUsersCompletedDialog) {
        SelrofenAnalytics.logEvent(getString(R.string.countly_pro_invites_more))

        // Popping the back stack returns to the selection screen before the dialog closes.
        supportFragmentManager.popBackStack()
        inviteUsersCompletedDialog.dismiss()
    }

    override fun onFinished(inviteUsersCompletedDialog: InviteUsersCompletedDialog) {
        SelrofenAnalytics.logEvent(getString(R.string.countly_pro_invites_done))

        inviteUsersCompletedDialog.dismiss()
        // finish also sets the stored "showInviteScreen" flag to false.
        finish()
    }

    // endregion
}
