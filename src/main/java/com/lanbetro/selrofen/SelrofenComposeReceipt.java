package com.lanbetro.selrofen;

/**
 * What composing a message produced for the REST upload: the encoded packet, the encrypted upload
 * JSON (Base64) that describes it, and the packet key to keep with the outbox entry.
 */
public class SelrofenComposeReceipt
{
    private final byte[] msgBlobForUpload;
    private final String jsonForUpload;
    private final byte[] msgKeyCache;

    public SelrofenComposeReceipt(byte[] packet, String jsonForUpload, byte[] packetKey)
    {
        this.msgBlobForUpload = packet;
        this.jsonForUpload = jsonForUpload;
        this.msgKeyCache = packetKey;
    }

    public byte[] getMsgBlobForUpload()
    {
        return msgBlobForUpload;
    }

    public String getJsonForUpload()
    {
        return jsonForUpload;
    }

    public byte[] getMsgKeyCache()
    {
        return msgKeyCache;
    }
}
