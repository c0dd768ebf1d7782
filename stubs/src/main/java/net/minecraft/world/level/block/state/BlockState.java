// Stand-in for Minecraft's BlockState: a block with its property values. One instance per
// distinct set of values, so states compare by identity as in the game.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block b) {
        return block == b;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.isIn(tag, block);
    }

    public boolean isAir() {
        return block.properties().isAir();
    }

    /** A full opaque cube: not air, not a fluid, not see-through. */
    public boolean isSolidRender() {
        return block.properties().occludes() && block.fluid().isEmpty();
    }

    public boolean canOcclude() {
        return block.properties().occludes();
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime();
    }

    public boolean requiresCorrectToolForDrops() {
        return block.properties().requiresTool();
    }

    public int getLightEmission() {
        return block.properties().light();
    }

    public SoundType getSoundType() {
        // Always stone in this stub, unlike Minecraft, where the sound type comes from the block's
        // properties.
        return SoundType.STONE;
    }

    public FluidState getFluidState() {
        if (Boolean.TRUE.equals(values.get(BlockStateProperties.WATERLOGGED))) return FluidState.WATER;
        return block.fluid();
    }

    public long getSeed(BlockPos pos) {
        return pos.asLong() * 31 + block.hashCode();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        // A property the state lacks gives null in this stub, unlike Minecraft, which throws.
        return (T) values.get(property);
    }

    /**
     * Any property and value are accepted here; Minecraft's setValue throws for a property the
     * state lacks or a value that property does not allow.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        return with(property, value);
    }

    /** The state with one property set, the value unchecked (for building every combination). */
    public BlockState with(Property<?> property, Comparable<?> value) {
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.state(next);
    }

    /** Drawn as a block model, or not at all (air and the like). */
    public RenderShape getRenderShape() {
        // Only air is INVISIBLE here, so water and lava come out as MODEL, while Minecraft's
        // liquid blocks give INVISIBLE.
        return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public Map<Property<?>, Comparable<?>> values() {
        return values;
    }

    @Override
    public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (values.isEmpty()) return id;
        StringBuilder sb = new StringBuilder(id).append('[');
        values.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k.getName()).append('=').append(v));
        return sb.append(']').toString();
    }
}
