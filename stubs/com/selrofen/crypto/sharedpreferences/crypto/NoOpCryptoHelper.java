/*
 * Stand-in for com.selrofen.crypto.sharedpreferences.crypto.NoOpCryptoHelper of the maker's
 * encrypted-preferences library: values are stored as they are (used for data written before
 * encryption).
 */
package com.selrofen.crypto.sharedpreferences.crypto;

public class NoOpCryptoHelper implements CryptoHelper {
    @Override
    public byte[] encrypt(byte[] bytes) {
        return bytes;
    }

    @Override
    public byte[] decrypt(byte[] bytes) {
        return bytes;
    }
}
