// Stand-in for the app's backend server (part of the local server replacement, see SelrofenServer):
// the server's records, kept in memory for the life of the process.
package com.selrofen.server

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Accounts, their devices and keys, the directory, conversations, the per-device message queues,
 * uploaded files and calls. All methods are thread-safe (the server answers on several threads).
 */
class ServerState {

    /** A user account, keyed by its username hash. */
    class Account(
        val usernameHash: String,
        var username: String,
        var publicSigningKey: String,
        var recoveryData: String,
        var passwordAuth: JsonObject?,
        var product: Int,
        var email: String? = null,
        var fullName: String? = null
    ) {
        @Volatile var suspended = false
        /** A bot account (the directory's is_bot), e.g. a help desk that answers with buttons and tables. */
        @Volatile var bot = false
        val devices: MutableList<DeviceRecord> = java.util.concurrent.CopyOnWriteArrayList()
        val externalIDs: MutableList<JsonObject> = java.util.concurrent.CopyOnWriteArrayList()
        var contactBackup: ByteArray? = null
        var contactBackupTimestamp: Long = -1
        /** The (encrypted) conversation list backup (setGroupBackup.php) and its version. */
        @Volatile var convoBackup: ByteArray? = null
        @Volatile var convoBackupVersion: Long = -1
        /** The profile the account's devices set (setUserProfile.php): BSON fields by name. */
        val profile: MutableMap<String, Any?> = ConcurrentHashMap()
        /** When the profile last changed (seconds), 0 before it was ever set. */
        @Volatile var profileModified: Long = 0
        /** The presence the account's devices last sent over the switchboard, null before any. */
        @Volatile var presence: com.selrofen.proto.SwitchboardProto.SwitchboardMessage.Presence.Status? = null
        /** The password salt the account registered with (handed to its new devices), if any. */
        @Volatile var passwordSalt: String? = null
        /** When a device of the account last changed its password (doChangePw.php, seconds), 0 never. */
        @Volatile var passwordChangedAt: Long = 0
        /** Wrong passwords given for this account since the last right one. */
        val failedPasswordAttempts = AtomicInteger(0)
        /** The code of a new device's verification (atoUpdate.php generate_code) the account's devices have not answered yet. */
        @Volatile var atoCode: String? = null
        /** Whether a device of the account denied the last new device's verification (atoUpdate.php block_add_device). */
        @Volatile var atoDenied = false
        /** A network administrator (the login's is_admin) and the last admin console token handed out to it. */
        @Volatile var admin = false
        @Volatile var adminConsoleToken: String? = null
        /** Whether the account opted out of linking a phone number or address (skipExternalId.php). */
        @Volatile var idConnectOptedOut = false
    }

    /** One registered device of an account, keyed by its appID. */
    class DeviceRecord(
        val account: Account,
        val appID: String,
        val deviceID: String,
        val platform: Int,
        val type: String,
        val registration: JsonObject
    ) {
        @Volatile var suspended = false
        @Volatile var deleted = false
        @Volatile var sessionKey: ByteArray? = null
        @Volatile var sessionID: Long = -1
        @Volatile var switchboardToken: String? = null
        @Volatile var lastLoginTime: Long = -1
        @Volatile var description: String? = null
        @Volatile var descriptionSecure: String? = null
        @Volatile var publicKeys: JsonObject? = null
        @Volatile var syncEnabled = true
        /** The SSO session: the identity provider's tokens the device's login uploaded, until doSSOLogout.php ends it. */
        @Volatile var ssoTokens: JsonObject? = null
        /** Whether the device signs in through the identity provider (registered in an SSO provisioning): its logins need its SSO session. */
        @Volatile var sso = false
        /** The signing key of each user (by username hash) this device was last handed (getUserInfo.php, getUserStatus.php). */
        val fetchedSigningKeys = ConcurrentHashMap<String, String>()
        /** Messaging keys uploaded by rotateKey.php, and the newest fallback key among them (handed out instead of the initial one). */
        val messagingKeys: MutableList<JsonObject> = java.util.concurrent.CopyOnWriteArrayList()
        @Volatile var fallbackKey: JsonObject? = null
        /** Whether another device was added to the account since this device last logged in (doLogin.php's "sync"). */
        val newDeviceAdded = java.util.concurrent.atomic.AtomicBoolean(false)
        /** Messages waiting for this device, in server MSN order, until it acknowledges them. */
        val queue = java.util.concurrent.ConcurrentLinkedDeque<QueuedMessage>()
    }

    /** A message held for one device. */
    class QueuedMessage(
        val serverMsn: Long,
        val messageID: String,
        val vGroupID: String,
        val fromUsernameHash: String,
        val fromAppID: String,
        val seconds: Long,
        val microSeconds: Long,
        val messageType: Int,
        val body: ByteArray
    )

    /** An uploaded (encrypted) file. */
    class StoredFile(val guid: String, val ownerHash: String, val data: ByteArray)

