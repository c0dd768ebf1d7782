// Stand-in for Minecraft's SubmitNodeStorage: records what a frame submits, each with its order and
// the pose at submit time (relative to the camera). Custom geometry is run afterwards by the
// feature renderer, which keeps the vertices it drew on the node.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public class SubmitNodeStorage implements SubmitNodeCollector {
    /** One submitted thing: custom geometry (what = its renderer), a moving block, a block or an item. */
    public record Node(int order, String kind, PoseStack.Pose pose, @Nullable RenderType type, Object what,
                       List<BufferBuilder.Vertex> vertices) {
        /** A console line: where it landed in the world, seen from the camera at {@code camera}. */
        public String describe(Vec3 camera) {
            String head = (order == 0 ? "" : "order " + order + " ") + kind;
            if (kind.equals("geometry")) {
                if (vertices.isEmpty()) return head + " " + type + ": no vertices";
                double x = 0, y = 0, z = 0;
                for (BufferBuilder.Vertex v : vertices) {
                    x += v.x;
                    y += v.y;
                    z += v.z;
                }
                int n = vertices.size();
                BlockPos at = BlockPos.containing(camera.x + x / n, camera.y + y / n, camera.z + z / n);
                return head + " " + type + ": " + n + " vertices around " + at.getX() + " " + at.getY() + " " + at.getZ();
            }
            if (what instanceof MovingBlockRenderState m) {
                return head + " " + m.blockState + " at " + m.blockPos.getX() + " " + m.blockPos.getY() + " " + m.blockPos.getZ();
            }
            Vector3f o = pose.pose().transformPosition(new Vector3f());
            return head + " " + what + String.format(Locale.ROOT, " at %.2f %.2f %.2f", camera.x + o.x, camera.y + o.y, camera.z + o.z);
        }
    }

    private final List<Node> nodes = new ArrayList<>();

    /** What was submitted, lower orders first. */
    public List<Node> nodes() {
        List<Node> out = new ArrayList<>(nodes);
        out.sort(Comparator.comparingInt(Node::order));
        return out;
    }

    private void add(int order, String kind, PoseStack pose, @Nullable RenderType type, Object what) {
        PoseStack.Pose at = new PoseStack().last();
        at.set(pose.last());
        nodes.add(new Node(order, kind, at, type, what, new ArrayList<>()));
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return (pose, type, renderer) -> add(order, "geometry", pose, type, renderer);
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        add(0, "geometry", pose, type, renderer);
    }

    @Override
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outlineColor) {
        // The outline colour is dropped here, while the game's storage keeps it for drawing.
        add(0, "moving block", pose, null, state);
    }

    @Override
    public void submitBlock(PoseStack pose, BlockState state, int light) {
        // The light is dropped here and in submitItem, so a node never carries it, unlike in the
        // game's storage.
        add(0, "block", pose, null, state);
    }

    @Override
    public void submitItem(PoseStack pose, ItemStack stack, int light) {
        add(0, "item", pose, null, stack);
    }
}
