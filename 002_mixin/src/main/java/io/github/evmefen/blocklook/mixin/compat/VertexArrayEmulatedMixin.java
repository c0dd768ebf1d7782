/*
 * Wraps each _vertexAttribIPointer call in VertexArrayCache$Emulated.setupCombinedAttributes, the
 * call that binds an integer vertex attribute. For the element named mc_Entity, while
 * Iris.feedsBlockIdAsFloat() holds, the float _vertexAttribPointer is called instead with the same
 * index, count, type, stride and offset; all other calls pass through unchanged.
 */
package io.github.evmefen.blocklook.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import io.github.evmefen.blocklook.compat.Iris;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When Iris feeds the block id as a float, the mc_Entity attribute is bound as a float
 * attribute instead of an integer one.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.VertexArrayCache$Emulated")
public abstract class VertexArrayEmulatedMixin {
    @WrapOperation(
            method = "setupCombinedAttributes",
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_vertexAttribIPointer(IIIIJ)V"
            )
    )
    private static void profet_blocklook$blockId(
            int index, int count, int type, int stride, long offset,
            Operation<Void> original,
            @Local(argsOnly = true) VertexFormat format,
            @Local VertexFormatElement el
    ) {
        if ("mc_Entity".equals(format.getElementName(el)) && Iris.feedsBlockIdAsFloat()) {
            // Normalized is false, so each integer id is converted as-is: block id 5 reaches the
            // shader as 5.0, not scaled into 0..1.
            GlStateManager._vertexAttribPointer(index, count, type, false, stride, offset);
        } else {
            // Forwarding through original keeps the integer binding and lets any other wrappers of
            // this call run.
            original.call(index, count, type, stride, offset);
        }
    }
}
