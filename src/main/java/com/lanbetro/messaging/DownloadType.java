package com.lanbetro.messaging;

/**
 * How incoming messages are fetched once the switchboard announces them.
 */
public enum DownloadType {
    /** Each message is downloaded as soon as its packet arrives, on the connection's thread. */
    SYNCHRONOUS
}
