/*
 * A blocking dialog that tracks message syncing from sync events received while the fragment is
 * started. It subscribes in onStart and unsubscribes in onStop. Because the subscription is
 * sticky, the latest SyncEvent can arrive as soon as the dialog registers. Each event either
 * dismisses the dialog or refreshes the percentage, progress bar and time-remaining text. The
 * cancel button only opens a confirmation alert whose reset choice resets the app.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.lanbetro.util.CoreUtils
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseDialogFragment
import com.selrofen.networking.websockets.SyncEvent
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageSyncingDialog : BaseDialogFragment() {

    override val useFullScreenOnPhone = true

    override val useTabletDialogMinWidth = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot close the dialog, so it closes only through a
        // dismissing sync event or the reset path.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_messages_syncing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.descriptionText).text =
            getString(R.string.message_syncing_desc, getString(R.string.app_name))
        view.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            showAlertDialog(
                getString(R.string.message_syncing_cancel_title),
                getString(R.string.message_syncing_cancel_desc),
                false,
                getString(R.string.dialog_button_reset),
                DialogInterface.OnClickListener { dialog, _ ->
                    val app = (activity?.application as? App)
                    // App is null when the fragment is detached or the application is not an App;
                    // then nothing resets, but the alert still closes.
                    app?.resetApp(true, true)
                    dialog.dismiss()
                },
                getString(R.string.dialog_button_back),
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                }
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so progress updates arrive only while the dialog is started.
        App.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    internal fun onSwitchboardSyncEvent(syncEvent: SyncEvent) {
        // A zero pendingMessages dismisses here, so the division below never divides by zero.
        if (!syncEvent.isSyncing || syncEvent.pendingMessages == 0.toLong()) {
            dismiss()
        } else if (syncEvent.messagesDownloaded != 0.toLong()) {
            // Progress is only shown once at least one message has been downloaded
            activity?.runOnUiThread {
                // If activity is null, the update is skipped. Example: 25 of 200 messages gives
                // 12.5, truncated to 12%.
                val percentage =
                    ((syncEvent.messagesDownloaded.toDouble() / syncEvent.pendingMessages.toDouble()) * 100.0).toInt()
                requireView().findViewById<TextView>(R.id.percentageText).text = "$percentage%"
                requireView().findViewById<ProgressBar>(R.id.progressBar).progress = percentage
                // Example: (200 − 25) × 40 gives 7000 ms, which is 7 seconds.
                val timeRemainingMs =
                    ((syncEvent.pendingMessages - syncEvent.messagesDownloaded) * syncEvent.averageProcessTime).toLong()
                val timeTTLSeconds = TimeUnit.MILLISECONDS.toSeconds(timeRemainingMs)
                // Values under one second truncate to 0, so a zero-second label is shown instead
                // of the formatter's output.
                val formattedTime = if (timeTTLSeconds <= 0) {
                    getString(R.string.ttl_label_seconds, 0)
                } else {
                    // context!! throws if the fragment is no longer attached.
                    CoreUtils.formatTTLForLabel(context!!, timeTTLSeconds, true)
                }
                requireView().findViewById<TextView>(R.id.timeRemainingText).text =
                    getString(R.string.message_syncing_time_remaining, formattedTime)
            }
        }
    }
}
