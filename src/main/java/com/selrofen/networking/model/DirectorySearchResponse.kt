package com.selrofen.networking.model

/**
 * apiCode is not stored here and goes only to the SelrofenResponse constructor, defaulting to 0.
 */
class DirectorySearchResponse(val users: List<DirectoryUser> = listOf(), apiCode: Int = 0) : SelrofenResponse(apiCode)
