// Stand-in for Google Play Games services (not served by any registry here): a real-time room.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface Room {
    String getRoomId();

    ArrayList<String> getParticipantIds();

    ArrayList<Participant> getParticipants();

    /** The participant id of the given player in this room, or null. */
    String getParticipantId(String playerId);
}
