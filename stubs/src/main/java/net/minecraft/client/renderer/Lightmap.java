// Stand-in for Minecraft's Lightmap: how bright a light level looks in a dimension.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

public final class Lightmap {
    private Lightmap() {
    }

    /** Light level 0..15 to brightness 0..1: a curve that keeps low levels dark, lifted by the ambient light. */
    public static float getBrightness(DimensionType type, int level) {
        float f = level / 15f;
        float curved = f / (4f - 3f * f);
        return curved + type.ambientLight() * (1f - curved);
    }
}
