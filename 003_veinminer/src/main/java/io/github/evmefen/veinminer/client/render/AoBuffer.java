/*
 * Wraps another vertex consumer and forwards each overridden call to it. The full addVertex and
 * both colour setters rewrite a colour whose red, green and blue are equal into white RGB, with
 * the grey level carried as alpha. Other colours pass through untouched.
 */
package io.github.evmefen.veinminer.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Passes vertices on unchanged, except that a grey vertex colour becomes
 * white with its shade moved into alpha, for shader packs that read
 * ambient occlusion separately from colour.
 */
final class AoBuffer implements VertexConsumer {
    /**
     * The wrapped consumer, where every call ends. Chained setters return this wrapper rather than
     * its result, so later calls still pass through the rewrite.
     */
    private final VertexConsumer in;

    AoBuffer(VertexConsumer in) {
        this.in = in;
    }

    // Whether the red, green and blue channels of a packed colour are equal.
    private static boolean grey(int c) {
        // Alpha is ignored here, so a translucent grey still counts as grey.
        int r = (c >> 16) & 0xFF;
        return r == ((c >> 8) & 0xFF) && r == (c & 0xFF);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        in.addVertex(x, y, z);
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v,
            int overlay, int light, float nx, float ny, float nz) {
        // The grey level (the red byte) becomes alpha and the original alpha is dropped:
        // 0xFF808080 becomes 0x80FFFFFF.
        if (grey(color)) color = (((color >> 16) & 0xFF) << 24) | 0x00FFFFFF;
        in.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (r == g && r == b) {
            // Alpha must take r before r is overwritten, so (200, 200, 200, 255) is passed on as
            // (255, 255, 255, 200).
            a = r;
            b = 255;
            g = 255;
            r = 255;
        }
        in.setColor(r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        if (grey(color)) color = (((color >> 16) & 0xFF) << 24) | 0x00FFFFFF;
        in.setColor(color);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        in.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        in.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        in.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        in.setUv3(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        in.setNormal(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float w) {
        in.setLineWidth(w);
        return this;
    }
}
