/*
 * Creates test ore blocks for the self-test scenes, together with their block items and one block
 * entity type, and hands each to a registration sink. Blocks go first: ore() builds each one,
 * passes it to the sink and stores it in BLOCKS, which registerItems then walks to make one
 * BlockItem per block. registerEntityTypes reads the block created under test_ore_be, so it must
 * run after registerBlocks. register() calls the three steps in that order against the built-in
 * registries; a loader with its own registration events can call them one by one with its own
 * sinks.
 */
package io.github.evmefen.veinminer.selftest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;

import org.jspecify.annotations.Nullable;

/**
 * Test-only ore blocks for the self-test scenes: plain ores that drop themselves, an
 * ore with a block entity, and an ore whose player break pops a counted bonus.
 */
public final class TestBlocks {
    public static Block tin;
    public static Block zinc;
    public static Block odd;
    /** A block with a block entity. */
    public static Block be;
    public static Block ext;
    public static Block ga;
    public static Block win;
    public static Block cap;
    public static Block never;
    /** An ore whose player break pops a {@link #CUSTOM_BONUS} and counts itself. */
    public static Block custom;
    /** Times the custom ore's player break ran. */
    public static int customBreaks;
    /**
     * Bonus item that the custom ore drops on each player break, in addition to its normal drop.
     */
    public static final Item CUSTOM_BONUS = Items.AMETHYST_SHARD;
    /**
     * Only set by registerEntityTypes; TestBe instances read it, so the type must be registered
     * before any be block is placed.
     */
    static BlockEntityType<TestBe> beType;

    private TestBlocks() {
    }

    /** Whether the self-test runs a scene that needs these blocks. */
    public static boolean wanted() {
        // Without a self-test output directory, none of these blocks are needed.
        if (System.getProperty("veinminer.selftest") == null) return false;
        final String scene = System.getProperty("veinminer.selftest.scene", "all");
        // The scene property is matched by substring, so a scene name that contains any of these
        // words selects the blocks; when the property is unset, the default "all" selects them
        // too.
        return scene.equals("all")
                || scene.contains("modded")
                || scene.contains("groups")
                || scene.contains("blockentity")
                || scene.contains("chainview")
                || scene.contains("enchanted")
                || scene.contains("tools");
    }

    /**
     * The order matters: items come from BLOCKS, and the entity type needs the be block, so blocks
     * must be registered first.
     */
    public static void register() {
        registerBlocks((key, block) -> Registry.register(BuiltInRegistries.BLOCK, key, block));
        registerItems((key, item) -> Registry.register(BuiltInRegistries.ITEM, key, item));
        registerEntityTypes((key, type) -> Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, key, type));
    }

    /** Registers the test ores; they are also collected for {@link #registerItems}. */
    public static void registerBlocks(final BiConsumer<ResourceKey<Block>, Block> sink) {
        // All ten ores share the same properties; only be gets a block entity, and custom is
        // picked by its name inside ore().
        tin = ore(sink, "test_ore_tin", false);
        zinc = ore(sink, "test_ore_zinc", false);
        odd = ore(sink, "test_ore_odd", false);
        be = ore(sink, "test_ore_be", true);
        ext = ore(sink, "test_ore_ext", false);
        ga = ore(sink, "test_ore_ga", false);
        win = ore(sink, "test_ore_win", false);
        cap = ore(sink, "test_ore_cap", false);
        never = ore(sink, "test_ore_never", false);
        custom = ore(sink, "test_ore_custom", false);
    }

    /** One {@code BlockItem} per registered test block, under the block's id. */
    public static void registerItems(final BiConsumer<ResourceKey<Item>, Item> sink) {
        // BLOCKS is a LinkedHashMap, so items are registered in the same order as their blocks,
        // each under the block's identifier in the item registry.
        for (final var e : BLOCKS.entrySet()) {
            final ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, e.getKey().identifier());
            sink.accept(itemKey, new BlockItem(e.getValue(),
                    new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        }
    }

    /** A stick carrying the iron pickaxe's tool component. */
    static ItemStack moddedPickaxe() {
        final ItemStack stack = new ItemStack(Items.STICK);
        // The stick now carries the iron pickaxe's tool rules, such as which blocks it mines
        // correctly and how fast, while its item stays a stick.
        stack.set(DataComponents.TOOL,
                new ItemStack(Items.IRON_PICKAXE).get(DataComponents.TOOL)); // copy the iron pickaxe's tool rules
        return stack;
    }

    /** The block entity type of {@link #be}. */
    public static void registerEntityTypes(
            final BiConsumer<ResourceKey<BlockEntityType<?>>, BlockEntityType<?>> sink) {
        // Set.of(be) throws if be is still null, so calling this before registerBlocks fails here
        // rather than later.
        beType = new BlockEntityType<>(TestBe::new, Set.of(be));
        sink.accept(ResourceKey.create(Registries.BLOCK_ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("veinminer", "test_ore_be")), beType);
    }

    /**
     * Filled by ore() as blocks are created; a repeated name would replace the earlier entry, and
     * registerItems would then make only one item for it.
     */
    private static final Map<ResourceKey<Block>, Block> BLOCKS = new LinkedHashMap<>();

    private static Block ore(final BiConsumer<ResourceKey<Block>, Block> sink, final String name,
            final boolean entity) {
        final ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("veinminer", name));
        // Selection order: the entity flag wins, then the custom name, and every other name gets a
        // plain Ore; all of them use strength 3.0 and need the correct tool for drops.
        final Block block = entity ? new EntityOre(BlockBehaviour.Properties.of()
                .strength(3.0F)
                .requiresCorrectToolForDrops()
                .setId(key)) : name.equals("test_ore_custom") ? new CustomOre(BlockBehaviour.Properties.of()
                .strength(3.0F)
                .requiresCorrectToolForDrops()
                .setId(key)) : new Ore(BlockBehaviour.Properties.of()
                .strength(3.0F)
                .requiresCorrectToolForDrops()
                .setId(key));
        sink.accept(key, block);
        BLOCKS.put(key, block);
        return block;
    }

    /** Drops itself. */
    private static class Ore extends Block {
        Ore(final BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected List<ItemStack> getDrops(final BlockState state, final LootParams.Builder params) {
            // The loot parameters are ignored, so the drop is always exactly one of the block
            // itself, whatever tool or enchantment is used.
            return List.of(new ItemStack(this));
        }
    }

    /** Counts its player breaks and pops a bonus item on each. */
    private static final class CustomOre extends Ore {
        CustomOre(final BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        public void playerDestroy(final ServerLevel level, final ServerPlayer player,
                final BlockPos pos, final BlockState state, @Nullable final BlockEntity blockEntity,
                final ItemStack destroyedWith) {
            // The counter is bumped before the normal break logic runs, and nothing here resets
            // it, so scenes compare it before and after a break.
            customBreaks++;
            popResource(level, pos, new ItemStack(CUSTOM_BONUS));
            super.playerDestroy(level, player, pos, state, blockEntity, destroyedWith);
        }
    }

    /**
     * Has the same drop as the plain ore, but creates a TestBe for each placed block, so that
     * scenes can check block-entity handling.
     */
    private static final class EntityOre extends Ore implements EntityBlock {
        EntityOre(final BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
            return new TestBe(pos, state);
        }
    }

    /** The block entity of {@link #be}. */
    static final class TestBe extends BlockEntity {
        TestBe(final BlockPos pos, final BlockState state) {
            super(beType, pos, state);
        }
    }
}
