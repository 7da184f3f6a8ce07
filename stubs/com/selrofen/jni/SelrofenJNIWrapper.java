/*
 * Stand-in for com.selrofen.jni.SelrofenJNIWrapper of the maker's crypto library (native
 * "SelrofenCrypto"). The library's work is done by the JVM classes in com.selrofen.crypto, so
 * this wrapper needs no native code: initialize records the product the library was set up for.
 */
package com.selrofen.jni;

public class SelrofenJNIWrapper {
    private static volatile int productId = -1;

    private SelrofenJNIWrapper() {
    }

    /** Sets the library up for a product (its ProductType id). Calling it again replaces it. */
    public static void initialize(int productId) {
        SelrofenJNIWrapper.productId = productId;
    }

    /** The product id given to initialize, or -1 before it. */
    public static int getProductId() {
        return productId;
    }
}
