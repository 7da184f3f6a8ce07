/*
 * Static helpers for messages in the MessageProto protobuf schema: two classifiers that switch on
 * a control message's action case, a parser that turns raw bytes into a MessageBody, and a builder
 * for CallMessage. They keep no state between calls.
 */
package com.lanbetro.selrofen.enterprise.control;

import com.google.protobuf.ByteString;
import com.lanbetro.selrofen.CallMsgType;
import com.lanbetro.selrofen.CallStatus;
import com.selrofen.proto.MessageProto;

import timber.log.Timber;

public class ControlMessageUtil {

    /**
     * Only LEAVE and the two recovery actions are non-authoritative; any other case, including an
     * unset action, returns true.
     */
    public static boolean isAuthoritative(final MessageProto.MessageBody.Control controlMessage) {
        switch (controlMessage.getActionCase()) {

        case LEAVE:
        case RECOVERYREQUEST:
        case RECOVERYRESPONSE:
            return false;
        default:
            return true;
        }
    }

    /**
     * Recovery request/response, delete requests and attribute messages are hidden, while LEAVE,
     * though not authoritative, is still displayed.
     */
    public static boolean shouldBeDisplayed(final MessageProto.MessageBody.Control controlMessage) {
        switch (controlMessage.getActionCase()) {

        case RECOVERYREQUEST:
        case RECOVERYRESPONSE:
        case DELETEMSGREQUEST:
        case MESSAGEATTRIBUTESMSG:
            return false;
        default:
            return true;
        }
    }

    /**
     * Any parse failure is logged and turned into null, so callers must check the result.
     */
    public static MessageProto.MessageBody parseMessageBody(final byte[] messageBodyBytes) {
        try {
            return MessageProto.MessageBody.parseFrom(messageBodyBytes);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * callMsgType picks which oneof payload the CallMessage carries: a summary, start info, or a
     * silent ring.
     */
    public static MessageProto.MessageBody.CallMessage createCallMessage(
                                final String eventId, final byte[] meetingKey, final String hostIP, final String hostIPV6,
                                final long duration, final CallStatus callStatus, final CallMsgType callMsgType) {

        MessageProto.MessageBody.CallMessage.Builder callMessageBuilder = null;
        MessageProto.MessageBody.CallMessage.CallStatus msgCallStatus = null;

        // Status is mapped by numeric value; a null callStatus leaves it null, and protobuf
        // setters reject null, so CALL_SUMMARY and CALL_START need a status.
        if (callStatus !=null)
            msgCallStatus = MessageProto.MessageBody.CallMessage.CallStatus.valueOf(callStatus.getValue());

        switch(callMsgType) {
            case CALL_SUMMARY:
                MessageProto.MessageBody.CallMessage.CallSummary summary =
                        MessageProto.MessageBody.CallMessage.CallSummary.newBuilder()
                                .setMsgID(eventId)
                                .setCallDuration(duration)
                                .setStatus(msgCallStatus)
                                .build();

                callMessageBuilder = MessageProto.MessageBody.CallMessage.newBuilder()
                        .setSummary(summary);
                break;

            case CALL_START:
                MessageProto.MessageBody.CallMessage.CallStart.Builder startBuilder =
                        MessageProto.MessageBody.CallMessage.CallStart.newBuilder()
                                .setCallDuration(duration)
                                .setStatus(msgCallStatus);

                // Optional start fields are set only when present because generated protobuf
                // setters throw on null.
                if(eventId!=null){
                    startBuilder.setEventID(eventId);
                }

                if(meetingKey!=null){
                    startBuilder.setMeetingKey(ByteString.copyFrom(meetingKey));
                }

                if(hostIP!=null){
                    startBuilder.setHostIP(hostIP);
                }

                if(hostIPV6!=null){
                    startBuilder.setHostipvSix(hostIPV6);
                }

                callMessageBuilder = MessageProto.MessageBody.CallMessage.newBuilder()
                        .setStartInfo(startBuilder.build());
                break;

            case SILENT_RING:
                // Carries only the event id, which therefore must be non-null here.
                MessageProto.MessageBody.CallMessage.SilentRing callInvite = MessageProto.MessageBody.CallMessage.SilentRing.newBuilder().setMsgID(eventId).build();
                callMessageBuilder = MessageProto.MessageBody.CallMessage.newBuilder()
                        .setSyncCall(callInvite);
                break;
        }

        return callMessageBuilder.build();
    }

}
