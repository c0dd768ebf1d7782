// Stand-in for Minecraft's GameRules: the rules' values, by rule; a rule never set holds its default.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jspecify.annotations.Nullable;

public final class GameRules {
    public static final GameRule<Boolean> BLOCK_DROPS = new GameRule<>("block_drops", true);
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    public GameRules(FeatureFlagSet features) {
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    /**
     * The server argument is ignored, so no change callback runs, unlike Minecraft, which notifies
     * the server.
     */
    public <T> void set(GameRule<T> rule, T value, @Nullable MinecraftServer server) {
        values.put(rule, value);
    }
}
