/*
 * Keeps the network's policy as one immutable Values snapshot in a private var, and every getter
 * reads that snapshot at the time of the call. loadConfig turns the JSON into a whole new snapshot
 * through parse and swaps it in only when parsing finishes, so a bad config never leaves some
 * fields changed and others not. exportConfig and parse use the same KEY_ names, so an exported
 * config loads back to the same values. The quickResponses setter is the only other writer, and it
 * also replaces the snapshot as a copy. Keys that parse does not find fall back to the defaults of
 * a fresh Values, except the quick responses, which stay as they are.
 */
package com.lanbetro.config

import com.lanbetro.SelrofenCore
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * The network's policy flags, as the server pushes them: with the login result (the permissions
 * JSON) and later in a switchboard settings packet. loadConfig applies a config, exportConfig writes
 * the current one back out (it is stored in the session settings and loaded again at the next start).
 *
 * The config is a JSON object whose keys are the names of the KEY_ constants below. A key that is
 * missing keeps its default; the defaults leave every feature enabled and set no limits.
 * Every load posts an [Event] telling whether the config was applied.
 */
object SelrofenConfig {

    /** Posted after each loadConfig. */
    class Event(@JvmField val success: Boolean)

    /**
     * parse reads these keys and exportConfig writes them. Renaming one changes both the server
     * format and the stored format, and a copy stored under the old name would then load that
     * field as its default.
     */
    const val KEY_filesEnabled = "filesEnabled"
    const val KEY_linkPreviewsEnabled = "linkPreviewsEnabled"
    const val KEY_locationEnabled = "locationEnabled"
    const val KEY_locationMapsEnabled = "locationMapsEnabled"
    const val KEY_notificationPreviewsEnabled = "notificationPreviewsEnabled"
    const val KEY_presenceEnabled = "presenceEnabled"
    const val KEY_friendFinderEnabled = "friendFinderEnabled"
    const val KEY_guardEnabled = "guardEnabled"
    const val KEY_homographWarningEnabled = "homographWarningEnabled"
    const val KEY_randomServersEnabled = "randomServersEnabled"
    const val KEY_forceOpenAccessEnabled = "forceOpenAccessEnabled"
    const val KEY_forceTCPCallingEnabled = "forceTCPCallingEnabled"
    const val KEY_shredderBackgroundEnabled = "shredderBackgroundEnabled"
    const val KEY_shredderManualEnabled = "shredderManualEnabled"
    const val KEY_shredderIntensity = "shredderIntensity"
    const val KEY_alwaysReauthenticate = "alwaysReauthenticate"
    const val KEY_canChangePassword = "canChangePassword"
    const val KEY_canCreateRoom = "canCreateRoom"
    const val KEY_canStartCall = "canStartCall"
    const val KEY_canStart1To1Call = "canStart1To1Call"
    const val KEY_canStartRoomCall = "canStartRoomCall"
    const val KEY_canStartGroupCall = "canStartGroupCall"
    const val KEY_canStartVideo = "canStartVideo"
    const val KEY_canAddToCall = "canAddToCall"
    const val KEY_maxEnvelopeTTL = "maxEnvelopeTTL"
    const val KEY_maxBurnOnReadTTL = "maxBurnOnReadTTL"
    const val KEY_defaultEnvelopeTTL = "defaultEnvelopeTTL"
    const val KEY_defaultBurnOnReadTTL = "defaultBurnOnReadTTL"
    const val KEY_availableEnvelopeTTL = "availableEnvelopeTTL"
    const val KEY_availableBurnOnReadTTL = "availableBurnOnReadTTL"
    const val KEY_maxUploadSize = "maxUploadSize"
    const val KEY_maxAutoDownloadSize = "maxAutoDownloadSize"
    const val KEY_verificationMode = "verificationMode"
    const val KEY_inviteUserFlag = "inviteUserFlag"
    const val KEY_securityLevelId = "securityLevelId"
    const val KEY_forceDeviceLockout = "forceDeviceLockout"
    const val KEY_forceAccountSuspension = "forceAccountSuspension"
    const val KEY_passwordMinLength = "passwordMinLength"
    const val KEY_passwordUppercase = "passwordUppercase"
    const val KEY_passwordLowercase = "passwordLowercase"
    const val KEY_passwordNumbers = "passwordNumbers"
    const val KEY_passwordSymbols = "passwordSymbols"
    const val KEY_passwordRegex = "passwordRegex"
    const val KEY_quickResponses = "quickResponses"

