package com.lanbetro.selrofen;

/**
 * A conversation backup ready to upload: the ciphered request JSON and the encrypted backup blob
 * attached to it.
 */
public class SelrofenConvoBackupReceipt {
    private final String json;
    private final byte[] encodedBackupBlob;

    public SelrofenConvoBackupReceipt(String json, byte[] encodedBackupBlob) {
        this.json = json;
        this.encodedBackupBlob = encodedBackupBlob;
    }

    public String getJson() {
        return json;
    }

    public byte[] getEncodedBackupBlob() {
        return encodedBackupBlob;
    }
}
