package com.selrofen.networking.model

/**
 * The server reports only an apiCode here (0 on success); nonzero codes of the endpoints listed in
 * SelrofenResponseConverter reach the caller as SelrofenAPIException.
 */
class AtoUpdateResponse(apiCode: Int = 0) : SelrofenResponse(apiCode)
