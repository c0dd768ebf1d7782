// Stand-in for Minecraft's WorldDimensions: a new world's dimensions (here always the one overworld).
package net.minecraft.world.level.levelgen;

public final class WorldDimensions {
}
