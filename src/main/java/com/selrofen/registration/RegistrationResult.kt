/*
 * Carries a registration outcome: success flag, optional error text and API code.
 */
package com.selrofen.registration

import com.lanbetro.selrofen.SelrofenAPICode

data class RegistrationResult(val success: Boolean, val errorMessage: String = "", val apiCode: SelrofenAPICode? = null)
