/*
 * Finds which of the device's contacts have accounts on the server and saves each new match as a
 * local user. onHandleWork runs findFriends only when there is an active session, the admin
 * feature flag is on, READ_CONTACTS is granted and a day has passed since the last successful
 * scan. findFriends shuffles and caps the contacts, hashes every email and number with the cipher,
 * sends one findContacts request and blocks until it answers. Each match missing from the user
 * cache becomes a saved user paired with its contact for one notification, and the companion's
 * start enqueues this work.
 */
package com.selrofen.networking.requests

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Patterns
import androidx.core.app.JobIntentService
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.contacts.Contact
import com.lanbetro.selrofen.contacts.ContactFetcher
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.networking.model.ContactFinderRequest
import com.selrofen.networking.model.ContactFinderTarget
import com.selrofen.networking.model.ContactFinderTargetLink
import com.selrofen.networking.model.ContactFinderTargets
import com.selrofen.networking.model.LinkIDType
import com.selrofen.sdk.SelrofenCipher
import com.selrofen.session.Session
import com.selrofen.session.SessionManager
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.logNetworkError
import timber.log.Timber
import java.util.Collections
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * JobIntentService runs each queued intent's onHandleWork on a background thread, which is what
 * allows the blocking network call further down.
 */
class ContactFinderService : JobIntentService() {
    /**
     * These three are fetched from the core context on first use and kept for this service
     * instance, while restAPI is read again from the core context on every access.
     */
    private val selrofenAppClock by lazy { createSelrofenAppClock() }
    private val cipher by lazy { createCipher() }
    private val sessionManager by lazy { createSessionManager() }
    private val restAPI get() = SelrofenCore.coreContext.networkClient.selrofenRestAPI

    private fun createSelrofenAppClock(): SelrofenAppClock = SelrofenCore.coreContext.appClock

    private fun createCipher(): SelrofenCipher = SelrofenCore.coreContext.cipher

    private fun createSessionManager(): SessionManager = SelrofenCore.coreContext.sessionManager

    /**
     * The checks run in this order and each failure returns early; only the admin flag and
     * permission failures also switch the session's friend finder setting off.
     */
    override fun onHandleWork(intent: Intent) {
        val session = sessionManager.activeSession
        if (session == null) {
            Timber.e("Session is null")
            return
        }

        if (!SelrofenConfig.isFriendFinderEnabled()) {
            Timber.e("Feature is disabled by the admin, disabling Contact Finder")
            session.settings.setFriendFinderEnabled(false)
            return
        }

        if (checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Timber.e("User has not granted permission, disabling Contact Finder")
            session.settings.setFriendFinderEnabled(false)
            return
        }

        if (!needsScan(session)) {
            Timber.e("Scan is not required")
            return
        }

        // Missing extras fall back to 200 and 1000, the same defaults that start uses.
        findFriends(session, intent.getIntExtra(EXTRA_BATCH_SIZE, DEFAULT_BATCH_SIZE),
                intent.getIntExtra(EXTRA_MAX_UPLOAD_SIZE, DEFAULT_MAX_UPLOAD_SIZE))
    }

    /**
     * With SCAN_INTERVAL at one day (86,400,000 ms), a timestamp of 5,000 and a clock of
     * 86,405,000 give a diff of exactly 86,400,000, so a scan runs; a timestamp ahead of the clock
     * gives a negative diff and no scan.
     */
    private fun needsScan(session: Session): Boolean {
        val diff = selrofenAppClock.getCurrentTime() - session.settings.friendFinderTimestamp
        return diff >= SCAN_INTERVAL
    }

