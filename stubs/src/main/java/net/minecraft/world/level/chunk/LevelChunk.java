// Stand-in for Minecraft's LevelChunk: a 16x16 column of a level; the client level's block changes
// are set through it into the level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class LevelChunk {
    private final Level level;

    public LevelChunk(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    /** Sets the block; the state it replaced, or null when nothing changed. */
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState before = getBlockState(pos);
        return level.setBlock(pos, state, flags) ? before : null;
    }
}
