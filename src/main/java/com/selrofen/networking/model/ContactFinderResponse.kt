/*
 * Contact lookup results, empty by default, plus the API code.
 */
package com.selrofen.networking.model

class ContactFinderResponse(
    val results: List<ContactFinderResult> = emptyList(),
    apiCode: Int = 0
) : SelrofenResponse(apiCode)
