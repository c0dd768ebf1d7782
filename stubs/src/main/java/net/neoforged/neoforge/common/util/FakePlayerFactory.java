// Stand-in for NeoForge's FakePlayerFactory: the shared fake player "[Minecraft]", one per level.
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    /**
     * Entries go only when a level is garbage-collected; NeoForge drops them on level unload
     * through unloadLevel.
     */
    private static final Map<ServerLevel, FakePlayer> PLAYERS = new WeakHashMap<>();

    private FakePlayerFactory() {
    }

    public static synchronized FakePlayer getMinecraft(ServerLevel level) {
        return PLAYERS.computeIfAbsent(level,
                l -> new FakePlayer(l, "[Minecraft]", UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77")));
    }
}
