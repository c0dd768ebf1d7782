// Stand-in for Minecraft's WorldDataConfiguration: a new world's data packs and features (the defaults).
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;

public record WorldDataConfiguration(FeatureFlagSet enabledFeatures) {
    /**
     * DEFAULT enables no feature flags here, where the game's default turns on the vanilla set.
     */
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(FeatureFlagSet.EMPTY);
}
