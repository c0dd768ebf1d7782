// Stand-in for blaze3d's BufferBuilder: records the vertices drawn into it (position, colour,
// light), nothing is uploaded to a GPU.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public int color = -1;
        public int light;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public final List<Vertex> vertices = new ArrayList<>();

    private Vertex last() {
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices.add(new Vertex(x, y, z));
        return this;
    }

    /**
     * Keeps only position, colour and light; the uv, overlay and normal arguments are dropped.
     */
    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        last().light = light;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return setColor(a << 24 | r << 16 | g << 8 | b);
    }

    @Override
    public VertexConsumer setColor(int color) {
        last().color = color;
        return this;
    }

    /**
     * Ignores u and v, and so do setUv1, setUv3, setNormal and setLineWidth below. The real
     * BufferBuilder writes these values into the vertex.
     */
    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        last().light = u | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }
}
