// Stand-in for Minecraft's Inventory: a player's 36 slots, the selected one in hand.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SIZE = 36;

    private final ItemStack[] items = new ItemStack[SIZE];
    public int selected;

    public Inventory() {
        clearContent();
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public void clearContent() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    /** Puts the stack into the first slot holding the same item, else the first empty one. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < SIZE; i++) {
            // Merges with no stack limit and ignores components; the game caps stacks at their max
            // size and needs matching components.
            if (!items[i].isEmpty() && items[i].getItem() == stack.getItem() && !items[i].isDamageableItem()) {
                items[i].setCount(items[i].getCount() + stack.getCount());
                return true;
            }
        }
        for (int i = 0; i < SIZE; i++) {
            if (items[i].isEmpty()) {
                items[i] = stack;
                return true;
            }
        }
        return false;
    }
}
