package com.selrofen.enterprise.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.SelrofenUserValidator
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardListActivity
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * App-wide helpers for the enterprise screens: logout and navigation, lockout dialogs, invites,
 * formatting and input filters.
 */
object SelrofenEnterpriseUtil {

    @JvmField
    val EMAIL_REGEX_PATTERN: Pattern = Patterns.EMAIL_ADDRESS

    private const val SSO_REDIRECT_PATH = "oauth2redirect"
    private const val SSO_INTERNAL_REDIRECT_PATH = "oauth2redirect-internal"

    private const val PREF_SMS_REQUEST_TIMES = "confirmationSmsRequestTimes"
    private const val MAX_SMS_REQUESTS = 3
    private val SMS_LOCKOUT_WINDOW_MS = TimeUnit.MINUTES.toMillis(15)

    /**
     * Logs out of the active session and restarts the app, which then opens the login screen.
     */
    @JvmStatic
    fun logout(context: Context?) {
        Timber.i("Logging out")
        val appContext = App.appContext
        try {
            appContext.switchboard.disconnect()
            appContext.networkClient.cancelRequests()
            appContext.sessionManager.logout()
        } catch (e: Exception) {
            Timber.e(e, "Error while logging out")
        }
        SelrofenFCMLoginWorker.cancel()
        val app = (context?.applicationContext ?: appContext.context) as App
        app.restartApp()
    }

    /**
     * Opens the conversation list on top of a cleared back stack and closes [activity].
     */
    @JvmStatic
    fun returnToDashboard(activity: Activity?) {
        activity ?: return
        val intent = Intent(activity, DashboardListActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Tells the user the private chat was deleted and goes back to the conversation list.
     */
    @JvmStatic
    fun privateChatDeletedMessageAndGoToDashboard(context: Context?) {
        context ?: return
        Toast.makeText(context, R.string.private_chat_deleted, Toast.LENGTH_SHORT).show()
        val intent = Intent(context, DashboardListActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * The device reached the maximum of failed logins. Acknowledging the notice logs out.
     */
    @JvmStatic
    fun showAccountLockedDialog(activity: AppCompatActivity) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_title_account_locked)
            .setMessage(activity.getString(R.string.error_account_locked))
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_ok) { dialog, _ ->
                dialog.dismiss()
                logout(activity)
            }
            .show()
    }

    /**
     * Warns how many failed logins are left before the device is locked.
     */
    @JvmStatic
    fun showLockoutAttemptsLeftDialog(activity: AppCompatActivity, attemptsLeft: Long) {
        showAttemptsLeftDialog(activity, R.plurals.dialog_message_lockout_attempts_left, attemptsLeft)
    }

    @JvmStatic
    fun showLockoutAttemptsLeftDialog(activity: AppCompatActivity, attemptsLeft: Int) =
        showLockoutAttemptsLeftDialog(activity, attemptsLeft.toLong())

    /**
     * Warns how many failed logins are left before the account is suspended.
     */
    @JvmStatic
    fun showSuspendAttemptsLeftDialog(activity: AppCompatActivity, attemptsLeft: Long) {
        showAttemptsLeftDialog(activity, R.plurals.dialog_message_suspend_attempts_left, attemptsLeft)
    }

    @JvmStatic
    fun showSuspendAttemptsLeftDialog(activity: AppCompatActivity, attemptsLeft: Int) =
        showSuspendAttemptsLeftDialog(activity, attemptsLeft.toLong())

    private fun showAttemptsLeftDialog(activity: AppCompatActivity, messageRes: Int, attemptsLeft: Long) {
        if (activity.isFinishing) return
        val count = attemptsLeft.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_title_warning)
            .setMessage(activity.resources.getQuantityString(messageRes, count, count))
            .setPositiveButton(R.string.dialog_button_ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Asks the server for the current keys of [users] and stores them. The result is successful
     * when the server answered for all of them.
     */
    @JvmStatic
    fun fetchUserKeys(users: Collection<SelrofenUserInterface>): SelrofenUserValidator.UserValidatorResult {
        val result = SelrofenUserValidator.UserValidatorResult()
        val selrofenUsers = users.mapNotNull { it as? SelrofenUser }
        if (selrofenUsers.isEmpty()) {
            return result.setSuccess(true)
        }
        try {
            val validator = SelrofenUserValidator(selrofenUsers.toTypedArray(), null, true, true, true)
            val response = validator.makeServerCall(System.currentTimeMillis())
            if (response == null || !response.isSuccessful) {
                Timber.e("Unable to fetch user keys, http code ${response?.code()}")
                response?.close()
                return result
            }
            val body = response.body()?.bytes()
            response.close()
            if (body == null || body.isEmpty()) {
                return result
            }
            // A one-byte body is an API error code, anything longer is the user data.
            if (body.size < 2) {
                val apiCode = String(body, Charsets.UTF_8).toIntOrNull() ?: -1
                Timber.e("Unable to fetch user keys, api code $apiCode")
                return result
            }
            val validatorResults = validator.processServerResponse(body)
            validatorResults.forEach { result.addResult(it.user, it.apiCode) }
            return result.setSuccess(validatorResults.all { it.apiCode?.isError != true })
        } catch (e: Exception) {
            Timber.e(e, "Unable to fetch user keys")
            return result
        }
    }

    /**
     * Shares an invite to the app through any app that sends text.
     */
    @JvmStatic
    fun shareInvite(context: Context?, inviteToPro: Boolean) {
        context ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getInviteSubject(context))
            putExtra(Intent.EXTRA_TEXT, getInviteText(context, inviteToPro))
        }
        startInviteActivity(context, Intent.createChooser(intent, context.getString(R.string.button_share_invite)))
    }

