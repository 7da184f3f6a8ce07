package com.lanbetro.selrofen;

/**
 * Result of committing a registration: the final request to post, the new local account and the
 * first key pair of the device.
 */
public class SelrofenRegistrationReceipt {
    private final SelrofenRegistrationJson json;
    private final SelrofenAccount account;
    private final SelrofenKeyPair startingKeyPair;

    public SelrofenRegistrationReceipt(SelrofenRegistrationJson json, SelrofenAccount account, SelrofenKeyPair startingKeyPair) {
        this.json = json;
        this.account = account;
        this.startingKeyPair = startingKeyPair;
    }

    public SelrofenRegistrationJson getJson() {
        return json;
    }

    public SelrofenAccount getAccount() {
        return account;
    }

    public SelrofenKeyPair getStartingKeyPair() {
        return startingKeyPair;
    }
}
