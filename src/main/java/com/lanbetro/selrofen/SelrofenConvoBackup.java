/*
 * Holds one conversation's settings for backup as a plain mutable bean: conversation kind, member
 * list, vgroupid, ttl, bor, title, purpose, masters, meeting id and key, and an opaque
 * private-properties payload. The kind comes in as an int and goes out through getType as the
 * enum's ordinal, so the codes 0, 1 and 2 round-trip unchanged. Arrays are stored and returned as
 * the same references, with no copying.
 */
package com.lanbetro.selrofen;

public class SelrofenConvoBackup {
    /**
     * Conversation kinds, each with the int code it is built from; the codes 0, 1 and 2 follow the
     * declaration order, so value and ordinal agree.
     */
    public static enum SelrofenConvoInfoType {
        PRIVATE_CHAT(0),
        SECURE_ROOM(1),
        GROUP_CONVERSATION(2);

        int value;

        SelrofenConvoInfoType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        /**
         * Maps a room type to a backup kind: SECURE_ROOM and GROUP_CONVERSATION map to their
         * namesakes, and every other room type falls to PRIVATE_CHAT.
         */
        public static SelrofenConvoInfoType fromRoomType(SelrofenConvo.RoomType roomType) {
            switch (roomType) {
                case SECURE_ROOM:
                    return SECURE_ROOM;
                case GROUP_CONVERSATION:
                    return GROUP_CONVERSATION;
                default:
                    return PRIVATE_CHAT;
            }
        }
    }

    private SelrofenConvoInfoType type;
    private SelrofenConvoMember[] membership;
    private String vgroupid;
    private long ttl;
    private long bor;
    private String title;
    private String purpose;
    private String[] masters;
    private String meetingId;
    private byte[] meetingKey;
    private byte[] privatePropertiesPayload;

    /**
     * Shorter form for conversations without a meeting: meetingId becomes the empty string and
     * meetingKey becomes null.
     */
    public SelrofenConvoBackup(int type, SelrofenConvoMember[] membership, String vgroupid, long ttl, long bor, String title, String purpose, String[] masters, byte[] privateProperties) {
        this(type, membership, vgroupid, ttl, bor, title, purpose, masters, "", null, privateProperties);
    }

    public SelrofenConvoBackup(int type,
            SelrofenConvoMember[] membership, String vgroupid, long ttl, long bor, String title, String purpose,
            String[] masters, String meetingId, byte[] meetingKey, byte[] privateProperties) {
        // Translates the int code to the enum by hand, so 0, 1 and 2 select PRIVATE_CHAT,
        // SECURE_ROOM and GROUP_CONVERSATION.
        if (type == 0) {
            this.type = SelrofenConvoInfoType.PRIVATE_CHAT;
        } else if (type == 1) {
            this.type = SelrofenConvoInfoType.SECURE_ROOM;
        } else if (type == 2) {
            this.type = SelrofenConvoInfoType.GROUP_CONVERSATION;
        }
        this.membership = membership;
        this.vgroupid = vgroupid;
        this.ttl = ttl;
        this.bor = bor;
        this.title = title;
        this.purpose = purpose;
        this.masters = masters;
        this.meetingId = meetingId;
        this.meetingKey = meetingKey;
        this.privatePropertiesPayload = privateProperties;
    }

    /**
     * Returns the ordinal, which matches the code given to the constructor; for example,
     * SECURE_ROOM gives 1.
     */
    public int getType() {
        return this.type.ordinal();
    }

    public SelrofenConvoMember[] getMembership() {
        return this.membership;
    }

    public String getVgroupid() {
        return this.vgroupid;
    }

    public long getTtl() {
        return this.ttl;
    }

    public long getBOR() {
        return this.bor;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPurpose() {
        return this.purpose;
    }

    public String[] getMasters() {
        return this.masters;
    }

    public void setType(SelrofenConvoInfoType type) {
        this.type = type;
    }

    public void setMembership(SelrofenConvoMember[] membership) {
        this.membership = membership;
    }

    public void setVgroupid(String vgroupid) {
        this.vgroupid = vgroupid;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public void setBOR(long bor) {
        this.bor = bor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setMasters(String[] masters) {
        this.masters = masters;
    }

    public String getMeetingId() {
        return this.meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public byte[] getMeetingKey() {
        return this.meetingKey;
    }

    public void setMeetingKey(byte[] meetingKey) {
        this.meetingKey = meetingKey;
    }

    public byte[] getPrivatePropertiesPayload() {
        return this.privatePropertiesPayload;
    }

    public void setPrivatePropertiesPayload(byte[] privateProperties) {
        this.privatePropertiesPayload = privateProperties;
    }

    @Override
    public String toString() {
        // Leaves out membership, masters, meetingKey and the private-properties payload, so only
        // the type name and scalar fields appear.
        return "SelrofenConvoBackup{" +
                "type=" + type +
                ", vgroupid='" + vgroupid + '\'' +
                ", ttl=" + ttl +
                ", bor=" + bor +
                ", title='" + title + '\'' +
                ", purpose='" + purpose + '\'' +
                ", meetingId='" + meetingId + '\'' +
                '}';
    }
}
