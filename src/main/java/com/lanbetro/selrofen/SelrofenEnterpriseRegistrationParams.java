package com.lanbetro.selrofen;

/**
 * Enterprise registration input: the (lower-case) username, the server's transaction ID and the
 * password challenge.
 */
public class SelrofenEnterpriseRegistrationParams {
    private final String username;
    private final String transactionID;
    private final String challenge;

    public SelrofenEnterpriseRegistrationParams(String username, String transactionID, String challenge) {
        this.username = username;
        this.transactionID = transactionID;
        this.challenge = challenge;
    }

    public String getUsername() {
        return username;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getChallenge() {
        return challenge;
    }
}
