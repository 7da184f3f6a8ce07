/*
 * Stand-in for com.selrofen.crypto.sharedpreferences.crypto.CryptoHelper of the maker's
 * encrypted-preferences library: how CryptoSharedPreferences encrypts and decrypts stored values.
 */
package com.selrofen.crypto.sharedpreferences.crypto;

public interface CryptoHelper {
    byte[] encrypt(byte[] bytes);

    byte[] decrypt(byte[] bytes);
}
