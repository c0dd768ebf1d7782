// Stand-in for Minecraft's FluidState: no fluid, or a source of water or lava.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty");
    public static final FluidState WATER = new FluidState("water");
    public static final FluidState LAVA = new FluidState("lava");

    private final String name;

    private FluidState(String name) {
        this.name = name;
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    /** The block this fluid stands as when nothing else holds it. */
    public BlockState createLegacyBlock() {
        if (this == WATER) return Blocks.WATER.defaultBlockState();
        if (this == LAVA) return Blocks.LAVA.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return name;
    }
}
