// Stand-in for Minecraft's Tool component: which blocks an item mines fast and may drop.
// tier: 0 wood or gold, 1 stone, 2 iron, 3 diamond, 4 netherite.
package net.minecraft.world.item.component;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tag and a tier stand in for the game's list of per-block rules.
 */
public record Tool(TagKey<Block> mineable, int tier, float speed) {
    public boolean isCorrectForDrops(BlockState state) {
        if (!state.is(mineable)) return false;
        if (state.is(BlockTags.NEEDS_DIAMOND_TOOL)) return tier >= 3;
        if (state.is(BlockTags.NEEDS_IRON_TOOL)) return tier >= 2;
        if (state.is(BlockTags.NEEDS_STONE_TOOL)) return tier >= 1;
        return true;
    }

    public float getMiningSpeed(BlockState state) {
        return state.is(mineable) ? speed : 1.0f;
    }
}
