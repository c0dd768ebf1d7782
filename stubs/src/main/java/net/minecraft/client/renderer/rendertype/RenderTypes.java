// Stand-in for Minecraft's RenderTypes: the render types of moving blocks, opaque and translucent.
package net.minecraft.client.renderer.rendertype;

/**
 * Only these two moving-block types exist here; the game's RenderTypes has many more.
 */
public final class RenderTypes {
    private static final RenderType SOLID_MOVING_BLOCK = new RenderType("solid_moving_block");
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new RenderType("translucent_moving_block");

    private RenderTypes() {
    }

    public static RenderType solidMovingBlock() {
        return SOLID_MOVING_BLOCK;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }
}
