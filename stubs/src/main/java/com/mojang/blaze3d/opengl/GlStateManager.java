// Stand-in for blaze3d's GlStateManager: the GL calls that bind vertex attributes. Nothing here
// has a GPU, so the calls are dropped.
package com.mojang.blaze3d.opengl;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _vertexAttribIPointer(int index, int size, int type, int stride, long pointer) {
    }

    public static void _vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
    }
}
