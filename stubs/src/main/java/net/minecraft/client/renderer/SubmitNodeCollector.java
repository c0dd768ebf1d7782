// Stand-in for Minecraft's SubmitNodeCollector: takes what a frame draws; order(n) takes what is
// drawn after the lower orders. Blocks and items are submitted whole by the stock display renderers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    /**
     * Here the collector that order(n) returns can only take custom geometry; in the game it also
     * takes blocks and items.
     */
    OrderedSubmitNodeCollector order(int order);

    void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outlineColor);

    void submitBlock(PoseStack pose, BlockState state, int light);

    void submitItem(PoseStack pose, ItemStack stack, int light);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
