/*
 * Stand-in for com.selrofen.crypto.SelrofenArray of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** A fixed-size array handed to the library (here: of recipient nodes). */
public class SelrofenArray {
    private final Node[] nodes;

    SelrofenArray(int size) {
        this.nodes = new Node[size];
    }

    public static SelrofenArray allocateNode(int size) {
        return new SelrofenArray(size);
    }

    public void setNode(int index, Node node) {
        nodes[index] = node;
    }

    Node[] nodes() {
        return nodes;
    }
}