    @JvmStatic
    fun sendInviteByEmail(context: Context?, inviteToPro: Boolean, email: String) {
        context ?: return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(email))).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_SUBJECT, getInviteSubject(context))
            putExtra(Intent.EXTRA_TEXT, getInviteText(context, inviteToPro))
        }
        startInviteActivity(context, intent)
    }

    @JvmStatic
    fun sendInviteByPhoneNo(context: Context?, inviteToPro: Boolean, phoneNumber: String) {
        context ?: return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phoneNumber))).apply {
            putExtra("sms_body", getInviteText(context, inviteToPro))
        }
        startInviteActivity(context, intent)
    }

    private fun getInviteSubject(context: Context) =
        context.getString(R.string.invite_to_selrofen_description, context.getString(R.string.app_name))

    private fun getInviteText(context: Context, inviteToPro: Boolean): String {
        val link = context.getString(if (inviteToPro) R.string.invite_link_pro else R.string.invite_link)
        return context.getString(R.string.invite_message, context.getString(R.string.app_name), link)
    }

    private fun startInviteActivity(context: Context, intent: Intent) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "No app to send the invite")
            Toast.makeText(context, R.string.error_no_app_for_invite, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Formats a time, given in [unit] since the epoch, with the date pattern [pattern].
     */
    @JvmStatic
    fun formatTimestamp(timestamp: Long, unit: TimeUnit, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(unit.toMillis(timestamp)))
    }

    /**
     * The time left until a message expires, [ttlSeconds] in seconds, in its largest unit ("3d",
     * "5h", "12m", "40s"; with [longFormat] "3 days" and so on). Less than an hour left is shown
     * in [warningColor], less than five minutes in [criticalColor].
     */
    @JvmStatic
    fun formatTTL(ttlSeconds: Long, @ColorInt warningColor: Int, @ColorInt criticalColor: Int, longFormat: Boolean): CharSequence {
        val seconds = ttlSeconds.coerceAtLeast(0)
        val days = TimeUnit.SECONDS.toDays(seconds)
        val hours = TimeUnit.SECONDS.toHours(seconds)
        val minutes = TimeUnit.SECONDS.toMinutes(seconds)
        val text = when {
            days > 0 -> if (longFormat) "$days ${if (days == 1L) "day" else "days"}" else "${days}d"
            hours > 0 -> if (longFormat) "$hours ${if (hours == 1L) "hour" else "hours"}" else "${hours}h"
            minutes > 0 -> if (longFormat) "$minutes ${if (minutes == 1L) "minute" else "minutes"}" else "${minutes}m"
            else -> if (longFormat) "$seconds ${if (seconds == 1L) "second" else "seconds"}" else "${seconds}s"
        }
        val color = when {
            seconds < TimeUnit.MINUTES.toSeconds(5) -> criticalColor
            seconds < TimeUnit.HOURS.toSeconds(1) -> warningColor
            else -> null
        } ?: return text
        return SpannableString(text).apply {
            setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * The agreement text shown before registering, with links to the terms and privacy policy.
     */
    @JvmStatic
    fun formatTermsOfUseText(context: Context?): CharSequence {
        context ?: return ""
        return HtmlCompat.fromHtml(
            context.getString(R.string.terms_of_use_agreement, context.getString(R.string.app_name)),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    }

    /**
     * The agreement text on the sign-in screen of the hosted (AWS) service.
     */
    @JvmStatic
    fun formatAWSTermsOfUse(context: Context?): CharSequence {
        context ?: return ""
        return HtmlCompat.fromHtml(
            context.getString(R.string.terms_of_use_agreement_aws, context.getString(R.string.app_name)),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    }

    @JvmStatic
    fun isValidEmail(email: String?): Boolean = !email.isNullOrBlank() && EMAIL_REGEX_PATTERN.matcher(email).matches()

    /**
     * Drops every whitespace character typed or pasted into the field.
     */
    @JvmStatic
    fun getNoSpacesInputFilter(): InputFilter = InputFilter { source, start, end, _, _, _ ->
        val filtered = StringBuilder()
        var changed = false
        for (i in start until end) {
            val c = source[i]
            if (Character.isWhitespace(c)) {
                changed = true
            } else {
                filtered.append(c)
            }
        }
        if (changed) filtered.toString() else null
    }

    /**
     * "versionName (versionCode)" of the installed app.
     */
    @JvmStatic
    fun getVersionAndCode(context: Context?): String {
        context ?: return ""
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            @Suppress("DEPRECATION")
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
            context.getString(R.string.version_and_code, info.versionName ?: "", code)
        } catch (e: Exception) {
            Timber.e(e)
            ""
        }
    }

    /**
     * Redirect URI the identity provider sends the user back to after a sign-in in the browser.
     */
    @JvmStatic
    fun generateSSOAppRedirectURI(): String = "${BuildUtils.getApplicationID()}:/$SSO_REDIRECT_PATH"

    /**
     * Redirect URI for a sign-in shown inside the app.
     */
    @JvmStatic
    fun generateSSOInternalAppRedirectURI(): String = "${BuildUtils.getApplicationID()}:/$SSO_INTERNAL_REDIRECT_PATH"

    /**
     * Redirect URIs that leave an in-app sign-in page and return to the app.
     */
    @JvmStatic
    fun getSSOExternalAppRedirectUris(): List<String> = listOf(generateSSOAppRedirectURI(), generateSSOInternalAppRedirectURI())

    /**
     * Confirmation texts are limited to [MAX_SMS_REQUESTS] in [SMS_LOCKOUT_WINDOW_MS]. An allowed
     * request is counted.
     */
    @JvmStatic
    fun canSendConfirmationSMS(context: Context): Boolean {
        val now = System.currentTimeMillis()
        val recent = getRecentSmsRequests(context, now)
        if (recent.size >= MAX_SMS_REQUESTS) {
            return false
        }
        saveSmsRequests(context, recent + now)
        return true
    }

    /**
     * The time until another confirmation text may be requested, as "MM:SS".
     */
    @JvmStatic
    fun getSMSLockoutTimeRemaining(context: Context): String {
        val now = System.currentTimeMillis()
        val recent = getRecentSmsRequests(context, now)
        val remainingMs = if (recent.size >= MAX_SMS_REQUESTS) {
            (recent.minOrNull()!! + SMS_LOCKOUT_WINDOW_MS - now).coerceAtLeast(0)
        } else {
            0L
        }
        return DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(remainingMs))
    }

    private fun getRecentSmsRequests(context: Context, now: Long): List<Long> {
        val stored = context.getSharedPreferences(PREF_SMS_REQUEST_TIMES, Context.MODE_PRIVATE)
            .getString(PREF_SMS_REQUEST_TIMES, "") ?: ""
        return stored.split(",").mapNotNull { it.toLongOrNull() }.filter { now - it < SMS_LOCKOUT_WINDOW_MS }
    }

    private fun saveSmsRequests(context: Context, times: List<Long>) {
        context.getSharedPreferences(PREF_SMS_REQUEST_TIMES, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_SMS_REQUEST_TIMES, times.joinToString(","))
            .apply()
    }
}
