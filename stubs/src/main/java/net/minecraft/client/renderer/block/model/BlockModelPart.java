// Stand-in for Minecraft's BlockModelPart: one part of a block's model, here the faces of a full
// cube it has.
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.core.Direction;

/**
 * This holds only the face directions of a full cube; the game's part holds baked quads.
 */
public record BlockModelPart(List<Direction> faces) {
}
