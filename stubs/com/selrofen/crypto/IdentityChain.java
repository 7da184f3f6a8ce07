/*
 * Stand-in for com.selrofen.crypto.IdentityChain of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** A root identity and a node identity under it. */
public class IdentityChain {
    private final Identity root;
    private final Identity node;

    IdentityChain(Identity root, Identity node) {
        this.root = root;
        this.node = node;
    }

    /** Either may be null; such a chain is not valid. */
    public static IdentityChain fromIdentities(Identity root, Identity node) {
        return new IdentityChain(root, node);
    }

    public Identity getRoot() {
        return root;
    }

    public Identity getNode() {
        return node;
    }

    /** Valid when the node carries the root key's signature over its identifier and key. */
    public boolean isValid() {
        if (root == null || node == null || node.getSignature() == null) {
            return false;
        }
        return root.getType() == IdentityType.IDENTITY_TYPE_ROOT
                && node.getType() == IdentityType.IDENTITY_TYPE_NODE
                && CryptoSupport.verify(root.getSigKey().publicKey(), node.signedBytes(), node.getSignature().der());
    }
}
