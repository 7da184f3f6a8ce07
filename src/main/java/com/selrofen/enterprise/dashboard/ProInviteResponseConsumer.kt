/*
 * Builds the success consumer, which passes the submitted email together with the server response
 * to the activity's handleProInviteResponse.
 */
package com.selrofen.enterprise.dashboard

import com.selrofen.networking.model.InviteProUsersResponse

import io.reactivex.rxjava3.functions.Consumer

internal fun ProInviteResponseConsumer(dialog: ProInviteClickListener, email: String): Consumer<InviteProUsersResponse> =
  Consumer { response ->
    dialog.activity.handleProInviteResponse(email, response)
  }
