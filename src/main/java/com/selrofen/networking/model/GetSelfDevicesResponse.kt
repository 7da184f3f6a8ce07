package com.selrofen.networking.model

/**
 * Unlike its siblings this class has no Gson annotations; apiCode is passed up to SelrofenResponse, 0
 * by default.
 */
class GetSelfDevicesResponse(val devices: List<SelfDevice> = emptyList(), apiCode: Int = 0) :
    SelrofenResponse(apiCode)
