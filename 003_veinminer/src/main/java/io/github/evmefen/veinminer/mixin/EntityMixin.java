/*
 * Hooks the start of Entity.shouldBeSaved: for an entity Fx.ours accepts, it forces the answer
 * false and skips the rest of the method. Every other entity goes through the normal check
 * unchanged.
 */
package io.github.evmefen.veinminer.mixin;

import io.github.evmefen.veinminer.server.Fx;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The displays of a chain are never saved with the world, not even those a crash left behind.
 */
@Mixin(Entity.class)
abstract class EntityMixin {
	@Inject(method = "shouldBeSaved", at = @At("HEAD"), cancellable = true)
	private void veinminer$unsaved(CallbackInfoReturnable<Boolean> cir) {
		if (Fx.ours((Entity) (Object) this)) cir.setReturnValue(false);
	}
}
