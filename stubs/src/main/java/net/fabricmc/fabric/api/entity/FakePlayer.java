// Stand-in for Fabric API's FakePlayer: a server player no one plays, one per level.
package net.fabricmc.fabric.api.entity;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Overrides nothing, so it ticks like any ServerPlayer; Fabric API's FakePlayer overrides tick to
 * do nothing.
 */
public class FakePlayer extends ServerPlayer {
    private static final Map<ServerLevel, FakePlayer> PLAYERS = new WeakHashMap<>();

    protected FakePlayer(ServerLevel level) {
        super(level.getServer(), level, "[Minecraft]", UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"));
    }

    public static synchronized FakePlayer get(ServerLevel level) {
        return PLAYERS.computeIfAbsent(level, FakePlayer::new);
    }
}
