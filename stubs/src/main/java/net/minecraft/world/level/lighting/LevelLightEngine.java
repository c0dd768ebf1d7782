// Stand-in for Minecraft's LevelLightEngine: a level's block and sky light, read from the level.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final Level level;

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return level.getBrightness(layer, pos);
    }
}
