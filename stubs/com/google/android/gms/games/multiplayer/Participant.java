// Stand-in for Google Play Games services (not served by any registry here): one player in a room.
package com.google.android.gms.games.multiplayer;

public interface Participant {
    String getParticipantId();

    String getDisplayName();
}
