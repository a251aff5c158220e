// Stand-in for Google Play Games services (not served by any registry here): the activation hint,
// which holds the newest invitation that the player has not accepted yet.
package com.google.android.gms.games;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public final class GamesClient {
    private final GoogleSignInAccount account;

    GamesClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Bundle> getActivationHint() {
        List<Invitation> inbox = InvitationsClient.inbox(account.getId());
        if (inbox.isEmpty()) {
            return Tasks.forResult(null);
        }
        Bundle hint = new Bundle();
        hint.putParcelable(Multiplayer.EXTRA_INVITATION, inbox.get(inbox.size() - 1));
        return Tasks.forResult(hint);
    }
}
