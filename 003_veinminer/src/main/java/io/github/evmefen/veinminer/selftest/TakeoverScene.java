package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Config;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Another mod takes over the breaking: {@link BreakTakeover} breaks blocks of the vein
 * (or replaces them) while the chain runs, in several modes: the whole vein, an area
 * ability, a nested {@code destroyBlock}, and replacing the struck block or the vein.
 * Each mode runs both as an instant break and as a chain.
 */
final class TakeoverScene {
    private TakeoverScene() {
    }

    static void run(final MinecraftServer server) {
        // Each case rebuilds its arena. The finally block restores the takeover mode, plain
        // config, sneaking and the arena even when a check throws.
        Rig.begin(server);
        Rig.check("takeover: the fixture break listener is registered", BreakTakeover.wanted(),
                "scene not selected");
        try {
            // Instant runs first, then chain. whole() runs once per loot setting, 0 and 1.
            for (final boolean animation : new boolean[]{false, true}) {
                for (int drops = 0; drops <= 1; drops++) {
                    whole(animation, drops);
                }
                final String mode = animation ? "chain" : "instant";
                waterlogged(mode, animation);
                area(mode, animation);
                nested(mode, animation);
                replaced(mode, animation);
            }
        } finally {
            // Clearing the mode keeps the fixture listener from acting in later scenes.
            BreakTakeover.mode = null;
            Config.use(Rig.PLAIN);
            Rig.player.setShiftKeyDown(false);
            Rig.clear();
        }
    }

    /**
     * Fresh arena, then config, then tool, for every case. This is why the wear checks below can
     * expect exact totals.
     */
    private static void arena(final Config.Values cfg) {
        SceneHelpers.arena();
        Config.use(cfg);
        Rig.hold(Rig.pick(1, 0));
    }

    /** Animation runs use the default config, instant runs the plain one. */
    private static Config.Values config(final boolean animation) {
        return animation ? Config.Values.DEFAULTS : Rig.PLAIN;
    }

    /** Strikes the block and, in animation mode, lets the chain settle. */
    private static void strike(final BlockPos pos, final boolean animation) {
        Rig.strike(pos, true);
        if (animation) {
            // Settling lets a chain finish, so the checks that follow read the final state in both
            // modes.
            Rig.settle();
        }
    }

    private static int mined(final Block block) {
        // The stat builds up over all cases, so callers compare against a value read before the
        // strike.
        return Rig.player.getStats().getValue(Stats.BLOCK_MINED.get(block));
    }

    private static int count(final List<BlockPos> cells, final Block block) {
        int n = 0;
        for (final BlockPos p : cells) {
            if (Rig.level.getBlockState(p).is(block)) n++;
        }
        return n;
    }

    /**
     * The whole-vein takeover: every block breaks once, wear and the mined stat count
     * each block once, and with {@code drops == 1} the loot lands at the player's feet.
     */
    private static void whole(final boolean animation, final int drops) {
        final String name = "takeover (" + (animation ? "chain" : "instant") + ", loot "
                + (drops == 1 ? "at feet" : "at the vein") + ")";
        arena(config(animation).drops(drops));

        // 3×3×3 = 27 cells. Every 27 in this case comes from this cube.
        final List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
        final int stat = mined(Blocks.COAL_ORE);
        // The mode is set only around the strike, so the takeover applies to this break alone.
        BreakTakeover.mode = BreakTakeover.Mode.TAKE;
        strike(Rig.at(2, 2, 3), animation);
        BreakTakeover.mode = null;

        Rig.eq(name + ": the whole vein broke", 27L, Rig.air(cells));
        Rig.eq(name + ": wear charged once per block", 27L, Rig.player.getMainHandItem().getDamageValue());
        Rig.eq(name + ": the mined stat counts each block once", 27L, mined(Blocks.COAL_ORE) - stat);
        if (drops == 1) {
            int near = 0;
            for (final ItemEntity e : Rig.level.getEntitiesOfClass(ItemEntity.class, Rig.box())) {
                // Adds up item counts, not entities, because stacks may merge. Items within 1.5
                // blocks of the player count as "at the feet".
                if (e.position().distanceTo(Rig.player.position()) < 1.5) near += e.getItem().getCount();
            }
            Rig.eq(name + ": all the loot is at the player's feet", 27L, near);
        }
        SceneHelpers.noLeak(name);

        final Rig.Loot loot = Rig.grab();
        Rig.check(name + ": loot is exactly 27 coal_ore",
                loot.count(Items.COAL_ORE) == 27 && loot.total() == 27, loot.items().toString());
    }