    /** TTLs are in seconds. */
    private val DEFAULT_AVAILABLE_TTL = listOf(60L, 5 * 60L, 60 * 60L, 24 * 60 * 60L, 7 * 24 * 60 * 60L, 30 * 24 * 60 * 60L)
    /**
     * 30 × 24 × 60 × 60 = 2,592,000 seconds (30 days). It is also the default envelope TTL and the
     * last entry of DEFAULT_AVAILABLE_TTL.
     */
    private const val DEFAULT_MAX_ENVELOPE_TTL = 30 * 24 * 60 * 60L
    /**
     * 7 × 24 × 60 × 60 = 604,800 seconds (7 days), the fifth entry of DEFAULT_AVAILABLE_TTL.
     */
    private const val DEFAULT_MAX_BOR_TTL = 7 * 24 * 60 * 60L
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes. The L on the first factor makes the whole product a
     * Long.
     */
    private const val DEFAULT_MAX_UPLOAD_SIZE = 100L * 1024 * 1024
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private const val DEFAULT_MAX_AUTO_DOWNLOAD_SIZE = 5L * 1024 * 1024

    /** The values in force; replaced whole by a successful load. */
    private var config = Values()

    /**
     * Every field has a default, so Values() is the default config and parse takes each missing
     * key's fallback from it. Because it is a data class, the quickResponses setter can use copy
     * to change one field and keep the rest.
     */
    private data class Values(
        val filesEnabled: Boolean = true,
        val linkPreviewsEnabled: Boolean = true,
        val locationEnabled: Boolean = true,
        val locationMapsEnabled: Boolean = true,
        val notificationPreviewsEnabled: Boolean = true,
        val presenceEnabled: Boolean = true,
        val friendFinderEnabled: Boolean = true,
        val guardEnabled: Boolean = false,
        val homographWarningEnabled: Boolean = true,
        val randomServersEnabled: Boolean = false,
        val forceOpenAccessEnabled: Boolean = false,
        val forceTCPCallingEnabled: Boolean = false,
        val shredderBackgroundEnabled: Boolean = false,
        val shredderManualEnabled: Boolean = true,
        val shredderIntensity: Int = 3,
        val alwaysReauthenticate: Boolean = false,
        val canChangePassword: Boolean = true,
        val canCreateRoom: Boolean = true,
        val canStartCall: Boolean = true,
        val canStart1To1Call: Boolean = true,
        val canStartRoomCall: Boolean = true,
        val canStartGroupCall: Boolean = true,
        val canStartVideo: Boolean = true,
        val canAddToCall: Boolean = true,
        val maxEnvelopeTTL: Long = DEFAULT_MAX_ENVELOPE_TTL,
        val maxBurnOnReadTTL: Long = DEFAULT_MAX_BOR_TTL,
        val defaultEnvelopeTTL: Long = DEFAULT_MAX_ENVELOPE_TTL,
        val defaultBurnOnReadTTL: Long = 0,
        val availableEnvelopeTTL: List<Long> = DEFAULT_AVAILABLE_TTL,
        val availableBurnOnReadTTL: List<Long> = DEFAULT_AVAILABLE_TTL,
        val maxUploadSize: Long = DEFAULT_MAX_UPLOAD_SIZE,
        val maxAutoDownloadSize: Long = DEFAULT_MAX_AUTO_DOWNLOAD_SIZE,
        val verificationMode: VerificationMode = VerificationMode.OPTIONAL,
        val inviteUserFlag: Long = 0,
        val securityLevelId: Long = 0,
        val forceDeviceLockout: Long = 0,
        val forceAccountSuspension: Long = 0,
        val passwordMinLength: Int = 8,
        val passwordUppercase: Int = 0,
        val passwordLowercase: Int = 0,
        val passwordNumbers: Int = 0,
        val passwordSymbols: Int = 0,
        val passwordRegex: String = "^.{8,}$",
        val quickResponses: List<String> = emptyList(),
    )

