/*
 * Wraps a protobuf KeyVerify record for video key verification, created either from a Builder for
 * sending or by parsing a received message's payload. The getters read that record and report
 * unset fields as null or false. The three static send helpers build a verified, unverified or
 * postponed record and pass it to UploadMessageService for the private chat with the given user;
 * each passes sendToOtherUser as false, so only the own user is a recipient. isInbox is true only
 * for a parsed message whose sender is not self.
 */
package com.lanbetro.selrofen.enterprise.control;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.lanbetro.interfaces.SelrofenMessageInterface;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.lanbetro.messaging.upload.UploadMessageParams;
import com.lanbetro.messaging.upload.UploadMessageService;
import com.lanbetro.selrofen.SelrofenConvo;
import com.lanbetro.selrofen.SelrofenConvoUser;
import com.lanbetro.selrofen.SelrofenUser;
import com.selrofen.proto.MessageProto;

import java.util.ArrayList;

import timber.log.Timber;

public class VideoVerificationMessage {

    /**
     * Every getter and toString dereference this, so it must come from a successful build or
     * parse.
     */
    private MessageProto.MessageBody.KeyVerify keyVerify;
    private boolean isInbox = false;

    /**
     * Boxed Booleans let null mean unset: reply defaults to false and is written, accept defaults
     * to null and is left out, and manuallyUnverified is always written.
     */
    public static class Builder {
        private Boolean reply = false;
        private Boolean accept = null;
        private String postponedUserIDHash = null;
        private String videoHash = null;
        private byte[] decryptionKey = null;
        private byte[] verifiedKey = null;
        private boolean manuallyUnverified = false;

        public Builder needsReply(Boolean reply) {
            this.reply = reply;
            return this;
        }

        public Builder isAccept(Boolean accept) {
            this.accept = accept;
            return this;
        }

        public Builder postponedIDHash(String postponedIDHash) {
            this.postponedUserIDHash = postponedIDHash;
            return this;
        }

        public Builder videoHash(String vidHash) {
            this.videoHash = vidHash;
            return this;
        }

        public Builder videoDecryptionKey(byte[] decryptionKey) {
            this.decryptionKey = decryptionKey;
            return this;
        }

        public Builder userVerifiedKey(byte[] verifiedKey) {
            this.verifiedKey = verifiedKey;
            return this;
        }

        public Builder manuallyUnverified(boolean unverified) {
            this.manuallyUnverified = unverified;
            return this;
        }

        public VideoVerificationMessage build() {
            return new VideoVerificationMessage(this);
        }

    }

    private VideoVerificationMessage(Builder builder) {
        MessageProto.MessageBody.KeyVerify.Builder keyVerifyBuilder = MessageProto.MessageBody.KeyVerify.newBuilder();
        if (builder.reply!=null) {
            keyVerifyBuilder.setReply(builder.reply);
        }

        if (builder.accept!=null) {
            keyVerifyBuilder.setAccept(builder.accept);
        }

        if (builder.postponedUserIDHash != null){
            keyVerifyBuilder.setPostponedIDHash(builder.postponedUserIDHash);
        }

        if (builder.videoHash != null) {
            keyVerifyBuilder.setVideoHash(builder.videoHash);
        }

        if (builder.decryptionKey != null) {
            // ByteString.copyFrom copies the array, so later changes to the caller's bytes don't
            // alter the record.
            keyVerifyBuilder.setKey(ByteString.copyFrom(builder.decryptionKey));
        }

        if (builder.verifiedKey != null) {
            keyVerifyBuilder.setVerifiedKey(ByteString.copyFrom(builder.verifiedKey));
        }

        // Always set, so hasManuallyUnverified is true for every built message.
        keyVerifyBuilder.setManuallyUnverified(builder.manuallyUnverified);

        keyVerify = keyVerifyBuilder.build();
        isInbox = false;
    }

