/*
 * Hooks the start of FallingBlock.tick on the server: when Chain.claimed reports the place as
 * claimed, the whole tick is cancelled, so the block neither checks for support nor starts to
 * fall. Unclaimed places tick as usual. A later tick runs the normal check again once the claim is
 * gone.
 */
package io.github.evmefen.veinminer.mixin;

import io.github.evmefen.veinminer.server.Chain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A running chain holds the falling blocks it has claimed: their fall waits until the chain
 * turns them, or releases them with a fresh tick.
 */
@Mixin(FallingBlock.class)
abstract class FallingBlockMixin {
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void veinminer$hold(BlockState state, ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
		if (Chain.claimed(level, pos)) ci.cancel();
	}
}
