// Stand-in for Google Play Games services (not served by any registry here): keeps each player's
// best score per leaderboard; the leaderboard screen is the host's.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class LeaderboardsClient {
    public static final String ACTION_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
    /** The player's best score on that leaderboard; absent before the first submission. */
    public static final String EXTRA_SCORE = "score";

    private static final Map<String, Map<String, Long>> bestScores = new HashMap<>();

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (bestScores) {
            bestScores.computeIfAbsent(account.getId(), id -> new HashMap<>()).merge(leaderboardId, score, Math::max);
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent(ACTION_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        synchronized (bestScores) {
            Long best = bestScores.getOrDefault(account.getId(), new HashMap<>()).get(leaderboardId);
            if (best != null) {
                intent.putExtra(EXTRA_SCORE, best.longValue());
            }
        }
        return Tasks.forResult(intent);
    }
}
