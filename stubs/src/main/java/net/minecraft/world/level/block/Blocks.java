// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and its checks reach, each with
// its hardness, tool need and drops. Which tool mines what comes from the block tags in the
// stand-in's own data (data/minecraft/tags, data/c/tags).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(props(0).air()));
    public static final Block CAVE_AIR = register("cave_air", new Block(props(0).air()));
    public static final Block VOID_AIR = register("void_air", new Block(props(0).air()));
    public static final Block STONE = register("stone", new Block(props(1.5f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE = register("deepslate", new Block(props(3).requiresCorrectToolForDrops()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(props(2).requiresCorrectToolForDrops()));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new Block(props(2).noOcclusion().requiresCorrectToolForDrops()));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(props(1.5f).requiresCorrectToolForDrops()));
    public static final Block BRICKS = register("bricks", new Block(props(2).requiresCorrectToolForDrops()));
    public static final Block NETHERRACK = register("netherrack", new Block(props(0.4f).requiresCorrectToolForDrops()));
    /**
     * Without silk touch the game drops nothing for glass.
     */
    public static final Block GLASS = register("glass", new Block(props(0.3f).noOcclusion()));
    public static final Block DIRT = register("dirt", new Block(props(0.5f)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(props(0.5f)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(props(0.5f)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(props(0.6f)), "dirt");
    public static final Block PODZOL = register("podzol", new Block(props(0.5f)), "dirt");
    public static final Block MYCELIUM = register("mycelium", new Block(props(0.5f)), "dirt");
    public static final Block SAND = register("sand", new FallingBlock(props(0.5f)));
    public static final Block RED_SAND = register("red_sand", new FallingBlock(props(0.5f)));
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", new BrushableBlock(props(0.25f)));
    /**
     * Always gravel here; the game sometimes drops flint instead.
     */
    public static final Block GRAVEL = register("gravel", new FallingBlock(props(0.6f)));
    public static final Block CLAY = register("clay", new Block(props(0.6f)), "clay_ball", 4);
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(props(2)));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(props(2)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props(2)));
    /**
     * Without shears or silk touch the game gives only chance drops such as saplings and sticks.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(props(0.2f).noOcclusion()));
    public static final Block HAY_BLOCK = register("hay_block", new Block(props(0.5f)));
    public static final Block TORCH = register("torch", new Block(props(0).noOcclusion().lightLevel(14)));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(props(0).noOcclusion().lightLevel(14)), "torch");
    /**
     * Shines 15 and breaks at once whatever its LEVEL here; in the game it emits its LEVEL and
     * mining cannot break it.
     */
    public static final Block LIGHT = register("light", new LightBlock(props(0).air().lightLevel(15)));
    public static final Block CHEST = register("chest", new ChestBlock(props(2.5f).noOcclusion()));
    public static final Block WATER = register("water", new LiquidBlock(FluidState.WATER, props(100)));
    public static final Block LAVA = register("lava", new LiquidBlock(FluidState.LAVA, props(100).lightLevel(15)));
    public static final Block COAL_ORE = ore("coal_ore", "coal", 0, 2);
    public static final Block DEEPSLATE_COAL_ORE = ore("deepslate_coal_ore", "coal", 0, 2);
    public static final Block IRON_ORE = ore("iron_ore", "raw_iron", 0, 0);
    public static final Block DEEPSLATE_IRON_ORE = ore("deepslate_iron_ore", "raw_iron", 0, 0);
    /**
     * One raw copper before fortune; the game drops 2 to 5.
     */
    public static final Block COPPER_ORE = ore("copper_ore", "raw_copper", 0, 0);
    public static final Block DEEPSLATE_COPPER_ORE = ore("deepslate_copper_ore", "raw_copper", 0, 0);
    public static final Block GOLD_ORE = ore("gold_ore", "raw_gold", 0, 0);
    public static final Block DEEPSLATE_GOLD_ORE = ore("deepslate_gold_ore", "raw_gold", 0, 0);
    /**
     * One redstone before fortune; the game drops 4 to 5, with fortune adding.
     */
    public static final Block REDSTONE_ORE = ore("redstone_ore", "redstone", 1, 5);
    public static final Block DEEPSLATE_REDSTONE_ORE = ore("deepslate_redstone_ore", "redstone", 1, 5);
    /**
     * One before fortune; the game drops 4 to 9.
     */
    public static final Block LAPIS_ORE = ore("lapis_ore", "lapis_lazuli", 2, 5);
    public static final Block DEEPSLATE_LAPIS_ORE = ore("deepslate_lapis_ore", "lapis_lazuli", 2, 5);
    public static final Block DIAMOND_ORE = ore("diamond_ore", "diamond", 3, 7);
    public static final Block DEEPSLATE_DIAMOND_ORE = ore("deepslate_diamond_ore", "diamond", 3, 7);
    public static final Block EMERALD_ORE = ore("emerald_ore", "emerald", 3, 7);
    public static final Block DEEPSLATE_EMERALD_ORE = ore("deepslate_emerald_ore", "emerald", 3, 7);
    public static final Block NETHER_QUARTZ_ORE = ore("nether_quartz_ore", "quartz", 2, 5);
    /**
     * One nugget before fortune; the game drops 2 to 6.
     */
    public static final Block NETHER_GOLD_ORE = ore("nether_gold_ore", "gold_nugget", 0, 1);
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(props(30).requiresCorrectToolForDrops()));

    private Blocks() {
    }

    private static BlockBehaviour.Properties props(float hardness) {
        return BlockBehaviour.Properties.of().strength(hardness);
    }

    private static Block ore(String id, String drop, int minXp, int maxXp) {
        // Hardness 3 for every ore; in the game the deepslate ores have 4.5.
        Block b = register(id, new Block(props(3).requiresCorrectToolForDrops()), drop);
        b.minXp = minXp;
        b.maxXp = maxXp;
        b.fortuneBonus = true;
        return b;
    }

    private static Block register(String id, Block block, String drop) {
        return register(id, block, drop, 1);
    }

    private static Block register(String id, Block block, String drop, int count) {
        block.dropId = Identifier.withDefaultNamespace(drop);
        block.dropCount = count;
        return register(id, block);
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK,
                ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id)), block);
    }
}
