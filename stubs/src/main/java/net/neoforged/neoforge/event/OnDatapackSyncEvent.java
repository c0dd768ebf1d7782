// Stand-in for NeoForge's OnDatapackSyncEvent: data sent to one joining player, or to every player
// (null) after a reload.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

public final class OnDatapackSyncEvent extends Event {
    private final @Nullable ServerPlayer player;

    /**
     * NeoForge's event also carries the PlayerList and offers getRelevantPlayers; this stub has
     * neither.
     */
    public OnDatapackSyncEvent(@Nullable ServerPlayer player) {
        this.player = player;
    }

    public @Nullable ServerPlayer getPlayer() {
        return player;
    }
}
