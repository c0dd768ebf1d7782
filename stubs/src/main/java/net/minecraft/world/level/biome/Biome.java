// Stand-in for Minecraft's Biome: the stand-in levels are one biome throughout.
package net.minecraft.world.level.biome;

public final class Biome {
}
