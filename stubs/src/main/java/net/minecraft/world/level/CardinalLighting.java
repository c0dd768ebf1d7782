// Stand-in for Minecraft's CardinalLighting: how a dimension shades block faces by direction.
package net.minecraft.world.level;

public enum CardinalLighting {
    DEFAULT
}