    // ---- flags ----

    fun areFilesEnabled(): Boolean = config.filesEnabled
    /**
     * These read the current snapshot on every call, so a successful loadConfig shows up at once
     * in later calls. A caller that keeps a returned value keeps the old one.
     */
    fun areLinkPreviewsEnabled(): Boolean = config.linkPreviewsEnabled
    fun areLocationMapsEnabled(): Boolean = config.locationMapsEnabled
    fun areNotificationPreviewsEnabled(): Boolean = config.notificationPreviewsEnabled
    fun isLocationEnabled(): Boolean = config.locationEnabled
    fun isPresenceEnabled(): Boolean = config.presenceEnabled
    fun isFriendFinderEnabled(): Boolean = config.friendFinderEnabled
    fun isGuardEnabled(): Boolean = config.guardEnabled
    fun isRandomServersEnabled(): Boolean = config.randomServersEnabled
    fun isForceTCPCallingEnabled(): Boolean = config.forceTCPCallingEnabled
    fun isShredderManualEnabled(): Boolean = config.shredderManualEnabled
    fun shouldAlwaysReauthenticate(): Boolean = config.alwaysReauthenticate
    fun canChangePassword(): Boolean = config.canChangePassword
    fun canCreateRoom(): Boolean = config.canCreateRoom

    /** Calling at all; the kinds of call below also need this. */
    fun canStartCall(): Boolean = config.canStartCall
    /**
     * A kind of call is allowed only when both canStartCall and its own flag are true. For
     * example, canStartCall false with canStart1To1Call true gives false. exportConfig writes the
     * two raw flags, not this combined result.
     */
    fun canStart1To1Call(): Boolean = config.canStartCall && config.canStart1To1Call
    fun canStartRoomCall(): Boolean = config.canStartCall && config.canStartRoomCall
    fun canStartGroupCall(): Boolean = config.canStartCall && config.canStartGroupCall
    fun canStartVideo(): Boolean = config.canStartCall && config.canStartVideo
    fun canAddtoCall(): Boolean = config.canStartCall && config.canAddToCall

    /**
     * The JvmName is needed because the property's default getter, isLocationEnabled(), would
     * clash with the method of the same name. Java therefore sees both locationEnabled() and
     * isLocationEnabled(), and they return the same value.
     */
    @get:JvmName("locationEnabled")
    val isLocationEnabled: Boolean get() = config.locationEnabled
    @get:JvmName("presenceEnabled")
    val isPresenceEnabled: Boolean get() = config.presenceEnabled
    @get:JvmName("friendFinderEnabled")
    val isFriendFinderEnabled: Boolean get() = config.friendFinderEnabled
    @get:JvmName("guardEnabled")
    val isGuardEnabled: Boolean get() = config.guardEnabled
    /**
     * No method shares these names, so their getters keep the default Java names, for example
     * isHomographWarningEnabled().
     */
    val isHomographWarningEnabled: Boolean get() = config.homographWarningEnabled
    val isForceOpenAccessEnabled: Boolean get() = config.forceOpenAccessEnabled
    val isShredderBackgroundEnabled: Boolean get() = config.shredderBackgroundEnabled

    /**
     * The value comes straight from the config and no range check is applied. Without the key it
     * is 3.
     */
    fun getShredderIntensity(): Int = config.shredderIntensity

    // ---- message timers (seconds) ----

