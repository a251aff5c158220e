// Stand-in for Google Play Games services (not served by any registry here): an invitation to a
// real-time room.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
    String getInvitationId();

    Participant getInviter();
}
