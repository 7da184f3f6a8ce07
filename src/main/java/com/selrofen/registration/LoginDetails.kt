/*
 * Holds the credentials and flags for one login attempt, with either a password or SSO tokens.
 */
package com.selrofen.registration

data class LoginDetails @JvmOverloads constructor(
        val password: String? = null,
        val isChangePassword: Boolean = false,
        val fromGCM: Boolean = false,
        val firstLogin: Boolean = false,
        val didSyncContactBackup: Boolean = false,
        val didSyncConvoBackup: Boolean = false,
        val ssoAccessToken: String? = null,
        val ssoRefreshToken: String? = null,
        val ssoIDToken: String? = null
) {
    /**
     * Set at construction and kept outside the primary constructor, so equals and hashCode ignore
     * it.
     */
    internal val timestamp: Long = System.currentTimeMillis()

    /**
     * SSO-only login: the password stays null and every flag stays false.
     */
    constructor(ssoAccessToken: String, ssoRefreshToken: String, ssoIDToken: String?) :
            this(password = null, ssoAccessToken = ssoAccessToken, ssoRefreshToken = ssoRefreshToken, ssoIDToken = ssoIDToken)

    /**
     * Leaves out the password and all tokens.
     */
    override fun toString() =
            "LoginDetails(isChangePassword=$isChangePassword, fromGCM=$fromGCM, firstLogin=$firstLogin, timestamp=$timestamp)"
}
