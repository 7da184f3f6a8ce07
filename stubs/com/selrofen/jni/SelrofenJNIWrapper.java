/*
 * Stand-in for com.selrofen.jni.SelrofenJNIWrapper of the maker's crypto library (native
 * "SelrofenCrypto"). The library's work is done by the JVM classes in com.selrofen.crypto, so
 * this wrapper needs no native code and initialize has nothing to set up.
 */
package com.selrofen.jni;

public class SelrofenJNIWrapper {
    private SelrofenJNIWrapper() {
    }

    /** Called at start with the product (its ProductType id); nothing to set up on the JVM. */
    public static void initialize(int productId) {
    }
}
