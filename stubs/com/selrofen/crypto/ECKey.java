/*
 * Stand-in for com.selrofen.crypto.ECKey of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An EC key: a public key, a private key, or both. pubData is the X.509 SubjectPublicKeyInfo
 * DER form. priData carries both halves (tag 'V', length-prefixed X.509 public and PKCS#8 private
 * DER), so that a key read back from its private data still has its public half; importing also
 * takes a bare PKCS#8 key. A missing half reads as an empty array.
 */
public class ECKey {
    private static final int TAG_PRIVATE = 0x56; // 'V'

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    ECKey(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    static ECKey generate(String curveName) {
        KeyPair pair = CryptoSupport.generateEcKeyPair(curveName);
        return new ECKey(pair.getPublic(), pair.getPrivate());
    }

    /** Returns null when the data is not a key of the asked kind. */
    static ECKey importKey(byte[] data, boolean isPrivate) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            if (!isPrivate) {
                return new ECKey(CryptoSupport.decodePublicKey(data), null);
            }
            if (data[0] == TAG_PRIVATE) {
                CryptoSupport.Reader in = new CryptoSupport.Reader(data, TAG_PRIVATE);
                byte[] pub = in.readBytes();
                byte[] pri = in.readBytes();
                in.expectEnd();
                return new ECKey(pub.length == 0 ? null : CryptoSupport.decodePublicKey(pub),
                        CryptoSupport.decodePrivateKey(pri));
            }
            return new ECKey(null, CryptoSupport.decodePrivateKey(data));
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] getPubData() {
        return publicKey == null ? new byte[0] : publicKey.getEncoded();
    }

    public byte[] getPriData() {
        if (privateKey == null) {
            return new byte[0];
        }
        return new CryptoSupport.Writer(TAG_PRIVATE)
                .writeBytes(getPubData())
                .writeBytes(privateKey.getEncoded())
                .toByteArray();
    }

    PublicKey publicKey() {
        return publicKey;
    }

    PrivateKey privateKey() {
        return privateKey;
    }

    /** The public half only, as shared with others. */
    ECKey publicOnly() {
        return new ECKey(publicKey, null);
    }
}
