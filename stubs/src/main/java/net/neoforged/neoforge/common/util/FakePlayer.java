// Stand-in for NeoForge's FakePlayer: a server player no one plays.
package net.neoforged.neoforge.common.util;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    /**
     * Takes a name and a UUID here; NeoForge's FakePlayer takes a ServerLevel and a GameProfile.
     */
    protected FakePlayer(ServerLevel level, String name, UUID uuid) {
        super(level.getServer(), level, name, uuid);
    }
}
