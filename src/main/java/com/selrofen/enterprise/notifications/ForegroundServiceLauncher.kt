/*
 * Starts a given service in the foreground and handles stop requests that arrive before the
 * service has been created. startService marks the launch as pending, and stopService defers the
 * stop while that is true. The service's call to onServiceCreated ends the pending state and stops
 * the service if a stop was requested in between. All three methods lock on the instance.
 */
package com.selrofen.enterprise.notifications

import android.app.Service
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import timber.log.Timber

class ForegroundServiceLauncher(
        private val serviceClass: Class<out Service>
) {

    private var isStarting = false
    private var shouldStop = false

    @Synchronized
    fun startService(context: Context, block: (intent: Intent) -> Unit = {}) {
        Timber.i("Starting service ${serviceClass.simpleName}")
        // A new start cancels any stop that was signaled for an earlier launch.
        isStarting = true
        shouldStop = false
        val intent = Intent(context, serviceClass)
        // Lets the caller add extras or an action before the intent is sent.
        block(intent)
        ContextCompat.startForegroundService(context, intent)
    }

    @Synchronized
    fun stopService(context: Context) {
        Timber.i("Stopping service ${serviceClass.simpleName}")
        if (isStarting) {
            Timber.i("Signaling pending stop of service ${serviceClass.simpleName}")
            shouldStop = true
        } else {
            context.stopService(Intent(context, serviceClass))
        }
    }

    @Synchronized
    fun onServiceCreated(service: Service) {
        Timber.i("Service ${serviceClass.simpleName} created")
        isStarting = false
        if (shouldStop) {
            Timber.i("Stopping service ${serviceClass.simpleName} because it has a pending stop signal")
            shouldStop = false
            service.stopSelf()
        }
    }

}
