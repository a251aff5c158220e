// Stand-in for Google Play Games services (not served by any registry here): how a device creates
// or joins a room, and the listeners that its room events go to.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;
import java.util.List;

public final class RoomConfig {
    private final Builder builder;

    private RoomConfig(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder(RoomUpdateCallback callback) {
        return new Builder(callback);
    }

    /**
     * exclusiveBitMask is ignored here and never stored in the bundle. Play Games puts it in the
     * auto-match criteria alongside the player counts.
     */
    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        return criteria;
    }

    public RoomUpdateCallback getRoomUpdateCallback() {
        return builder.roomUpdateCallback;
    }

    public RoomStatusUpdateCallback getRoomStatusUpdateCallback() {
        return builder.roomStatusUpdateCallback;
    }

    public OnRealTimeMessageReceivedListener getOnMessageReceivedListener() {
        return builder.messageReceivedListener;
    }

    public Bundle getAutoMatchCriteria() {
        return builder.autoMatchCriteria;
    }

    public List<String> getInvitedPlayerIds() {
        return builder.invitedPlayerIds;
    }

    public String getInvitationId() {
        return builder.invitationId;
    }

    public static final class Builder {
        private final RoomUpdateCallback roomUpdateCallback;
        private RoomStatusUpdateCallback roomStatusUpdateCallback;
        private OnRealTimeMessageReceivedListener messageReceivedListener;
        private Bundle autoMatchCriteria;
        private final List<String> invitedPlayerIds = new ArrayList<>();
        private String invitationId;

        private Builder(RoomUpdateCallback callback) {
            this.roomUpdateCallback = callback;
        }

        public Builder setRoomStatusUpdateCallback(RoomStatusUpdateCallback callback) {
            this.roomStatusUpdateCallback = callback;
            return this;
        }

        public Builder setOnMessageReceivedListener(OnRealTimeMessageReceivedListener listener) {
            this.messageReceivedListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            this.autoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            invitedPlayerIds.addAll(playerIds);
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            this.invitationId = invitationId;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
