/*
 * Confirm handler for the email invite dialog. It dismisses the dialog, logs an analytics event
 * and sends the entered address to inviteProUsers on an IO thread. It then shows a progress dialog
 * while the request runs. The reply arrives on the main thread and goes to
 * handleInviteProUserResponse or handleError. The subscription is added to the fragment's
 * activeUIBag.
 */
package com.selrofen.enterprise.contacts

import android.content.DialogInterface
import android.widget.EditText

import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.networking.model.InviteProUsersRequest

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

internal class ContactsFragmentShowSelrofenProEmailInputInviteDialog1(private val fragment: ContactsFragment, private val input: EditText) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        val countlyString = fragment.getString(R.string.countly_invite_users)
        SelrofenAnalytics.logEvent(countlyString)
        val email = input.text.toString().trim()
        // Throws NullPointerException when no session is active, before any request is built or
        // sent.
        SelrofenSession.getActiveSession()!!

        // The address is sent with surrounding whitespace trimmed.
        val request = InviteProUsersRequest(listOf(email))

        App.appContext.networkClient.selrofenRestAPI.inviteProUsers(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response -> fragment.handleInviteProUserResponse(email, response)}, fragment::handleError).disposeBy(fragment.activeUIBag)

        fragment.showProgressDialog()
    }
}
