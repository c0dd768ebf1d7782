// Stand-in for Minecraft's ItemDisplayEntityRenderState: an item display's frame state, with its item.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Display;

import org.jspecify.annotations.Nullable;

public class ItemDisplayEntityRenderState extends DisplayEntityRenderState {
    public Display.ItemDisplay.@Nullable ItemRenderState itemRenderState;
}
