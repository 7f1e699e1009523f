// Stand-in for Google Play Games' Leaderboards API: the best score per leaderboard kept in memory for the process.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    private static final Map<String, Long> best = new HashMap<>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        synchronized (best) {
            Long old = best.get(leaderboardId);
            if (old == null || score > old) best.put(leaderboardId, score);
        }
    }

    // The leaderboards screen: each leaderboard's best score rides along as a long extra named by its id.
    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        synchronized (best) {
            for (Map.Entry<String, Long> e : best.entrySet()) intent.putExtra(e.getKey(), e.getValue().longValue());
        }
        return intent;
    }
}
