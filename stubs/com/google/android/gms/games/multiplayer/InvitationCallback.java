// Stand-in for Google Play Games services (not served by any registry here): told of each
// invitation that reaches the signed-in player.
package com.google.android.gms.games.multiplayer;

public abstract class InvitationCallback {
    public abstract void onInvitationReceived(Invitation invitation);

    public abstract void onInvitationRemoved(String invitationId);
}
