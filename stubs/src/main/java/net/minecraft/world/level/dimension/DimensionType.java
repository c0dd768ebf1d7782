// Stand-in for Minecraft's DimensionType: a dimension's ambient light (the overworld's, none).
package net.minecraft.world.level.dimension;

public record DimensionType(float ambientLight) {
    public static final DimensionType OVERWORLD = new DimensionType(0f);
}
