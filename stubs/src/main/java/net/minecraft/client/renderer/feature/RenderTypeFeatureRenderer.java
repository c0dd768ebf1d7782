// Stand-in for Minecraft's RenderTypeFeatureRenderer: runs the custom geometry a frame submitted,
// lower orders first, each into the vertex builder of its render type; the builders record.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;

public class RenderTypeFeatureRenderer {
    private final Map<RenderType, BufferBuilder> builders = new HashMap<>();

    public VertexConsumer getVertexBuilder(RenderType type) {
        return builders.computeIfAbsent(type, t -> new BufferBuilder());
    }

    /** Runs every custom geometry node; the vertices each one drew are kept on the node. */
    public void render(SubmitNodeStorage storage) {
        builders.clear();
        for (SubmitNodeStorage.Node n : storage.nodes()) {
            if (!(n.what() instanceof SubmitNodeCollector.CustomGeometryRenderer r)) continue;
            BufferBuilder recorded = builders.computeIfAbsent(n.type(), t -> new BufferBuilder());
            int from = recorded.vertices.size();
            r.render(n.pose(), getVertexBuilder(n.type()));
            n.vertices().addAll(recorded.vertices.subList(from, recorded.vertices.size()));
        }
    }
}
