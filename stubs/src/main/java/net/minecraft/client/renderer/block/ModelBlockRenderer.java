// Stand-in for Minecraft's ModelBlockRenderer: turns a block's model parts into vertices. A face
// is left out (checkSides) when the block beside it, as the getter reports it, is a full opaque
// cube; each face's four corners carry the light the getter gives for the place in front of it.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Brightness;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class ModelBlockRenderer {
    public void tesselateBlock(BlockAndTintGetter level, List<BlockModelPart> parts, BlockState state, BlockPos pos,
                               PoseStack pose, VertexConsumer out, boolean checkSides, int overlay) {
        for (BlockModelPart part : parts) {
            for (Direction d : part.faces()) {
                BlockPos front = pos.relative(d);
                // This culls only against a full opaque cube; the game's face check also uses
                // occlusion shapes and hides faces between like blocks such as glass.
                if (checkSides && level.getBlockState(front).isSolidRender()) continue;
                // Each face gets one flat light, with no ambient occlusion or per-direction
                // shading, unlike the game's lighting.
                int light = new Brightness(level.getBrightness(LightLayer.BLOCK, front), level.getBrightness(LightLayer.SKY, front)).pack();
                int[] n = {d.getStepX(), d.getStepY(), d.getStepZ()};
                int axis = n[0] != 0 ? 0 : n[1] != 0 ? 1 : 2;
                for (int i = 0; i < 4; i++) {
                    // the face's plane on its axis, its corners on the other two
                    float[] c = new float[3];
                    c[axis] = n[axis] > 0 ? 1 : 0;
                    c[(axis + 1) % 3] = i == 1 || i == 2 ? 1 : 0;
                    c[(axis + 2) % 3] = i >= 2 ? 1 : 0;
                    Vector3f v = pose.last().pose().transformPosition(c[0], c[1], c[2], new Vector3f());
                    out.addVertex(v.x, v.y, v.z, -1, c[(axis + 1) % 3], c[(axis + 2) % 3], overlay, light, n[0], n[1], n[2]);
                }
            }
        }
    }
}
