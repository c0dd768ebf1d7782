// Stand-in for Minecraft's ServerLevel: a level on the server, with its saved data, scheduled
// ticks, and the particles and sounds sent from it (recorded, nothing is played).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final DimensionDataStorage dataStorage;
    private final Map<Long, Map<Block, Long>> scheduled = new HashMap<>();
    /** What was sent to players: particles and sounds, one line each. */
    public final List<String> sent = new ArrayList<>();
    /** Told what changes here: the connection of a world's client (the integrated server's level). */
    public @Nullable Watcher watcher;

    public interface Watcher {
        void blockChanged(BlockPos pos, BlockState state);

        /** At the end of each server tick. */
        void tickEnd(ServerLevel level);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(false);
        this.server = server;
        this.dimension = dimension;
        this.dataStorage = dataStorage;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The next id of the shared entity counter, as a new entity would take it. */
    public int getNextEntityId() {
        return Entity.ENTITY_COUNTER.incrementAndGet();
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduled.computeIfAbsent(pos.asLong(), k -> new HashMap<>()).put(block, gameTime + delay);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        sent.add("particle " + particle + " x" + count);
        return count;
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        sent.add("sound " + sound.location());
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState before, BlockState after) {
        if (watcher != null) watcher.blockChanged(pos, after);
    }

    /** One game tick: the time, the entities. */
    public void tick() {
        gameTime++;
        for (Entity e : allEntities()) e.tick();
    }
}
