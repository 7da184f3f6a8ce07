package com.quavaria.spin.api.popcorn.interfaces;

/**
 * Media encryption of the hub connection, done with the caller's encrypt and decrypt functions.
 */
public interface PopcornEncryptionInterface {

    void hubEnableEncryption(boolean isEncryptionEnabled);

    void hubSetEncryptionRefs(long encHandle, long encHandle2);
}
