/*
 * Holds the preference key that the consent dialog clears once the user continues.
 */
@file:JvmName("GDPRConsentDialogKt")

package com.selrofen.enterprise.registration.refactor.ui

const val PREF_NEEDS_GDPR_CONSENT = "needsGDPRConsent"
