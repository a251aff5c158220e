// Stand-in for Google Play Games services (not served by any registry here, and its servers can't
// be reached): real-time rooms kept in this process. Auto-match pairs two devices that asked for
// it; invitees get an Invitation and enter the room by joining it. Room events and messages reach
// each member's own listeners on the main thread, as Play Games sends them; a device without a
// network sends none. The waiting room and the player picker are the host's screens: their intents
// come from here.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RealTimeMultiplayerClient {
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
    public static final String ACTION_WAITING_ROOM = "com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM";
    public static final String EXTRA_ROOM_ID = "room_id";

    private static final Object lock = new Object();
    private static final Map<String, RoomImpl> rooms = new HashMap<>();
    private static final Map<String, InvitationImpl> invitations = new HashMap<>();
    private static RoomImpl autoMatching;
    private static int lastId;

    private final Context context;
    private final GoogleSignInAccount account;

    RealTimeMultiplayerClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    public Task<Void> create(final RoomConfig config) {
        final RoomImpl room;
        boolean matched = false;
        synchronized (lock) {
            // Only whether auto-match criteria are present is checked here; their minimum and
            // maximum player counts are never read, and a waiting room is completed by exactly one
            // more auto-matching device. Play Games, by contrast, matches players up to the counts
            // in the criteria.
            boolean autoMatch = config.getInvitedPlayerIds().isEmpty() && config.getAutoMatchCriteria() != null;
            if (autoMatch && autoMatching != null && autoMatching.memberOf(account.getId()) == null) {
                room = autoMatching;
                autoMatching = null;
                matched = true;
            } else {
                room = new RoomImpl("room" + (++lastId));
                rooms.put(room.id, room);
                if (autoMatch) {
                    autoMatching = room;
                }
            }
            room.add(account, config);
            for (String invitee : config.getInvitedPlayerIds()) {
                InvitationImpl invitation = new InvitationImpl("invitation" + (++lastId), room.id, room.memberOf(account.getId()));
                invitations.put(invitation.id, invitation);
                InvitationsClient.deliver(invitee, invitation);
            }
        }
        Games.post(() -> config.getRoomUpdateCallback().onRoomCreated(GamesCallbackStatusCodes.OK, room));
        if (matched) {
            connect(room);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> join(final RoomConfig config) {
        final RoomImpl room;
        synchronized (lock) {
            InvitationImpl invitation = invitations.remove(config.getInvitationId());
            room = invitation == null ? null : rooms.get(invitation.roomId);
            if (invitation != null) {
                InvitationsClient.remove(invitation);
            }
            if (room != null) {
                room.add(account, config);
            }
        }
        if (room == null) {
            Games.post(() -> config.getRoomUpdateCallback().onJoinedRoom(CommonStatusCodes.ERROR, null));
            return Tasks.forResult(null);
        }
        Games.post(() -> config.getRoomUpdateCallback().onJoinedRoom(GamesCallbackStatusCodes.OK, room));
        connect(room);
        return Tasks.forResult(null);
    }

    public Task<Void> leave(final RoomConfig config, final String roomId) {
        synchronized (lock) {
            RoomImpl room = rooms.get(roomId);
            Member leaver = room == null ? null : room.memberOf(account.getId());
            if (leaver != null) {
                room.members.remove(leaver);
                final List<String> left = Collections.singletonList(leaver.participantId);
                for (final Member member : room.members) {
                    final RoomStatusUpdateCallback status = member.config.getRoomStatusUpdateCallback();
                    if (status != null) {
                        Games.post(() -> status.onPeerLeft(room, left));
                    }
                }
                if (room.members.isEmpty()) {
                    rooms.remove(roomId);
                    if (autoMatching == room) {
                        autoMatching = null;
                    }
                    invitations.values().removeIf(invitation -> {
                        if (!invitation.roomId.equals(roomId)) {
                            return false;
                        }
                        InvitationsClient.remove(invitation);
                        return true;
                    });
                }
            }
        }
        Games.post(() -> config.getRoomUpdateCallback().onLeftRoom(GamesCallbackStatusCodes.OK, roomId));
        return Tasks.forResult(null);
    }

    /**
     * Hands a copy of the bytes to the recipient's message listener and yields the message's token;
     * fails with a network error while the device has no network.
     */
    public Task<Integer> sendReliableMessage(byte[] messageData, String roomId, final String recipientParticipantId,
                                             final ReliableMessageSentCallback callback) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
        }
        final int token;
        final Member recipient;
        synchronized (lock) {
            token = ++lastId;
            RoomImpl room = rooms.get(roomId);
            recipient = room == null ? null : room.participant(recipientParticipantId);
        }
        if (recipient != null) {
            final RealTimeMessage message = new RealTimeMessage(messageData.clone());
            final OnRealTimeMessageReceivedListener listener = recipient.config.getOnMessageReceivedListener();
            if (listener != null) {
                Games.post(() -> listener.onRealTimeMessageReceived(message));
            }
        }
        final int status = recipient != null ? GamesCallbackStatusCodes.OK : CommonStatusCodes.ERROR;
        if (callback != null) {
            Games.post(() -> callback.onRealTimeMessageSent(status, token, recipientParticipantId));
        }
        return Tasks.forResult(token);
    }

    public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers, boolean allowAutomatch) {
        // The intent carries no extras: minPlayers, maxPlayers and allowAutomatch are ignored. In
        // Play Games these arguments set what the player picker allows.
        return Tasks.forResult(new Intent(ACTION_SELECT_OPPONENTS));
    }

    public Task<Intent> getWaitingRoomIntent(Room room, int minParticipantsToStart) {
        // minParticipantsToStart is ignored and does not go into the intent. In Play Games the
        // waiting room uses it to decide when the game can start.
        return Tasks.forResult(new Intent(ACTION_WAITING_ROOM).putExtra(EXTRA_ROOM_ID, room.getRoomId()));
    }

    /** Every member hears that it is connected and that its peers are. */
    private static void connect(final RoomImpl room) {
        final ArrayList<Member> members;
        synchronized (lock) {
            members = new ArrayList<>(room.members);
        }
        for (final Member member : members) {
            final ArrayList<String> peers = new ArrayList<>();
            for (Member other : members) {
                if (other != member) {
                    peers.add(other.participantId);
                }
            }
            final RoomStatusUpdateCallback status = member.config.getRoomStatusUpdateCallback();
            Games.post(() -> {
                if (status != null) {
                    status.onConnectedToRoom(room);
                    status.onPeersConnected(room, peers);
                }
                member.config.getRoomUpdateCallback().onRoomConnected(GamesCallbackStatusCodes.OK, room);
            });
        }
    }

    private static final class Member implements Participant {
        final String playerId;
        final String participantId;
        final String displayName;
        final RoomConfig config;

        Member(String playerId, String participantId, String displayName, RoomConfig config) {
            this.playerId = playerId;
            this.participantId = participantId;
            this.displayName = displayName;
            this.config = config;
        }

        @Override
        public String getParticipantId() {
            return participantId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    private static final class RoomImpl implements Room {
        final String id;
        final ArrayList<Member> members = new ArrayList<>();
        private int joined;

        RoomImpl(String id) {
            this.id = id;
        }

        /** Participant ids are p1, p2, ... in the order the players entered. */
        void add(GoogleSignInAccount account, RoomConfig config) {
            members.add(new Member(account.getId(), "p" + (++joined), account.getDisplayName(), config));
        }

        Member memberOf(String playerId) {
            for (Member member : members) {
                if (member.playerId.equals(playerId)) {
                    return member;
                }
            }
            return null;
        }

        Member participant(String participantId) {
            for (Member member : members) {
                if (member.participantId.equals(participantId)) {
                    return member;
                }
            }
            return null;
        }

        @Override
        public String getRoomId() {
            return id;
        }

        @Override
        public ArrayList<String> getParticipantIds() {
            ArrayList<String> ids = new ArrayList<>();
            synchronized (lock) {
                for (Member member : members) {
                    ids.add(member.participantId);
                }
            }
            return ids;
        }

        @Override
        public ArrayList<Participant> getParticipants() {
            synchronized (lock) {
                return new ArrayList<Participant>(members);
            }
        }

        @Override
        public String getParticipantId(String playerId) {
            synchronized (lock) {
                Member member = memberOf(playerId);
                return member == null ? null : member.participantId;
            }
        }
    }

    private static final class InvitationImpl implements Invitation {
        final String id;
        final String roomId;
        final Participant inviter;

        InvitationImpl(String id, String roomId, Participant inviter) {
            this.id = id;
            this.roomId = roomId;
            this.inviter = inviter;
        }

        @Override
        public String getInvitationId() {
            return id;
        }

        @Override
        public Participant getInviter() {
            return inviter;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /** Only the id travels: the invitation itself stays with the server. */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
        }

        public static final Parcelable.Creator<InvitationImpl> CREATOR = new Parcelable.Creator<InvitationImpl>() {
            @Override
            public InvitationImpl createFromParcel(Parcel source) {
                // The parcel is resolved against the live invitation map, so once the invitation
                // has been joined or its room emptied, this gives null. A Play Games invitation
                // carries its own data in the parcel.
                String id = source.readString();
                synchronized (lock) {
                    return invitations.get(id);
                }
            }

            @Override
            public InvitationImpl[] newArray(int size) {
                return new InvitationImpl[size];
            }
        };
    }
}
