// Stand-in for Minecraft's GameType: the game modes.
package net.minecraft.world.level;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static @Nullable GameType byName(String name) {
        for (GameType t : values()) if (t.getName().equals(name)) return t;
        // An unknown name gives null here; the game's byName falls back to survival.
        return null;
    }
}
