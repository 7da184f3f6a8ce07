/*
 * Stand-in for com.selrofen.crypto.DeviceInfo of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/**
 * Identifiers of a device, computed from its salt and uuid: the id the server knows it by
 * (srvCommId) and the id used in message protocol data (msgProtoId). 32 bytes each, the
 * HMAC-SHA256 of the uuid under the salt with a label for each.
 */
public class DeviceInfo {
    private final byte[] srvCommId;
    private final byte[] msgProtoId;

    DeviceInfo(byte[] srvCommId, byte[] msgProtoId) {
        this.srvCommId = srvCommId;
        this.msgProtoId = msgProtoId;
    }

    public static DeviceInfo compute(byte[] salt, byte[] uuid) {
        if (salt == null || uuid == null) {
            return null;
        }
        byte[] srv = CryptoSupport.hmac("HmacSHA256", salt, CryptoSupport.concat(CryptoSupport.utf8("srvcomm:"), uuid));
        byte[] proto = CryptoSupport.hmac("HmacSHA256", salt, CryptoSupport.concat(CryptoSupport.utf8("msgproto:"), uuid));
        return new DeviceInfo(srv, proto);
    }

    public byte[] getSrvCommId() {
        return srvCommId.clone();
    }

    public byte[] getMsgProtoId() {
        return msgProtoId.clone();
    }
}
