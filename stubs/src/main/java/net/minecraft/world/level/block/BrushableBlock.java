// Stand-in for Minecraft's BrushableBlock: suspicious sand, a falling block with a block entity
// (what brushing it would find).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BrushableBlock extends FallingBlock implements EntityBlock {
    public BrushableBlock(Properties properties) {
        super(properties);
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityType.BRUSHABLE_BLOCK.create(pos, state);
    }
}
