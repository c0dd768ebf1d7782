// Stand-in for Minecraft's Display entities: a transformation, light and glow override, the
// interpolation settings, and a block or an item to show. Each change of a synced value is
// reported through onSyncedDataUpdated, as the game does when it receives one.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public abstract class Display extends Entity {
    /**
     * One value for the whole transformation, where the game syncs translation, scale and the two
     * rotations as separate values.
     */
    static final EntityDataAccessor<Transformation> TRANSFORMATION = new EntityDataAccessor<>(8, "transformation");
    static final EntityDataAccessor<Integer> BRIGHTNESS = new EntityDataAccessor<>(9, "brightness");
    static final EntityDataAccessor<Integer> GLOW = new EntityDataAccessor<>(10, "glow_color_override");
    static final EntityDataAccessor<Integer> INTERPOLATION = new EntityDataAccessor<>(11, "interpolation_duration");
    static final EntityDataAccessor<Integer> DELAY = new EntityDataAccessor<>(12, "interpolation_delay");
    static final EntityDataAccessor<Integer> TELEPORT = new EntityDataAccessor<>(13, "teleport_duration");
    static final EntityDataAccessor<BlockState> BLOCK = new EntityDataAccessor<>(14, "block_state");
    static final EntityDataAccessor<ItemStack> ITEM = new EntityDataAccessor<>(15, "item_stack");
    static final EntityDataAccessor<ItemDisplayContext> ITEM_TRANSFORM = new EntityDataAccessor<>(16, "item_display");

    protected final SynchedEntityData entityData = new SynchedEntityData();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        entityData.set(TRANSFORMATION, new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf()));
        entityData.set(BRIGHTNESS, -1);
        entityData.set(GLOW, -1);
        entityData.set(INTERPOLATION, 0);
        entityData.set(DELAY, 0);
        entityData.set(TELEPORT, 0);
    }

    /** A synced value changes: on the server through the entity's setters, on the client as the server's value arrives. */
    public <T> void sync(EntityDataAccessor<T> key, T value) {
        entityData.set(key, value);
        // Reports every call, even when the value is unchanged, while the game's SynchedEntityData
        // reports a key only when its new value differs from the old one.
        onSyncedDataUpdated(key);
    }

    /**
     * Does nothing in this stub, while the game's Display uses these reports to rebuild its render
     * state and start interpolation when transformation or interpolation values change.
     */
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    private void setTransformation(Transformation t) {
        sync(TRANSFORMATION, t);
    }

    private static Transformation createTransformation(SynchedEntityData data) {
        return data.get(TRANSFORMATION);
    }

    private void setBrightnessOverride(@Nullable Brightness b) {
        sync(BRIGHTNESS, b == null ? -1 : b.pack());
    }

    private void setGlowColorOverride(int color) {
        sync(GLOW, color);
    }

    private int getGlowColorOverride() {
        return entityData.get(GLOW);
    }

    private void setTransformationInterpolationDuration(int ticks) {
        sync(INTERPOLATION, ticks);
    }

    private void setTransformationInterpolationDelay(int ticks) {
        sync(DELAY, ticks);
    }

    private void setPosRotInterpolationDuration(int ticks) {
        sync(TELEPORT, ticks);
    }

    public RenderState renderState() {
        int packed = entityData.get(BRIGHTNESS);
        return new RenderState(createTransformation(entityData), entityData.get(GLOW), packed,
                entityData.get(INTERPOLATION), entityData.get(DELAY), entityData.get(TELEPORT));
    }

    public record RenderState(Transformation transformation, int glowColorOverride, int brightnessOverride,
                              int interpolationDuration, int interpolationDelay, int teleportDuration) {
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
            entityData.set(BLOCK, Blocks.AIR.defaultBlockState());
        }

        private void setBlockState(BlockState state) {
            sync(BLOCK, state);
        }

        public BlockRenderState blockRenderState() {
            return new BlockRenderState(entityData.get(BLOCK));
        }

        public record BlockRenderState(BlockState blockState) {
        }

        @Override
        public String toString() {
            return super.toString() + " block " + entityData.get(BLOCK);
        }
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
            entityData.set(ITEM, ItemStack.EMPTY);
            entityData.set(ITEM_TRANSFORM, ItemDisplayContext.NONE);
        }

        private void setItemStack(ItemStack stack) {
            sync(ITEM, stack);
        }

        private void setItemTransform(ItemDisplayContext context) {
            sync(ITEM_TRANSFORM, context);
        }

        public ItemRenderState itemRenderState() {
            return new ItemRenderState(entityData.get(ITEM), entityData.get(ITEM_TRANSFORM));
        }

        public record ItemRenderState(ItemStack itemStack, ItemDisplayContext itemTransform) {
        }

        @Override
        public String toString() {
            return super.toString() + " item " + entityData.get(ITEM);
        }
    }
}
