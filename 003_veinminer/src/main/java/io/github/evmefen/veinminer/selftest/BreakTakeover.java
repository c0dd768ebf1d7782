package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Vein;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Self-test stand-in for a mod that breaks or replaces blocks from its own BEFORE listener.
 */
public final class BreakTakeover {
    public enum Mode {
        TAKE,
        AREA,
        NESTED,
        REPLACE,
        REPLACE_VEIN
    }

    public static volatile Mode mode;

    // guards against re-entry from breaks made inside take
    private static boolean busy;

    private BreakTakeover() {
    }

    public static boolean wanted() {
        if (System.getProperty("veinminer.selftest") == null) {
            return false;
        }
        String scene = System.getProperty("veinminer.selftest.scene", "all");
        return scene.equals("all") || scene.contains("takeover");
    }

    /**
     * The listener negates the result, so true vetoes the normal break. A null mode, re-entry, or
     * REPLACE_VEIN while no vein is running returns false, and the break goes ahead.
     */
    public static boolean take(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Mode m = mode;
        if (m == null
                || busy
                || (m == Mode.REPLACE_VEIN && !Vein.running())) {
            return false;
        }

        // Set before the switch. NESTED's destroyBlock fires BEFORE again, reaches this method
        // with busy set, and goes on as a normal break.
        busy = true;
        try {
            switch (m) {
                case TAKE:
                    mine(level, player, pos);
                    break;
                case AREA: {
                    // the struck block, then an iron ore right above it
                    mine(level, player, pos);
                    if (level.getBlockState(pos.above()).is(Blocks.IRON_ORE)) {
                        // Only when the block above is iron ore; otherwise AREA acts like TAKE.
                        mine(level, player, pos.above());
                    }
                    break;
                }

                case NESTED: {
                    // breaks through the player's game mode, firing the break events again
                    player.gameMode.destroyBlock(pos);
                    break;
                }

                case REPLACE:
                case REPLACE_VEIN: {
                    // swaps the block for cobblestone instead of breaking it
                    level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 18);
                    break;
                }

                default:
                    break;
            }
        } finally {
            busy = false;
        }
        return true;
    }

    // Breaks the block by hand, without gameMode.destroyBlock
    private static void mine(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Read before removal, because the drops are worked out from this state once the cell is
        // air.
        BlockState state = level.getBlockState(pos);
        ItemStack tool = player.getMainHandItem();
        level.removeBlock(pos, false);
        player.awardStat(Stats.BLOCK_MINED.get(state.getBlock()));
        Block.dropResources(state, level, pos, null, player, tool);
        // One point of wear per block, set directly on the stack.
        tool.setDamageValue(tool.getDamageValue() + 1);
    }
}
