package com.selrofen.networking.model

/**
 * Empty body: the heartbeat is posted unciphered and carries no session fields, so it works
 * before login.
 */
class HeartbeatRequest : SelrofenRequest()
