// Stand-in for Minecraft's Enchantment: one that goes on mining tools (silk touch, fortune).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    public boolean isSupportedItem(ItemStack stack) {
        // Any tool fits here; the game checks each enchantment's own item list.
        return stack.get(DataComponents.TOOL) != null;
    }
}
