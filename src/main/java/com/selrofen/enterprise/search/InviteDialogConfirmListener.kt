/*
 * On confirm, dismisses the dialog, logs an analytics event and sends the trimmed email as a
 * one-address invite request; the fragment receives the result or error on the main thread.
 */
package com.selrofen.enterprise.search

import android.content.DialogInterface
import android.widget.EditText

import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.networking.model.InviteProUsersRequest

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * A listener for clicking the Invite Button and send the request to server.
 */
internal class InviteDialogConfirmListener(
    private val fragment: ConsolidatedSearchFragment,
    private val input: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val inviteFromSearch = fragment.getString(R.string.countly_invite_from_search)
        SelrofenAnalytics.logEvent(inviteFromSearch)
        val email = input.text.toString().trim()
        val inviteProUserRequest = InviteProUsersRequest(listOf(email))
        // The request runs on the io scheduler; disposeBy ties the subscription to the fragment's
        // activeUIBag.
        App.appContext.networkClient.selrofenRestAPI.inviteProUsers(inviteProUserRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                { fragment.handleInviteProUserResponse(email, it) },
                fragment::handleError
            ).disposeBy(fragment.activeUIBag)
        // Results are observed on the main thread, so neither handler can run until this click
        // returns, after the progress dialog is shown.
        fragment.showProgressDialog()
    }
}
