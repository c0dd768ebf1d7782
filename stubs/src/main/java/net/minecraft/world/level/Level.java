// Stand-in for Minecraft's Level: one dimension's blocks, block entities and entities, held in
// plain maps, its weather (rain and thunder levels, 0 to 1) and the time of day (the clock's ticks).
// The build height is -64..319; every place in it counts as loaded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("the_nether"));
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;

    protected final Map<Long, BlockState> blocks = new HashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final boolean clientSide;
    private final Random random = new Random();
    protected long gameTime;
    protected long clockTime;
    private float rainLevel;
    private float thunderLevel;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public Random getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getOverworldClockTime() {
        return clockTime;
    }

    public float getRainLevel(float partialTick) {
        // Ignores partialTick; the game blends the last and current tick's rain.
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public void setRainLevel(float level) {
        // Stored unclamped; the game clamps rain and thunder levels to 0..1.
        rainLevel = level;
    }

    public void setThunderLevel(float level) {
        thunderLevel = level;
    }

    public DimensionType dimensionType() {
        return DimensionType.OVERWORLD;
    }

    public int getMinY() {
        return MIN_Y;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() >= MIN_Y + HEIGHT;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        if (old.getBlock() != state.getBlock()) blockEntities.remove(key);
        if (state.getBlock() instanceof EntityBlock eb && !blockEntities.containsKey(key)) {
            BlockEntity be = eb.newBlockEntity(pos.immutable(), state);
            if (be != null) blockEntities.put(key, be);
        }
        blockChanged(pos.immutable(), old, state, flags);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** The blocks that are not air, by packed position; a copy. */
    public Map<Long, BlockState> blocks() {
        return new HashMap<>(blocks);
    }

    /** Called after every change of a block (with the setBlock flags); the server level reports it to
     *  its watcher and to the blocks (placed, neighbour changed). */
    protected void blockChanged(BlockPos pos, BlockState before, BlockState after, int flags) {
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        // moving is ignored; the game adds the moved-by-piston flag when it is set.
        return setBlock(pos, getBlockState(pos).getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Light from the sky where nothing stands above, and from light-giving blocks within reach. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Any block above that gives no light makes it dark, even glass; the game spreads sky
            // light sideways and through see-through blocks.
            for (long key : blocks.keySet()) {
                BlockPos p = BlockPos.of(key);
                if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY()
                        && !blocks.get(key).isAir() && blocks.get(key).getLightEmission() == 0) return 0;
            }
            return 15;
        }
        // Falls off by Manhattan distance straight through walls; in the game opaque blocks stop
        // block light.
        int best = 0;
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            int emit = e.getValue().getLightEmission();
            if (emit <= best) continue;
            BlockPos p = BlockPos.of(e.getKey());
            int d = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
            best = Math.max(best, emit - d);
        }
        return best;
    }

    /** The brighter of the sky's and the blocks' light there. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Leaves out the sky darkening from time and weather that the game subtracts.
        return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos));
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public List<Entity> allEntities() {
        return new ArrayList<>(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            // Matches by the entity's position inside the box; the game matches entities whose
            // bounding box touches it.
            if (type.isInstance(e) && !e.isRemoved() && box.contains(e.getX(), e.getY(), e.getZ())) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }
}
