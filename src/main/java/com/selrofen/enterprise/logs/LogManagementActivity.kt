/*
 * Lists the files in the file logger's folder, newest first, and lets the user turn logging on or
 * off, switch to production-level priority, share files or delete them. refreshList rebuilds the
 * adapter from disk. It runs on every onStart, after the logging toggle, after the last row is
 * deleted and after the call message log is written. Share and delete requests come back through
 * the LogClickListener callbacks. Outside production builds, a menu item writes active call
 * messages to a log file on an IO thread.
 */
package com.selrofen.enterprise.logs

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.call
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.formatAsSize
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.AdvancedRecyclerView
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_log_management.*
import timber.log.Timber

class LogManagementActivity : ValidSessionActivity(), AdvancedRecyclerView.EmptyCallback,
    LogClickListener {

    /**
     * Created in onCreate, which runs before onStart calls refreshList, so the adapter is set
     * before its first use.
     */
    private lateinit var adapter: LogAdapter
    /**
     * Uses month first, a 12-hour clock and an AM/PM marker in the default locale. refreshList
     * reads it on the main thread, so the IO-thread writer uses a clone instead.
     */
    private val dateFormat = SimpleDateFormat("MM/dd/yyyy hh:mma", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_management)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        logsExplanation.text = getString(R.string.logs_explanation, getString(R.string.selrofen_app_name))

        // Prod log emulation is only offered outside production builds
        emulateProdPreference.setVisible(!BuildUtils.isProductionVariant)
        // The switch starts from the stored preference. A tap saves the new state, applies it to
        // the logger at once, then reads the folder again.
        preferenceSwitch.isChecked = PreferenceUtil.enableLogs(this)
        preferenceSwitch.setOnClickListener {
            PreferenceUtil.setEnableLogs(this, preferenceSwitch.isChecked)
            SelrofenLog.setEnabled(preferenceSwitch.isChecked)
            refreshList()
        }

        emulateProdSwitch.isChecked = PreferenceUtil.emulateProdLogs(this)
        emulateProdSwitch.setOnClickListener {
            PreferenceUtil.setEmulateProdLogs(this, emulateProdSwitch.isChecked)
            // This allows us to see prod logs despite being on debug
            if (emulateProdSwitch.isChecked) {
                // With INFO as the minimum, verbose and debug messages are dropped.
                SelrofenLog.setMinimumPriority(Log.INFO)
            } else if (!emulateProdSwitch.isChecked) {
                SelrofenLog.setMinimumPriority(Log.VERBOSE)
            }
        }

        adapter = LogAdapter(this, this)

        logsList.apply {
            // The list reports empty and populated states through onViewEmpty and onViewPopulated,
            // which show or hide the empty view.
            emptyCallback = this@LogManagementActivity
            adapter = this@LogManagementActivity.adapter
            layoutManager = SmoothScrollLinearLayoutManager(this@LogManagementActivity, false)
            addItemDecoration(
                DividerItemDecoration(
                    ViewUtil.getDrawable(
                        context,
                        R.drawable.list_divider
                    )
                )
            )
        }

        Timber.i("Package name: com.selrofen.enterprise")
        Timber.i("App version: 5960311")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Without this menu, logCallMessages cannot be reached in production builds.
        if (!BuildUtils.isProductionVariant) {
            menuInflater.inflate(R.menu.menu_logs, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.menu_log_call_messages -> {
            logCallMessages()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        refreshList()
    }

    internal fun refreshList() {
        // Sorts by last-modified milliseconds in descending order and maps each file to a model
        // with formatted date and size strings. The adapter is cleared, then filled again.
        SelrofenLog.fileLogger.logFolder.listFiles()
            .sortedByDescending { it.lastModified() }
            .map {
                LogModel(
                    file = it,
                    name = it.name,
                    lastModified = getString(
                        R.string.logs_management_last_modified_text,
                        dateFormat.format(Date(it.lastModified()))
                    ),
                    fileSize = getString(
                        R.string.logs_management_file_size_text,
                        it.length().formatAsSize()
                    )
                )
            }
            .also { logModels ->
                adapter.clear()
                logModels.forEach {
                    // Adding at the current item count appends, so rows keep the newest-first
                    // order.
                    adapter.add(it, adapter.itemCount)
                }
            }
    }

    override fun onViewPopulated() {
        emptyView.visibility = View.GONE
    }

    override fun onViewEmpty() {
        emptyView.visibility = View.VISIBLE
    }

    override fun onShareLogClicked(log: LogModel) {
        val appName = getString(R.string.app_name)
        val logType = BuildUtils.getBuildFlavorText()
        // The attachment is the URI that the file logger's shareLog returns for this file.
        val uri = SelrofenLog.fileLogger.shareLog(this, log.file)
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "$appName $logType Log")
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

        // Grant read access to every app that can handle the share intent
        for (resolveInfo in packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            Timber.d("Adding read/write permission for URI")
            grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startActivity(Intent.createChooser(shareIntent, getString(R.string.logs_share_title, getString(R.string.app_name))).also {
            // The chooser intent is queried on its own, and its targets also get read permission.
            for (resolveInfo in packageManager.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY)) {
                Timber.d("Adding read/write permission for chooser URI")
                grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        })
    }

    override fun onShareLogsClicked(logs: List<LogModel>) {
        val appName = getString(R.string.app_name)
        val logType = BuildUtils.getBuildFlavorText()
        // Holds one URI per selected log, in the same order as the list.
        val uris = ArrayList(logs.map { SelrofenLog.fileLogger.shareLog(this, it.file) })

        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "$appName $logType Logs")
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris)

        // Grant read access to every app that can handle the share intent
        for (resolveInfo in packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            Timber.d("Adding read/write permission for URI")
            // Every URI is granted to every matching package, so two packages and three files make
            // six grants.
            uris.forEach {
                grantUriPermission(resolveInfo.activityInfo.packageName, it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        startActivity(Intent.createChooser(shareIntent, getString(R.string.logs_share_title, getString(R.string.app_name))).also {
            for (resolveInfo in packageManager.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY)) {
                Timber.d("Adding read/write permission for chooser URI")
                uris.forEach {
                    grantUriPermission(resolveInfo.activityInfo.packageName, it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        })
    }

    override fun onDeleteLogClicked(log: LogModel) {
        // The file is deleted first, then its row is removed.
        SelrofenLog.fileLogger.deleteLog(log.file)

        adapter.remove(log)

        // When the last row is gone, the list is rebuilt from the folder, so any files still on
        // disk show up again.
        if (adapter.itemCount == 0) refreshList()
    }

    override fun onDeleteLogsClicked(logs: List<LogModel>) {
        logs.forEach {
            // Each deletion may refresh the list if it empties the adapter.
            onDeleteLogClicked(it)
        }
    }

    private fun logCallMessages() {
        showProgressDialog()
        // The file name is fixed, and an older copy is deleted so each run starts from an empty
        // file.
        val logFile = File(SelrofenLog.fileLogger.logFolder, "Call_Message_Logs.log")
        if (logFile.exists()) {
            logFile.delete()
        }

        // The stream is opened before the query and is closed once the query ends, fails or is
        // disposed.
        val fileWriter = logFile.outputStream()
        // SimpleDateFormat is not thread-safe, and the clone is used on the IO thread while
        // refreshList may format with the original on the main thread.
        val callDateFormat = dateFormat.clone() as SimpleDateFormat

        App.appContext.messageRepository.getActiveCallMessages(
            null,
            null,
            true
        )
            .subscribeOn(Schedulers.io())
            .doOnComplete {
                // Flushes and closes the stream first. On the UI thread it then dismisses the
                // dialog and refreshes the list, so the new file appears.
                fileWriter.flush()
                fileWriter.close()
                runOnUiThread {
                    dismissProgressDialog()
                    refreshList()
                }
            }
            .doFinally { fileWriter.close() }
            .subscribe({ wmi ->
                val date = callDateFormat.format(Date(wmi.fullTimestampMillis()))
                // Each message writes a header line with its ID and formatted time, then the
                // call's text, then a blank line before the next entry.
                fileWriter.write(
                    buildString {
                        append("Found message ${wmi.getSrvMsgID()} with date $date")
                        appendln()
                        append(wmi.call.toString())
                        appendln()
                        appendln()
                    }.toByteArray()
                )
            }, { e ->
                Timber.e(e, "Failed to log call messages")
                // On error the dialog is dismissed, but the list is not refreshed.
                runOnUiThread { dismissProgressDialog() }
            }).disposeBy(activeUIBag)
    }
}
