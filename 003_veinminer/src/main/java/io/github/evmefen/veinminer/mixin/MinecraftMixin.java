package io.github.evmefen.veinminer.mixin;

import io.github.evmefen.veinminer.selftest.SelfTest;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The self-test's two clocks: {@link SelfTest#onFrame} after every frame and {@link SelfTest#onClientTick} after every
 * client tick, both only while the self-test is active.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    /** Runs at the end of each frame. */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void veinminer$frame(boolean advance, CallbackInfo ci) {
        // This runs at the end of runTick, once per frame.
        if (SelfTest.active()) SelfTest.onFrame((Minecraft) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void veinminer$tick(CallbackInfo ci) {
        // This runs at the end of each client tick.
        if (SelfTest.active()) SelfTest.onClientTick((Minecraft) (Object) this);
    }
}