    @get:JvmName("maxEnvelopeTTLValue")
    val maxEnvelopeTTL: Long get() = config.maxEnvelopeTTL
    /**
     * The property's default getter would be getMaxEnvelopeTTL(), which would clash with this
     * method, so the property is renamed to maxEnvelopeTTLValue(). Both return the same field.
     */
    fun getMaxEnvelopeTTL(): Long = config.maxEnvelopeTTL

    @get:JvmName("maxBurnOnReadTTLValue")
    val maxBurnOnReadTTL: Long get() = config.maxBurnOnReadTTL
    fun getMaxBurnOnReadTTL(): Long = config.maxBurnOnReadTTL

    /**
     * No method getDefaultEnvelopeTTL() exists here, so this property needs no JvmName and Java
     * calls it as getDefaultEnvelopeTTL(). Without the key it equals the 30-day maximum.
     */
    val defaultEnvelopeTTL: Long get() = config.defaultEnvelopeTTL

    @get:JvmName("defaultBurnOnReadTTLValue")
    val defaultBurnOnReadTTL: Long get() = config.defaultBurnOnReadTTL
    /**
     * The default is 0, unlike the envelope default, which is the maximum.
     */
    fun getDefaultBurnOnReadTTL(): Long = config.defaultBurnOnReadTTL

    @get:JvmName("availableEnvelopeTTLValue")
    val availableEnvelopeTTL: List<Long> get() = config.availableEnvelopeTTL
    /**
     * The list is returned as it is held. After a load it is a new list built by parse, and when
     * no array is given it is DEFAULT_AVAILABLE_TTL.
     */
    fun getAvailableEnvelopeTTL(): List<Long> = config.availableEnvelopeTTL

    @get:JvmName("availableBurnOnReadTTLValue")
    val availableBurnOnReadTTL: List<Long> get() = config.availableBurnOnReadTTL
    fun getAvailableBurnOnReadTTL(): List<Long> = config.availableBurnOnReadTTL

    // ---- sizes (bytes) ----

    val maxUploadSize: Long get() = config.maxUploadSize
    /**
     * Java sees these as getMaxUploadSize() and getMaxAutoDownloadSize(). Without a config they
     * are 104,857,600 and 5,242,880 bytes.
     */
    val maxAutoDownloadSize: Long get() = config.maxAutoDownloadSize

    // ---- users ----

    @get:JvmName("verificationModeValue")
    val verificationMode: VerificationMode get() = config.verificationMode
    /**
     * parse builds this from an int through VerificationMode.fromValue, and exportConfig writes
     * verificationMode.value. An export therefore loads back to the same mode only when fromValue
     * maps that value back to it. Without the key it is OPTIONAL.
     */
    fun getVerificationMode(): VerificationMode = config.verificationMode

    @get:JvmName("inviteUserFlagValue")
    val inviteUserFlag: Long get() = config.inviteUserFlag
    fun getInviteUserFlag(): Long = config.inviteUserFlag

    /**
     * Java sees this as getSecurityLevelId(). It is 0 unless the config sets it.
     */
    val securityLevelId: Long get() = config.securityLevelId

    /** Failed logins before the device is locked out; 0 means no limit. */
    val forceDeviceLockout: Long get() = config.forceDeviceLockout
    /** Failed logins before the account is suspended; 0 means no limit. */
    val forceAccountSuspension: Long get() = config.forceAccountSuspension

    // ---- password rules ----

    fun getPasswordMinLength(): Int = config.passwordMinLength
    /**
     * Each of these is a plain int taken from the config, and the regex is a separate rule. The
     * code does not check that they agree. The defaults do match, though: a minimum length of 8
     * and ^.{8,}$ both ask for at least 8 characters.
     */
    fun getPasswordUppercase(): Int = config.passwordUppercase
    fun getPasswordLowercase(): Int = config.passwordLowercase
    fun getPasswordNumbers(): Int = config.passwordNumbers
    fun getPasswordSymbols(): Int = config.passwordSymbols
    fun getPasswordRegex(): String = config.passwordRegex

