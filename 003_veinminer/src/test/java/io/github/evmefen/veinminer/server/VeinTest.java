/*
 * Checks Vein.cleared(before, after): a break counts only if air took the block's place or, for a
 * waterlogged block, its own water did.
 */
package io.github.evmefen.veinminer.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

class VeinTest {
    @Test
    void clearedWhenOnlyAirOrTheBlocksOwnFluidIsLeft() {
        BlockState ore = Blocks.COAL_ORE.defaultBlockState();
        // A waterlogged slab leaves its water behind when it breaks, so water afterwards still
        // means it was cleared.
        BlockState wet = Blocks.COBBLESTONE_SLAB.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
        assertTrue(Vein.cleared(ore, Blocks.AIR.defaultBlockState()));
        assertTrue(Vein.cleared(wet, Blocks.WATER.defaultBlockState()));
        assertFalse(Vein.cleared(ore, Blocks.WATER.defaultBlockState()), "water where a dry block stood replaced it");
        assertFalse(Vein.cleared(ore, Blocks.COBBLESTONE.defaultBlockState()), "replaced by another block");
        assertFalse(Vein.cleared(ore, ore), "unchanged: a vetoed break");
    }
}
