// Stand-in for Minecraft's LightCoordsUtil: packed light (block light in the low half, sky light in
// the high half).
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    /** The brighter of the two, block and sky light each. */
    public static int max(int a, int b) {
        return Math.max(a & 0xFFFF, b & 0xFFFF) | Math.max(a >>> 16, b >>> 16) << 16;
    }
}
