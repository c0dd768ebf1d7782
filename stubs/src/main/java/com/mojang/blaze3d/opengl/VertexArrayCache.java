// Stand-in for blaze3d's VertexArrayCache: how a vertex format's attributes are bound, one
// pointer per attribute (Emulated) or through ARB_vertex_attrib_binding (Separate). Nothing here
// has a GPU, so nothing calls them; they hold the calls blocklook's compat mixins wrap.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import org.lwjgl.opengl.ARBVertexAttribBinding;

public abstract class VertexArrayCache {
    static final class Emulated extends VertexArrayCache {
        private static void setupCombinedAttributes(VertexFormat format) {
            for (VertexFormatElement el : format.elements()) {
                GlStateManager._vertexAttribIPointer(el.index(), el.count(), el.type(), format.vertexSize(), el.offset());
            }
        }
    }

    static final class Separate extends VertexArrayCache {
        void bindVertexArray(VertexFormat format) {
            for (VertexFormatElement el : format.elements()) {
                ARBVertexAttribBinding.glVertexAttribIFormat(el.index(), el.count(), el.type(), el.offset());
            }
        }
    }
}
