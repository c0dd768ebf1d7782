/*
 * Applies the same two-step hook as for block displays, to item displays. Extraction stores a
 * block state derived from the displayed item. Submission hands marked displays to Stand.draw and
 * cancels vanilla rendering when that call returns true.
 */
package io.github.evmefen.veinminer.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.veinminer.client.render.Stand;
import io.github.evmefen.veinminer.client.render.StandState;
import io.github.evmefen.veinminer.core.StandKeys;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.BlockItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DisplayRenderer.ItemDisplayRenderer.class)
public abstract class ItemDisplayRendererMixin {
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Display$ItemDisplay;Lnet/minecraft/client/renderer/entity/state/ItemDisplayEntityRenderState;F)V", at = @At("TAIL"))
	private void veinminer$keepBlock(
			Display.ItemDisplay entity,
			ItemDisplayEntityRenderState state,
			float partialTicks,
			CallbackInfo ci
	) {
		// Only a BlockItem yields a state, and it is always the block's default state. Any other
		// item, or a null item render state, stores null, and Stand.draw later receives that null.
		Display.ItemDisplay.ItemRenderState item = entity.itemRenderState();
		((StandState) state).veinminer$block(
				item != null && item.itemStack().getItem() instanceof BlockItem blockItem
						? blockItem.getBlock().defaultBlockState()
						: null
		);
	}

	@Inject(method = "submitInner", at = @At("HEAD"), cancellable = true)
	private void veinminer$moving(
			ItemDisplayEntityRenderState state,
			PoseStack poseStack,
			SubmitNodeCollector submitNodeCollector,
			int lightCoords,
			float scaleSquared,
			CallbackInfo ci
	) {
		// Same mark test as for block displays; glow values that are not stand marks render the
		// normal way.
		if (state.renderState == null || !StandKeys.isMark(state.renderState.glowColorOverride())) return;
		// Passes true here, where the block display hook passes false.
		if (Stand.draw(
				((StandState) state).veinminer$block(),
				state.x, state.y, state.z,
				state.renderState.glowColorOverride(),
				true,
				poseStack, submitNodeCollector, state.outlineColor
		)) {
			// Skips vanilla item rendering for this display once Stand has drawn it.
			ci.cancel();
		}
	}
}
