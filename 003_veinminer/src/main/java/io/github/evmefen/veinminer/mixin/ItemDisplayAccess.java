/*
 * Mixin invoker that exposes ItemDisplay's setters for the shown item stack and its display
 * context, so other code can choose what an item display shows.
 */
package io.github.evmefen.veinminer.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.ItemDisplay.class)
public interface ItemDisplayAccess {
	@Invoker("setItemStack")
	void veinminer$setItemStack(ItemStack stack);

	@Invoker("setItemTransform")
	void veinminer$setItemTransform(ItemDisplayContext transform);
}
