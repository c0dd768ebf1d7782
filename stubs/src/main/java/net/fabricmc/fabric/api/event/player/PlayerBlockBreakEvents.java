// Stand-in for Fabric API's PlayerBlockBreakEvents: BEFORE may veto a player's break (the first
// false wins), AFTER and CANCELED are told the outcome. The stand-in game fires them from
// ServerPlayerGameMode.destroyBlock.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = new Event<>(list -> (level, player, pos, state, be) -> {
        for (Before b : list) if (!b.beforeBlockBreak(level, player, pos, state, be)) return false;
        return true;
    });
    public static final Event<After> AFTER = new Event<>(list -> (level, player, pos, state, be) -> {
        for (After a : list) a.afterBlockBreak(level, player, pos, state, be);
    });
    public static final Event<Canceled> CANCELED = new Event<>(list -> (level, player, pos, state, be) -> {
        for (Canceled c : list) c.onBlockBreakCanceled(level, player, pos, state, be);
    });

    static {
        // Fabric API hooks block breaking with a mixin that is always in place; here nothing fires
        // until this class is initialized.
        ServerPlayerGameMode.loader = new ServerPlayerGameMode.BreakListener() {
            @Override
            public boolean before(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
                return BEFORE.invoker().beforeBlockBreak(level, player, pos, state, be);
            }

            @Override
            public void canceled(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
                CANCELED.invoker().onBlockBreakCanceled(level, player, pos, state, be);
            }

            @Override
            public void after(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
                AFTER.invoker().afterBlockBreak(level, player, pos, state, be);
            }
        };
    }

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface Canceled {
        void onBlockBreakCanceled(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }
}
