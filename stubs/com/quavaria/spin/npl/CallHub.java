// Stand-in for the maker's call hub server, the far end of the "npl" calling transport: the
// server replacement registers one with NplHubs.register(callHost, new CallHub(callHost)) for
// each call host address it hands out. It keeps the calls (rooms, by event id) and their members,
// answers the join (ConnectionRequest), tells each member who is in the call (UserList), relays
// published streams as subscribe commands, mute / hold / invite state and the end of the call,
// and sends a member away when the same user joins from another device. Signalling only: no media.
package com.quavaria.spin.npl;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.quavaria.spin.api.popcorn.protocol.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CallHub implements NplHub {

    /**
     * The user id that stands for every member in a host command.
     */
    private static final String ALL = "all";

    private final String address;

    /**
     * Calls by event id; every access holds the hub's lock.
     */
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<NplLink, Member> members = new HashMap<>();

    private static final class Room {
        final String eventId;
        final Map<String, Member> members = new LinkedHashMap<>();

        Room(String eventId) {
            this.eventId = eventId;
        }
    }

    private static final class Member {
        final NplLink link;
        final Room room;
        final String userId;
        final ByteString encryptedUserName;
        final boolean host;
        boolean audioMuted = false;
        boolean videoMuted = true;
        boolean audioMutedByHost;
        boolean videoMutedByHost;
        boolean onHold;
        /**
         * Published streams: id to type.
         */
        final Map<String, Protocol.StreamType> streams = new LinkedHashMap<>();

        Member(NplLink link, Room room, String userId, ByteString encryptedUserName, boolean host) {
            this.link = link;
            this.room = room;
            this.userId = userId;
            this.encryptedUserName = encryptedUserName;
            this.host = host;
        }
    }

    /**
     * @param address the call host address this hub is reached at ("host:port"), told to members
     *                as the media hub address
     */
    public CallHub(String address) {
        this.address = address;
    }

    /**
     * The user ids in the call with this event id, in the order they joined.
     */
    public synchronized List<String> getMembers(String eventId) {
        Room room = rooms.get(eventId);
        return room == null ? new ArrayList<>() : new ArrayList<>(room.members.keySet());
    }

    /**
     * What the hub knows of a member's media: "audio" and "video" for each published stream of
     * that type the member has not muted, "hold" while on hold (empty: not in the call).
     */
    public synchronized List<String> getMedia(String eventId, String userId) {
        List<String> media = new ArrayList<>();
        Room room = rooms.get(eventId);
        Member member = room == null ? null : room.members.get(userId);
        if (member == null) {
            return media;
        }
        if (!member.audioMuted && member.streams.containsValue(Protocol.StreamType.AUDIO)) {
            media.add("audio");
        }
        if (!member.videoMuted && member.streams.containsValue(Protocol.StreamType.VIDEO)) {
            media.add("video");
        }
        if (member.onHold) {
            media.add("hold");
        }
        return media;
    }

    @Override
    public boolean onConnect(NplLink link) {
        return true;
    }

    @Override
    public synchronized void onPacket(NplLink link, int channel, int packetId, byte[] data) {
        Protocol.MessageType type = Protocol.MessageType.forNumber(packetId);
        if (type == null) {
            return;
        }
        try {
            if (type == Protocol.MessageType.CONNECTION_REQUEST) {
                join(link, Protocol.ConnectionRequest.parseFrom(data));
                return;
            }
            Member member = members.get(link);
            if (member == null) {
                Timber.w("Call hub: %s from a device that has not joined", type);
                return;
            }
            switch (type) {
                case AV_STREAM_PUBLISHED:
                    streamPublished(member, Protocol.StreamPublished.parseFrom(data));
                    break;
                case AV_STREAM_UNPUBLISHED:
                    streamUnpublished(member, Protocol.StreamUnpublished.parseFrom(data));
                    break;
                case HOST_COMMAND:
                    hostCommand(member, Protocol.HostCommand.parseFrom(data));
                    break;
                case USER_ON_HOLD:
                    member.onHold = Protocol.UserOnHold.parseFrom(data).getOnHold();
                    sendToRoom(member.room, null, Protocol.MessageType.USER_STATUS,
                            userList(status(member).setOnHold(member.onHold)));
                    break;
                case ADD_TO_CALL_NOTIFICATION:
                    sendToRoom(member.room, member, Protocol.MessageType.ADD_TO_CALL_NOTIFICATION,
                            Protocol.AddToCallNotification.parseFrom(data).toByteArray());
                    break;
                case CONNECTION_STATUS_REQUEST:
                    connectionStatus(member);
                    break;
                case END_CALL:
                    endCall(member);
                    break;
                default:
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            Timber.e(e, "Call hub: unreadable %s packet", type);
        }
    }

    @Override
    public synchronized void onClose(NplLink link) {
        Member member = members.remove(link);
        if (member == null) {
            return;
        }
        Room room = member.room;
        if (room.members.get(member.userId) == member) {
            room.members.remove(member.userId);
            sendToRoom(room, null, Protocol.MessageType.USER_STATUS,
                    userList(Protocol.UserStatus.newBuilder()
                            .setAction(Protocol.UserStatus.Action.LEAVE)
                            .setUserid(member.userId)));
        }
        if (room.members.isEmpty()) {
            rooms.remove(room.eventId);
        }
    }

    // ---------------------------------------------------------------- join

    private void join(NplLink link, Protocol.ConnectionRequest request) {
        String eventId = request.getEventId();
        String userId = request.hasUserid() ? request.getUserid() : link.getUserId();
        if (eventId.isEmpty() || userId == null || userId.isEmpty()) {
            link.deliver(Protocol.MessageType.CONNECTION_RESPONSE.getNumber(), Protocol.ConnectionResponse.newBuilder()
                    .setAnswer(Protocol.ConnectionResponse.Answer.REJECTED)
                    .setError(eventId.isEmpty() ? "eventId_mismatch" : "")
                    .build().toByteArray());
            return;
        }

        Room room = rooms.get(eventId);
        if (room == null) {
            room = new Room(eventId);
            rooms.put(eventId, room);
        }

        // The same user joining again (another device) sends the earlier device away.
        Member earlier = room.members.remove(userId);
        if (earlier != null) {
            members.remove(earlier.link);
            earlier.link.deliver(Protocol.MessageType.BYE_CLIENT.getNumber(), Protocol.ByeMessage.newBuilder()
                    .setReason(Protocol.ByeReason.BYE_NEW_DEVICE_JOINED)
                    .build().toByteArray());
            sendToRoom(room, null, Protocol.MessageType.USER_STATUS,
                    userList(Protocol.UserStatus.newBuilder()
                            .setAction(Protocol.UserStatus.Action.LEAVE)
                            .setUserid(userId)));
        }

        Member member = new Member(link, room, userId, request.getEncryptedUserName(), request.getMeetingHost());
        members.put(link, member);

        link.deliver(Protocol.MessageType.CONNECTION_RESPONSE.getNumber(), Protocol.ConnectionResponse.newBuilder()
                .setAnswer(Protocol.ConnectionResponse.Answer.ACCEPTED)
                .setHubAddr(address)
                .build().toByteArray());

        // The new member first hears of itself, then of everybody already there and their streams.
        Protocol.UserList.Builder joined = Protocol.UserList.newBuilder().addSessions(join(member));
        for (Member other : room.members.values()) {
            joined.addSessions(join(other));
        }
        send(member, Protocol.MessageType.USER_STATUS, joined.build().toByteArray());
        for (Member other : room.members.values()) {
            for (Map.Entry<String, Protocol.StreamType> stream : other.streams.entrySet()) {
                send(member, Protocol.MessageType.AV_SUBSCRIBE_COMMAND, subscribe(other, stream.getKey(), stream.getValue()));
            }
        }

        // Everybody already there hears of the new member.
        sendToRoom(room, null, Protocol.MessageType.USER_STATUS, userList(join(member)));
        room.members.put(userId, member);
    }

    private Protocol.UserStatus.Builder join(Member member) {
        return Protocol.UserStatus.newBuilder()
                .setAction(Protocol.UserStatus.Action.JOIN)
                .setUserid(member.userId)
                .setEncryptedUserName(member.encryptedUserName)
                .setMeetingHost(member.host)
                .setAllowedToPublish(true)
                .setAudioMuted(member.audioMuted)
                .setVideoMuted(member.videoMuted)
                .setOnHold(member.onHold);
    }

    private Protocol.UserStatus.Builder status(Member member) {
        return Protocol.UserStatus.newBuilder()
                .setAction(Protocol.UserStatus.Action.STATUS)
                .setUserid(member.userId);
    }

    // ---------------------------------------------------------------- streams

    private void streamPublished(Member member, Protocol.StreamPublished published) {
        member.streams.put(published.getStreamId(), published.getType());
        byte[] command = subscribe(member, published.getStreamId(), published.getType());
        for (Member other : member.room.members.values()) {
            if (other != member) {
                send(other, Protocol.MessageType.AV_SUBSCRIBE_COMMAND, command);
            }
        }
    }

    private void streamUnpublished(Member member, Protocol.StreamUnpublished unpublished) {
        member.streams.remove(unpublished.getStreamId());
        sendToRoom(member.room, member, Protocol.MessageType.AV_UNSUBSCRIBE_COMMAND,
                Protocol.UnsubscribeCommand.newBuilder().setStreamId(unpublished.getStreamId()).build().toByteArray());
    }

    private static byte[] subscribe(Member owner, String streamId, Protocol.StreamType type) {
        return Protocol.SubscribeCommand.newBuilder()
                .setUserId(owner.userId)
                .setStreamId(streamId)
                .setType(type)
                .build().toByteArray();
    }

    // ---------------------------------------------------------------- mute, hold, status

    /**
     * A member's command about itself changes its own mute state; about another member or "all",
     * it is a host's force mute (or unmute). Every member hears the new state.
     */
    private void hostCommand(Member sender, Protocol.HostCommand command) {
        String target = command.getUserid();
        boolean mute = command.getCommand() == Protocol.HostCommandId.MUTE_AUDIO
                || command.getCommand() == Protocol.HostCommandId.MUTE_VIDEO;
        boolean audio = command.getCommand() == Protocol.HostCommandId.MUTE_AUDIO
                || command.getCommand() == Protocol.HostCommandId.UNMUTE_AUDIO;
        Room room = sender.room;

        if (target.equals(sender.userId)) {
            Protocol.UserStatus.Builder status = status(sender);
            if (audio) {
                sender.audioMuted = mute;
                sender.audioMutedByHost = false;
                status.setAudioMuted(mute);
            } else {
                sender.videoMuted = mute;
                sender.videoMutedByHost = false;
                status.setVideoMuted(mute);
            }
            sendToRoom(room, null, Protocol.MessageType.USER_STATUS, userList(status));
            return;
        }

        if (!sender.host) {
            Timber.w("Call hub: %s is not the host, ignoring its command for %s", sender.userId, target);
            return;
        }

        if (ALL.equals(target)) {
            for (Member member : room.members.values()) {
                if (member != sender) {
                    setForced(member, audio, mute);
                }
            }
            Protocol.UserStatus.Builder status = Protocol.UserStatus.newBuilder()
                    .setAction(Protocol.UserStatus.Action.STATUS)
                    .setUserid(ALL);
            if (audio) {
                status.setAudioMutedByHost(mute);
            } else {
                status.setVideoMutedByHost(mute);
            }
            sendToRoom(room, null, Protocol.MessageType.USER_STATUS, userList(status));
            return;
        }

        Member member = room.members.get(target);
        if (member == null) {
            return;
        }
        setForced(member, audio, mute);
        Protocol.UserStatus.Builder status = status(member);
        if (audio) {
            status.setAudioMuted(member.audioMuted).setAudioMutedByHost(mute);
        } else {
            status.setVideoMuted(member.videoMuted).setVideoMutedByHost(mute);
        }
        sendToRoom(room, null, Protocol.MessageType.USER_STATUS, userList(status));
    }

    private static void setForced(Member member, boolean audio, boolean mute) {
        if (audio) {
            member.audioMutedByHost = mute;
            if (mute) {
                member.audioMuted = true;
            }
        } else {
            member.videoMutedByHost = mute;
            if (mute) {
                member.videoMuted = true;
            }
        }
    }

    /**
     * Every member's connection counts as full strength (4 bars up and down).
     */
    private void connectionStatus(Member member) {
        Protocol.ConnectionStatus.Builder status = Protocol.ConnectionStatus.newBuilder();
        for (Member other : member.room.members.values()) {
            String prefix = other.userId.length() > 6 ? other.userId.substring(0, 6) : other.userId;
            status.addUsers(Protocol.ConnectionStatus.UserConnectionStatus.newBuilder()
                    .setUserid(prefix)
                    .setUpBars(Protocol.ConnectionStatus.Bars.BARS_4)
                    .setDownBars(Protocol.ConnectionStatus.Bars.BARS_4));
        }
        send(member, Protocol.MessageType.CONNECTION_STATUS, status.build().toByteArray());
    }

    /**
     * The call ends for everybody: the others are told, and each closes its own connection.
     */
    private void endCall(Member member) {
        byte[] endCall = Protocol.EndCall.newBuilder().build().toByteArray();
        sendToRoom(member.room, member, Protocol.MessageType.END_CALL, endCall);
    }

    // ---------------------------------------------------------------- sending

    private static byte[] userList(Protocol.UserStatus.Builder status) {
        return Protocol.UserList.newBuilder().addSessions(status).build().toByteArray();
    }

    private static void send(Member member, Protocol.MessageType type, byte[] data) {
        member.link.deliver(type.getNumber(), data);
    }

    /**
     * Sends to every member of the room but {@code except} (null: to all).
     */
    private static void sendToRoom(Room room, Member except, Protocol.MessageType type, byte[] data) {
        for (Member member : room.members.values()) {
            if (member != except) {
                send(member, type, data);
            }
        }
    }
}
