/*
 * Hooks the block display renderer in two steps. When the render state is extracted, the display's
 * block state is copied onto it through StandState. When the display is submitted for drawing, a
 * display whose glow override carries a stand mark is handed to Stand.draw with that saved block,
 * its position and the mark. If Stand.draw returns true, vanilla drawing is skipped. The second
 * hook reads what the first stored on the same render state.
 */
package io.github.evmefen.veinminer.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.veinminer.client.render.Stand;
import io.github.evmefen.veinminer.client.render.StandState;
import io.github.evmefen.veinminer.core.StandKeys;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.state.BlockDisplayEntityRenderState;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DisplayRenderer.BlockDisplayRenderer.class)
public abstract class BlockDisplayRendererMixin {
	/**
	 * Runs at TAIL, after vanilla extraction has filled the state. A null blockRenderState stores
	 * null instead of being dereferenced.
	 */
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Display$BlockDisplay;Lnet/minecraft/client/renderer/entity/state/BlockDisplayEntityRenderState;F)V", at = @At("TAIL"))
	private void veinminer$keepBlock(
			Display.BlockDisplay entity,
			BlockDisplayEntityRenderState state,
			float partialTicks,
			CallbackInfo ci
	) {
		// Keep the block state on the render state for the render hook.
		Display.BlockDisplay.BlockRenderState block = entity.blockRenderState();
		((StandState) state).veinminer$block(block == null ? null : block.blockState());
	}

	/**
	 * Injected at HEAD and cancellable, so the whole vanilla submitInner body can be skipped.
	 */
	@Inject(method = "submitInner", at = @At("HEAD"), cancellable = true)
	private void veinminer$moving(
			BlockDisplayEntityRenderState state,
			PoseStack poseStack,
			SubmitNodeCollector submitNodeCollector,
			int lightCoords,
			float scaleSquared,
			CallbackInfo ci
	) {
		// The glow override doubles as the mark. isMark accepts only the mark base with a low byte
		// of 1 to 7, so ordinary glow colours fall through to vanilla rendering. A null
		// renderState returns before it is read.
		if (state.renderState == null || !StandKeys.isMark(state.renderState.glowColorOverride())) return;
		// Passes false here, where the item display hook passes true.
		if (Stand.draw(
				((StandState) state).veinminer$block(),
				state.x, state.y, state.z,
				state.renderState.glowColorOverride(),
				false,
				poseStack, submitNodeCollector, state.outlineColor
		)) {
			// Cancelling skips vanilla submission, so only what Stand.draw submitted is drawn for
			// this display.
			ci.cancel();
		}
	}
}
