// Stand-in for Minecraft's FallingBlock: sand and gravel. Placed, or when a neighbour changes, it
// ticks 2 ticks later; if nothing holds it from below then, it falls (FallingBlockEntity).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }

    /** What a falling block passes through: air or a fluid. */
    public static boolean isFree(BlockState state) {
        // Air or a LiquidBlock only; the game also lets it fall through fire and replaceable
        // blocks.
        return state.isAir() || state.getBlock() instanceof LiquidBlock;
    }

    @Override
    public void onPlace(ServerLevel level, BlockPos pos) {
        level.scheduleTick(pos, this, 2);
    }

    @Override
    public void updateShape(ServerLevel level, BlockPos pos) {
        level.scheduleTick(pos, this, 2);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isFree(level.getBlockState(pos.below())) && pos.getY() >= level.getMinY()) {
            FallingBlockEntity.fall(level, pos, state);
        }
    }
}
