package com.selrofen.networking.model

/**
 * Carries only the session fields (uname, appid, devid, ctr).
 */
class GetQuickResponsesRequest : SelrofenSessionRequest()
