/*
 * Maps a user's verification state to stored integers and to the contact backup protobuf enum, in
 * both directions, with every unknown or in-between value falling back to UNVERIFIED.
 */
package com.lanbetro.selrofen;

import com.selrofen.proto.ContactBackupProto;

/**
 * Verification state of a user.
 */
public enum SelrofenUserVerificationStatus {
    /**
     * Codes are -1, 0 and 2, so 1 is not a valid status and fromValue(1) returns UNVERIFIED.
     */
    FAILED(-1),
    UNVERIFIED(0),
    VERIFIED(2);

    private int value;
    SelrofenUserVerificationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SelrofenUserVerificationStatus fromValue(int value) {
        for (SelrofenUserVerificationStatus verificationStatus : SelrofenUserVerificationStatus.values()) {
            if (verificationStatus.getValue() == value) {
                return verificationStatus;
            }
        }
        return UNVERIFIED;
    }

    /**
     * FAILED has no backup counterpart and is written as UNVERIFIED, so a FAILED user reads back
     * as UNVERIFIED after a backup round trip.
     */
    public ContactBackupProto.ContactBackup.Contact.VerificationStatus toVerificationStatus() {
        switch (this) {
            case FAILED:
            case UNVERIFIED:
                return ContactBackupProto.ContactBackup.Contact.VerificationStatus.UNVERIFIED;
            case VERIFIED:
                return ContactBackupProto.ContactBackup.Contact.VerificationStatus.VERIFIED;
            default:
                return ContactBackupProto.ContactBackup.Contact.VerificationStatus.UNVERIFIED;
        }
    }

    public static SelrofenUserVerificationStatus fromVerificationStatus(ContactBackupProto.ContactBackup.Contact.VerificationStatus vs) {
        // PENDING and any other value read back as UNVERIFIED; a null vs throws, as a switch on a
        // null enum does.
        switch (vs) {
            case UNVERIFIED:
                return UNVERIFIED;
            case PENDING:
                return UNVERIFIED;
            case VERIFIED:
                return VERIFIED;
            default:
                return UNVERIFIED;
        }
    }
}
