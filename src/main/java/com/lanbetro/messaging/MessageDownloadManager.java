/*
 * Declares a message download service. One call handles a switchboard download instruction,
 * another downloads a recovery message for an inbox, and the download details can be read or
 * cleared. Event pairs a success flag with a message.
 */
package com.lanbetro.messaging;

import com.lanbetro.interfaces.SelrofenMessageInterface;
import com.lanbetro.selrofen.SelrofenInbox;
import com.selrofen.messaging.MessageDownloadDetails;
import com.selrofen.proto.SwitchboardProto;

public interface MessageDownloadManager {
    void downloadMessage(final SwitchboardProto.SwitchboardMessage.DownloadMessage downloadMessage);
    void downloadRecoveryMessage(final SelrofenInbox inbox);
    void clearMessageDownloadDetails();
    MessageDownloadDetails getMessageDownloadDetails();

    /**
     * The fields are public and non-final, so any holder of an Event can change them after
     * construction.
     */
    final class Event {
        public boolean success;
        public SelrofenMessageInterface message;

        public Event(boolean success, SelrofenMessageInterface message) {
            this.success = success;
            this.message = message;
        }
    }
}