    /** The group's canned replies; set from the server's list at login. */
    var quickResponses: List<String>
        get() = config.quickResponses
        set(value) {
            // The whole snapshot is replaced by a copy rather than changed in place, so a reader
            // sees either the old list or the new one with everything else unchanged. A later
            // loadConfig without quickResponses keeps this list.
            config = config.copy(quickResponses = value)
        }

    // ---- load / export ----

    /**
     * Applies a config JSON.
     * @param json the config; null, empty or unreadable leaves the current values.
     * @param fromStorage true when the config comes from the session's stored copy rather than
     * from the server.
     * @return whether the config was applied.
     */
    fun loadConfig(json: String?, fromStorage: Boolean): Boolean {
        // A null or "" config returns before parsing but still posts Event(false), so every call
        // posts exactly one event.
        if (json.isNullOrEmpty()) {
            Timber.w("No config to load (from storage: %b)", fromStorage)
            SelrofenCore.postEvent(Event(false))
            return false
        }
        // The try covers both building the JSONObject and parse. Malformed JSON, or a key of the
        // wrong type such as "shredderIntensity":"high" (getInt throws), skips the assignment, so
        // the previous values stay in force.
        val success = try {
            // The assignment happens only once parse has returned a complete Values.
            config = parse(JSONObject(json))
            Timber.i("Loaded config (from storage: %b)", fromStorage)
            true
        } catch (e: Exception) {
            Timber.e(e, "Unable to load config (from storage: %b)", fromStorage)
            false
        }
        // The event is posted after the assignment, so a listener that reads the getters on
        // success already sees the new values.
        SelrofenCore.postEvent(Event(success))
        return success
    }

    /** The config in force as JSON, indented by [indentSpaces] when above 0 (for display). */
    @JvmOverloads
    fun exportConfig(indentSpaces: Int = 0): String {
        // Reading config once into c means the export is built from a single snapshot, even if a
        // load replaces config while the JSON is being put together.
        val c = config
        // Each field is written by hand. A field added to Values must also be added here and in
        // parse, or it is neither stored nor restored and falls back to its default at the next
        // load from storage.
        val json = JSONObject()
            .put(KEY_filesEnabled, c.filesEnabled)
            .put(KEY_linkPreviewsEnabled, c.linkPreviewsEnabled)
            .put(KEY_locationEnabled, c.locationEnabled)
            .put(KEY_locationMapsEnabled, c.locationMapsEnabled)
            .put(KEY_notificationPreviewsEnabled, c.notificationPreviewsEnabled)
            .put(KEY_presenceEnabled, c.presenceEnabled)
            .put(KEY_friendFinderEnabled, c.friendFinderEnabled)
            .put(KEY_guardEnabled, c.guardEnabled)
            .put(KEY_homographWarningEnabled, c.homographWarningEnabled)
            .put(KEY_randomServersEnabled, c.randomServersEnabled)
            .put(KEY_forceOpenAccessEnabled, c.forceOpenAccessEnabled)
            .put(KEY_forceTCPCallingEnabled, c.forceTCPCallingEnabled)
            .put(KEY_shredderBackgroundEnabled, c.shredderBackgroundEnabled)
            .put(KEY_shredderManualEnabled, c.shredderManualEnabled)
            .put(KEY_shredderIntensity, c.shredderIntensity)
            .put(KEY_alwaysReauthenticate, c.alwaysReauthenticate)
            .put(KEY_canChangePassword, c.canChangePassword)
            .put(KEY_canCreateRoom, c.canCreateRoom)
            .put(KEY_canStartCall, c.canStartCall)
            .put(KEY_canStart1To1Call, c.canStart1To1Call)
            .put(KEY_canStartRoomCall, c.canStartRoomCall)
            .put(KEY_canStartGroupCall, c.canStartGroupCall)
            .put(KEY_canStartVideo, c.canStartVideo)
            .put(KEY_canAddToCall, c.canAddToCall)
            .put(KEY_maxEnvelopeTTL, c.maxEnvelopeTTL)
            .put(KEY_maxBurnOnReadTTL, c.maxBurnOnReadTTL)
            .put(KEY_defaultEnvelopeTTL, c.defaultEnvelopeTTL)
            .put(KEY_defaultBurnOnReadTTL, c.defaultBurnOnReadTTL)
            .put(KEY_availableEnvelopeTTL, JSONArray(c.availableEnvelopeTTL))
            .put(KEY_availableBurnOnReadTTL, JSONArray(c.availableBurnOnReadTTL))
            .put(KEY_maxUploadSize, c.maxUploadSize)
            .put(KEY_maxAutoDownloadSize, c.maxAutoDownloadSize)
            .put(KEY_verificationMode, c.verificationMode.value)
            .put(KEY_inviteUserFlag, c.inviteUserFlag)
            .put(KEY_securityLevelId, c.securityLevelId)
            .put(KEY_forceDeviceLockout, c.forceDeviceLockout)
            .put(KEY_forceAccountSuspension, c.forceAccountSuspension)
            .put(KEY_passwordMinLength, c.passwordMinLength)
            .put(KEY_passwordUppercase, c.passwordUppercase)
            .put(KEY_passwordLowercase, c.passwordLowercase)
            .put(KEY_passwordNumbers, c.passwordNumbers)
            .put(KEY_passwordSymbols, c.passwordSymbols)
            .put(KEY_passwordRegex, c.passwordRegex)
            .put(KEY_quickResponses, JSONArray(c.quickResponses))
        // Any value of 0 or below gives the compact single-line form, the one used when the config
        // is stored.
        return if (indentSpaces > 0) json.toString(indentSpaces) else json.toString()
    }

