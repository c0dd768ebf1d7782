// Stand-in for Forge's OnDatapackSyncEvent: data sent to one joining player, or to every player
// (null) after a reload.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.bus.EventBus;

import org.jspecify.annotations.Nullable;

public final class OnDatapackSyncEvent {
    public static final EventBus<OnDatapackSyncEvent> BUS = new EventBus<>();

    private final @Nullable ServerPlayer player;

    public OnDatapackSyncEvent(@Nullable ServerPlayer player) {
        this.player = player;
    }

    public @Nullable ServerPlayer getPlayer() {
        return player;
    }
}
