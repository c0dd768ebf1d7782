// Stand-in for Minecraft's ChestBlockEntity: a chest's 27 slots.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stored as is, without the game's size cap or change mark.
        items[slot] = stack;
    }
}
