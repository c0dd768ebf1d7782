package io.github.evmefen.veinminer.mixin;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Declares no members or injections, so applying it changes nothing in class_310.
 */
@Mixin(class_310.class)
public abstract class MovingBlockFeatureRendererMixin {
}
