/*
 * Targets the server player game mode class and declares no members or injections.
 */
package io.github.evmefen.veinminer.mixin;

import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayerGameMode.class)
abstract class ServerPlayerGameModeMixin {
}
