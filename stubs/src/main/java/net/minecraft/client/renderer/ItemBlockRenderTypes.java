// Stand-in for Minecraft's ItemBlockRenderTypes: the render type a block is drawn in as a moving
// block; a block whose faces don't hide what is behind it (glass, leaves) is drawn translucent.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {
    }

    public static RenderType getMovingBlockRenderType(BlockState state) {
        // This picks by canOcclude alone; the game uses each block's own render layer instead.
        return state.canOcclude() ? RenderTypes.solidMovingBlock() : RenderTypes.translucentMovingBlock();
    }
}
