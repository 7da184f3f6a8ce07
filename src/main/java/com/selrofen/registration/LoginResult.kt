/*
 * Describes the outcome of a login attempt: a success flag, the LoginDetails it used, and optional
 * flags, migration data, message and API code for a failure or follow-up step.
 */
package com.selrofen.registration

import com.lanbetro.selrofen.SelrofenAPICode
import com.selrofen.registration.model.SSOMigrationData

data class LoginResult @JvmOverloads constructor(
        val success : Boolean,
        val details: LoginDetails,
        val invalidPassword: Boolean = false,
        val passwordChanged: Boolean = false,
        val needsIDConnect: Boolean = false,
        val needsReset: Boolean = false,
        val woaForceEnabled: Boolean = false,
        val woaDisabled: Boolean = false,
        val woaUpdated: Boolean = false,
        val woaUnsupported: Boolean = false,
        val networkError: Boolean = false,
        val invalidFallbackKey: Boolean = false,
        val ssoMigrationData: SSOMigrationData? = null,
        val errorMessage: String = "",
        val apiCode: SelrofenAPICode = SelrofenAPICode(SelrofenAPICode.NO_ERROR)
) {
    /**
     * Lists every property; details prints through its own toString, which omits credentials.
     */
    override fun toString() =
            "LoginResult(success=$success, details=$details, invalidPassword=$invalidPassword, passwordChanged=$passwordChanged, needsIDConnect=$needsIDConnect, needsReset=$needsReset, woaForceEnabled=$woaForceEnabled, woaDisabled=$woaDisabled, woaUpdated=$woaUpdated, woaUnsupported=$woaUnsupported, networkError=${networkError}, invalidFallbackKey=$invalidFallbackKey, ssoMigrationData=$ssoMigrationData, errorMessage=$errorMessage, apiCode=$apiCode)"
}
