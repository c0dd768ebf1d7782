package io.github.evmefen.veinminer.mixin;

import io.github.evmefen.veinminer.client.render.StandState;

import net.minecraft.client.renderer.entity.state.BlockDisplayEntityRenderState;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Holds the display's block on its render state so it can be read back later.
 */
@Mixin(BlockDisplayEntityRenderState.class)
public abstract class BlockDisplayStateMixin implements StandState {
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
