// Stand-in for Minecraft's ReadOnlyScoreInfo: a score value.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