    /**
     * Fallbacks come from a fresh Values, not from the config in force. A key left out of a new
     * config therefore resets that field to its default, with quickResponses as the only
     * exception.
     */
    private fun parse(json: JSONObject): Values {
        val d = Values()
        // has() is true for a key whose value is JSON null. getBoolean, getInt and getLong then
        // throw, and the whole load fails instead of falling back to the default.
        fun bool(key: String, def: Boolean) = if (json.has(key)) json.getBoolean(key) else def
        fun int(key: String, def: Int) = if (json.has(key)) json.getInt(key) else def
        fun long(key: String, def: Long) = if (json.has(key)) json.getLong(key) else def
        // optJSONArray returns null for a missing key or a non-array value, so both keep the
        // default. An empty array gives an empty list, not the default. A non-numeric element
        // makes getLong throw and fails the load.
        fun longs(key: String, def: List<Long>): List<Long> {
            val array = json.optJSONArray(key) ?: return def
            return (0 until array.length()).map { array.getLong(it) }
        }
        // This works like longs, but for strings: a missing key or non-array value keeps the list
        // passed in, and an empty array clears it.
        fun strings(key: String, def: List<String>): List<String> {
            val array = json.optJSONArray(key) ?: return def
            return (0 until array.length()).map { array.getString(it) }
        }
        // verificationMode and passwordRegex are read inline because none of the helpers fits
        // them. Each uses the same has() check before the read.
        return Values(
            filesEnabled = bool(KEY_filesEnabled, d.filesEnabled),
            linkPreviewsEnabled = bool(KEY_linkPreviewsEnabled, d.linkPreviewsEnabled),
            locationEnabled = bool(KEY_locationEnabled, d.locationEnabled),
            locationMapsEnabled = bool(KEY_locationMapsEnabled, d.locationMapsEnabled),
            notificationPreviewsEnabled = bool(KEY_notificationPreviewsEnabled, d.notificationPreviewsEnabled),
            presenceEnabled = bool(KEY_presenceEnabled, d.presenceEnabled),
            friendFinderEnabled = bool(KEY_friendFinderEnabled, d.friendFinderEnabled),
            guardEnabled = bool(KEY_guardEnabled, d.guardEnabled),
            homographWarningEnabled = bool(KEY_homographWarningEnabled, d.homographWarningEnabled),
            randomServersEnabled = bool(KEY_randomServersEnabled, d.randomServersEnabled),
            forceOpenAccessEnabled = bool(KEY_forceOpenAccessEnabled, d.forceOpenAccessEnabled),
            forceTCPCallingEnabled = bool(KEY_forceTCPCallingEnabled, d.forceTCPCallingEnabled),
            shredderBackgroundEnabled = bool(KEY_shredderBackgroundEnabled, d.shredderBackgroundEnabled),
            shredderManualEnabled = bool(KEY_shredderManualEnabled, d.shredderManualEnabled),
            shredderIntensity = int(KEY_shredderIntensity, d.shredderIntensity),
            alwaysReauthenticate = bool(KEY_alwaysReauthenticate, d.alwaysReauthenticate),
            canChangePassword = bool(KEY_canChangePassword, d.canChangePassword),
            canCreateRoom = bool(KEY_canCreateRoom, d.canCreateRoom),
            canStartCall = bool(KEY_canStartCall, d.canStartCall),
            canStart1To1Call = bool(KEY_canStart1To1Call, d.canStart1To1Call),
            canStartRoomCall = bool(KEY_canStartRoomCall, d.canStartRoomCall),
            canStartGroupCall = bool(KEY_canStartGroupCall, d.canStartGroupCall),
            canStartVideo = bool(KEY_canStartVideo, d.canStartVideo),
            canAddToCall = bool(KEY_canAddToCall, d.canAddToCall),
            maxEnvelopeTTL = long(KEY_maxEnvelopeTTL, d.maxEnvelopeTTL),
            maxBurnOnReadTTL = long(KEY_maxBurnOnReadTTL, d.maxBurnOnReadTTL),
            defaultEnvelopeTTL = long(KEY_defaultEnvelopeTTL, d.defaultEnvelopeTTL),
            defaultBurnOnReadTTL = long(KEY_defaultBurnOnReadTTL, d.defaultBurnOnReadTTL),
            availableEnvelopeTTL = longs(KEY_availableEnvelopeTTL, d.availableEnvelopeTTL),
            availableBurnOnReadTTL = longs(KEY_availableBurnOnReadTTL, d.availableBurnOnReadTTL),
            maxUploadSize = long(KEY_maxUploadSize, d.maxUploadSize),
            maxAutoDownloadSize = long(KEY_maxAutoDownloadSize, d.maxAutoDownloadSize),
            verificationMode = if (json.has(KEY_verificationMode)) VerificationMode.fromValue(json.getInt(KEY_verificationMode)) else d.verificationMode,
            inviteUserFlag = long(KEY_inviteUserFlag, d.inviteUserFlag),
            securityLevelId = long(KEY_securityLevelId, d.securityLevelId),
            forceDeviceLockout = long(KEY_forceDeviceLockout, d.forceDeviceLockout),
            forceAccountSuspension = long(KEY_forceAccountSuspension, d.forceAccountSuspension),
            passwordMinLength = int(KEY_passwordMinLength, d.passwordMinLength),
            passwordUppercase = int(KEY_passwordUppercase, d.passwordUppercase),
            passwordLowercase = int(KEY_passwordLowercase, d.passwordLowercase),
            passwordNumbers = int(KEY_passwordNumbers, d.passwordNumbers),
            passwordSymbols = int(KEY_passwordSymbols, d.passwordSymbols),
            passwordRegex = if (json.has(KEY_passwordRegex)) json.getString(KEY_passwordRegex) else d.passwordRegex,
            // The quick responses come from their own request; a config without them keeps the list.
            quickResponses = strings(KEY_quickResponses, config.quickResponses),
        )
    }
}
