// Stand-in for Google Play Games' Achievements API: unlocked achievements kept in memory for the process.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Achievements {
    public static class LoadAchievementsResult {
        private final AchievementBuffer buffer;

        LoadAchievementsResult(AchievementBuffer buffer) {
            this.buffer = buffer;
        }

        public AchievementBuffer getAchievements() {
            return buffer;
        }

        public void release() {
            buffer.close();
        }
    }

    private static final Set<String> unlocked = new LinkedHashSet<>();

    /**
     * Ignores the client and keeps ids only for this process, while Play Games stores unlocks on
     * its servers.
     */
    public void unlock(GoogleApiClient client, String id) {
        synchronized (unlocked) {
            unlocked.add(id);
        }
    }

    /**
     * Lists only unlocked ids, while Play Games also returns locked ones.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        List<Achievement> list = new ArrayList<>();
        synchronized (unlocked) {
            for (String id : unlocked) list.add(new Achievement(id, Achievement.STATE_UNLOCKED));
        }
        return new PendingResult<>(new LoadAchievementsResult(new AchievementBuffer(list)));
    }

    // The achievements screen: the unlocked ids ride along as an extra.
    public Intent getAchievementsIntent(GoogleApiClient client) {
        synchronized (unlocked) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")
                    .putExtra("unlocked", new ArrayList<>(unlocked));
        }
    }
}
