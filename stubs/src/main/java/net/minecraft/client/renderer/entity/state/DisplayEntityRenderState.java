// Stand-in for Minecraft's DisplayEntityRenderState: what a frame draws of a display entity, copied
// from it when the frame starts.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Display;

import org.jspecify.annotations.Nullable;

public abstract class DisplayEntityRenderState {
    public double x;
    public double y;
    public double z;
    public int lightCoords;
    public int outlineColor;
    public Display.@Nullable RenderState renderState;
}
