// Stand-in for Google Play Games services (not served by any registry here, and its servers can't
// be reached): the clients of the signed-in player. What the servers keep (rooms, invitations,
// scores, achievements) is kept in this process, so that two activities play as two devices.
package com.google.android.gms.games;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "players";

    private Games() {
    }

    public static RealTimeMultiplayerClient getRealTimeMultiplayerClient(Context context, GoogleSignInAccount account) {
        return new RealTimeMultiplayerClient(context, account);
    }

    public static InvitationsClient getInvitationsClient(Context context, GoogleSignInAccount account) {
        return new InvitationsClient(account);
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient(account);
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(account);
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(account);
    }

    /** Play Games calls the app's callbacks on its main thread. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
