// Stand-in for Minecraft's WorldPresets: the normal world's dimensions.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    private WorldPresets() {
    }

    /**
     * Ignores the registries and returns an empty WorldDimensions, unlike Minecraft, which builds
     * the dimensions of the normal preset.
     */
    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        return new WorldDimensions();
    }
}
