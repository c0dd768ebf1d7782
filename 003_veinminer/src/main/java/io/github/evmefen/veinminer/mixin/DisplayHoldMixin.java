/*
 * After each synced data update on a Display, reports the entity's position and glow override to
 * Stand.arrived. This happens only on the client, and only when the glow override is not -1.
 */
package io.github.evmefen.veinminer.mixin;

import io.github.evmefen.veinminer.client.render.Stand;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On the client, reports a display entity with a glow override to
 * {@link Stand} whenever its synced data changes.
 */
@Mixin(Display.class)
public abstract class DisplayHoldMixin {
	/**
	 * Shadow of Display's own getter; the real method runs instead of this body.
	 */
	@Shadow
	private int getGlowColorOverride() {
		throw new AssertionError();
	}

	@Inject(method = "onSyncedDataUpdated", at = @At("TAIL"))
	private void veinminer$hold(EntityDataAccessor<?> key, CallbackInfo ci) {
		Display self = (Display) (Object) this;
		// Server-side displays return here, so only client entities are reported.
		if (!self.level().isClientSide()) return;
		int glow = getGlowColorOverride();
		// Unlike the renderer hooks, isMark is not checked, so any glow value other than -1
		// reaches Stand.arrived.
		if (glow == -1) return;
		Stand.arrived(self.getX(), self.getY(), self.getZ(), glow);
	}
}
