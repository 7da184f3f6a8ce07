/*
 * Broadcast receiver that stops live location for the vGroupID carried in its intent. getIntent
 * builds the explicit intent under the same private extra key that onReceive reads, so the two
 * must change together.
 */
package com.selrofen.enterprise.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selrofen.enterprise.App
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

class StopLiveLocationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("Starting StopLiveLocationReceiver")
        val vGroupID = intent?.getStringExtra(KEY_VGROUP_ID)

        if (vGroupID.isNullOrEmpty()) {
            Timber.e("No vGroupID provided")
            return
        }

        val session = App.appContext.sessionManager
        // Requires a logged-in user whose active session has finished server login; a null active
        // session fails the check too.
        if (!session.isLoggedIn() || session.activeSession?.completedServerLogin != true) {
            Timber.e("User is not logged in")
            return
        }

        Timber.d("Stopping live location for $vGroupID")
        // The stop stream runs on the io scheduler and is not awaited here; onErrorComplete turns
        // a logged error into completion, so the bare subscribe() gets no error.
        App.appContext.locationManager
            .stopLiveLocation(vGroupID)
            .subscribeOn(Schedulers.io())
            .doOnError { Timber.e(it, "Failed to stop live location for $vGroupID") }
            .onErrorComplete()
            .subscribe()
    }

    companion object {
        private const val KEY_VGROUP_ID = "vGroupID"

        fun getIntent(context: Context, vGroupID: String): Intent {
            val intent = Intent(context, StopLiveLocationReceiver::class.java)
            intent.putExtra(KEY_VGROUP_ID, vGroupID)
            return intent
        }
    }
}
