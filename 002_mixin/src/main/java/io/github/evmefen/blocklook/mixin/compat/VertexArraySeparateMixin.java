/*
 * Applies the same swap in VertexArrayCache$Separate.bindVertexArray, where glVertexAttribIFormat
 * sets an attribute's integer format. This call takes no stride, so only index, count, type and
 * offset are passed on to the float glVertexAttribFormat.
 */
package io.github.evmefen.blocklook.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import io.github.evmefen.blocklook.compat.Iris;

import org.lwjgl.opengl.ARBVertexAttribBinding;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Same, on the ARB separate_attrib_binding path. */
@Mixin(targets = "com.mojang.blaze3d.opengl.VertexArrayCache$Separate")
public abstract class VertexArraySeparateMixin {
    @WrapOperation(
            method = "bindVertexArray",
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/ARBVertexAttribBinding;glVertexAttribIFormat(IIII)V"
            )
    )
    private void profet_blocklook$blockId(
            int index, int count, int type, int offset,
            Operation<Void> original,
            @Local(argsOnly = true) VertexFormat format,
            @Local VertexFormatElement el
    ) {
        if ("mc_Entity".equals(format.getElementName(el)) && Iris.feedsBlockIdAsFloat()) {
            // With normalized false the id keeps its value as a float, so 5 becomes 5.0.
            ARBVertexAttribBinding.glVertexAttribFormat(index, count, type, false, offset);
        } else {
            // Other attributes, and mc_Entity when Iris doesn't want a float, keep the integer
            // format.
            original.call(index, count, type, offset);
        }
    }
}
