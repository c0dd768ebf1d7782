package io.github.evmefen.veinminer.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Sets the block of a block display; the other setters are in
 * {@link DisplayAccess}.
 */
@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayAccess {
	/**
	 * Exposes the display's own setter. The veinminer$ prefix keeps the name apart from other
	 * mixins.
	 */
	@Invoker("setBlockState")
	void veinminer$setBlockState(BlockState block);
}
