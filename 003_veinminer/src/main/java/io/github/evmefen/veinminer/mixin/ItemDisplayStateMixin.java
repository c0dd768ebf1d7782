/*
 * Adds a block state field to the item display render state through StandState.
 * ItemDisplayRendererMixin writes it during extraction and reads it back in its submit hook.
 */
package io.github.evmefen.veinminer.mixin;

import io.github.evmefen.veinminer.client.render.StandState;

import net.minecraft.client.renderer.entity.state.ItemDisplayEntityRenderState;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ItemDisplayEntityRenderState.class)
public abstract class ItemDisplayStateMixin implements StandState {
	/**
	 * Unique keeps this field from clashing with same-named fields from other mixins.
	 */
	@Unique
	private BlockState veinminer$block;

	@Override
	public BlockState veinminer$block() {
		return veinminer$block;
	}

	@Override
	public void veinminer$block(BlockState block) {
		this.veinminer$block = block;
	}
}
