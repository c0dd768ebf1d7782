// Stand-in for Forge's BlockEvent: BreakEvent is posted before a player breaks a block; a listener
// cancels it (answers true) or sets its result to DENY, and the block stays.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public final class BlockEvent {
    private BlockEvent() {
    }

    public static final class BreakEvent {
        public static final CancellableEventBus<BreakEvent> BUS = new CancellableEventBus<>();

        private final Level level;
        private final BlockPos pos;
        private final Player player;
        private Result result;

        /**
         * The state is dropped in this stub; Forge's BreakEvent keeps it and returns it from
         * getState, which this stub lacks.
         */
        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player, Result result) {
            this.level = level;
            this.pos = pos;
            this.player = player;
            this.result = result;
        }

        public LevelAccessor getLevel() {
            return level;
        }

        public BlockPos getPos() {
            return pos;
        }

        public Player getPlayer() {
            return player;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }
}
