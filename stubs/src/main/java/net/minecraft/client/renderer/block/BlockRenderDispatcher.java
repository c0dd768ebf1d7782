// Stand-in for Minecraft's BlockRenderDispatcher: a block state's model and the renderer that
// tesselates it.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public BlockStateModel getBlockModel(BlockState state) {
        // This builds a new plain-cube model on each call; the game returns the baked model from
        // its loaded block models.
        return new BlockStateModel(state);
    }
}
