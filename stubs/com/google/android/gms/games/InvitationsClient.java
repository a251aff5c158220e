// Stand-in for Google Play Games services (not served by any registry here): each player's inbox of
// invitations not yet accepted, and the callback that hears of new ones. The inbox screen is the
// host's: its intent lists the invitations, and it answers with the one picked.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InvitationsClient {
    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_INVITATIONS";
    public static final String EXTRA_INVITATIONS = "invitations";

    private static final Map<String, List<Invitation>> inboxes = new HashMap<>();
    private static final Map<String, InvitationCallback> callbacks = new HashMap<>();

    private final GoogleSignInAccount account;

    InvitationsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getInvitationInboxIntent() {
        return Tasks.forResult(new Intent(ACTION_INBOX).putParcelableArrayListExtra(EXTRA_INVITATIONS, inbox(account.getId())));
    }

    public Task<Void> registerInvitationCallback(InvitationCallback callback) {
        synchronized (inboxes) {
            callbacks.put(account.getId(), callback);
        }
        return Tasks.forResult(null);
    }

    static ArrayList<Invitation> inbox(String playerId) {
        synchronized (inboxes) {
            return new ArrayList<>(inboxes.getOrDefault(playerId, new ArrayList<>()));
        }
    }

    static void deliver(String playerId, final Invitation invitation) {
        final InvitationCallback callback;
        synchronized (inboxes) {
            inboxes.computeIfAbsent(playerId, id -> new ArrayList<>()).add(invitation);
            callback = callbacks.get(playerId);
        }
        if (callback != null) {
            Games.post(() -> callback.onInvitationReceived(invitation));
        }
    }

    /** Takes the invitation out of every inbox once it is accepted or its room is gone. */
    static void remove(Invitation invitation) {
        synchronized (inboxes) {
            for (List<Invitation> inbox : inboxes.values()) {
                inbox.remove(invitation);
            }
        }
    }
}
