/*
 * Stand-in for com.selrofen.crypto.Node of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** A message recipient: a device id, its identity chain and its signed messaging key. */
public class Node {
    private final byte[] deviceId;
    private final IdentityChain idChain;
    private final EphemeralKeypair keypair;

    Node(byte[] deviceId, IdentityChain idChain, EphemeralKeypair keypair) {
        this.deviceId = deviceId;
        this.idChain = idChain;
        this.keypair = keypair;
    }

    /** Returns null when a part is missing. */
    public static Node fromValues(byte[] deviceId, IdentityChain idChain, EphemeralKeypair keypair) {
        if (deviceId == null || idChain == null || keypair == null) {
            return null;
        }
        return new Node(deviceId.clone(), idChain, keypair);
    }

    public IdentityChain getIdChain() {
        return idChain;
    }

    public EphemeralKeypair getKeypair() {
        return keypair;
    }

    public byte[] getDeviceId() {
        return deviceId.clone();
    }

    /** The chain is valid and the messaging key carries the node key's signature. */
    public boolean verify() {
        if (!idChain.isValid()) {
            return false;
        }
        Identity node = idChain.getNode();
        return CryptoSupport.verify(node.getSigKey().publicKey(),
                EphemeralKeypair.signedBytes(keypair.getIdentifier(), keypair.getEcKey().getPubData()),
                keypair.getSignature().der());
    }
}
