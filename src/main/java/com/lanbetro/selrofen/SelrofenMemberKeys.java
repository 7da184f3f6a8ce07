package com.lanbetro.selrofen;

/**
 * A conversation member's server id hash with the signing key known for that member (the user's
 * signing key or the conversation's transitive key).
 */
public class SelrofenMemberKeys {
    private final String serverIDHash;
    private final byte[] userSigningKey;

    public SelrofenMemberKeys(String serverIDHash, byte[] userSigningKey) {
        this.serverIDHash = serverIDHash;
        this.userSigningKey = userSigningKey;
    }

    public String getServerIDHash() {
        return serverIDHash;
    }

    public byte[] getUserSigningKey() {
        return userSigningKey;
    }
}
