// Stand-in for Minecraft's FallingBlockEntity: a block falling (gravity 0.04 a tick, 2% drag) until
// it lands on something that is not free, where it is placed again.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private final BlockState state;

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        super(EntityTypes.FALLING_BLOCK, level);
        setPos(x, y, z);
        this.state = state;
    }

    /** The block at pos starts falling: it leaves its place (a fluid it held stays) and falls from there. */
    public static FallingBlockEntity fall(ServerLevel level, BlockPos pos, BlockState state) {
        // The stored state keeps any waterlogging; the game clears it before the block falls.
        FallingBlockEntity e = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        level.addFreshEntity(e);
        return e;
    }

    @Override
    public void tick() {
        double dy = (getDeltaMovement().y - 0.04) * 0.98;
        setDeltaMovement(0, dy, 0);
        double y = getY() + dy;
        BlockPos under = BlockPos.containing(getX(), y, getZ());
        if (y < level.getMinY()) {
            discard();
        } else if (!FallingBlock.isFree(level.getBlockState(under))) {
            BlockPos at = under.above();
            setPos(getX(), at.getY(), getZ());
            discard();
            // A taken spot always drops the item here; the game first checks the entity-drops game
            // rule.
            if (FallingBlock.isFree(level.getBlockState(at))) level.setBlock(at, state, Block.UPDATE_ALL);
            else Block.popResource(level, at, new ItemStack(state.getBlock()));
        } else {
            setPos(getX(), y, getZ());
        }
    }
}
