// Stand-in for Minecraft's BlockStateModel: the model of a block state, a plain cube; air and
// liquids have none.
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public record BlockStateModel(BlockState state) {
    /** The parts to draw; a cube has one variant, so the random source picks nothing. */
    public List<BlockModelPart> collectParts(RandomSource random) {
        if (state.isAir() || state.getBlock() instanceof LiquidBlock) return List.of();
        // Every other block is a full cube whatever its shape; the game builds stairs, slabs,
        // plants and the rest from their own models.
        return List.of(new BlockModelPart(List.of(Direction.values())));
    }
}
