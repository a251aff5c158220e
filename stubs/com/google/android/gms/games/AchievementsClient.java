// Stand-in for Google Play Games services (not served by any registry here): keeps each player's
// unlocked achievements; the achievements screen is the host's.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps unlocks only in this process, by account ID, and the intent just lists them; real Play
 * Games records them on its servers.
 */
public final class AchievementsClient {
    public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String EXTRA_UNLOCKED = "unlocked";

    private static final Map<String, Set<String>> unlocked = new HashMap<>();

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public void unlock(String achievementId) {
        synchronized (unlocked) {
            unlocked.computeIfAbsent(account.getId(), id -> new TreeSet<>()).add(achievementId);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        ArrayList<String> list;
        synchronized (unlocked) {
            list = new ArrayList<>(unlocked.getOrDefault(account.getId(), new TreeSet<>()));
        }
        return Tasks.forResult(new Intent(ACTION_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_UNLOCKED, list));
    }
}
