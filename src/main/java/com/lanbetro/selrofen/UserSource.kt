package com.lanbetro.selrofen

/**
 * Keys used for authentication and registration.
 */
enum class UserSource(val key: String?)
{
    /**
     * UNKNOWN carries a null key, so readers of key must handle null.
     */
    UNKNOWN(null),

    /**
     * A user created by registration
     */
    MESSENGER("ME"),

    /**
     * A user authorized on the TMS
     */
    PRO("PRO"),

    /**
     * A user retrieved from a remote LDAP quadlet
     */
    ENT_REMOTE("ENT-REMOTE"),

    /**
     * A user imported from LDAP locally
     */
    ENT_LOCAL("ENT-LOCAL");
}
