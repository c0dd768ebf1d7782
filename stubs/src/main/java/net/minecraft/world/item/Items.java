// Stand-in for Minecraft's Items: the vanilla items the mod and its checks reach, with tools in
// their vanilla tiers and durabilities. Every vanilla block gets its block item.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));

    static {
        // the vanilla blocks register first, so each gets its item here
        Block first = Blocks.AIR;
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (block.defaultBlockState().isAir() || block == Blocks.WATER || block == Blocks.LAVA || block == Blocks.WALL_TORCH) continue;
            Registry.register(BuiltInRegistries.ITEM, ResourceKey.create(Registries.ITEM, id), new BlockItem(block, new Item.Properties()));
        }
    }

    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item COBBLESTONE_SLAB = block(Blocks.COBBLESTONE_SLAB);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item RED_SAND = block(Blocks.RED_SAND);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item NETHERRACK = block(Blocks.NETHERRACK);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item COAL = item("coal");
    public static final Item RAW_IRON = item("raw_iron");
    public static final Item RAW_COPPER = item("raw_copper");
    public static final Item RAW_GOLD = item("raw_gold");
    public static final Item REDSTONE = item("redstone");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    public static final Item QUARTZ = item("quartz");
    public static final Item GOLD_NUGGET = item("gold_nugget");
    public static final Item CLAY_BALL = item("clay_ball");
    public static final Item FLINT = item("flint");
    public static final Item APPLE = item("apple");
    public static final Item STICK = item("stick");
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item WOODEN_PICKAXE = tool("wooden_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE, 0, 2, 59);
    public static final Item STONE_PICKAXE = tool("stone_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE, 1, 4, 131);
    public static final Item IRON_PICKAXE = tool("iron_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE, 2, 6, 250);
    public static final Item GOLDEN_PICKAXE = tool("golden_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE, 0, 12, 32);
    public static final Item DIAMOND_PICKAXE = tool("diamond_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE, 3, 8, 1561);
    public static final Item NETHERITE_PICKAXE = tool("netherite_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE, 4, 9, 2031);
    public static final Item WOODEN_SHOVEL = tool("wooden_shovel", BlockTags.MINEABLE_WITH_SHOVEL, 0, 2, 59);
    public static final Item IRON_SHOVEL = tool("iron_shovel", BlockTags.MINEABLE_WITH_SHOVEL, 2, 6, 250);
    public static final Item NETHERITE_SHOVEL = tool("netherite_shovel", BlockTags.MINEABLE_WITH_SHOVEL, 4, 9, 2031);
    public static final Item IRON_AXE = tool("iron_axe", BlockTags.MINEABLE_WITH_AXE, 2, 6, 250);
    public static final Item IRON_HOE = tool("iron_hoe", BlockTags.MINEABLE_WITH_HOE, 2, 6, 250);
    public static final Item GOLDEN_HOE = tool("golden_hoe", BlockTags.MINEABLE_WITH_HOE, 0, 12, 32);
    /**
     * No tool component here, so it mines nothing faster; the game's swords carry one for cobwebs
     * and a few other blocks.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));

    private Items() {
    }

    private static Item block(Block block) {
        return BuiltInRegistries.ITEM.getOptional(BuiltInRegistries.BLOCK.getKey(block)).orElseThrow();
    }

    private static Item item(String id) {
        return register(id, new Item(new Item.Properties()));
    }

    /**
     * Tool tiers are plain numbers here; the game's tools instead name an incorrect-for-drops
     * block tag per material.
     */
    private static Item tool(String id, TagKey<Block> mineable, int tier, float speed, int durability) {
        return register(id, new Item(new Item.Properties().durability(durability).tool(new Tool(mineable, tier, speed))));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id)), item);
    }
}
