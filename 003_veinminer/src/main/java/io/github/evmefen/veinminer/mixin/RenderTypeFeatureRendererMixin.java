/*
 * Replaces the vertex consumer that getVertexBuilder returns with ShaderPack.tag's result. The
 * hook runs at RETURN, so vanilla has already picked the builder.
 */
package io.github.evmefen.veinminer.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.veinminer.client.render.ShaderPack;

import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes every vertex builder through {@link ShaderPack#tag}.
 */
@Mixin(RenderTypeFeatureRenderer.class)
public abstract class RenderTypeFeatureRendererMixin {
	/**
	 * require = 0 lets loading continue if this target is not matched; in that case no builder is
	 * wrapped.
	 */
	@Inject(method = "getVertexBuilder", at = @At("RETURN"), cancellable = true, require = 0)
	private void veinminer$tag(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
		// Whatever tag returns becomes the caller's builder outright.
		cir.setReturnValue(ShaderPack.tag(cir.getReturnValue()));
	}
}