    private fun findFriends(session: Session, batchSize: Int, maxUploadSize: Int) {
        try {
            Timber.i("Finding friends with batch size: $batchSize and uploadSize: $maxUploadSize")
            val fetcher = ContactFetcher.getInstance()
            val contacts = fetcher.contacts
            // The copy is what gets shuffled and trimmed below, so the fetcher's list is left
            // alone.
            val contactTargets = ArrayList(contacts)

            // Shuffling makes the contacts that survive trimming vary from run to run.
            Collections.shuffle(contactTargets)

            if (contactTargets.isEmpty()) {
                Timber.e("No native contacts were found")
                return
            }

            Timber.i("Processing ${contactTargets.size} contacts")

            // A cap of zero or less turns trimming off; otherwise random entries are removed one
            // at a time until the size equals the cap, so 1,003 contacts with a cap of 1,000 lose
            // three.
            if (maxUploadSize > 0 && contactTargets.size > maxUploadSize) {
                Timber.w("Trimming contact list down to $maxUploadSize")

                val random = Random()
                do {
                    contactTargets.removeAt(random.nextInt(contactTargets.size - 1))
                    Collections.shuffle(contactTargets)
                } while (contactTargets.size > maxUploadSize)
            }

            // Used only to skip results whose server id hash is already cached locally.
            val selrofenUsers = ArrayList(SelrofenUser.getUserCacheList(true))
            val userContacts = ArrayList<Pair<Contact, SelrofenUser>>()
            val targets = ArrayList<ContactFinderTarget>()

            // Only the contact id and the hashes go into each target, and a contact whose emails
            // and numbers all hash to null is left out.
            for (contactInfo in contactTargets) {
                val linkIDHashes = ArrayList<ContactFinderTargetLink>()
                for (email in contactInfo.emails) {
                    cipher.generateExternalHash(email)?.let {
                        linkIDHashes.add(ContactFinderTargetLink(it, LinkIDType.EMAIL))
                    }
                }

                for (number in contactInfo.numbers) {
                    cipher.generateExternalHash(number)?.let {
                        linkIDHashes.add(ContactFinderTargetLink(it, LinkIDType.PHONE))
                    }
                }

                if (linkIDHashes.isNotEmpty()) {
                    Timber.d("Checking contact ${contactInfo.displayName} with ${linkIDHashes.size} ID links")
                    val target = ContactFinderTarget(contactInfo.id, linkIDHashes)
                    targets.add(target)
                }
            }

            // This return, like every early return before the server succeeds, leaves the
            // timestamp as it was, so the next run tries again without waiting a day.
            if (targets.isEmpty()) {
                Timber.e("No valid contact entries were found")
                return
            }

            val fullTargets = ContactFinderTargets(targets)
            val request = ContactFinderRequest(fullTargets, true)
            // Any exception from the blocking call is logged as a network error and ends the run.
            val result = try {
                restAPI.findContacts(request)
                        .blockingGet()
            } catch (e: Exception) {
                e.logNetworkError()
                return
            }

            // Only an apiCode of zero counts as success.
            if (result.apiCode != 0) {
                Timber.e("Server returned an error: ${SelrofenAPICode(result.apiCode).toString(this)}")
                return
            }

            // The timestamp is stored before the results are applied, so a failure while creating
            // users still holds off the next scan for a day.
            session.settings.friendFinderTimestamp = selrofenAppClock.getCurrentTime()

            Timber.d("Contact Finder results: $result")
            for (findResult in result.results) {
                Timber.d("Contact finder returned user: ${findResult.idHash}")
                // Results are matched back to local contacts by id; if no remaining contact has
                // that id, first throws and the outer catch reports it.
                val contact = contactTargets.first {
                    it.id == findResult.identifier
                }

                // Takes the first non-empty value of username and usernameAlias; failing both, it
                // uses the contact's own email or number whose hash equals linkIDHash, checking
                // emails before numbers, and throws if none matches.
                val userAlias = when {
                    findResult.username.isNullOrEmpty().not() -> {
                        Timber.d("Using username as username: ${findResult.username}")
                        findResult.username
                    }
                    findResult.usernameAlias.isNullOrEmpty().not() -> {
                        Timber.d("Using usernameAlias as username: ${findResult.usernameAlias}")
                        findResult.usernameAlias
                    }
                    else -> {
                        val deviceIdentifier = listOf(contact.emails, contact.numbers)
                                .flatten()
                                .first {
                                    cipher.generateExternalHash(it) == findResult.linkIDHash
                                }

                        Timber.d("Using local contact ID as username: $deviceIdentifier")
                        deviceIdentifier
                    }
                }

                // A result whose idHash equals a cached user's serverIdHash is skipped, so
                // repeated scans do not create known users again.
                var exists = false
                for (user in selrofenUsers) {
                    if (user.serverIdHash == findResult.idHash) {
                        exists = true
                        break
                    }
                }

                if (exists) {
                    Timber.d("Skipping $userAlias because user already exists")
                } else {
                    Timber.d("Creating new user with username: $userAlias")
                    val user = SelrofenUser.createUserFromInfo(findResult.idHash, userAlias)

                    if (user == null) {
                        Timber.e("Unable to create user from Contact Finder result")
                        continue
                    }

                    Timber.d("Successfully created user: ${user.userAlias}")

                    // When the alias looks like a phone number, as the fallback can, and the
                    // contact has a display name, that name becomes the user's custom name.
                    if (Patterns.PHONE.matcher(user.userAlias!!)
                                    .matches() && contact.displayName.isNullOrEmpty().not()) {
                        Timber.d("Setting user custom name to ${contact.displayName}")
                        user.customName = contact.displayName
                    }

                    // The new user is flagged and saved before being added to the list for the
                    // single notification.
                    user.setIsNew(true)
                    user.save()
                    userContacts.add(Pair(contact, user))
                }
            }

            // One call covers every new user from this run, and none is made when every result was
            // skipped or failed.
            if (userContacts.isNotEmpty()) {
                Timber.i("Notifying ${userContacts.size} contacts found")
                SelrofenCore.getNotificationManager().notifyContactsFound(userContacts)
            }
        } catch (e: Exception) {
            // Any other exception, including a failed first lookup, is reported at WARNING
            // severity rather than being thrown out of the job.
            SelrofenBugReporter.report(e, Severity.WARNING)
        }
    }

    companion object {
        private const val EXTRA_BATCH_SIZE = "batchSize"
        private const val EXTRA_MAX_UPLOAD_SIZE = "maxUploadSize"
        private const val DEFAULT_BATCH_SIZE = 200
        private const val DEFAULT_MAX_UPLOAD_SIZE = 1000
        private val SCAN_INTERVAL = TimeUnit.DAYS.toMillis(1)
        /**
         * JobIntentService expects the same job id for every enqueue of this class.
         */
        private const val JOB_ID = 1070

        @JvmStatic
        @JvmOverloads
        fun start(context: Context, batchSize: Int = DEFAULT_BATCH_SIZE, maxUploadSize: Int = DEFAULT_MAX_UPLOAD_SIZE) {
            if (!SelrofenConfig.isFriendFinderEnabled()) {
                return
            }

            val intent = Intent(context, ContactFinderService::class.java)
            intent.putExtra(EXTRA_BATCH_SIZE, batchSize)
            intent.putExtra(EXTRA_MAX_UPLOAD_SIZE, maxUploadSize)
            JobIntentService.enqueueWork(context, ContactFinderService::class.java, JOB_ID, intent)
        }
    }
}
