package com.lanbetro.messaging.upload;

/**
 * The step of sending an outgoing message that an upload event reports on.
 */
public enum UploadState {
    /** The message was (or could not be) saved locally as an outbox entry. */
    SAVE,
    /** The message was (or could not be) sent to the server. */
    UPLOAD,
    /** The outbox entry was (or could not be) removed. */
    DELETE
}
