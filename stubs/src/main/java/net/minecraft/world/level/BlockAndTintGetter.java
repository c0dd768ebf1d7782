// Stand-in for Minecraft's BlockAndTintGetter: what block rendering reads around a block: states,
// tints and light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    int getBlockTint(BlockPos pos, ColorResolver color);

    int getBrightness(LightLayer layer, BlockPos pos);

    LevelLightEngine getLightEngine();

    /** Sky light less the darkening, or block light if brighter. */
    default int getRawBrightness(BlockPos pos, int darkening) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - darkening, getBrightness(LightLayer.BLOCK, pos));
    }
}
