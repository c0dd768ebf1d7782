// Stand-in for Minecraft's ClientPacketListener: the player's link to the integrated server. A
// command typed in chat runs there as the player. What changes on the server comes back into the
// client level, handed to the client thread (nothing goes over a network): each block change as it
// happens, and at the end of each server tick its display entities, new, moved, with changed synced
// values, or gone. A display's copy gets its synced values as the game's client does, each firing
// onSyncedDataUpdated.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClientPacketListener implements ServerLevel.Watcher {
    /** A display as last sent: its client copy, where it was and its synced values. */
    private record Sent(Display copy, Vec3 at, Map<EntityDataAccessor<?>, Object> values) {
    }

    private final IntegratedServer server;
    private final ServerPlayer player;
    private final ClientLevel level;
    /** By the server display's id; read and written on the server thread only. */
    private final Map<Integer, Sent> sent = new HashMap<>();

    public ClientPacketListener(IntegratedServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        ServerLevel overworld = server.overworld();
        level = server.submit(() -> {
            overworld.watcher = this;
            return new ClientLevel(overworld.blocks());
        }).join();
    }

    public ClientLevel getLevel() {
        return level;
    }

    public void sendCommand(String command) {
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
    }

    /** The player breaks the block on the server, as the game does it. */
    public void destroyBlock(BlockPos pos) {
        BlockPos at = pos.immutable();
        server.execute(() -> player.gameMode.destroyBlock(at));
    }

    @Override
    public void blockChanged(BlockPos pos, BlockState state) {
        Minecraft.getInstance().execute(() -> level.getChunkAt(pos).setBlockState(pos, state, Block.UPDATE_ALL));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void tickEnd(ServerLevel from) {
        Set<Integer> seen = new HashSet<>();
        for (Entity e : from.allEntities()) {
            if (!(e instanceof Display d)) continue;
            seen.add(d.getId());
            Sent last = sent.get(d.getId());
            Vec3 at = d.position();
            Map<EntityDataAccessor<?>, Object> values = d.getEntityData().values();
            List<EntityDataAccessor<?>> changed = new ArrayList<>();
            for (Map.Entry<EntityDataAccessor<?>, Object> v : values.entrySet()) {
                // A new display sends every synced value, defaults included, so each one fires
                // onSyncedDataUpdated on the copy; the game's server pairs a new entity with its
                // non-default values only.
                if (last == null || !Objects.equals(last.values().get(v.getKey()), v.getValue())) changed.add(v.getKey());
            }
            changed.sort(Comparator.comparingInt(EntityDataAccessor::id));
            if (last != null && changed.isEmpty() && last.at().equals(at)) continue;
            Display copy = last != null ? last.copy()
                    : d instanceof Display.BlockDisplay ? new Display.BlockDisplay(d.getType(), level) : new Display.ItemDisplay(d.getType(), level);
            boolean fresh = last == null;
            sent.put(d.getId(), new Sent(copy, at, values));
            Minecraft.getInstance().execute(() -> {
                // The copy jumps straight to the server position; the game's client eases a
                // display there over its teleport duration.
                copy.setPos(at.x, at.y, at.z);
                if (fresh) level.addFreshEntity(copy);
                for (EntityDataAccessor<?> key : changed) copy.sync((EntityDataAccessor<Object>) key, values.get(key));
            });
        }
        for (Integer id : List.copyOf(sent.keySet())) {
            if (seen.contains(id)) continue;
            Display copy = sent.remove(id).copy();
            Minecraft.getInstance().execute(copy::discard);
        }
    }
}
