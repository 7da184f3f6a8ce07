package com.lanbetro.selrofen;

/**
 * The server's answer to a posted message: its message ID and timestamp (seconds and
 * microseconds).
 */
public class SelrofenMessagePostResponse {
    private final String messageId;
    private final long timestamp;
    private final long msec;

    public SelrofenMessagePostResponse(String messageId, long timestamp, long msec) {
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.msec = msec;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getMsec() {
        return msec;
    }
}
