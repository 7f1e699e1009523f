// Stand-in for Google Play Games' AchievementBuffer: the loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> items;

    AchievementBuffer(List<Achievement> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public Iterator<Achievement> iterator() {
        return items.iterator();
    }

    public void close() {
        items.clear();
    }
}