    /** A call in a conversation, held on the call host [host]. */
    class Call(val eventID: String, val vGroupID: String, val participants: List<String>, val host: String) {
        @Volatile var active = true
        /** Whether anyone has been seen in the call on its host yet. */
        @Volatile var joined = false
        val startedAt: Long = System.currentTimeMillis() / 1000
    }

    /**
     * A user the network's administrator provisioned (on-premises): the username and the initial
     * password the user proves at registration (null: the user chooses one).
     */
    class ProvisionedUser(val username: String, val initialPassword: String?)

    /**
     * A provisioning transaction (provisionUser.php step 0) that registration continues: the
     * username, the salt handed out for the password challenge, the initial password to check.
     */
    class Provisioning(val transactionID: String, val username: String, val salt: String, val initialPassword: String?) {
        val createdAt: Long = System.currentTimeMillis()
        /** The identity provider's tokens an SSO provisioning checked: the SSO session of the device that registers in it. */
        @Volatile var ssoTokens: JsonObject? = null
    }

    /** A one-time registration transaction (enterprise configuration token or ATO code). */
    class ConfigToken(val token: String, val password: String?, val expiresAt: Long)

    /** Another network on this server a user can be invited to: its code, name and last change (seconds). */
    class Network(val code: String, val name: String, val modified: Long = System.currentTimeMillis() / 1000)

    val accounts = ConcurrentHashMap<String, Account>()
    val devices = ConcurrentHashMap<String, DeviceRecord>()
    val conversations = ConcurrentHashMap<String, MutableSet<String>>()
    val files = ConcurrentHashMap<String, StoredFile>()
    val calls = ConcurrentHashMap<String, Call>()
    /** The administrator's network permissions (SelrofenConfig's keys) every login hands the app; empty: the defaults. */
    val networkPermissions = JsonObject()
    /** The network's settings as its administrator sets them: whether users may invite others, whether they must link a phone number. */
    @Volatile var allowNetworkInvites = false
    @Volatile var idConnectRequired = false
    /** The codes the server sent (by SMS) to link an external ID, by the ID they went to (a phone reads it from there). */
    val sentCodes = ConcurrentHashMap<String, String>()
    /** E-mail addresses (lowercased) whose owners confirmed them: at the identity provider, or by the server's verification mail. */
    val verifiedEmails: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val configTokens = ConcurrentHashMap<String, ConfigToken>()
    val transactions = ConcurrentHashMap<String, String>()
    /** Administrator-provisioned users by lowercased username. */
    val provisionedUsers = ConcurrentHashMap<String, ProvisionedUser>()
    /** Invited email addresses (lowercased) and who invited them. */
    val invitations = ConcurrentHashMap<String, String>()
    /** Open provisioning transactions by transaction id. */
    val provisionings = ConcurrentHashMap<String, Provisioning>()
    /** Pending invitations to other networks by invited account (username hash). */
    val networkInvites = ConcurrentHashMap<String, MutableList<Network>>()
    /** The network each account joined by invitation (username hash to network). */
    val joinedNetworks = ConcurrentHashMap<String, Network>()
    val quickResponses = java.util.concurrent.CopyOnWriteArrayList<String>()
    @Volatile var quickResponsesModified: Long = System.currentTimeMillis() / 1000

    private val msnCounter = AtomicLong(0)

    fun nextMsn(): Long = msnCounter.incrementAndGet()

    fun newID(): String = UUID.randomUUID().toString()

    fun account(usernameHash: String?): Account? = usernameHash?.let { accounts[it] }

    fun device(appID: String?): DeviceRecord? = appID?.let { devices[it] }?.takeUnless { it.deleted }

    fun accountByName(username: String): Account? =
        accounts.values.firstOrNull { it.username.equals(username, ignoreCase = true) }

    /** Active (not suspended, not deleted) devices of an account. */
    fun activeDevices(account: Account): List<DeviceRecord> =
        account.devices.filter { !it.deleted && !it.suspended }

    @Synchronized
    fun addDevice(device: DeviceRecord) {
        device.account.devices.removeAll { it.appID == device.appID }
        device.account.devices.forEach { it.newDeviceAdded.set(true) }
        device.account.devices.add(device)
        devices[device.appID] = device
    }

    @Synchronized
    fun removeDevice(device: DeviceRecord) {
        device.deleted = true
        device.account.devices.remove(device)
        devices.remove(device.appID)
    }

    fun noteConversation(vGroupID: String, members: Collection<String>) {
        if (vGroupID.isEmpty()) return
        conversations.getOrPut(vGroupID) { ConcurrentHashMap.newKeySet() }.addAll(members)
    }

    /** A member left the conversation (a leave is the only membership change the server sees in the clear). */
    fun leaveConversation(vGroupID: String, member: String) {
        conversations[vGroupID]?.remove(member)
    }
}
