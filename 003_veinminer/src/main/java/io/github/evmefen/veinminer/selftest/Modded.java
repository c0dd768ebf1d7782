package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Groups;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Blocks from other mods and the groups they fall into.
 */
final class Modded {
    private Modded() {}

    static void run(MinecraftServer server) {
        Rig.begin(server);
        Config.use(Rig.PLAIN);
        // Runs after the config switch and before any group is read, so the checks below see
        // groups for the plain config.
        Groups.invalidate();

        // --- c:ores and the groups it produces
        String report = Groups.report();
        // The report is taken once and attached as detail to the tag check.
        SelfTest.record("c:ores tag present", Groups.oresTagSize() > 0, report);
        SelfTest.record("fixture groups", Groups.sizes().containsKey("tin") && Groups.sizes().containsKey("zinc")
                && Groups.sizes().containsKey("veinminer:test_ore_odd"), Groups.sizes().toString());
        // Stone and deepslate coal share one group.
        Rig.check("coal group", "coal".equals(Groups.of(Blocks.COAL_ORE))
                && "coal".equals(Groups.of(Blocks.DEEPSLATE_COAL_ORE)), "" + Groups.of(Blocks.COAL_ORE));
        // The odd fixture's group is named after its full id.
        Rig.check("odd group name", "veinminer:test_ore_odd".equals(Groups.of(TestBlocks.odd)), "" + Groups.of(TestBlocks.odd));
        // Plain stone has no group.
        Rig.check("stone is no ore", Groups.of(Blocks.STONE) == null, "" + Groups.of(Blocks.STONE));

        // --- vein size and drops per group
        solid("tin", TestBlocks.tin, TestBlocks.tin.asItem());
        solid("zinc", TestBlocks.zinc, TestBlocks.zinc.asItem());
        solid("odd", TestBlocks.odd, TestBlocks.odd.asItem());
        coal("coal via c:ores/coal");
        mixedCoal();
        // With the common tags ignored, coal still veins but the modded ores have no group.
        Groups.ignoreCommon(true);
        Rig.check("vanilla only: coal group",
                "coal".equals(Groups.of(Blocks.COAL_ORE)) && Groups.of(TestBlocks.tin) == null,
                Groups.of(Blocks.COAL_ORE) + "/" + Groups.of(TestBlocks.tin));
        coal("coal via #minecraft:coal_ores only");
        Groups.ignoreCommon(false);

        adjacent();
        blockEntity();
        gates();
        Rig.clear();
    }

    private static void solid(String name, Block block, Item item) {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // Five by two by two cells make 20; the strike at (3, 2, 2) lands inside the body.
        List<BlockPos> cells = Rig.cube(1, 1, 1, 5, 2, 2, block); // 20
        Rig.strike(Rig.at(3, 2, 2), true);
        Rig.eq(name + " vein of 20: air", 20L, Rig.air(cells));
        Rig.Loot loot = Rig.grab();
        Rig.eq(name + " vein of 20: items", 20L, loot.count(item));
        // Total minus the expected item leaves any other drop, which must be zero.
        Rig.eq(name + " vein of 20: no other items", 0L, loot.total() - loot.count(item));
    }

    private static void coal(String name) {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // Struck at a corner cell, so the vein has to reach across all 20 cells from one end.
        List<BlockPos> cells = Rig.cube(1, 1, 1, 5, 2, 2, Blocks.COAL_ORE); // 20
        Rig.strike(Rig.at(1, 1, 1), true);
        Rig.eq(name + ": air", 20L, Rig.air(cells));
        Rig.eq(name + ": coal", 20L, Rig.grab().count(Items.COAL));
    }

