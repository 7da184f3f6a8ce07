/*
 * Shows a crash report dialog that lets the user share, copy or discard the captured crash log.
 * The log comes from the fragment arguments when one is given, and otherwise from the crash file
 * located in onCreate. One click listener serves all three buttons and dismisses afterwards, and
 * onDismiss then removes the file. When neither source has a log, the dialog dismisses itself at
 * once.
 */
package com.selrofen.enterprise.dialog

import android.app.Dialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.UncaughtCrashHandler
import java.io.File
import org.jetbrains.anko.clipboardManager

class CrashAlertDialogFragment : DialogFragment() {

    companion object {
        private const val EXTRA_LOG = "log"

        @JvmStatic
        fun newInstance(log: String? = null) = CrashAlertDialogFragment().apply {
            arguments = Bundle().apply {
                putString(EXTRA_LOG, log)
            }
        }
    }

    /**
     * Assigned in onCreate, which runs before onCreateDialog reads it.
     */
    private lateinit var logFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logFile = UncaughtCrashHandler.getExceptionFile(context!!)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val crashLog = arguments?.getString(EXTRA_LOG, null)
        val logFileText = if (logFile.exists()) logFile.readText() else "No log found"
        // The argument log wins over the file. With no argument and no file the text is "No log
        // found", but that case is dismissed below.
        val log = crashLog ?: logFileText

        // Dispatches on the clicked button id, and every branch falls through to the single
        // dismiss at the end.
        val listener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> {
                    // cancel
                }
                DialogInterface.BUTTON_NEUTRAL -> {
                    // copy log
                    val clip = ClipData.newPlainText(getString(R.string.app_name), log)
                    context?.let{context ->
                        context.clipboardManager.setPrimaryClip(clip)
                        Toast.makeText(context, R.string.context_menu_copy_log_success, Toast.LENGTH_SHORT).show()
                    }
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    // send log

                    val subject = "${getString(R.string.app_name)} ${BuildUtils.getBuildFlavorText()} Log"
                    val sendIntent : Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, subject)
                        putExtra(Intent.EXTRA_TEXT, log)
                    }
                    // A chooser lets the user pick any app that handles a plain-text ACTION_SEND.
                    startActivity(Intent.createChooser(sendIntent, "Send Selrofen Log"))
                }
            }
            this.dismiss()
        }


        // Checks the same two sources as the fallback above, so this fires exactly when the log
        // would be "No log found".
        if (crashLog == null && !logFile.exists()) {
            // auto dismiss if there is no crash report, posted to the UI thread
            requireActivity().runOnUiThread {
                dismiss()
            }
        }

        return AlertDialog.Builder(activity!!)
                .setTitle(getString(R.string.dialog_title_crash_detected))
                .setMessage(getString(R.string.msg_crash_detected, getString(R.string.app_name)))
                .setPositiveButton(getString(R.string.share), listener)
                .setNeutralButton(getString(R.string.dialog_button_copy), listener)
                .setNegativeButton(getString(R.string.dialog_button_cancel), listener)
                .create()
    }

    /**
     * The crash file is deleted on every dismissal that is not a configuration-change teardown, even
     * when the shown log came from arguments.
     * Once it is gone, a later instance with no argument log finds no file and auto-dismisses.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (activity?.isChangingConfigurations != true) {
            logFile.delete()
        }
    }
}
