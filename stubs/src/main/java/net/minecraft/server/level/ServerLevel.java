// Stand-in for Minecraft's ServerLevel: a level on the server, with its saved data, scheduled
// ticks, its world border, and the particles and sounds sent from it (recorded, nothing is played).
// Loaded chunks: those within 10 chunks of a player in it, forced ones, and one asked for by getChunk
// until the end of the tick; with no player in it every chunk counts as loaded (a console's world).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {
    /** How many chunks around a player are loaded, each way. */
    private static final int VIEW_DISTANCE = 10;
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final SavedDataStorage dataStorage;
    private final Map<Long, Map<Block, Long>> scheduled = new HashMap<>();
    /**
     * This stub seeds the random for block ticks with 0 and keeps it apart from the level, so the
     * same scheduled ticks draw the same numbers on every run; Minecraft's ServerLevel passes the
     * level's own random to a block's tick.
     */
    private final RandomSource tickRandom = RandomSource.create(0);
    private final WorldBorder worldBorder = new WorldBorder();
    private final Set<Long> forcedChunks = new HashSet<>();
    private final Set<Long> askedChunks = new HashSet<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    /** What was sent to players: particles and sounds, one line each. */
    public final List<String> sent = new ArrayList<>();
    /** Told what changes here: the connection of a world's client (the integrated server's level). */
    public @Nullable Watcher watcher;

    public interface Watcher {
        void blockChanged(BlockPos pos, BlockState state);

        /** At the end of each server tick. */
        void tickEnd(ServerLevel level);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, SavedDataStorage dataStorage) {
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

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return server.getGlobalGameRules();
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** A change here must also lie within the world border. */
    @Override
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return super.mayInteract(entity, pos) && worldBorder.isWithinBounds(pos);
    }

    public BlockTicks getBlockTicks() {
        return new BlockTicks();
    }

    /** The block ticks scheduled in this level. */
    public final class BlockTicks {
        public boolean hasScheduledTick(BlockPos pos, Block block) {
            Map<Block, Long> at = scheduled.get(pos.asLong());
            return at != null && at.containsKey(block);
        }
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    private static long chunkKey(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** The chunk at chunk coordinates x z, loaded until the end of this tick if it was not. */
    public LevelChunk getChunk(int x, int z) {
        askedChunks.add(chunkKey(x, z));
        // This stub gives a new LevelChunk on every call, so two calls for the same chunk never
        // return the same object; Minecraft's getChunk returns the one chunk held in the chunk
        // cache.
        return new LevelChunk(this);
    }

    /** Keeps the chunk loaded, or lets it go; whether that changed anything. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        return forced ? forcedChunks.add(chunkKey(x, z)) : forcedChunks.remove(chunkKey(x, z));
    }

    /** The loaded chunks, by key: near the players (10 chunks each way), forced, or asked for this tick. */
    Set<Long> loadedChunks() {
        Set<Long> out = new HashSet<>(forcedChunks);
        out.addAll(askedChunks);
        for (ServerPlayer p : players()) {
            int cx = p.blockPosition().getX() >> 4;
            int cz = p.blockPosition().getZ() >> 4;
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++)
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) out.add(chunkKey(cx + dx, cz + dz));
        }
        return out;
    }

    private List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        if (!super.hasChunkAt(pos)) return false;
        long key = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
        if (forcedChunks.contains(key) || askedChunks.contains(key)) return true;
        List<ServerPlayer> players = players();
        if (players.isEmpty()) return true;
        for (ServerPlayer p : players) {
            if (Math.abs((p.blockPosition().getX() >> 4) - (pos.getX() >> 4)) <= VIEW_DISTANCE
                    && Math.abs((p.blockPosition().getZ() >> 4) - (pos.getZ() >> 4)) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** The next id of the shared entity counter, as a new entity would take it. */
    public int getNextEntityId() {
        return Entity.ENTITY_COUNTER.incrementAndGet();
    }

    /** Ticks the block there after the delay, unless one is already due for it. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduled.computeIfAbsent(pos.asLong(), k -> new HashMap<>()).putIfAbsent(block, gameTime + delay);
    }

    /** Runs the block ticks now due, each only if its block is still there. */
    private void runBlockTicks() {
        List<BlockPos> due = new ArrayList<>();
        List<Block> blocks = new ArrayList<>();
        for (Map.Entry<Long, Map<Block, Long>> at : scheduled.entrySet()) {
            for (Map.Entry<Block, Long> e : at.getValue().entrySet()) {
                if (e.getValue() > gameTime) continue;
                due.add(BlockPos.of(at.getKey()));
                blocks.add(e.getKey());
            }
        }
        for (int i = 0; i < due.size(); i++) {
            Map<Block, Long> at = scheduled.get(due.get(i).asLong());
            at.remove(blocks.get(i));
            if (at.isEmpty()) scheduled.remove(due.get(i).asLong());
        }
        for (int i = 0; i < due.size(); i++) {
            BlockState state = getBlockState(due.get(i));
            if (state.is(blocks.get(i))) blocks.get(i).tick(state, this, due.get(i), tickRandom);
        }
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        sent.add("particle " + particle + " x" + count);
        // This stub returns the count it was given; Minecraft's sendParticles returns how many
        // players the particles were sent to.
        return count;
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        // This stub records only the sound's location; the position, source, volume, pitch and the
        // excepted entity are ignored, whereas Minecraft sends the sound to the players near the
        // position.
        sent.add("sound " + sound.location());
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState before, BlockState after, int flags) {
        if (watcher != null) watcher.blockChanged(pos, after);
        if (before.getBlock() != after.getBlock()) after.getBlock().onPlace(this, pos);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            for (Direction d : Direction.values()) {
                BlockPos next = pos.relative(d);
                getBlockState(next).getBlock().updateShape(this, next);
            }
        }
    }

    /** One game tick: the time, the entities; chunks asked for last tick are let go. */
    public void tick() {
        askedChunks.clear();
        gameTime++;
        if (getGameRules().get(GameRules.ADVANCE_TIME)) clockTime++;
        // This stub runs no random block ticks, weather, mob spawning or chunk ticking, unlike
        // Minecraft's ServerLevel.tick.
        runBlockTicks();
        for (Entity e : allEntities()) e.tick();
    }
}