    /**
     * Stone-based coal and deepslate coal stacked together: one vein takes both and all of it
     * drops as coal.
     */
    private static void mixedCoal() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        List<BlockPos> cells = Rig.cube(1, 1, 1, 5, 2, 2, Blocks.COAL_ORE);         // 20
        // Starts at y 3 with height 2, directly above the coal at y 1 and 2, so the two kinds
        // touch face to face.
        List<BlockPos> deep = Rig.cube(1, 3, 1, 5, 2, 2, Blocks.DEEPSLATE_COAL_ORE); // 20, stacked on top
        // Both layers are counted as one list, so 40 in air means the vein crossed from stone coal
        // into deepslate coal.
        cells.addAll(deep);
        Rig.strike(Rig.at(1, 1, 1), true);
        Rig.eq("stone and deepslate coal join: air", 40L, Rig.air(cells));
        Rig.eq("stone and deepslate coal join: coal", 40L, Rig.grab().count(Items.COAL));
    }

    /** Two groups side by side: only the struck one goes, neither kind lands in the other's loot. */
    private static void adjacent() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // Tin takes the z 1 row and zinc the z 2 row, so every tin cell touches a zinc cell.
        List<BlockPos> tin = Rig.cube(1, 1, 1, 5, 2, 1, TestBlocks.tin);   // 10
        List<BlockPos> zinc = Rig.cube(1, 1, 2, 5, 2, 1, TestBlocks.zinc); // 10, right beside
        Rig.strike(Rig.at(1, 1, 1), true);
        Rig.eq("adjacent groups: tin gone", 10L, Rig.air(tin));
        Rig.eq("adjacent groups: zinc untouched", 0L, Rig.air(zinc));
        Rig.Loot loot = Rig.grab();
        Rig.eq("adjacent groups: tin items", 10L, loot.count(TestBlocks.tin.asItem()));
        Rig.eq("adjacent groups: no zinc items", 0L, loot.count(TestBlocks.zinc.asItem()));
    }

    /**
     * A block with a block entity is never part of a vein: the vein stops at it and it stays. Struck
     * directly, it breaks alone and starts no vein.
     */
    private static void blockEntity() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        List<BlockPos> row = Rig.cube(1, 1, 1, 7, 1, 1, TestBlocks.tin); // 7, the fixture in the middle
        // Index 3 of seven cells is the middle, with three tin cells on each side.
        BlockPos fixture = row.get(3);
        Rig.set(fixture, TestBlocks.be.defaultBlockState());
        Rig.check("block entity fixture has one", Rig.level.getBlockEntity(fixture) != null, "no block entity at the fixture");
        // Struck on a far cell so the vein sweeps out to meet the fixture
        Rig.strike(row.get(0), true);
        // Only the three cells before the fixture may be gone.
        Rig.eq("block entity: near cells gone", 3L, Rig.air(row.subList(0, 3)));
        Rig.check("block entity: the fixture stays", Rig.level.getBlockState(fixture).is(TestBlocks.be),
                "" + Rig.level.getBlockState(fixture));
        // The vein does not pass the fixture
        Rig.eq("block entity: cells behind it stay", 0L, Rig.air(row.subList(4, 7)));
        Rig.eq("block entity: items", 3L, Rig.grab().count(TestBlocks.tin.asItem()));

        // Striking the block entity itself breaks only that block
        Rig.clear();
        List<BlockPos> three = Rig.cube(1, 1, 1, 3, 1, 1, TestBlocks.tin);
        // The middle cell of three, so it touches tin on both sides.
        Rig.set(three.get(1), TestBlocks.be.defaultBlockState());
        Rig.strike(three.get(1), true);
        // Exactly one of three in air means only the struck fixture broke.
        Rig.eq("struck block entity starts no vein", 1L, Rig.air(three));
        // Picks up the drop; its count is not checked.
        Rig.grab();
    }

    /** Sneaking, tool and the enable switch keep a normal block a normal block. */
    private static void gates() {
        // Without sneaking only the struck block breaks
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        List<BlockPos> cells = Rig.cube(1, 1, 1, 5, 1, 1, TestBlocks.tin);
        Rig.strike(cells.get(0), false);
        Rig.eq("not sneaking: one block", 1L, Rig.air(cells));

        // With an axe nothing moves either
        Rig.clear();
        Rig.hold(new ItemStack(Items.IRON_AXE));
        cells = Rig.cube(1, 1, 1, 5, 1, 1, TestBlocks.tin);
        Rig.strike(cells.get(0), true);
        Rig.eq("axe: one block, no vein", 1L, Rig.air(cells));

        // A group switched off breaks one block only
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        Config.use(Config.get().group("tin", false));
        cells = Rig.cube(1, 1, 1, 5, 1, 1, TestBlocks.tin);
        Rig.strike(cells.get(0), true);
        Rig.eq("group switched off: one block", 1L, Rig.air(cells));
        Config.use(Rig.PLAIN);

        // Diagonal search reaches a block that touches the vein only diagonally
        for (boolean diagonal : new boolean[]{true, false}) {
            Rig.clear();
            Rig.hold(Rig.pick(0, 0));
            Config.use(Rig.PLAIN.diagonal(diagonal));
            // The second block shares only an edge with the first
            Rig.set(Rig.at(1, 1, 1), TestBlocks.tin.defaultBlockState());
            // Differs from (1, 1, 1) in x and y but not z, so the two cells share only an edge.
            Rig.set(Rig.at(2, 2, 1), TestBlocks.tin.defaultBlockState());
            Rig.strike(Rig.at(1, 1, 1), true);
            Rig.eq("diagonal " + (diagonal ? "on" : "off") + ": corner-touching block",
                    diagonal ? 1L : 0L, Rig.air(List.of(Rig.at(2, 2, 1))));
        }
        // Leaves the plain config for whatever runs next.
        Config.use(Rig.PLAIN);
        Rig.grab();
        Rig.clear();
    }
}
