package com.lanbetro.selrofen;

/**
 * Cached secrets split in two: the key the cache is encrypted with, and the encrypted local data.
 * The two are stored apart (see SelrofenFileCache) and both are needed to recover the data.
 */
public class SelrofenPasswordCache {
    private final byte[] keyToCacheData;
    private final byte[] encLocalData;

    public SelrofenPasswordCache(byte[] keyToCacheData, byte[] encLocalData) {
        this.keyToCacheData = keyToCacheData;
        this.encLocalData = encLocalData;
    }

    public byte[] getKeyToCacheData() {
        return keyToCacheData;
    }

    public byte[] getEncLocalData() {
        return encLocalData;
    }
}
