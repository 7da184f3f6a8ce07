/*
 * Stand-in for com.selrofen.crypto.PacketMeta of the maker's crypto library (native "SelrofenCrypto",
 * SWIG-bound). Only the members the app calls; the work is done on the JDK's crypto (see CryptoSupport).
 */
package com.selrofen.crypto;

/** What a message packet says about its payload: ephemerality, channel (vgroup) tag, content type. */
public class PacketMeta {
    private final EphemeralInfo ephemeralitySettings;
    private final byte[] channelTag;
    private final int contentType;

    PacketMeta(EphemeralInfo ephemeralitySettings, byte[] channelTag, int contentType) {
        this.ephemeralitySettings = ephemeralitySettings;
        this.channelTag = channelTag;
        this.contentType = contentType;
    }

    public static PacketMeta fromValues(EphemeralInfo ephemeralitySettings, byte[] channelTag, int contentType) {
        return new PacketMeta(ephemeralitySettings == null ? new EphemeralInfo(0, 0) : ephemeralitySettings,
                channelTag == null ? new byte[0] : channelTag.clone(), contentType);
    }

    public EphemeralInfo getEphemeralitySettings() {
        return ephemeralitySettings;
    }

    public byte[] getChannelTag() {
        return channelTag.clone();
    }

    public int getContentType() {
        return contentType;
    }
}
