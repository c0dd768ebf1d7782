// Stand-in for Minecraft's ServerStatsCounter: a player's statistics.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public final class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /**
     * The sum wraps on overflow, while Minecraft's counter caps the total at Integer.MAX_VALUE.
     */
    public void increment(Stat<?> stat, int by) {
        values.merge(stat, by, Integer::sum);
    }
}
