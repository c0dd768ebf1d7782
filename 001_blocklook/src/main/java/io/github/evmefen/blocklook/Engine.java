package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.blocklook.compat.Iris;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

// the renderer of a single copy: submits the copied block's model in the moving-block
// render type, reading block states through the copy; it can put its own shadow under
// its own feet.
final class Engine {
    private Engine() {}

    static boolean draw(Copy c, PoseStack p, LookPass pass) {
        // update the copy's centre, relative to the camera, from where its pass placed the origin.
        p.last().pose().transformPosition(0.5f, 0.5f, 0.5f, c.centre);

        View view = new View(c);
        BlockState state = c.state;
        // The translucent check compares by identity against the moving-block translucent type.
        RenderType type = ItemBlockRenderTypes.getMovingBlockRenderType(state);
        boolean glass = type == RenderTypes.translucentMovingBlock();
        // translucent blocks are submitted in a later order than opaque ones.
        OrderedSubmitNodeCollector out = glass ? pass.collector.order(1) : pass.collector;
        out.submitCustomGeometry(p, type, (pose, vc) -> {
            BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();
            // The callback gets the pose at submit time, so a fresh stack seeded from it keeps
            // tesselation in the copy's place.
            PoseStack own = new PoseStack();
            own.last().set(pose);
            // tag the vertices with the copy for the shader mod.
            VertexConsumer tagged = Iris.tag(vc, c);
            // Seeding from the state at home picks the same model parts every frame, so random
            // variants don't flicker.
            br.getModelRenderer().tesselateBlock(view, br.getBlockModel(state).collectParts(RandomSource.create(state.getSeed(c.home))), state, c.home, own, tagged, true, OverlayTexture.NO_OVERLAY);
            c.untagAll();
        });

        // a copy shadows its own feet. Skipped for its own shadow and for a group
        // that casts its own shadow.
        if (!c.shadow && (c.group == null || !c.group.ownShadow)) {
            Shadows.add(c, p.last().pose());
        }
        // Always true; every copy counts as drawn.
        return true;
    }
}
