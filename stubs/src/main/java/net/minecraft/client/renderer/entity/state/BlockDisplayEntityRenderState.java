// Stand-in for Minecraft's BlockDisplayEntityRenderState: a block display's frame state, with its block.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Display;

import org.jspecify.annotations.Nullable;

public class BlockDisplayEntityRenderState extends DisplayEntityRenderState {
    public Display.BlockDisplay.@Nullable BlockRenderState blockRenderState;
}