    /**
     * If parsing fails the error is only logged and keyVerify stays null;
     * SelrofenMessage.getVideoVerificationMessage then returns null instead of this object.
     */
    public VideoVerificationMessage(final SelrofenMessageInterface message) {

        if (message == null || message.getMessagePayload() == null)
            throw new IllegalArgumentException("Message and message contents cannot be null");

        try {
            MessageProto.MessageBody messageBody = MessageProto.MessageBody.parseFrom(message.getMessagePayload());

            // The protobuf getter returns an empty default KeyVerify when the body holds something
            // else, so every getter then reads as null or false.
            this.keyVerify = messageBody.getKeyVerify();
            // Marks received messages: a payload sent by this user is not inbox.
            this.isInbox=message.getSender().isSelf()?false:true;
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public boolean isReply() {
        // Requires the field to be present and true; unset reads as false.
        return keyVerify.hasReply() && keyVerify.getReply();
    }

    public boolean isAccept() {
        return keyVerify.hasAccept() && keyVerify.getAccept();
    }

    public boolean isManuallyUnverified() {
        return keyVerify.hasManuallyUnverified() && keyVerify.getManuallyUnverified();
    }

    public String getPostponedUserIDHash() {
        return keyVerify.hasPostponedIDHash()?keyVerify.getPostponedIDHash():null;
    }

    public String getVideoHash() {
        return keyVerify.hasVideoHash()?keyVerify.getVideoHash():null;
    }

    public byte[] getDecryptionKey() {
        // toByteArray returns a fresh copy on each call.
        return keyVerify.hasKey()?keyVerify.getKey().toByteArray():null;
    }

    public byte[] getVerifiedKey() {
        return keyVerify.hasVerifiedKey()?keyVerify.getVerifiedKey().toByteArray():null;
    }

    public boolean isInbox() { return isInbox; }

    public MessageProto.MessageBody.KeyVerify toKeyVerify() {
        return keyVerify;
    }

    @Override
    public String toString() {
        // Keys are shown only as valid or missing; unset string fields print as protobuf's empty
        // default rather than null.
        return "VideoVerificationMessage{" +
                "decryptionKey=" + (keyVerify.hasKey() ? "valid" : "missing") +
                ", vidHash='" + keyVerify.getVideoHash() + '\'' +
                ", needsReply=" + keyVerify.getReply() +
                ", isAccept=" + keyVerify.getAccept() +
                ", isManuallyUnverified=" + keyVerify.getManuallyUnverified() +
                ", verifiedKey=" + (keyVerify.hasVerifiedKey() ? "valid" : "missing" )+
                ", postponeUserID=" + keyVerify.getPostponedIDHash() +
                ", isInbox=" + isInbox +
                '}';
    }

    /**
     * Accepts the user's current signing key.
     */
    public static void sendVerifiedMessage(final Context context, final SelrofenUserInterface user) {
        //Message is sent only locally
        sendMessage(context, user, new VideoVerificationMessage.Builder()
                .isAccept(true)
                .userVerifiedKey(user.getUserSigningKey())
                .build(), false);
    }

    /**
     * Same as postpone but also flags the key as manually unverified.
     */
    public static void sendUnverifiedMessage(final Context context, final SelrofenUserInterface user) {
        //Message is sent only locally
        sendMessage(context, user, new VideoVerificationMessage.Builder()
                .postponedIDHash(user.getServerIdHash())
                .userVerifiedKey(user.getUserSigningKey())
                .manuallyUnverified(true)
                .build(), false);
    }

    /**
     * Records the user's server id hash and signing key without accepting; reply stays false as in
     * every helper.
     */
    public static void sendPostponeMessage(final Context context, final SelrofenUserInterface user) {
        //Message is sent only locally
        sendMessage(context, user, new VideoVerificationMessage.Builder()
                .postponedIDHash(user.getServerIdHash())
                .userVerifiedKey(user.getUserSigningKey())
                .build(), false);
    }

    /**
     * Sends to the private chat with this user, and logs and drops the message when that convo
     * doesn't exist. user must be a SelrofenUser or the cast throws.
     */
    private static void sendMessage(final Context context, final SelrofenUserInterface user,
                                    final VideoVerificationMessage verificationMessage, final boolean sendToOtherUser) {
        // The cast needs a SelrofenUser; the id is that of the user's private chat.
        final String vGroupID = SelrofenConvo.getVGroupIDForUser((SelrofenUser) user, SelrofenConvo.RoomType.PRIVATE_CHAT);
        final SelrofenConvoInterface convo = SelrofenCore.coreContext.getConvoRepository().get(vGroupID);

        if (convo == null) {
            Timber.e("Unable to send verification message, convo is missing");
            return;
        }

        final ArrayList<SelrofenConvoUser> recipients = new ArrayList<>();
        // The own user is always a recipient; the other side is added only when sendToOtherUser is
        // true.
        recipients.add(convo.getSelfUser());

        if (sendToOtherUser)
            recipients.add(convo.getOneToOneUser());

        // Target users are all convo members even when only the own user receives it.
        UploadMessageService.sendVideoVerificationMessage(context, new UploadMessageParams.Builder()
                .setvGroupID(vGroupID)
                .setRecipients(recipients)
                .setTargetUsers(convo.getAllUsers())
                .build(), verificationMessage);
    }


}
