/*
 * Device contact row model whose selection flag is changed by the list adapter.
 */
package com.selrofen.enterprise.registration.onboarding

data class NativeContact (
    val id: String,
    val name: String,
    val email: String,
    var isSelected: Boolean = false
)
