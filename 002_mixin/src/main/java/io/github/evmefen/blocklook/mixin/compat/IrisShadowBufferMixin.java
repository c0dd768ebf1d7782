package io.github.evmefen.blocklook.mixin.compat;

import io.github.evmefen.blocklook.LookPass;
import io.github.evmefen.blocklook.Shadows;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws the copies in the shadow pass too.
 *
 * Replays them at the end of {@link #renderEntities} with the shadow pass's node storage.
 *
 * {@code @Pseudo}, {@code require = 0} and the string target let the mixin apply to nothing
 * instead of refusing to load when Iris or this method isn't there.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
public abstract class IrisShadowBufferMixin {
    /**
     * The field belongs to the Iris class, so it is shadowed without remapping.
     */
    @Shadow(remap = false)
    @Final
    private SubmitNodeStorage submitNodeStorage;

    @Inject(
            method = "renderEntities",
            require = 0,
            remap = false,
            at = @At("RETURN")
    )
    private void profet_blocklook$shadows(
            @Coerce Object level,
            @Coerce Object dispatcher,
            MultiBufferSource.BufferSource buffers,
            PoseStack ps,
            float delta,
            @Coerce Object frustum,
            double x, double y, double z,
            CallbackInfoReturnable<Integer> cir
    ) {
        // Passing the shadow pass's node storage, not the main pass's, is what puts the copies
        // into the shadow render.
        Shadows.replay(ps, x, y, z, LookPass.shadow(submitNodeStorage));
    }
}
