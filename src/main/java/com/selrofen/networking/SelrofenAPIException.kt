package com.selrofen.networking

/**
 * A nonzero apiCode the server answered with. SelrofenResponseConverter throws it, so it reaches
 * Rx subscribers as onError; SelrofenAPICode wraps the code for display.
 */
class SelrofenAPIException(val apiCode: Int) : RuntimeException("Server returned apiCode $apiCode")
