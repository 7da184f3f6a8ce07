/*
 * Holds the fields of a provisioning reply; every field is nullable and defaults to null, except
 * need_migration, which defaults to 0.
 */
package com.selrofen.registration.model

data class ProvisionUserResponse(
    val transaction_id: String? = null,
    val email: Int? = null,
    val cell: String? = null,
    val salt: String? = null,
    val canChangePassword: Int? = null,
    val next_step: Int? = null,
    val need_migration: Int? = 0,
    val company_id: String? = null,
    val passwordRequirements: String? = null
)
