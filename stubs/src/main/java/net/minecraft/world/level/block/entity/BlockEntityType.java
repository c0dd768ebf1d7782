// Stand-in for Minecraft's BlockEntityType: which blocks carry one kind of block entity.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /**
     * Lists no blocks, unlike the game's; the brushable one makes a plain BlockEntity.
     */
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>(ChestBlockEntity::new, Set.of());
    public static final BlockEntityType<BlockEntity> BRUSHABLE_BLOCK =
            new BlockEntityType<>((pos, state) -> new BlockEntity(BlockEntityType.BRUSHABLE_BLOCK, pos, state), Set.of());

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> blocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    public Set<Block> blocks() {
        return blocks;
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
