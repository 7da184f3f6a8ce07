/*
 * Handles the invite dialog's submit button. It closes the dialog and, if a session is active,
 * sends the typed email as a one-address InviteProUsersRequest. The call runs on the IO scheduler
 * and its results arrive on the main thread, where the activity shows progress and then handles
 * either the response or the error.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface

import androidx.appcompat.widget.AppCompatEditText

import com.selrofen.networking.model.InviteProUsersRequest

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Locale

internal class ProInviteClickListener(
  internal val activity: DashboardListActivity,
  private val textInput: AppCompatEditText
) : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
    // With no active session, the click only closes the dialog.
    activity.sessionManager.activeSession?.let {
      // The !! assumes the field's text is non-null. Locale.ROOT keeps lowercasing independent of
      // the device locale, so " AbC " becomes "abc".
      val emailAddress = textInput.text!!.toString().trim().lowercase(Locale.ROOT)
      val request = InviteProUsersRequest(listOf(emailAddress))
      activity.networkClient.selrofenRestAPI
        .inviteProUsers(request)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(ProInviteSubscribeProgress(this))
        .subscribe(
          ProInviteResponseConsumer(this, emailAddress),
          Function1Consumer(ProInviteErrorHandler(activity))
        )
    }
  }
}
