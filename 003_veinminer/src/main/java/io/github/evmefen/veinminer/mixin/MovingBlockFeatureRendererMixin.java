package io.github.evmefen.veinminer.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Declares no members or injections, so applying it changes nothing in Minecraft.
 */
@Mixin(Minecraft.class)
public abstract class MovingBlockFeatureRendererMixin {
}
