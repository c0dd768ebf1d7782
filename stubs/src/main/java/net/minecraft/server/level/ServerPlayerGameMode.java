// Stand-in for Minecraft's ServerPlayerGameMode: a player breaking a block, as the game does it:
// the loader's listeners are asked first (a veto ends it), the block is removed and the loader
// told, then a survival player's tool wears and, if it fits, the block drops its loot.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class ServerPlayerGameMode {
    /** The break events of the loader that started the game; none by default. */
    public static BreakListener loader = new BreakListener() {
    };

    protected ServerLevel level;
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.level();
    }

    public boolean destroyBlock(BlockPos pos) {
        level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        // Unlike Minecraft, this stub checks no game-mode restriction such as adventure or
        // spectator, and it does not call the block's playerWillDestroy before removing it.
        if (!loader.before(level, player, pos, state, be)) {
            loader.canceled(level, player, pos, state, be);
            return false;
        }
        if (state.isAir()) return false;
        boolean removed = level.removeBlock(pos, false);
        if (!removed) return false;
        loader.after(level, player, pos, state, be);
        if (player.gameMode() == GameType.CREATIVE) return true;
        ItemStack tool = player.getMainHandItem();
        ItemStack used = tool.copy();
        boolean correct = player.hasCorrectToolForDrops(state);
        if (state.getDestroySpeed(level, pos) != 0) tool.hurtAndBreak(1);
        player.awardStat(Stats.BLOCK_MINED.get(state.getBlock()));
        if (correct) state.getBlock().playerDestroy(level, player, pos, state, be, used);
        return true;
    }

    /** The loader's part of a player's break. */
    public interface BreakListener {
        default boolean before(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
            return true;
        }

        default void canceled(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
        }

        default void after(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
        }
    }
}
