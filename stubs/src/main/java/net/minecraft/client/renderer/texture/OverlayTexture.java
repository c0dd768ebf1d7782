// Stand-in for Minecraft's OverlayTexture: the overlay coordinates of geometry drawn with no
// hurt or flash overlay.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
