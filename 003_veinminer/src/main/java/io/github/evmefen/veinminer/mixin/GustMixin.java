/*
 * Targets the Minecraft client class and declares no members or injections.
 */
package io.github.evmefen.veinminer.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
public abstract class GustMixin {
}
