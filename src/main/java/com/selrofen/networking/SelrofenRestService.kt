package com.selrofen.networking

/**
 * Represents a Selrofen Rest service API path used to build
 * Selrofen API rest endpoint URLs.
 */
enum class SelrofenRestService(val path: String) {
    /**
     * Repeats PATH_MESSAGING's version literally, so both must change together.
     */
    MESSAGING("/117/src"),
    PUSH_DEVICE("/push-device"),
    SWITCHBOARD("/switchboard"),
    DIRECTORY("/directory"),
    FILE_SHARE("/files"),
    API("/api"),
    CLIENT_MANAGEMENT("/admin-api/client-management")
}
