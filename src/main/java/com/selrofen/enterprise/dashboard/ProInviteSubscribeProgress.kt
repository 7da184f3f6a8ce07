/*
 * Builds the doOnSubscribe hook that shows the activity's progress dialog when the request is
 * subscribed; the Disposable is ignored.
 */
package com.selrofen.enterprise.dashboard

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

internal fun ProInviteSubscribeProgress(dialog: ProInviteClickListener): Consumer<Disposable> =
  Consumer {
    dialog.activity.showProgressDialog()
  }
