// Stand-in for Minecraft's OrderedSubmitNodeCollector: takes what a frame draws, in one order.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * This holds custom geometry only; the game's ordered collector also takes blocks, items, models,
 * text and more.
 */
public interface OrderedSubmitNodeCollector {
    /** Geometry of the caller's own, run later against the render type's vertex builder. */
    void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer);
}