    /**
     * A vein of waterlogged slabs: every slab breaks and leaves water, the loot is the
     * slabs, and no chain is left over.
     */
    private static void waterlogged(final String mode, final boolean animation) {
        final String name = "takeover (" + mode + ") waterlogged";
        // Listing the slab as a custom block lets slabs form a vein.
        arena(config(animation).customBlocks(List.of("minecraft:cobblestone_slab")));
        final BlockState slab =
                Blocks.COBBLESTONE_SLAB.defaultBlockState()
                        .setValue(BlockStateProperties.WATERLOGGED, true);
        // A row of 4 × 1 × 1 gives four slabs. They are then replaced by waterlogged states.
        final List<BlockPos> cells = Rig.cube(1, 1, 2, 4, 1, 1, Blocks.COBBLESTONE_SLAB);
        for (final BlockPos p : cells) Rig.set(p, slab);

        BreakTakeover.mode = BreakTakeover.Mode.TAKE;
        strike(Rig.at(1, 1, 2), animation);
        BreakTakeover.mode = null;

        // A waterlogged slab leaves water when it breaks, so each broken cell counts as water, not
        // air.
        Rig.eq(name + ": all 4 slabs broke and left water", 4L,
                count(cells, Blocks.WATER));
        Rig.eq(name + ": loot is 4 slabs", 4L, Rig.grab().count(Items.COBBLESTONE_SLAB));
        Rig.eq(name + ": no chain left", 0L, Chain.count());
    }

    /**
     * The area ability: besides the coal vein it takes part of a neighbouring iron vein.
     * Only that iron may be gone; the taken iron must not start an iron vein of its own.
     */
    private static void area(final String mode, final boolean animation) {
        final String name = "takeover (" + mode + ") area ability";
        arena(config(animation));
        final List<BlockPos> coal = Rig.cube(1, 1, 2, 3, 1, 1, Blocks.COAL_ORE);
        // A row of six iron ore placed directly above the three coal ore. Three gone means the
        // ability took only the cells over the coal. An iron vein of its own would empty more of
        // the row.
        final List<BlockPos> iron = Rig.cube(1, 2, 2, 6, 1, 1, Blocks.IRON_ORE);

        BreakTakeover.mode = BreakTakeover.Mode.AREA;
        strike(Rig.at(1, 1, 2), animation);
        BreakTakeover.mode = null;

        Rig.eq(name + ": the coal vein broke", 3L, Rig.air(coal));
        Rig.eq(name + ": only the iron the ability took is gone, no iron vein started", 3L, Rig.air(iron));
        final Rig.Loot loot = Rig.grab();
        Rig.check(name + ": loot is 3 coal_ore and 3 iron_ore",
                loot.count(Items.COAL_ORE) == 3 && loot.count(Items.IRON_ORE) == 3
                        && loot.total() == 6, loot.items().toString());
        Rig.eq(name + ": no chain left", 0L, Chain.count());
    }

    /**
     * A same-tick nested {@code destroyBlock} inside the vein: the result must be one
     * vein of {@code max_blocks}, not two.
     */
    private static void nested(final String mode, final boolean animation) {
        final String name = "takeover (" + mode + ") nested destroyBlock";
        // Capped at 8 of the 27 cells. Two veins would break up to 16.
        arena(config(animation).maxBlocks(8));
        final List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);

        BreakTakeover.mode = BreakTakeover.Mode.NESTED;
        strike(Rig.at(2, 2, 3), animation);
        BreakTakeover.mode = null;

        Rig.eq(name + ": one vein of max_blocks, not two", 8L, Rig.air(cells));
        Rig.eq(name + ": loot of the 8", 8L, Rig.grab().count(Items.COAL_ORE));
        Rig.eq(name + ": no chain left", 0L, Chain.count());
    }

    /**
     * Another mod replaces blocks instead of breaking them: first the struck block,
     * which must start no vein, then the vein blocks, none of which may count as broken.
     */
    private static void replaced(final String mode, final boolean animation) {
        final String name = "takeover (" + mode + ") replaced";
        // Reused for the second arena further down.
        List<BlockPos> cells;

        arena(config(animation));
        cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
        BreakTakeover.mode = BreakTakeover.Mode.REPLACE;
        strike(Rig.at(2, 2, 3), animation);
        BreakTakeover.mode = null;
        // REPLACE swaps the struck block, so nothing is air and the other 26 of the 27 cells are
        // still coal.
        Rig.check(name + " struck block: no vein", Rig.air(cells) == 0
                && count(cells, Blocks.COAL_ORE) == 26, "air " + Rig.air(cells)
                + ", coal " + count(cells, Blocks.COAL_ORE));
        Rig.eq(name + " struck block: no loot", 0L, Rig.grab().total());

        arena(config(animation));
        cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
        BreakTakeover.mode = BreakTakeover.Mode.REPLACE_VEIN;
        strike(Rig.at(2, 2, 3), animation);
        BreakTakeover.mode = null;
        // The struck block is air. The other 26 were replaced with cobblestone, so only one block
        // counts as broken, for loot and for wear.
        Rig.check(name + " vein blocks: none counts as broken", Rig.air(cells) == 1
                && count(cells, Blocks.COBBLESTONE) == 26, "air " + Rig.air(cells)
                + ", cobblestone " + count(cells, Blocks.COBBLESTONE));
        Rig.eq(name + " vein blocks: only the struck block's loot", 1L, Rig.grab().total());
        Rig.eq(name + " vein blocks: wear of the struck block only", 1L, Rig.player.getMainHandItem().getDamageValue());
        SceneHelpers.noLeak(name);
    }
}
